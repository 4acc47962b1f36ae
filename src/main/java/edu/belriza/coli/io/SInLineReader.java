package edu.belriza.coli.io;

import fig.basic.LogInfo;
import fig.basic.Pair;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * In this class, we are supposed to read one line from input file
 * It may be a sentence.
 */

public class SInLineReader
{
	private BufferedReader inputReader;
	private int lineNumber = 0;

	public SInLineReader()
	{
		inputReader = null;
	}

	public SInLineReader(String file)
	{
		lineNumber = 0;
		try{
			inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * lineNumber advances even when end of input returns null.
	 */
	public String readLine()
	{
		String line = null;
		try{
			line = inputReader.readLine();
			lineNumber ++;
		} catch(IOException e) {
			LogInfo.logs("File reading problem exist at %d", lineNumber);
			e.printStackTrace();
		}
		return line;
	}
	
	/**
	 * One line is one sentence of whitespace-separated word/POS tokens split at the last "/",
	 * e.g. "dog/NN" gives (dog, NN) and "3\/4/CD" gives (3\/4, CD). A token without "/" throws
	 * StringIndexOutOfBoundsException.
	 */
	public List<Pair<String,String>> readSent(){
		List<Pair<String,String>> sent = new ArrayList<Pair<String,String>>();
		try{
			String line = inputReader.readLine();	
			if(line == null)
				return sent;
			line = line.trim();
			// A blank line returns an empty list, which readAll treats as the end, so reading
			// stops at the first blank line.
			if(line.length() == 0)
				return sent;
			
			// Only non-blank lines are counted here.
			lineNumber ++;
			String[] wordPOSPairs = line.split("\\s+");
			for(String wordPOS : wordPOSPairs){
				int index = wordPOS.lastIndexOf("/");
				String word = wordPOS.substring(0,index);
				String POS = wordPOS.substring(index+1);
				Pair<String,String> wordPOSPair = new Pair<String,String>(word,POS);
				sent.add(wordPOSPair);
			}			
		} catch(IOException e) {
			LogInfo.logs("File reading problem exist at %d", lineNumber);
			e.printStackTrace();
		}
		// On an IOException, the pairs read so far are returned.
		return sent;
	}
	
	public List<List<Pair<String,String>>> readAll() throws Exception{
		List<List<Pair<String,String>>> rslt = new ArrayList<List<Pair<String,String>>>();
		try{
			while(true){
				List<Pair<String,String>> newInst = readSent();
				if(newInst.size()==0)
					break;
				else
					rslt.add(newInst);
			}
			return rslt;
		}catch(Exception e){
			throw e;
		}
	}
}
