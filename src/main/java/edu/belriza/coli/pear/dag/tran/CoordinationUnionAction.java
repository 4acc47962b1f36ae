package edu.belriza.coli.pear.dag.tran;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.ArcInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A system over units, a unit being a group of coordinated nodes that take their arcs together.
 * The buffer holds the words as one-node units and the root last; the memory unit holds units
 * taken from the buffer and is a stack or a queue. With m the unit the memory gives first (top of
 * the stack, front of the queue) and b the buffer front:
 * SHIFT moves b into the memory; LEFT(l) adds y -l-> x for every x in m and y in b and drops m;
 * RIGHT(l) adds x -l-> y likewise, drops b and puts m in its place; UNION joins m with the unit the
 * memory gives next into one unit. The root is never shifted nor a dependent.
 */
public class CoordinationUnionAction extends AbstractAction {

	/**
	 * True: the memory unit is a stack; false: a queue. Read whenever a sequence is derived or
	 * replayed.
	 */
	public static boolean stackAsMemUnit = true;

	enum Type {
		SHIFT, LEFT, RIGHT, UNION
	}

	Type type;
	String label;

	public CoordinationUnionAction() {
	}

	CoordinationUnionAction(Type type, String label) {
		this.type = type;
		this.label = label;
	}

	/**
	 * The memory gives its first unit at index 0 both as a stack (pushed at 0) and as a queue
	 * (added at the end).
	 */
	static class State {
		LinkedList<List<Integer>> buffer = new LinkedList<List<Integer>>();
		LinkedList<List<Integer>> memory = new LinkedList<List<Integer>>();
		boolean stack = stackAsMemUnit;
		PredicateArgumentAdjunctDAG dag;

		State(int sentLen) {
			dag = new PredicateArgumentAdjunctDAG(sentLen);
			for (int k = 1; k <= sentLen; k++) {
				buffer.add(Collections.singletonList(k));
			}
			buffer.add(Collections.singletonList(0));
		}

		void apply(CoordinationUnionAction a) {
			switch (a.type) {
			case SHIFT:
				if (stack)
					memory.addFirst(buffer.removeFirst());
				else
					memory.addLast(buffer.removeFirst());
				break;
			case LEFT:
				for (int x : memory.getFirst())
					for (int y : buffer.getFirst())
						dag.addArc(y, x, a.label);
				memory.removeFirst();
				break;
			case RIGHT:
				for (int x : memory.getFirst())
					for (int y : buffer.getFirst())
						dag.addArc(x, y, a.label);
				buffer.removeFirst();
				buffer.addFirst(memory.removeFirst());
				break;
			case UNION:
				List<Integer> unit = new ArrayList<Integer>(memory.removeFirst());
				unit.addAll(memory.removeFirst());
				Collections.sort(unit);
				memory.addFirst(unit);
				break;
			}
		}
	}

	/**
	 * Greedy static oracle over a copy of gold from which built arcs are removed: LEFT or RIGHT
	 * when m and b are joined as the action adds and the dependent unit has no other arc left,
	 * else UNION when the two first memory units have the same arcs left, else SHIFT.
	 */
	@Override
	public List<AbstractAction> getOracleActions(PredicateArgumentAdjunctDAG gold) {
		PredicateArgumentAdjunctDAG rest = gold.deepClone();
		List<AbstractAction> actions = new ArrayList<AbstractAction>();
		State state = new State(gold.sentLen);
		while (!rest.isEmpty()) {
			List<Integer> b = state.buffer.getFirst();
			CoordinationUnionAction a = null;
			if (!state.memory.isEmpty()) {
				List<Integer> m = state.memory.getFirst();
				if (onlyArcsFrom(rest, m, b)) {
					a = new CoordinationUnionAction(Type.LEFT, rest.getParents(m.get(0)).get(0).label);
				} else if (!b.contains(0) && onlyArcsFrom(rest, b, m)) {
					a = new CoordinationUnionAction(Type.RIGHT, rest.getParents(b.get(0)).get(0).label);
				} else if (state.memory.size() > 1 && sameArcsLeft(rest, m, state.memory.get(1))) {
					a = new CoordinationUnionAction(Type.UNION, null);
				}
			}
			if (a == null) {
				if (b.contains(0))
					return null;
				a = new CoordinationUnionAction(Type.SHIFT, null);
			}
			if (a.type == Type.LEFT || a.type == Type.RIGHT) {
				for (int x : state.memory.getFirst())
					for (int y : b)
						if (a.type == Type.LEFT)
							rest.removeArc(y, x);
						else
							rest.removeArc(x, y);
			}
			state.apply(a);
			actions.add(a);
		}
		return actions;
	}

	/**
	 * True when every node of deps has, as arcs left, exactly one arc from each node of heads, all
	 * with one label.
	 */
	private static boolean onlyArcsFrom(PredicateArgumentAdjunctDAG rest, List<Integer> deps, List<Integer> heads) {
		String label = rest.getParents(deps.get(0)).isEmpty() ? null : rest.getParents(deps.get(0)).get(0).label;
		for (int x : deps) {
			if (!rest.getChildren(x).isEmpty() || rest.getParents(x).size() != heads.size())
				return false;
			List<Integer> from = new ArrayList<Integer>();
			for (ArcInfo ai : rest.getParents(x)) {
				if (label == null ? ai.label != null : !label.equals(ai.label))
					return false;
				from.add(ai.index);
			}
			Collections.sort(from);
			if (!from.equals(heads))
				return false;
		}
		return true;
	}

	private static boolean sameArcsLeft(PredicateArgumentAdjunctDAG rest, List<Integer> m, List<Integer> m2) {
		List<String> first = arcsLeft(rest, m.get(0));
		if (first.isEmpty())
			return false;
		List<Integer> both = new ArrayList<Integer>(m);
		both.addAll(m2);
		for (int x : both)
			if (!arcsLeft(rest, x).equals(first))
				return false;
		return true;
	}

	private static List<String> arcsLeft(PredicateArgumentAdjunctDAG rest, int x) {
		List<String> arcs = new ArrayList<String>();
		for (ArcInfo ai : rest.getParents(x))
			arcs.add("<" + ai.index + " " + ai.label);
		for (ArcInfo ai : rest.getChildren(x))
			arcs.add(">" + ai.index + " " + ai.label);
		Collections.sort(arcs);
		return arcs;
	}

	@Override
	public PredicateArgumentAdjunctDAG getDAG(int sentLen, List<AbstractAction> actions) {
		State state = new State(sentLen);
		for (AbstractAction a : actions) {
			state.apply((CoordinationUnionAction) a);
		}
		return state.dag;
	}
}
