/*
 * Gathers parse results from XML files under a path into six growing lists: token maps,
 * constituency trees, dependency trees, deep dependency trees, CCG trees and LFG elements.
 * importFromFile sets default name bounds and calls importFromFileRecursive, which walks the
 * directory tree. For each file whose name lies between low and high, it builds an
 * XMLParseResultIO, passes it the masks, imports the file and appends the results. The lists are
 * never cleared, so a second importFromFile adds everything again, and setLow and setHigh only
 * take effect if called before the import.
 */
package edu.belriza.coli.io;

import edu.belriza.coli.ccg.CCGNode;
import edu.belriza.coli.syntax.ConstTree;
import edu.belriza.coli.viewer.DepTree;
import edu.belriza.coli.viewer.Token;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLBatchReader{
	 /**
	  * Holds only the parser of the file imported most recently; each accepted file replaces it.
	  */
	 XMLParseResultIO reader;
	 private ArrayList<LinkedHashMap<Integer,Token>> tokenLists = new ArrayList<LinkedHashMap<Integer,Token>>();
	 private ArrayList<ConstTree> constTreebank = new ArrayList<ConstTree>();
	 private ArrayList<DepTree> depTreebank = new ArrayList<DepTree>();
	 private ArrayList<DepTree> deepdepTreebank = new ArrayList<DepTree>();
	 private ArrayList<CCGNode> CCGTreebank = new ArrayList<CCGNode>();
	 private ArrayList<Element> LFGStructbank = new ArrayList<Element>();
	 private String path,low,high;
	 private boolean verbose;
	 /**
	  * One flag per result kind, all false by default; a constructor uses the caller's array only
	  * if it has exactly six entries.
	  */
	 private boolean masks[] = new boolean[6];
	 
	 public XMLBatchReader(String path){
		 this.path=path;
	 }
	 
	 public XMLBatchReader(String path,boolean verbose){
		 this.path=path;
		 this.verbose=verbose;
	 }
	 
	 public XMLBatchReader(String path,boolean[] masks){
		 this.path=path;
		 if(this.masks.length==masks.length)
			 this.masks=masks;
	 }
	 
	 public XMLBatchReader(String path,boolean verbose,boolean[] masks){
		 this.path=path;
		 this.verbose=verbose;
		 if(this.masks.length==masks.length)
			 this.masks=masks;
	 }

	 public void importFromFile() throws IOException, SAXException{
		 File file=new File(path);
		 if(verbose)
			 System.out.println("steping into "+file.getAbsolutePath());
		 // Unset bounds are written back into the fields, so they persist for later calls; any
		 // non-empty name compares at or above the one-character NUL string.
		 if(low==null)
			low = "\0";
		 if(high==null)
			 high = "\uffff";
		 importFromFileRecursive(file,low,high);
	 }
		 
	 public void importFromFileRecursive(File dir,String low,String high) throws IOException, SAXException{
		 if(dir.isFile()){
			 String filename=dir.getName();
			 
			 // Bounds are inclusive and use String.compareTo, where a prefix sorts first: with
			 // high "wsj_0199", "wsj_0150.xml" passes but "wsj_0199.xml" sorts after the bound and
			 // is skipped.
			 int cmpLow=filename.compareTo(low);
			 int cmpHigh=filename.compareTo(high);
			 
			 if(cmpLow >= 0 && cmpHigh <=0){
			 reader = new XMLParseResultIO(dir.getAbsolutePath());
			 reader.setMasks(masks);
			 reader.importFromFile();
			 // A true entry skips that kind: 0 token maps, 1 constituency, 2 dependency, 3 deep
			 // dependency, 4 CCG, 5 LFG.
			 if(!masks[0])
				 tokenLists.addAll(reader.getTokenLists());
			 if(!masks[1])
				 constTreebank.addAll(reader.getConstTreebank());
			 if(!masks[2])
				 depTreebank.addAll(reader.getDepTreebank());
			 if(!masks[3])
				 deepdepTreebank.addAll(reader.getDeepdepTreebank());
			 if(!masks[4])
				 CCGTreebank.addAll(reader.getCCGTreebank());
			 if(!masks[5])
				 LFGStructbank.addAll(reader.getLFGStructbank());
			 if(verbose)
				 System.out.println("importing from "+filename);
			 }
		 }
		 else{
			 File[] children = dir.listFiles();
			 // Files are imported here and subdirectories recurse with the same bounds, so the
			 // name range filters files at every depth but never directories.
			 for(File child:children){
				 if(child.isFile()){
					 String filename=child.getName();
					 
					 int cmpLow=filename.compareTo(low);
					 int cmpHigh=filename.compareTo(high);
					 
					 if(cmpLow >= 0 && cmpHigh  <=0){
					 reader = new XMLParseResultIO(child.getAbsolutePath());
					 reader.setMasks(masks);
					 reader.importFromFile();
					 tokenLists.addAll(reader.getTokenLists());
					 constTreebank.addAll(reader.getConstTreebank());
					 depTreebank.addAll(reader.getDepTreebank());
					 deepdepTreebank.addAll(reader.getDeepdepTreebank());
					 CCGTreebank.addAll(reader.getCCGTreebank());
					 LFGStructbank.addAll(reader.getLFGStructbank());
					 if(verbose)
						 System.out.println("importing from "+filename);
					 }
				 }
				 else{
					 if(verbose)
						 System.out.println("steping into "+child.getAbsolutePath());
					 importFromFileRecursive(child,low,high);
				 }
			 }
		 }
	 }
	
	 /**
	  * The getters hand out the live lists, so later imports show up in lists a caller already
	  * holds.
	  */
	 public ArrayList<LinkedHashMap<Integer,Token>> getTokenLists() {
		 return tokenLists;
	 }
	 public void setTokenLists(ArrayList<LinkedHashMap<Integer,Token>> tokenLists) {
		 this.tokenLists = tokenLists;
	 }
	 public ArrayList<ConstTree> getConstTreebank() {
		 return constTreebank;
	 }
	 public void setConstTreebank(ArrayList<ConstTree> constTreebank) {
		 this.constTreebank = constTreebank;
	 }
	 public ArrayList<DepTree> getDepTreebank() {
		 return depTreebank;
	 }
	 public void setDepTreebank(ArrayList<DepTree> depTreebank) {
		 this.depTreebank = depTreebank;
	 }
	 public ArrayList<DepTree> getDeepdepTreebank() {
		 return deepdepTreebank;
	 }
	 public void setDeepdepTreebank(ArrayList<DepTree> deepdepTreebank) {
		 this.deepdepTreebank = deepdepTreebank;
	 }
	 public ArrayList<CCGNode> getCCGTreebank() {
		 return CCGTreebank;
	 }
	 public void setCCGTreebank(ArrayList<CCGNode> cCGTreebank) {
		 CCGTreebank = cCGTreebank;
	 }
	 public ArrayList<Element> getLFGStructbank() {
		 return LFGStructbank;
	 }
	 public void setLFGStructbank(ArrayList<Element> lFGStructbank) {
		 LFGStructbank = lFGStructbank;
	 }
	 public String getPath() {
		 return path;
	 }
	 public void setPath(String path) {
		 this.path = path;
	 }
	 
	 public String getLow() {
		 return low;
	 }

	 public void setLow(String low) {
		 this.low = low;
	 }

	 public String getHigh() {
		 return high;
	 }

	 public void setHigh(String high) {
		 this.high = high;
	 }
}
