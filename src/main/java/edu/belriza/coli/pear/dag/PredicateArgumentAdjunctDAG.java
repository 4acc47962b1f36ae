/*
 * Holds a labelled dependency graph over one sentence, with node 0 as an artificial root and words
 * at 1..sentLen, and builds it from PARG rows, Stanford-style dependency lines, CoNLL-style and
 * SDP column tables, or a DepTree. Every arc is stored on both endpoints, as an out-arc of the
 * head and an in-arc of the dependent, and once more in the rightArcs list of its smaller
 * endpoint. addArc, removeArc and setArcLabel therefore go through both endpoint lists so the
 * three views stay in step. Counting, crossing detection, the set exports used by the equality
 * checks, and reversal read only the rightArcs view. The graph also carries per-word supertags in
 * _types, coordination groups and a CCG tree.
 */
package edu.belriza.coli.pear.dag;

import edu.belriza.coli.ccg.CCGNode;
import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.viewer.DepTree;
import edu.belriza.coli.viewer.Edge;
import edu.belriza.coli.viewer.Token;

import fig.basic.DeepCloneable;
import fig.basic.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class defines the DAG used for predicate-argument-adjunct structure
 * recovery.
 */
public class PredicateArgumentAdjunctDAG implements DeepCloneable<PredicateArgumentAdjunctDAG> {

	/**
	 * Indicate the direction of an arc. LEFT for "pointing to left", and RIGHT
	 * for "pointing to right"
	 */
	public enum ArcDirection {
		LEFT, RIGHT;
	}

	/**
	 * One end of an arc as seen from a node: index is the node at the other end and label the arc
	 * label, which may be null. Ordering uses index alone, so the stable Collections.sort keeps
	 * arcs with equal index in insertion order, while equality also requires matching labels.
	 */
	public static class ArcInfo implements Comparable<ArcInfo>, DeepCloneable<ArcInfo> {
		public int index;
		public String label;

		public ArcInfo(int i) {
			index = i;
			label = null;
		}

		public ArcInfo(int i, String l) {
			index = i;
			label = l;
		}

		@Override
		public ArcInfo deepClone() {
			return new ArcInfo(index, label);
		}

