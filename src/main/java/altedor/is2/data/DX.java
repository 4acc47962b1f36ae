package altedor.is2.data;

/**
 * Packs the values v0..v9 into one long code, given the sizes a0..a9 of the fields. Set the sizes,
 * call fix() once, then set the values and call czN() to pack v0..v(N-1). A negative value in a
 * packed field gives the code -1 ("no feature").
 */
public abstract class DX {

	public long a0, a1, a2, a3, a4, a5, a6, a7, a8, a9;
	public long v0, v1, v2, v3, v4, v5, v6, v7, v8, v9;

	private long val;

	public abstract void fix();

	/** The share of value v in field i (i >= 1) of the code. */
	protected abstract long place(long v, int i);

	private long pack(int n) {
		long r = 0;
		switch (n) {
		case 8: if (v7 < 0) return -1; r += place(v7, 7);
		case 7: if (v6 < 0) return -1; r += place(v6, 6);
		case 6: if (v5 < 0) return -1; r += place(v5, 5);
		case 5: if (v4 < 0) return -1; r += place(v4, 4);
		case 4: if (v3 < 0) return -1; r += place(v3, 3);
		case 3: if (v2 < 0) return -1; r += place(v2, 2);
		case 2: if (v1 < 0) return -1; r += place(v1, 1);
		default: if (v0 < 0) return -1; r += v0;
		}
		// an overflow past 63 bits is only a hash collision, but must not look like "no feature"
		return r & Long.MAX_VALUE;
	}

	public void cz4() { val = pack(4); }

	public void cz5() { val = pack(5); }

	public void cz6() { val = pack(6); }

	public void cz7() { val = pack(7); }

	public void cz8() { val = pack(8); }

	public long getVal() {
		return val;
	}
}
