package edu.belriza.coli.dualdecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J2: pcd and acd models of one training run decode two unseen SDP sentences on which they first
 * disagree; the multiplier updates bring them to agreement.
 */
public class DualDecompositionTesterTest {
	static final String DIR = "src/test/resources/dualdecomp/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pcdAndAcdAgreeAfterMultiplierUpdates() throws Exception {
		String pcd = new File(tmp.getRoot(), "pcd.gz").getPath(), acd = new File(tmp.getRoot(), "acd.gz").getPath();
		for (String[] m : new String[][] { { "pcd", pcd }, { "acd", acd } }) {
			AbstractDecoder.rnd = new Random(42); // the shuffle of a fresh run
			DualDecompositionTrainer.main(new String[] { "-train", DIR + "train.sdp", "-dataFormat", "sdp", "-usemod",
					m[0], "-model", m[1], "-threadNum", "2" });
		}
		File out = tmp.newFile("dd.pred"), iters = tmp.newFile("iter.log");

		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			DualDecompositionTester.main(new String[] { "-pcdmod", pcd, "-acdmod", acd, "-test", DIR + "test.sdp",
					"-testFormat", "sdp", "-out", out.getPath(), "-iterlog", iters.getPath() });
		} finally {
			System.setOut(old);
		}
		assertTrue(buf.toString().contains("=============pcd============"));
		assertTrue(buf.toString().contains("=============acd============"));
		assertTrue(buf.toString().contains("=============dd============"));
		assertTrue(buf.toString().contains("exact / all = 2 / 2"));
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
