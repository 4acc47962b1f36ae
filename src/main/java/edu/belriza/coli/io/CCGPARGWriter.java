/*
 * Writes predicate-argument DAGs for sentences to one text file, as PARG blocks, CoNLL
 * 2006/2008/2009 tables or SDP tables. The static to* methods build a column-major
 * String[column][token] table in which DAG node i is word i-1 and node 0 is the root. printCoNLL
 * then turns each token into one line, and the print* methods join the two steps and write to the
 * shared PrintWriter. printOneSentence chooses the gold or predicted DAG of a sentence and
 * dispatches on a format name. The caller must call flush or close once writing is done.
 */
package edu.belriza.coli.io;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.ArcInfo;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.PredicateArgumentAdjunctArcAdjacencyList;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.IOUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CCGPARGWriter {

	/**
	 * The one output stream that every print method writes to; it stays open until close() is
	 * called.
	 */
	private PrintWriter _writer;
	/**
	 * Counts sentences for the PARG ids; it is pre-incremented, so the first sentence gets suffix
	 * 1.
	 */
	private int _s_id;

	/**
	 * Zero-based positions of the HEAD, DEPREL and predicate-word columns in the tables built by
	 * toCoNLL and toCoNLL06; CONLL06 has no predicate column, hence -1. In CONLL08, ID, FORM,
	 * LEMMA and two POS copies fill 0-4 and six placeholders fill 5-10, so head is 8, deprel 9 and
	 * pred 10.
	 */
	public enum CoNLLFormat {
		CONLL06(6, 7, -1), CONLL08(8, 9, 10), CONLL09(8, 10, 13);
		int head, deprel, pred;

		CoNLLFormat(int h, int d, int p) {
			head = h;
			deprel = d;
			pred = p;
		}
	};

	/**
	 * When true, toSDP and toCoNLL write "X" for every arc label; PARG and CoNLL06 output keep the
	 * real labels.
	 */
	public static boolean UNLAB = false;
	/**
	 * Directory-free file name, used as the prefix of each PARG sentence id.
	 */
	String fileName;

	public CCGPARGWriter(String path) {
		_writer = IOUtils.openOutEasy(path);
		_s_id = 0;
		fileName = new File(path).getName();
	}

	/**
	 * Writes a header with the id and sentenceLength()-1, then one six-field line per non-root
	 * arc, then a closing marker. Missing words or categories become "_" so that every line keeps
	 * six fields.
	 */
	public void printOneSentencePARG(PredicateArgumentAdjunctDAG dag,
			List<String> words, List<String> cats) {
		if (words == null || words.isEmpty())
			words = genUnderlines(dag.sentenceLength());
		if (cats == null || cats.isEmpty())
			cats = genUnderlines(dag.sentenceLength());

		_writer.println("<s id=\"" + fileName + "." + (++_s_id) + "\"> "
				+ (dag.sentenceLength() - 1));
		// DAG node i is word i-1, and node 0 is the root. One line is printed per incoming arc
		// from a word; PARG has no root lines, so arcs from node 0 are skipped.
		for (int i = 1; i <= dag.sentenceLength(); ++i) {
			PredicateArgumentAdjunctArcAdjacencyList arcList = dag
					.getAdjacencyLists()[i];
			for (ArcInfo arc : arcList.getInArcs()) {
				if (arc.index == 0)
					continue;
				// Positions are zero-based. For example, an arc from node 2 into node 5 prints "4
				// 1", then the category of word 1, the label, word 4 and word 1.
				_writer.println((i - 1) + " " + (arc.index - 1) + " "
						+ cats.get(arc.index - 1) + " " + arc.label + " "
						+ words.get(i - 1) + " " + words.get(arc.index - 1));
			}
		}
		// The doubled backslash in the literal prints as a single one, so the line reads <\s>.
		_writer.println("<\\s>");
	}	

	public void printOneSentenceCoNLL08(PredicateArgumentAdjunctDAG dag,
			List<String> words, List<String> poss) {
		printCoNLL(toCoNLL08(dag, null, words, poss, false));
	}

	public void printOneSentenceCoNLL08(PredicateArgumentAdjunctDAG dag,
			List<String> words, List<String> poss, boolean addRoot) {
		printCoNLL(toCoNLL08(dag, null, words, poss, addRoot));
	}

	public void printOneSentenceCoNLL08(PredicateArgumentAdjunctDAG dag,
			PredicateArgumentAdjunctDAG syntaxTree, List<String> words,
			List<String> poss) {
		printCoNLL(toCoNLL08(dag, syntaxTree, words, poss, false));
	}

	public void printOneSentenceCoNLL08(PredicateArgumentAdjunctDAG dag,
			PredicateArgumentAdjunctDAG syntaxTree, List<String> words,
			List<String> poss, boolean addRoot) {
		printCoNLL(toCoNLL08(dag, syntaxTree, words, poss, addRoot));
	}

	/**
	 * Unlike the CoNLL08 variants, this one takes real lemmas instead of reusing the words.
	 */
	public void printOneSentenceCoNLL09(PredicateArgumentAdjunctDAG dag,
			PredicateArgumentAdjunctDAG syntaxTree, List<String> words,
			List<String> lemmas, List<String> poss, boolean addRoot) {
		printCoNLL(toCoNLL(dag, syntaxTree, words, lemmas, poss, addRoot,
				CoNLLFormat.CONLL09));
	}

	public void printOneSentenceSDP(PredicateArgumentAdjunctDAG dag,
			List<String> words, List<String> lemmas, List<String> poss, String id) {
		// The id line comes before the table; this SDP variant has no sense column.
		_writer.println(id);
		printCoNLL(toSDP(dag, words, lemmas, poss, null));
	}
	
	public void printOneSentenceSDP15(PredicateArgumentAdjunctDAG dag, List<String> words, List<String> lemmas,
			List<String> poss, List<String> sense, String id) {
		_writer.println(id);
		// With no sense list, one "_" per word keeps the sense column as long as the other
		// columns.
		if (sense == null) {
			sense = new ArrayList<String>();
			for (int i = 0; i < words.size(); i ++)
				sense.add("_");
		}
		printCoNLL(toSDP(dag, words, lemmas, poss, sense));
	}

	/**
	 * Builds the SDP columns ID, FORM, LEMMA, POS, TOP and PRED, then the optional sense column,
	 * then one argument column per node that has out-arcs, in node order. Lemmas default to the
	 * words. A length mismatch only prints a warning; it does not throw.
	 */
	public static String[][] toSDP(PredicateArgumentAdjunctDAG dag,
			List<String> words, List<String> lemmas, List<String> poss, List<String> sense){
		int sentLen = dag.sentenceLength();
		if (words.size() != sentLen) {
			System.err.println("Sentence length inconsistent: " + sentLen + ","
					+ words.size());
		}
		if (lemmas == null || lemmas.isEmpty())
			lemmas = words;
		if (SentenceForDAGParsing.escapedWordBracket) {
			List<String> unescaped = new ArrayList<String>();
			for (String w : words)
				unescaped.add(SentenceForDAGParsing.unescapeBracket(w));
			words = unescaped;
			unescaped = new ArrayList<String>();
			for (String w : lemmas)
				unescaped.add(SentenceForDAGParsing.unescapeBracket(w));
			lemmas = unescaped;
		}
		if (SentenceForDAGParsing.escapedPOSBracket) {
			List<String> unescaped = new ArrayList<String>();
			for (String w : poss)
				unescaped.add(SentenceForDAGParsing.unescapeBracket(w));
			poss = unescaped;
		}
		List<List<String>> sdp = new ArrayList<List<String>>();
		List<String> indices = new ArrayList<String>();
		for (int i = 1; i <= sentLen; ++i)
			indices.add(Integer.toString(i));
		sdp.add(indices);
		sdp.add(words);
		sdp.add(lemmas);
		sdp.add(poss);
		List<String> negs = new ArrayList<String>();
		for (int j = 0; j < sentLen; ++j)
			negs.add("-");
		sdp.add(negs);
		// A fresh list is needed because TOP and PRED are set separately; one shared list would
		// make the two columns identical.
		negs = new ArrayList<String>();
		for (int j = 0; j < sentLen; ++j)
			negs.add("-");
		sdp.add(negs);
		if (sense!=null)
			sdp.add(sense);
		
		PredicateArgumentAdjunctArcAdjacencyList rootArcList = dag
				.getAdjacencyLists()[0];
		// Each word that the root points to is a top node; for example, a root arc to node 3 sets
		// TOP to "+" on row 2.
		for (ArcInfo arc : rootArcList.getOutArcs()) {
			sdp.get(4).set(arc.index - 1, "+");
		}

		for (int i = 1; i <= dag.sentenceLength(); ++i) {
			PredicateArgumentAdjunctArcAdjacencyList arcList = dag
					.getAdjacencyLists()[i];
			int index = i - 1;
			if (!arcList.getOutArcs().isEmpty()) {
				sdp.get(5).set(index, "+");
				List<String> column = new ArrayList<String>();
				for (int j = 0; j < sentLen; ++j)
					column.add("_");
				for (ArcInfo arc : arcList.getOutArcs()) {
					// Arcs back to the root have no row, so they are skipped.
					if (arc.index > 0)
						column.set(arc.index - 1, UNLAB ? "X" : arc.label);
				}
				sdp.add(column);
			}
		}

		// The token count comes from the ID column, which has exactly sentenceLength() entries.
		int numOfAttri = sdp.size();
		int numOfToken = sdp.get(0).size();
		String[][] ret = new String[numOfAttri][numOfToken];
		for (int i = 0; i < numOfAttri; ++i)
			for (int j = 0; j < numOfToken; ++j)
				ret[i][j] = sdp.get(i).get(j);
		return ret;
	}

	/**
	 * Conversion to CoNLL 2008 format, using the words as lemmas.
	 */
	public static String[][] toCoNLL08(PredicateArgumentAdjunctDAG dag,
			PredicateArgumentAdjunctDAG tree, List<String> words,
			List<String> poss, boolean addRoot) {
		return toCoNLL(dag, tree, words, words, poss, addRoot,
				CoNLLFormat.CONLL08);
	}

	/**
	 * Either graph may be null, but not both; the missing one is replaced by an empty DAG of the
	 * same length, so later steps need no null checks. Missing words and POS become "_", and
	 * missing lemmas reuse the words. With addRoot, a "root" row is put first and every position
	 * shifts by one.
	 */
	public static String[][] toCoNLL(PredicateArgumentAdjunctDAG dag,
			PredicateArgumentAdjunctDAG tree, List<String> words,
			List<String> lemmas, List<String> poss, boolean addRoot,
			CoNLLFormat format) {
		if (dag == null && tree == null)
			throw new RuntimeException("No graph or tree!");

		int sentLen = 0;
		if (dag == null) {
			sentLen = tree.sentenceLength();
			dag = new PredicateArgumentAdjunctDAG(sentLen);
		} else if (tree == null) {
			sentLen = dag.sentenceLength();
			tree = new PredicateArgumentAdjunctDAG(sentLen);
		} else {
			sentLen = dag.sentenceLength();
		}

		if (words == null || words.isEmpty())
			words = genUnderlines(sentLen);
		if (lemmas == null || lemmas.isEmpty())
			lemmas = words;
		if (poss == null || poss.isEmpty())
			poss = genUnderlines(sentLen);

		// This check runs before the root row is added, so the lists must match the DAG without
		// the root.
		if (words.size() != sentLen || lemmas.size() != sentLen
				|| poss.size() != sentLen) {
			throw new RuntimeException("Sentence length inconsistent: "
					+ sentLen + "," + words.size() + "," + lemmas.size() + ","
					+ poss.size());
		}

		if (SentenceForDAGParsing.escapedWordBracket) {
			List<String> unescaped = new ArrayList<String>();
			for (String w : words)
				unescaped.add(SentenceForDAGParsing.unescapeBracket(w));
			words = unescaped;
			unescaped = new ArrayList<String>();
			for (String w : lemmas)
				unescaped.add(SentenceForDAGParsing.unescapeBracket(w));
			lemmas = unescaped;
		}

		if (SentenceForDAGParsing.escapedPOSBracket) {
			List<String> unescaped = new ArrayList<String>();
			for (String w : poss)
				unescaped.add(SentenceForDAGParsing.unescapeBracket(w));
			poss = unescaped;
		}
		int start = 1;
		if (addRoot) {
			// The lists are copied because they may be fixed-size Arrays.asList views, as
			// printOneSentence passes, and add on such a view throws
			// UnsupportedOperationException; copying also leaves the caller's lists unchanged.
			words = new ArrayList<String>(words);
			lemmas = new ArrayList<String>(lemmas);
			poss = new ArrayList<String>(poss);
			words.add(0, "root");
			lemmas.add(0, "root");
			poss.add(0, "root");
			++sentLen;
			start = 0;
		}

		List<List<String>> conll = new ArrayList<List<String>>();
		List<String> indices = new ArrayList<String>();
		for (int i = 1; i <= sentLen; ++i)
			indices.add(Integer.toString(i));
		conll.add(indices);
		conll.add(words);
		conll.add(lemmas);
		// CoNLL 2009 has both LEMMA and PLEMMA, so the same lemma list fills both, just as the POS
		// list fills the next two columns.
		if (format == CoNLLFormat.CONLL09)
			conll.add(lemmas);
		conll.add(poss);
		conll.add(poss);
		// Each placeholder is a separate list, so setting a cell changes only its own column.
		for (int i = 0; i < 6; ++i)
			conll.add(genUnderlines(sentLen));
		// prepare for srl
		if (format == CoNLLFormat.CONLL09) {
			// These two extra columns bring CONLL09 to 14 columns, with FILLPRED at 12 and PRED at
			// 13.
			for (int i = 0; i < 2; ++i)
				conll.add(genUnderlines(sentLen));
		}

		// Types are indexed by node number. Without a root row, node i lands on row i-1 and node 0
		// is skipped.
		if (format == CoNLLFormat.CONLL08
				&& PredicateArgumentAdjunctDAG.CONLL08_TYPE_COL == 7) {
			for (int i = start; i < dag.getTypes().size(); ++i) {
				int index = addRoot ? i : i - 1;
				conll.get(7).set(index, dag.getTypes().get(i));
			}
		}

		// HEAD and DEPREL are filled only from a non-empty tree; otherwise they stay "_".
		if (tree != null && !tree.isEmpty()) {
			List<String> heads = conll.get(format.head);
			List<String> labels = conll.get(format.deprel);
			for (int i = 1; i <= tree.sentenceLength(); ++i) {
				PredicateArgumentAdjunctArcAdjacencyList arcList = tree
						.getAdjacencyLists()[i];
				// Each word must have exactly one head in the tree; if not, diagnostics go to
				// stderr and null is returned instead of a table.
				if (arcList.getInArcs().size() != 1) {
					System.err.println(words);
					System.err.println(tree);
					System.err.println((words.get(i - 1) + "(" + i + "): " + arcList
							.getInArcs()));
					return null;
				}
				ArcInfo arc = arcList.getInArcs().get(0);
				int index = addRoot ? i : i - 1;
				// With a root row, IDs shift up by one. A head at node 0 prints "0" without the
				// root row and "1" with it, which is the root row's own ID.
				heads.set(index, Integer.toString(addRoot ? arc.index + 1
						: arc.index));
				if (UNLAB) {
					labels.set(index, "X");
				} else {
					labels.set(index, arc.label);
				}
			}
		}

		// With addRoot the loop starts at node 0, so the root's out-arcs also produce a predicate
		// column on the root row.
		for (int i = start; i <= dag.sentenceLength(); ++i) {
			PredicateArgumentAdjunctArcAdjacencyList arcList = dag
					.getAdjacencyLists()[i];
			int index = addRoot ? i : i - 1;
			if (!arcList.getOutArcs().isEmpty()) {

				// PRED is word_type when the type column is the predicate column and the node's
				// type is not "_". Otherwise it is the word, or the node number when the word is
				// "_"; for example, node 4 with word "_" gets "4".
				if (PredicateArgumentAdjunctDAG.CONLL08_TYPE_COL == format.pred
						&& dag.getTypes().size() > i
						&& !"_".equals(dag.getTypes().get(i))) {
					conll.get(format.pred).set(index,
							words.get(index) + "_" + dag.getTypes().get(i));
				} else {
					if (words.get(index).equals("_")) {
						conll.get(format.pred).set(index, i + "");
						// unknown word is given index
					} else {
						conll.get(format.pred).set(index, words.get(index));
					}
				}

				if (format == CoNLLFormat.CONLL09) {
					// The FILLPRED column, just before PRED, marks each predicate row with Y.
					conll.get(format.pred - 1).set(index, "Y");
				}
				// Argument columns are appended in node order, so the k-th argument column belongs
				// to the k-th predicate row, and each of its cells holds a label on a dependent's
				// row.
				List<String> column = genUnderlines(sentLen);
				for (ArcInfo arc : arcList.getOutArcs()) {
					if (arc.index > 0) {
						int depIndex = addRoot ? arc.index : arc.index - 1;
						if (UNLAB) {
							column.set(depIndex, "X");
						} else {
							column.set(depIndex, arc.label);
						}
					}
				}
				conll.add(column);
			}

		}

		int numOfAttri = conll.size();
		int numOfToken = conll.get(0).size();
		String[][] ret = new String[numOfAttri][numOfToken];
		for (int i = 0; i < numOfAttri; ++i)
			for (int j = 0; j < numOfToken; ++j)
				ret[i][j] = conll.get(i).get(j);
		return ret;
	}

	public void printOneSentenceCoNLL06(PredicateArgumentAdjunctDAG dag) {
		printCoNLL(toCoNLL06(dag));
	}

	public void printOneSentenceCoNLL06(PredicateArgumentAdjunctDAG dag,
			List<String> tokens) {
		printCoNLL(toCoNLL06(dag, tokens));
	}

	public void printOneSentenceCoNLL06(PredicateArgumentAdjunctDAG dag,
			List<String> tokens, List<String> poss) {
		printCoNLL(toCoNLL06(dag, tokens, poss));
	}

	/**
	 * With no tokens or tags, all FORM and POS cells are "_". One list serves both because
	 * toCoNLL06 never modifies its inputs.
	 */
	public static String[][] toCoNLL06(PredicateArgumentAdjunctDAG dag) {
		List<String> underlines = new ArrayList<String>();
		for (int i = 0; i < dag.sentenceLength(); ++i)
			underlines.add("_");
		return toCoNLL06(dag, underlines, underlines);
	}

	public static String[][] toCoNLL06(PredicateArgumentAdjunctDAG dag,
			List<String> tokens) {
		List<String> underlines = new ArrayList<String>();
		for (int i = 0; i < dag.sentenceLength(); ++i)
			underlines.add("_");
		return toCoNLL06(dag, tokens, underlines);
	}

	/**
	 * Builds ten columns: ID, two copies of the tokens, two copies of the POS, then five "_"
	 * columns. HEAD holds node numbers, so the root is 0. A length mismatch only prints a warning.
	 */
	public static String[][] toCoNLL06(PredicateArgumentAdjunctDAG dag,
			List<String> tokens, List<String> pos) {
		int sentLen = dag.sentenceLength();
		if (tokens.size() != sentLen) {
			System.err.println("Sentence length inconsistent: " + sentLen + ","
					+ tokens.size());
		}
		if (SentenceForDAGParsing.escapedWordBracket) {
			List<String> unescaped = new ArrayList<String>();
			for (String w : tokens)
				unescaped.add(SentenceForDAGParsing.unescapeBracket(w));
			tokens = unescaped;
		}
		if (SentenceForDAGParsing.escapedPOSBracket) {
			List<String> unescaped = new ArrayList<String>();
			for (String w : pos)
				unescaped.add(SentenceForDAGParsing.unescapeBracket(w));
			pos = unescaped;
		}

		List<List<String>> conll06 = new ArrayList<List<String>>();
		List<String> indices = new ArrayList<String>();
		for (int i = 1; i <= sentLen; ++i)
			indices.add(i + "");
		conll06.add(indices);
		for (int i = 1; i < 3; ++i)
			conll06.add(tokens);
		for (int i = 3; i < 5; ++i)
			conll06.add(pos);
		List<String> underlines = new ArrayList<String>();
		for (int j = 0; j < sentLen; ++j)
			underlines.add("_");
		conll06.add(underlines);
		for (int i = 6; i < 10; ++i) {
			underlines = new ArrayList<String>();
			for (int j = 0; j < sentLen; ++j)
				underlines.add("_");
			conll06.add(underlines);
		}

		List<String> heads = conll06.get(CoNLLFormat.CONLL06.head);
		List<String> labels = conll06.get(CoNLLFormat.CONLL06.deprel);
		for (int i = 1; i <= dag.sentenceLength(); ++i) {
			PredicateArgumentAdjunctArcAdjacencyList arcList = dag
					.getAdjacencyLists()[i];
			// Words with no head or with several heads keep "_" in HEAD and DEPREL.
			if (arcList.getInArcs().size() == 1) {
				ArcInfo arc = arcList.getInArcs().get(0);
				heads.set(i - 1, arc.index + "");
				labels.set(i - 1, arc.label);
			}
		}

		int numOfAttri = conll06.size();
		int numOfToken = conll06.get(0).size();
		String[][] ret = new String[numOfAttri][numOfToken];
		for (int i = 0; i < numOfAttri; ++i)
			for (int j = 0; j < numOfToken; ++j)
				ret[i][j] = conll06.get(i).get(j);
		return ret;
	}

	/**
	 * Writes one line per token, with cells joined by the delimiter and none after the last cell;
	 * a blank line ends the sentence. An empty array prints nothing, not even the blank line.
	 */
	public void printCoNLL(String[][] conll, String delimeter) {
		if (conll.length < 1)
			return;
		int numOfToken = conll[0].length, numOfAttri = conll.length;
		for (int row = 0; row < numOfToken; ++row) {
			for (int col = 0; col < numOfAttri - 1; ++col)
				_writer.print(conll[col][row] + delimeter);
			_writer.println(conll[numOfAttri - 1][row]);
		}
		_writer.println();
	}

	public void printCoNLL(String[][] conll) {
		printCoNLL(conll, "\t");
	}

	public void close() {
		_writer.close();
	}

	public void flush() {
		_writer.flush();
	}

	/**
	 * Returns a fresh mutable list on each call, so setting a cell in one column never changes
	 * another column.
	 */
	private static List<String> genUnderlines(int length) {
		List<String> underlines = new ArrayList<String>(length);
		for (int i = 0; i < length; ++i)
			underlines.add("_");
		return underlines;
	}

	public void printOneSentence(SentenceForDAGParsing s, String dataFormat,
			boolean predicted) {
		printOneSentence(s, dataFormat, predicted, false);
	}

	/**
	 * Uses the predicted DAG when predicted is true and the gold DAG otherwise, then matches the
	 * format name without regard to case; any name other than sdp, conll08 or sdp15 writes
	 * nothing. addRoot affects only conll08.
	 */
	public void printOneSentence(SentenceForDAGParsing s, String dataFormat,
			boolean predicted, boolean addRoot) {
		PredicateArgumentAdjunctDAG dag = s.getGoldDAG();
		if (predicted)
			dag = s.getPredictedDAG();
		if ("sdp".equalsIgnoreCase(dataFormat)) {
			printOneSentenceSDP(dag, Arrays.asList(s.words()),
					Arrays.asList(s.lemmas()), Arrays.asList(s.tags()), s.id());
		} else if ("conll08".equalsIgnoreCase(dataFormat)) {
			printOneSentenceCoNLL08(dag, s.getSyntaxTree(), Arrays.asList(s.words()),
					Arrays.asList(s.tags()), addRoot);
		} else if ("sdp15".equalsIgnoreCase(dataFormat)) {
			printOneSentenceSDP15(dag, Arrays.asList(s.words()),
					Arrays.asList(s.lemmas()), Arrays.asList(s.tags()), Arrays.asList(s.getSense()), s.id());
		}
	}
}
