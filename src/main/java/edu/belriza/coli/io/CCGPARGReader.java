/*
 * Reads sentence blocks through the inherited inputReader, which is shared by every read method,
 * with lineNumber tracking the position for error messages. readNext returns one block as rows of
 * whitespace-split tokens, running from a start-tag line to the line before <\s>, and returns null
 * once input ends. readStanfordNext and readSDPNext instead return blocks separated by blank
 * lines. main walks a file or directory tree and writes each file to a mirrored path with "PARG"
 * replaced by "PARG_index_fixed", lowering each block's last start-line token by one.
 */
package edu.belriza.coli.io;

import fig.basic.IOUtils;
import fig.basic.LogInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class CCGPARGReader extends CoNLLReader{
	public CCGPARGReader(){		
	}
	
	public CCGPARGReader(String file){
    	super(file);    
    }
	
	public CCGPARGReader(File file){
		super(file);
	}
	
	@Override
	public String[][] readNext() throws Exception{
        try {
            List<String[]> sent = new ArrayList<String[]>();
            String line;
            // A first line that does not start with "<s" throws; the catch below logs the line
            // number and rethrows a plain Exception.
            lineNumber ++;
            line = readXMLStartTag();
            if(line!=null)
            	sent.add(line.trim().split("[ \t]+"));
            // The <\s> line itself is not kept; if input ends first, the rows read so far still
            // form the last block.
            while((line = inputReader.readLine()) != null){
                lineNumber ++;
                line = line.trim();
                if(isXMLEndTag(line)){
                	break;
                }
                String[] toks = line.split("[ \t]+");
                sent.add(toks);
            }

            int numOfLines = sent.size();
            // No start tag and no rows means input is over: the reader is closed here, and the
            // null return ends the loop in processRecurion.
            if(numOfLines == 0) {
            	inputReader.close();
            	return null;
                              
            }            

            String[][] rslt = new String[numOfLines][];
            for(int row = 0; row < numOfLines; row ++){

                rslt[row] = sent.get(row);
            }

            return rslt;

        }
        catch(Exception e){
            LogInfo.logs("\n!!! Error in input file at line : %d %s", lineNumber, e);
            e.printStackTrace();
            throw new Exception();
        }
	}
	

    public String[] readStanfordNext() throws Exception{
        try {
            List<String> sent = new ArrayList<String>();
            String line;
            // A blank line met before any content returns null, just as end of input does.
            while((line = inputReader.readLine()) != null) {
                lineNumber ++;
                line = line.trim();
                if(line.isEmpty()) {
                    break;
                }
                sent.add(line);
            }
            if(!sent.isEmpty()) {
                return sent.toArray(new String[0]);
            }
            return null;
        } catch(Exception e){
            LogInfo.logs("\n!!! Error in input file at line : %d %s", lineNumber, e);
            e.printStackTrace();
            throw new Exception();
        }
    }
    /**
     * read next sdp sentence
     */
    public String[][] readSDPNext() throws Exception{
        try {
            List<String[]> sent = new ArrayList<String[]>();
            String line;
            while((line = inputReader.readLine()) != null) {
                lineNumber ++;
                line = line.trim();
                if(line.isEmpty()) {
                    break;
                }
                // Skips the format header line so it is not returned as a token row.
                if(line.equals("#SDP 2015")) {
                    continue;
                }
                sent.add(line.split("\\s+"));
            }
            if(!sent.isEmpty()) {
                return sent.toArray(new String[0][]);
            }
            return null;
        } catch(Exception e){
            LogInfo.logs("\n!!! Error in input file at line : %d %s", lineNumber, e);
            e.printStackTrace();
            throw new Exception();
        }
    }

    

    private String readXMLStartTag() throws Exception{
    	String line = inputReader.readLine();
    	if(line != null){
    		// A null line passes through unchecked and signals end of input to readNext.
    		if(!line.startsWith("<s")){    			
    			throw new Exception("XML start-tag missing.");
    		}
    	}
    	return line;
    }
    
    private boolean isXMLEndTag(String line){
    	// Matches the literal text <\s>, the same line processRecurion writes after each block.
    	return (("<\\s>").equals(line));
    }

    public static void main(String[] args) {
        File chPARGdir = new File(args[0]);
        processRecurion(chPARGdir);
    }
    
    private static void processRecurion(File dir){
    	// Each mirrored directory is created before its children are visited, so an output file's
    	// parent exists when the file is opened.
    	if(!dir.isFile()){
    		String filePath = dir.getPath();
        	String newFilePath = filePath.replace("PARG", "PARG_index_fixed");
        	File newDir = new File(newFilePath);
        	newDir.mkdir();
	    	for(File f: dir.listFiles()){
	    		processRecurion(f);
	    	}
    	}
    	else{    		
        	String filePath = dir.getPath(); 
        	String newFilePath = filePath.replace("PARG", "PARG_index_fixed");
        	System.out.println(newFilePath);
        	CCGPARGReader reader = new CCGPARGReader(filePath);
        	PrintWriter pw = IOUtils.openOutEasy(newFilePath);        	
    		int sentLen;
    		try {
    			
    			for(String[][] parg = reader.readNext(); parg != null; parg = reader.readNext()){
    				// the last field of the start-tag line holds the sentence length; decrement it
    				sentLen = Integer.parseInt(parg[0][parg[0].length - 1]);
    				// For example, a start line whose last token is 12 is written with 11; a last
    				// token that is not an integer throws and stops the rest of this file.
    				sentLen --;
    				parg[0][parg[0].length - 1] = (sentLen) + "";
    				// Tokens are rejoined with single spaces, so tabs and runs of spaces in the
    				// input are not kept.
    				for(String[] line : parg) {
    	                for(int i = 0; i < line.length - 1; i ++) {
    	                    pw.print(line[i] + " ");
    	                }
    	                pw.println(line[line.length - 1]);
    	            }
    	            pw.println("<\\s>");
    				
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		reader.close();
    		pw.close();    		
        }     	
    }
}
