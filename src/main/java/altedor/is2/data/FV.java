package altedor.is2.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Sparse feature vector: a list of (weight index, value) entries; an index may occur more than once.
 */
public final class FV extends IFV {

	private int[] index = new int[16];
	private float[] value = new float[16];
	private int size;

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
		HashMap<Integer, Double> sum = sums(this), sumOther = sums(other);
		double r = 0;
		for (Map.Entry<Integer, Double> e : sum.entrySet()) {
			Double o = sumOther.get(e.getKey());
			if (o != null) r += e.getValue() * o;
		}
		return r;
	}

	private static HashMap<Integer, Double> sums(FV v) {
		HashMap<Integer, Double> sum = new HashMap<>();
		for (int k = 0; k < v.size; k++) sum.merge(v.index[k], (double) v.value[k], Double::sum);
		return sum;
	}
}
