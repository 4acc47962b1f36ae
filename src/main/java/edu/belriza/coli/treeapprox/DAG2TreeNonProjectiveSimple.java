/*
 * Converts a predicate-argument-adjunct DAG into a tree over the same word positions, and converts
 * such a tree back. toTree weights every ordered pair of positions and lets
 * ChuLiuEdmondsforNonProjective pick an arc set. It then copies the chosen arcs with their DAG
 * labels, marking reversed arcs with "~R" and unmatched arcs with "None". Optionally it folds
 * dropped DAG arcs into a parent arc's label as ';'-separated parts. toDAG walks such a tree
 * breadth-first from node 0 and decodes each label back into arcs; both directions share the
 * instance arrays newmapfa, newmapfalabel and markedge, so one instance handles one conversion at
 * a time.
 */
package edu.belriza.coli.treeapprox;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.ArcInfo;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.PredicateArgumentAdjunctArcAdjacencyList;

import java.util.Iterator;
import java.util.List;

public class DAG2TreeNonProjectiveSimple implements DAG2TreeTransformer 
{
    /**
     * Every array is indexed by positions 0..len, so len must stay below MAXN.
     */
    private final static int MAXN = 400;
    boolean addMoreLabels = false;
    /**
     * Adjacency lists of the input graph of the current call, indexed by position, with 0 as the
     * root.
     */
    PredicateArgumentAdjunctArcAdjacencyList[] map;
    PredicateArgumentAdjunctDAG newmap;
    int [] newmapfa = new int[MAXN]; //for the father of each node
    String [] newmapfalabel = new String[MAXN]; //labels related with its father
    /**
     * Marks position pairs already carried by a tree arc; AddMoreLabels relies on it to find DAG
     * arcs the tree dropped.
     */
    boolean [][] markedge = new boolean[MAXN][MAXN];
    int len;
    int [][] value = new int[MAXN][MAXN];
    /**
     * Bonus for a pair joined by a DAG arc in either direction; it dwarfs the distance score,
     * which is at most len.
     */
    private final static int isEdge = 1000000;
    /**
     * Extra bonus for the DAG's own direction; it exceeds any distance difference while len stays
     * below MAXN.
     */
    private final static int isForward = 1000;
    
    public DAG2TreeNonProjectiveSimple()
    {
    	addMoreLabels = false;
    }
    
    public DAG2TreeNonProjectiveSimple(boolean morelabels)
    {
    	addMoreLabels = morelabels;
    }
    
    /**
     * The input must be a tree rooted at 0 whose labels use toTree's encoding, since toDAGWork
     * enqueues a node once per incoming arc.
     */
    public PredicateArgumentAdjunctDAG toDAG(PredicateArgumentAdjunctDAG tree)
    {
    	map = tree.getAdjacencyLists();
    	len = tree.sentenceLength();
    	newmap = new PredicateArgumentAdjunctDAG(len);
    	toDAGWork();
    	return newmap;
    }
    
    private void toDAGWork()
    {
    	// Unvisited positions keep -1, which the rank walks never match and which stops the
    	// ancestor climbs in DealString.
    	for (int i = 0; i <= len; ++i)
    		newmapfa[i] = -1;
    	
    	int[] queue = new int[MAXN];
        // Array queue with slots from 1: closed is the last slot read and open the last slot
        // filled, so the loop ends when they meet.
        int open = 1, closed = 0;
        queue[1] = 0;
        
        while (closed < open) 
        {
            ++closed;
            int x = queue[closed];
            
            // All children of x get their parent before any of x's labels are decoded, because the
            // sibling-rank parts count x's children on both sides; ancestor parts use parents of
            // x, already set since BFS reaches ancestors first.
            List<ArcInfo> p = map[x].getOutArcs();
            Iterator<ArcInfo> i = p.iterator();
            ArcInfo tmp;
            while (i.hasNext())
            {
            	tmp = i.next();
            	int y = tmp.index;
            	newmapfa[y] = x;
            	++open;
            	queue[open] = y;
            }
            
            i = p.iterator();
            while (i.hasNext())
            {
            	tmp = i.next();
            	int y = tmp.index;
            	DealString(x, y, tmp.label);
            }
        }
    }
    
