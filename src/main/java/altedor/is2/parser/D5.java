package altedor.is2.parser;

import altedor.is2.data.DX;
import altedor.is2.data.Long2IntInterface;

/**
 * Packs by shifting: each field takes the bits its size needs, so the code is
 * v0 | v1<<b(a0) | v2<<(b(a0)+b(a1)) | ..., distinct for distinct values below their sizes as
 * long as the packed fields fit into 63 bits.
 */
public final class D5 extends DX {

	private final int[] s = new int[8];

	/** The table is not kept: the caller maps getVal() itself. */
	public D5(Long2IntInterface l2i) {
	}

	/** Bits needed for the values 0..a-1. */
	private static int bits(long a) {
		return a <= 1 ? 0 : 64 - Long.numberOfLeadingZeros(a - 1);
	}

	@Override
	public void fix() {
		long[] a = { a0, a1, a2, a3, a4, a5, a6 };
		for (int i = 1; i < s.length; i++)
			s[i] = s[i - 1] + bits(a[i - 1]);
	}

	@Override
	protected long place(long v, int i) {
		// a field beyond 64 bits is dropped rather than wrapped round by Java's shift
		return s[i] < 64 ? v << s[i] : 0;
	}
}
