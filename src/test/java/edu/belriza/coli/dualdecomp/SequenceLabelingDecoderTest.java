/*
 * Trains a SequenceLabelingDecoder on three small SDP sentences and checks that decoding those
 * same sentences gives back their gold arcs. DAGSentenceReader turns the temporary file into
 * SentenceForDAGParsing objects. The whole list is passed to train, and then each sentence is
 * passed to decode. Only the unlabeled arc sets are compared with the gold DAGs, because predicted
 * labels are all X.
 */
package edu.belriza.coli.dualdecomp;

import static org.junit.Assert.assertEquals;

import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SequenceLabelingDecoderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void decodesTheArcsOfTheSentencesItWasTrainedOn() throws Exception {
		File sdp = tmp.newFile("train.sdp");
		// Columns are id, word, lemma, tag, a top flag, a predicate flag, then one argument column
		// per predicate row. In sentence two, "the" and "sleeps" are predicates, so "cat" carries
		// BV for "the" and ARG1 for "sleeps".
		Files.write(sdp.toPath(), ("#20000001\n"
				+ "1\tKim\tKim\tNNP\t-\t-\tARG1\n"
				+ "2\tsleeps\tsleep\tVBZ\t+\t+\t_\n"
				+ "3\t.\t.\t.\t-\t-\t_\n\n"
				+ "#20000002\n"
				+ "1\tThe\tthe\tDT\t-\t+\t_\t_\n"
				+ "2\tcat\tcat\tNN\t-\t-\tBV\tARG1\n"
				+ "3\tsleeps\tsleep\tVBZ\t+\t+\t_\t_\n"
				+ "4\t.\t.\t.\t-\t-\t_\t_\n\n"
				+ "#20000003\n"
				+ "1\tKim\tKim\tNNP\t-\t-\tARG1\t_\n"
				+ "2\tsees\tsee\tVBZ\t+\t+\t_\t_\n"
				+ "3\tthe\tthe\tDT\t-\t+\t_\t_\n"
				+ "4\tcat\tcat\tNN\t-\t-\tARG2\tBV\n"
				+ "5\t.\t.\t.\t-\t-\t_\t_\n\n").getBytes("UTF-8"));
		// The sentences are collected into a list so that the same objects serve as both training
		// data and decoding input.
		List<SentenceForDAGParsing> train = new ArrayList<SentenceForDAGParsing>();
		for (SentenceForDAGParsing s : DAGSentenceReader.dagsReaderFromSDP(sdp.getPath()))
			train.add(s);

		SequenceLabelingDecoder decoder = new SequenceLabelingDecoder();
		decoder.train(train);

		// the root arc to the top and every head-to-argument arc, all labelled X
		PredicateArgumentAdjunctDAG first = decoder.decode(train.get(0)).getPredictedDAG();
		// In sentence one, "sleeps" (2) has the top flag, which gives the arc 0->2. Its argument
		// column marks "Kim" (1), which gives 2->1.
		assertEquals(new HashSet<Pair<Integer, Integer>>(Arrays.asList(new Pair<Integer, Integer>(0, 2),
				new Pair<Integer, Integer>(2, 1))), first.toUnlabeledPairs());
		// The gold label of this arc is ARG1, so this line shows that the decoder does not carry
		// gold labels over.
		assertEquals("X", first.getArcLabel(2, 1));
		for (SentenceForDAGParsing s : train)
			assertEquals(s.getGoldDAG().toUnlabeledPairs(), decoder.decode(s).getPredictedDAG().toUnlabeledPairs());
	}
}
