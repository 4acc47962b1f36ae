/*
 * Converts between a DAG and a tree encoding of it, both held as PredicateArgumentAdjunctDAG.
 */
package edu.belriza.coli.treeapprox;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;

public interface DAG2TreeTransformer {

	public PredicateArgumentAdjunctDAG toTree(
			PredicateArgumentAdjunctDAG dag);
	
	public PredicateArgumentAdjunctDAG toDAG(
			PredicateArgumentAdjunctDAG tree);

}
