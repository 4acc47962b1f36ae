/*
 * Converts a predicate-argument-adjunct DAG over a sentence into a projective dependency tree, and
 * decodes such a tree back into a DAG. toTree scores every head-dependent pair and lets
 * EisnerDpChart pick the best projective tree. It keeps the DAG arcs that fit, marking reversed
 * ones "~R" and added ones "None", and when addMoreLabels is set it folds some leftover DAG arcs
 * into tree labels as relative paths. toDAG walks the tree breadth-first and expands each label
 * back into one or more arcs. Both directions share the working fields, so one instance must not
 * run two conversions at once, and newmapfa filled early in a call is read by later steps of the
 * same call.
 */
package edu.belriza.coli.treeapprox;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.ArcInfo;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.PredicateArgumentAdjunctArcAdjacencyList;

import java.util.Iterator;
import java.util.List;

public class DAG2TreeProjectiveSimple implements DAG2TreeTransformer {

	/**
	 * Capacity of every per-word array and of the chart; a sentence needs fewer words than this.
	 */
	private static final int MAXN = 400;
	/**
	 * Reused across calls; its arrays are allocated once for MAXN words.
	 */
	EisnerDpChart eisner;
	/**
	 * Pair scores for the chart, indexed value[head][dependent], rebuilt by each toTree.
	 */
	int[][] value;
	/**
	 * Adjacency lists of the input graph of the current call.
	 */
	PredicateArgumentAdjunctArcAdjacencyList[] map;
	PredicateArgumentAdjunctDAG newmap;
	/**
	 * Tree parent of each word in the current tree; while decoding, -1 marks a word with none.
	 */
	int[] newmapfa;
	/**
	 * Label on the tree arc into each word, extended as leftover DAG arcs are encoded.
	 */
	String[] newmapfalabel;
	int len;
	/**
	 * When true, toTree encodes DAG arcs left out of the tree into tree labels.
	 */
	boolean addMoreLabels;

	public DAG2TreeProjectiveSimple() {
		newmapfa = new int[MAXN];
		newmapfalabel = new String[MAXN];
		eisner = new EisnerDpChart(MAXN);
		value = new int[MAXN][MAXN];
		this.addMoreLabels = false;
	}

	public DAG2TreeProjectiveSimple(boolean morelabels) {
		newmapfa = new int[MAXN];
		newmapfalabel = new String[MAXN];
		eisner = new EisnerDpChart(MAXN);
		value = new int[MAXN][MAXN];
		this.addMoreLabels = morelabels;
	}

	@Override
	public PredicateArgumentAdjunctDAG toDAG(PredicateArgumentAdjunctDAG tree) {
		map = tree.getAdjacencyLists();
		len = tree.sentenceLength();
		newmap = new PredicateArgumentAdjunctDAG(len);
		toDAGWork();
		return newmap;
	}
	
	// breadth-first walk of the tree: first record every node's father, then decode the arc labels
	private void toDAGWork() {
		// Resetting parents makes the root, and any word not reached, read as -1, which stops the
		// '!f' and '!g' climbs in DealString.
		for(int i=0;i<=len;i++){
			newmapfa[i] = -1;
		}
		// One-based array queue: open is the last filled slot, closed the last taken one, and the
		// root 0 is seeded in slot 1.
		int[] queue = new int[MAXN];
		int open = 1;
		int closed = 0;
		queue[1] = 0;
		while(closed < open){
			closed = closed + 1;
			int x = queue[closed];
			List<PredicateArgumentAdjunctDAG.ArcInfo> p = map[x].getOutArcs();
			Iterator<ArcInfo> i = p.iterator();
			// Every child of x gets its parent before any label from x is decoded, because '!b'
			// codes count x's children through newmapfa; grandparents are already set because BFS
			// took them earlier.
			while(i.hasNext()){
				ArcInfo tmp = i.next();
				int y = tmp.index;
				newmapfa[y] = x;
				open = open + 1;
				queue[open] = y;
			}
			i = p.iterator();
			while(i.hasNext()){
				ArcInfo tmp = i.next();
				int y = tmp.index;
				DealString(x, y, tmp.label);
			}
		}
	}
	
