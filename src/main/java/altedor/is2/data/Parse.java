package altedor.is2.data;

/**
 * A decoded tree: heads[i] and labels[i] of token i, with the root at 0 (heads[0] = -1).
 */
public class Parse {

	public short[] heads;
	public short[] labels;
	public double f1;

	public Parse(int length) {
		heads = new short[length];
		labels = new short[length];
	}
}
