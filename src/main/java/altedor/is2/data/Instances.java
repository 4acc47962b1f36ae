package altedor.is2.data;

import altedor.is2.modification.morefeatures.MoreFeaturesInterface;
import altedor.is2.parser.MFO;

/**
 * The sentences of a corpus coded as ids of the MFO, one row per instance, token 0 the root.
 * Forms and lemmas are "WORD" ids, POS tags "POS", labels "REL", morphological features "FEAT";
 * a value the MFO does not know is -1.
 */
public class Instances {

	/** Forms inserted so far, and how many of them were unknown. */
	public static int m_count, m_unkown;

	public MFO mf;
	private int size;

	public int[][] forms;
	public int[][] plemmas;
	public short[][] pposs;
	public short[][][] feats;
	public short[][] heads;
	public short[][] labels;

	/** Marks a sentence of an additional (uptraining) corpus; nothing sets it by default. */
	public boolean[] additional;
	/** The gold POS strings. */
	public String[][] gstrpos;
	/** Data of the extra feature sets, one slot per instance, null until a set fills it. */
	public MoreFeaturesInterface.MoreIntFeats[] moreIntFeats;

	/** Empties this set, with room for at most capacity instances; formatTask is not used. */
	public void init(int capacity, MFO encoder, int formatTask) {
		mf = encoder;
		size = 0;
		forms = new int[capacity][];
		plemmas = new int[capacity][];
		pposs = new short[capacity][];
		feats = new short[capacity][][];
		heads = new short[capacity][];
		labels = new short[capacity][];
		additional = new boolean[capacity];
		gstrpos = new String[capacity][];
		moreIntFeats = new MoreFeaturesInterface.MoreIntFeats[capacity];
	}

	/** Appends an instance of length tokens, with its rows allocated, and returns its number. */
	public int createInstance(int length) {
		forms[size] = new int[length];
		plemmas[size] = new int[length];
		pposs[size] = new short[length];
		feats[size] = new short[length][];
		heads[size] = new short[length];
		labels[size] = new short[length];
		gstrpos[size] = new String[length];
		return size++;
	}

	/** The number of instances inserted so far. */
	public int size() {
		return size;
	}

	/** The number of tokens of instance i, the root included. */
	public int length(int i) {
		return forms[i].length;
	}
}