	// splits a ';'-separated tree label into DAG arcs; "~R" reverses an arc, "!f", "!g", "!by<n>", "!bn<n>" move its source
	private void DealString(int x, int y, String ll) {
		// An arc added by toTree stands for no DAG arc.
		if(ll.equals("None")){
			return;
		}
		int lx,ly;
		int flag = 0,rev = 0,rank = 0;
		// The trailing ';' flushes the last segment like the others and keeps the look-ahead
		// tmpc[i+1] inside the array.
		ll = ll.concat(";");
		String truelabel = new String();
		int lenll = ll.length();
		char[] tmpc = new char[lenll + 10];
		tmpc = ll.toCharArray();
		for(int i=0;i<lenll;i++){
			switch(tmpc[i]){
			// '~R' sets reversal for the current segment; a lone '~' stays in the label.
			case '~':if(tmpc[i+1] == 'R'){
				rev = 1;
				i = i + 1;
			}
			else {
				truelabel = truelabel + tmpc[i];
			}
				break;
			// Each code moves i past itself: '!by3' sets flag 1 and rank 3 and advances four
			// places. The rank is read as a single digit.
			case '!':if(tmpc[i+1] == 'f'){ flag = 3;i = i + 2;}
			else if(tmpc[i+1] == 'g'){ flag = 4;i = i + 2; }
			else if(tmpc[i+1] == 'b'){	if(tmpc[i+2] == 'y') { 	flag = 1; rank = tmpc[i+3]-'0'; i = i + 4; }
			else { flag = 2; rank = tmpc[i+3] - '0'; i = i + 4;}
			}
			// the loop increment is already included above
			i = i - 1;
			break;
			// An 'R' is label text unless it directly follows '~'.
			case 'R':if(i == 0)	truelabel = truelabel + tmpc[i];
			if(i != 0 && tmpc[i-1] != '~') truelabel = truelabel + tmpc[i];
				break;
			// End of a segment: emit one arc, then reset rev, flag and label. Example: label
			// "arg1;!fmod" on the tree arc from 4 to 6 with newmapfa[4]=2 gives arc 4 to 6 "arg1"
			// and, after one climb, arc 2 to 6 "mod"; "arg1~R" alone gives arc 6 to 4.
			case ';':
				// source index
				lx = x;
				ly = y;
				// '!f' climbs one level above the tree parent x and '!g' two, reaching y's
				// grandparent or great-grandparent.
				if(flag >= 3 && lx != -1) lx = newmapfa[lx];
				if(flag >= 4 && lx != -1) lx = newmapfa[lx];
				// sibling used as the other endpoint
				if(flag == 1){
					lx = findEdgeleftrightrank_1(lx,ly,rank);
				}
				if(flag == 2){
					lx = findEdgeleftrightrank_2(lx,ly,rank);
				}
				// A segment whose climb ran past the root produces no arc.
				if(lx != -1 && !truelabel.equals("None")) {
					if (rev == 1) newmap.addArc(ly,lx,truelabel);
					else newmap.addArc(lx,ly,truelabel);
				}
				rev = 0;
				flag = 0;
				truelabel = "";
				break;
			default:truelabel = truelabel + tmpc[i];
			}
		}
	}
	
	/**
	 * Returns the rank-th child of lx, counted outward from lx on the side away from ly, or -1 if
	 * there is none. Requires lx != ly.
	 */
	private int findEdgeleftrightrank_2(int lx, int ly, int rank) {
		int help = 0;
		// step points away from ly: lx=5 and ly=7 give -1, so with children 3 and 1 and rank 2 the
		// result is 1.
		int step = 0 - (ly - lx)/Math.abs(ly - lx);
		for(int i=lx+step;i>=0&&i<=len;i+=step){
			if(newmapfa[i] == lx) help++;
			if(help == rank) return i;
		}
		return -1;
	}

