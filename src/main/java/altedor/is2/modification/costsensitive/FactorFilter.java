/*
 * Keeps one process-wide set of allowed edge strings, filled line by line from a file by load and
 * queried by likeThisEdge for a dependent-head pair.
 */
package altedor.is2.modification.costsensitive;

import fig.basic.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;

public class FactorFilter {

	/**
	 * Static and never cleared, so every load adds to the same set and repeated loads accumulate.
	 */
	private static HashSet<String> allowed = new HashSet<>();
	/**
	 * Matches only the exact key dept+"<-"+head; for dependent "NN" and head "VB" the stored line
	 * must be "NN<-VB".
	 */
	public static boolean likeThisEdge(String dept, String head){
		if(allowed.contains(dept+"<-"+head)){
			return true;
		}
		return false;
	}
	
	public static void load(String path){
		// An IOException is printed and swallowed, keeping whatever lines were already added.
		try (BufferedReader br = IOUtils.openInEasy(path)) {
			for(String line=br.readLine();line!=null;line=br.readLine()){
				line = line.trim();
				allowed.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
