/*
 * Checks that BufferWriter, given a path whose parent folder does not exist, fails with a
 * RuntimeException that wraps the FileNotFoundException from opening the file.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BufferWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aFileThatCannotBeOpenedIsReported() {
		try {
			// The folder "missing" is never created under the temporary root, so out.txt cannot be
			// opened.
			new BufferWriter(new File(tmp.getRoot(), "missing/out.txt").getPath()).writeLine("x");
			fail();
		} catch (RuntimeException e) {
			// the error of opening, not a null writer
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
	}
}
