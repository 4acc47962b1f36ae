package edu.belriza.coli.pear.dag.tran;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;

import java.util.List;

/**
 * One action of a transition system that builds a {@link PredicateArgumentAdjunctDAG}. An
 * instance made with a system's no-argument constructor is the handle of that system: it gives the
 * oracle sequence of a gold graph and replays a sequence into a graph.
 */
public abstract class AbstractAction {

	/**
	 * Returns the actions that derive gold from the initial state, or null when this system cannot
	 * derive it. gold is left as it was.
	 */
	public abstract List<AbstractAction> getOracleActions(PredicateArgumentAdjunctDAG gold);

	/**
	 * Replays actions, all of this system, from the initial state of a sentence of sentLen words.
	 */
	public abstract PredicateArgumentAdjunctDAG getDAG(int sentLen, List<AbstractAction> actions);
}
