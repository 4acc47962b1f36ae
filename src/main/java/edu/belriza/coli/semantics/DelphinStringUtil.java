package edu.belriza.coli.semantics;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * String helpers for tags and tokens.
 */
public class DelphinStringUtil {

	private static final Set<String> PTB_PUNCT = new HashSet<String>(Arrays.asList("``", "''", ",", ".", ":",
			"(", ")", "-LRB-", "-RRB-", "$", "#"));

	/**
	 * True iff the tag is a Penn Treebank punctuation tag.
	 */
	public static boolean isPunctPTB(String tag) {
		return PTB_PUNCT.contains(tag);
	}
}
