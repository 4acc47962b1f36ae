/*
 * Tests ParametersFloat.update, which changes the weights so that act outscores pred by exactly
 * the loss, and the two averaging methods. The tests build feature vectors from lists of indexes
 * with fv.
 */
package altedor.is2.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import altedor.is2.data.FV;

public class ParametersFloatTest {

	private static FV fv(int... index) {
		FV f = new FV();
		for (int i : index)
			f.add(i);
		return f;
	}

	@Test
	public void zeroLossZeroCostOrEnoughMarginChangesNothing() {
		ParametersFloat p = new ParametersFloat(4);
		// Here act and pred are identical and the loss is 0.
		p.update(fv(0, 1), fv(0, 1), null, 0, null, 10, 0);
		assertEquals(0, p.countNZ());

		// A cost strategy that returns 0 stops the update even when the loss is 1.
		p.costStrategy = (is, n, d, params, act, pred) -> 0;
		p.update(fv(0), fv(1), null, 0, null, 10, 1);
		assertEquals(0, p.countNZ());

		// act already scores 1 above pred, more than the loss 0.5 asks for: no step back
		p = new ParametersFloat(4);
		p.update(fv(0), fv(1), null, 0, null, 10, 1);
		p.update(fv(0), fv(1), null, 0, null, 10, 0.5);
		assertEquals(1, p.getScore(fv(0)) - p.getScore(fv(1)), 1e-6);
	}

	@Test
	public void updateMakesTheMarginTheLossAndAveragingTakesTheMeanOverTheSteps() {
		ParametersFloat p = new ParametersFloat(4);
		FV act = fv(0), pred = fv(1);
		// two steps left: the weights after this update count twice
		p.update(act, pred, null, 0, null, 2, 1);
		// The margin of 1 is split evenly between the features, as weights 0.5 and -0.5.
		assertEquals(1, p.getScore(act) - p.getScore(pred), 1e-6);
		p.update(act, pred, null, 0, null, 1, 2);
		assertEquals(2, p.getScore(act) - p.getScore(pred), 1e-6);

		// mean of (0.5, -0.5) and (1, -1)
		ParametersFloat avg = p.average2(2);
		assertEquals(0.75, avg.getScore(act), 1e-6);
		assertEquals(-0.75, avg.getScore(pred), 1e-6);
		// average2 returns a separate averaged object and leaves p at (1, -1); average(2) then
		// averages p in place.
		assertEquals(1, p.getScore(act), 1e-6);
		p.average(2);
		assertEquals(0.75, p.getScore(act), 1e-6);
	}
}
