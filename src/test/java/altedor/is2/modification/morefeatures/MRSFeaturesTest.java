/*
 * Tests the MRS feature set in two ways. One is a full TreeApproxParser run that trains, parses
 * and evaluates three sentences with their MRSs. The other calls MRSFeatures directly and checks
 * which relations it attaches to each token of the first MRS. The full run then parses again with
 * a test MRS directory that does not exist, to show that parsing reads that directory.
 */
package altedor.is2.modification.morefeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import altedor.is2.data.Instances;
import altedor.is2.data.SentenceData09;
import altedor.is2.parser.MFO;
import edu.belriza.coli.treeapprox.TreeApproxParser;

public class MRSFeaturesTest {

	static final String SDP = "src/test/resources/mrs/three.sdp", MRS = "src/test/resources/mrs/three";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void trainsAndParsesWithTheMRSsOfEachSide() throws Exception {
		String model = new File(tmp.getRoot(), "m.mdl").getPath(), out = new File(tmp.getRoot(), "p.sdp").getPath();
		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			// Train, test and eval use one file, so a labeled score of 100 on all four measures is
			// the expected result.
			TreeApproxParser.main(new String[] { "sdp", "dfs", "false", "both", "level", "-train", SDP, "-test", SDP, "-eval", SDP,
					"-out", out, "-model", model, "-hsize", "100003", "-cores", "1",
					"-more_features", "-trainMRSdir " + MRS + " -testMRSdir " + MRS });
		} finally {
			System.setOut(stdout);
		}
		String printed = buf.toString("UTF-8");
		// Only the text from the last evaluation block on is checked, in case more than one is
		// printed.
		String last = printed.substring(printed.lastIndexOf("EVALUATION PERFORMANCE"));
		assertTrue(last, last.contains("LP : LR : LF :LCompl = 100.00 : 100.00 : 100.00 : 100.00"));
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(model))) {
			// ISO-8859-1 maps each byte to one char, so the search for the feature name works on
			// the binary model.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("MRS_REL_NAME"));
		}

		// parsing reads the test side's directory
		String missing = new File(tmp.getRoot(), "none").getPath();
		RuntimeException e = assertThrows(RuntimeException.class, () -> TreeApproxParser.main(new String[] { "sdp", "dfs", "false", "both", "level",
				"-test", SDP, "-out", out, "-model", model, "-more_features", "-testMRSdir " + missing }));
		// MRSReader.startReading puts the directory into its message, so the missing path has to
		// appear here.
		assertTrue(e.getMessage(), e.getMessage().contains(missing));
	}

	@Test
	public void attachesARelationToTheTokensItsSpanCovers() {
		MRSFeatures f = new MRSFeatures(MRS, null);
		f.startReadingTrain();
		f.register();
		// Reading restarts after register, so createFeatures begins again at the first MRS file.
		f.startReadingTrain();
		Instances is = new Instances();
		is.init(1, new MFO(), 0);
		// Four tokens, the root at index 0 included, to match the forms below.
		is.createInstance(4);
		SentenceData09 s = new SentenceData09();
		s.forms = new String[] { "<root>", "Kim", "sleeps", "." }; // 01.mrs: "Kim sleeps."
		f.createFeatures(is, s);

		List<MRSFeatures.IntRelation>[] rels = is.moreIntFeats[0].mrs.tokenRels;
		MFO mf = new MFO();
		// The root gets no relations.
		assertEquals(0, rels[0].size());
		// proper_q<0:3> and named<0:3> lie on "Kim" only
		assertEquals(2, rels[1].size());
		// MRSReader turns <0:3> into the inclusive span 0..2, which is exactly the characters of
		// Kim, so both relations land on token 1 in file order.
		assertEquals(mf.getValue("MRS_REL_NAME", "proper_q"), rels[1].get(0).name);
		assertEquals(mf.getValue("MRS_REL_NAME", "named"), rels[1].get(1).name);
		// _sleep_v_1<4:11> covers "sleeps" and "."
		assertEquals(1, rels[2].size());
		// <4:11> becomes 4..10, which covers sleeps (4..9) and the period (10); the stored name is
		// expected to be _v_1, not the full predicate.
		assertEquals(mf.getValue("MRS_REL_NAME", "_v_1"), rels[2].get(0).name);
		// Both tokens hold the very same IntRelation object, not two copies of it.
		assertSame(rels[2].get(0), rels[3].get(0));
		assertEquals(1, rels[3].size());
	}
}
