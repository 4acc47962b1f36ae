/*
 * Writes DAG-annotated sentences as XML for a sentence viewer. The constructor opens the output
 * and writes the XML declaration and the opening viewer tag, each printOneSentence call appends a
 * sentence element with its tokens and gold arcs, and close writes the closing tag, so close must
 * be called for a complete document. ROOT_OFFSET is 1 when the input holds an explicit root at
 * position 0, which drops it from the token list and shifts every printed index down by one.
 */
package edu.belriza.coli.io;

import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.IOUtils;
import fig.basic.Pair;

import java.io.PrintWriter;

// This is for generating XML file of DAG sentences
// Used for sentence viewer

public class DAGSent2XML {

	/**
	 * 0 or 1; main sets it to 1 when a third argument is given.
	 */
	private int ROOT_OFFSET = 0;
	private PrintWriter _writer;
	private int _s_id;

	public DAGSent2XML(String path) {
		_writer = IOUtils.openOutEasy(path);
		_s_id = 0;
		_writer.println("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<viewer>");
	}

	// escape XML special characters so tokens cannot break the markup
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		// "&" is replaced first so that the ampersands of the later entities are not escaped
		// again, e.g. "<a&b>" becomes "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void printOneSentence(SentenceForDAGParsing sent) {
		_writer.println("  <sentence id = \"" + (++_s_id) + "\">");
		String[] poss = sent.tags();
		String[] words = sent.words();
		// The length excludes the root token when ROOT_OFFSET is 1.
		_writer.println("  <wordlist length = \"" + (words.length - ROOT_OFFSET) + "\">");
		for(int i = ROOT_OFFSET; i < words.length; i++){
			_writer.println("    <tok id=\"" + (i - ROOT_OFFSET) + "\" pos=\"" + escapeXml(poss[i]) + "\" head=\"" + escapeXml(words[i]) + "\" />");
		}
		_writer.println("  </wordlist>");
		_writer.println("  <deepdep>");
		for(Pair<Pair<Integer, Integer>, String> arc : sent.getGoldDAG().toLabeledPairs()){
			// Arcs are printed as text tuples, not elements; both indices lose 1 plus the offset,
			// so with ROOT_OFFSET 1 an arc (3, 5) prints as (1, 3).
			_writer.println("    (" + (arc.getFirst().getFirst() - 1 - ROOT_OFFSET) + ", "
					+ (arc.getFirst().getSecond() - 1 - ROOT_OFFSET) + ", "
					+ escapeXml(arc.getSecond()) + ")");
		}
		_writer.println("  </deepdep>");
		_writer.println("  </sentence>");
	}

	public void close(){
		_writer.println("</viewer>");
		_writer.close();
	}

	public static void main(String[] args){
		if (args.length < 2) {
			System.err.println("Usage: <input conll08 File> <output File> [anything to denote explict root]");
			System.exit(-1);
		} 
		DAGSentenceReader reader = DAGSentenceReader.dagsReaderFromCoNLL08(args[0]);
		DAGSent2XML writer = new DAGSent2XML(args[1]);
		if(args.length == 3)
			writer.ROOT_OFFSET = 1;
		
		for(SentenceForDAGParsing sent : reader){
			writer.printOneSentence(sent);
		}
		writer.close();
	}
}
