/*
 * Holds one sentence for transition-based DAG parsing: its words, lemmas, POS tags and senses, a
 * gold DAG, optional syntax trees, a predicted DAG and the oracle action sequence. Every
 * constructor funnels into the four-array one, which escapes bracket tokens in place and maps
 * tokens to integer ids through two static indexers shared by all sentences. Constructors taking
 * an action handle then derive the gold actions from either the tags or the gold DAG.
 * Position-based getters treat position 0 as an artificial root and return boundary symbols
 * outside the sentence, and reverse() rebuilds a mirrored sentence through the same constructors.
 */
package edu.belriza.coli.pear.dag;

import edu.berkeley.nlp.util.StringUtils;
import edu.belriza.coli.dualdecomp.GeneralizedCoordination;
import edu.belriza.coli.pear.dag.tran.AbstractAction;
import edu.belriza.coli.pear.dag.tran.TaggingAction;
import edu.belriza.coli.pear.dag.tran.TwoListPopCrossCommaAction;

import fig.basic.Indexer;
import fig.basic.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SentenceForDAGParsing {

	/**
	 * Boundary symbols returned by the position getters for negative positions, position 0 and
	 * positions past the last word; they are preloaded into the indexers.
	 */
	public static final String START_WORD = "#BOW#";
	public static final String ROOT_WORD = "#ROW#";
	public static final String END_WORD = "#EOW#";
	public static final String START_TAG = "#BOT#";
	public static final String ROOT_TAG = "#ROT#";
	public static final String END_TAG = "#EOT#";

	/**
	 * Static ids of the boundary symbols, reassigned by every construction from the shared
	 * indexers; they are valid only after at least one sentence has been built.
	 */
	public static int START_WORD_INDEX;
	public static int ROOT_WORD_INDEX;
	public static int END_WORD_INDEX;
	public static int START_TAG_INDEX;
	public static int ROOT_TAG_INDEX;
	public static int END_TAG_INDEX;

	/**
	 * Global flags set once any sentence had a bracket escaped; they are never reset here.
	 */
	public static boolean escapedWordBracket = false;
	public static boolean escapedPOSBracket = false;
	/**
	 * When false, the index arrays stay null and the index-based getters cannot be used.
	 */
	public static boolean indexWords = true;
	public static Indexer<String> wordIndexer = new Indexer<String>(
			ListUtils.newList(START_WORD, END_WORD, ROOT_WORD));
	public static Indexer<String> posIndexer = new Indexer<String>(
			ListUtils.newList(START_TAG, END_TAG, ROOT_TAG));

	private String[] words = new String[0];
	private String[] poss = new String[0];
	private String[] lemmas = new String[0];
	private String[] sense = new String[0];
	private int[] wordIndices = null;
	private int[] posIndices = null;
	private int[] lemmaIndices = null;

	public PredicateArgumentAdjunctDAG syntaxTree = null;
	List<PredicateArgumentAdjunctDAG> moreSyntaxTrees;
	PredicateArgumentAdjunctDAG goldDAG = null;
	PredicateArgumentAdjunctDAG sysDAG = null;
	AbstractAction actionHandle = null;
	List<AbstractAction> goldActions = null;

	private String id;

	List<GeneralizedCoordination> generalCoordinations;

	public SentenceForDAGParsing(String[] ws, String[] ps,
			PredicateArgumentAdjunctDAG dag) {
		this(ws, new String[0], ps, dag);
	}

	/**
	 * Core constructor; the word and tag arrays must have equal length, but the lemma array is not
	 * checked and may be empty. The caller's ws and ps arrays are modified in place and kept
	 * without copying.
	 */
	public SentenceForDAGParsing(String[] ws, String[] lms,
			String[] ps, PredicateArgumentAdjunctDAG dag) {
		START_WORD_INDEX = wordIndexer.getIndex(START_WORD);
		ROOT_WORD_INDEX = wordIndexer.getIndex(ROOT_WORD);
		END_WORD_INDEX = wordIndexer.getIndex(END_WORD);
		START_TAG_INDEX = posIndexer.getIndex(START_TAG);
		ROOT_TAG_INDEX = posIndexer.getIndex(ROOT_TAG);
		END_TAG_INDEX = posIndexer.getIndex(END_TAG);

		if (ws.length != ps.length)
			throw new RuntimeException(
					"Words and poss not same length:\n" + Arrays.toString(ws)
							+ "\n" + Arrays.toString(ps));
		words = ws;
		lemmas = lms;
		poss = ps;
		goldDAG = dag;
		for (int i = 0; i < ws.length; ++i) {
			String w = toEscapedBracket(ws[i], false);

			// Reference comparison works because toEscapedBracket returns the same String object
			// when nothing changes. Since words is the same array as ws, the stored words see the
			// escaped form.
			if (w != ws[i]) {
				ws[i] = w;
				escapedWordBracket = true;
			}
			String p = toEscapedBracket(ps[i], true);
			if (p != ps[i]) {
				ps[i] = p;
				escapedPOSBracket = true;
			}
		}
		if (indexWords) {
			wordIndices = new int[words.length];
			for (int k = 0; k < wordIndices.length; ++k) {
				wordIndices[k] = wordIndexer.getIndex(words[k]);
			}
			// Lemmas share the word indexer, so a lemma equal to a word gets the same id.
			lemmaIndices = new int[lemmas.length];
			for (int k = 0; k < lemmaIndices.length; ++k) {
				lemmaIndices[k] = wordIndexer.getIndex(lemmas[k]);
			}
			posIndices = new int[poss.length];
			for (int k = 0; k < posIndices.length; ++k) {
				posIndices[k] = posIndexer.getIndex(poss[k]);
			}
		}

	}

	public SentenceForDAGParsing(String[] ws, String[] ps,
			PredicateArgumentAdjunctDAG dag, AbstractAction ah) {
		this(ws, new String[0], ps, dag, ah);
	}

	/**
	 * A TwoListPopCrossCommaAction handle also overwrites the gold DAG's _types with "ROOT"
	 * followed by each word. TaggingAction oracles are built from the tag sequence, and other
	 * handles from the gold DAG, which must therefore be non-null.
	 */
	public SentenceForDAGParsing(String[] ws, String[] ls, String[] ps,
			PredicateArgumentAdjunctDAG dag, AbstractAction ah) {
		this(ws, ls, ps, dag);

		actionHandle = ah;
		if (actionHandle instanceof TwoListPopCrossCommaAction) {
			dag._types = new ArrayList<String>();
			dag._types.add("ROOT");
			for (String w : ws) {
				dag._types.add(w);

			}
		}

		if (actionHandle instanceof TaggingAction) {
			goldActions = ((TaggingAction) actionHandle).getOracleActions(ps);
		} else {
			goldActions = actionHandle.getOracleActions(goldDAG);
		}
	}

	public SentenceForDAGParsing(String[] ws, String[] ps,
			PredicateArgumentAdjunctDAG dag, PredicateArgumentAdjunctDAG tree) {
		this(ws, new String[0], ps, dag, tree);

	}

	public SentenceForDAGParsing(String[] ws, String[] ls, String[] ps,
			PredicateArgumentAdjunctDAG dag, PredicateArgumentAdjunctDAG tree) {
		this(ws, ls, ps, dag);
		syntaxTree = tree;
	}

	public SentenceForDAGParsing(String[] ws, String[] ps,
			PredicateArgumentAdjunctDAG dag, PredicateArgumentAdjunctDAG tree,
			AbstractAction ah) {
		this(ws, new String[0], ps, dag, tree, ah);
	}

	public SentenceForDAGParsing(String[] ws, String[] ls, String[] ps,
			PredicateArgumentAdjunctDAG dag, PredicateArgumentAdjunctDAG tree,
			AbstractAction ah) {
		this(ws, ls, ps, dag, ah);
		syntaxTree = tree;
	}

	public SentenceForDAGParsing(String id, String[] ws,
			String[] ls, String[] ps,
			PredicateArgumentAdjunctDAG dag) {
		this(ws, ls, ps, dag);
		this.id = id;
	}

	public SentenceForDAGParsing(String id, String[] ws,
			String[] ls, String[] ps,
			String[] sense, PredicateArgumentAdjunctDAG dag) {
		this(ws, ls, ps, dag);
		this.id = id;
		if (sense != null){
			this.setSense(sense);
		}
	}

	public SentenceForDAGParsing(String id, String[] ws,
			String[] ls, String[] ps,
			PredicateArgumentAdjunctDAG dag, PredicateArgumentAdjunctDAG tree) {
		this(ws, ls, ps, dag, tree);
		this.id = id;
	}

	public SentenceForDAGParsing(String id, String[] ws,
			String[] ls, String[] ps,
			PredicateArgumentAdjunctDAG dag, PredicateArgumentAdjunctDAG tree,
			AbstractAction ah) {
		this(ws, ls, ps, dag, tree, ah);
		this.id = id;
	}

	/**
	 * Builds a sentence with no gold DAG; ah must be a TaggingAction, or the cast fails.
	 */
	public static SentenceForDAGParsing generateSenenceForTagging(String[] ws,
			String[] ps, AbstractAction ah) {

		SentenceForDAGParsing sent = new SentenceForDAGParsing(ws, ps, null);
		// 唯一特殊点，需要计算gold actions
		sent.actionHandle = ah;
		sent.goldActions = ((TaggingAction) sent.actionHandle)
				.getOracleActions(ps);
		return sent;
	}

	public List<AbstractAction> getGoldActions() {
		return goldActions;
	}

	public int numOfWords() {
		return words.length;
	}

	/**
	 * Maps a parser position to a word id: negative gives START, 0 gives ROOT, 1..n give
	 * wordIndices[posi-1], and beyond n gives END. With 3 words, posi 3 returns wordIndices[2] and
	 * posi 4 returns END_WORD_INDEX.
	 */
	public int getKthWordIndex(int posi) {
		// posi从0开始计数
		if (posi < 0)
			return START_WORD_INDEX;
		if (posi == 0)
			return ROOT_WORD_INDEX;
		if (posi > wordIndices.length)
			return END_WORD_INDEX;
		return wordIndices[posi - 1];
	}

	public int getKthPosIndex(int posi) {
		// posi从0开始计数
		if (posi < 0)
			return START_TAG_INDEX;
		if (posi == 0)
			return ROOT_TAG_INDEX;
		if (posi > posIndices.length)
			return END_TAG_INDEX;
		return posIndices[posi - 1];
	}

	/**
	 * Uses the same position scheme as getKthWordIndex but returns strings, so it works even when
	 * indexWords is false.
	 */
	public String getKthWord(int posi) {
		// posi从0开始计数
		if (posi < 0)
			return START_WORD;
		if (posi == 0)
			return ROOT_WORD;
		if (posi > words.length)
			return END_WORD;
		return words[posi - 1];
	}

	public String getKthPos(int posi) {
		// posi从0开始计数
		if (posi < 0)
			return START_TAG;
		if (posi == 0)
			return ROOT_TAG;
		if (posi > poss.length)
			return END_TAG;
		return poss[posi - 1];
	}

	/**
	 * Unlike the getters, posi here is a direct 0-based array index. Out-of-range values are
	 * ignored, and wordIndices is left unchanged.
	 */
	public void setKthWord(int posi, String w) {

		if (posi >= 0 && posi < words.length) {
			words[posi] = w;
		}
	}

	public PredicateArgumentAdjunctDAG getGoldDAG() {
		return goldDAG;
	}

	public PredicateArgumentAdjunctDAG getPredictedDAG() {
		return sysDAG;
	}

	public void setPredictedDAG(PredicateArgumentAdjunctDAG dag) {
		sysDAG = dag;
	}

	public PredicateArgumentAdjunctDAG getSyntaxTree() {
		return syntaxTree;
	}

	public String toSentenceString() {
		return StringUtils.join(words);
	}

	public String id() {
		return id;
	}

	/**
	 * The accessors below return the internal arrays themselves, so changes made through them
	 * alter this sentence.
	 */
	public String[] words() {
		return words;
	}
	
	public String[] lemmas(){
		return lemmas;
	}

	public String[] tags() {
		return poss;
	}

	public int[] wordIndices() {
		return wordIndices;
	}

	public int[] lemmaIndices() {
		return lemmaIndices;
	}
	
	public int[] possIndices() {
		return posIndices;
	}

	public SentenceForDAGParsing reverse() {
		return reverse(true);
	}

	/**
	 * Mirrors words, lemmas and tags and reverses the gold DAG and any syntax tree, then reruns
	 * the constructors; the gold DAG must be non-null. With an action handle and
	 * generateNewActions true, oracle actions are recomputed for the reversed order. Sense,
	 * predicted DAG, coordinations and extra trees are not copied to the result.
	 */
	public SentenceForDAGParsing reverse(boolean generateNewActions) {
		PredicateArgumentAdjunctDAG reversedTree = (syntaxTree == null) ? null
				: syntaxTree.reverse();
		if (actionHandle == null || generateNewActions == false)
			return new SentenceForDAGParsing(id, reverseStrings(words),
					reverseStrings(lemmas), reverseStrings(poss),
					goldDAG.reverse(), reversedTree);
		else
			return new SentenceForDAGParsing(id, reverseStrings(words),
					reverseStrings(lemmas), reverseStrings(poss),
					goldDAG.reverse(), reversedTree, actionHandle);
	}

	/**
	 * Returns a new array, so the arrays being reversed are left untouched; null passes through as
	 * null.
	 */
	private String[] reverseStrings(String[] array) {
		if (array == null)
			return null;
		String[] reversed = new String[array.length];
		for (int i = 0; i < array.length; ++i) {
			reversed[i] = array[array.length - i - 1];
		}
		return reversed;
	}

	@Override
	public String toString() {
		return StringUtils.join(words);
	}

	/**
	 * Compares tokens, lemmas, tags, gold DAG and syntax tree but not id or sense. The gold DAG of
	 * this sentence must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;

		if (!(o instanceof SentenceForDAGParsing))
			return false;

		SentenceForDAGParsing sent = (SentenceForDAGParsing) o;

		if (!Arrays.equals(this.words, sent.words))
			return false;

		if (!Arrays.equals(this.lemmas, sent.lemmas))
			return false;

		if (!Arrays.equals(this.poss, sent.poss))
			return false;

		if (!goldDAG.equals(sent.goldDAG))
			return false;

		if (syntaxTree == null) {
			if (sent.syntaxTree != null)
				return false;
		} else if (!syntaxTree.equals(sent.syntaxTree)) {
			return false;
		}

		return true;
	}

	/**
	 * Equal sentences have equal words, so the words alone give a hash consistent with equals.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(words);
	}

	/**
	 * Round brackets map differently for tags ("LRB") and words ("-LRB-"), while square and curly
	 * brackets get the same form either way. Any other token is returned as the same object.
	 */
	public static String toEscapedBracket(String word, boolean isPOS) {
		if ("(".equals(word)) {
			if (isPOS)
				return "LRB";
			else
				return "-LRB-";
		} else if ("[".equals(word)) {
			return "-LSB-";
		} else if ("{".equals(word)) {
			return "-LCB-";
		} else if (")".equals(word)) {
			if (isPOS)
				return "RRB";
			else
				return "-RRB-";
		} else if ("]".equals(word)) {
			return "-RSB-";
		} else if ("}".equals(word)) {
			return "-RCB-";
		} else {
			return word;
		}
	}

	/**
	 * Accepts both the word and tag forms of round brackets, so it inverts toEscapedBracket for
	 * either kind of input.
	 */
	public static String unescapeBracket(String word) {
		if ("-LRB-".equals(word) || "LRB".equals(word)) {
			return "(";
		} else if ("-LSB-".equals(word)) {
			return "[";
		} else if ("-LCB-".equals(word)) {
			return "{";
		} else if ("-RRB-".equals(word) || "RRB".equals(word)) {
			return ")";
		} else if ("-RSB-".equals(word)) {
			return "]";
		} else if ("-RCB-".equals(word)) {
			return "}";
		} else {
			return word;
		}
	}

	public void setGeneralCoordinations(List<GeneralizedCoordination> list) {
		generalCoordinations = list;
	}

	public List<GeneralizedCoordination> getGeneralCoordinations() {
		return generalCoordinations;
	}

	public void setMoreSyntaxTrees(List<PredicateArgumentAdjunctDAG> trees) {
		moreSyntaxTrees = trees;
	}

	public List<PredicateArgumentAdjunctDAG> getMoreSyntaxTrees() {
		return moreSyntaxTrees;
	}

	public String[] getSense() {
		return this.sense;
	}

	public void setSense(String[] sense) {
		this.sense = sense;
	}
}
