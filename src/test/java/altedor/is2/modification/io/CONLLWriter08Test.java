/*
 * Writes one sentence that has a predicate and its arguments through CONLLWriter08 in two modes
 * and compares each file byte for byte. With a second constructor argument of 1 the file holds the
 * lemmas on one space-separated line. Otherwise it holds twelve tab-separated columns per token
 * and a blank line after the sentence. In both modes the root at index 0 is left out.
 */
package altedor.is2.modification.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import altedor.is2.data.SentenceData09;

public class CONLLWriter08Test {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheLemmaLineAndTheColumnsWithoutTheRoot() throws Exception {
		SentenceData09 s = new SentenceData09();
		s.forms = new String[] { "<root>", "John", "sleeps" };
		s.lemmas = new String[] { "<root-LEMMA>", "john", "sleep" };
		s.plemmas = new String[] { "<root-LEMMA>", "john", "sleep" };
		s.gpos = new String[] { "<root-POS>", "NNP", "VBZ" };
		s.ppos = new String[] { "<root-POS>", "NNP", "VBZ" };
		s.heads = new int[] { -1, 2, 0 };
		s.labels = new String[] { "<no-type>", "SBJ", "ROOT" };
		s.pheads = new int[] { -1, 2, 0 };
		s.plabels = new String[] { "<no-type>", "SBJ", "ROOT" };
		// Token 2 is the only predicate, so its sense fills column 11 of its row and every other
		// row has _ there.
		s.addPredicate(2, "sleep.01");
		// Argument 0 of each token fills column 12: A0 for John and _ for sleeps.
		s.addArgument(1, 0, "A0");
		s.addArgument(2, 0, "_");

		File lemmas = tmp.newFile();
		CONLLWriter08 w = new CONLLWriter08(lemmas.getPath(), 1);
		w.write(s, true);
		w.close();
		assertEquals("john sleep\n", new String(Files.readAllBytes(lemmas.toPath()), StandardCharsets.UTF_8));

		File columns = tmp.newFile();
		w = new CONLLWriter08(columns.getPath());
		w.write(s, true);
		w.close();
		assertEquals("1\tJohn\tjohn\tNNP\tNNP\t_\t2\tSBJ\t2\tSBJ\t_\tA0\n"
				+ "2\tsleeps\tsleep\tVBZ\tVBZ\t_\t0\tROOT\t0\tROOT\tsleep.01\t_\n\n",
				new String(Files.readAllBytes(columns.toPath()), StandardCharsets.UTF_8));
	}
}
