package edu.belriza.coli.mrs.mrs.utils;

/**
 * A token of the sentence text, by its character span.
 */
public class Token {

	Span span;

	/**
	 * start and end are inclusive character offsets.
	 */
	public void refer(String form, int start, int end) {
		this.span = new Span(start, end);
	}

	public Span second() {
		return span;
	}
}
