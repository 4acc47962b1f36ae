package edu.belriza.coli.lexer;

/**
 * A sequence with one tag and the ids of the features that fire at each position. The token ids
 * are not kept: tagging reads only the features.
 */
public class IndexedTokenSequence {
	final int[] tags;
	final int[][] feats;

	public IndexedTokenSequence(int[] tokens, int[] tags, int[][] feats) {
		this.tags = tags;
		this.feats = feats;
	}
}
