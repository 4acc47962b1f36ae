/*
 * Exercises DAGSentenceReader.main, whose printed text is a sentence count, on a PARG and AUTO
 * folder pair and on XML written by DAGSent2XML. It also reads viewer XML directly through
 * dagsReaderFromXML, including a root token and a sentence without a deepdep layer.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import edu.belriza.coli.Stdout;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DAGSentenceReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String runMain(String... args) throws Exception {
		// Returns the text that Stdout.of captures for the call, with surrounding whitespace
		// trimmed so that a count compares as a bare string.
		return Stdout.of(() -> DAGSentenceReader.main(args)).trim();
	}

	@Test
	public void mainReadsAPARGAndAUTOPair() throws Exception {
		File sdp = new File(tmp.getRoot(), "out.sdp");
		// Arguments are the format name, the PARG folder, the AUTO folder and the SDP output path.
		// The printed 2 is the number of sentences read.
		assertEquals("2", runMain("CCGBANK", "src/test/resources/CCGBANK/PARG", "src/test/resources/CCGBANK/AUTO",
				sdp.getPath()));
		List<String> lines = Files.readAllLines(sdp.toPath());
		// arcs are labelled with the PARG slot; the AUTO leaves give words and tags
		assertEquals(Arrays.asList("1\tJohn\tJohn\tNNP\t-\t-\t1", "2\tsleeps\tsleeps\tVBZ\t-\t+\t_"),
				lines.subList(1, 3));
	}

	@Test
	public void mainReadsAFileThatDAGSent2XMLWrote() throws Exception {
		File xml = new File(tmp.getRoot(), "sample.xml");
		DAGSent2XML.main(new String[] { "src/test/resources/conll08/sample.conll08", xml.getPath() });
		// DAGSent2XML output read back as XML must give the same two sentences that sample.conll08
		// holds.
		assertEquals("2", runMain("XML", xml.getPath()));
	}

	@Test
	public void rootTokenAndMissingLayers() throws Exception {
		File xml = tmp.newFile("root.xml");
		// Token -1 is the root. It is not one of the words, yet its arc (-1, 1, ROOT) is kept
		// alongside (1, 0, ARG1), which gives two labeled pairs. Sentence two has no deepdep,
		// which gives length 1 and no arcs.
		Files.write(xml.toPath(), ("<viewer>\n<sentence id=\"1\">\n<wordlist length=\"2\">\n"
				+ "<tok id=\"-1\" pos=\"ROOT\" head=\"ROOT\" />\n<tok id=\"0\" pos=\"NNP\" head=\"John\" />\n"
				+ "<tok id=\"1\" pos=\"VBZ\" head=\"sleeps\" />\n</wordlist>\n"
				+ "<deepdep>\n(-1, 1, ROOT)\n(1, 0, ARG1)\n</deepdep>\n</sentence>\n"
				+ "<sentence id=\"2\">\n<wordlist length=\"1\">\n<tok id=\"0\" pos=\"UH\" head=\"Hi\" />\n"
				+ "</wordlist>\n</sentence>\n</viewer>\n").getBytes("UTF-8"));

		List<String> read = new ArrayList<String>();
		// With false as the second argument, sentences without a <dep> layer are read without
		// error.
		for (SentenceForDAGParsing s : DAGSentenceReader.dagsReaderFromXML(xml, false))
			read.add(Arrays.toString(s.words()) + " " + s.getGoldDAG().sentenceLength() + " "
					+ s.getGoldDAG().toLabeledPairs().size());
		assertEquals("[[John, sleeps] 2 2, [Hi] 1 0]", read.toString());

		// with the syntactic tree asked for, a sentence without <dep> stops the reader
		try {
			// The failure already comes from iterator(), before any sentence is requested.
			DAGSentenceReader.dagsReaderFromXML(xml.getPath()).iterator();
			fail();
		} catch (RuntimeException e) {
			assertEquals("No correspoding tree.", e.getMessage());
		}
	}
}