		@Override
		public int compareTo(ArcInfo o) {
			if (this.index < o.index)
				return -1;
			if (this.index > o.index)
				return 1;
			return 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof ArcInfo))
				return false;
			ArcInfo other = (ArcInfo) obj;
			if(this.label==null && other.label!=null) return false;
			if (index == other.index && (label == null ? other.label == null : label.equals(other.label)))
				return true;
			return false;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("(index, label) = (").append(index).append(", ").append(label).append(")");
			return sb.toString();
		}
	}

	/**
	 * Arcs touching one node. inArcs holds parents, outArcs holds children, and rightArcs repeats
	 * each arc whose other end has a larger index (or, for an outgoing self-loop, the same index),
	 * tagged with its direction. Each arc therefore appears in the rightArcs of exactly one node,
	 * its smaller endpoint. All three lists are re-sorted by index after every insert, so get(0)
	 * always yields the smallest index.
	 */
	public static class PredicateArgumentAdjunctArcAdjacencyList
			implements Comparable<PredicateArgumentAdjunctArcAdjacencyList>, DeepCloneable<PredicateArgumentAdjunctArcAdjacencyList> {
		public int wordIndex;
		public List<RightArcInfo> rightArcs;
		public List<ArcInfo> inArcs, outArcs;
		

		/**
		 * Leaves wordIndex at 0 and all three lists null, so they must be assigned before any
		 * other method is used.
		 */
		PredicateArgumentAdjunctArcAdjacencyList() {
		}

		PredicateArgumentAdjunctArcAdjacencyList(int wi) {
			this.wordIndex = wi;
			rightArcs = new ArrayList<RightArcInfo>();
			inArcs = new ArrayList<ArcInfo>();
			outArcs = new ArrayList<ArcInfo>();
		}

		/**
		 * The arc enters rightArcs as LEFT only when the parent lies to the right; otherwise the
		 * parent's own rightArcs holds it. Duplicates are not checked, so adding the same arc
		 * twice stores it twice.
		 */
		void addInArc(int fromIndex, String label) {
			ArcInfo ai = new ArcInfo(fromIndex, label);
			inArcs.add(ai);
			// ArcDirection.LEFT means fromIndex (larger) --> currentIndex
			if (fromIndex > wordIndex) {
				RightArcInfo rai = new RightArcInfo(fromIndex, ArcDirection.LEFT, label);
				rightArcs.add(rai);
			}
			this.sortArcs();
		}

		/**
		 * Relabels only the first in-arc from fromIndex and, when that parent lies to the right,
		 * its LEFT mirror; an absent arc leaves everything unchanged.
		 */
		public void setInArcLabel(int fromIndex, String label) {
			for (ArcInfo ai : inArcs) {
				if (ai.index == fromIndex) {
					ai.label = label;
					break;
				}
			}
			if (fromIndex > wordIndex) {
				for (RightArcInfo rai : rightArcs) {
					if (rai.rightIndex == fromIndex && rai.direction == ArcDirection.LEFT) {
						rai.label = label;
						return;
					}
				}
			}
		}

		/**
		 * Uses >= where addInArc uses >, so a self-loop is recorded once, as RIGHT, in this node's
		 * rightArcs and never as LEFT.
		 */
		void addOutArc(int toIndex, String label) {
			ArcInfo ai = new ArcInfo(toIndex, label);
			outArcs.add(ai);
			// ArcDirection.RIGHT means currentIndex --> toIndex (larger)
			if (toIndex >= wordIndex) {
				RightArcInfo rai = new RightArcInfo(toIndex, ArcDirection.RIGHT, label);
				rightArcs.add(rai);
			}
			this.sortArcs();
		}

		public void setOutArcLabel(int toIndex, String label) {
			for (ArcInfo ai : outArcs) {
				if (ai.index == toIndex) {
					ai.label = label;
					break;
				}
			}
			if (toIndex >= wordIndex) {
				for (RightArcInfo rai : rightArcs) {
					if (rai.rightIndex == toIndex && rai.direction == ArcDirection.RIGHT) {
						rai.label = label;
						break;
					}
				}
			}
		}

		/**
		 * Removes only the first matching child entry and its RIGHT mirror; a missing arc changes
		 * nothing. removeArc pairs this with removeInArc on the other endpoint.
		 */
		public void removeOutArc(int toIndex) {
			for (int i = 0; i < outArcs.size(); i++) {
				ArcInfo ai = outArcs.get(i);
				if (ai.index == toIndex) {
					outArcs.remove(i);
					break;
				}
			}
			if (toIndex >= wordIndex) {
				for (int i = 0; i < rightArcs.size(); i++) {
					RightArcInfo rai = rightArcs.get(i);
					if (rai.rightIndex == toIndex && rai.direction == ArcDirection.RIGHT) {
						rightArcs.remove(i);
						break;
					}
				}
			}
		}

		/**
		 * Mirror of removeOutArc for a parent: removes the first match and, if the parent lies to
		 * the right, its LEFT entry.
		 */
		public void removeInArc(int fromIndex) {
			for (int i = 0; i < inArcs.size(); i++) {
				ArcInfo ai = inArcs.get(i);
				if (ai.index == fromIndex) {
					inArcs.remove(i);
					break;
				}
			}
			if (fromIndex > wordIndex) {
				for (int i = 0; i < rightArcs.size(); i++) {
					RightArcInfo rai = rightArcs.get(i);
					if (rai.rightIndex == fromIndex && rai.direction == ArcDirection.LEFT) {
						rightArcs.remove(i);
						break;
					}
				}
			}
		}

		/**
		 * These getters return the live lists, so editing them directly bypasses the mirroring
		 * that the add and remove methods maintain.
		 */
		public List<RightArcInfo> getRightArcs() {
			return rightArcs;
		}

		public List<ArcInfo> getInArcs() {
			return inArcs;
		}

		public List<ArcInfo> getOutArcs() {
			return outArcs;
		}

		public void sortArcs() {
			Collections.sort(rightArcs);
			Collections.sort(inArcs);
			Collections.sort(outArcs);
		}

		/**
		 * Compares rightArcs lexicographically by right endpoint only, ignoring direction and
		 * label; when one list is a prefix of the other, the shorter sorts first. Example: right
		 * ends [3,5] against [3,6] gives -1 at the second entry, and [3] against [3,5] also gives
		 * -1.
		 */
		@Override
		public int compareTo(PredicateArgumentAdjunctArcAdjacencyList o) {
			Iterator<RightArcInfo> it1 = rightArcs.iterator();
			Iterator<RightArcInfo> it2 = o.rightArcs.iterator();
			while (it1.hasNext() && it2.hasNext()) {
				RightArcInfo a1 = it1.next();
				RightArcInfo a2 = it2.next();
				if (a1.compareTo(a2) != 0)
					return a1.compareTo(a2);
			}
			if (it1.hasNext())
				return 1;
			if (it2.hasNext())
				return -1;
			return 0;
		}

		@Override
		public PredicateArgumentAdjunctArcAdjacencyList deepClone() {
			// The constructor's fresh lists are replaced by element-wise copies, so no ArcInfo or
			// RightArcInfo object is shared with the source.
			PredicateArgumentAdjunctArcAdjacencyList copy = new PredicateArgumentAdjunctArcAdjacencyList(this.wordIndex);
			copy.rightArcs = new ArrayList<RightArcInfo>();
			for (RightArcInfo rai : this.rightArcs) {
				copy.rightArcs.add(rai.deepClone());
			}
			copy.outArcs = new ArrayList<ArcInfo>();
			for (ArcInfo ai : this.outArcs) {
				copy.outArcs.add(ai.deepClone());
			}

			copy.inArcs = new ArrayList<ArcInfo>();
			for (ArcInfo ai : this.inArcs) {
				copy.inArcs.add(ai.deepClone());
			}
			return copy;
		}

		/**
		 * Checks only in and out arcs, because every rightArcs entry is also one of them.
		 */
		public boolean isEmpty() {
			if (this.inArcs.isEmpty() && this.outArcs.isEmpty())
				return true;
			return false;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			for (RightArcInfo rai : rightArcs) {
				sb.append(rai.toString()).append(" ");
			}
			return sb.toString();
		}

		public boolean containsOutArc(int toIndex) {
			for (ArcInfo ai : this.outArcs) {
				if (ai.index == toIndex) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns the first matching child's label, so null means either no such arc or an arc
		 * with a null label.
		 */
		public String getOutArcLabel(int toIndex) {
			for (ArcInfo ai : this.outArcs) {
				if (ai.index == toIndex) {
					return ai.label;
				}
			}
			return null;
		}

		/**
		 * Lists are compared in order and wordIndex is ignored; because inserts keep the lists
		 * sorted, only equal-index arcs added in different orders can make equal graphs compare
		 * unequal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof PredicateArgumentAdjunctArcAdjacencyList))
				return false;
			PredicateArgumentAdjunctArcAdjacencyList other = (PredicateArgumentAdjunctArcAdjacencyList) obj;
			if (this.rightArcs.equals(other.rightArcs) && this.inArcs.equals(other.inArcs)
					&& this.outArcs.equals(other.outArcs))
				return true;
			return false;
		}
	}

	/**
	 * An arc seen from its left endpoint: rightIndex is the right endpoint, and direction is RIGHT
	 * when the arc points to it and LEFT when it comes from it. Ordering uses rightIndex alone.
	 */
	public static class RightArcInfo implements Comparable<RightArcInfo>, DeepCloneable<RightArcInfo> {
		public int rightIndex;
		public ArcDirection direction;
		public String label;

		public RightArcInfo(int ri, ArcDirection ad) {
			rightIndex = ri;
			direction = ad;
			label = null;
		}

		public RightArcInfo(int ri, ArcDirection ad, String l) {
			rightIndex = ri;
			direction = ad;
			label = l;
		}

		@Override
		public int compareTo(RightArcInfo o) {
			if (this.rightIndex < o.rightIndex)
				return -1;
			if (this.rightIndex > o.rightIndex)
				return 1;
			return 0;
		}

		@Override
		public RightArcInfo deepClone() {
			return new RightArcInfo(rightIndex, direction, label);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("<").append(rightIndex).append(" : ").append(direction).append(" : ").append(label).append(">");
			return sb.toString();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof RightArcInfo))
				return false;
			RightArcInfo other = (RightArcInfo) obj;
			if(this.label==null && other.label!=null) return false;
			if (rightIndex == other.rightIndex && direction == other.direction
					&& (label == null ? other.label == null : label.equals(other.label)))
				return true;
			return false;
		}
	}

	/**
	 * Mutable static settings shared by every instance: -1 means buildDagFromCONLL08 reads no
	 * supertags; any other value names the column to read them from.
	 */
	public static int CONLL08_TYPE_COL = -1;
	/**
	 * When true, buildDagFromPARG adds one to the length read from the PARG header row.
	 */
	public static boolean PARG_SENT_LEN_PLUS_ONE = true;

	/**
	 * Number of word nodes; the adjacency array holds sentLen+1 entries, with index 0 as the
	 * artificial root.
	 */
	public int sentLen;
	public PredicateArgumentAdjunctArcAdjacencyList[] arcAdjacencyLists;

	/**
	 * Column indices into the column-major tables the builders take, where conll[column][token] is
	 * one cell.
	 */
	public static final int CONLL06_HEAD_COL = 6;
	public static final int CONLL06_LABEL_COL = 7;

	public static final int MALT_HEAD_COL = 2;
	public static final int MALT_LABEL_COL = 3;

	public static final int CONLL08_TREE_HEAD_COL = 8;
	public static final int CONLL08_TREE_LABEL_COL = 9;
	public static final int CONLL08_DAG_HEAD_COL = 10;

	private List<List<Integer>> _coordinationGroups;// for coordination recover
													// use
	public static final String ROOT_TYPE = "#ROOT_TYPE#";
	public List<String> _types;// supertags; index 0 holds ROOT_TYPE
	/**
	 * Only stored and returned; neither deepClone nor reverse carries it over.
	 */
	private CCGNode _ccgTree;

	public PredicateArgumentAdjunctDAG(int sentenceLength) {
		this.sentLen = sentenceLength;

		// store sentenceLength+1 nodes
		this.arcAdjacencyLists = new PredicateArgumentAdjunctArcAdjacencyList[sentenceLength + 1];
		for (int i = 0; i <= sentenceLength; i++) {
			this.arcAdjacencyLists[i] = new PredicateArgumentAdjunctArcAdjacencyList(i);
		}
		// Starts with just ROOT_TYPE, so isTyped is false until setTypes or a type column adds
		// supertags.
		_types = new ArrayList<String>(sentenceLength + 1);
		_types.add(ROOT_TYPE);
	}

	public static PredicateArgumentAdjunctDAG buildDagFromPARG(String[][] CCGPARG) {
		// Row 0 is a header whose last field gives the length; each later row holds two 0-based
		// word indices in columns 0 and 1 and a label in column 3.
		int sentLen = Integer.parseInt(CCGPARG[0][CCGPARG[0].length - 1]);
		if (PARG_SENT_LEN_PLUS_ONE) {
			sentLen++;
		}
		PredicateArgumentAdjunctDAG dag = new PredicateArgumentAdjunctDAG(sentLen);
		for (int i = 1; i < CCGPARG.length; i++) {
			int from = Integer.parseInt(CCGPARG[i][0]);
			int to = Integer.parseInt(CCGPARG[i][1]);
			// Both indices shift by one past the root, and the arc runs from the column-1 word to
			// the column-0 word: a row with fields 3, 1, x, lab adds arc 2 -> 4 labelled lab. No
			// root arcs are added.
			dag.addArc(to + 1, from + 1, CCGPARG[i][3]); 
		}
		return dag;
	}

	public static PredicateArgumentAdjunctDAG buildDagFromStanfordPARG(String[] parg, int len) {
		// Each line should look like label(word-3, word-5), optionally with primes after the
		// numbers; the numbers are used as node indices without shifting, the first being the
		// head.
		PredicateArgumentAdjunctDAG dag = new PredicateArgumentAdjunctDAG(len);
		for (String line : parg) {
			Pattern p = Pattern.compile("(.+)\\(.+-(\\d+)'*, .+-(\\d+)'*\\)");
			Matcher m = p.matcher(line);
			// The result of find is not checked, so a line the pattern does not match makes group
			// throw IllegalStateException.
			m.find();
			String label = m.group(1);
			int from = Integer.parseInt(m.group(2));
			int to = Integer.parseInt(m.group(3));
			// Self-loops are dropped. A repeated head/dependent pair merges labels instead of
			// adding a second arc: existing nsubj plus new dobj becomes nsubj:dobj, and a label
			// already contained as a substring is not appended again.
			if (from != to && !dag.containsArc(from, to))
				dag.addArc(from, to, label);
			else if (from != to) {// already has such an arc
				String oldLabel = dag.getArcLabel(from, to);
				if (!oldLabel.contains(label)) {
					label = oldLabel + ":" + label;
					dag.setArcLabel(from, to, label);
				}
			}
		}
		return dag;
	}

	/**
	 * Build a tree {@link PredicateArgumentAdjunctDAG} from a CONLL06 format
	 * dependency parse result
	 */
	public static PredicateArgumentAdjunctDAG buildTreeFromCONLL06(String[][] conll) {
		return buildTreeFromCONLL(conll, CONLL06_HEAD_COL, CONLL06_LABEL_COL);
	}

	public static PredicateArgumentAdjunctDAG buildTreeFromMALT(String[][] conll) {
		return buildTreeFromCONLL(conll, MALT_HEAD_COL, MALT_LABEL_COL);
	}

	public static PredicateArgumentAdjunctDAG buildTreeFromCONLL08(String[][] conll) {
		return buildTreeFromCONLL(conll, CONLL08_TREE_HEAD_COL, CONLL08_TREE_LABEL_COL);
	}

	/**
	 * Build a tree {@link PredicateArgumentAdjunctDAG} from a CONLL format
	 * dependency parse result consisting of multiple columns
	 */
	public static PredicateArgumentAdjunctDAG buildTreeFromCONLL(String[][] conll, int headCol, int labelCol) {
		// Picks whole columns, so heads[t] and labs[t] describe token t, that is node t+1.
		String[] heads = conll[headCol];
		String[] labs = conll[labelCol];
		return buildTreeFromHeadsAndLabels(heads, labs);
	}

	public static PredicateArgumentAdjunctDAG buildTreeFromHeadsAndLabels(String[] heads, String[] labs) {
		// process heads for "_"
		int[] headInts = new int[heads.length];
		for (int i = 0; i < heads.length; i++) {
			// A head of "_" becomes -1, which makes the int overload skip that token and leave it
			// without a parent.
			if ("_".equals(heads[i])) {
				headInts[i] = -1;
			} else {
				headInts[i] = Integer.parseInt(heads[i]);
			}
		}

		return buildTreeFromHeadsAndLabels(headInts, labs);
	}

	/**
	 * heads[i] is the head node of word i+1, with 0 meaning the root, and the sentence length is
	 * heads.length. Example: heads {2, 0} adds arcs 2 -> 1 and 0 -> 2.
	 */
	public static PredicateArgumentAdjunctDAG buildTreeFromHeadsAndLabels(int[] heads, String[] labs) {
		PredicateArgumentAdjunctDAG dag = new PredicateArgumentAdjunctDAG(heads.length);

		/*
		 * when labels are not specified, the edges get null labels
		 */
		if (labs == null) {
			// A null labels array is replaced by one full of nulls, so every arc gets a null
			// label.
			labs = new String[heads.length];
		}

		for (int i = 0; i < heads.length; i++) {
			if (heads[i] != -1) {
				dag.addArc(heads[i], i + 1, labs[i]);
			}
		}

		return dag;
	}

	public static PredicateArgumentAdjunctDAG buildDagFromCONLL08(String[][] conll) {
		// Null or empty input yields null; a table too narrow to have the predicate column yields
		// a graph with no arcs, sized by column 0.
		if (conll == null || conll.length == 0)
			return null;

		if (conll.length <= CONLL08_DAG_HEAD_COL)
			return new PredicateArgumentAdjunctDAG(conll[0].length);

		String[] heads = conll[CONLL08_DAG_HEAD_COL];
		PredicateArgumentAdjunctDAG dag = new PredicateArgumentAdjunctDAG(heads.length);
		if (CONLL08_TYPE_COL != -1) {
			for (String type : conll[CONLL08_TYPE_COL]) {
				if (!type.equals("_")) {
					// Column 7 keeps the part before the first underscore, and when the type
					// column is the predicate column itself the last dot-separated piece is kept;
					// "_" cells are appended unchanged so positions stay aligned with word
					// indices.
					if (CONLL08_TYPE_COL == 7)
						dag._types.add(type.split("_")[0]);
					else if (CONLL08_TYPE_COL == CONLL08_DAG_HEAD_COL) {
						String[] types = type.split("\\.");
						dag._types.add(types[types.length - 1]);
					}
				} else {
					dag._types.add(type);
				}
			}
		}

		// Each token marked in column 10 owns the next argument column, starting at 11, in token
		// order: if 0-based tokens 2 and 5 are marked, column 11 gives arcs from node 3 and column
		// 12 gives arcs from node 6. Each non-"_" cell j in that column adds an arc to node j+1
		// labelled with the cell.
		int depColumn = CONLL08_DAG_HEAD_COL + 1;
		for (int i = 0; i < heads.length; i++) {
			if (!"_".equals(heads[i])) {
				String[] deps = conll[depColumn];
				for (int j = 0; j < deps.length; j++) {
					if (!"_".equals(deps[j])) {
						dag.addArc(i + 1, j + 1, deps[j]);
					}
				}
				depColumn++;
			}
		}

		return dag;
	}

	/**
	 * Build the Dag of the original input SDP file
	 */
	public static PredicateArgumentAdjunctDAG buildDAGFromSDP(String[][] sdp, DAGSentenceReader.SDPFormat sdpFormat) {
		if (sdp == null || sdp.length == 0)
			return null;

		// Fewer than six columns means there is no predicate column, so a graph with no arcs is
		// returned.
		if (sdp.length <= 5)
			return new PredicateArgumentAdjunctDAG(sdp[0].length);

		String[] heads = sdp[5];
		PredicateArgumentAdjunctDAG dag = new PredicateArgumentAdjunctDAG(heads.length);

		// Argument columns start at 6, or at 7 in SDP15, and are consumed one per "+" predicate in
		// token order, as in the CoNLL-08 reader.
		int depColumn = 6;
		if (sdpFormat == DAGSentenceReader.SDPFormat.SDP15) {
			depColumn = 7;
		}

		for (int i = 0; i < heads.length; i++) {
			if ("+".equals(heads[i])) {
				String[] deps = sdp[depColumn];
				for (int j = 0; j < deps.length; j++) {
					if (!"_".equals(deps[j])) {
						dag.addArc(i + 1, j + 1, deps[j]);
					}
				}
				depColumn++;
			}
		}

		// add label to ROOT nodes
		for (int i = 0; i < heads.length; i++) {
			// A "+" in column 4 marks a top node, which gets an arc from root 0 labelled ROOT.
			if ("+".equals(sdp[4][i])) {
				dag.addArc(0, i + 1, "ROOT");
			}
		}
		return dag;
	}

	/**
	 * Build a PredicateArgumentAdjunctDAG by the given DepTree instance.
	 */
	public static PredicateArgumentAdjunctDAG builDagFromDepTree(DepTree depTree) {
		// Edge endpoints are shifted up by one; the length is one less than the token count when
		// the tree reports a root token.
		List<Token> tokens = depTree.getTokenlist();
		PredicateArgumentAdjunctDAG dag = null;
		// whether need to add an artifical root
		if (depTree.hasRoot()) {
			dag = new PredicateArgumentAdjunctDAG(tokens.size() - 1);
		} else {
			dag = new PredicateArgumentAdjunctDAG(tokens.size());
		}

		for (Edge e : depTree.getEdgelist()) {
			dag.addArc(e.getStart() + 1, e.getEnd() + 1, e.getLabel());
		}

		return dag;
	}

	/**
	 * Writes the arc on both endpoints; indices must lie in 0..sentLen, or the array access
	 * throws. Nothing prevents duplicates, so callers that need unique arcs check containsArc
	 * first, as the Stanford reader does.
	 */
	public void addArc(int from, int to, String label) {
		this.arcAdjacencyLists[from].addOutArc(to, label);
		this.arcAdjacencyLists[to].addInArc(from, label);
	}

	/**
	 * Removing an absent arc is a no-op on both sides.
	 */
	public void removeArc(int from, int to) {
		this.arcAdjacencyLists[from].removeOutArc(to);
		this.arcAdjacencyLists[to].removeInArc(from);
	}

	public void setArcLabel(int from, int to, String label) {
		this.arcAdjacencyLists[from].setOutArcLabel(to, label);
		this.arcAdjacencyLists[to].setInArcLabel(from, label);
	}

	/**
	 * Returns the arc to the nearest node on the right, since rightArcs is kept sorted; throws
	 * IndexOutOfBoundsException when the node has none.
	 */
	public RightArcInfo getOneRightArc(int wordIndex) {
		return this.arcAdjacencyLists[wordIndex].rightArcs.get(0);
	}

	public void removeOneRightArc(int wordIndex) {
		// The direction decides which end is the head: LEFT means the right node is the head, so
		// the arc is removed as rightIndex -> wordIndex.
		RightArcInfo rai = this.arcAdjacencyLists[wordIndex].rightArcs.get(0);
		if (rai.direction == ArcDirection.LEFT) {
			this.removeArc(rai.rightIndex, wordIndex);
		} else {
			this.removeArc(wordIndex, rai.rightIndex);
		}
	}

	/**
	 * Uses RightArcInfo's convention, with from as the left node: LEFT adds the arc to -> from,
	 * and RIGHT adds from -> to.
	 */
	public void addRightArc(int from, int to, ArcDirection direction, String label) {
		if (direction == ArcDirection.LEFT) {
			addArc(to, from, label);
		} else {
			addArc(from, to, label);
		}
	}

	/**
	 * True when every unlabelled arc of pred exists here; labels are ignored, and an empty pred
	 * gives true.
	 */
	public boolean ContainsSubgraphUnlab(PredicateArgumentAdjunctDAG pred) {
		Set<Pair<Integer, Integer>> predPairs = pred.toUnlabeledPairs();
		for (Pair<Integer, Integer> arc : predPairs) {
			if (!this.containsArc(arc.getFirst(), arc.getSecond()))
				return false;
		}
		return true;
	}

	/**
	 * Removes gold's arcs ignoring labels; arcs missing here are skipped by the remove loops, but
	 * gold's indices must still fit this graph's array.
	 */
	public void minusGraphUnlab(PredicateArgumentAdjunctDAG gold) {
		Set<Pair<Integer, Integer>> goldPairs = gold.toUnlabeledPairs();
		for (Pair<Integer, Integer> arc : goldPairs) {
			this.removeArc(arc.getFirst(), arc.getSecond());
		}
	}

	public boolean containsArc(int from, int to) {
		// Negative indices or a head beyond the array give false; an out-of-range dependent simply
		// finds no matching out-arc.
		if (from < 0 || to < 0 || from >= this.arcAdjacencyLists.length)
			return false;
		return this.arcAdjacencyLists[from].containsOutArc(to);
	}

	public String getArcLabel(int from, int to) {
		return this.arcAdjacencyLists[from].getOutArcLabel(to);
	}

	public int sentenceLength() {
		// return the sentence length without adding an artificial root
		return this.sentLen;
	}

	public List<ArcInfo> getParents(int wordIndex) {
		return this.arcAdjacencyLists[wordIndex].getInArcs();
	}

	/**
	 * Returns the parent with the smallest index, because inArcs is kept sorted, or null when
	 * there is none.
	 */
	public ArcInfo getOneParent(int wordIndex) {
		if (this.arcAdjacencyLists[wordIndex].getInArcs().isEmpty())
			return null;
		return this.arcAdjacencyLists[wordIndex].getInArcs().get(0);
	}

	public List<ArcInfo> getChildren(int wordIndex) {
		return this.arcAdjacencyLists[wordIndex].getOutArcs();
	}

	public PredicateArgumentAdjunctArcAdjacencyList[] getAdjacencyLists() {
		return this.arcAdjacencyLists;
	}

	public PredicateArgumentAdjunctArcAdjacencyList[] getDeepCloneOfAdjacencyLists() {
		PredicateArgumentAdjunctArcAdjacencyList[] copiedArray = new PredicateArgumentAdjunctArcAdjacencyList[this.arcAdjacencyLists.length];
		for (int i = 0; i < copiedArray.length; i++) {
			copiedArray[i] = this.arcAdjacencyLists[i].deepClone();
		}
		return copiedArray;
	}

	/**
	 * Each arc is counted once through its smaller endpoint; arcs added twice count twice.
	 */
	public int arcCount() {
		int arcCount = 0;
		for (int i = 0; i < this.arcAdjacencyLists.length; i++) {
			PredicateArgumentAdjunctArcAdjacencyList arcList = this.arcAdjacencyLists[i];
			arcCount += arcList.rightArcs.size();
		}
		return arcCount;
	}

	/**
	 * Counts pairs of arcs with spans i < k < j < l: for each arc (i, j) it scans the nodes
	 * strictly inside and counts their arcs reaching past j. Example: arcs 1-3 and 2-4 give 1,
	 * found from node 2 inside 1-3; arcs sharing an endpoint never count.
	 */
	public int crossingArcPairCount() {
		int crossArcPairCount = 0;
		for (int i = 0; i < this.arcAdjacencyLists.length; i++) {
			PredicateArgumentAdjunctArcAdjacencyList arcList = this.arcAdjacencyLists[i];
			for (RightArcInfo arc : arcList.getRightArcs()) {
				int j = arc.rightIndex;
				for (int k = i + 1; k < j; k++) {
					PredicateArgumentAdjunctArcAdjacencyList arcListk = this.arcAdjacencyLists[k];
					for (RightArcInfo arc2 : arcListk.getRightArcs()) {
						if (arc2.rightIndex > j) {
							crossArcPairCount++;
						}
					}
				}
			}
		}
		return crossArcPairCount;
	}

	public Set<Pair<Integer, Integer>> toUnlabeledPairs() {
		return toUnlabeledPairs(false);
	}

	/**
	 * Yields head/dependent pairs whatever the stored direction. Starting at 1 drops every arc
	 * touching root 0, since 0 is always the smaller endpoint and such arcs sit in list 0. The set
	 * collapses duplicate arcs.
	 */
	public Set<Pair<Integer, Integer>> toUnlabeledPairs(boolean excludeRoot) {
		Set<Pair<Integer, Integer>> pairs = new HashSet<Pair<Integer, Integer>>();
		int start = excludeRoot ? 1 : 0;
		for (int i = start; i < this.arcAdjacencyLists.length; i++) {
			PredicateArgumentAdjunctArcAdjacencyList arcList = this.arcAdjacencyLists[i];
			for (RightArcInfo arc : arcList.getRightArcs()) {
				if (arc.direction == ArcDirection.LEFT) {
					pairs.add(new Pair<Integer, Integer>(arc.rightIndex, i));
				} else {
					pairs.add(new Pair<Integer, Integer>(i, arc.rightIndex));
				}
			}
		}
		return pairs;
	}

	public Set<Pair<Pair<Integer, Integer>, String>> toLabeledPairs() {
		return toLabeledPairs(false);
	}

	/**
	 * Same walk as the unlabelled version; duplicates collapse only when their labels also match.
	 */
	public Set<Pair<Pair<Integer, Integer>, String>> toLabeledPairs(boolean excludeRoot) {
		Set<Pair<Pair<Integer, Integer>, String>> pairs = new HashSet<Pair<Pair<Integer, Integer>, String>>();
		int start = excludeRoot ? 1 : 0;
		for (int i = start; i < this.arcAdjacencyLists.length; i++) {
			PredicateArgumentAdjunctArcAdjacencyList arcList = this.arcAdjacencyLists[i];
			for (RightArcInfo arc : arcList.getRightArcs()) {
				if (arc.direction == ArcDirection.LEFT) {
					pairs.add(new Pair<Pair<Integer, Integer>, String>(new Pair<Integer, Integer>(arc.rightIndex, i),
							arc.label));
				} else {
					pairs.add(new Pair<Pair<Integer, Integer>, String>(new Pair<Integer, Integer>(i, arc.rightIndex),
							arc.label));
				}
			}
		}
		return pairs;
	}
	
	// include supertag
	public Set<Pair<Pair<Pair<Integer, Integer>, String>, String>> toTypedPairs() {
		return toTypedPairs(false);
	}
	
	public Set<Pair<Pair<Pair<Integer, Integer>, String>, String>> toTypedPairs(boolean excludeRoot) {
		// Returns null when untyped. Each entry carries the head node's supertag, or null when
		// _types is shorter than the head index.
		if(!this.isTyped()) return null;
		
		Set<Pair<Pair<Pair<Integer, Integer>, String>, String>> pairs = new HashSet<Pair<Pair<Pair<Integer, Integer>, String>, String>>();
		int start = excludeRoot ? 1 : 0;
		for (int i = start; i < this.arcAdjacencyLists.length; i++) {
			PredicateArgumentAdjunctArcAdjacencyList arcList = this.arcAdjacencyLists[i];
			for (RightArcInfo arc : arcList.getRightArcs()) {
				String type;
				if (arc.direction == ArcDirection.LEFT) {
					type = this._types.size()>arc.rightIndex? this._types.get(arc.rightIndex):null;
					pairs.add(new Pair<Pair<Pair<Integer, Integer>, String>, String>(new Pair<Pair<Integer, Integer>, String>(
							new Pair<Integer, Integer>(arc.rightIndex, i), arc.label), type));                     
				} else {
					type = this._types.size()>i? this._types.get(i):null;
					pairs.add(new Pair<Pair<Pair<Integer, Integer>, String>, String>(new Pair<Pair<Integer, Integer>, String>(
							new Pair<Integer, Integer>(i, arc.rightIndex), arc.label), type));      
				}
			}
		}
		return pairs;
	}

	/**
	 * Scanning rightArcs is enough, since it lists each arc once.
	 */
	public boolean isEmpty() {
		for (int i = 0; i < this.arcAdjacencyLists.length; i++) {
			if (!this.arcAdjacencyLists[i].rightArcs.isEmpty()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Any size other than one, i.e. more than just ROOT_TYPE, counts as typed.
	 */
	public boolean isTyped() {
		return this._types.size()!=1;
	}

	
	public List<String> getTypes(){
		return _types;
	}
	
	/**
	 * types[k-1] becomes the supertag of word k, with ROOT_TYPE re-added at index 0.
	 */
	public void setTypes(String[] types) {
		_types = new ArrayList<String>(sentLen+1);
		_types.add(ROOT_TYPE);
		for(String type: types){
			_types.add(type);
		}
	}

	/**
	 * Two dags are identical iff they have consistent structure and type
	 * information.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PredicateArgumentAdjunctDAG))
			return false;
		PredicateArgumentAdjunctDAG other = (PredicateArgumentAdjunctDAG) obj;
		// Arcs are compared as labelled sets, so their order and duplicates don't matter, while
		// the supertag lists must match position by position.
		if (this.sentLen != other.sentLen)
			return false;
		if (this.toLabeledPairs().equals(other.toLabeledPairs()) && this._types.equals(other._types))
			return true;
		return false;
	}
	
	public boolean equalsUntype(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PredicateArgumentAdjunctDAG))
			return false;
		PredicateArgumentAdjunctDAG other = (PredicateArgumentAdjunctDAG) obj;
		if (this.sentLen != other.sentLen)
			return false;
		// Same as equals without the supertag check.
		if (this.toLabeledPairs().equals(other.toLabeledPairs()))
			return true;
		return false;
	}
	
	/**
	 * Only consider the structure information
	 */
	public boolean equalsUnlabel(PredicateArgumentAdjunctDAG other) {
		if (this == other)
			return true;
		if (this.sentLen != other.sentLen)
			return false;
		// Compares only head/dependent pairs, ignoring both labels and supertags.
		if (this.toUnlabeledPairs().equals(other.toUnlabeledPairs()))
			return true;
		return false;
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.arcAdjacencyLists.length; i++) {
			sb.append("Arc adjency list ").append(i).append(": \n").append(this.arcAdjacencyLists[i].toString())
					.append("\n");
		}

		return sb.toString();
	}

	public String toArcString() {
		StringBuffer sb = new StringBuffer();
		// Prints each arc as head--label->dependent, grouped by dependent from 0 to sentLen.
		for (int toi = 0; toi <= this.sentLen; toi++) {
			for (ArcInfo ai : this.getParents(toi)) {
				sb.append(ai.index).append("--").append(ai.label).append("->").append(toi).append("; ");
			}
		}
		return sb.toString();
	}

	@Override
	public PredicateArgumentAdjunctDAG deepClone() {
		PredicateArgumentAdjunctDAG copy = new PredicateArgumentAdjunctDAG(this.sentLen);
		// The constructor's fresh lists are replaced by copies; supertags and coordination groups
		// are copied element by element, while the CCG tree stays null in the copy.
		copy.arcAdjacencyLists = getDeepCloneOfAdjacencyLists();
		List<String> types = new ArrayList<String>();
		for(String type: _types){
			types.add(type);
		}
		copy._types = types;
		if(_coordinationGroups!=null){
			List<List<Integer>> groups = new ArrayList<List<Integer>>();
			for(List<Integer> group: _coordinationGroups){
				List<Integer> groupCopy = new ArrayList<Integer>();
				for(int i: group ){
					groupCopy.add(i);
				}
				groups.add(groupCopy);
			}
			copy._coordinationGroups = groups;
		}
		return copy;
	}

	/**
	 * Breadth-first search that follows arcs in both directions and returns the sorted nodes
	 * reachable from the start, the start included. Nodes may be queued more than once but are
	 * skipped once visited. Example: with arcs 0->2 and 3->2, starting from 3 gives [0, 2, 3].
	 */
	public List<Integer> getNodesConnectedTo(int connectedToIndex) {
		List<Integer> connectedNodes = new ArrayList<Integer>();
		Queue<Integer> toBeTraversed = new LinkedList<Integer>();
		toBeTraversed.add(connectedToIndex);
		boolean[] isconnected = new boolean[this.sentLen + 1];
		while (!toBeTraversed.isEmpty()) {
			int curNode = toBeTraversed.poll();
			if (isconnected[curNode])
				continue;
			isconnected[curNode] = true;
			connectedNodes.add(curNode);
			for (ArcInfo ai : this.arcAdjacencyLists[curNode].getInArcs()) {
				toBeTraversed.add(ai.index);
			}
			for (ArcInfo ai : this.arcAdjacencyLists[curNode].getOutArcs()) {
				toBeTraversed.add(ai.index);
			}
		}
		Collections.sort(connectedNodes);
		return connectedNodes;
	}

	public List<List<Integer>> getCoordinateGroups() {
		return _coordinationGroups;
	}

	public String getSupertagOfKthWord(int k) {
		// Out-of-range positions get sentinel tags: with sentLen 5, k = -1 gives #BOST#, k = 6
		// gives #EOST#, and k = 0 gives ROOT_TYPE.
		if (k < 0)
			return "#BOST#";
		if (k > this.sentLen)
			return "#EOST#";
		// A position inside the sentence but beyond the stored supertags, as in an untyped graph,
		// gives null.
		if(k>=_types.size() && k<=this.sentLen) return null;
		return this._types.get(k);
	}

	/**
	 * Stores the given list itself; only deepClone makes separate copies of the nested lists.
	 */
	public void setGroups(List<List<Integer>> groups) {
		_coordinationGroups = groups;
	}

	public void setCCGTree(CCGNode ccgNode) {
		this._ccgTree = ccgNode;
	}
	
	public CCGNode getCCGTree(){
		return this._ccgTree;
	}
	
	/**
	 * Mirrors word positions, with i mapped to sentLen-i+1 while root 0 stays at 0, keeping each
	 * arc's head and dependent roles. With sentLen 5, arc 2->4 becomes 4->2 and 0->3 stays 0->3.
	 */
	public PredicateArgumentAdjunctDAG reverse(){
		PredicateArgumentAdjunctDAG reversed = new PredicateArgumentAdjunctDAG(this.sentLen);
		// Root arcs are handled apart so that node 0 is not mapped to sentLen+1.
		for(RightArcInfo arc: this.arcAdjacencyLists[0].getRightArcs()){
			if (arc.direction == ArcDirection.RIGHT) {
				reversed.addArc(0, this.sentLen-arc.rightIndex+1, arc.label);
			} else if (arc.direction == ArcDirection.LEFT) {
				reversed.addArc(this.sentLen-arc.rightIndex+1, 0, arc.label);
			} 
		}
		for(int i=1;i<this.arcAdjacencyLists.length;i++){
			PredicateArgumentAdjunctArcAdjacencyList arcList = this.arcAdjacencyLists[i];
			for (RightArcInfo arc : arcList.getRightArcs()) {
				if (arc.direction == ArcDirection.RIGHT) {
					reversed.addArc(this.sentLen-i+1, this.sentLen-arc.rightIndex+1, arc.label);
				} else if (arc.direction == ArcDirection.LEFT) {
					reversed.addArc(this.sentLen-arc.rightIndex+1, this.sentLen-i+1, arc.label);
				}  
			}
		}
		// Supertags are reversed too: new word k gets old entry size-k, which for a full list of
		// sentLen+1 entries is old word sentLen+1-k.
		List<String> types = new ArrayList<String>();
		types.add(ROOT_TYPE);
		for(int i=1;i<this._types.size();i++){
			types.add(this._types.get(this._types.size()-i));
		}
		reversed._types = types;
		return reversed;
	}

}
