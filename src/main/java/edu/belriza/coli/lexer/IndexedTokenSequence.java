package edu.belriza.coli.lexer;

/**
 * A sequence of token ids with one tag and the ids of the features that fire at each position.
 */
public class IndexedTokenSequence {
	final int[] tokens;
	final int[] tags;
	final int[][] feats;

	public IndexedTokenSequence(int[] tokens, int[] tags, int[][] feats) {
		this.tokens = tokens;
		this.tags = tags;
		this.feats = feats;
	}
}
