package edu.belriza.coli.mrs.mrs.utils;

/**
 * A token of the sentence text: its form (first) and its character span (second).
 */
public class Token {

	String form;
	Span span;

	public Token() {
	}

	/**
	 * start and end are inclusive character offsets.
	 */
	public void refer(String form, int start, int end) {
		this.form = form;
		this.span = new Span(start, end);
	}

	public Span second() {
		return span;
	}
}
