/*
 * Writes viewer XML with DAGSent2XML and reads it back with XMLBatchReader, checking token lists
 * and treebanks. It then reads a folder with a layer mask and a low file-name bound. Each reader
 * is filled by importFromFile before its getters are used.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.belriza.coli.ccg.CCGTerminalNode;
import edu.belriza.coli.viewer.Edge;
import edu.belriza.coli.viewer.Token;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLBatchReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsBackWhatDAGSent2XMLWrote() throws Exception {
		File dir = tmp.newFolder("xml");
		File a = new File(dir, "a.xml");
		DAGSent2XML.main(new String[] { "src/test/resources/conll08/sample.conll08", a.getPath() });

		XMLBatchReader reader = new XMLBatchReader(a.getPath());
		reader.importFromFile();
		List<String> toks = new ArrayList<String>();
		// Sentence index 1 is "Mary reads books", and its tokens come out with 0-based ids and
		// their pos property.
		for (Token t : reader.getTokenLists().get(1).values())
			toks.add(t.getID() + " " + t.gethead() + " " + t.getProperty("pos"));
		assertEquals("[0 Mary NNP, 1 reads VBZ, 2 books NNS]", toks.toString());
		List<String> arcs = new ArrayList<String>();
		// Each edge runs from head to dependent: "reads" (1) to "Mary" (0) and "books" (2).
		for (Edge e : reader.getDeepdepTreebank().get(1).getEdgelist())
			arcs.add(e.getStart() + " " + e.getEnd() + " " + e.getLabel());
		assertEquals("[1 0 A0, 1 2 A1]", arcs.toString());
		// the writer has no other layers: one null entry per sentence
		assertEquals(2, reader.getCCGTreebank().size());
		assertNull(reader.getDepTreebank().get(0));

		// in a directory, masked layers are skipped; low "b" leaves a.xml out
		Files.write(new File(dir, "b.xml").toPath(), ("<viewer><sentence id=\"1\"><wordlist length=\"1\">"
				+ "<tok id=\"0\" pos=\"NN\" head=\"dogs\" /></wordlist><const>(NP (NN dogs))</const>"
				+ "<ccg><![CDATA[(<T NP 0 1> (<L N NN NN dogs N>) )]]></ccg></sentence></viewer>").getBytes("UTF-8"));
		// With this six-entry mask, the deep-dependency layer comes back empty while the
		// constituency and CCG layers are filled.
		reader = new XMLBatchReader(dir.getPath(), new boolean[] { false, false, true, true, false, true });
		// The name a.xml sorts below "b", so only b.xml is read, and that gives one sentence.
		reader.setLow("b");
		reader.importFromFile();
		assertEquals(1, reader.getTokenLists().size());
		assertEquals(0, reader.getDeepdepTreebank().size());
		assertEquals("(NP (NN dogs))", reader.getConstTreebank().get(0).toString());
		CCGTerminalNode leaf = reader.getCCGTreebank().get(0).collectTerminalNodes().get(0);
		// The CCG leaf from the CDATA block keeps its word, tag and category.
		assertEquals("dogs NN N", leaf.word() + " " + leaf.modPOS() + " " + leaf.categoryToString());
	}
}
