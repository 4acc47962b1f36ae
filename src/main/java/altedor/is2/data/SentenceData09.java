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
	 * The forms, lemmas and gold POS tags of src without token 0, with new, empty pheads and plabels
	 * for the parser's output; the rest is not copied.
	 */
	public SentenceData09(SentenceData09 src) {
		forms = drop(src.forms);
		lemmas = drop(src.lemmas);
		gpos = drop(src.gpos);
		pheads = new int[forms.length];
		plabels = new String[forms.length];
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
