// Stand-in for the fig utility library, which no registry serves here: only the members this project calls.
package fig.basic;

public class LogInfo {
	public static void logs(Object o) {
		System.out.println(String.valueOf(o));
	}

	public static void logs(String format, Object... args) {
		System.out.println(String.format(format, args));
	}
}
