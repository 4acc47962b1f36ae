/*
 * Runs the graph feature set end to end on a one-sentence SDP file. The test registers the
 * symbols, codes the sentence, then asks MoreFeaturesInterface for the features of one word pair
 * in both directions. The expected longs are rebuilt with code from the field sizes the Extractor
 * holds. A change in field order, in the sizes or in the graph label therefore shows up as a
 * different number.
 */
package altedor.is2.modification.morefeatures;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import altedor.is2.data.Instances;
import altedor.is2.data.SentenceData09;
import altedor.is2.io.CONLLReader09;
import altedor.is2.parser.Extractor;
import altedor.is2.parser.MFO;

public class GraphFeaturesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void reset() {
		// MoreFeaturesInterface is used through static calls and fields, so each test resets it to
		// keep its graph files from reaching other tests.
		MoreFeaturesInterface.initialize(null);
	}

	/** The D6 code of v with the field sizes a: v0 + a0*v1 + a0*a1*v2 + ... */
	private static long code(long[] a, long... v) {
		// The code is a mixed-radix number, and a needs one size fewer than v has values. With a =
		// {3, 4} and v = (1, 2, 1) the code is 1 + 3·2 + 12·1 = 19.
		long c = v[0], m = 1;
		for (int i = 1; i < v.length; i++) {
			m *= a[i - 1];
			c += m * v[i];
		}
		return c;
	}

	@Test
	public void anArcOfTheGraphFiresItsLabelAndAMissingArcFiresNoLab() throws Exception {
		File g = tmp.newFile("g.sdp");
		// The graph's only predicate is sleeps and John is its ARG1, so the graph holds the single
		// arc sleeps -ARG1-> John.
		Files.write(g.toPath(), "#1\n1\tJohn\tjohn\tNNP\t-\t-\tARG1\n2\tsleeps\tsleep\tVBZ\t+\t+\t_\n\n".getBytes(StandardCharsets.UTF_8));
		MoreFeaturesInterface.initialize("-trainGraphs " + g + " -testGraphs " + g + " -graphFormat sdp");

		SentenceData09 s = new SentenceData09();
		s.forms = s.plemmas = new String[] { "<root>", "John", "sleeps" };
		s.gpos = s.ppos = new String[] { "<root-POS>", "NNP", "VBZ" };
		s.heads = new int[] { -1, 2, 0 };
		s.labels = new String[] { "<no-type>", "SBJ", "ROOT" };
		s.feats = new String[3][];
		MFO mf = new MFO();
		for (int i = 0; i < 3; i++) {
			mf.register("WORD", s.forms[i]);
			mf.register("POS", s.ppos[i]);
			mf.register("REL", s.labels[i]);
		}
		// the order of TreeApproxParser and TreeApproxPipe.createInstances
		Extractor.initFeatures();
		MoreFeaturesInterface.startReadingAllTrain();
		MoreFeaturesInterface.registerAll();
		MoreFeaturesInterface.initFeatures();
		Extractor.initStat(1);
		Instances is = new Instances();
		is.init(1, mf, 9);
		new CONLLReader09().insert(is, s);
		// Reading starts over between registering and coding, just as
		// TreeApproxPipe.createInstances does.
		MoreFeaturesInterface.startReadingAllTrain();
		MoreFeaturesInterface.createMoreFeatures(is, s);

		// t is the feature index of the first extra feature set, and its second template uses t +
		// 1; l is passed to moreFeatures and comes back as the second value of each code.
		int t = MoreFeaturesInterface.mfis.get(0).featureIndex, l = 1;
		int arg1 = mf.getValue(GraphFeatures.GRAPH_LAB, "ARG1"), noLab = mf.getValue(GraphFeatures.GRAPH_LAB, "<NO_LAB>");
		int john = mf.getValue("WORD", "John"), sleeps = mf.getValue("WORD", "sleeps");
		int nnp = mf.getValue("POS", "NNP"), vbz = mf.getValue("POS", "VBZ");
		long[] a0 = { Extractor.s_type, Extractor.s_rel, Extractor.s_pos, Extractor.s_pos };
		long[] a1 = { Extractor.s_type, Extractor.s_rel, Extractor.s_word, Extractor.s_word, Extractor.s_pos, Extractor.s_pos };

		// the graph's arc sleeps->John
		assertEquals(Arrays.asList(code(a0, t, l, vbz, nnp, arg1), code(a1, t + 1, l, sleeps, john, vbz, nnp, arg1)),
				MoreFeaturesInterface.moreFeatures(is, 0, 2, 1, l));
		// no arc John->sleeps
		assertEquals(Arrays.asList(code(a0, t, l, nnp, vbz, noLab), code(a1, t + 1, l, john, sleeps, nnp, vbz, noLab)),
				MoreFeaturesInterface.moreFeatures(is, 0, 1, 2, l));
	}
}
