package edu.belriza.coli.ccg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CategoryObjectTest {

	@Test
	public void parsesNestedBracketsFeaturesSlotsAndHeadVariables() {
		CategoryObject c = CategoryObject.fromCACCats("((S[dcl]{_}\\NP{Y}<1>){_}/(S[to]{Z}<2>\\NP{Y*}){Z}){_}");
		assertEquals('/', c.slash);
		assertEquals("_", c.var);
		CategoryObject subj = c.result.argument;
		assertEquals("NP", subj.atom);
		assertNull(subj.feature);
		assertEquals("Y", subj.var);
		assertEquals(1, subj.slot);
		CategoryObject s = c.result.result;
		assertEquals("S", s.atom);
		assertEquals("dcl", s.feature);
		assertEquals(0, s.slot);
		CategoryObject vp = c.argument;
		assertEquals('\\', vp.slash);
		assertEquals("Z", vp.var);
		assertEquals(0, vp.slot);
		assertEquals("to", vp.result.feature);
		assertEquals(2, vp.result.slot);
		assertEquals("Y*", vp.argument.var);
		assertEquals("(S[dcl]\\NP_1)/(S[to]_2\\NP_1)_2", c.toPredArgCat());
	}

	@Test
	public void slashesAssociateToTheLeftAndAnnotationsAfterABracketBelongToTheGroup() {
		assertEquals("(S\\NP)/NP", CategoryObject.fromCACCats("S\\NP/NP").toPredArgCat());
		assertEquals("(N_1/N_1)_2", CategoryObject.fromCACCats("(N{Y}/N{Y}){Z}").toPredArgCat());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unclosedBracketIsRejected() {
		CategoryObject.fromCACCats("((S[dcl]{_}\\NP{Y}<1>){_}/NP{Z}<2>");
	}
}
