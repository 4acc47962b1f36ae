package edu.belriza.coli.mrs.mrs.utils;

/**
 * A role of a relation and its value: a variable such as x3, or a constant in double quotes.
 */
public class Label {

	public String name;
	public String var;

	public Label(String name, String var) {
		this.name = name;
		this.var = var;
	}
}
