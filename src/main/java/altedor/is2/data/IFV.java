package altedor.is2.data;

/**
 * Something features are added to: FV collects them, F2SF sums their weights.
 */
public abstract class IFV {

	/** Adds the feature with weight index i; a negative index means "no feature" and is skipped. */
	public abstract void add(int i);

	public abstract void clear();
}
