/*
 * Checks WSJReader.readDirectory on a folder with one .pos file. The "======" line and the chunk
 * brackets give no tokens, and an escaped slash stays inside the word.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSJReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anEscapedSlashStaysInTheWord() throws Exception {
		File f = tmp.newFile("wsj_0001.pos");
		// The bracketed chunk line and the line after it have no blank line between them, so they
		// form one sentence of three tokens.
		Files.write(f.toPath(), "======\n\n[ 3\\/4/CD share/NN ]\nand\\/or/CC \n\n".getBytes("UTF-8"));
		assertEquals("[[(3\\/4, CD), (share, NN), (and\\/or, CC)]]",
				new WSJReader().readDirectory(tmp.getRoot().getPath()).toString());
	}
}
