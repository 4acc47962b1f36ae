/*
 * Tests the transition systems by turning gold graphs into action sequences with getOracleActions
 * and replaying them with getDAG. The static switch CoordinationUnionAction.stackAsMemUnit chooses
 * a stack or a queue for the same action class, so each test sets it before use and
 * resetMemoryUnit puts it back to true after every test. roundTrips is the shared check: a null
 * sequence means the graph cannot be derived, and any sequence returned must replay to a graph
 * equal to the gold one, ignoring types.
 */
package edu.belriza.coli.pear.dag.tran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.belriza.coli.pear.dag.Evaluator;
import edu.belriza.coli.pear.dag.MultilanguageTest;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Pair;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class TransitionSystemsTest {

	@After
	public void resetMemoryUnit() {
		CoordinationUnionAction.stackAsMemUnit = true;
	}

	/**
	 * Five trees: three projective, the non-projective "A hearing is scheduled on the issue today"
	 * and a non-projective one a queue can derive.
	 */
	@Test
	public void multilanguageTestCountsCoverageAndRoundTripsWithStackAndQueue() {
		Evaluator evaluator = new Evaluator();
		AbstractAction handle = new CoordinationUnionAction();
		File trees = new File("src/test/resources/conll06/trees.conll");
		CoordinationUnionAction.stackAsMemUnit = true;
		// The second number of the pair is expected to rise from 3 to 4 when the queue replaces
		// the stack. The evaluator filled by both runs must then show 100 labeled complete, with
		// and without the root.
		assertEquals(new Pair<Integer, Integer>(5, 3), MultilanguageTest.testRecursion(handle, trees, evaluator));
		CoordinationUnionAction.stackAsMemUnit = false;
		assertEquals(new Pair<Integer, Integer>(5, 4), MultilanguageTest.testRecursion(handle, trees, evaluator));
		assertEquals(100, evaluator.labeledCompleteScore(), 1e-9);
		assertEquals(100, evaluator.labeledCompleteScoreExcludeRoot(), 1e-9);
	}

	/**
	 * Every tree of up to five words: a stack derives exactly the projective ones, the two-list
	 * system all of them, and every sequence replays to the gold tree, which stays as it was. A
	 * shared dependent needs UNION.
	 */
	@Test
	public void oracleSequencesReplayToTheGoldGraph() {
		AbstractAction union = new CoordinationUnionAction(), twoList = new TwoListPopCrossCommaAction();
		for (int n = 1; n <= 5; n++) {
			int[] heads = new int[n];
			// Enumerates every head vector of length n by reading code in base n+1: digit i gives
			// the head of word i+1, and 0 means the root. For n=2, code 5 gives the digits 2 and
			// 1, so heads is [2, 1], a cycle that isTree rejects.
			for (int code = 0; code < Math.pow(n + 1, n); code++) {
				for (int i = 0, c = code; i < n; i++, c /= n + 1)
					heads[i] = c % (n + 1);
				if (!isTree(heads))
					continue;
				String[] labels = new String[n];
				for (int i = 0; i < n; i++)
					labels[i] = i % 2 == 0 ? "A" : "B";
				PredicateArgumentAdjunctDAG gold = PredicateArgumentAdjunctDAG.buildTreeFromHeadsAndLabels(heads, labels);
				String arcs = gold.toArcString();
				CoordinationUnionAction.stackAsMemUnit = true;
				// With the stack, a sequence must exist exactly when the gold tree has no crossing
				// arc pair. The heads array serves as the failure message.
				assertEquals(Arrays.toString(heads), gold.crossingArcPairCount() == 0, roundTrips(union, gold));
				CoordinationUnionAction.stackAsMemUnit = false;
				// The queue result is not asserted here, but roundTrips still checks any sequence
				// it returns.
				roundTrips(union, gold);
				assertTrue(roundTrips(twoList, gold));
				// Comparing with the arc string taken before the runs shows the oracles left the
				// gold graph unchanged.
				assertEquals(arcs, gold.toArcString());
			}
		}
		// Node 3 has two heads, 1 and 2, so this graph is not a tree; both memory units are
		// expected to derive it.
		PredicateArgumentAdjunctDAG shared = new PredicateArgumentAdjunctDAG(3);
		shared.addArc(0, 1, "R");
		shared.addArc(0, 2, "R");
		shared.addArc(1, 3, "A");
		shared.addArc(2, 3, "A");
		for (boolean stack : new boolean[] { true, false }) {
			CoordinationUnionAction.stackAsMemUnit = stack;
			assertTrue(roundTrips(union, shared));
		}
	}

	@Test
	public void underivableGraphsGiveNull() {
		PredicateArgumentAdjunctDAG hearing = PredicateArgumentAdjunctDAG.buildTreeFromHeadsAndLabels(
				new int[] { 2, 3, 0, 3, 2, 7, 5, 4, 3 }, null);
		// This head vector must give a null sequence with both the stack and the queue.
		for (boolean stack : new boolean[] { true, false }) {
			CoordinationUnionAction.stackAsMemUnit = stack;
			assertNull(new CoordinationUnionAction().getOracleActions(hearing));
		}
		// Node 1 has an arc to itself, which the two-list and tagging oracles must refuse. The arc
		// count staying at 2 shows the refused oracle left both arcs in place.
		PredicateArgumentAdjunctDAG selfLoop = new PredicateArgumentAdjunctDAG(2);
		selfLoop.addArc(0, 1, "R");
		selfLoop.addArc(1, 1, "A");
		assertNull(new TwoListPopCrossCommaAction().getOracleActions(selfLoop));
		assertEquals(2, selfLoop.arcCount());
		assertNull(new TaggingAction().getOracleActions(selfLoop));
	}

	@Test
	public void taggingRoundTripsTheEscapedTags() {
		// The bracket tokens are expected to come back as the types LRB and RRB after the root
		// type. The tagged DAG has types but no arcs, and replaying its own oracle sequence must
		// give an equal DAG.
		TaggingAction handle = new TaggingAction();
		SentenceForDAGParsing sent = SentenceForDAGParsing.generateSenenceForTagging(new String[] { "(", "hi", ")" },
				new String[] { "(", "UH", ")" }, handle);
		PredicateArgumentAdjunctDAG tagged = handle.getDAG(3, sent.getGoldActions());
		assertEquals(Arrays.asList(PredicateArgumentAdjunctDAG.ROOT_TYPE, "LRB", "UH", "RRB"), tagged.getTypes());
		assertTrue(tagged.isEmpty());
		assertEquals(tagged, handle.getDAG(3, handle.getOracleActions(tagged)));
	}

	/**
	 * In "a , b , c", an arc between words may cross one comma but not two; a root arc may cross
	 * both. The words reach the oracle through the sentence, as in parsing.
	 */
	@Test
	public void twoListArcsCrossAtMostOneComma() {
		// In "a , b , c" the words are 1 to 5 and the commas are 2 and 4. The arc 3->1 crosses
		// only comma 2, the arc 5->1 crosses both and must be refused, and the root arc 0->1 may
		// cross both.
		assertNotNull(goldActions(3, 1));
		assertNull(goldActions(5, 1));
		assertNotNull(goldActions(5, 0));
	}

	private static List<AbstractAction> goldActions(int head, int dep) {
		String[] words = { "a", ",", "b", ",", "c" };
		PredicateArgumentAdjunctDAG dag = new PredicateArgumentAdjunctDAG(5);
		dag.addArc(head, dep, "A");
		// getGoldActions is expected to be null when the oracle cannot derive the single arc.
		return new SentenceForDAGParsing(words, words.clone(), dag, new TwoListPopCrossCommaAction()).getGoldActions();
	}

	private static boolean roundTrips(AbstractAction handle, PredicateArgumentAdjunctDAG gold) {
		List<AbstractAction> actions = handle.getOracleActions(gold);
		if (actions == null)
			return false;
		// A sequence that exists but rebuilds a different graph fails here instead of counting as
		// derived.
		assertTrue(handle.getDAG(gold.sentLen, actions).equalsUntype(gold));
		return true;
	}

	/**
	 * Follows heads from each word toward 0; heads are indexed from word 1, so heads[k-1] is the
	 * head of word k. If the walk takes more steps than there are words, it is in a cycle and the
	 * vector is not a tree.
	 */
	private static boolean isTree(int[] heads) {
		for (int i = 1; i <= heads.length; i++) {
			int k = i;
			for (int steps = 0; k != 0; steps++) {
				if (steps > heads.length)
					return false;
				k = heads[k - 1];
			}
		}
		return true;
	}
}
