/*
 * Reads a CCG Bank file as a stream of trees. Each line starting with '(' is parsed into a
 * CCGNode, and the last non-blank line before it is passed in as the header and stored in the
 * node's source field. Every iterator reads from the one reader this instance holds, so a new
 * iterator resumes where the last one stopped.
 */
package edu.belriza.coli.io;

import edu.belriza.coli.ccg.CCGNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * A reader for CCG Bank corpus
 *
 */
public class CCGBankReader implements Iterable<CCGNode> {
	BufferedReader _br;
	/**
	 * Holds one parsed tree of lookahead in _next, so hasNext only has to check whether that tree
	 * is present.
	 */
	class CCGBankIterator implements Iterator<CCGNode>{
		BufferedReader _br;
		CCGNode _next = null;
		int _count=0;
		/**
		 * Parses the first tree before any call to next, so hasNext is already correct; an empty
		 * file leaves _next null.
		 */
		public CCGBankIterator(BufferedReader br) throws IOException{
			_br = br;
			String s = _br.readLine();
			String cache = null;
			while (s!=null){
				s = s.trim();
				if (s.length()==0){
					s = _br.readLine();
					continue;
				}
				if (s.charAt(0)!='('){
					// header line preceding the tree
					cache = s;
					s = _br.readLine();
					continue;
				}
				else{
					CCGNode c = CCGNode.getCCGNodeFromString(s,cache);
					c.source=cache;
					cache = null;
					_next = c;
					_count++;
					break;
				}			
			}
		}
		@Override
		public boolean hasNext() {
			if (_next!=null)
				return true;
			else return false;
		}
		@Override
		public CCGNode next() {
			// Takes the buffered tree before reading ahead. Once input runs out, _next stays null,
			// hasNext returns false and further calls to next return null.
			CCGNode ret = _next;
			_next = null;
			try{
				String s = _br.readLine();
				String cache = null;
				while (s!=null){
					s = s.trim();
					if (s.length()==0){
						s = _br.readLine();
						continue;
					}
					if (s.charAt(0)=='('){
						break;
					}
					else{
						cache = s;
						s = _br.readLine();
						continue;					
					}
				}
				if (s==null)
					return ret;
				CCGNode c = CCGNode.getCCGNodeFromString(s,cache);
				c.source=cache;
				cache = null;
				_next = c;
				_count++;
				// The count includes the tree parsed in the constructor, so the 100th tree prints
				// the first dot.
				if ((_count%100)==0)
					System.out.print('.');
			}
			catch(IOException e){
				e.printStackTrace();
			}			
			return ret;
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	public CCGBankReader(String filename) throws IOException{
		_br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
	}
	
	public CCGBankReader(File filename) throws IOException{
		_br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
	}
	public CCGBankReader(BufferedReader br){
		_br = br;
	}
	public void shutdown(){
		try{
			_br.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public Iterator<CCGNode> iterator() {
		try{
			return new CCGBankIterator(_br);
		}
		catch(IOException e){
			e.printStackTrace();
		}
		// Reached only when the constructor's first read throws.
		return null;
	}
	
	public static void main(String[] args) throws IOException{
		
		CCGBankReader reader = new CCGBankReader("E:/data/ccg_ch/test/chtb_0001.ccg");
	for (CCGNode cn:reader){
			
			System.out.println(cn.source);	
			
	}
	reader.shutdown();
	}

}
