/*
 * Reads a sentence-viewer XML file into parallel lists, one per layer, so that index i of every
 * unmasked list refers to the i-th sentence element in document order. Call setMasks if needed,
 * then importFromFile, then the getters. Each sentence's token map is read first, whatever the
 * masks say, because both dependency layers attach it to their trees. A layer element missing from
 * a sentence adds null, which keeps the lists aligned.
 */
package edu.belriza.coli.io;

import edu.belriza.coli.ccg.CCGNode;
import edu.belriza.coli.syntax.ConstTree;
import edu.belriza.coli.viewer.DepTree;
import edu.belriza.coli.viewer.Edge;
import edu.belriza.coli.viewer.Token;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads one sentence-viewer XML file, as DAGSent2XML writes it:
 * <viewer><sentence> with a <wordlist> of <tok id pos head/>, and the layers <const> (a bracketed
 * tree), <dep> and <deepdep> (one "(head, dependent, label)" line per arc, -1 being the root),
 * <ccg> (one CCGbank AUTO derivation) and <lfg>. Every list holds one entry per sentence, null
 * where the sentence lacks the layer.
 */
public class XMLParseResultIO {

	/**
	 * Group 1 is the head, group 2 the dependent, and group 3 the label, which runs to the last
	 * ')': "(3, 5, nsubj)" gives 3, 5 and "nsubj".
	 */
	private static final Pattern ARC = Pattern.compile("\\(\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*,\\s*(.*)\\)");

	private String path;
	/**
	 * masks[k] true skips a layer: 0 tokens, 1 constituency, 2 dependency, 3 deep dependency, 4
	 * CCG, 5 LFG.
	 */
	private boolean[] masks = new boolean[6];

	private ArrayList<LinkedHashMap<Integer, Token>> tokenLists = new ArrayList<LinkedHashMap<Integer, Token>>();
	private ArrayList<ConstTree> constTreebank = new ArrayList<ConstTree>();
	private ArrayList<DepTree> depTreebank = new ArrayList<DepTree>();
	private ArrayList<DepTree> deepdepTreebank = new ArrayList<DepTree>();
	private ArrayList<CCGNode> CCGTreebank = new ArrayList<CCGNode>();
	private ArrayList<Element> LFGStructbank = new ArrayList<Element>();

	public XMLParseResultIO(String path) {
		this.path = path;
	}

	/**
	 * The array is stored by reference, not copied; importFromFile reads indices 0 to 5, so it
	 * needs at least six entries.
	 */
	public void setMasks(boolean[] masks) {
		this.masks = masks;
	}

	public void importFromFile() throws IOException, SAXException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		} catch (ParserConfigurationException e) {
			// Wrapping keeps the declared exceptions to IOException and SAXException.
			throw new SAXException(e);
		}
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		NodeList sentences = doc.getDocumentElement().getElementsByTagName("sentence");
		for (int i = 0; i < sentences.getLength(); i++) {
			Element sentence = (Element) sentences.item(i);
			// Read even when masks[0] is set, since readArcs needs the tokens.
			LinkedHashMap<Integer, Token> tokens = readTokens(child(sentence, "wordlist"));
			if (!masks[0])
				tokenLists.add(tokens);
			if (!masks[1]) {
				Element e = child(sentence, "const");
				constTreebank.add(e == null ? null : new ConstTree(e.getTextContent().trim()));
			}
			if (!masks[2])
				depTreebank.add(readArcs(child(sentence, "dep"), tokens));
			if (!masks[3])
				deepdepTreebank.add(readArcs(child(sentence, "deepdep"), tokens));
			if (!masks[4]) {
				Element e = child(sentence, "ccg");
				// A null header leaves each node's source null; a malformed derivation throws
				// IOException and stops the whole import.
				CCGTreebank.add(e == null ? null : CCGNode.getCCGNodeFromString(e.getTextContent().trim(), null));
			}
			if (!masks[5])
				LFGStructbank.add(child(sentence, "lfg"));
		}
	}

	/**
	 * The first child element with the given name, or null.
	 */
	private static Element child(Element parent, String name) {
		// Only direct children are searched, unlike getElementsByTagName.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
				return (Element) n;
		return null;
	}

	/**
	 * Every attribute of a <tok> is a property; "id" gives the id and "head" the word form.
	 */
	private static LinkedHashMap<Integer, Token> readTokens(Element wordlist) {
		// A sentence without a wordlist gets a null map, and its dependency trees then get an
		// empty token list.
		if (wordlist == null)
			return null;
		LinkedHashMap<Integer, Token> tokens = new LinkedHashMap<Integer, Token>();
		NodeList toks = wordlist.getElementsByTagName("tok");
		for (int i = 0; i < toks.getLength(); i++) {
			Element tok = (Element) toks.item(i);
			LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
			NamedNodeMap attrs = tok.getAttributes();
			for (int j = 0; j < attrs.getLength(); j++)
				properties.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
			// A missing id reads as "" and, like any non-integer, throws NumberFormatException.
			// With a duplicate id, the later token replaces the earlier one but keeps its
			// insertion position.
			int id = Integer.parseInt(tok.getAttribute("id").trim());
			tokens.put(id, new Token(id, tok.getAttribute("head"), properties));
		}
		return tokens;
	}

	private static DepTree readArcs(Element layer, LinkedHashMap<Integer, Token> tokens) throws SAXException {
		if (layer == null)
			return null;
		List<Edge> edges = new ArrayList<Edge>();
		// trim also removes a '\r' left by Windows line ends.
		for (String line : layer.getTextContent().split("\n")) {
			line = line.trim();
			if (line.length() == 0)
				continue;
			Matcher m = ARC.matcher(line);
			if (!m.matches())
				throw new SAXException("Bad arc line: " + line);
			// A number too large for an int throws NumberFormatException.
			edges.add(new Edge(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3)));
		}
		List<Token> tokenlist = new ArrayList<Token>();
		if (tokens != null)
			tokenlist.addAll(tokens.values());
		return new DepTree(tokenlist, edges);
	}

	/**
	 * The getters return the live lists, not copies.
	 */
	public ArrayList<LinkedHashMap<Integer, Token>> getTokenLists() {
		return tokenLists;
	}

	public ArrayList<ConstTree> getConstTreebank() {
		return constTreebank;
	}

	public ArrayList<DepTree> getDepTreebank() {
		return depTreebank;
	}

	public ArrayList<DepTree> getDeepdepTreebank() {
		return deepdepTreebank;
	}

	public ArrayList<CCGNode> getCCGTreebank() {
		return CCGTreebank;
	}

	public ArrayList<Element> getLFGStructbank() {
		return LFGStructbank;
	}
}
