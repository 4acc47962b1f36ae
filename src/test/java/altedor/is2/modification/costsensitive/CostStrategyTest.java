/*
 * Checks two cost strategies on hand-built instances. Each test codes two sentences into
 * Instances, marks the second one as additional, and compares calculate's result for a predicted
 * Parse with a value worked out by hand. act and pred never change between calls, so only the
 * parse and the sentence vary, and every expected cost has the form sqrt(error share) / 3.5, times
 * a factor for the additional sentence. A third test captures what UptrainingCostStrategy.main
 * prints.
 */
package altedor.is2.modification.costsensitive;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import altedor.is2.data.FV;
import altedor.is2.data.Instances;
import altedor.is2.data.Parse;
import altedor.is2.data.SentenceData09;
import altedor.is2.io.CONLLReader09;
import altedor.is2.parser.MFO;
import altedor.is2.parser.ParametersFloat;

public class CostStrategyTest {

	private static SentenceData09 sentence(String[] forms, String[] pos, int[] heads) {
		SentenceData09 s = new SentenceData09();
		// Forms and lemmas share one array, as do gold and predicted tags; labels and feats are
		// sized to the sentence but hold only nulls.
		s.forms = s.plemmas = forms;
		s.gpos = s.ppos = pos;
		s.heads = heads;
		s.labels = new String[forms.length];
		s.feats = new String[forms.length][];
		return s;
	}

	private static Parse parse(int... heads) {
		Parse d = new Parse(heads.length);
		// Parse keeps heads as shorts, so each head is narrowed; -1 marks the root, as in the gold
		// heads.
		for (int i = 0; i < heads.length; i++) d.heads[i] = (short) heads[i];
		return d;
	}

	/** Sentence 0 is a plain one, sentence 1 an additional one with a CC and punctuation. */
	private static Instances instances() {
		Instances is = new Instances();
		is.init(2, new MFO(), 9);
		CONLLReader09 reader = new CONLLReader09();
		reader.insert(is, sentence(new String[] { "<root>", "John", "sleeps", "." },
				new String[] { "<root-POS>", "NNP", "VBZ", "." }, new int[] { -1, 2, 0, 2 }));
		reader.insert(is, sentence(new String[] { "<root>", "John", "and", "Mary", "sleep", "." },
				new String[] { "<root-POS>", "NNP", "CC", "NNP", "VBP", "." }, new int[] { -1, 4, 1, 1, 0, 4 }));
		// Only sentence 1 is additional, and it is the one whose expected costs below are filtered
		// and scaled.
		is.additional[1] = true;
		return is;
	}

	/** act - pred has three entries of size 1, so its squared norm is 3; the weights are all 0. */
	private static FV act() {
		FV act = new FV();
		act.add(1);
		act.add(2);
		return act;
	}

	private static FV pred() {
		FV pred = new FV();
		pred.add(3);
		return pred;
	}

	@Test
	public void uasStepCountsWrongHeadsAndIgnoresCoordinationAndPunctuationInAdditionalSentences() {
		Instances is = instances();
		ParametersFloat params = new ParametersFloat(8);
		// The expected cost of the additional sentence is multiplied by 0.5, the value given here
		// as the second argument.
		UASCostStrategy uas = new UASCostStrategy(1.0, 0.5);

		// The predicted heads equal the gold heads -1,2,0,2, so the cost must be exactly 0, with a
		// tolerance of 0.
		assertEquals(0.0, uas.calculate(is, 0, parse(-1, 2, 0, 2), params, act(), pred()), 0);
		// 1 wrong head of 4 tokens
		assertEquals(Math.sqrt(0.25) / 3.5, uas.calculate(is, 0, parse(-1, 0, 0, 2), params, act(), pred()), 1e-9);
		// the wrong heads of "and" (CC), "Mary" (head CC) and "." do not count: 1 of 6, scaled by 0.5
		assertEquals(Math.sqrt(1.0 / 6) / 3.5 * 0.5,
				uas.calculate(is, 1, parse(-1, 3, 3, 2, 0, 3), params, act(), pred()), 1e-9);
	}

	@Test
	public void uptrainingStepDampsAdditionalSentencesByTheirLength() {
		Instances is = instances();
		ParametersFloat params = new ParametersFloat(8);
		UptrainingCostStrategy upt = new UptrainingCostStrategy();

		// Sentence 0 is not additional, so the expected value is the same as in the UAS case:
		// sqrt(0.25) / 3.5 ≈ 0.1429.
		assertEquals(Math.sqrt(0.25) / 3.5, upt.calculate(is, 0, parse(-1, 0, 0, 2), params, act(), pred()), 1e-9);
		// 4 wrong heads of 6, damped by pi/2 - atan(0.6), then scaled by 0.1
		double cost = 4.0 / 6 * (Math.PI / 2 - Math.atan(0.6));
		// Gold -1,4,1,1,0,4 against predicted -1,3,3,2,0,3 differs at tokens 1, 2, 3 and 5. That
		// gives 4/6 × (1.5708 − 0.5404) ≈ 0.687; its root over 3.5 is ≈ 0.2368, and times 0.1 that
		// is ≈ 0.0237.
		assertEquals(Math.sqrt(cost) / 3.5 * 0.1,
				upt.calculate(is, 1, parse(-1, 3, 3, 2, 0, 3), params, act(), pred()), 1e-9);
	}

	@Test
	public void uptrainingMainPrintsTheDampingFactors() {
		// stdout is swapped for a buffer and put back in finally, so a failing main does not leave
		// later output going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			UptrainingCostStrategy.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The trailing newline is trimmed and the text is split on any line break, so the count of
		// three lines holds whatever separator println uses.
		String[] lines = buf.toString().trim().split("\\R");
		assertEquals(3, lines.length);
		assertEquals(1.2732, Double.parseDouble(lines[0]), 1e-4);
		assertEquals(0.0997, Double.parseDouble(lines[1]), 1e-4);
		assertEquals(0.0100, Double.parseDouble(lines[2]), 1e-4);
	}
}
