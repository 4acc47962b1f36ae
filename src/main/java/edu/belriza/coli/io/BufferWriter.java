package edu.belriza.coli.io;

import fig.basic.LogInfo;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Writes UTF-8 text lines, each ended by "\n" on every platform. A file that cannot be opened
 * throws from the constructor; write errors are logged and printed but never thrown, so callers
 * are not told when a write fails.
 */
public class BufferWriter
{
	 /**
     * output writer handle
     */
    private BufferedWriter outputWriter;

    /**
     * current line number
     */
    private int lineNumber = 0;	
    
    /**
     * Constructor BufferWriter
     */
    public BufferWriter (){
    	this.outputWriter = null;
    }
    
    /**
     * Constructor BufferWriter
     *
     * @param file file name
     */
    public BufferWriter (String file){
    	this.lineNumber = 0;
    	try {
			// FileOutputStream without append truncates an existing file.
			this.outputWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
		} catch (Exception e) {
			LogInfo.logs("open file output writer error happened");
			throw new RuntimeException(e);
		}
    }
    
    /**
     * write one line to buffer
     *
     * @param line line content
     */
    public void writeLine(String line){
		try
		{
			this.outputWriter.write(line);
			this.outputWriter.write("\n");
		} catch (IOException e)
		{
			LogInfo.logs("write file error happened at line %d.", this.lineNumber);
			e.printStackTrace();
		}
    }

    /**
     * write an empty line to buffer
     */
    public void writeLine(){
		try
		{
			this.outputWriter.write("\n");
		} catch (IOException e)
		{
			e.printStackTrace();
		}
    }
    /**
     * close buffer
     */
    public void close(){
    	try
		{
			// Closing flushes the buffer; lines still buffered are lost if close is never called.
			this.outputWriter.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
    }
}
