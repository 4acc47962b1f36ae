/*
 * Converts between a sentence's predicate-argument-adjunct DAG and a binarized, bracketed
 * phrase-structure string, in both directions. toTree first projectivizes the gold DAG with
 * DAG2TreeProjectiveSimple. toTreeWork then splits word spans at heads and labels each node with
 * an arc label, "Blank" or a POS tag, plus a suffix: "l" or "r" says which child holds the head,
 * and "v" marks a single child. toDAG parses such a string with stringToTree and makes two
 * preorder passes over the same nodes: toDAGPreparation records each node's head word, the words
 * and the tags, then toDAGWork adds one arc per labeled node. Both passes share the counter
 * number, the arrays realwords and isposs, and the fields words and poss, so they must run in that
 * order.
 */
package edu.belriza.coli.treeapprox;

import edu.berkeley.nlp.syntax.Tree;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import java.util.ArrayList;
import java.util.Iterator;

public class DAG2TreePhraseStructureTree {
	/**
	 * MAXN is the slot count of the breadth-first queues; MAXT bounds the preorder node numbers,
	 * starting at 1, that toDAG stores in father, realwords and isposs.
	 */
	private static final int MAXN = 400;
	private static final int MAXT = 10000;
	
	/**
	 * Shared across calls: each toTree call overwrites this node's label and children.
	 */
	Tree<String> psTree = new Tree<String>("ROOT", new ArrayList<Tree<String>>(2));
	/**
	 * DAG node 0 is the artificial root and word i (0-based) is node i+1, hence the +1 and -1
	 * conversions throughout.
	 */
	PredicateArgumentAdjunctDAG.PredicateArgumentAdjunctArcAdjacencyList[] map;
	PredicateArgumentAdjunctDAG projDAG, newDAG;
	String[] poss, words;
	
	int[] father = new int[MAXT];
	int[] realwords = new int[MAXT];
	int possnumber, wordsnumber, number;
	boolean[] isposs = new boolean[MAXT];
	
	public String toTree(SentenceForDAGParsing sent)
	{
		DAG2TreeProjectiveSimple dag2tree = new DAG2TreeProjectiveSimple(false);
		projDAG = dag2tree.toTree(sent.getGoldDAG());
		map = projDAG.getAdjacencyLists();
		poss = sent.tags();
		words = sent.words();
		// round brackets would clash with the bracketed tree notation
		for (int i=0; i<words.length; ++i)
		{
			if (words[i].equalsIgnoreCase("(")) words[i]= "[";
			if (words[i].equalsIgnoreCase(")")) words[i]= "]";
			if (poss[i].equalsIgnoreCase("(")) poss[i]= "[";
			if (poss[i].equalsIgnoreCase(")")) poss[i]= "]";
		}
		
		int len = sent.numOfWords();
		// Only the first out-arc of node 0 is taken as the sentence head; its index is a 1-based
		// node number.
		PredicateArgumentAdjunctDAG.ArcInfo rootEdge = projDAG.getAdjacencyLists()[0].getOutArcs().iterator().next();
		ArrayList<Tree<String>> newChildren = new ArrayList<Tree<String>>();		
		if (rootEdge.index==1) {
			if (1 <= len-1) psTree.setLabel("ROOTl");
			else psTree.setLabel("ROOTv");
			newChildren.add(toTreeWork(0, 0, 0, 0));
			if (1 <= len-1) newChildren.add(toTreeWork(0, 1, len-1, -1));
		}else
		if (rootEdge.index==len){
			if (len-2>=0) psTree.setLabel("ROOTr");
			else psTree.setLabel("ROOTv");
			if (len-2>=0) newChildren.add(toTreeWork(len-1, 0, len-2, -1));
			newChildren.add(toTreeWork(len-1, len-1, len-1, len-1));
		}else
		{
			// Head in mid-sentence: the left child covers the head's left dependents, and the
			// right child covers the head plus everything to its right.
			psTree.setLabel("ROOTr");
			newChildren.add(toTreeWork(rootEdge.index-1, 0, rootEdge.index-2, -1));
			newChildren.add(toTreeWork(rootEdge.index-1, rootEdge.index-1, len-1, rootEdge.index-1));
		}
		psTree.setChildren(newChildren);
		Tree<String> retTree = new Tree<String>("S");
		ArrayList<Tree<String>> retnewChildren = new ArrayList<Tree<String>>();
		retnewChildren.add(psTree);
		retTree.setChildren(retnewChildren);
		return retTree.toString();
	}
	
