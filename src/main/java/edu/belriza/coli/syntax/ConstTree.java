package edu.belriza.coli.syntax;

/**
 * A constituency tree, kept as the bracketed string it was read from.
 */
public class ConstTree {

	private String bracketed;

	public ConstTree(String bracketed) {
		this.bracketed = bracketed;
	}

	@Override
	public String toString() {
		return bracketed;
	}
}
