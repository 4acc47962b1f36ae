// Stand-in for the fig utility library, which no registry serves here: only the members this project calls.
package fig.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Numbers objects densely from 0, adding unseen ones on lookup. */
public class Indexer<E> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final List<E> objects = new ArrayList<E>();
	private final Map<E, Integer> indices = new HashMap<E, Integer>();

	public Indexer() {
	}

	public Indexer(Collection<? extends E> c) {
		for (E e : c)
			add(e);
	}

	public int getIndex(E e) {
		Integer i = indices.get(e);
		if (i == null) {
			i = objects.size();
			objects.add(e);
			indices.put(e, i);
		}
		return i;
	}

	public boolean add(E e) {
		int n = objects.size();
		return getIndex(e) == n;
	}

	public int size() {
		return objects.size();
	}
}
