package edu.belriza.coli.mrs.mrs.utils;

/**
 * The surface text of an MRS. Its tokens and their number (the root, index 0, included) are set
 * by whoever aligns words to the text.
 */
public class Sentence {

	public String sent;
	public Token[] tokens;
	public int size;

	public Sentence(String sent) {
		this.sent = sent;
	}
}
