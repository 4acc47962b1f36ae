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
}
