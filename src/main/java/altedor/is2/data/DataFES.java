package altedor.is2.data;

/**
 * Score chart of a sentence: sl[h][d][l] is the score of the arc from head h to dependent d with
 * label l (positions count the root as 0).
 */
public final class DataFES {

	/** The number of labels. */
	public final short nRel;
	public final float[][][] sl;

	public DataFES(int maxLen, short nRel) {
		this.nRel = nRel;
		sl = new float[maxLen][maxLen][nRel];
	}
}
