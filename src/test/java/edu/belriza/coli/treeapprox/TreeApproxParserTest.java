/*
 * Trains and runs TreeApproxParser on tiny data sets and checks that it learns them. A model saved
 * by training must produce the same output when reloaded. The extra dependency-tree and graph
 * features must enter the feature tables. Training with each cost strategy must give back the gold
 * heads of the sentences not marked additional. run captures System.out as UTF-8 while main runs
 * and restores the old stream even if main throws, since the scores are read from that text.
 * MoreFeaturesInterface is reset to null after each test so one test's extra features do not reach
 * the next.
 */
package edu.belriza.coli.treeapprox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import altedor.is2.data.DataFES;
import altedor.is2.data.Instances;
import altedor.is2.data.Long2Int;
import altedor.is2.data.SentenceData09;
import altedor.is2.modification.costsensitive.CostStrategy;
import altedor.is2.modification.costsensitive.UASCostStrategy;
import altedor.is2.modification.costsensitive.UptrainingCostStrategy;
import altedor.is2.modification.morefeatures.MoreFeaturesInterface;
import altedor.is2.parser.Decoder;
import altedor.is2.parser.Extractor;
import altedor.is2.parser.MFO;
import altedor.is2.parser.Options;
import altedor.is2.parser.ParametersFloat;

public class TreeApproxParserTest {

	/**
	 * Three SDP sentences, each ending with a blank line. After the sixth column there is one
	 * argument column per token marked + in that sixth column: one for sleeps, two for reads and
	 * old, and one for falls.
	 */
	private static final String SDP = "#20001001\n"
			+ "1\tJohn\tjohn\tNNP\t-\t-\tARG1\n"
			+ "2\tsleeps\tsleep\tVBZ\t+\t+\t_\n"
			+ "3\t.\t.\t.\t-\t-\t_\n"
			+ "\n"
			+ "#20001002\n"
			+ "1\tMary\tmary\tNNP\t-\t-\tARG1\t_\n"
			+ "2\treads\tread\tVBZ\t+\t+\t_\t_\n"
			+ "3\told\told\tJJ\t-\t+\t_\t_\n"
			+ "4\tbooks\tbook\tNNS\t-\t-\tARG2\tARG1\n"
			+ "\n"
			+ "#20001003\n"
			+ "1\tRain\train\tNN\t-\t-\tARG1\n"
			+ "2\tfalls\tfall\tVBZ\t+\t+\t_\n"
			+ "\n";

	/** Five CoNLL 2008 sentences; the .sdp and .sdp15 files hold the same graphs. */
	private static final String DD = "src/test/resources/dualdecomp/train";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void reset() {
		MoreFeaturesInterface.initialize(null);
	}

	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			TreeApproxParser.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void learnsTheTrainingSentencesAndTheReloadedModelParsesTheSame() throws Exception {
		File data = tmp.newFile("train.sdp");
		Files.write(data.toPath(), SDP.getBytes(StandardCharsets.UTF_8));
		String d = data.getPath(), model = new File(tmp.getRoot(), "m.mdl").getPath();
		File p1 = new File(tmp.getRoot(), "p1.sdp"), p2 = new File(tmp.getRoot(), "p2.sdp");

		// Trains for 10 iterations on the same file it then tests and evaluates on, so perfect
		// labeled scores are expected.
		String trained = run("sdp", "dfs", "false", "both", "level", "-train", d, "-test", d, "-eval", d,
				"-out", p1.getPath(), "-model", model, "-i", "10", "-hsize", "100003", "-cores", "1");
		// Only the text after the last EVALUATION PERFORMANCE header is checked, so earlier blocks
		// in the log do not count.
		String last = trained.substring(trained.lastIndexOf("EVALUATION PERFORMANCE"));
		assertTrue(last, last.contains("LP : LR : LF :LCompl = 100.00 : 100.00 : 100.00 : 100.00"));

		// The second run gives the same five leading words but no -train, so byte-equal output
		// files show that the reloaded model decodes as the trained one did.
		run("sdp", "dfs", "false", "both", "level", "-test", d, "-eval", d, "-out", p2.getPath(), "-model", model);
		assertArrayEquals(Files.readAllBytes(p1.toPath()), Files.readAllBytes(p2.toPath()));
	}

	/** Trains with the extra features and parses, then parses again with the model and the options testOnly. */
	private String[] trainAndTest(String trainSide, String testSide, String testOnly) throws Exception {
		String model = new File(tmp.getRoot(), "m.mdl").getPath();
		File p1 = new File(tmp.getRoot(), "p1"), p2 = new File(tmp.getRoot(), "p2");
		// trainSide and testSide are joined with a space into the single -more_features value. The
		// reloading run passes only testOnly.
		String trained = run("conll08", "projective", "false", "both", "level", "-train", DD + ".conll08", "-test", DD + ".conll08",
				"-out", p1.getPath(), "-model", model, "-i", "10", "-hsize", "100003", "-cores", "1",
				"-more_features", trainSide + " " + testSide);
		String tested = run("conll08", "projective", "false", "both", "level", "-test", DD + ".conll08", "-eval", DD + ".conll08",
				"-out", p2.getPath(), "-model", model, "-more_features", testOnly);
		assertArrayEquals(Files.readAllBytes(p1.toPath()), Files.readAllBytes(p2.toPath()));
		return new String[] { trained, tested };
	}

