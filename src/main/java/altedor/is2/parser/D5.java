package altedor.is2.parser;

import altedor.is2.data.DX;
import altedor.is2.data.Long2IntInterface;

/**
 * Packs by shifting: each field takes the bits its size needs, so the code is
 * v0 | v1<<b(a0) | v2<<(b(a0)+b(a1)) | ..., distinct for distinct values below their sizes as
 * long as the packed fields fit into 63 bits.
 */
public final class D5 extends DX {

	private int s1, s2, s3, s4, s5, s6, s7;
	private long val;

	/** The table is not kept: the caller maps getVal() itself. */
	public D5(Long2IntInterface l2i) {
	}

	/** Bits needed for the values 0..a-1. */
	private static int bits(long a) {
		return a <= 1 ? 0 : 64 - Long.numberOfLeadingZeros(a - 1);
	}

	@Override
	public void fix() {
		s1 = bits(a0);
		s2 = s1 + bits(a1);
		s3 = s2 + bits(a2);
		s4 = s3 + bits(a3);
		s5 = s4 + bits(a4);
		s6 = s5 + bits(a5);
		s7 = s6 + bits(a6);
	}

	private static long shift(long v, int s) {
		// a field beyond 64 bits is dropped rather than wrapped round by Java's shift
		return s < 64 ? v << s : 0;
	}

	private long pack(int n) {
		long r = 0;
		switch (n) {
		case 8: if (v7 < 0) return -1; r += shift(v7, s7);
		case 7: if (v6 < 0) return -1; r += shift(v6, s6);
		case 6: if (v5 < 0) return -1; r += shift(v5, s5);
		case 5: if (v4 < 0) return -1; r += shift(v4, s4);
		case 4: if (v3 < 0) return -1; r += shift(v3, s3);
		case 3: if (v2 < 0) return -1; r += shift(v2, s2);
		case 2: if (v1 < 0) return -1; r += shift(v1, s1);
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
