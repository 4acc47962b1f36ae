/*
 * Static factories for FileFilter objects that select corpus files by name, extension, trailing
 * number, a list in a text file, or the numeric name of the parent directory. The private
 * constructor keeps the class from being instantiated. Directories are handled differently per
 * filter: trivialFileFilter, ccgAUTOFileFilter and the section filter accept every directory, the
 * text and number-range filters return their recurse flag, and the suffix filter tests a
 * directory's name like any file's.
 */
package edu.belriza.coli.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileFilters {
	
	private FileFilters(){
		
	}
	
  /** 
   * Accepts everything
   */
  public static final FileFilter trivialFileFilter = new FileFilter() {

    public boolean accept(File file) {
      return true;
    }
  };
  
  /* accepts directories and .fid / .auto files */
  public static final FileFilter ccgAUTOFileFilter = new FileFilter() {
    public boolean accept(File file) {
      if(file.isDirectory()){
    		return true;
      }
    	String fileName = file.getName();
    	// Only names ending in ".fid" or ".auto" pass; a name such as "a.auto.bak" is rejected.
    	if (!fileName.endsWith(".fid") && !fileName.endsWith(".auto")) {
    		return false;
    	}
    	return true;
    }
  };

  /** Returns a filter that accepts files whose names are contained in any line of the given text file
   */
  public static FileFilter textFileFilter(String textFilePath) {
    return new TextFileFilter(textFilePath);
  }


  /** Returns a filter that accepts files ending with the extension whose last number
   *  lies within the given range
   */
  public static FileFilter numberRangeFileFilter(String extension, int lowFileNum, int highFileNum, boolean recurse) {
    return new NumberRangeFileFilter(extension, lowFileNum, highFileNum, recurse);
  }

  /** 
   * Returns a filter that accepts files whose names end with the suffix
   */
  public static FileFilter nameSuffixFileFilter(String suffix) {
    return new NameSuffixFileFilter(suffix);
  }

  
  private static class NameSuffixFileFilter implements FileFilter {
    String suffix;

    NameSuffixFileFilter(String suffix) {
      this.suffix = suffix;
    }

    public boolean accept(File file) {
      // Only the name is tested, not the path, and directories are tested the same way.
      return file.getName().endsWith(suffix);
    }
}
  
private static class TextFileFilter implements FileFilter{
	File textFile;
	BufferedReader br;
	List<String> fileNames = new ArrayList<String>();
	/**
	 * Never changed, so every directory is accepted.
	 */
	boolean recurse = true;
	
    public boolean accept(File pathname) {
    	if (pathname.isDirectory()) {
    	      return recurse;
    	    } else {
    	      String fileName = pathname.getName();
    	      for(String str : fileNames){
    	    	  // A substring test: the file's name only needs to occur somewhere in a line, so
    	    	  // the line "wsj_0001.auto" accepts both "wsj_0001.auto" and "0001.auto".
    	    	  if(str.contains(fileName)){
        	    	  return true;
        	      }
    	      }
    	      return false;
    	    } 
    }
    
    /**
     * The whole list is read once here; if reading fails, the stack trace is printed and the list
     * stays as far as it got, so files after that point are rejected.
     */
    TextFileFilter(String textFilePath){
    	textFile = new File(textFilePath);
    	try {
			br = new BufferedReader(new FileReader(textFile));
			try {
				String str = br.readLine();
				while(str != null){
					fileNames.add(str);
					str = br.readLine();
				}
			} finally {
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}

  private static class NumberRangeFileFilter implements FileFilter {
    int highFileNum;
    int lowFileNum;
    String extension;
    boolean recurse;

    /**
     * The last run of digits anywhere in the name is used, extension included. For "wsj_0231.mrg"
     * with extension ".mrg", the last digit is at index 7, the run starts at index 4, and "0231"
     * gives 231, which passes if it lies between lowFileNum and highFileNum inclusive.
     */
    public boolean accept(File pathname) {
      if (pathname.isDirectory()) {
        return recurse;
      } else {
        String name = pathname.getName();
        if (!name.endsWith(extension)) {
          return false;
        }
        int lastNumberIndex = getLastNumberIndex(name);
        // A name without any digit is rejected.
        if(lastNumberIndex == -1) return false;

        int numEndLoc = lastNumberIndex + 1;
        int numStartLoc = getLastNonNumberIndex(name, lastNumberIndex) + 1;
        // A digit run beyond the int range makes parseInt throw NumberFormatException.
        int fileNum = Integer.parseInt(name.substring(numStartLoc, numEndLoc));
        if (fileNum >= lowFileNum && fileNum <= highFileNum) {
          return true;
        }
        else {
          return false;
        }
      }
    }

    /**
     * Returns the index of the character just before the digit run ending at lastNumberIndex, or
     * -1 when the run starts at the beginning of the name.
     */
    private int getLastNonNumberIndex(String name, int lastNumberIndex) {
      int index = lastNumberIndex - 1;
      while(index >= 0 && Character.isDigit(name.charAt(index))) {
        index--;
      }
      if(index < -1) return -1;
      return index;
    }

    private int getLastNumberIndex(String name) {
      int index = name.length() - 1;
      while(index >= 0 && !Character.isDigit(name.charAt(index))) {
        index--;
      }
      return index;
    }

    NumberRangeFileFilter(String extension, int lowFileNum, int highFileNum, boolean recurse) {
      this.highFileNum = highFileNum;
      this.lowFileNum = lowFileNum;
      this.extension = extension;
      this.recurse = recurse;
    }
  }

  public static FileFilter sectionFileFilter() {
    return new SectionFileFilter();
  }

  public static FileFilter sectionFileFilter(String section) {
    return new SectionFileFilter(section);
  }

  /**
   * This filter accepts files by the section given in their parent directory name:
   * sections = "0-24" for sections 0 through 24, sections = "23" for
   * just section 23, sections = "all" for all sections
   */
  private static class SectionFileFilter implements FileFilter {
    String sections;
    /**
     * The defaults cover every int, which is what "all" keeps.
     */
    int low = Integer.MIN_VALUE;
    int high = Integer.MAX_VALUE;

    SectionFileFilter() {
      this("all");
    }

    SectionFileFilter(String sections) {
      this.sections = sections;
      parseSections();

    }

    private void parseSections() {
      if ("all".equals(sections)) {
        return;
      } else if ((sections.matches("[0-9]+"))) {
        low = Integer.parseInt(sections);
        high = low;
      } else {
        // Any other value must be "low-high", e.g. "0-24"; a value without "-" or with non-numeric
        // parts makes parseInt throw.
        String[] low_high = sections.split("-");
        low = Integer.parseInt(low_high[0]);
        high = Integer.parseInt(low_high[1]);
      }

    }

    public boolean accept(File file) {
      if (file.isDirectory()) {
        return true;
      } else {
        // The section is the parent directory's name, e.g. a file inside directory "23" is section
        // 23.
        String parentName = file.getParentFile().getName();
        if (isNumeric(parentName)) {
          int section = Integer.parseInt(parentName);
          if (section >= low && section <= high) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      }
    }

    /**
     * Returns true when every character is a digit, and also for the empty string.
     */
    private static boolean isNumeric(String str) {
      int i = str.length();
      while (--i >= 0) {
        if (!Character.isDigit(str.charAt(i)))
          return false;
      }
      return true;

    }
  }

}