	/**
	 * Builds the subtree for words lNode..rNode. With headIndex -1 the span holds only dependents
	 * of word fromNode and their yields; otherwise headIndex is the span's head, and every call
	 * here passes fromNode equal to it. Example: words 0..2 with head 1, dependent 0 labeled A and
	 * dependent 2 labeled B give (ROOTr (Av (P0v w0)) (Blankl (P1v w1) (Bv (P2v w2)))), where
	 * P0..P2 are the tags and w0..w2 the words.
	 */
	private Tree<String> toTreeWork(int fromNode, int lNode, int rNode, int headIndex)
	{
		if (lNode>rNode) return null;
		Tree<String> tree = new Tree<String>("");
		ArrayList<Tree<String>> newChildren = new ArrayList<Tree<String>>();
		if (headIndex==-1)
		{
			// Span right of the head: the nearest (leftmost) dependent is split off with a yield
			// ending at goRightFarest, and the rest recurses with the same head. This yields a
			// right-branching chain of "l" nodes ending in a "v" node, and it relies on that yield
			// starting at lNode.
			if (fromNode<=lNode)
			{
				int leftmostIndex = rNode+1;
				String leftmostLabel = new String();
				Iterator<PredicateArgumentAdjunctDAG.ArcInfo> iArc = map[fromNode+1].getOutArcs().iterator();
				while (iArc.hasNext()){
					PredicateArgumentAdjunctDAG.ArcInfo nowArc = iArc.next();
					// index-1 turns the 1-based arc target into a word position; only targets
					// inside the span count.
					if (nowArc.index<=rNode+1&&nowArc.index>=lNode+1&&nowArc.index-1<leftmostIndex) 
					{
						leftmostIndex=nowArc.index-1;
						leftmostLabel = nowArc.label;
					}
				}
				int  cutPoint = goRightFarest(leftmostIndex);
				if (cutPoint+1<=rNode)
					tree.setLabel(leftmostLabel+"l");
				else
					tree.setLabel(leftmostLabel+"v");						
				newChildren.add(toTreeWork(leftmostIndex, lNode, cutPoint, leftmostIndex));
				
				if (cutPoint+1<=rNode)
					newChildren.add(toTreeWork(fromNode, cutPoint+1, rNode, -1));					
			}else {
				// Mirror case for a span left of the head: the rightmost dependent is split off,
				// and its yield starts at goLeftFarest.
				int rightmostIndex = lNode-1;
				String rightmostLabel = new String();
				Iterator<PredicateArgumentAdjunctDAG.ArcInfo> iArc = map[fromNode+1].getOutArcs().iterator();
				while (iArc.hasNext()){
					PredicateArgumentAdjunctDAG.ArcInfo nowArc = iArc.next();
					if (nowArc.index<=rNode+1&&nowArc.index>=lNode+1&&nowArc.index-1>rightmostIndex) {
						rightmostIndex=nowArc.index-1;
						rightmostLabel = nowArc.label;
					}
				}
				int cutPoint = goLeftFarest(rightmostIndex);
				if (cutPoint-1>=lNode)
					tree.setLabel(rightmostLabel+"r");
				else 					
					tree.setLabel(rightmostLabel+"v");
				if (cutPoint-1>=lNode)
					newChildren.add(toTreeWork(fromNode, lNode, cutPoint-1, -1));
				newChildren.add(toTreeWork(rightmostIndex, cutPoint, rNode, rightmostIndex));
			}
		}
		else {
			// A lone head becomes its POS tag plus "v" over the word. For a head inside the span,
			// Blankl groups the head with its left dependents, which reaches the headIndex==rNode
			// case (Blankr), and puts the right dependents beside them.
			if (headIndex==lNode)
				if (lNode==rNode) 
				{
					tree.setLabel(poss[lNode]+"v");
					newChildren.add(new Tree<String>(words[lNode]));
				}else {
					tree.setLabel("Blankl");
					newChildren.add(toTreeWork(fromNode, lNode, lNode, lNode));
					if (lNode+1<=rNode) newChildren.add(toTreeWork(fromNode, lNode+1, rNode, -1));
				}
			else	
			if (headIndex==rNode) 
			{
				tree.setLabel("Blankr");
				newChildren.add(toTreeWork(fromNode, lNode, rNode-1, -1));
				newChildren.add(toTreeWork(fromNode, rNode, rNode, rNode));
			}else {
				tree.setLabel("Blankl");
				newChildren.add(toTreeWork(fromNode, lNode, headIndex, headIndex));
				newChildren.add(toTreeWork(fromNode, headIndex+1, rNode, -1));
			}
		}
		tree.setChildren(newChildren);
		return tree;
	}
	
