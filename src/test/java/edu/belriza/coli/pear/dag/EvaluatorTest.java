/*
 * Runs Evaluator on gold and system files, where the system side is the gold data with one change
 * made in the test, and reads the scores the Evaluator keeps afterwards. run hands the arguments
 * and a new Evaluator to Execution.run, then returns that same Evaluator so its scores can be
 * read.
 */
package edu.belriza.coli.pear.dag;

import static org.junit.Assert.assertEquals;

import edu.belriza.coli.io.DAGSent2XML;

import fig.exec.Execution;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvaluatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String RES = "src/test/resources/";

	private static Evaluator run(String... args) {
		Evaluator e = new Evaluator();
		Execution.run(args, e);
		return e;
	}

	@Test
	public void scoresCCGBankPARGAgainstPARG() throws Exception {
		// the system gives the second argument of "reads" slot 1 instead of 2
		Path sys = tmp.newFolder("PARG", "00").toPath().resolve("wsj_0001.parg");
		String gold = new String(Files.readAllBytes(Paths.get(RES + "CCGBANK/PARG/00/wsj_0001.parg")), "UTF-8");
		// Changing the last slot on the matching line from 2 to 1 keeps every arc but changes one
		// label. So the unlabeled F-score stays 100 while the labeled one drops to 200/3, as when
		// one labeled arc in three is wrong. One of the two sentences stays labeled-complete,
		// giving 50.
		Files.write(sys, gold.replace("2 1 (S[dcl]\\NP)/NP 2", "2 1 (S[dcl]\\NP)/NP 1").getBytes("UTF-8"));

		Evaluator e = run("-dataFormat", "CCGBANK", "-goldPARG", RES + "CCGBANK/PARG", "-goldCoNLL",
				RES + "CCGBANK/AUTO", "-sysPARG", new File(tmp.getRoot(), "PARG").getPath(), "-sysCoNLL",
				RES + "CCGBANK/AUTO");
		assertEquals(100, e.unlabeledFscore(), 1e-9);
		assertEquals(200.0 / 3, e.labeledFscore(), 1e-9);
		assertEquals(50, e.labeledCompleteScore(), 1e-9);
		assertEquals(100, e.typeTaggingAccuracy(), 1e-9);
	}

	@Test
	public void scoresViewerXMLAgainstViewerXML() throws Exception {
		Path conll = tmp.newFile("sys.conll08").toPath();
		String gold = new String(Files.readAllBytes(Paths.get(RES + "conll08/sample.conll08")), "UTF-8");
		// Replacing every A1 with A2 relabels arcs without moving them. The XML made from both
		// files should therefore score 100 unlabeled and 200/3 labeled.
		Files.write(conll, gold.replace("A1", "A2").getBytes("UTF-8"));
		File goldXML = new File(tmp.getRoot(), "gold.xml"), sysXML = new File(tmp.getRoot(), "sys.xml");
		DAGSent2XML.main(new String[] { RES + "conll08/sample.conll08", goldXML.getPath() });
		DAGSent2XML.main(new String[] { conll.toString(), sysXML.getPath() });

		Evaluator e = run("-dataFormat", "XML", "-goldCoNLL", goldXML.getPath(), "-sysCoNLL", sysXML.getPath());
		assertEquals(100, e.unlabeledFscore(), 1e-9);
		assertEquals(200.0 / 3, e.labeledFscore(), 1e-9);
	}
}
