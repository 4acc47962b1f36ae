/*
 * Runs TransformerConll2SDP.main on tree files made from rich.sdp and checks the SDP it writes
 * into a temporary folder. DFS trees in CoNLL form must give back every gold graph, in order and
 * with none extra. Bracketed phrase-structure lines give a graph that lacks one arc.
 */
package edu.belriza.coli.treeapprox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransformerConll2SDPTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String RES = "src/test/resources/jobs/";

	/** The trees are what DAGFormatTransformer -toTree -toTreeAlgo dfs made of rich.sdp. */
	@Test
	public void dfsTreesBackToTheDAGs() throws Exception {
		File out = new File(tmp.getRoot(), "back.sdp");
		// The third argument selects how the input is read: dfs for CoNLL trees here, pstree in
		// the next test.
		TransformerConll2SDP.main(new String[] { RES + "rich.dfs.conll06", out.getPath(), "dfs" });
		Iterator<SentenceForDAGParsing> gold = DAGSentenceReader.dagsReaderFromSDP(RES + "rich.sdp").iterator();
		for (SentenceForDAGParsing back : DAGSentenceReader.dagsReaderFromSDP(out.getPath())) {
			// Each rebuilt sentence is expected to carry the id "null", so only the graphs
			// themselves are compared with gold.
			assertEquals("null", back.id());
			assertEquals(gold.next().getGoldDAG(), back.getGoldDAG());
		}
		assertFalse(gold.hasNext());
	}

	/** Bracketed lines as DAG2TreePhraseStructureTree.toTree writes them for rich.sdp. */
	@Test
	public void phraseStructureLinesToSDP() throws Exception {
		File out = new File(tmp.getRoot(), "ps.sdp");
		TransformerConll2SDP.main(new String[] { RES + "rich.ps", out.getPath(), "pstree" });
		// the projective tree has lost read->Mary
		assertEquals(Arrays.asList("null", "1\tMary\tMary\tNNP\t-\t-\tARG1\t_", "2\twants\twants\tVBZ\t+\t+\t_\t_",
				"3\tto\tto\tTO\t-\t-\t_\t_", "4\tread\tread\tVB\t-\t+\tARG2\t_", "5\tbooks\tbooks\tNNS\t-\t-\t_\tARG2", ""),
				Files.readAllLines(out.toPath()).subList(0, 7));
	}
}
