package edu.belriza.coli.pear.dag.tran;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;

import java.util.ArrayList;
import java.util.List;

/**
 * Tagging as a transition system: the k-th action gives word k its tag. A sequence builds a graph
 * without arcs whose types are the tags.
 */
public class TaggingAction extends AbstractAction {

	String tag;

	public TaggingAction() {
	}

	TaggingAction(String tag) {
		this.tag = tag;
	}

	public List<AbstractAction> getOracleActions(String[] tags) {
		List<AbstractAction> actions = new ArrayList<AbstractAction>();
		for (String t : tags) {
			actions.add(new TaggingAction(t));
		}
		return actions;
	}

	/**
	 * Only a graph without arcs that has a type for every word can be derived.
	 */
	@Override
	public List<AbstractAction> getOracleActions(PredicateArgumentAdjunctDAG gold) {
		if (!gold.isEmpty() || gold.getTypes().size() != gold.sentLen + 1)
			return null;
		return getOracleActions(gold.getTypes().subList(1, gold.sentLen + 1).toArray(new String[0]));
	}

	@Override
	public PredicateArgumentAdjunctDAG getDAG(int sentLen, List<AbstractAction> actions) {
		PredicateArgumentAdjunctDAG dag = new PredicateArgumentAdjunctDAG(sentLen);
		String[] tags = new String[actions.size()];
		for (int k = 0; k < tags.length; k++) {
			tags[k] = ((TaggingAction) actions.get(k)).tag;
		}
		dag.setTypes(tags);
		return dag;
	}
}
