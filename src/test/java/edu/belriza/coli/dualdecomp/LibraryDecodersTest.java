/*
 * Trains three decoder classes on the sentences read by DecoderRulesTest.train and checks that
 * each decodes every training sentence to its gold unlabelled arcs. assertLearnt uses two threads
 * and seeds the shared static random source with 42 before training, so the training shuffle
 * repeats from run to run. SimpleClassificationDecoder goes through its own one-argument train
 * instead.
 */
package edu.belriza.coli.dualdecomp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

/**
 * L5: the decoders nothing starts train on the hand-made sentences and decode them back.
 */
public class LibraryDecodersTest {
	static void assertLearnt(AbstractDecoder d) {
		d.threadNum = 2;
		AbstractDecoder.rnd = new Random(42); // the shuffle of a fresh run
		List<SentenceForDAGParsing> train = DecoderRulesTest.train();
		// No development sentences are passed, only an empty list.
		d.train(train, new ArrayList<SentenceForDAGParsing>());
		for (SentenceForDAGParsing s : train)
			assertEquals(s.getGoldDAG().toUnlabeledPairs(), d.decode(s).getPredictedDAG().toUnlabeledPairs());
	}

	@Test
	public void thirdOrderPredicateCentricDecoderLearnsTheTrainingSentences() {
		assertLearnt(new ThirdOrderPredicateCentricDecoder());
	}

	@Test
	public void predicateCentricWithNumOfArgsDecoderLearnsTheTrainingSentences() {
		assertLearnt(new PredicateCentricWithNumOfArgsDecoder());
	}

	@Test
	public void simpleClassificationDecoderLearnsTheTrainingSentences() {
		SimpleClassificationDecoder d = new SimpleClassificationDecoder();
		List<SentenceForDAGParsing> train = DecoderRulesTest.train();
		d.train(train);
		for (SentenceForDAGParsing s : train)
			assertEquals(s.getGoldDAG().toUnlabeledPairs(), d.decode(s).getPredictedDAG().toUnlabeledPairs());
	}

	/** SimpleClassificationDecoder opens this file in the working directory. */
	@After
	public void removeLiblinearFile() {
		// File.delete returns false rather than throwing when the file is absent.
		new File("liblinear.trn").delete();
	}
}
