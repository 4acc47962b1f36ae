/*
 * Checks FeatureFileReader in two modes. Given a regex, getMatcher returns group 1 of the match on
 * the next line and returns null once lines run out. Without a regex, readAll splits the file into
 * sentences at blank lines and each line into fields.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureFileReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void matchesTheRegexAndSplitsFeatureLines() throws Exception {
		File f = tmp.newFile("test.txt");
		Files.write(f.toPath(), "a\tUUni0=abc\tUBi0=x\n".getBytes("UTF-8"));
		// The group "([^\t]*)" stops at the next tab, so the match on "UUni0=abc" gives "abc".
		FeatureFileReader matcher = new FeatureFileReader(f.getPath(), "UUni0=([^\t]*)");
		assertEquals("abc", matcher.getMatcher());
		// past the last line
		assertNull(matcher.getMatcher());

		// Fields split at spaces and at "_", so "f1_f2" becomes two fields. The blank lines at the
		// end add no third, empty sentence.
		Files.write(f.toPath(), "w1 NN f1_f2\nw2 VB g\n\nw3 DT h\n\n\n".getBytes("UTF-8"));
		List<List<String[]>> sents = new FeatureFileReader(f.getPath()).readAll();
		assertEquals(2, sents.size());
		assertEquals("[w1, NN, f1, f2]", Arrays.toString(sents.get(0).get(0)));
		assertEquals("[w3, DT, h]", Arrays.toString(sents.get(1).get(0)));
	}
}
