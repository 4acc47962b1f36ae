/*
 * Runs DAGSent2XML.main on CoNLL 2008 input and checks the viewer XML it writes. Tokens get
 * 0-based ids, and each semantic arc becomes a "(head, dependent, label)" line inside deepdep.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DAGSent2XMLTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void conll08ToViewerXML() throws Exception {
		File xml = new File(tmp.getRoot(), "gold.xml");
		DAGSent2XML.main(new String[] { "src/test/resources/jobs/gold.conll08", xml.getPath() });
		List<String> lines = Files.readAllLines(xml.toPath());
		// The CoNLL arc 2->1 A0 from "sleeps" to "John" is written with 0-based indexes as (1, 0,
		// A0).
		assertEquals(Arrays.asList("<?xml version=\"1.0\" encoding=\"utf-8\" ?>", "<viewer>", "  <sentence id = \"1\">",
				"  <wordlist length = \"3\">", "    <tok id=\"0\" pos=\"NNP\" head=\"John\" />",
				"    <tok id=\"1\" pos=\"VBZ\" head=\"sleeps\" />", "    <tok id=\"2\" pos=\".\" head=\".\" />",
				"  </wordlist>", "  <deepdep>", "    (1, 0, A0)", "  </deepdep>", "  </sentence>"), lines.subList(0, 12));
		assertEquals("</viewer>", lines.get(lines.size() - 1));
	}

	@Test
	public void explicitRootAndEscapes() throws Exception {
		// The third argument "root" treats the first row as a root token. It is left out of the
		// wordlist, so three rows give length 2, and every later id shifts down by one.
		File in = tmp.newFile("root.conll08"), xml = new File(tmp.getRoot(), "root.xml");
		Files.write(in.toPath(), Arrays.asList("1\troot\troot\troot\troot\t_\t_\t_\t_\t_\t_\t_",
				"2\tA&B\ta\tNNP\tNNP\t_\t_\t_\t3\tSBJ\t_\tA<0>", "3\t\"q\"\tq\tVBZ\tVBZ\t_\t_\t_\t1\tROOT\tq\t_", ""));
		DAGSent2XML.main(new String[] { in.getPath(), xml.getPath(), "root" });
		// The lines from the wordlist on are checked. The &, " and angle brackets must come out as
		// XML entities, in words and labels alike.
		assertEquals(Arrays.asList("  <wordlist length = \"2\">", "    <tok id=\"0\" pos=\"NNP\" head=\"A&amp;B\" />",
				"    <tok id=\"1\" pos=\"VBZ\" head=\"&quot;q&quot;\" />", "  </wordlist>", "  <deepdep>",
				"    (1, 0, A&lt;0&gt;)"), Files.readAllLines(xml.toPath()).subList(3, 9));
	}
}
