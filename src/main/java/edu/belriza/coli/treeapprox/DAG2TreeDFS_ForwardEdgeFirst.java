/*
 * Turns a dependency graph over tokens 0..len into a tree that prefers arcs in their own
 * direction, and turns such a tree back. toTree first searches depth-first from token 0 along out
 * arcs only, copying labels unchanged. Until every token is placed, it then takes the unplaced
 * token FindDFSMax scores highest. That token is hung under the placed out-arc target with the
 * lowest level, labelled "~R" for the reversed arc, or under a nearby token of 0's tree with
 * "None", and the search continues from it. doChangeNone can then store left-out arcs on "None"
 * tokens, and toDAG walks the tree while DealString turns each label back into an arc.
 */
package edu.belriza.coli.treeapprox;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.ArcInfo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DAG2TreeDFS_ForwardEdgeFirst implements DAG2TreeTransformer {

	private static final int MAXN = 400;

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
	 * Root of the search each token joined; a token hung by a reversed arc takes its new parent's
	 * root. -1 means unplaced.
	 */
	int[] mark = new int[MAXN];
	/**
	 * Visited flags for one tryDFS probe, cleared before each candidate.
	 */
	boolean[] markdfs = new boolean[MAXN];
	/**
	 * Pairs whose arc became a tree arc; arcs whose pair stays false are the ones doChangeNone
	 * tries to keep.
	 */
	boolean[] made = new boolean[MAXN * MAXN];
	int[] stack = new int[MAXN];
	int[] lvl = new int[MAXN];
	int[] father = new int[MAXN];
	PredicateArgumentAdjunctDAG hmap;
	PredicateArgumentAdjunctDAG newmap;
	PredicateArgumentAdjunctDAG.PredicateArgumentAdjunctArcAdjacencyList[] map;
	int len;
	/**
	 * Count of placed tokens; toTree loops until it reaches len+1.
	 */
	int havemade;
	boolean ChangeNoneorNot;
	Method MoveNoneMethod;
	Importance JudgeEdge;
	/**
	 * Tokens hung by a "None" arc, the targets doChangeNone may move.
	 */
	boolean[] rootnone = new boolean[MAXN];

	/**
	 * matchx and matchxedge hold the source token and arc of each left-out arc, matchy the None
	 * tokens, and bestmatch maps each source position to a position in matchy.
	 */
	int[] matchx = new int[MAXN];
	ArcInfo[] matchxedge = new ArcInfo[MAXN];
	int[] matchy = new int[MAXN];
	int[] pointy = new int[MAXN];
	int tot_matchx = 0;
	int tot_matchy = 0;
	int[] bestmatch = new int[MAXN];

	public DAG2TreeDFS_ForwardEdgeFirst(boolean change, String method,
			String importance) {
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

	public DAG2TreeDFS_ForwardEdgeFirst() {
		ChangeNoneorNot = false;
		MoveNoneMethod = Method.both;
	}

	@Override
	public PredicateArgumentAdjunctDAG toDAG(PredicateArgumentAdjunctDAG tree) {
		map = tree.getAdjacencyLists();
		len = tree.sentenceLength();
		newmap = new PredicateArgumentAdjunctDAG(len);
		toDAGWork(0, 0);
		for (int li = 0; li <= len; li++) {
			newmap.getAdjacencyLists()[li].sortArcs();
		}
		return newmap;
	}

	@Override
	public PredicateArgumentAdjunctDAG toTree(PredicateArgumentAdjunctDAG dag) {

		hmap = dag;
		map = hmap.getAdjacencyLists();
		len = hmap.sentenceLength();
		Arrays.fill(mark, -1);
		Arrays.fill(lvl, -1);
		Arrays.fill(made, false);
		newmap = new PredicateArgumentAdjunctDAG(len);
		havemade = 0;
		Arrays.fill(rootnone, false);
		// Each toTreeWork call places one unplaced token and raises havemade, so the loop below
		// ends once all tokens 0..len are placed.
		toTreeWork(0, 0, 0);
		while (havemade < len + 1) {
			int rootnow = FindDFSMax();
			List<ArcInfo> p = map[rootnow].getOutArcs();
			Iterator<ArcInfo> i = p.iterator();
			int from = len + 5;
			String labelel = new String();
			// pick the already visited target with the lowest level as the new parent
			while (i.hasNext()) {
				ArcInfo tmp = i.next();
				if (mark[tmp.index] != -1) {
					// On equal levels the first target met is kept.
					if ((from <= len) && (lvl[from] <= lvl[tmp.index])) {
						continue;
					}
					from = tmp.index;
					labelel = tmp.label;
				}
			}
			// from still past len means no out arc of rootnow reaches a placed token.
			if (from > len) {
				int rootnow_father = findmarkone(rootnow);
				newmap.addArc(rootnow_father, rootnow, "None");
				rootnone[rootnow] = true;
				father[rootnow] = rootnow_father;
				toTreeWork(rootnow, 1, rootnow);
				continue;
			}
			// The tree arc runs from the placed target to rootnow, against the real arc, hence
			// "~R"; rootnow continues one level below from and takes from's root.
			newmap.addArc(from, rootnow, labelel + "~R");
			father[rootnow] = from;
			made[getEdgeNum(from, rootnow)] = true;
			toTreeWork(rootnow, lvl[from] + 1, mark[from]);
		}
		if (ChangeNoneorNot == true) {
			doChangeNone();
		}
		for (int li = 0; li <= len; li++) {
			newmap.getAdjacencyLists()[li].sortArcs();
		}
		return newmap;
	}

	/**
	 * (2,5) and (5,2) both give 2*(len+1)+5, so either direction finds the same flag.
	 */
	private int getEdgeNum(int x, int y) {
		if (x < y) {
			return x * (len + 1) + y;
		} else {
			return y * (len + 1) + x;
		}
	}

	/**
	 * Nearest token to st, other than token 0, whose mark is 0, scanned per MoveNoneMethod (both:
	 * st-1, st+1, st-2, ...); returns 0 if none is found.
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
	 * Score is tryDFS + 100 for an out arc to a placed token + in-degree, and ties keep the lowest
	 * index; e.g. 2 + 100 + 3 = 105. Scores are at least 1, so a token is returned whenever one is
	 * unplaced.
	 */
	private int FindDFSMax() {
		int calcmax = 0;
		int ret = -1;
		for (int li = 0; li <= len; li++) {
			if (mark[li] < 0) {
				Arrays.fill(markdfs, false);
				int nowcalc = tryDFS(li) + 100 * HaveNiceEdge(li);
				nowcalc += map[li].getInArcs().size();
				if (nowcalc > calcmax) {
					calcmax = nowcalc;
					ret = li;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns 1 if x has an out arc to a placed token, so it could be attached by a reversed arc,
	 * else 0.
	 */
	private int HaveNiceEdge(int x) {
		List<ArcInfo> p = map[x].getOutArcs();
		Iterator<ArcInfo> i = p.iterator();
		while (i.hasNext()) {
			ArcInfo tmp = i.next();
			if (mark[tmp.index] != -1) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Marks unplaced tokens reachable along out arcs in markdfs, but counts only x plus the
	 * out-neighbours x reaches first. With x -> a, x -> b and a -> b, b is marked inside a's call,
	 * so the result is 2.
	 */
	private int tryDFS(int x) {
		int ret = 0;
		List<ArcInfo> p = map[x].getOutArcs();
		Iterator<ArcInfo> i = p.iterator();
		while (i.hasNext()) {
			ArcInfo tmp = i.next();
			if ((mark[tmp.index] < 0) && (!markdfs[tmp.index])) {
				markdfs[tmp.index] = true;
				tryDFS(tmp.index);
				++ret;
			}
		}
		return ret + 1;
	}

	/**
	 * Follows only out arcs into unplaced tokens. An arc to a placed token keeps made false and
	 * stays out of the tree.
	 */
	private void toTreeWork(int x, int level, int root) {
		mark[x] = root;
		lvl[x] = level;
		havemade++;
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
				newmap.addArc(x, y, tmp.label);
				toTreeWork(y, level + 1, root);
			}
		}
	}

	/**
	 * Decodes the label of each tree arc x -> y, then descends into y.
	 */
	private void toDAGWork(int x, int level) {
		stack[level] = x;
		List<ArcInfo> p = map[x].getOutArcs();
		Iterator<ArcInfo> i = p.iterator();
		while (i.hasNext()) {
			ArcInfo tmp = i.next();
			int y = tmp.index;
			DealString(x, y, tmp.label);
			toDAGWork(y, level + 1);
		}

	}

	/**
	 * A label starting with '!' adds an arc from x to the token named before ':', and "None" adds
	 * nothing. Any other label adds x -> y, or y -> x when it contains "~R", with "~R" removed.
	 */
	private void DealString(int x, int y, String ll) {
		if (ll.equals("None")) {
			return;
		}
		int flag = 0;
		String truelabel = new String();
		int lenll = ll.length();
		char[] tmpc = new char[lenll + 10];
		tmpc = ll.toCharArray();
		if (tmpc[0] != '!') {
			for (int i = 0; i < lenll; i++) {
				switch (tmpc[i]) {
				case '~': {
					if (tmpc[i + 1] == 'R') {
						flag = 2;
					} else {
						truelabel = truelabel + tmpc[i];
					}
					break;
				}
				case 'R': {
					if (i == 0) {
						truelabel = truelabel + tmpc[i];
					}
					if (i != 0) {
						if (tmpc[i - 1] != '~') {
							truelabel = truelabel + tmpc[i];
						}
					}
					break;
				}
				default: {
					truelabel = truelabel + tmpc[i];
					break;
				}
				}
			}
			if (flag == 2) {
				newmap.addArc(y, x, truelabel);
			} else {
				newmap.addArc(x, y, truelabel);
			}
		} else {
			// label of the form "!target:label" restores an edge from x to target
			y = 0;
			for (int i = 1; i < lenll; i++) {
				if (tmpc[i] == ':') {
					flag = 1;
				} else {
					if (flag > 0) {
						truelabel = truelabel + tmpc[i];
					} else {
						// Subtracting 48, the code of '0', gives the digit's value.
						y = y * 10 + tmpc[i] - 48;
					}
				}
			}
			if (y >= 0 && y <= len) {
				newmap.addArc(x, y, truelabel);
			}
		}
	}

	/**
	 * Pairs each source with a distinct None token so the sum of |source - target| is least among
	 * pairings that keep both in index order; this needs tot_matchx <= tot_matchy. Sorted copies a
	 * and b are used, while poa and pob keep positions in matchx and matchy.
	 */
	private void tryBestMatch() {
		int a[] = new int[MAXN];
		int b[] = new int[MAXN];
		int poa[] = new int[MAXN];
		int pob[] = new int[MAXN];
		int f[][] = new int[MAXN][MAXN];
		int ffa[][] = new int[MAXN][MAXN];
		int ii, jj, kk;
		for (ii = 0; ii < tot_matchx; ii++) {
			a[ii] = matchx[ii];
			poa[ii] = ii;
		}
		for (ii = 0; ii < tot_matchy; ii++) {
			b[ii] = matchy[ii];
			pob[ii] = ii;
		}
		int swaptmp;
		for (ii = 0; ii < tot_matchx; ii++) {
			for (jj = ii + 1; jj < tot_matchx; jj++) {
				if (a[ii] > a[jj]) {
					swaptmp = a[ii];
					a[ii] = a[jj];
					a[jj] = swaptmp;

					swaptmp = poa[ii];
					poa[ii] = poa[jj];
					poa[jj] = swaptmp;
				}
			}
		}
		for (ii = 0; ii < tot_matchy; ii++) {
			for (jj = ii + 1; jj < tot_matchy; jj++) {
				if (b[ii] > b[jj]) {
					swaptmp = b[ii];
					b[ii] = b[jj];
					b[jj] = swaptmp;

					swaptmp = pob[ii];
					pob[ii] = pob[jj];
					pob[jj] = swaptmp;
				}
			}
		}
		// f[ii][jj]: least total distance matching the first ii+1 sources, the last one to b[jj]
		for (jj = 0; jj < tot_matchy; jj++) {
			f[0][jj] = Math.abs(a[0] - b[jj]);
			ffa[0][jj] = 0;
		}
		// Source ii needs ii earlier targets, so column jj starts at ii; the best predecessor kk
		// ranges over ii-1..jj-1 and is kept in ffa.
		for (ii = 1; ii < tot_matchx; ii++)
			for (jj = ii; jj < tot_matchy; jj++) {
				f[ii][jj] = f[ii - 1][ii - 1];
				ffa[ii][jj] = ii - 1;
				for (kk = ii; kk < jj; kk++) {
					if (f[ii - 1][kk] < f[ii][jj]) {
						f[ii][jj] = f[ii - 1][kk];
						ffa[ii][jj] = kk;
					}
				}
				f[ii][jj] += Math.abs(a[ii] - b[jj]);
			}
		// E.g. sources 2, 7 and targets 3, 5, 9 give f[0] = 1, 3, 7 and f[1][1] = f[1][2] = 3.
		// Best stays column 1 on the tie, so 7 goes to 5 and, through ffa[1][1] = 0, 2 goes to 3.
		int best = tot_matchx - 1;
		for (jj = tot_matchx; jj < tot_matchy; jj++) {
			if (f[tot_matchx - 1][jj] < f[tot_matchx - 1][best]) {
				best = jj;
			}
		}
		int pp = best;
		// Walking back through ffa writes each source's partner, mapping sorted positions to
		// original ones.
		for (int qq = tot_matchx - 1; qq >= 0; qq--) {
			bestmatch[poa[qq]] = pob[pp];
			pp = ffa[qq][pp];
		}
	}

	/**
	 * Collects arcs the tree left out (made false) as sources, and None-attached tokens as
	 * targets. Each matched target that is not the arc's source or above it loses its None arc and
	 * is hung under the arc's source with a "!target:label" tag, which toDAG turns back into the
	 * left-out arc.
	 */
	private void doChangeNone() {
		tot_matchx = 0;
		tot_matchy = 0;
		for (int lx = 0; lx <= len; lx++) {
			List<ArcInfo> lxp = map[lx].getOutArcs();
			Iterator<ArcInfo> lxpi = lxp.iterator();
			while (lxpi.hasNext()) {
				ArcInfo lxpnow = lxpi.next();
				int ly = lxpnow.index;
				if (made[getEdgeNum(lx, ly)] == false) {
					matchx[tot_matchx] = lx;
					matchxedge[tot_matchx++] = lxpnow;
				}
			}
		}
		if (tot_matchx == 0) {
			return;
		}
		for (int lx = 0; lx <= len; lx++) {
			if (rootnone[lx]) {
				matchy[tot_matchy++] = lx;
			}
		}
		// With fewer None tokens than arcs, sources are sorted by descending |source - target|
		// under distance and cut to tot_matchy, as tryBestMatch needs. Under level every key is 0,
		// so the order stays.
		if (tot_matchy < tot_matchx) {
			int sortkey[] = new int[MAXN];
			if (JudgeEdge == Importance.distance) {
				int lx;
				for (lx = 0; lx < tot_matchx; lx++) {
					sortkey[lx] = Math.abs(matchx[lx] - matchxedge[lx].index);
				}
			}
			int swaptmp;
			ArcInfo swaptemp;
			for (int ii = 0; ii < tot_matchx; ii++) {
				for (int jj = ii + 1; jj < tot_matchx; jj++) {
					if (sortkey[ii] < sortkey[jj]) {
						swaptmp = sortkey[ii];
						sortkey[ii] = sortkey[jj];
						sortkey[jj] = swaptmp;

						swaptmp = matchx[ii];
						matchx[ii] = matchx[jj];
						matchx[jj] = swaptmp;

						swaptemp = matchxedge[ii];
						matchxedge[ii] = matchxedge[jj];
						matchxedge[jj] = swaptemp;
					}
				}
			}
			tot_matchx = tot_matchy;
		}
		tryBestMatch();
		int li, lx, ly;
		for (li = 0; li < tot_matchx; li++) {
			lx = matchx[li];
			ly = matchy[bestmatch[li]];
			// A source at or below ly would hang ly under itself; ly then keeps its None arc and
			// the arc is lost.
			int up = lx;
			while (up != 0 && up != ly) {
				up = father[up];
			}
			if (up == ly) {
				continue;
			}
			// ly's None arc is dropped because the new arc takes its place in the tree.
			newmap.removeArc(father[ly], ly);
			newmap.addArc(lx, ly, "!" + String.valueOf(matchxedge[li].index)
					+ ":" + matchxedge[li].label);
			// Updating father keeps the ancestor check correct for later pairs.
			father[ly] = lx;
		}
	}
}