    //Parses a combined tree label (parts separated by ';') and adds the encoded arcs back.
    private void DealString(int x, int y, String ll)
    {
    	// A whole label of "None" marks a chart arc with no DAG counterpart, so nothing is
    	// restored.
    	if (ll.equals("None"))
    		return;
    	int flag = 0, rev = 0, rank = 0;
    	// The trailing ';' makes the last part flush through the ';' case like every earlier part.
    	ll += ";";
    	String truelabel = new String();
    	int lenll = ll.length();
    	char[] tmpc = new char[lenll+10];
    	tmpc = ll.toCharArray();
    	int i = 0;
    	while (i < lenll)
    	{
    		switch (tmpc[i])
    		{
    		case 'R':
    			if (i == 0)
    				truelabel += tmpc[i];
    			if ((i != 0)&&(tmpc[i-1] != '~'))
    				truelabel += tmpc[i];
    			++i;
    			break;
			// '~R' sets rev so the part is re-added from y to x.
			case '~':
				if (tmpc[i+1] == 'R')
				{
					rev = 1;
					i += 2;
				}
				else
				{
					truelabel += tmpc[i];
					++i;
				}
				break;
			// !f and !g climb one or two levels from x; !by and !bn pick a sibling of y by rank,
			// read as the single character after the two-letter tag.
			case '!':
				if (tmpc[i+1] == 'f')
				{
					flag = 3;
					i += 2;
				}
				else if (tmpc[i+1] == 'g')
				{
					flag = 4;
					i += 2;
				}
				else if (tmpc[i+1] == 'b')
					if (tmpc[i+2] == 'y')
					{
						flag = 1;
						rank = tmpc[i+3]-'0';
						i += 4;
					}
					else
					{
						flag = 2;
						rank = tmpc[i+3]-'0';
						i += 4;
					}
				break;
    		// Each part is resolved against the tree arc x->y. Example: on arc p->c, part "!fA1~R"
    		// lifts lx to p's parent g, and rev swaps the ends, giving arc c->g labeled A1; a
    		// climb that reaches -1 adds nothing.
    		case ';':
    			int lx = x, ly = y;
    			//change the part between x and y according to the information.
    			if ((flag >= 3)&&(lx != -1))
    				lx = newmapfa[lx];
    			if ((flag >= 4)&&(lx != -1))
    				lx = newmapfa[lx];
    			if (flag == 1)
    				lx = this.findEdgeleftrightrank_1(lx, ly, rank);
    			if (flag == 2)
    				lx = this.findEdgeleftrightrank_2(lx, ly, rank);
    			if (lx != -1)
    			{
	    			if (!truelabel.equals("None"))
	    				if (rev == 1)
	    					newmap.addArc(ly, lx, truelabel);
	    				else
	    					newmap.addArc(lx, ly, truelabel);
    			}
	    	    rev = 0;
	    	    flag = 0;
	    	    truelabel = "";
	    	    ++i;
	    	    break;
			default:
				truelabel += tmpc[i];
				++i;
				break;
    		}
    	}
    }
    
    private int findEdgeleftrightrank_2(int lx, int ly, int rank)
    {
    	int help = 0;
    	// lx must differ from ly. The walk goes away from ly and returns the rank-th child of lx it
    	// meets, or -1.
    	int step = 0 - (ly-lx)/Math.abs(ly-lx);
    	for (int i = lx+step; (i >= 0)&&(i <= len); i += step)
    	{
    		if (newmapfa[i] == lx)
    			++ help;
    		if (help == rank)
    			return i;
    	}
    	return -1;
    }
    //walks from lx towards ly and beyond, returning the node where the count of lx's children reaches rank.
    private int findEdgeleftrightrank_1(int lx, int ly, int rank)
    {
    	int help = 0;
    	int step = (ly-lx)/Math.abs(ly-lx);
    	for (int i = lx+step; (i >= 0)&&(i <= len); i += step)
    	{
    		if (newmapfa[i] == lx)
    			++ help;
    		// The target's rank is ly's own plus rank, so it lies past ly. If ly is lx's 2nd child
    		// on its side and rank is 3, the 5th child met is returned.
    		if (i == ly)
    			rank += help;
    		// The second test keeps the match strictly beyond ly, so a count reached before ly is
    		// ignored.
    		if ((help == rank)&&((i-ly)*step > 0))
    			return i;
    	}
    	return -1;
    }
    
