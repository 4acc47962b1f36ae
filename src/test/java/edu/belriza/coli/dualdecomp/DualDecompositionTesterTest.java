package edu.belriza.coli.dualdecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import altedor.is2.modification.morefeatures.MoreFeaturesInterface;
import altedor.is2.parser.Decoder;
import altedor.is2.parser.MFO;
import edu.belriza.coli.Stdout;
import edu.belriza.coli.treeapprox.TreeApproxParser;

public class DualDecompositionTesterTest {
	static final String DIR = "src/test/resources/dualdecomp/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The symbol tables are global: start from empty ones, as a run of the job does. */
	@Before
	public void freshTables() {
		MFO.getFeatureSet().clear();
		new MFO().getFeatureCounter().clear();
	}

	@After
	public void reset() {
		MoreFeaturesInterface.initialize(null);
		Decoder.labXindexs = null;
		Decoder.labReverseXindexs = null;
	}

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * The graph decoders and the tree model are trained on the same unlabelled ("X") graphs; the tree
	 * model with path features over the syntactic trees, which the tester gives it from the test file.
	 */
	@Test
	public void combinesTheGraphDecodersWithTheTreeModel() throws Exception {
		String train = DIR + "trainX.conll08", dev = DIR + "devX.conll08";
		for (String m : new String[] { "pcd", "acd" }) {
			AbstractDecoder.rnd = new Random(42);
			DualDecompositionTrainer.main(new String[] { "-train", train, "-usemod", m, "-model", path(m + ".gz"),
					"-threadNum", "1" });
		}
		TreeApproxParser.main(new String[] { "conll08", "projective", "false", "both", "level", "-train", train,
				"-model", path("tad.mdl"), "-i", "10", "-hsize", "100003", "-cores", "1",
				"-more_features", "-trainDepDir " + train });

		String out = Stdout.of(() -> DualDecompositionTester.main(new String[] { "-pcdmod", path("pcd.gz"), "-acdmod",
				path("acd.gz"), "-tadmod", path("tad.mdl"), "-tadargs", "conll08 projective false both level", "-test",
				dev, "-out", path("dd.out"), "-iterlog", path("iter.log") }));
		String tad = out.substring(out.lastIndexOf("=============tad============"), out.lastIndexOf("=============dd============"));
		assertTrue(out, tad.contains("UP : UR : UF : UCompl = 100.00 : 100.00 : 100.00 : 100.00"));
		assertTrue(out, out.contains("exact / all = 2 / 2"));
		// the tree model misses no arc of the first sentence and pcd one, so they agree only after
		// some rounds of multipliers
		List<String> iters = Files.readAllLines(new File(path("iter.log")).toPath());
		assertTrue(iters.toString(), Integer.parseInt(iters.get(0)) > 0);
		assertTrue(new File(path("dd.out")).length() > 0);
	}

	/** The tree model's own job takes the format name in any case, as reading does, and writes it too. */
	@Test
	public void treeApproxDecoderWritesTheFormatNamedInUpperCase() throws Exception {
		String train = DIR + "train.sdp15", out = path("tad.sdp15");
		Stdout.of(() -> TreeApproxDecoder.main(new String[] { "SDP15", "dfs", "false", "both", "level", "-train", train,
				"-test", train, "-out", out, "-model", path("tad.mdl"), "-i", "10", "-hsize", "100003", "-cores", "1" }));
		assertEquals(DualDecompositionTrainerTest.arcs(train, "sdp15"), DualDecompositionTrainerTest.arcs(out, "sdp15"));
	}

	/**
	 * pcd and acd alone, on two SDP sentences on which they first disagree: the multiplier updates
	 * bring them to agreement, and the result is written in the test format.
	 */
	@Test
	public void pcdAndAcdAgreeAfterMultiplierUpdatesAndWriteTheTestFormat() throws Exception {
		String pcd = path("pcd.gz"), acd = path("acd.gz");
		for (String[] m : new String[][] { { "pcd", pcd }, { "acd", acd } }) {
			AbstractDecoder.rnd = new Random(42); // the shuffle of a fresh run
			DualDecompositionTrainer.main(new String[] { "-train", DIR + "train.sdp", "-dataFormat", "sdp", "-usemod",
					m[0], "-model", m[1], "-threadNum", "2" });
		}
		File out = tmp.newFile("dd.pred"), iters = tmp.newFile("iter.log");

		String printed = Stdout.of(() -> DualDecompositionTester.main(new String[] { "-pcdmod", pcd, "-acdmod", acd,
				"-test", DIR + "test.sdp", "-testFormat", "sdp", "-out", out.getPath(), "-iterlog", iters.getPath() }));
		assertTrue(printed.contains("=============pcd============"));
		assertTrue(printed.contains("=============acd============"));
		assertTrue(printed.contains("=============dd============"));
		assertTrue(printed.contains("exact / all = 2 / 2"));
		// the iteration at which each sentence reached agreement: not the first, not the last
		List<String> log = Files.readAllLines(iters.toPath());
		assertEquals(2, log.size());
		for (String iter : log)
			assertTrue(iter, Integer.parseInt(iter) > 0 && Integer.parseInt(iter) < 200);
		// written in the test format: SDP, with the sentence ids
		assertEquals(2, DualDecompositionTrainerTest.arcs(out.getPath(), "sdp").size());
		assertEquals("#20001001", Files.readAllLines(out.toPath()).get(0));
	}
}
