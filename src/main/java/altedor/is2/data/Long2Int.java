package altedor.is2.data;

/**
 * Hashes a packed feature code into [0, hsize).
 */
public class Long2Int implements Long2IntInterface {

	private final int size;

	public Long2Int(int hsize) {
		size = hsize;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int l2i(long l) {
		if (l < 0) return -1;
		// mixes the bits so that codes differing only in their high fields spread over the table
		long h = l * 0x9E3779B97F4A7C15L;
		h ^= h >>> 31;
		return (int) Long.remainderUnsigned(h, size);
	}
}