    public PredicateArgumentAdjunctDAG toTree(PredicateArgumentAdjunctDAG dag)
    {
    	//Preparing Step: Initiation
    	map = dag.getAdjacencyLists();
    	len = dag.sentenceLength();
    	newmap = new PredicateArgumentAdjunctDAG(len);
    	
    	for (int i = 0; i <= len; ++i)
    		for (int j = 0; j <= len; ++j)
    			value[i][j] = 0;
    	
    	for (int j = 0; j <= len; ++j)
    	{
    		// Pairs touching root 0 start far below every other weight; the arc loop raises only
    		// those that match a DAG arc or its reverse.
    		value[0][j] = -100000000;
    		value[j][0] = -100000000;
    	}
    	
    	//Preparing Step: weight existing arcs higher than non-arcs,
    	//forward arcs higher than reversed ones
    	int i;
    	for (i = 0; i <= len; ++i)
    	{
    		List<ArcInfo> p = map[i].getOutArcs();
            Iterator<ArcInfo> ip = p.iterator();
            while (ip.hasNext())
            {
            	ArcInfo edge = ip.next();
            	int j = edge.index;
            	value[i][j] = isEdge+isForward+mEdgeValue(i, j);
            	// The '<' test stops a forward weight already set for j->i from being lowered to a
            	// reverse weight. Example with len 10 and arc 3->5: value[3][5]=1001008 and
            	// value[5][3]=1000008.
            	if (value[j][i] < isEdge+mEdgeValue(i, j))
            		value[j][i] = isEdge+mEdgeValue(i, j);
            }
    	}
    	for (i = 1; i <= len; ++i)
    	{
    		for (int j = 1; j <= len; ++j)
    		{
    			// Remaining word pairs get distance scores only; the diagonal stays 0.
    			if ((value[i][j] == 0)&&(i != j))
    				value[i][j] = mEdgeValue(i, j);
    		}
    	}
    	//work
        ChuLiuEdmondsforNonProjective ansChart = new ChuLiuEdmondsforNonProjective(len+1, value);
        // work must run before any checkEdgeinAnsMap query.
        ansChart.work();
    	
    	
        for (i = 0; i <= len; ++i)
        	for (int j = 0; j <= len; ++j)
        		markedge[i][j] = false;
        //restore edges according to ansChart, there will be no cycle created
        for (i = 0; i <= len; ++i)
        {
            List<ArcInfo> listOutArcs = map[i].getOutArcs();
            Iterator<ArcInfo> iteratorOutArcs = listOutArcs.iterator();
            while (iteratorOutArcs.hasNext()) 
            {
                ArcInfo nowEdge = iteratorOutArcs.next();
                
				if (ansChart.checkEdgeinAnsMap(i, nowEdge.index))
                {
                	if (markedge[i][nowEdge.index])
                		continue;
                	newmap.addArc(i, nowEdge.index, nowEdge.label);
                	newmapfa[nowEdge.index] = i;
                	newmapfalabel[nowEdge.index] = nowEdge.label;
                	markedge[i][nowEdge.index] = true;
                	markedge[nowEdge.index][i] = true;
                }
            }
        }
        // Pass 2: chosen arcs running against a DAG arc take its label plus "~R", which DealString
        // reads back as a reversal.
        for (i = 0; i <= len; ++i)
        {
            List<ArcInfo> listOutArcs = map[i].getOutArcs();
            Iterator<ArcInfo> iteratorOutArcs = listOutArcs.iterator();
            while (iteratorOutArcs.hasNext()) 
            {
                ArcInfo nowEdge = iteratorOutArcs.next();
                if (ansChart.checkEdgeinAnsMap(nowEdge.index, i))
                {
                	if (markedge[nowEdge.index][i])
                		continue;
                	newmap.addArc(nowEdge.index, i, nowEdge.label+"~R");
                	newmapfa[i] = nowEdge.index;
                	newmapfalabel[i] = new String(nowEdge.label+"~R");
                	markedge[nowEdge.index][i] = true;
                	markedge[i][nowEdge.index] = true;
                }
            }
        }
        
        // Pass 3: chosen arcs left here join positions with no DAG arc in either direction and get
        // "None"; only i->j is marked.
        for (i = 0; i <= len; ++i)
        {
        	for (int j = 0; j <= len; ++j)
        		if (!markedge[i][j])
        		{
        			if (ansChart.checkEdgeinAnsMap(i, j))
        			{
        				newmap.addArc(i, j, "None");
        				newmapfa[j] = i;
        				newmapfalabel[j] = new String("None");
                    	markedge[i][j] = true;
        			}
        		}
        }
        
        if (addMoreLabels)
        	AddMoreLabelsForSpecialRelations();
        
    	return newmap;
    }
    
