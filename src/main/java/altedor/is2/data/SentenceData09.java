package altedor.is2.data;

import java.util.Arrays;

/**
 * One sentence in CoNLL 2009 columns. Token 0 is usually an artificial root (head -1); the copy
 * constructor drops it.
 */
public class SentenceData09 {

	public String[] id;
	public String[] forms;
	public String[] lemmas, plemmas;
	public String[] gpos, ppos;
	public String[] labels, plabels;
	public int[] heads, pheads;
	public String[][] feats;
	public String[] ofeats, pfeats;
	public String[] fillp;

	/** Predicate senses and their token positions. */
	public String[] sem;
	public int[] semposition;
	/** arg[p][k]: label of the k-th argument of predicate p, at token argposition[p][k]. */
	public String[][] arg;
	public int[][] argposition;

	/** Maps each index of a segment to the position in the sentence it was cut from. */
	public int[] originalPosition;

	public SentenceData09() {
	}

	/**
	 * A copy without token 0. Token j of the copy is token j+1 of src; head values are kept as they
	 * are (0 still means the root). pheads and plabels are new, empty arrays for the parser's output;
	 * predicates and arguments are not copied.
	 */
	public SentenceData09(SentenceData09 src) {
		int n = src.forms.length - 1;
		id = drop(src.id);
		forms = drop(src.forms);
		lemmas = drop(src.lemmas);
		plemmas = drop(src.plemmas);
		gpos = drop(src.gpos);
		ppos = drop(src.ppos);
		labels = drop(src.labels);
		heads = src.heads == null ? null : Arrays.copyOfRange(src.heads, 1, n + 1);
		feats = src.feats == null ? null : Arrays.copyOfRange(src.feats, 1, n + 1);
		ofeats = drop(src.ofeats);
		pfeats = drop(src.pfeats);
		fillp = drop(src.fillp);
		pheads = new int[n];
		plabels = new String[n];
	}

	private static String[] drop(String[] a) {
		return a == null ? null : Arrays.copyOfRange(a, 1, a.length);
	}

	/** The number of token slots, the root included if there is one. */
	public int length() {
		return forms.length;
	}

	/** Adds the predicate sense of token tok. */
	public void addPredicate(int tok, String sense) {
		if (sem == null) {
			sem = new String[0];
			semposition = new int[0];
		}
		sem = Arrays.copyOf(sem, sem.length + 1);
		semposition = Arrays.copyOf(semposition, semposition.length + 1);
		sem[sem.length - 1] = sense;
		semposition[semposition.length - 1] = tok;
	}

	/** Adds token tok as an argument of predicate predIdx with the given label; "_" means none. */
	public void addArgument(int tok, int predIdx, String label) {
		if (label == null || label.equals("_")) return;
		if (arg == null) {
			arg = new String[0][];
			argposition = new int[0][];
		}
		if (arg.length <= predIdx) {
			arg = Arrays.copyOf(arg, predIdx + 1);
			argposition = Arrays.copyOf(argposition, predIdx + 1);
		}
		if (arg[predIdx] == null) {
			arg[predIdx] = new String[0];
			argposition[predIdx] = new int[0];
		}
		arg[predIdx] = Arrays.copyOf(arg[predIdx], arg[predIdx].length + 1);
		argposition[predIdx] = Arrays.copyOf(argposition[predIdx], argposition[predIdx].length + 1);
		arg[predIdx][arg[predIdx].length - 1] = label;
		argposition[predIdx][argposition[predIdx].length - 1] = tok;
	}
}
