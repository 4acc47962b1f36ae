package altedor.is2.data;

/**
 * Scoring view of a weight vector: sums the weights of the features added since the last clear().
 */
public final class F2SF extends IFV {

	private final float[] parameters;
	private float score;

	public F2SF(float[] parameters) {
		this.parameters = parameters;
	}

	@Override
	public void add(int i) {
		if (i >= 0) score += parameters[i];
	}

	@Override
	public void clear() {
		score = 0;
	}

	public float getScore() {
		return score;
	}
}
