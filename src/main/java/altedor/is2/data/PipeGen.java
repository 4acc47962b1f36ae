package altedor.is2.data;

/**
 * Progress lines of training and parsing, rewritten in place with backspaces.
 */
public class PipeGen {

	/** Erases del characters, prints value and returns its length, the next del. */
	private static int print(int del, String value) {
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < del; k++) s.append('\b');
		s.append(value);
		System.out.print(s);
		return value.length();
	}

	public static int outValueErr(int n, float err, float f1avg, int del, long last, double upd, String info) {
		return print(del, n + " loss " + err + " f1 " + f1avg + " upd " + (long) upd + " time " + (System.currentTimeMillis() - last) + info);
	}

	public static int outValue(int cnt, int del, long last) {
		return print(del, cnt + " time " + (System.currentTimeMillis() - last));
	}
}
