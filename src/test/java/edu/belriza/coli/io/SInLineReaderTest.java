/*
 * Checks that SInLineReader reads one sentence per line of word/tag tokens. It splits at any run
 * of spaces or tabs and at the last slash of each token, so "3\/4/CD" keeps "3\/4" as the word.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SInLineReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tokensAreSplitAtAnyRunOfWhitespaceAndTheLastSlash() throws Exception {
		File f = tmp.newFile("sents.txt");
		// The double space and the space-tab pair yield no empty tokens, and the closing blank
		// line yields no third sentence.
		Files.write(f.toPath(), "The/DT  dog/NN \tbarks/VBZ\nIt/PRP ran/VBD 3\\/4/CD\n\n".getBytes("UTF-8"));
		assertEquals("[[(The, DT), (dog, NN), (barks, VBZ)], [(It, PRP), (ran, VBD), (3\\/4, CD)]]",
				new SInLineReader(f.getPath()).readAll().toString());
	}
}
