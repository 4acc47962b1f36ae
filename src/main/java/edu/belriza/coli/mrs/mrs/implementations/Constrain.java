package edu.belriza.coli.mrs.mrs.implementations;

/**
 * A handle constraint hArg qeq lArg.
 */
public class Constrain {

	public String hArg, lArg;

	public Constrain(String hArg, String lArg) {
		this.hArg = hArg;
		this.lArg = lArg;
	}
}
