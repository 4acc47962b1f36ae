/*
 * Turns a predicate-argument DAG into a tree and back again. toTree runs a breadth-first walk from
 * node 0 that follows arcs in both directions and keeps the first arc reaching each node, tagging
 * reversed ones with ~R. It then hangs every unreached part under a nearby main-tree node with a
 * None arc and can swap those None arcs for dropped DAG arcs encoded as !target:label. toDAG walks
 * the tree from node 0 and undoes each of these encodings. All working arrays are fields sized by
 * MAXN and reused across calls, so a sentence length must stay below MAXN.
 */
package edu.belriza.coli.treeapprox;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DAG2TreeBFS implements DAG2TreeTransformer {
	private static final int MAXN = 400;

	enum Importance {distance, level;}
	enum Method { left, right, both;}
	PredicateArgumentAdjunctDAG hmap;
	PredicateArgumentAdjunctDAG.PredicateArgumentAdjunctArcAdjacencyList[] map;
	PredicateArgumentAdjunctDAG newmap;
	int[] mark = new int[MAXN];
	/**
	 * Indexed by getEdgeNum, so an arc and its reverse share one flag, which turns true once that
	 * node pair has given a tree arc.
	 */
	boolean[] made = new boolean[MAXN * MAXN];
	/**
	 * Depth of each node in the output tree; father holds each node's parent.
	 */
	int[] ceng = new int[MAXN];
	int[] father = new int[MAXN];
	int len;
	boolean ChangeNoneorNot;
	Method MoveNoneMethod;
	Importance JudgeEdge;
	boolean[] rootnone = new boolean[MAXN];
	int[] matchx = new int[MAXN];
	PredicateArgumentAdjunctDAG.ArcInfo[] matchxedge = new PredicateArgumentAdjunctDAG.ArcInfo[MAXN];
	int[] matchy = new int[MAXN], pointy = new int[MAXN];
	int tot_matchx = 0, tot_matchy = 0;
	int[] bestmatch = new int[MAXN];

	/**
	 * A string matching none of the options leaves its field null. findmarkone then returns 0, and
	 * with no importance every sort key is 0, so doChangeNone keeps the dropped arcs in collection
	 * order.
	 */
	public DAG2TreeBFS(boolean change, String method, String importance){
		ChangeNoneorNot=change;
		if (method.equalsIgnoreCase("left")) MoveNoneMethod=Method.left;
		if (method.equalsIgnoreCase("right")) MoveNoneMethod=Method.right;
		if (method.equalsIgnoreCase("both")) MoveNoneMethod=Method.both;

		if (importance.equalsIgnoreCase("distance")) JudgeEdge=Importance.distance;
		if (importance.equalsIgnoreCase("level")) JudgeEdge=Importance.level;
	}
	public DAG2TreeBFS(){
		ChangeNoneorNot=false;
		MoveNoneMethod=Method.both;
	}
	
	@Override
	public PredicateArgumentAdjunctDAG toDAG(PredicateArgumentAdjunctDAG tree) {
		map = tree.getAdjacencyLists();
		len = tree.sentenceLength();
		newmap = new PredicateArgumentAdjunctDAG(len);
		toDAGWork(0,0);
		// Node indices run from 0 to len, so there are len+1 lists to sort.
		for (int li=0; li<=len; li++)
			newmap.getAdjacencyLists()[li].sortArcs();
		return newmap;
	}

	@Override
	public PredicateArgumentAdjunctDAG toTree(PredicateArgumentAdjunctDAG dag) {
		//Read the input DAG (including the connection between phrases and words)
		map = dag.getAdjacencyLists();
		len = dag.sentenceLength();
		// mark -1 means not reached yet; made and rootnone are cleared because fields outlive
		// earlier calls.
		Arrays.fill(mark, -1);
		Arrays.fill(made, false);
		newmap=new PredicateArgumentAdjunctDAG(len);
		Arrays.fill(rootnone, false);
		ceng[0]=0;
		toTreeWork(0,0);

		// Each node still unreached starts a new component whose mark is its own index, so only
		// the first walk's tree keeps mark 0 and findmarkone attaches components to that tree
		// alone.
		for (int li=0; li<=len; li++) {
			if (mark[li]<0){
				int li_father = findmarkone(li);
				newmap.addArc(li_father,li,"None");
				father[li] = li_father;
				ceng[li] = ceng[li_father]+1;
				toTreeWork(li,li);
				rootnone[li]=true;
			}
		}
		if (ChangeNoneorNot==true) doChangeNone();

		//Output the tree (including the connection between phrases and words)
		return newmap;
	}

	private void toDAGWork(int x, int level){
		//x's not deleted edges from x to y, edge's label=p.get(i).label
		List<PredicateArgumentAdjunctDAG.ArcInfo> p = map[x].getOutArcs();
		Iterator<PredicateArgumentAdjunctDAG.ArcInfo> i = p.iterator();
		while (i.hasNext()) {
			PredicateArgumentAdjunctDAG.ArcInfo tmp = i.next();
			int y = tmp.index;
			DealString(x, y, tmp.label);
			toDAGWork(y, level+1);
		}
	}
	
	/**
	 * Reverses toTree's labelling for one tree arc from x to y. None arcs vanish, a ~R tag is
	 * removed and flips the arc to go from y to x, and !target:label adds an arc from x to the
	 * parsed target instead of y; for example "!12:ARG0" gives an arc from x to 12 labelled ARG0.
	 */
	private void DealString(int x, int y, String ll){
		if (ll.equals("None")) return;
		int flag=0; String truelabel=new String();
		int lenll=ll.length(); char[] tmpc=new char[lenll+10];
		tmpc=ll.toCharArray();
		if (tmpc[0]!='!'){
			for (int i=0; i<lenll; i++){
				switch(tmpc[i]){
					case 'R': 	if (i==0) truelabel+=tmpc[i];
						if (i!=0&&tmpc[i-1]!='~') truelabel+=tmpc[i];
						break;
					case '~': if (tmpc[i+1]=='R')
							flag=2;
						else
							truelabel+=tmpc[i];
						break;
					default:truelabel+=tmpc[i];
				}
			}
			if (flag==2) newmap.addArc(y,x,truelabel);
			else newmap.addArc(x, y, truelabel);
		}
		//!y:label
		else {
			y=0;
			for (int i=1; i<lenll; i++){
				if (tmpc[i]==':') flag=1;
				else
					if (flag>0) truelabel+=tmpc[i];
					else y=y*10+tmpc[i]-'0';
			}
			// Targets outside 0..len are dropped.
			if (y>=0&&y<=len) newmap.addArc(x, y, truelabel);
		}
	}
	
	/**
	 * Q grows as a queue while it is read by index. In-arcs are followed backwards, so a tree arc
	 * can point from an argument to its predicate.
	 */
	private void toTreeWork(int x, int root){
		mark[x]=root;
		ArrayList<Integer> Q = new ArrayList<Integer>();
		Q.add(x);
		for (int i=0; i<Q.size(); i++){
			int lx = Q.get(i);
			//x's not deleted edges from x to y, edge's label=p.get(i).label
			List<PredicateArgumentAdjunctDAG.ArcInfo> p = map[lx].getOutArcs();
			Iterator<PredicateArgumentAdjunctDAG.ArcInfo> ip = p.iterator();
			while (ip.hasNext()) {
				PredicateArgumentAdjunctDAG.ArcInfo tmp = ip.next();
				int ly = tmp.index;
				// A node joins only once, through the first arc that reaches it in queue order.
				if ((!made[getEdgeNum(lx,ly)])&&(mark[ly]<0)) {
					Q.add(ly);
					newmap.addArc(lx,ly,tmp.label);
					mark[ly]=root;
					made[getEdgeNum(lx,ly)]=true;
					father[ly]=lx;
					ceng[ly]=ceng[lx]+1;
				}
			}
			// reversed arcs get the ~R suffix
			p = map[lx].getInArcs();
			ip = p.iterator();
			while (ip.hasNext()) {
				PredicateArgumentAdjunctDAG.ArcInfo tmp = ip.next();
				int ly = tmp.index;
				if ((!made[getEdgeNum(lx,ly)])&&(mark[ly]<0)) {
					Q.add(ly);
					newmap.addArc(lx,ly,tmp.label+"~R");
					mark[ly]=root;
					made[getEdgeNum(lx,ly)]=true;
					father[ly]=lx;
					ceng[ly]=ceng[lx]+1;
				}
			}
		}
	}
	/**
	 * Symmetric key for an unordered pair: with len=5, (3,1) and (1,3) both give 1*6+3=9.
	 */
	private int getEdgeNum(int x, int y){
		if (x<y) return x*(len+1)+y;
		else return y*(len+1)+x;
	}

	// nearest node of the main tree (mark 0) to attach st to
	private int findmarkone(int st){
		if (MoveNoneMethod==Method.left){
			for (int ed=st-1; ed>0; ed--){
				if (mark[ed]==0) return ed;
			}
		}

		if (MoveNoneMethod==Method.right){
			for (int ed=st+1; ed<=len; ed++){
				if (mark[ed]==0) return ed;
			}
		}

		// Checks distances 1, 2, ... on the left first and then on the right, so the left node
		// wins a tie. Node 0 is never searched and is the fallback when nothing is found.
		if (MoveNoneMethod==Method.both){
			int yi;
			for (yi=1; st+yi<=len || st-yi>0; yi++){
				if (st-yi>0&&mark[st-yi]==0) return st-yi;
				if (st+yi<=len&&mark[st+yi]==0) return st+yi;
			}
		}
		return 0;
	}
	
	/**
	 * Pairs each source in matchx with a distinct None root in matchy, keeping left-to-right order
	 * and minimising the summed position distances; this needs tot_matchx <= tot_matchy. bestmatch
	 * is indexed by matchx position and holds matchy positions, and poa and pob undo the sorts.
	 */
	private void tryBestMatch(){
		int a[]=new int[MAXN], b[]=new int[MAXN];
		int poa[]=new int[MAXN], pob[]=new int[MAXN];
		int f[][]=new int[MAXN][MAXN],ffa[][]=new int[MAXN][MAXN];
		for (int ii=0; ii<tot_matchx; ii++) {
			a[ii]=matchx[ii];
			poa[ii]=ii;
		}
		for (int ii=0; ii<tot_matchy; ii++) {
			b[ii]=matchy[ii];
			pob[ii]=ii;
		}
		for (int ii=0; ii<tot_matchx;ii++)
			for (int jj=ii+1; jj<tot_matchx; jj++)
				if (a[ii]>a[jj]){
					int swaptmp=a[ii]; a[ii]=a[jj]; a[jj]=swaptmp;
					swaptmp=poa[ii]; poa[ii]=poa[jj]; poa[jj]=swaptmp;
				}
		for (int ii=0; ii<tot_matchy;ii++)
			for (int jj=ii+1; jj<tot_matchy; jj++)
				if (b[ii]>b[jj]){
					int swaptmp=b[ii]; b[ii]=b[jj]; b[jj]=swaptmp;
					swaptmp=pob[ii]; pob[ii]=pob[jj]; pob[jj]=swaptmp;
				}
		// DP: match sorted x to sorted y in order with minimal total distance
		for (int jj=0; jj<tot_matchy; jj++) {
			f[0][jj]=Math.abs(a[0]-b[jj]);
			ffa[0][jj]=0;
		}
		// f[ii][jj] is the least cost when x number ii takes y number jj after any earlier y kk;
		// jj starts at ii because each earlier x needs its own y. With a={2,7} and b={1,5,9},
		// f[0]={1,3,7}, f[1][1]=1+2=3 and f[1][2]=1+2=3. The strict < keeps column 1, so 2 takes 1
		// and 7 takes 5.
		for (int ii=1; ii<tot_matchx; ii++)
			for (int jj=ii; jj<tot_matchy;jj++) {
				f[ii][jj]=f[ii-1][ii-1];
				ffa[ii][jj]=ii-1;
				for (int kk=ii; kk<jj;kk++)
					if (f[ii-1][kk]<f[ii][jj]) {
						f[ii][jj]=f[ii-1][kk];
						ffa[ii][jj]=kk;
					}
				f[ii][jj]+=Math.abs(a[ii]-b[jj]);
			}
		int best=tot_matchx-1;
		for (int jj=tot_matchx; jj<tot_matchy; jj++)
			if (f[tot_matchx-1][jj]<f[tot_matchx-1][best])
				best=jj;
		int pp=best;
		// Walks ffa back from the best end column to recover each x's y.
		for (int qq=tot_matchx-1; qq>=0; qq--) {
			bestmatch[poa[qq]]=pob[pp];
			pp=ffa[qq][pp];
		}
	}
	/**
	 * Gives None-attached component roots a DAG arc that toTree dropped, so the tree keeps more of
	 * the input's arcs.
	 */
	private void doChangeNone(){

		tot_matchx=0; tot_matchy=0;
		//get matchx
		for (int lx=0; lx<=len; lx++){//deleted line in tree is lx->ly
			List<PredicateArgumentAdjunctDAG.ArcInfo> lxp = map[lx].getOutArcs();
			Iterator<PredicateArgumentAdjunctDAG.ArcInfo> lxpi = lxp.iterator();
			while (lxpi.hasNext()) {
				PredicateArgumentAdjunctDAG.ArcInfo lxpnow = lxpi.next();
				int ly = lxpnow.index;
				// An out-arc counts as dropped only if neither direction of its node pair became a
				// tree arc.
				if (!made[getEdgeNum(lx,ly)]) {
					matchx[tot_matchx]=lx;
					matchxedge[tot_matchx++]=lxpnow;
				}
			}
		}
		if (tot_matchx==0) return;
		//get matchy
		for (int lx=0; lx<=len; lx++)
			if (rootnone[lx]) matchy[tot_matchy++]=lx;
		//directly match or dp
		if (tot_matchy<tot_matchx){
			int[] sortkey=new int[MAXN];
			if (JudgeEdge==Importance.distance)
				for (int lx=0; lx<tot_matchx; lx++){
					sortkey[lx]=Math.abs(matchx[lx]-matchxedge[lx].index);
				}
			if (JudgeEdge==Importance.level)
				for (int lx=0; lx<tot_matchx; lx++){
					sortkey[lx]=-Math.abs(ceng[matchx[lx]]-ceng[matchxedge[lx].index]);
				}
			//sort and take topnum's lines with max len;
			for (int ii=0; ii<tot_matchx; ii++)
				for (int jj=ii+1; jj<tot_matchx; jj++)
					if (sortkey[ii]<sortkey[jj]){
						int swaptmp=sortkey[ii]; sortkey[ii]=sortkey[jj]; sortkey[jj]=swaptmp;
						swaptmp=matchx[ii]; matchx[ii]=matchx[jj]; matchx[jj]=swaptmp;
						PredicateArgumentAdjunctDAG.ArcInfo swaptemp=matchxedge[ii]; matchxedge[ii]=matchxedge[jj]; matchxedge[jj]=swaptemp;
					}
			tot_matchx=tot_matchy;
		}

		tryBestMatch();
		for (int li=0; li<tot_matchx; li++){
			int lx=matchx[li];
			int ly=matchy[bestmatch[li]];
			// A source at or below ly would hang ly under itself; ly then keeps its None arc and
			// the arc is lost.
			int up=lx;
			while (up!=0&&up!=ly) up=father[up];
			if (up==ly) continue;
			// The None arc into ly is replaced by an arc from lx whose !target:label form lets
			// DealString rebuild the dropped arc from lx to its target.
			newmap.removeArc(father[ly], ly);
			newmap.addArc(lx, ly, "!"+String.valueOf(matchxedge[li].index)+":"+matchxedge[li].label);//x-y
			father[ly]=lx;
			ceng[ly]=ceng[lx]+1;
		}
	}
}
