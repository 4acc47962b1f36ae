package altedor.is2.data;

/**
 * Maps a packed feature code to an index of the weight vector.
 */
public interface Long2IntInterface {

	/** The number of indices, i.e. the length of the weight vector. */
	public int size();

	/** An index in [0, size()), or -1 for a negative code, which means "no feature". */
	public int l2i(long l);
}