	/**
	 * Counts children of lx walking toward ly. At ly the count so far is added to rank, so the
	 * target is ranked past ly, and only a child past ly is returned. Example: lx=2, ly=4, rank=1,
	 * children 4 and 6: at 4 help=1 and rank=2, so 6 is returned.
	 */
	private int findEdgeleftrightrank_1(int lx, int ly, int rank) {
		int help = 0;
		int step = (ly - lx)/Math.abs(ly - lx);
		for(int i=lx+step;i>=0&&i<=len;i+=step){
			if(newmapfa[i] == lx) help++;
			if(i == ly) rank = rank + help;
			if(help == rank && (i - ly)*step > 0) return i;
		}
		return -1;
	}
	
	@Override
	public PredicateArgumentAdjunctDAG toTree(PredicateArgumentAdjunctDAG dag) {
		map = dag.getAdjacencyLists();
		len = dag.sentenceLength();
		newmap = new PredicateArgumentAdjunctDAG(len);
		toTreeWork();
		return newmap;
	}
	/**
	 * isEdge outweighs all closeness scores of a whole tree: with under 400 words they sum below
	 * 400*399 = 159600, so closeness alone never outweighs keeping one more DAG arc.
	 */
	private static final int isEdge = 1000000;
	/**
	 * Closeness is symmetric, so the two orientations of a DAG arc differ by exactly this bonus,
	 * favouring the DAG's own direction.
	 */
	private static final int isForward = 1000;
	private void toTreeWork() {		
		for(int i=0;i<=len;i++){
			for(int j=0;j<=len;j++){ 
				value[i][j] = 0;
			}
		}
		// Root pairs start far below any other score; DAG arcs touching the root overwrite theirs
		// in the next loop.
		for(int j=0;j<=len;j++) value[0][j] =value[j][0] = -100000000;
		// DAG arcs score highest, their original direction slightly more; other pairs score by closeness
		for(int i=0;i<=len;i++){
			List<PredicateArgumentAdjunctDAG.ArcInfo> p = map[i].getOutArcs();
			Iterator<ArcInfo> ip = p.iterator();
			while(ip.hasNext()){
				ArcInfo edge = ip.next();
				int j = edge.index;
				value[i][j] = isEdge + isForward + mEdgeValue(i,j);
				value[j][i] = isEdge + mEdgeValue(j,i);
			}
		}
		for(int i=1;i<=len;i++){
			for(int j=1;j<=len;j++){ 
				// The zero test skips pairs already set by a DAG arc; this works because len-|i-j|
				// is at least 1 for two distinct words.
				if(value[i][j] == 0 && i!=j) value[i][j] = mEdgeValue(i,j);
			}
		}	
		eisner.doDynamicProgram(len, value, -200000000);
		// checkedge[h][d] is true for each arc of the chosen tree.
		boolean[][] checkedge = eisner.getDpMovement(len);
		// Records which DAG arcs survived in either direction, for the label encoding below.
		boolean [][] markedge = new boolean[MAXN][MAXN];
		for(int i=0;i<=len;i++) {
			for(int j=0;j<=len;j++){
				markedge[i][j] = false;
			}
		}
		for(int i=0;i<=len;i++){
			List<PredicateArgumentAdjunctDAG.ArcInfo> p = map[i].getOutArcs();
			Iterator<ArcInfo> ip = p.iterator();
			while(ip.hasNext()){
				ArcInfo edge = ip.next();
				if(checkedge[i][edge.index] == true){
					newmap.addArc(i, edge.index, edge.label);
					markedge[i][edge.index] = true;
					newmapfa[edge.index] = i;
					newmapfalabel[edge.index] = edge.label;
				}
				// A DAG arc kept in reverse gets '~R', which DealString turns back.
				if(checkedge[edge.index][i] == true){
					newmap.addArc(edge.index, i, edge.label+"~R");
					markedge[edge.index][i] = true;
					newmapfa[i] = edge.index;
					newmapfalabel[i] = edge.label+"~R";
				}
				// Clearing the pairs handled here leaves only tree arcs with no DAG arc for the
				// next loop.
				checkedge[i][edge.index] = false;
				checkedge[edge.index][i] = false;
			}
		}
		for(int i=0;i<=len;i++){
			for(int j=0;j<=len;j++){ 
				if( checkedge[i][j] ){
					newmap.addArc(i, j, "None"); 
					newmapfa[j] = i;
					checkedge[i][j] = true;
					newmapfalabel[j] = "None";
				}
			}
		}
		if(!addMoreLabels) return;
		// While onlytwo holds, a label that already contains ';' gets nothing more, so each tree
		// label carries at most one encoded extra arc.
		boolean onlytwo = true;
		for(int i=0;i<=len;i++)	{
			List<PredicateArgumentAdjunctDAG.ArcInfo> p = map[i].getOutArcs();
			Iterator<ArcInfo> ip = p.iterator();
			while(ip.hasNext()){
				ArcInfo nowip = ip.next();
				// Only DAG arcs missing from the tree in both directions are encoded.
				if(markedge[i][nowip.index] == false && markedge[nowip.index][i] == false){
					char addedgetype = FindRelationship(newmap,i,nowip.index);
					switch(addedgetype){
					// i is the tree grandparent of nowip.index, so the code goes on the child's
					// own label and DealString climbs once from its parent.
					case 'f':   
						int comma = newmapfalabel[nowip.index].indexOf(";"); 
						if(onlytwo&&comma!=-1) break;
						newmap.removeArc(newmapfa[nowip.index], nowip.index);
						newmap.addArc(newmapfa[nowip.index], nowip.index, newmapfalabel[nowip.index] + ";!f" + nowip.label);
						newmapfalabel[nowip.index] += ";!f" + nowip.label;
						break;
					// The arc runs from i up to its tree grandparent, so it is stored on i's label
					// with '~R'.
					case 'F':  
						comma = newmapfalabel[i].indexOf(";");
						if(onlytwo&&comma!=-1) break;
						newmap.removeArc(newmapfa[i], i);
						newmap.addArc(newmapfa[i], i, newmapfalabel[i] + ";!f" + nowip.label+"~R");
						newmapfalabel[i] += ";!f"+nowip.label+"~R";
						break;
					case 'g':  
						comma = newmapfalabel[ nowip.index ].indexOf(";");
						if(onlytwo&&comma!=-1) break;
						newmap.removeArc( newmapfa[nowip.index] , nowip.index);
						newmap.addArc( newmapfa[nowip.index] , nowip.index , newmapfalabel[nowip.index] + ";!g" + nowip.label);
						newmapfalabel[nowip.index] += ";!g" + nowip.label;
						break;
					case 'G':   
						comma = newmapfalabel[i].indexOf(";");
						if(onlytwo&&comma!=-1) break;
						newmap.removeArc(newmapfa[i], i);
						newmap.addArc(newmapfa[i], i, newmapfalabel[i] + ";!g" + nowip.label+"~R");
						newmapfalabel[i] += ";!g"+nowip.label+"~R";
						break;
					// i and nowip.index are siblings; xrank and yrank are their positions among
					// the shared parent's children, each counted outward on its own side.
					case 'b':   
						int xrank = getEdgeleftrightrank(newmapfa[i],i);
						int yrank = getEdgeleftrightrank(newmapfa[i],nowip.index);
						// Same side: the code goes on the sibling nearer the parent and stores the
						// rank gap. Example: parent 2 with children 4, 6, 7 and arc 4 to 7 gives
						// ranks 1 and 3, so 4's label gets '!by2' with '~R', and
						// findEdgeleftrightrank_1 counts past 4 to 7.
						if( (newmapfa[i]-i)*(newmapfa[i]-nowip.index) > 0 ){
							if(xrank < yrank){ 
								comma = newmapfalabel[i].indexOf(";");
								if(onlytwo&&comma!=-1) break;
								newmap.removeArc(newmapfa[i], i);
								newmap.addArc(newmapfa[i],i,newmapfalabel[i] + ";!by"+Integer.toString(yrank-xrank) + nowip.label + "~R");
								newmapfalabel[i] += ";!by" + Integer.toString(yrank-xrank) + nowip.label + "~R";
							}
							else{    
								comma = newmapfalabel[ nowip.index].indexOf(";");
								if(onlytwo&&comma!=-1) break;
								newmap.removeArc(newmapfa[i],nowip.index);
								newmap.addArc(newmapfa[i],nowip.index,newmapfalabel[ nowip.index ] + ";!by"+Integer.toString(xrank-yrank) + nowip.label);
								newmapfalabel[ nowip.index ] += ";!by" + Integer.toString(xrank-yrank) + nowip.label;
							}
						}
						else { 
							comma = newmapfalabel[ nowip.index ].indexOf(";");
							if(onlytwo&&comma!=-1) break;
							newmap.removeArc(newmapfa[nowip.index],nowip.index);
							newmap.addArc(newmapfa[nowip.index],nowip.index,newmapfalabel[ nowip.index ] + ";!bn"+Integer.toString(xrank) + nowip.label);
							newmapfalabel[ nowip.index ] += ";!bn" + Integer.toString(xrank) + nowip.label;
						}
						break;									
					// Any other relation stays unencoded, so that DAG arc is absent from the tree.
					default:  
						break;
					}
				}
			}
		}
		return;
	}
	
