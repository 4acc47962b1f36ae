package edu.belriza.coli.viewer;

import java.util.List;

/**
 * A dependency tree or graph of the sentence viewer: a list of arcs over a list of tokens. A node
 * may have several heads.
 */
public class DepTree {

	private List<Token> tokenlist;
	private List<Edge> edgelist;

	public DepTree(List<Token> tokenlist, List<Edge> edgelist) {
		this.tokenlist = tokenlist;
		this.edgelist = edgelist;
	}

	public List<Token> getTokenlist() {
		return tokenlist;
	}

	/**
	 * True iff the token list holds the artificial root token (id -1).
	 */
	public boolean hasRoot() {
		for (Token t : tokenlist)
			if (t.getID() == -1)
				return true;
		return false;
	}

	public List<Edge> getEdgelist() {
		return edgelist;
	}
}
