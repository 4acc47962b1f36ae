package altedor.is2.data;

/**
 * Packs by multiplication: the code is v0 + a0*v1 + a0*a1*v2 + ..., distinct for distinct values
 * below their sizes as long as the product of the packed sizes fits into 63 bits.
 */
public final class D6 extends DX {

	private final long[] m = new long[8];

	/** The table is not kept: the caller maps getVal() itself. */
	public D6(Long2IntInterface l2i) {
	}

	@Override
	public void fix() {
		long[] a = { a0, a1, a2, a3, a4, a5, a6 };
		m[1] = a0;
		for (int i = 2; i < m.length; i++)
			m[i] = m[i - 1] * a[i - 1];
	}

	@Override
	protected long place(long v, int i) {
		return v * m[i];
	}
}
