/*
 * Finds a maximum-weight spanning arborescence rooted at node 0, where map[i][j] is the weight of
 * the edge from i to j. work calls the recursive mainwork, which picks each node's best incoming
 * edge, contracts one cycle into a single node, recurses on the smaller graph and then expands the
 * cycle again. The chosen edges land in ansMap, which checkEdgeinAnsMap reads.
 */
package edu.belriza.coli.treeapprox;

import java.util.Arrays;

public class ChuLiuEdmondsforNonProjective{
	/**
	 * Negated, it is the weight given to edges that do not exist in a contracted graph.
	 */
	final int MAXINT=100000000;
	int n;
	int[][] map;
	boolean[][] ansMap;
	public ChuLiuEdmondsforNonProjective(int len, int[][] value){
		n=len;
		map=new int[n][n];
		ansMap=new boolean[n][n];//是否选中该边
		for(int i=0; i<len; i++)
			for(int j=0; j<len; j++)
				map[i][j]=value[i][j];
	}
	/**
	 * Returns each node's head, with -1 for node 0 and for nodes inactive at this level. This call
	 * and its recursion rewrite nowNodeExist in place.
	 */
	private int[] mainwork(int[] nowNodeExist, int[][] nowEdgeValue){
		int NodesHead[]=new int[n];
		NodesHead[0]=-1;
		for(int i=1; i<n; i++){
			NodesHead[i]=-1;
			// Only states 0 and 1 take part, and ties keep the first head found because the
			// comparison is strict.
			if(nowNodeExist[i]<=1){
				for(int j=0; j<n; j++)
					if(i!=j&&nowNodeExist[j]<=1){
						if(NodesHead[i]==-1)
							NodesHead[i]=j;
						else{
							if(nowEdgeValue[j][i]>nowEdgeValue[NodesHead[i]][i])
								NodesHead[i]=j;
						}
					}
			}
		}

		//find circle if circle exists
		boolean circleExists=false;
		int circleLen=0,circleValueTot=0;
		int[] circle=new int[n];
		boolean[] hasCheck=new boolean[n] ;
		Arrays.fill(hasCheck, false);
		for(int i=0; i<n; i++)
			if(!hasCheck[i]&&NodesHead[i]!=-1){
				int checkTot=0;
				int checkList[]=new int[n];
				int j=i;
				while(!hasCheck[j]){
					checkList[checkTot++]=j;
					hasCheck[j]=true;
					j=NodesHead[j];
					if(j==-1)break;
				}
				// the walk closes a circle if it stopped on a node visited in this same walk
				int circleExistsPosition=0;
				for(int k=0; k<checkTot; k++)
					if(checkList[k]==j){
						circleExists=true;
						circleExistsPosition=k;
					}
				if(circleExists){
					circleLen=checkTot-circleExistsPosition;
					for(int k1=circleExistsPosition; k1<checkTot; k1++){
						circle[k1-circleExistsPosition]=checkList[k1];
						circleValueTot+=nowEdgeValue[NodesHead[checkList[k1]]][checkList[k1]];
					}
					break;
				}
			}
		if (!circleExists) 
			return NodesHead;
		int[] lastNodesHead=new int[n];
		int[] lastNodeExist=new int[n];
		int[] realTailofEdge=new int[n];
		int[] realHeadofEdge=new int[n];
		for(int i=0; i<n; i++)
			lastNodesHead[i]=NodesHead[i];
		
		int headofCircle=circle[0];
		//nowNodeExist---2-in circle 1-head of circle (stands for the contracted circle) 0-outside 3-contracted earlier
		for(int i=0; i<n; i++){
			if(nowNodeExist[i]<2)nowNodeExist[i]=0;
			else nowNodeExist[i]=3;
		}
		for(int i=0; i<circleLen; i++)
			nowNodeExist[circle[i]]=2;
		nowNodeExist[headofCircle]=1;
		int[][] newEdgeValue = new int[n][n];
		for(int i=0; i<n; i++)
			for(int j=1; j<n; j++)
				newEdgeValue[i][j]=-MAXINT;
		for(int i=0; i<n; i++)
			for(int j=1; j<n; j++)
				if(i!=j){
					if(nowNodeExist[i]==0&&nowNodeExist[j]==0) newEdgeValue[i][j]=nowEdgeValue[i][j];
					if(nowNodeExist[i]==0&&nowNodeExist[j]<=2&&nowNodeExist[j]>=1){
						// Entering the cycle at j replaces j's own cycle edge: a cycle weight of
						// 10, w(i,j)=4 and a cycle edge into j of 3 give 4+10-3=11. The best j for
						// each i becomes the edge into the contracted node, and realTailofEdge
						// remembers that j.
						int tmpValue=nowEdgeValue[i][j]+circleValueTot-nowEdgeValue[NodesHead[j]][j];
						if(tmpValue>newEdgeValue[i][headofCircle]){
							newEdgeValue[i][headofCircle]=tmpValue;
							realTailofEdge[i]=j;
						}
					}
					if(nowNodeExist[i]>=1&&nowNodeExist[i]<=2&&nowNodeExist[j]==0)
						if(nowEdgeValue[i][j]>newEdgeValue[headofCircle][j]){
							newEdgeValue[headofCircle][j]=nowEdgeValue[i][j];
							realHeadofEdge[j]=i;
						}
				}
		// The recursion rewrites nowNodeExist, so this copy keeps the members of this cycle.
		for(int i=0; i<n; i++)
			lastNodeExist[i]=nowNodeExist[i];
		NodesHead=mainwork(nowNodeExist, newEdgeValue);
		//change nodes on the circle accroding to which edge was deleted.
		int x=NodesHead[headofCircle];
		int y=realTailofEdge[x];
		NodesHead[headofCircle]=-1;
		NodesHead[y]=x;
		for(int i=0; i<n; i++){
			if(lastNodeExist[i]>=1&&lastNodeExist[i]<=2&&i!=y)
				NodesHead[i]=lastNodesHead[i];
		}
		for(int i=0; i<n; i++)
			if(NodesHead[i]==headofCircle&&lastNodeExist[i]==0) NodesHead[i]=realHeadofEdge[i];
		return NodesHead;
	}


	public void work(){
		int[] nowNodeExist =new int[n];
		Arrays.fill(nowNodeExist, 0);
		int[] NodesHead=new int[n];
		NodesHead=mainwork(nowNodeExist, map);
		for(int i=0; i<n; i++)
			for(int j=0; j<n; j++)
				ansMap[i][j]=false;
		for(int i=1; i<n; i++)
						ansMap[NodesHead[i]][i]=true;
	}

	public boolean checkEdgeinAnsMap(int x, int y){//if edge form x to y is selected
		return ansMap[x][y];
	}
}
