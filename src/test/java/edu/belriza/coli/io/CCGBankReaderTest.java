/*
 * Checks CCGBankReader on a CCGbank AUTO file and on an in-memory reader, and checks
 * CCGNode.getCCGNodeFromString on malformed input. Iterating a reader yields one CCGNode per
 * derivation. Each node's source field holds the header that came before it. Leaves of a parsed
 * tree come back from collectTerminalNodes.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import edu.belriza.coli.ccg.CCGNode;
import edu.belriza.coli.ccg.CCGTerminalNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CCGBankReaderTest {

	@Test
	public void readsEveryDerivationWithTheLastHeaderBeforeIt() throws Exception {
		CCGBankReader reader = new CCGBankReader("src/test/resources/CCGBANK/AUTO/00/wsj_0001.auto");
		List<String> sources = new ArrayList<String>();
		for (CCGNode cn : reader)
			sources.add(cn.source);
		reader.shutdown();
		// The two derivations of wsj_0001.auto come back in file order, each tagged with its own
		// "ID=..." header text.
		assertEquals("[ID=wsj_0001.1 PARSER=GOLD NUMPARSE=1, ID=wsj_0001.2 PARSER=GOLD NUMPARSE=1]",
				sources.toString());
	}

	@Test
	public void bracketsInCategoriesAndWordsAndUnaryNodesAreParsed() throws Exception {
		// Leaf fields are read as category, modified tag, original tag, word and
		// predicate-argument category. The tree mixes brackets inside categories, a unary T node
		// over N, and a leaf whose word is "(".
		String tree = "(<T S[dcl] 0 2> (<T NP 0 1> (<L N NNP NNP John N>) ) (<T S[dcl]\\NP 0 2> "
				+ "(<L (S[dcl]\\NP)/NP VBZ VBZ reads (S[dcl]\\NP_2)/NP_3>) (<L LRB -LRB- -LRB- ( LRB>) ) )";
		// The tree is wrapped in newlines and fed through a StringReader, so exactly one
		// derivation must come out.
		Iterator<CCGNode> it = new CCGBankReader(new BufferedReader(new StringReader("\n" + tree + "\n"))).iterator();
		CCGNode root = it.next();
		assertFalse(it.hasNext());
		List<String> leaves = new ArrayList<String>();
		for (CCGTerminalNode t : root.collectTerminalNodes())
			leaves.add(t.word() + " " + t.modPOS() + " " + t.categoryToString());
		// Brackets in markup do not split fields: the "(" leaf keeps "(" as its word, -LRB- as its
		// tag and LRB as its category.
		assertEquals("[John NNP N, reads VBZ (S[dcl]\\NP)/NP, ( -LRB- LRB]", leaves.toString());
	}

	@Test
	public void malformedDerivationsThrow() {
		// The four inputs are an unclosed bracket, a node type X that is neither T nor L, a leaf
		// with too few fields, and an extra closing bracket after a complete leaf. Each one must
		// raise IOException.
		String[] bad = { "(<T S 0 2> (<L N NN NN dog N>)", "(<X N NN NN dog N>)", "(<L N NN dog>)",
				"(<L N NN NN dog N>) )" };
		for (String tree : bad) {
			try {
				CCGNode.getCCGNodeFromString(tree, null);
				fail(tree);
			} catch (IOException e) {
			}
		}
	}
}
