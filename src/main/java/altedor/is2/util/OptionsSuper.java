package altedor.is2.util;

/**
 * Settings of the parser, with their defaults; Options fills them from the command line.
 */
public class OptionsSuper {

	public boolean train, test, eval;
	public String trainfile, testfile, goldfile;
	public String outfile = "dp.conll";
	public String modelName = "prs.mdl";
	/** The spec of extra feature sets (-more_features), or null. */
	public String moreFeatures;

	/** Threads to use; zero or less keeps all processors. */
	public int cores = Integer.MAX_VALUE;
	/** The size of the feature hash table. */
	public int hsize = 134217727;
	public int numIters = 10;
	/** Longer sentences are skipped in training. */
	public int maxLen = 2000;
	public int formatTask = 9;
	/** 1 packs feature codes by multiplication, otherwise by shifting. */
	public int featureCreation = 1;
	/** Score threshold of the non-projective rearrangement. */
	public double decodeTH = 0.3;

	/** Keep the given heads and predict only the labels. */
	public boolean label;
	public boolean stack;
	public boolean decodeProjective;
	public boolean average = true;
}
