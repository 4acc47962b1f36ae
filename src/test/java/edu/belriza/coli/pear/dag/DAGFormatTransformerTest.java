/*
 * Runs DAGFormatTransformer.main end to end on resource files and checks either the log it prints
 * or the first lines of the file it writes into a temporary folder. One test turns SDP graphs into
 * DFS trees in CoNLL 2008 form, one writes unlabeled SDP from CoNLL 2008 input with trees, and one
 * copies SDP to SDP. The static CCGPARGWriter.UNLAB is put back to false after each test, so a
 * value one run leaves there does not carry into the next test.
 */
package edu.belriza.coli.pear.dag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.belriza.coli.Stdout;
import edu.belriza.coli.io.CCGPARGWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DAGFormatTransformerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String RES = "src/test/resources/jobs/";

	@After
	public void resetWriter() {
		CCGPARGWriter.UNLAB = false;
	}

	@Test
	public void sdpToDFSTreesInCoNLL08() throws Exception {
		File out = new File(tmp.getRoot(), "rich.tree");
		String log = Stdout.of(() -> DAGFormatTransformer.main(new String[] { "-sdpDir", RES + "rich.sdp",
				"-toTree", "true", "-toTreeAlgo", "dfs", "-targetFormat", "conll08", "-out", out.getPath() }));
		// the DFS tree keeps every arc: the lost ones are folded into labels
		assertTrue(log, log.startsWith("DAG to Tree eval:\nScores including root:\n"
				+ "UP : UR : UF : UCompl = 100.00 : 100.00 : 100.00 : 100.00\n"));
		// Only the first six lines are compared: the five tokens of the first sentence and the
		// blank line that ends it.
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(Arrays.asList("1\tmary\tmary\tNNP\tNNP\t_\t_\t_\t2\t[0]ARG1\t_\tARG1\tARG1",
				"2\twants\twants\tVBZ\tVBZ\t_\t_\t_\t0\t[0]ROOT\twants\t_\t_",
				"3\tto\tto\tTO\tTO\t_\t_\t_\t2\tNone\t_\t_\t_",
				"4\tread\tread\tVB\tVB\t_\t_\t_\t1\t[0]ARG1~R;[1]ARG2\tread\tARG2\t_",
				"5\tbooks\tbooks\tNNS\tNNS\t_\t_\t_\t4\t[0]ARG2\t_\t_\tARG2", ""), lines.subList(0, 6));
	}

	@Test
	public void unlabeledSDPTakesItsTopFromTheTree() throws Exception {
		File out = new File(tmp.getRoot(), "out.sdp");
		DAGFormatTransformer.main(new String[] { "-conll08Dir", RES + "gold.conll08", "-withTree", "true",
				"-targetFormat", "sdp", "-unlab", "true", "-out", out.getPath() });
		// Only the first sentence is checked: its id line, three tokens and the closing blank
		// line. With -unlab, the single argument column holds X where a label would be.
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(Arrays.asList("#20000000", "1\tJohn\tJohn\tNNP\t-\t-\tX", "2\tsleeps\tsleeps\tVBZ\t+\t+\t_",
				"3\t.\t.\t.\t-\t-\t_", ""), lines.subList(0, 5));
	}

	@Test
	public void sdpWithoutATreeKeepsTheTopsOfItsDAG() throws Exception {
		File out = new File(tmp.getRoot(), "out.sdp");
		DAGFormatTransformer.main(new String[] { "-sdpDir", RES + "gold.sdp", "-targetFormat", "sdp", "-out",
				out.getPath() });
		// subList(6, 10) expects token 1 of a later sentence at index 6, so it checks that
		// sentence's four tokens and skips what comes before.
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(Arrays.asList("1\tMary\tmary\tNNP\t-\t-\tARG1\t_", "2\treads\tread\tVBZ\t+\t+\t_\t_",
				"3\told\told\tJJ\t-\t+\t_\t_", "4\tbooks\tbook\tNNS\t-\t-\tARG2\tARG1"), lines.subList(6, 10));
	}
}
