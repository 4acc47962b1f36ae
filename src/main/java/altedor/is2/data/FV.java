package altedor.is2.data;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Sparse feature vector: a list of (weight index, value) entries; an index may occur more than once.
 */
public final class FV extends IFV {

	private int[] index = new int[16];
	private float[] value = new float[16];
	private int size;

	public FV() {
	}

	@Override
	public void add(int i) {
		if (i >= 0) add(i, 1);
	}

	private void add(int i, float v) {
		if (size == index.length) {
			index = Arrays.copyOf(index, size * 2);
			value = Arrays.copyOf(value, size * 2);
		}
		index[size] = i;
		value[size++] = v;
	}

	@Override
	public void clear() {
		size = 0;
	}

	/** The number of entries. */
	public int size() {
		return size;
	}

	/** The weight index of entry k. */
	public int index(int k) {
		return index[k];
	}

	/** The value of entry k. */
	public float value(int k) {
		return value[k];
	}

	/** this - other. */
	public FV getDistVector(FV other) {
		FV d = new FV();
		for (int k = 0; k < size; k++) d.add(index[k], value[k]);
		for (int k = 0; k < other.size; k++) d.add(other.index[k], -other.value[k]);
		return d;
	}

	/** The dot product, with the entries of each vector summed per index first. */
	public double dotProduct(FV other) {
		HashMap<Integer, Double> sum = new HashMap<>();
		for (int k = 0; k < size; k++) sum.merge(index[k], (double) value[k], Double::sum);
		HashMap<Integer, Double> sumOther = other == this ? sum : new HashMap<>();
		if (other != this) for (int k = 0; k < other.size; k++) sumOther.merge(other.index[k], (double) other.value[k], Double::sum);
		double r = 0;
		for (java.util.Map.Entry<Integer, Double> e : sum.entrySet()) {
			Double o = sumOther.get(e.getKey());
			if (o != null) r += e.getValue() * o;
		}
		return r;
	}
}
