package edu.belriza.coli.pear.dag.tran;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.ArcInfo;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.ArcDirection;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.RightArcInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A list-based system with two lists. A state holds list1 (earlier nodes still open, the root
 * first), list2 (nodes already compared with the buffer front j) and the buffer. With i the last
 * node of list1:
 * LEFT_ARC(l) adds j -l-> i and RIGHT_ARC(l) adds i -l-> j, both moving i to list2; NO_ARC moves i
 * to list2; POP drops i for good; SHIFT puts list2 back behind list1, then j, and takes the next
 * word. An arc between two words may cross at most one comma (a word "," strictly between them);
 * arcs of the root may cross any. The oracle reads the words from the gold graph's types, entry k
 * for word k.
 */
public class TwoListPopCrossCommaAction extends AbstractAction {

	enum Type {
		LEFT_ARC, RIGHT_ARC, NO_ARC, POP, SHIFT
	}

	Type type;
	String label;

	public TwoListPopCrossCommaAction() {
	}

	TwoListPopCrossCommaAction(Type type, String label) {
		this.type = type;
		this.label = label;
	}

	/**
	 * list1, list2 and the buffer front j, with the graph built so far.
	 */
	static class State {
		List<Integer> list1 = new ArrayList<Integer>();
		List<Integer> list2 = new ArrayList<Integer>();
		int j = 1;
		PredicateArgumentAdjunctDAG dag;

		State(int sentLen) {
			dag = new PredicateArgumentAdjunctDAG(sentLen);
			list1.add(0);
		}

		int i() {
			return list1.get(list1.size() - 1);
		}

		void apply(TwoListPopCrossCommaAction a) {
			switch (a.type) {
			case LEFT_ARC:
				dag.addArc(j, i(), a.label);
				list2.add(0, list1.remove(list1.size() - 1));
				break;
			case RIGHT_ARC:
				dag.addArc(i(), j, a.label);
				list2.add(0, list1.remove(list1.size() - 1));
				break;
			case NO_ARC:
				list2.add(0, list1.remove(list1.size() - 1));
				break;
			case POP:
				list1.remove(list1.size() - 1);
				break;
			case SHIFT:
				list1.addAll(list2);
				list2.clear();
				list1.add(j);
				j++;
				break;
			}
		}
	}

	/**
	 * Arcs are taken from a copy of gold as they are built. The copy keeps each node's arcs to
	 * later nodes sorted, so the first one left tells whether i and j are joined.
	 */
	@Override
	public List<AbstractAction> getOracleActions(PredicateArgumentAdjunctDAG gold) {
		PredicateArgumentAdjunctDAG rest = gold.deepClone();
		List<AbstractAction> actions = new ArrayList<AbstractAction>();
		State state = new State(gold.sentLen);
		while (state.j <= gold.sentLen) {
			TwoListPopCrossCommaAction a;
			if (state.list1.isEmpty()) {
				a = new TwoListPopCrossCommaAction(Type.SHIFT, null);
			} else {
				int i = state.i();
				List<RightArcInfo> iArcs = rest.getAdjacencyLists()[i].getRightArcs();
				if (!iArcs.isEmpty() && rest.getOneRightArc(i).rightIndex == state.j) {
					RightArcInfo arc = rest.getOneRightArc(i);
					if (i > 0 && commasBetween(gold, i, state.j) > 1)
						return null;
					a = new TwoListPopCrossCommaAction(
							arc.direction == ArcDirection.LEFT ? Type.LEFT_ARC : Type.RIGHT_ARC, arc.label);
					rest.removeOneRightArc(i);
				} else if (iArcs.isEmpty()) {
					a = new TwoListPopCrossCommaAction(Type.POP, null);
				} else if (hasArcToLeft(rest, state.j)) {
					a = new TwoListPopCrossCommaAction(Type.NO_ARC, null);
				} else {
					a = new TwoListPopCrossCommaAction(Type.SHIFT, null);
				}
			}
			state.apply(a);
			actions.add(a);
		}
		// Arcs left over (self-loops, a second arc between the same two nodes) cannot be built.
		if (!rest.isEmpty())
			return null;
		return actions;
	}

	private static boolean hasArcToLeft(PredicateArgumentAdjunctDAG rest, int j) {
		for (ArcInfo ai : rest.getParents(j)) {
			if (ai.index < j)
				return true;
		}
		for (ArcInfo ai : rest.getChildren(j)) {
			if (ai.index < j)
				return true;
		}
		return false;
	}

	private static int commasBetween(PredicateArgumentAdjunctDAG gold, int i, int j) {
		int commas = 0;
		for (int k = i + 1; k < j; k++) {
			if (",".equals(gold.getSupertagOfKthWord(k)))
				commas++;
		}
		return commas;
	}

	@Override
	public PredicateArgumentAdjunctDAG getDAG(int sentLen, List<AbstractAction> actions) {
		State state = new State(sentLen);
		for (AbstractAction a : actions) {
			state.apply((TwoListPopCrossCommaAction) a);
		}
		return state.dag;
	}
}