    /**
     * For each DAG arc the tree dropped in both directions, classifies how its ends relate in the
     * tree and appends one encoded part to a tree arc's label, keeping newmap and newmapfalabel in
     * step.
     */
    private void AddMoreLabelsForSpecialRelations()
    {
    	int i;
    	// onlytwo is never cleared, so a label that already contains ';' is not extended and that
    	// DAG arc stays unencoded.
    	boolean onlytwo = true;
    	char addedgetype;
        for (i = 0; i <= len; ++i)
        {
        	List<ArcInfo> p = map[i].getOutArcs();
            Iterator<ArcInfo> ip = p.iterator();
            while (ip.hasNext())
            {
            	ArcInfo nowip = ip.next();
            	if ((!markedge[i][nowip.index])&&(!markedge[nowip.index][i]))
            	{
            		addedgetype = FindRelationship(newmap, i, nowip.index);
            		switch (addedgetype)
            		{
            		case 'F':
            			{
	            			// 'F': i lies two levels under nowip.index, so the part goes on i's
	            			// own arc with "~R"; decoding climbs once from i's parent to
	            			// nowip.index and reverses back to i->nowip.index.
	            			int comma = newmapfalabel[i].indexOf(";");
	            			//a label already carrying an extra part is not extended again
	            			if (onlytwo && (comma != -1))
	            				continue;
	            			newmap.removeArc(newmapfa[i], i);
	            			newmap.addArc(newmapfa[i], i, newmapfalabel[i]+";!f"+nowip.label+"~R");
	            			newmapfalabel[i] = newmapfalabel[i]+";!f"+nowip.label+"~R";
	            			break;
            			}
            		case 'G':
            			{
	            			int comma = newmapfalabel[i].indexOf(";");
	            			if (onlytwo && (comma != -1))
	            				continue;
	            			newmap.removeArc(newmapfa[i], i);
	            			newmap.addArc(newmapfa[i], i, newmapfalabel[i]+";!g"+nowip.label+"~R");
	            			newmapfalabel[i] = newmapfalabel[i]+";!g"+nowip.label+"~R";
	            			break;
            			}
            		// 'b': both ends are children of newmapfa[i]. Example: parent 4, i=6 as first
            		// child to the right and nowip.index=9 as third, both ranks counted outward,
            		// so i's label gains ";!by2"+label+"~R"; on opposite sides nowip.index's label
            		// gets "!bn" with i's rank instead.
            		case 'b':
            			int xrank = getEdgeleftrightrank(newmapfa[i], i);
            			int yrank = getEdgeleftrightrank(newmapfa[i], nowip.index);
            			if ((newmapfa[i]-i)*(newmapfa[i]-nowip.index) > 0)
            			{
	            			if (xrank < yrank)
	            			{
		            			int comma = newmapfalabel[i].indexOf(";");
		            			if (onlytwo && (comma != -1))
		            				continue;
		            			newmap.removeArc(newmapfa[i], i);
		            			newmap.addArc(newmapfa[i], i, newmapfalabel[i]+";!by"+Integer.toString(yrank-xrank)+nowip.label+"~R");
		            			newmapfalabel[i] = newmapfalabel[i]+";!by"+Integer.toString(yrank-xrank)+nowip.label+"~R";
	            			}
	            			else
	            			{
		            			int comma = newmapfalabel[nowip.index].indexOf(";");
		            			if (onlytwo && (comma != -1))
		            				continue;
		            			newmap.removeArc(newmapfa[i], nowip.index);
		            			newmap.addArc(newmapfa[i], nowip.index, newmapfalabel[nowip.index]+";!by"+Integer.toString(xrank-yrank)+nowip.label);
		            			newmapfalabel[nowip.index] = newmapfalabel[nowip.index]+";!by"+Integer.toString(xrank-yrank)+nowip.label;
	            			}
            			}
            			else
            			{
	            			int comma = newmapfalabel[nowip.index].indexOf(";");
	            			if (onlytwo && (comma != -1))
	            				continue;
	            			newmap.removeArc(newmapfa[nowip.index], nowip.index);
	            			newmap.addArc(newmapfa[nowip.index], nowip.index, newmapfalabel[nowip.index]+";!bn"+Integer.toString(xrank)+nowip.label);
	            			newmapfalabel[nowip.index] = newmapfalabel[nowip.index]+";!bn"+Integer.toString(xrank)+nowip.label;
            			}
            			break;
            		// 'f': nowip.index is i's grandchild, so the part goes on nowip.index's arc
            		// and decoding climbs from its parent to i.
            		case 'f':
            			int comma = newmapfalabel[nowip.index].indexOf(";");
            			if (onlytwo && (comma != -1))
            				continue;
            			newmap.removeArc(newmapfa[nowip.index], nowip.index);
            			newmap.addArc(newmapfa[nowip.index], nowip.index, newmapfalabel[nowip.index]+";!f"+nowip.label);
            			newmapfalabel[nowip.index] = newmapfalabel[nowip.index]+";!f"+nowip.label;
            			break;
            		// 'g': as 'f' but three levels apart, so decoding climbs twice.
            		case 'g':
            			comma = newmapfalabel[nowip.index].indexOf(";");
            			if (onlytwo && (comma != -1))
            				continue;
            			newmap.removeArc(newmapfa[nowip.index], nowip.index);
            			newmap.addArc(newmapfa[nowip.index], nowip.index, newmapfalabel[nowip.index]+";!g"+nowip.label);
            			newmapfalabel[nowip.index] = newmapfalabel[nowip.index]+";!g"+nowip.label;
            			break;
            		case 'u':
            			break;
    				default:
    					break;
            		}
            	}
            }
        }
    }
    
