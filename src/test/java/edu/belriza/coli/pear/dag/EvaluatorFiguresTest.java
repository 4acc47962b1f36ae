package edu.belriza.coli.pear.dag;

import static org.junit.Assert.assertTrue;

import edu.belriza.coli.Stdout;

import org.junit.Test;

public class EvaluatorFiguresTest {
	private static final String RES = "src/test/resources/jobs/";

	/**
	 * Gold has 6 arcs (4 without the root), the system 7 (4): sentence 1 is equal; in sentence 2 the
	 * arc reads->books has the wrong label, old->books is missing and reads->old is extra; sentence 3
	 * has no gold arc but a system root arc. Correct: 5 unlabeled, 4 labeled (3 and 2 without root);
	 * complete: sentence 1 (and sentence 3 without root).
	 */
	@Test
	public void sdpFiguresByHand() throws Exception {
		String out = Stdout.of(() -> Evaluator.main(new String[] { "-dataFormat", "SDP", "-goldCoNLL",
				RES + "gold.sdp", "-sysCoNLL", RES + "sys.sdp" }));
		assertTrue(out, out.contains("Scores including root:\n"
				+ "UP : UR : UF : UCompl = 71.43 : 83.33 : 76.92 : 33.33\n"
				+ "LP : LR : LF :LCompl = 57.14 : 66.67 : 61.54 : 33.33\n"
				+ "Scores excluding root:\n"
				+ "UP : UR : UF : UCompl = 75.00 : 75.00 : 75.00 : 66.67\n"
				+ "LP : LR : LF :LCompl = 50.00 : 50.00 : 50.00 : 66.67\n"));
	}
}
