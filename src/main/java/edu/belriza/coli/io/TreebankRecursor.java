package edu.belriza.coli.io;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * file recursor for treebank files (e.g., WSJ and CHTB)
 * change the range of files by changing the _type String type 
 * @usage
 * 	TreebankRecursor cursor = new TreebankRecursor("E:/data/ptb/parsed/mrg/wsj/00"); 
 */
public class TreebankRecursor extends FileRecursor {
	
    /**
     * usually when you use FileRecursor you don't have to write your own filter
     * this class is an example of file filter
     */
    static class TreebankFileter implements FileFilter {
    	String _type = "wsj";
    	String _extension = "";
    	public TreebankFileter(String type, String extension) {
    		if (type != null)
    			_type = type;
    		if (extension != null)
    			_extension = extension;
    	}
        @Override
        public boolean accept(File file) {
        	// The pattern is found anywhere in the full path, and the extension is used as regex
        	// text. With "wsj" and "mrg", ".../00/wsj_0001.mrg" passes; with an empty extension
        	// any "wsj_dddd." name passes.
        	StringBuffer sb = new StringBuffer(_type);
        	sb.append("_([0-9]{4})\\.");
        	sb.append(_extension);
        	Pattern px = Pattern.compile(sb.toString());
            Matcher mx = px.matcher(file.toString());	        
	        if (mx.find()){
	                return true;
            }
            return false;
        }
        //returns the four-digit file number, or -1 if there is none
        public int index(String filename) {
        	Pattern px = Pattern.compile(_type + "_([0-9]{4})\\.");
            Matcher mx = px.matcher(filename);	        
	        if (mx.find()) {
	        	return Integer.parseInt(mx.group(1));
            }
            return -1;        	
        }
    };


    
    /**
     * Parses the number from the first "<type>_dddd." match, e.g. "wsj_0012.mrg" gives 12; -1 when
     * there is none.
     */
    public int index(String filename) {
    	return ((TreebankFileter) _filter).index(filename);    
    }
    
	/**
	 * Null type or extension fall back to "wsj" and "", and the filter built here is what the cast
	 * in index() relies on.
	 */
	public TreebankRecursor(String dir, String type, String extension) {
		super(dir, new TreebankFileter(type, extension));        
    }
    
	public TreebankRecursor(String dir) {
		this(dir, null, null);
    }
    
  public static void main(String[] args) {
    String dir = "E:/data/ccg_ch/test";
    TreebankRecursor cursor = new TreebankRecursor(dir, "chtb", null);
    for (File f : cursor) {
      System.out.println(f);
    }
  }
}
