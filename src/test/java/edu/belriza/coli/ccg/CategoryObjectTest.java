/*
 * Tests CCG category parsing: slashes group to the left, an annotation after a closing bracket
 * belongs to the bracketed group, and an unclosed bracket throws IllegalArgumentException.
 */
package edu.belriza.coli.ccg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CategoryObjectTest {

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
