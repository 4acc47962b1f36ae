/*
 * Prints any object to standard output for debugging, printing "null" for null.
 */
package altedor.is2.util;

/**
 * Debug output.
 */
public class DB {

	public static void println(Object o) {
		System.out.println(o);
	}
}
