/*
 * Turns a dependency graph over tokens 0..len into a tree, and turns such a tree back into the
 * graph. toTree runs a depth-first search from token 0 that follows arcs in both directions. Each
 * token reached for the first time becomes a child, and an arc used against its direction gets a
 * "~R" suffix. Every other arc is folded into the label of the tree arc entering the current token
 * as "[d]label", where d counts levels up to the other end. Tokens not reached from 0 are hung
 * under a nearby token of 0's tree with a "None" arc and searched the same way. toDAG walks the
 * tree from 0, keeping the path in stack, and DealString rebuilds each arc from these labels.
 */
package edu.belriza.coli.treeapprox;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.ArcInfo;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DAG2TreeDFS implements DAG2TreeTransformer {
	
	/**
	 * Per-token arrays have MAXN slots and made has MAXN*MAXN, so sentenceLength() must stay below
	 * MAXN.
	 */
	private static final int MAXN = 400;

	SentenceForDAGParsing now;
	PredicateArgumentAdjunctDAG dag;
	PredicateArgumentAdjunctDAG.PredicateArgumentAdjunctArcAdjacencyList[] map;

	enum Importance {
		distance, // x-y
		level // level of x and y
	};

	enum Method {
		left, // try to put none to left
		right, // try to put none to right
		both // left first, then right
	};

	/**
	 * Root of the search each token was reached in (0 for tokens reached from token 0); -1 means
	 * not yet visited.
	 */
	int[] mark = new int[MAXN];
	/**
	 * Marks unordered token pairs whose arc has already been encoded, indexed by getEdgeNum, so an
	 * arc seen from both ends is encoded once.
	 */
	boolean[] made = new boolean[MAXN * MAXN];

	int[] lvl = new int[MAXN]; // level of x
	/**
	 * Tree parent of each token; the label of the arc father[x] -> x receives the encoded non-tree
	 * arcs of x.
	 */
	int[] father = new int[MAXN];
	PredicateArgumentAdjunctDAG hmap;
	PredicateArgumentAdjunctDAG newmap;
	int len;
	/**
	 * Path from token 0 to the token being expanded in toDAGWork, indexed by depth; static, so
	 * every instance shares it.
	 */
	static int[] stack = new int[MAXN];

	boolean ChangeNoneorNot;
	Method MoveNoneMethod;
	Importance JudgeEdge;

	/**
	 * A string matching none of the options leaves MoveNoneMethod or JudgeEdge null; with
	 * MoveNoneMethod null, findmarkone returns 0 for every token.
	 */
	public DAG2TreeDFS(boolean change, String method, String importance) {
		ChangeNoneorNot = change;
		if (method.equalsIgnoreCase("left")) {
			MoveNoneMethod = Method.left;
		}
		if (method.equalsIgnoreCase("right")) {
			MoveNoneMethod = Method.right;
		}
		if (method.equalsIgnoreCase("both")) {
			MoveNoneMethod = Method.both;
		}
		if (importance.equalsIgnoreCase("distance")) {
			JudgeEdge = Importance.distance;
		}
		if (importance.equalsIgnoreCase("level")) {
			JudgeEdge = Importance.level;
		}
	}

	public DAG2TreeDFS() {
		ChangeNoneorNot = false;
		MoveNoneMethod = Method.both;
	}

	@Override
	public PredicateArgumentAdjunctDAG toTree(PredicateArgumentAdjunctDAG dag) {
		hmap = dag;
		map = hmap.getAdjacencyLists();
		len = hmap.sentenceLength();
		// The arrays are reused across calls, so they are reset before each sentence.
		Arrays.fill(mark, -1);
		Arrays.fill(lvl, -1);
		Arrays.fill(made, false);
		newmap = new PredicateArgumentAdjunctDAG(len);
		father[0] = -1;
		toTreeWork(0, 0, 0);
		// Every token still unmarked starts a new search at level 1 with itself as root, after
		// being hung by a None arc; tokens reached by that search get marked, so the loop skips
		// them.
		for (int li = 0; li <= len; li++) {
			if (mark[li] < 0) {
				int li_father = findmarkone(li);
				newmap.addArc(li_father, li, "None");
				toTreeWork(li, 1, li);
			}
		}
		for (int li = 0; li <= len; li++) {
			newmap.getAdjacencyLists()[li].sortArcs();
		}
		return newmap;
	}

	@Override
	public PredicateArgumentAdjunctDAG toDAG(PredicateArgumentAdjunctDAG tree) {
		hmap = tree;
		map = hmap.getAdjacencyLists();
		len = hmap.sentenceLength();
		newmap = new PredicateArgumentAdjunctDAG(len);
		toDAGWork(0, 0);
		for (int li = 0; li <= len; li++) {
			newmap.getAdjacencyLists()[li].sortArcs();
		}
		return newmap;
	}

	/**
	 * Index of the unordered pair {x,y} as smaller*(len+1)+larger, so both directions share a
	 * slot; e.g. len=9, (7,3) -> 3*10+7 = 37.
	 */
	private int getEdgeNum(int x, int y) {
		if (x < y) {
			return x * (len + 1) + y;
		} else {
			return y * (len + 1) + x;
		}
	}

	/**
	 * Returns the token nearest to st, never token 0 itself, whose mark is 0. It scans only left,
	 * only right, or left then right at growing distance (st=5: 4, 6, 3, 7, ...), and returns 0 if
	 * nothing is found.
	 */
	private int findmarkone(int st) {
		if (MoveNoneMethod == Method.left) {
			int ed = st;
			while (true) {
				--ed;
				if (ed <= 0) {
					break;
				}
				if (mark[ed] == 0) {
					return ed;
				}
			}
		}
		if (MoveNoneMethod == Method.right) {
			int ed = st;
			while (true) {
				++ed;
				if (ed > len) {
					break;
				}
				if (mark[ed] == 0) {
					return ed;
				}
			}
		}
		if (MoveNoneMethod == Method.both) {
			for (int yi = 1; ((st + yi <= len) || (st - yi > 0)); yi++) {
				if (st - yi > 0) {
					if (mark[st - yi] == 0) {
						return st - yi;
					}
				}
				if (st + yi <= len) {
					if (mark[st + yi] == 0) {
						return st + yi;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Out arcs are handled first, then in arcs. An unmarked neighbour becomes a child labelled
	 * "[0]label", plus "~R" for an in arc whose real direction is child to x, and is searched at
	 * level+1. A marked neighbour is appended as ";[d]label" to the label of the arc into x, with
	 * "~R" when the real arc goes from x to y.
	 */
	private void toTreeWork(int x, int level, int root) {
		mark[x] = root;
		lvl[x] = level;
		String ll = "";
		List<ArcInfo> p = map[x].getOutArcs();
		Iterator<ArcInfo> i = p.iterator();
		while (i.hasNext()) {
			ArcInfo tmp = i.next();
			int y = tmp.index;
			if (made[getEdgeNum(x, y)])
				continue;
			if (mark[y] < 0) {
				father[y] = x;
				made[getEdgeNum(x, y)] = true;
				ll = "[0]" + tmp.label;
				newmap.addArc(x, y, ll);
				toTreeWork(y, level + 1, root);
			} else {
				// non-tree edge: encode it on the arc into x, with the level distance to y
				made[getEdgeNum(x, y)] = true;
				// E.g. x at level 4 and y at level 1 give d=2; toDAG, reading this arc below x's
				// parent at level 3, resolves stack[3-2] = stack[1], which holds y when y lies on
				// x's path.
				ll = String.valueOf(level - lvl[y] - 1);
				ll = "[" + ll + "]" + tmp.label;
				ll += "~R";
				String oldlabel = newmap.getArcLabel(father[x], x);
				newmap.removeArc(father[x], x);
				newmap.addArc(father[x], x, oldlabel + ";" + ll);
			}
		}
		p = map[x].getInArcs();
		i = p.iterator();
		while (i.hasNext()) {
			ArcInfo tmp = i.next();
			int y = tmp.index;
			if (made[getEdgeNum(x, y)])
				continue;
			if (mark[y] < 0) {
				father[y] = x;
				made[getEdgeNum(x, y)] = true;

				ll = "[0]" + tmp.label;
				ll += "~R";
				newmap.addArc(x, y, ll);
				toTreeWork(y, level + 1, root);
			} else {
				made[getEdgeNum(x, y)] = true;
				ll = String.valueOf(level - lvl[y] - 1);
				ll = "[" + ll + "]" + tmp.label;
				String oldlabel = newmap.getArcLabel(father[x], x);
				newmap.removeArc(father[x], x);
				newmap.addArc(father[x], x, oldlabel + ";" + ll);
			}
		}
	}

	/**
	 * Parses the label of child y, whose parent sits at stack[level]. Each ';'-ended segment
	 * "[d]text" names node stack[level-d], and is skipped if level-d < 0. Its arc runs from that
	 * node to y, or from y to it when the segment holds "~R", which is dropped from the label.
	 */
	private void DealString(int y, int level, String ll) {
		if (ll.equals("None")) {
			return;
		}

		int x = 0;
		boolean xprepare = false;
		int flag = 0;
		// The trailing ';' makes the last segment end like the others.
		ll = ll + ";";
		String truelabel = new String();
		int lenll = ll.length();
		char[] tmpc = new char[lenll + 10];
		tmpc = ll.toCharArray();
		for (int i = 0; i < lenll; i++) {
			if (xprepare) {
				if (tmpc[i] == ']') {
					xprepare = false;
					if (level - x >= 0) {
						x = stack[level - x];
					} else {
						x = -1;
					}
					flag = 1;
					truelabel = new String();
				} else {
					// Subtracting 48, the code of '0', gives the digit's value.
					int lx = tmpc[i] - 48;
					x = x * 10 + lx;
				}
			} else {
				switch (tmpc[i]) {
				case '[': {
					xprepare = true;
					x = 0;
					break;
				}
				case ';': {
					if (x == -1) {
						break;
					}
					// flag is set to 1 at each ']' and becomes 2 once "~R" appears in that
					// segment.
					if (flag == 1) {
						newmap.addArc(x, y, truelabel);
					} else {
						newmap.addArc(y, x, truelabel);
					}
					break;
				}
				case '~': {
					if (tmpc[i + 1] == 'R') {
						flag = 2;
					} else {
						truelabel = truelabel + tmpc[i];
					}
					break;
				}
				case 'R': {
					if (tmpc[i - 1] != '~') {
						truelabel = truelabel + tmpc[i];
					}
					break;
				}
				default: {
					truelabel = truelabel + tmpc[i];
					break;
				}
				}
			}
		}
	}

	/**
	 * Records x at depth level so DealString can look up ancestors, then decodes each child's
	 * label before descending into it.
	 */
	private void toDAGWork(int x, int level) {
		stack[level] = x;
		List<ArcInfo> p = map[x].getOutArcs();
		Iterator<ArcInfo> i = p.iterator();
		while (i.hasNext()) {
			ArcInfo tmp = i.next();
			int y = tmp.index;
			DealString(y, level, tmp.label);
			toDAGWork(y, level + 1);
		}

	}
}
