/*
 * Trains BeamClassifier on tiny IndexedTokenSequence data built by seq, and checks how beam width,
 * dynamic programming and order change what predict returns. Each test builds a model through
 * train, which fixes maxIter at 20 and calls train before any prediction.
 */
package edu.belriza.coli.lexer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BeamClassifierTest {

	/** One sequence; every position fires the feature ids of its row. */
	private static IndexedTokenSequence seq(int[] tags, int[]... feats) {
		// The first array has the same length as tags and holds only zeros.
		return new IndexedTokenSequence(new int[tags.length], tags, feats);
	}

	private static BeamClassifier train(List<IndexedTokenSequence> data, int beam, boolean dp, int order) {
		BeamClassifier bc = new BeamClassifier.Builder().trainingData(data).beam(beam).DP(dp).maxIter(20)
				.order(order).build();
		bc.train();
		return bc;
	}

	/**
	 * The three feature ids used in every sequence.
	 */
	private static final int A = 0, B = 1, C = 2;

	// Sequence a-b is tagged 1 1 and a-c 0 0: the first tag is only known from the second position.
	private static final List<IndexedTokenSequence> LOOKAHEAD = Arrays.asList(
			seq(new int[] { 1, 1 }, new int[] { A }, new int[] { B }),
			seq(new int[] { 0, 0 }, new int[] { A }, new int[] { C }));

	@Test
	public void orderTwoLearnsATagThatDependsOnTheTagTwoBack() {
		// Every position has the same feature, so only the history tells 0 0 1 0 0 1 apart.
		int[] f = { A };
		// Order 2 sees two previous tags: after 0 0 comes 1, after 0 1 comes 0, and after 1 0
		// comes 0. Order 1 sees only a 0, which is followed by 0 once and by 1 once, so it cannot
		// reproduce the cycle.
		List<IndexedTokenSequence> data = Arrays.asList(seq(new int[] { 0, 0, 1, 0, 0, 1, 0, 0, 1 }, f, f, f, f, f, f, f, f, f));
		// The test tags are all zeros, so any match with the pattern must come from the model.
		IndexedTokenSequence test = seq(new int[7], f, f, f, f, f, f, f);
		assertArrayEquals(new int[] { 0, 0, 1, 0, 0, 1, 0 }, train(data, 4, false, 2).predict(test));
		assertFalse(Arrays.equals(new int[] { 0, 0, 1, 0, 0, 1, 0 }, train(data, 4, false, 1).predict(test)));
	}

	@Test
	public void beamOfOneCommitsToTheFirstTagBeforeSeeingTheNext() {
		IndexedTokenSequence ab = seq(new int[2], new int[] { A }, new int[] { B });
		IndexedTokenSequence ac = seq(new int[2], new int[] { A }, new int[] { C });
		BeamClassifier greedy = train(LOOKAHEAD, 1, false, 1);
		// Beam 1 keeps a single tag after position 0, chosen from feature A alone, which is the
		// same in both sequences.
		assertEquals(greedy.predict(ab)[0], greedy.predict(ac)[0]);
		BeamClassifier wide = train(LOOKAHEAD, 2, false, 1);
		// Beam 2 keeps both first tags until B or C at position 1 decides between them.
		assertArrayEquals(new int[] { 1, 1 }, wide.predict(ab));
		assertArrayEquals(new int[] { 0, 0 }, wide.predict(ac));
	}

	@Test
	public void dpWithOneStatePerHistoryFindsWhatExhaustiveSearchFinds() {
		List<IndexedTokenSequence> data = Arrays.asList(
				seq(new int[] { 1, 0, 0, 1 }, new int[] { A }, new int[] { B }, new int[] { A, C }, new int[] { C }),
				seq(new int[] { 0, 1, 1, 0 }, new int[] { B }, new int[] { A }, new int[] { C }, new int[] { A, B }),
				seq(new int[] { 0, 0, 1, 1 }, new int[] { C }, new int[] { A, B }, new int[] { B }, new int[] { A }));
		// With order 1 and two tags there are two histories, so beam 2 with DP keeps every one;
		// without DP, beam 16 keeps every sequence of length 4.
		BeamClassifier dp = train(data, 2, true, 1);
		BeamClassifier plain = train(data, 16, false, 1);
		IndexedTokenSequence test = seq(new int[4], new int[] { B, C }, new int[] { C }, new int[] { A }, new int[] { B });
		// If DP lost a history, the two models could disagree somewhere; here they must agree on
		// the test sequence and on each training sequence.
		assertArrayEquals(plain.predict(test), dp.predict(test));
		for (IndexedTokenSequence s : data)
			assertArrayEquals(plain.predict(s), dp.predict(s));
	}

	@Test
	public void predictIgnoresInputTagsAndUnseenFeatureIds() {
		BeamClassifier bc = train(LOOKAHEAD, 2, false, 1);
		// The input tags are 0 0, yet the output is 1 1. Ids 1000 and 999999 never occur in
		// training and must not change the result.
		IndexedTokenSequence withUnseen = seq(new int[] { 0, 0 }, new int[] { A, 1000 }, new int[] { 999999, B });
		assertArrayEquals(new int[] { 1, 1 }, bc.predict(withUnseen));
		// An empty sequence gives an empty array.
		assertArrayEquals(new int[0], bc.predict(seq(new int[0])));
	}
}
