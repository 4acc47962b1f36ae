package edu.belriza.coli.viewer;

/**
 * A labelled arc of the sentence viewer from the head token (start) to the dependent token (end),
 * both 0-based token ids, -1 being the root.
 */
public class Edge {

	private int start;
	private int end;
	private String label;

	public Edge(int start, int end, String label) {
		this.start = start;
		this.end = end;
		this.label = label;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getLabel() {
		return label;
	}
}
