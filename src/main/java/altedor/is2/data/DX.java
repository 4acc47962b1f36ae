package altedor.is2.data;

/**
 * Packs the values v0..v9 into one long code, given the sizes a0..a9 of the fields. Set the sizes,
 * call fix() once, then set the values and call czN() to pack v0..v(N-1). A negative value in a
 * packed field gives the code -1 ("no feature").
 */
public abstract class DX {

	public long a0, a1, a2, a3, a4, a5, a6, a7, a8, a9;
	public long v0, v1, v2, v3, v4, v5, v6, v7, v8, v9;

	public abstract void fix();

	public abstract void cz3();

	public abstract void cz4();

	public abstract void cz5();

	public abstract void cz6();

	public abstract void cz7();

	public abstract void cz8();

	public abstract long getVal();
}
