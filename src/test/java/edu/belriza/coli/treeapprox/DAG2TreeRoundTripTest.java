package edu.belriza.coli.treeapprox;

import static org.junit.Assert.assertEquals;

import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * DAG to tree to DAG gives the DAG back wherever the transformer can cover it.
 */
public class DAG2TreeRoundTripTest {
	private static List<PredicateArgumentAdjunctDAG> dags(String file) {
		List<PredicateArgumentAdjunctDAG> dags = new ArrayList<PredicateArgumentAdjunctDAG>();
		for (SentenceForDAGParsing s : DAGSentenceReader.dagsReaderFromSDP("src/test/resources/jobs/" + file))
			dags.add(s.getGoldDAG());
		return dags;
	}

	/** A DAG of len words from "from to label" arcs. */
	private static PredicateArgumentAdjunctDAG dag(int len, String... arcs) {
		PredicateArgumentAdjunctDAG dag = new PredicateArgumentAdjunctDAG(len);
		for (String arc : arcs) {
			String[] a = arc.split(" ");
			dag.addArc(Integer.parseInt(a[0]), Integer.parseInt(a[1]), a[2]);
		}
		return dag;
	}

	private static void roundTrip(DAG2TreeTransformer t, PredicateArgumentAdjunctDAG dag) {
		PredicateArgumentAdjunctDAG tree = t.toTree(dag);
		for (int i = 1; i <= tree.sentenceLength(); i++)
			assertEquals(1, tree.getParents(i).size());
		assertEquals(dag, t.toDAG(tree));
	}

	@Test
	public void everyTransformerOnAGraphItCovers() {
		// rich.sdp: control (Mary has two heads) and coordination (birds has three heads), with
		// crossing arcs
		List<PredicateArgumentAdjunctDAG> rich = dags("rich.sdp");
		for (PredicateArgumentAdjunctDAG dag : rich) {
			roundTrip(new DAG2TreeDFS(), dag);
			roundTrip(new DAG2TreeDFS_ForwardEdgeFirst(true, "both", "level"), dag);
			roundTrip(new DAG2TreeBFS(true, "both", "distance"), dag);
			roundTrip(new DAG2TreeNonProjectiveSimple(true), dag);
		}
		// the projective tree keeps the lost arc Mary<-read as a sibling label
		roundTrip(new DAG2TreeProjectiveSimple(true), rich.get(0));
		// without more labels every transformer covers a tree
		PredicateArgumentAdjunctDAG tree = dags("gold.sdp").get(0);
		roundTrip(new DAG2TreeDFS_ForwardEdgeFirst(), tree);
		roundTrip(new DAG2TreeBFS(), tree);
		roundTrip(new DAG2TreeProjectiveSimple(), tree);
		roundTrip(new DAG2TreeNonProjectiveSimple(), tree);
	}

	@Test
	public void siblingArcEncodedOnAChildBeyondAnotherChild() {
		// 6 has the children 5, 4 and 1 on its left; the lost arc 1->4 is kept on 4 as the sibling
		// one rank farther out than 4, and 5 lies between 6 and 4
		PredicateArgumentAdjunctDAG dag = dag(6, "0 6 ROOT", "6 5 A", "6 4 B", "6 1 C", "1 4 D", "4 3 E", "3 2 F");
		roundTrip(new DAG2TreeNonProjectiveSimple(true), dag);
		roundTrip(new DAG2TreeProjectiveSimple(true), dag);
	}

	@Test
	public void grandparentArcWhoseLabelHasBAsSecondLetter() {
		// the lost arc 1->3 is kept on 2->3 as "!f_but_c"
		PredicateArgumentAdjunctDAG dag = dag(3, "0 1 ROOT", "1 2 ARG1", "2 3 ARG2", "1 3 _but_c");
		roundTrip(new DAG2TreeNonProjectiveSimple(true), dag);
		roundTrip(new DAG2TreeProjectiveSimple(true), dag);
	}

	@Test
	public void componentOffTheRootKeepsItsArcsWhenItsLeftOutArcHasNoSlot() {
		// 2, 3 and 4 are not connected to 0, so 2 hangs under a None arc; the arc the tree leaves
		// out lies inside 2's own subtree, so it cannot take that slot and is lost alone
		PredicateArgumentAdjunctDAG dag = dag(4, "0 1 ROOT", "2 3 a", "2 4 b", "3 4 c");
		DAG2TreeBFS bfs = new DAG2TreeBFS(true, "both", "distance");
		assertEquals(dag(4, "0 1 ROOT", "2 3 a", "2 4 b"), bfs.toDAG(bfs.toTree(dag)));
		DAG2TreeDFS_ForwardEdgeFirst fef = new DAG2TreeDFS_ForwardEdgeFirst(true, "both", "level");
		assertEquals(dag(4, "0 1 ROOT", "2 3 a", "3 4 c"), fef.toDAG(fef.toTree(dag)));
		// the components of 2 and 3 each leave one arc out, from 5 and from 4; 2 takes 4->6, so 3
		// cannot take 5->7
		dag = dag(7, "0 1 ROOT", "2 5 a", "2 7 b", "5 7 c", "3 4 d", "3 6 e", "4 6 f");
		assertEquals(dag(7, "0 1 ROOT", "2 5 a", "2 7 b", "3 4 d", "3 6 e", "4 6 f"), bfs.toDAG(bfs.toTree(dag)));
	}
}
