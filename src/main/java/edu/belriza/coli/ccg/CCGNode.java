package edu.belriza.coli.ccg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a CCG derivation as written in CCGbank AUTO files, e.g.
 * (<T S[dcl] 0 2> (<L NP NNP NNP John NP>) (<L S[dcl]\NP VBZ VBZ sleeps (S[dcl]\NP_1)>) ).
 */
public class CCGNode {

	/**
	 * The header line read before the tree, e.g. "ID=wsj_0001.1 PARSER=GOLD NUMPARSE=1", or null.
	 */
	public String source;

	String category;
	List<CCGNode> children = new ArrayList<CCGNode>();

	CCGNode(String category) {
		this.category = category;
	}

	public String categoryToString() {
		return category;
	}

	/**
	 * The leaves, left to right.
	 */
	public List<CCGTerminalNode> collectTerminalNodes() {
		List<CCGTerminalNode> terminals = new ArrayList<CCGTerminalNode>();
		collectTerminalNodes(terminals);
		return terminals;
	}

	void collectTerminalNodes(List<CCGTerminalNode> terminals) {
		for (CCGNode child : children)
			child.collectTerminalNodes(terminals);
	}

	/**
	 * Parses one whole derivation line. An inner node is (<T cat head nchildren> child...), a leaf
	 * (<L cat modPOS origPOS word PAcat>). The fields of a node are split on whitespace, so
	 * brackets inside the angle brackets belong to categories or words.
	 */
	public static CCGNode getCCGNodeFromString(String tree, String header) throws IOException {
		Parser p = new Parser(tree);
		CCGNode root = p.node();
		p.skipSpaces();
		if (p.pos != tree.length())
			throw p.error();
		root.source = header;
		return root;
	}

	private static class Parser {
		String s;
		int pos = 0;

		Parser(String s) {
			this.s = s;
		}

		CCGNode node() throws IOException {
			skipSpaces();
			expect('(');
			expect('<');
			String kind = field();
			CCGNode node;
			if ("T".equals(kind)) {
				node = new CCGNode(field());
				field(); // head
				lastField(); // number of children
				skipSpaces();
				while (pos < s.length() && s.charAt(pos) == '(') {
					node.children.add(node());
					skipSpaces();
				}
				if (node.children.isEmpty())
					throw error();
			} else if ("L".equals(kind)) {
				String cat = field();
				String modPOS = field();
				field(); // original POS
				String word = field();
				lastField(); // predicate-argument category
				node = new CCGTerminalNode(cat, modPOS, word);
				skipSpaces();
			} else {
				throw error();
			}
			expect(')');
			return node;
		}

		/**
		 * The next whitespace-delimited field of a node header.
		 */
		String field() throws IOException {
			skipSpaces();
			int start = pos;
			while (pos < s.length() && !Character.isWhitespace(s.charAt(pos)))
				pos++;
			if (start == pos)
				throw error();
			return s.substring(start, pos);
		}

		/**
		 * Skips the last field of a node header and the '>' that ends it.
		 */
		void lastField() throws IOException {
			skipSpaces();
			int start = pos;
			while (pos < s.length() && s.charAt(pos) != '>' && !Character.isWhitespace(s.charAt(pos)))
				pos++;
			if (start == pos)
				throw error();
			expect('>');
		}

		void expect(char c) throws IOException {
			if (pos >= s.length() || s.charAt(pos) != c)
				throw error();
			pos++;
		}

		void skipSpaces() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		IOException error() {
			return new IOException("Malformed CCG derivation at character " + pos + ": " + s);
		}
	}
}