    //closer words get higher values
    private int mEdgeValue(int i, int j)
    {
    	// With len 10, positions 3 and 4 score 9, while 1 and 10 score 1; distinct positions score
    	// from 0 to len-1.
    	return len-Math.abs(i-j);
    }
    
    private int getEdgeleftrightrank(int xx, int yy)
    {
    	//walking from xx to yy, count the children of xx passed on the way
    	int step = (yy-xx)/Math.abs(yy-xx), ret = 0;
    	for (int i = xx+step; (i >= 0)&&(i <= len); i += step)
    	{	    		
    		if (newmapfa[i] == xx)
    			++ ret;
    		if (i == yy)
	    		break;
    	}
    	return ret;
    }
    
    /**
     * Compares the root paths of xx and yy: 'f'/'g' when xx is yy's ancestor two/three levels up,
     * 'F'/'G' for the converse, 'b' for siblings, 'u' otherwise.
     */
    private static char FindRelationship(PredicateArgumentAdjunctDAG checkmap, int xx, int yy)
    {
    	int[] xtree = getDFSback(checkmap, xx);
    	int[] ytree = getDFSback(checkmap, yy);
    	int xi = 0, yi = 0;
    	int commonfather = 0;
    	int xw = -1, yw = -1;
    	// Both paths are stepped together from the root, each stopping at its own node, so
    	// commonfather ends as the deepest index at which both hold the same node.
    	for (;;)
    	{
    		if (xtree[xi] == ytree[yi])
    			commonfather = xi;
    		//once xx is found, the common father has already been found
    		if (xtree[xi] == xx)
    			xw = xi;
    		else
    			++ xi;
    		//same
    		if (ytree[yi] == yy)
    			yw = yi;
    		else
    			++ yi;
    		if ((xw != -1)&&(yw != -1))
    			break;
    	}
    	if ((xw - commonfather == 0)&&(yw - commonfather == 2) )
    		return 'f';
    	if ((xw - commonfather == 2)&&(yw - commonfather == 0) )
    		return 'F';
    	if ((xw - commonfather == 0)&&(yw - commonfather == 3) )
    		return 'g';
    	if ((xw - commonfather == 3)&&(yw - commonfather == 0) )
    		return 'G';
    	if ((xw - commonfather == 1)&&(yw - commonfather == 1) )
    		return 'b';
    	return 'u';
    }
    
    /**
     * Follows the first incoming arc of each node up to 0; every non-root node on the way must
     * have one.
     */
    private static int[] getDFSback(PredicateArgumentAdjunctDAG checkmap, int xx)
    {
    	int[] ret = new int[MAXN];
    	int[] linshi = new int[MAXN];
    	int length = 0;
    	linshi[0] = xx;
    	int xi = xx;
    	while (xi != 0)
    	{
    		ArcInfo arc = checkmap.getAdjacencyLists()[xi].getInArcs().iterator().next();
    		xi = arc.index;
    		++ length;
    		linshi[length] = xi;
    	}
    	// linshi holds xx first and 0 last; copying it backwards gives, for 7 under 4 under 0,
    	// [0,4,7], with later entries left 0.
    	for (xi = 0; xi <= length; ++xi)
    		ret[xi] = linshi[length-xi];
    	return ret;
    }
}