    // breadth-first walk over the subtree headed by x; returns the leftmost word reached
    int goLeftFarest(int x) {
        // Works on 1-based node numbers and subtracts 1 on return. queue starts at slot 1, open is
        // the last filled slot and closed the last expanded one; with no visited set, a node
        // reached by two paths is queued twice. Example: x=3 with arcs 4→2 and 2→1 gives a minimum
        // of 1 and returns 0.
        int ret = x + 1;
        int queue[] = new int[MAXN];
        int open = 1;
        int closed = 0;
        queue[1] = x + 1;
        while (closed < open) {		
            for (Iterator<PredicateArgumentAdjunctDAG.ArcInfo> iArc = map[queue[++closed]].getOutArcs().iterator(); iArc.hasNext();) {
                ++open;
                queue[open] = iArc.next().index;
                if (queue[open] < ret)
                    ret = queue[open];
            }
        }
        return ret - 1;
    }

    // breadth-first walk over the subtree headed by x; returns the rightmost word reached
    int goRightFarest(int x) {
        // Same walk as goLeftFarest but keeps the largest node number reached.
        int ret = x + 1;
        int queue[] = new int[MAXN];
        int open = 1;
        int closed = 0;
        queue[1] = x + 1;
        while (closed < open) {
            for (Iterator<PredicateArgumentAdjunctDAG.ArcInfo> iArc = map[queue[++closed]].getOutArcs().iterator(); iArc.hasNext();) {
                ++open;
                queue[open] = iArc.next().index;
                if (queue[open] > ret)
                    ret = queue[open];
            }
        }
        return ret - 1;
    }
    
	public SentenceForDAGParsing toDAG(char[] sent)
	{
		// getChild(0) drops the outer "S" node that toTree wraps around the ROOT node.
		Tree<String> tree = stringToTree(sent).getChild(0);
		int len = howmanyleaves(tree);
		words = new String[len]; 
		poss = new String[len];
		newDAG = new PredicateArgumentAdjunctDAG(len);
		
		// These fields persist between calls, so the counters must be reset before the first pass.
		possnumber = 0; wordsnumber = 0; number = 0; 
		toDAGPreparation(tree);
		
		father[1] = 0;
		realwords[0] = -1;
		// Reset so that toDAGWork gives each node the same preorder number as toDAGPreparation
		// did; node 1 is the ROOT node.
		number = 0;
		toDAGWork(tree, -1, true);
		for (int i=0; i<words.length; ++i)
		{
			if (words[i].equalsIgnoreCase("[")) words[i]= "(";
			if (words[i].equalsIgnoreCase("]")) words[i]= ")";
			if (poss[i].equalsIgnoreCase("[")) poss[i]= "(";
			if (poss[i].equalsIgnoreCase("]")) poss[i]= ")";
		}
        // newDAG is passed through DAG2TreeProjectiveSimple.toDAG before being returned with the
        // restored words and tags.
        DAG2TreeProjectiveSimple tree2dag = new DAG2TreeProjectiveSimple(false);
        projDAG = tree2dag.toDAG(newDAG);
        return new SentenceForDAGParsing(words, poss, projDAG);
	}

	/**
	 * Expects now[0] to be '(' with the label running up to the first space. Each later '(' starts
	 * a child, and other tokens become leaves: "(NNv dog)" gives node "NNv" with leaf "dog".
	 */
	Tree<String> stringToTree(char[] now)
	{
		Tree<String> tree = new Tree<String>("");
		ArrayList<Tree<String>> newChildren = new ArrayList<Tree<String>>();
		int cutPoint = 0;
		for (int i=1; i<now.length; ++i)
			if (now[i]==' ') {cutPoint = i; break;}
		String root = new String();
		for (int i=1; i<cutPoint; ++i)
			root+=now[i];
		int k;
		for (int j=cutPoint; j<now.length;)
			if (now[j]==' '||now[j]==')') ++j;
			else 
			if (now[j]=='('){
				int leftBracket = 1, rightBracket = 0;
				// Stops once the bracket counts match, leaving k one past the matching ')'.
				for (k=j+1; leftBracket!=rightBracket; ++k)
				{
					if (now[k]=='(') ++leftBracket;
					if (now[k]==')') ++rightBracket;
				}
				char[] oneChild = new char[k-j];
				for (int i=0; i<k-j; ++i)
					oneChild[i] = now[i+j];
				newChildren.add(stringToTree(oneChild));
				j = k;
			}else {
				for (k=j; now[k]!=' '&&now[k]!='('&&now[k]!=')'; ++k);
				String tmp = new String();
				for (int i=j; i<k; ++i)
					tmp+=now[i];
				newChildren.add(new Tree<String>(tmp));
				j=k;
			}
		tree.setLabel(root);
		tree.setChildren(newChildren);
		return tree;
	};
	
