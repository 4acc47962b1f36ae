/*
 * Parses a marked-up category file block by block. A block is a plain-category line, then a line
 * whose second field is the marked category, an optional "!" line with an adjusted category, then
 * GR template lines keyed by mark number; a blank line ends the block. Each finished block appends
 * one CategoryInterpretation and one CCG2GR at the same index of interprets and grs, and plainCats
 * rejects a category seen twice. Lines starting with "=" between blocks add words to the shared
 * static map CCG2GR.GRTemplate.constraintWords. Reading stops at a line equal to "EOP" or at end
 * of input, after which dumpFile can write both lists.
 */
package edu.belriza.coli.io;

import edu.belriza.coli.ccg.CCG2GR;
import edu.belriza.coli.ccg.CategoryInterpretation;
import edu.belriza.coli.ccg.CategoryObject;

import fig.basic.Indexer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * read a marked up category file
 * in such file, there are "marked" slots in those categories having uninstantiated argument(s)
 * read the marked up categories and their corresponding GR templates.
 */
public class CandCMarkedupReader {

	/**
	 * fromCandC treats a false result from add as a repeated category and throws, so this holds
	 * each braced category accepted so far.
	 */
	Indexer<String> plainCats = new Indexer<String>(); // record the plain categories
	/**
	 * Filled in step with grs: entry i of each list comes from the same block.
	 */
	List<CategoryInterpretation> interprets;
	List<CCG2GR>grs;
	
	public CandCMarkedupReader() {
		interprets =  new ArrayList<CategoryInterpretation>();
		grs = new ArrayList<CCG2GR>();
	}
	
	/**
	 * Writes each element's toString on its own line; neither writer is flushed or closed here, so
	 * the caller must close them, as main does.
	 */
	public void dumpFile(PrintWriter interpretWriter, PrintWriter grWriter){
		for (CategoryInterpretation i : interprets)
			interpretWriter.println(i);	
		for (CCG2GR gr : grs)
			grWriter.println(gr);
	}
	
	/**
	 * comments start with #
	 * check whether a plain category is interpreted more than once
	 * and we only use those preceding EOP
	 */
	public void fromCandC(BufferedReader br) throws IOException {	
		String s = br.readLine();
		// 0 = between blocks (expects a category or "=" constraint line), 1 = expects the marked
		// category line, 2 = expects a "!" line or the first template, 3 = template lines.
		int state = 0;
		int line = 1;
		String plainCat = null;
		CategoryInterpretation thisInterpretation = null;
		CCG2GR thisGR = null;
		// Maps each mark number to the order in which that mark appears in the marked category;
		// cleared when a block ends.
		Map<Integer,Integer> markedSlot2JuliaSlot = new HashMap<Integer,Integer>();
		
		// The test is on the raw line, so a line holding "EOP" with surrounding spaces or a
		// comment does not stop reading.
		while(s != null && !s.equals("EOP")){
			// Blankness is tested before comments are stripped, so only a truly empty line closes
			// a block; a comment-only line is skipped below without closing it.
			if (s.trim().length() == 0){
				if (state != 0){
					if (!plainCats.add(plainCat))
						throw new IllegalArgumentException(String.format("Line %d: duplicate interpretation for cat ", line) + plainCat);
					interprets.add(thisInterpretation);
					grs.add(thisGR);
					thisInterpretation = null;
					thisGR = null;
					plainCat = null;
					markedSlot2JuliaSlot.clear();
					state = 0;					
				}
				s = br.readLine();
				line++;
				continue;			
			}
			
			s = s.replaceAll("#.*$", "").trim();
			if (s.length() == 0){
				s = br.readLine();
				line++;
				continue;				
			}
			// Splits at the first whitespace into at most two parts: a key and the rest of the
			// line.
			String[] ss = s.split("\\s", 2);		
			switch(state){
			case 0:
				if (ss[0].startsWith("=")){
					// constraints
					for (String word : ss[1].split("\\s")){
						Set<String> cons = CCG2GR.GRTemplate.constraintWords.get(ss[0]);
						if (cons==null)cons = new HashSet<String>();
						cons.add(word);
						CCG2GR.GRTemplate.constraintWords.put(ss[0], cons);
					}
					break;
				}else{	
					// Parentheses become braces, e.g. "(S\NP)/NP" becomes "{S\NP}/NP"; this braced
					// form is both the duplicate key and the constructor argument.
					plainCat = s.replace('(', '{').replace(')', '}');
					thisInterpretation = new CategoryInterpretation(plainCat);
					thisGR=new CCG2GR(plainCat);
					state = 1;
				}
				break;
			case 1:
				if (ss.length != 2)
					throw new IllegalArgumentException(String.format("Line %d: duplicate interpretation for cat ", line) + s);				
				CategoryObject cat = CategoryObject.fromCACCats(ss[1]);				
				// Example: if "<2>" appears before "<1>", the map becomes {2→1, 1→2}.
				java.util.regex.Matcher marks = java.util.regex.Pattern.compile("<(\\d+)>").matcher(ss[1]); // the n-th mark is CCGbank slot n
				for (int n = 1; marks.find(); n++) markedSlot2JuliaSlot.put(Integer.parseInt(marks.group(1)), n);
				thisInterpretation._indexedCat = cat.toPredArgCat();				
				state = 2;
				break;
			case 2:
				// Without a "!" the switch falls into case 3, so this same line is read as the
				// first template.
				if (s.charAt(0) == '!'){
					if (ss.length != 2)
						throw new IllegalArgumentException(String.format("Line %d: duplicate interpretation for cat ", line) + s);					
					CategoryObject adjustedCat = CategoryObject.fromCACCats(ss[1]);	
					thisInterpretation._adjustedCat = adjustedCat.toPredArgCat();
					state = 3;
					break;
				}else{	
					// fall to next case directly without break
				}
			case 3:
				if (ss[1].equals("ignore")) break;
				int mark = Integer.parseInt(ss[0]);
				// A mark absent from the category leaves a null that fails on unboxing. Every
				// occurrence of the mark's digits in the line is replaced, e.g. mark 2 at slot 1
				// turns "2 ncmod _ %l %2" into "1 ncmod _ %l %1".
				int slot = markedSlot2JuliaSlot.get(mark);
				// replace the mark in s with slot
				thisGR.addTemplate(slot, s.replace(String.valueOf(mark), String.valueOf(slot)));				
				state = 3;
				break;				
			}
				
			s = br.readLine();
			line++;			
		}
		
		// Stores the last block when "EOP" or end of input comes with no blank line after it.
		if (plainCat != null){			
			if (!plainCats.add(plainCat))
				throw new IllegalArgumentException("duplicate interpretation for cat " + plainCat);
			interprets.add(thisInterpretation);
			grs.add(thisGR);
		}
	}
	
	public static void main(String[] args) throws IOException {
		// Arguments: UTF-8 input file, interpretation output file, GR output file.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]),"UTF-8"));
		CandCMarkedupReader reader = new CandCMarkedupReader();
		reader.fromCandC(br);		
		br.close();				
		PrintWriter inter =new PrintWriter(args[1]);		
		PrintWriter gr =new PrintWriter(args[2]);
		reader.dumpFile(inter, gr);
		inter.close();
		gr.close();
	}
	

}
