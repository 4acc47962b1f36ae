// Stand-in for the fig utility library, which no registry serves here: only the members this project calls.
package fig.basic;

public interface DeepCloneable<T> {
	T deepClone();
}
