/*
 * Command-line converter that writes sentences in SDP form; its arguments are the input file, the
 * output file and a transformer name. With "pstree", each input line is parsed into a sentence
 * whose gold DAG is written directly. Any other name selects a DAG2TreeTransformer, and each tree
 * read from CoNLL06 input is decoded back into a DAG by toDAG before it is written. Words, tags
 * and lemmas go along with each graph, with empty lemmas when the sentence has none.
 */
package edu.belriza.coli.treeapprox;

import edu.belriza.coli.io.CCGPARGWriter;
import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TransformerConll2SDP {
	/**
	 * Set by initialization from transformer, which main must assign first.
	 */
	private static DAG2TreeTransformer tree2dag;
	private static String transformer;
	
	/**
	 * An unmatched name is reported as an IllegalArgumentException.
	 */
	static void initialization() {
		// Names are matched ignoring case.
		if (transformer.equalsIgnoreCase("dfs"))
			tree2dag = new DAG2TreeDFS();
		else if (transformer.equalsIgnoreCase("iteration"))
			tree2dag = new DAG2TreeDFS_ForwardEdgeFirst();
		else if (transformer.equalsIgnoreCase("bfs"))
			tree2dag = new DAG2TreeBFS();
		else if (transformer.equalsIgnoreCase("projective"))
			tree2dag = new DAG2TreeProjectiveSimple();
		else if (transformer.equalsIgnoreCase("nonprojective"))
			tree2dag = new DAG2TreeNonProjectiveSimple();
		else
			throw new IllegalArgumentException("Unknown transformer: " + transformer);
	}

	public static void main(String[] args) throws Exception {

		String inFilename = args[0];
		String outFilename = args[1];
		transformer = args[2];
		// This mode does its own reading and returns before the transformer is chosen, so "pstree"
		// never reaches initialization.
		if (transformer.equalsIgnoreCase("pstree")) {
			DAG2TreePhraseStructureTree _dag2tree = new DAG2TreePhraseStructureTree();
			CCGPARGWriter writer = new CCGPARGWriter(outFilename);

			File file = new File(inFilename);

			// ---- open a stream for read
			FileInputStream fistream = new FileInputStream(file);
			InputStreamReader inreader = new InputStreamReader(fistream);
			BufferedReader reader = new BufferedReader(inreader);
			String line;

			// ---- one sentence per line
			while ((line = reader.readLine()) != null) {
				SentenceForDAGParsing sent = _dag2tree.toDAG(line.toCharArray());
				List<String> list_words = Arrays.asList(sent.words());
				List<String> list_poss = Arrays.asList(sent.tags());
				List<String> list_lemmas = new ArrayList<String>();
				// Missing lemmas become one empty string per word, so the word, tag and lemma
				// lists stay the same length.
				if (sent.lemmas() == null) {
					for (int tmpi = 0; tmpi < sent.numOfWords(); tmpi += 1)
						list_lemmas.add("");
				} else
					list_lemmas = Arrays.asList(sent.lemmas());
				writer.printOneSentenceSDP(sent.getGoldDAG(), list_words,
						list_lemmas, list_poss, sent.id());				
			}

			reader.close();
			writer.close();
			return;
		}
		
		initialization();

		CCGPARGWriter writer = new CCGPARGWriter(outFilename);

		DAGSentenceReader reader = DAGSentenceReader
				.treesReaderFromCoNLL06(inFilename);

		for (SentenceForDAGParsing sent : reader) {
			// Each sentence's tree arrives as a graph, which the selected transformer expands into
			// the DAG.
			PredicateArgumentAdjunctDAG map = sent.getGoldDAG();
			PredicateArgumentAdjunctDAG newmap = tree2dag.toDAG(map);
			List<String> list_words = Arrays.asList(sent.words());
			List<String> list_poss = Arrays.asList(sent.tags());
			List<String> list_lemmas = new ArrayList<String>();
			// Same rule for missing lemmas as in the pstree branch.
			if (sent.lemmas() == null) {
				for (int tmpi = 0; tmpi < sent.numOfWords(); tmpi += 1)
					list_lemmas.add("");
			} else
				list_lemmas = Arrays.asList(sent.lemmas());
			writer.printOneSentenceSDP(newmap, list_words, list_lemmas,
					list_poss, sent.id());
		}
		writer.close();

	}
}
