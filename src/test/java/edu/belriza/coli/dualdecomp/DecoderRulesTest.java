package edu.belriza.coli.dualdecomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

/**
 * The rules the graph decoders rest on: pruning learnt from the training POS, the limits on
 * arguments and predicates, the all-or-nothing coordination choice, and acd3's features and heads.
 */
public class DecoderRulesTest {
	static List<SentenceForDAGParsing> train() {
		List<SentenceForDAGParsing> ret = new ArrayList<SentenceForDAGParsing>();
		for (SentenceForDAGParsing s : DAGSentenceReader
				.dagsReaderFromCoNLL08("src/test/resources/dualdecomp/train.conll08", true))
			ret.add(s);
		return ret;
	}

	/** "John reads Mary books sleeps ." with POS seen in training and no gold arcs. */
	static SentenceForDAGParsing probe() {
		return new SentenceForDAGParsing(new String[] { "John", "reads", "Mary", "books", "sleeps", "." },
				new String[] { "NNP", "VBZ", "NNP", "NNS", "VBZ", "." }, new PredicateArgumentAdjunctDAG(6));
	}

	@Test
	public void pcdKeepsToTheArgumentCountAndPosPairsSeenInTraining() {
		PredicateCentricDecoder pcd = new PredicateCentricDecoder();
		pcd.threadNum = 2;
		pcd.train(train(), new ArrayList<SentenceForDAGParsing>());
		pcd.setSentAndScoreFeats(probe(), pcd.avgParam);

		// a VBZ head took at most two arguments in training
		double[][] w = new double[7][7];
		w[2][1] = w[2][3] = w[2][4] = 1e6;
		int[][] v = pcd.decodeAfterScoring(w);
		assertEquals(2, v[2][1] + v[2][3] + v[2][4]);

		// VBZ -> NNP and VBZ -> NNS were seen, VBZ -> "." was not: "." cannot join another argument
		w = new double[7][7];
		w[2][1] = w[2][4] = 1e6;
		v = pcd.decodeAfterScoring(w);
		assertEquals(2, v[2][1] + v[2][4]);
		w = new double[7][7];
		w[2][1] = w[2][6] = 1e6;
		v = pcd.decodeAfterScoring(w);
		assertEquals(1, v[2][1] + v[2][6]);

		// a NNP word never headed an argument
		w = new double[7][7];
		Arrays.fill(w[1], 1e6);
		v = pcd.decodeAfterScoring(w);
		assertEquals(0, Arrays.stream(v[1]).sum());
	}

	@Test
	public void acdKeepsToThePredicateCountAndPosPairsSeenInTraining() {
		ArgumentCentricDecoder acd = new ArgumentCentricDecoder();
		acd.threadNum = 2;
		acd.train(train(), new ArrayList<SentenceForDAGParsing>());
		acd.setSentAndScoreFeats(probe(), acd.avgParam);

		// "." never was an argument
		double[][] w = new double[7][7];
		for (int h = 0; h <= 6; h++)
			w[h][6] = 1e6;
		int[][] v = acd.decodeAfterScoring(w);
		for (int h = 0; h <= 6; h++)
			assertEquals(0, v[h][6]);

		// VBZ heads of a NNP were seen, a NNP head of a NNP was not
		w = new double[7][7];
		w[2][3] = w[5][3] = 1e6;
		v = acd.decodeAfterScoring(w);
		assertEquals(2, v[2][3] + v[5][3]);
		w = new double[7][7];
		w[1][3] = w[2][3] = 1e6;
		v = acd.decodeAfterScoring(w);
		assertEquals(1, v[1][3] + v[2][3]);
	}

	@Test
	public void gcdKeepsOrDropsAllArcsOfACoordinationTogether() {
		GeneralizedCoordinationDecoder gcd = new GeneralizedCoordinationDecoder();
		SentenceForDAGParsing s = train().get(0); // John and Mary sleep .
		s.setGeneralCoordinations(new GeneralizedCoordinationReader("src/test/resources/dualdecomp/train.coords")
				.readAll().get(0)); // sleep -> {John, Mary}
		gcd.setSentAndScoreFeats(s, gcd.avgParam);

		double[][] w = new double[6][6];
		w[4][1] = 1;
		w[4][3] = -0.5;
		w[2][5] = 10; // no coordination covers this arc
		int[][] v = gcd.decodeAfterScoring(w);
		assertEquals(1, v[4][1]);
		assertEquals(1, v[4][3]);
		assertEquals(0, v[2][5]);

		w[4][3] = -2;
		v = gcd.decodeAfterScoring(w);
		assertEquals(0, v[4][1]);
		assertEquals(0, v[4][3]);
	}

	@Test
	public void acd3FeaturesOfADependentTellItsPos() {
		ThirdOrderArgumentCentricDecoder acd3 = new ThirdOrderArgumentCentricDecoder();
		ThirdOrderArgumentCentricDecoder.FeatureExtractor fe =
				(ThirdOrderArgumentCentricDecoder.FeatureExtractor) acd3.featureExtractor;
		SentenceForDAGParsing verb = new SentenceForDAGParsing(
				new String[] { "John", "reads", "Mary", "books", "sleeps", "." },
				new String[] { "VB", "VBZ", "NNP", "NNS", "VBZ", "." }, new PredicateArgumentAdjunctDAG(6));
		// John with no head: only his own POS differs
		assertNotEquals(fe.parentFeats(1, -1, -1, 7, probe()), fe.parentFeats(1, -1, -1, 7, verb));
	}

	@Test
	public void acd3MarksEachOfThreeHeads() {
		ThirdOrderArgumentCentricDecoder acd3 = new ThirdOrderArgumentCentricDecoder();
		acd3.threadNum = 2;
		ThirdOrderArgumentCentricDecoder.FeatureExtractor fe =
				(ThirdOrderArgumentCentricDecoder.FeatureExtractor) acd3.featureExtractor;
		SentenceForDAGParsing s = probe();
		// John's best heads are reads, Mary and sleeps (2, 3, 5)
		double[][] w = new double[6][7];
		w[0][2] = w[0][3] = w[0][5] = 10;
		w[0][0] = w[0][1] = w[0][4] = -10;
		w[0][6] = -1e6;
		// John's window (root, Mary, ".") has features of its own: they make the root the best head
		// before Mary when "." follows, which it never does
		Set<Integer> others = new HashSet<Integer>();
		for (int pp = -1; pp <= 7; pp++)
			for (int p = pp; p <= 7; p++)
				for (int c = p; c <= 7; c++)
					if (pp != 0 || p != 3 || c != 6)
						others.addAll(fe.parentFeats(1, pp, p, c, s));
		for (int f : fe.parentFeats(1, 0, 3, 6, s))
			if (!others.contains(f))
				acd3.avgParam[f] = 100;
		int[][] v = acd3.decodeVariable(s, acd3.avgParam, w);
		assertArrayEquals(new int[] { 0, 0, 1, 1, 0, 1, 0 }, v[0]);
	}
}
