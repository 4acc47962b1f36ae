/*
 * Writes the gold DAGs of three SDP sentences as PARG with CCGPARGWriter and checks the text. It
 * then reads the first block back through CCGPARGReader and
 * PredicateArgumentAdjunctDAG.buildDagFromPARG.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertEquals;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCGPARGWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pargOfSDPGraphsLeavesOutTheRootArcsAndReadsBack() throws Exception {
		File out = new File(tmp.getRoot(), "out.parg");
		CCGPARGWriter writer = new CCGPARGWriter(out.getPath());
		for (SentenceForDAGParsing s : DAGSentenceReader.dagsReaderFromSDP("src/test/resources/jobs/gold.sdp"))
			writer.printOneSentencePARG(s.getGoldDAG(), Arrays.asList(s.words()), null);
		writer.close();

		// Each id is the file name plus a 1-based block number, and the number after it is the
		// last token index. Sentence three has length 2 and gets 1. The SDP arc 2->1 ARG1 becomes
		// "0 1 _ ARG1 John sleeps", with the argument first, 0-based indexes, no category, then
		// the words. The root arc 0->2 is not written.
		assertEquals("<s id=\"out.parg.1\"> 2\n0 1 _ ARG1 John sleeps\n<\\s>\n"
				+ "<s id=\"out.parg.2\"> 3\n0 1 _ ARG1 Mary reads\n3 1 _ ARG2 books reads\n3 2 _ ARG1 books old\n<\\s>\n"
				+ "<s id=\"out.parg.3\"> 1\n<\\s>\n",
				new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		CCGPARGReader reader = new CCGPARGReader(out);
		PredicateArgumentAdjunctDAG dag = PredicateArgumentAdjunctDAG.buildDagFromPARG(reader.readNext());
		reader.close();
		// Reading back shifts indexes to 1-based, so header 2 gives length 3 and the arc is again
		// 2->1 labelled ARG1.
		assertEquals(3, dag.sentenceLength());
		assertEquals("ARG1", dag.getArcLabel(2, 1));
	}
}
