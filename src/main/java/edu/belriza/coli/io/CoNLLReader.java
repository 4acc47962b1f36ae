/*
 * Reads a whitespace-column file one sentence at a time, a sentence being a run of non-blank lines
 * ended by a blank line or end of input. readNext splits each line into fields and returns them
 * transposed, so result[column][token] holds one attribute for every token of the sentence.
 * readAll calls readNext until it returns null. The no-argument constructor leaves inputReader
 * null, so a file constructor or startReading must run before any reading.
 */
package edu.belriza.coli.io;

import fig.basic.LogInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CoNLLReader {

	protected BufferedReader inputReader;
	/**
	 * Counts lines read since the file was opened; used only in the error log.
	 */
	protected int lineNumber = 0;

	public CoNLLReader()
	{
	}

	public CoNLLReader(String file)
	{
		lineNumber = 0;
		try{
			// If opening fails, the error is thrown on, wrapped in a RuntimeException.
			inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public CoNLLReader(File file)
	{
		lineNumber = 0;
		try{
			inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lets one instance switch to a new file: it opens the file with a 32768-character buffer and
	 * restarts the line count.
	 */
	public void startReading(String file)
	{
		lineNumber = 0;
		try{
			inputReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file),"UTF-8"), 32768);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public void close()
	{
		try{
			inputReader.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public String[][] readNext() throws Exception
	{
		try{
			List<String[]> sent = new ArrayList<String[]>();
			String line;

			while((line=inputReader.readLine())!=null){
				lineNumber ++;
				// Tabs are turned into spaces before trimming so that leading and trailing tabs
				// are removed as well.
				line = line.replace("\t", " ");
				line = line.trim();

				// A blank line ends the sentence; if two blank lines follow each other, the second
				// gives an empty sentence, which is returned as the end-of-input null.
				if(line.length() == 0){
					break;
				}
				String toks[] = line.split("[ \t]+");
				sent.add(toks);
			}
			
			int numOfToken = sent.size();
			if(numOfToken == 0){
				// The reader is closed here, so once null has been returned no further reads are
				// possible.
				inputReader.close();
				return null;
			}
			// The column count comes from the first token: a later line with fewer fields throws
			// and is reported below, and extra fields are dropped. Three lines of five fields give
			// a 5×3 array.
			int numOfAttri = sent.get(0).length;
			
			String rslt[][] = new String[numOfAttri][numOfToken];
			for(int col = 0; col < numOfAttri; col ++){
				for(int row = 0; row < numOfToken; row ++){
					rslt[col][row] = sent.get(row)[col];
				}
			}
			
			return rslt;
		}catch(Exception e){
			// Every failure is logged with the current line number, then thrown on as a plain
			// Exception.
			LogInfo.logs("\n!!! Error in input file at line : %d %s", lineNumber, e);
			e.printStackTrace();
			throw new Exception();
		}
	}

	public List<String[][]> readAll() throws Exception
	{
		List<String[][]> rslt = new ArrayList<String[][]>();
		try{
			while(true){
				String newInst[][] = readNext();

				if(newInst==null)
					break;
				else
					rslt.add(newInst);
			}
			return rslt;
		}catch(Exception e){
			throw e;
		}
	}

	public static void main(String[] args)
	{
		String line = "\t\tI\thave\ta\tdream\t";
		line = line.replace("\t", " ");
		line = line.trim();
		System.out.println(line);
		String toks[] = line.split("[ \t]+");
		for(String tok:toks){
			System.out.println(tok);
		}
	}
}
