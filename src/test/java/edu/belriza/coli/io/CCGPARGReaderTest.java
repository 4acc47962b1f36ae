/*
 * Runs CCGPARGReader.main on a folder tree that holds one copied PARG file. It then checks the
 * file written to the matching place in a sibling PARG_index_fixed tree.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCGPARGReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainDecrementsTheSentenceLengthOfEveryFileInTheTree() throws Exception {
		File root = tmp.newFolder("data");
		Path parg = root.toPath().resolve("PARG/00");
		Files.createDirectories(parg);
		Files.copy(Paths.get("src/test/resources/PARG/00/wsj_0001.parg"), parg.resolve("wsj_0001.parg"));

		// The only argument is the PARG root folder; its subfolder layout, here 00, is repeated
		// under PARG_index_fixed.
		CCGPARGReader.main(new String[] { new File(root, "PARG").getPath() });

		Path out = root.toPath().resolve("PARG_index_fixed/00/wsj_0001.parg");
		// The whole output text is compared, so both sentence headers and every arc line must
		// match exactly.
		assertEquals("<s id=\"wsj_0001.1\"> 1\n0 1 S[dcl]\\NP 1 John sleeps\n<\\s>\n"
				+ "<s id=\"wsj_0001.2\"> 2\n0 1 (S[dcl]\\NP)/NP 1 Mary reads\n2 1 (S[dcl]\\NP)/NP 2 books reads\n<\\s>\n",
				new String(Files.readAllBytes(out), "UTF-8"));
	}
}
