package edu.belriza.coli.mrs.mrs.utils;

/**
 * A character span of the sentence text, start and end both inclusive.
 */
public class Span {

	int start, end;

	public Span(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public boolean contains(Span other) {
		return start <= other.start && other.end <= end;
	}
}
