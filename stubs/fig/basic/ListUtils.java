// Stand-in for the fig utility library, which no registry serves here: only the members this project calls.
package fig.basic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtils {
	@SafeVarargs
	public static <T> List<T> newList(T... xs) {
		return new ArrayList<T>(Arrays.asList(xs));
	}
}
