package edu.belriza.coli.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Base of the line readers: a UTF-8 input and the number of lines read so far.
 */
public class CommonReader {

	protected BufferedReader inputReader;
	protected int lineNumber = 0;

	public CommonReader()
	{
	}

	public CommonReader(String file)
	{
		lineNumber = 0;
		try{
			// If opening fails, the error is thrown on, wrapped in a RuntimeException.
			inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
}
