/*
 * Finds a maximum-score projective dependency tree headed by position 0 with Eisner's span dynamic
 * program. doDynamicProgram fills the best score and split point of every span up to len, and
 * getDpMovement, which must follow it, walks the split points back into a head-by-dependent
 * boolean matrix.
 */
package edu.belriza.coli.treeapprox;

public class EisnerDpChart {
	
	int[][][][] dp;
	/**
	 * Split point behind each dp entry, read by the backtracking methods.
	 */
	int[][][][] step;
	boolean[][] edge;
	
	public EisnerDpChart(int n){
		dp = new int[n+1][n+1][2][2];
		step = new int[n+1][n+1][2][2];
		for(int x=0;x<=n;x++){
			for(int i=0;i<2;i++)
				for(int j=0;j<2;j++) dp[x][x][i][j] = 0;
		}
	}
	
	// dp[x][y][d][c]
	// d=1: head on the left, d=0: head on the right
	// c=1: incomplete span, c=0: complete span
	public void doDynamicProgram(int len,int[][] para,int MIN){
		for(int i=1;i<=len;i++) for(int x=0;x<=len-i+1;x++){
			int y = x+i;
			dp[x][y][0][0]=
				dp[x][y][0][1]=
					dp[x][y][1][0]=
						dp[x][y][1][1]= MIN;
			for(int k = x;k<y;k++){
				// Incomplete span: two complete halves joined by an arc between the ends, where
				// para[y][x] scores y heading x and para[x][y] the reverse.
				if( dp[x][y][0][1] < dp[x][k][1][0] + dp[k+1][y][0][0] + para[y][x]){
					dp[x][y][0][1] = dp[x][k][1][0] + dp[k+1][y][0][0] + para[y][x];
					step[x][y][0][1] = k;
				}
				if( dp[x][y][1][1] <  dp[x][k][1][0] +  dp[k+1][y][0][0] + para[x][y]){
					dp[x][y][1][1] = dp[x][k][1][0] +  dp[k+1][y][0][0] + para[x][y];
					step[x][y][1][1] = k;
				}
			}
			for(int k=x+1;k<=y;k++){
				// Complete span: an incomplete span on the head side plus a complete span from its
				// dependent end.
				if( dp[x][y][0][0] < dp[x][k-1][0][0] + dp[k-1][y][0][1] ){
					dp[x][y][0][0] = dp[x][k-1][0][0] + dp[k-1][y][0][1] ;
					step[x][y][0][0] = k-1;
				}
				if( dp[x][y][1][0] < dp[x][k][1][1] + dp[k][y][1][0] ){
					dp[x][y][1][0] = dp[x][k][1][1] + dp[k][y][1][0] ;
					step[x][y][1][0] = k;
				}
			}
		}
	}
	
	public boolean[][] getDpMovement(int len){
		edge = new boolean[len+1][len+1];
		for(int i=0;i<=len;i++) for(int j=0;j<=len;j++) edge[i][j] = false;
		// The whole tree is the complete span 0..len with its head 0 on the left.
		workDpMovement_1_0(0,len);
		return edge;
	}
	
	private void workDpMovement_1_0(int x,int y) {
		if(x>=y) return;
		workDpMovement_1_1(x, step[x][y][1][0]);
		workDpMovement_1_0(step[x][y][1][0], y);
	}

	private void workDpMovement_0_0(int x,int y) {
		if(x>=y) return;
		workDpMovement_0_0(x,step[x][y][0][0]);
		workDpMovement_0_1(step[x][y][0][0],y);		
	}

	/**
	 * Each incomplete span records its arc, then splits into its two complete halves.
	 */
	private void workDpMovement_1_1(int x,int y) {
		if(x>=y) return;
		edge[x][y] = true;
		workDpMovement_1_0(x,step[x][y][1][1]);
		workDpMovement_0_0(step[x][y][1][1]+1 , y);	
	}

	private void workDpMovement_0_1(int x,int y) {
		if(x>=y) return;
		edge[y][x] = true;
		workDpMovement_1_0(x,step[x][y][0][1]);
		workDpMovement_0_0(step[x][y][0][1]+1 , y);	
	}
}
