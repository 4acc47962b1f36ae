/*
 * Checks that removing one of two arcs running opposite ways between nodes 1 and 2 leaves the
 * other arc with its label as the only arc counted. Both orders of adding the arcs are tested.
 */
package edu.belriza.coli.pear.dag;

import static org.junit.Assert.assertEquals;

import fig.basic.Pair;

import java.util.Collections;

import org.junit.Test;

public class PredicateArgumentAdjunctDAGTest {
	@Test
	public void removingOneOfTwoOppositeArcsKeepsTheOther() {
		// 1 -> 2 and 2 -> 1 are both mirrored in node 1's right arcs, one RIGHT and one LEFT
		PredicateArgumentAdjunctDAG dag = new PredicateArgumentAdjunctDAG(3);
		dag.addArc(2, 1, "B");
		dag.addArc(1, 2, "A");
		dag.removeArc(1, 2);
		assertEquals(Collections.singleton(new Pair<Pair<Integer, Integer>, String>(new Pair<Integer, Integer>(2, 1), "B")),
				dag.toLabeledPairs());
		assertEquals(1, dag.arcCount());

		dag = new PredicateArgumentAdjunctDAG(3);
		dag.addArc(1, 2, "A");
		dag.addArc(2, 1, "B");
		dag.removeArc(2, 1);
		assertEquals(Collections.singleton(new Pair<Pair<Integer, Integer>, String>(new Pair<Integer, Integer>(1, 2), "A")),
				dag.toLabeledPairs());
		assertEquals(1, dag.arcCount());
	}
}