	@Test
	public void depTreeFeaturesAreLearnedAndReadFromTheTestSideTrees() throws Exception {
		File test = new File(tmp.getRoot(), "test.conll08");
		Files.copy(new File(DD + ".conll08").toPath(), test.toPath());
		// The test-side trees are a copy of the training file, so the features read at test time
		// match those learned.
		String[] out = trainAndTest("-trainDepDir " + DD + ".conll08", "-testDepDir " + test, "-testDepDir " + test);
		assertTrue(out[0], out[0].contains("stopped because learned all lessons"));
		// the tables are the model's now
		assertTrue(MFO.getFeatureSet().get("TYPE").containsKey("DepTree0"));
		assertTrue(MFO.getFeatureSet().get("FLPOS").containsKey("N"));
	}

	@Test
	public void graphFeaturesAreLearnedAndReadFromTheTestSideGraphs() throws Exception {
		// the second run reads the same graphs in SDP 2015, the default format; it reads only the
		// test side, but GraphFeatures needs both
		String[] out = trainAndTest("-trainGraphs " + DD + ".sdp -graphFormat sdp", "-testGraphs " + DD + ".sdp",
				"-trainGraphs missing -testGraphs " + DD + ".sdp15");
		assertTrue(out[0], out[0].contains("stopped because learned all lessons"));
		assertTrue(MFO.getFeatureSet().get("MORE_GRAPH_LAB").containsKey("A1"));
		String last = out[1].substring(out[1].lastIndexOf("EVALUATION PERFORMANCE"));
		assertTrue(last, last.contains("LP : LR : LF :LCompl = 100.00 : 100.00 : 100.00 : 100.00"));
	}

	/**
	 * Builds a sentence whose index 0 is the artificial root. Forms and lemmas share one array,
	 * and so do gold and predicted tags. heads must hold -1 for the root and then one head per
	 * word, so "John sleeps ." takes four heads. Every label is DEP, and feats gets one null row
	 * per position.
	 */
	private static SentenceData09 sentence(String words, String tags, int... heads) {
		SentenceData09 s = new SentenceData09();
		s.forms = s.plemmas = ("<root> " + words).split(" ");
		s.gpos = s.ppos = ("<root-POS> " + tags).split(" ");
		s.heads = heads;
		s.labels = new String[heads.length];
		java.util.Arrays.fill(s.labels, "DEP");
		s.feats = new String[heads.length][];
		return s;
	}

	@Test
	public void trainsWithEachCostStrategyAndAnAdditionalSentence() throws Exception {
		List<SentenceData09> sents = new ArrayList<SentenceData09>();
		sents.add(sentence("John sleeps .", "NNP VBZ .", -1, 2, 0, 2));
		sents.add(sentence("John and Mary read books .", "NNP CC NNP VBP NNS .", -1, 4, 1, 2, 0, 4, 4));
		sents.add(sentence("Mary reads old books", "NNP VBZ JJ NNS", -1, 2, 0, 4, 2));
		// For each strategy, the feature setup is reset, and a new parser, pipe and extractor are
		// built before the three sentences become instances.
		for (CostStrategy cs : new CostStrategy[] { new UASCostStrategy(1.0, 0.5), new UptrainingCostStrategy() }) {
			MoreFeaturesInterface.initialize(null);
			Options o = new Options(new String[] { "-hsize", "100003" });
			TreeApproxParser p = new TreeApproxParser();
			p.l2i = new Long2Int(o.hsize);
			p.pipe = new TreeApproxPipe(o);
			Extractor.initFeatures();
			p.pipe.extractor = new Extractor[] { new Extractor(p.l2i, false, o.featureCreation) };
			Instances is = new Instances();
			((TreeApproxPipe) p.pipe).createInstances(sents, is);
			// Only instance 1 is marked additional, so the loop below checks instances 0 and 2.
			is.additional[1] = true;
			ParametersFloat params = new ParametersFloat(p.l2i.size());
			params.costStrategy = cs;
			p.train(o, p.pipe, params, is, p.pipe.cl);

			// the additional sentence takes smaller steps and need not be learned
			for (int n = 0; n < is.size(); n += 2) {
				// Each checked instance is decoded with the trained weights and must give back its
				// gold heads; the strategy's class name is the failure message.
				DataFES d = p.pipe.fillVector(params.getFV(), is, n, null, p.pipe.cl);
				assertArrayEquals(cs.getClass().getSimpleName(), is.heads[n], Decoder.decode(is.pposs[n], d, false, false).heads);
			}
		}
	}
}
