package edu.belriza.coli.ccg;

import java.util.List;

/**
 * A leaf of a CCG derivation: a word with its POS tag and lexical category.
 */
public class CCGTerminalNode extends CCGNode {

	private String modPOS;
	private String word;

	CCGTerminalNode(String category, String modPOS, String word) {
		super(category);
		this.modPOS = modPOS;
		this.word = word;
	}

	public String word() {
		return word;
	}

	/**
	 * The first (modified) POS field of the leaf.
	 */
	public String modPOS() {
		return modPOS;
	}

	@Override
	void collectTerminalNodes(List<CCGTerminalNode> terminals) {
		terminals.add(this);
	}
}