	/**
	 * The leaf count equals the word count and sizes words, poss and the new DAG.
	 */
	int howmanyleaves(Tree<String> tree){
		int ret = 0;
		if (tree.isLeaf()){return 1;}else{
		Iterator<Tree<String>> iChild = tree.getChildren().iterator();
		while (iChild.hasNext())
		{
			ret+=howmanyleaves(iChild.next());
		}}
		return ret;
	}
	
	/**
	 * Numbers nodes in preorder and returns the position of the subtree's head word: a leaf
	 * returns its own position, "v" its only child's, and "l" or "r" the left or right child's.
	 * father[number+1] is set just before each child because that child takes the next number.
	 */
	int toDAGPreparation(Tree<String> tree)
	{
		++number;
		int ret = number;
		int realnumber = number;
		isposs[realnumber] = false;
		if (!tree.isLeaf()){
			char[] label = tree.getLabel().toCharArray();
			char symbol = label[label.length-1];
			String truelabel = new String();
			for (int i=0; i<label.length-1; ++i)
				truelabel += label[i];
			if (symbol=='v')
			{
				Tree<String> Child = tree.getChild(0);
				father[number+1] = realnumber;
				ret = toDAGPreparation(Child);
				// A node whose head child is a leaf is a tag node: its label minus the suffix is
				// the POS, and isposs stops toDAGWork from creating an arc for it.
				if (Child.isLeaf()) {poss[possnumber++]=truelabel; isposs[realnumber]=true;};
			}else {
				Tree<String> leftChild = tree.getChild(0);
				Tree<String> rightChild = tree.getChild(1);
				father[number+1] = realnumber;
				int leftret = toDAGPreparation(leftChild);
				father[number+1] = realnumber;
				int rightret = toDAGPreparation(rightChild);
				if (symbol=='l') ret = leftret; else ret = rightret;
				if (symbol=='l'&&leftChild.isLeaf()) {poss[possnumber++]=truelabel; isposs[realnumber]=true;}else
					if (symbol=='r'&&rightChild.isLeaf()){poss[possnumber++]=truelabel; isposs[realnumber]=true;}
			}
		}else{
			// Leaves are reached left to right, so wordsnumber equals the word's position.
			ret = wordsnumber; words[wordsnumber++] = tree.getLabel();
		}
		realwords[realnumber] = ret;
		return ret;
	};
	
	/**
	 * Increments number exactly like toDAGPreparation, leaves included, so realwords[number] and
	 * isposs[number] describe the current node. fromNode is the word that a labeled node's arc
	 * comes from.
	 */
	void toDAGWork(Tree<String> tree, int fromNode, boolean headWord)
	{
		++number;
		if (!tree.isLeaf()){
			if (!(tree.getLabel().substring(0, tree.getLabel().length()-1)).equalsIgnoreCase("Blank")&&!isposs[number]){
				// The arc runs from fromNode to this node's head word and carries the label
				// without its suffix; the +1 maps words to DAG nodes, so fromNode -1 means node 0.
				newDAG.addArc(fromNode+1, realwords[number]+1, new String(tree.getLabel().substring(0, tree.getLabel().length()-1)));
				// Only node 1, the ROOT node, keeps an arc from node 0.
				if (fromNode==-1&&number!=1)
					newDAG.removeArc(fromNode+1, realwords[number]+1);
			}
			char symbol = tree.getLabel().toCharArray()[tree.getLabel().length()-1];
			// headWord false means the node lies in a dependents-only span of fromNode: the
			// non-head child keeps fromNode, and the head child starts a span headed by this
			// node's head word. With headWord true, both children take this node's head word.
			if (!headWord)
			{
				if (symbol=='v'){
					toDAGWork(tree.getChild(0), realwords[number], true);
				};
				if (symbol=='l'){
					toDAGWork(tree.getChild(0), realwords[number], true);
					toDAGWork(tree.getChild(1), fromNode, false);
				};
				if (symbol=='r'){
					toDAGWork(tree.getChild(0), fromNode, false);
					toDAGWork(tree.getChild(1), realwords[number], true);
				};
			}else{
				if (symbol=='v'){
					toDAGWork(tree.getChild(0),realwords[number] , true);
				};
				if (symbol=='l'){
					toDAGWork(tree.getChild(0), realwords[number], true);
					toDAGWork(tree.getChild(1), realwords[number], false);
				};
				if (symbol=='r'){
					toDAGWork(tree.getChild(0), realwords[number], false);
					toDAGWork(tree.getChild(1), realwords[number], true);
				};				
			};
		}
	};
};