	/**
	 * Position of yy among xx's children, counted outward from xx toward yy and including yy:
	 * children 4, 6, 7 of 2 give 2 for yy=6.
	 */
	private int getEdgeleftrightrank(int xx, int yy) {
		int step = (yy-xx)/Math.abs(yy-xx);
		int ret = 0;
		for(int i=xx+step;i>=0 && i <= len;i+=step){
			if(newmapfa[i] == xx) {
				ret = ret + 1;
			}
			if(i == yy) break;
		}
		return ret;
	}

	/**
	 * Closeness score where nearer words score higher: with len=10, positions 3 and 5 score 8.
	 */
	private int mEdgeValue(int i, int j) {
		return len - Math.abs(i-j);
	}
	
	/**
	 * Returns 'f' or 'g' when xx is the tree grandparent or great-grandparent of yy, 'F' or 'G'
	 * for the reverse, 'b' for siblings and 'u' otherwise. Both root paths advance together until
	 * one ends, so commonfather ends as the depth of the lowest shared ancestor, and xw and yw are
	 * the depths of xx and yy.
	 */
	private static char FindRelationship(PredicateArgumentAdjunctDAG checkmap, int xx, int yy) {
		int [] xtree = getDFSback(checkmap,xx);
		int [] ytree = getDFSback(checkmap,yy);
		int xi = 0, yi = 0;
		int commonfather = 0;
		int xw = -1, yw = -1;
		do{
			if(xtree[xi] == ytree[yi]){
				commonfather = xi;
			}
			if(xtree[xi] == xx){
				xw = xi;
			}
			else{
				xi = xi + 1;
			}
			if(ytree[yi] == yy){
				yw = yi;
			}
			else{
				yi = yi + 1;
			}
		}while(xw == -1 || yw == -1);
		if(xw - commonfather == 0 && yw - commonfather == 2){
			return 'f';
		}
		if(xw - commonfather == 2 && yw - commonfather == 0){
			return 'F';
		}
		if(xw - commonfather == 0 && yw - commonfather == 3){
			return 'g';
		}			
		if(xw - commonfather == 3 && yw - commonfather == 0){
			return 'G';
		}			
		if(xw - commonfather == 1 && yw - commonfather == 1){
			return 'b';
		}			
		return 'u';
	}
	
	// path from the root down to xx
	private static int[] getDFSback(PredicateArgumentAdjunctDAG checkmap, int xx) {
		int[] ret = new int[MAXN];
		int[] linshi = new int[MAXN];
		int length = 0;
		ArcInfo arc;
		linshi[0] = xx;
		int xi = xx;
		// Follows the first in-arc of each node up to 0, so each node on the way needs one; with 5
		// under 3 under 0 the path is built as 5, 3, 0 and returned as 0, 3, 5.
		while(xi != 0){
			arc = checkmap.getAdjacencyLists()[xi].getInArcs().iterator().next();
			xi = arc.index;
			length = length + 1;
			linshi[length] = xi;
		}
		for(xi = 0; xi <= length ; xi++){
			ret[xi] = linshi[length-xi];
		}
		return ret;
	}


}
