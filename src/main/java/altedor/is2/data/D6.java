package altedor.is2.data;

/**
 * Packs by multiplication: the code is v0 + a0*v1 + a0*a1*v2 + ..., distinct for distinct values
 * below their sizes as long as the product of the packed sizes fits into 63 bits.
 */
public final class D6 extends DX {

	private long m1, m2, m3, m4, m5, m6, m7;
	private long val;

	/** The table is not kept: the caller maps getVal() itself. */
	public D6(Long2IntInterface l2i) {
	}

	@Override
	public void fix() {
		m1 = a0;
		m2 = m1 * a1;
		m3 = m2 * a2;
		m4 = m3 * a3;
		m5 = m4 * a4;
		m6 = m5 * a5;
		m7 = m6 * a6;
	}

	private long pack(int n) {
		long r = 0;
		switch (n) {
		case 8: if (v7 < 0) return -1; r += v7 * m7;
		case 7: if (v6 < 0) return -1; r += v6 * m6;
		case 6: if (v5 < 0) return -1; r += v5 * m5;
		case 5: if (v4 < 0) return -1; r += v4 * m4;
		case 4: if (v3 < 0) return -1; r += v3 * m3;
		case 3: if (v2 < 0) return -1; r += v2 * m2;
		case 2: if (v1 < 0) return -1; r += v1 * m1;
		default: if (v0 < 0) return -1; r += v0;
		}
		// an overflow past 63 bits is only a hash collision, but must not look like "no feature"
		return r & Long.MAX_VALUE;
	}

	@Override
	public void cz3() { val = pack(3); }

	@Override
	public void cz4() { val = pack(4); }

	@Override
	public void cz5() { val = pack(5); }

	@Override
	public void cz6() { val = pack(6); }

	@Override
	public void cz7() { val = pack(7); }

	@Override
	public void cz8() { val = pack(8); }

	@Override
	public long getVal() {
		return val;
	}
}
