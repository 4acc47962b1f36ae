package edu.belriza.coli.mrs.mrs.utils;

/**
 * The surface text of an MRS and its tokens. Index 0 of tokens is the root and stays null; size
 * counts it.
 */
public class Sentence {

	public String sent;
	public Token[] tokens;
	public int size;

	/**
	 * The tokens are the whitespace-separated parts of the text.
	 */
	public Sentence(String sent) {
		this.sent = sent;
		String[] forms = sent.trim().isEmpty() ? new String[0] : sent.trim().split("\\s+");
		tokens = new Token[forms.length+1];
		int from = 0;
		for (int i = 1; i < tokens.length; i++) {
			from = sent.indexOf(forms[i-1], from);
			tokens[i] = new Token();
			tokens[i].refer(forms[i-1], from, from+forms[i-1].length()-1);
			from += forms[i-1].length();
		}
		size = tokens.length;
	}
}
