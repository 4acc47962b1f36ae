package edu.belriza.coli.dualdecomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.belriza.coli.Stdout;
import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;
import fig.basic.Pair;

/**
 * J1: each usemod trains on the hand-made sentences, dumps its model, decodes them, and the
 * reloaded model decodes the same.
 */
public class DualDecompositionTrainerTest {
	static final String DIR = "src/test/resources/dualdecomp/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static List<Set<Pair<Integer, Integer>>> arcs(String file, String format) {
		DAGSentenceReader reader;
		if (format.equals("sdp"))
			reader = DAGSentenceReader.dagsReaderFromSDP(file);
		else if (format.equals("sdp15"))
			reader = DAGSentenceReader.dagsReaderFromSDP15(file);
		else
			reader = DAGSentenceReader.dagsReaderFromCoNLL08(file, false);
		List<Set<Pair<Integer, Integer>>> ret = new ArrayList<Set<Pair<Integer, Integer>>>();
		for (SentenceForDAGParsing s : reader)
			ret.add(s.getGoldDAG().toUnlabeledPairs());
		return ret;
	}

	/** Trains, dumps and decodes the training file, then loads the model and decodes it again. */
	File trainAndReload(String usemod, String format, String train, String... more) throws Exception {
		File model = new File(tmp.getRoot(), usemod + ".gz");
		File out1 = new File(tmp.getRoot(), usemod + ".out1");
		File out2 = new File(tmp.getRoot(), usemod + ".out2");
		List<String> args = new ArrayList<String>(List.of("-train", train, "-test", train, "-usemod", usemod,
				"-model", model.getPath(), "-out", out1.getPath(), "-dataFormat", format, "-threadNum", "2"));
		args.addAll(List.of(more));
		AbstractDecoder.rnd = new Random(42); // the shuffle of a fresh run
		DualDecompositionTrainer.main(args.toArray(new String[0]));
		assertTrue(model.length() > 0);

		List<String> load = new ArrayList<String>(List.of("-test", train, "-model", model.getPath(), "-out",
				out2.getPath(), "-dataFormat", format));
		for (int i = 0; i < more.length; i += 2)
			if (more[i].toLowerCase().contains("test"))
				load.addAll(List.of(more[i], more[i + 1]));
		DualDecompositionTrainer.main(load.toArray(new String[0]));
		assertArrayEquals(Files.readAllBytes(out1.toPath()), Files.readAllBytes(out2.toPath()));
		model.delete();
		return out1;
	}

	/** Trains on the training file and decodes it, with no model file. */
	File trainAndDecode(String usemod, String format, String train, String... more) {
		File out = new File(tmp.getRoot(), usemod + ".out");
		List<String> args = new ArrayList<String>(List.of("-train", train, "-test", train, "-usemod", usemod,
				"-out", out.getPath(), "-dataFormat", format, "-threadNum", "2"));
		args.addAll(List.of(more));
		AbstractDecoder.rnd = new Random(42); // the shuffle of a fresh run
		DualDecompositionTrainer.main(args.toArray(new String[0]));
		return out;
	}

	/** The arcs gcd predicts: those of the positive coordinations. */
	static List<Set<Pair<Integer, Integer>>> positiveCoordinationArcs(String coords) {
		List<Set<Pair<Integer, Integer>>> expected = new ArrayList<Set<Pair<Integer, Integer>>>();
		for (List<GeneralizedCoordination> cs : new GeneralizedCoordinationReader(coords)) {
			Set<Pair<Integer, Integer>> set = new HashSet<Pair<Integer, Integer>>();
			for (GeneralizedCoordination c : cs)
				if (c.isAllArc())
					for (int p : c.getCoordPositions())
						set.add(c.getDirection() == GeneralizedCoordination.Direction.WORD2COORD
								? new Pair<Integer, Integer>(c.getWordPosition(), p)
								: new Pair<Integer, Integer>(p, c.getWordPosition()));
			expected.add(set);
		}
		return expected;
	}

	@Test
	public void everyUsemodLearnsTheTrainingSentencesAndReloadsTheSame() throws Exception {
		String conll = DIR + "train.conll08", flat = DIR + "train.flat.conll";
		File out = trainAndReload("pcd", "conll08", conll, "-moreTreeFilesForTrain", flat,
				"-moreTreeFilesForTest", flat);
		assertEquals(arcs(conll, "conll08"), arcs(out.getPath(), "conll08"));

		// an extra tree of heads alone has no labels on its paths
		String heads = DIR + "train.heads.conll";
		out = trainAndReload("acd", "sdp", DIR + "train.sdp", "-moreTreeFilesForTrain", heads,
				"-moreTreeFilesForTest", heads);
		assertEquals(arcs(DIR + "train.sdp", "sdp"), arcs(out.getPath(), "sdp"));

		out = trainAndReload("arc", "sdp15", DIR + "train.sdp15");
		assertEquals(arcs(DIR + "train.sdp15", "sdp15"), arcs(out.getPath(), "sdp15"));

		out = trainAndReload("acd3", "conll08", conll);
		assertEquals(arcs(conll, "conll08"), arcs(out.getPath(), "conll08"));

		// gcd predicts the arcs of the coordinations it keeps: those of the positive ones.
		String coords = DIR + "train.coords";
		out = trainAndReload("gcd", "conll08", conll, "-trainCoords", coords, "-testCoords", coords);
		assertEquals(positiveCoordinationArcs(coords), arcs(out.getPath(), "conll08"));
	}

	@Test
	public void pathFeaturesTakeAnExtraTreeWhoseChainsShareNoNode() throws Exception {
		// John, the first word of the first sentence, has no head in this tree: his chain ends at
		// himself, the chains of the other words at the root
		String conll = DIR + "train.conll08", forest = DIR + "train.forest.conll", coords = DIR + "train.coords";
		for (String usemod : new String[] { "pcd", "acd", "arc" }) {
			File out = trainAndDecode(usemod, "conll08", conll, "-moreTreeFilesForTrain", forest,
					"-moreTreeFilesForTest", forest);
			assertEquals(usemod, arcs(conll, "conll08"), arcs(out.getPath(), "conll08"));
		}
		File out = trainAndDecode("gcd", "conll08", conll, "-trainCoords", coords, "-testCoords", coords,
				"-moreTreeFilesForTrain", forest, "-moreTreeFilesForTest", forest);
		assertEquals(positiveCoordinationArcs(coords), arcs(out.getPath(), "conll08"));
	}

	@Test
	public void pcdGivesTheRootOfAOneWordSentenceItsWord() throws Exception {
		// the training sentences and "Stop", a sentence of one word, the top
		File one = tmp.newFile("one.sdp");
		Files.writeString(one.toPath(),
				Files.readString(Path.of(DIR + "train.sdp")) + "#20001006\n1\tStop\tstop\tVB\t+\t-\n\n");
		File out = trainAndDecode("pcd", "sdp", one.getPath());
		assertEquals(Set.of(new Pair<Integer, Integer>(0, 1)), arcs(out.getPath(), "sdp").get(5));
	}

	@Test
	public void unknownUsemodPrintsItsMessage() throws Exception {
		assertTrue(Stdout.of(() -> DualDecompositionTrainer.main(new String[] { "-train", DIR + "train.conll08",
				"-usemod", "xyz" })).contains("Unkown model:xyz"));
	}
}
