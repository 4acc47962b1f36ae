package edu.belriza.coli.pear.dag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.belriza.coli.Stdout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DAGCombinerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String RES = "src/test/resources/jobs/";
	private File in, out;

	/** Member a is the gold file, b and c the system file. */
	@Before
	public void members() throws Exception {
		in = tmp.newFolder("in");
		Files.copy(Paths.get(RES + "gold.sdp"), in.toPath().resolve("a.sdp"));
		Files.copy(Paths.get(RES + "sys.sdp"), in.toPath().resolve("b.sdp"));
		Files.copy(Paths.get(RES + "sys.sdp"), in.toPath().resolve("c.sdp"));
		out = new File(tmp.getRoot(), "comb.sdp");
	}

	private List<String> combine(String... options) throws Exception {
		String[] args = new String[options.length + 6];
		System.arraycopy(new String[] { "-in", in.getPath(), "-out", out.getPath(), "-format", "sdp" }, 0, args, 0, 6);
		System.arraycopy(options, 0, args, 6, options.length);
		DAGCombiner.main(args);
		return Files.readAllLines(out.toPath());
	}

	@Test
	public void majorityOfThreeSystems() throws Exception {
		String log = Stdout.of(() -> combine("-gold", RES + "gold.sdp"));
		// two votes of three keep an arc and its label: old->books (only in a) goes, and the result is
		// the system file
		assertEquals(Files.readAllLines(Paths.get(RES + "sys.sdp")), Files.readAllLines(out.toPath()));
		assertTrue(log, log.contains("Evaluating " + RES + "gold.sdp : " + out.getPath() + "\nScores including root:\n"
				+ "UP : UR : UF : UCompl = 71.43 : 83.33 : 76.92 : 33.33\n"));
	}

	@Test
	public void thresholdAndLabelVote() throws Exception {
		// weight 3 for a against 1 + 1: the arcs of a pass 0.5 * 5, and its label ARG2 of reads->books
		// outweighs ARG1
		File weights = tmp.newFile("weights");
		Files.write(weights.toPath(), "a 3\n".getBytes("UTF-8"));
		Stdout.of(() -> combine("-weightFile", weights.getPath()));
		assertEquals(Files.readAllLines(Paths.get(RES + "gold.sdp")), Files.readAllLines(out.toPath()));

		// one vote is enough below 1 / 3: every proposed arc stays, and reads->books takes the gold label
		Stdout.of(() -> combine("-threshold", "0.2", "-gold", RES + "gold.sdp"));
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals("3\told\told\tJJ\t-\t+\tARG3\t_", lines.get(8));
		assertEquals("4\tbooks\tbook\tNNS\t-\t-\tARG2\tARG1", lines.get(9));
		assertEquals("1\tStop\tstop\tVB\t+\t-", lines.get(12));
	}
}
