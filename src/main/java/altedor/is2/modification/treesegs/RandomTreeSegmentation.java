/*
 * Splits a dependency tree into overlapping subtrees, each returned as a SentenceData09 whose
 * heads index positions inside the segment and whose originalPosition maps back to source tokens.
 * segment refreshes the virtual arrays, builds a node tree from the heads, cuts it depth-first at
 * a depth limit or at random, then converts every recorded segment root. toSegmentSent later
 * gathers compact token arrays through originalPosition.
 */
package altedor.is2.modification.treesegs;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import altedor.is2.data.SentenceData09;

public class RandomTreeSegmentation implements TreeSegmentation {
	
	/**
	 * The shallow clone shares the children list, so segmentRecursive can keep a subtree on the
	 * clone while giving the original node a fresh empty list.
	 */
	class SimpleTree implements Cloneable {
		int node;
		List<SimpleTree> children;
		SimpleTree(int node){
			this(node, new ArrayList<RandomTreeSegmentation.SimpleTree>());
		}
		SimpleTree(int node, List<SimpleTree> children){
			this.node = node;
			this.children = children;
		}
		@Override
		public SimpleTree clone(){
			try {
				return (SimpleTree) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}
	}
	static String ROOT = "<virtual-root>";
	static String ROOT_LEMMA = "<virtual-lemma>";
	static String ROOT_POS = "<virtual-pos>";
	static String NO_TYPE = "<no-type>";
	/**
	 * Levels per segment: with 4, a node three levels below the segment root keeps its children
	 * only in a new segment.
	 */
	int maxHeight = 4;
	/**
	 * With 2, children of a segment root are never cut at random, and random cuts start at
	 * grandchildren.
	 */
	int minFullHeight = 2;
	/**
	 * A child is kept when nextDouble is below this, so an eligible child is cut with probability
	 * 0.25.
	 */
	double branchRate = 0.75;
	public String[] virtualForms, virtualLemmas, virtualPlemmas,virtualGpos,virtualPpos;
	Random rand = new Random(42);
	@Override
	public List<SentenceData09> segment(SentenceData09 sent) {
		setVirtuals(sent);
		List<SentenceData09> ret = new ArrayList<SentenceData09>();
		SimpleTree root = buildSimpleTree(sent);
		List<SimpleTree> segTrees = new ArrayList<RandomTreeSegmentation.SimpleTree>();
		segmentRecursive(root, maxHeight, minFullHeight, segTrees);
		
		for (SimpleTree tree : segTrees){
			ret.add(toSentenceData09(sent, tree));
		}
		return ret;
	}
	
	private void setVirtuals(SentenceData09 sent){
		virtualForms = sent.forms.clone();
		virtualPlemmas = sent.plemmas.clone();
		virtualLemmas = sent.lemmas.clone();
		virtualGpos = sent.gpos.clone();
		virtualPpos = sent.ppos.clone();
		// Index 0 carries marker strings for segments with a virtual root; one set of arrays
		// serves every segment of a call and is replaced on the next call.
		virtualForms[0] = ROOT;
		virtualPlemmas[0] = ROOT_LEMMA;
		virtualLemmas[0] = ROOT_LEMMA;
		virtualGpos[0] = ROOT_POS;
		virtualPpos[0] = ROOT_POS;
	}
	
	private SentenceData09 toSentenceData09(SentenceData09 sent, SimpleTree tree) {
		List<SimpleTree> nodes = new ArrayList<RandomTreeSegmentation.SimpleTree>();
		getAllNodes(tree, nodes);
		SentenceData09 ret = new SentenceData09();
		ret.forms = sent.forms;
		ret.gpos = sent.gpos;
		ret.ppos = sent.ppos;
		ret.plemmas = sent.plemmas;
		ret.plabels = sent.plabels;
		ret.lemmas = sent.lemmas;
		ret.heads = sent.heads;
		ret.pheads = sent.pheads;
		ret.ofeats = sent.ofeats;
		ret.pfeats = sent.pfeats;
		ret.labels = sent.labels;
		ret.fillp = sent.fillp;
		ret.id = sent.id;
		int offset = 0;
		int length = nodes.size();
		// segments not starting at the real root get a virtual root at position 0
		if (tree.node != 0) {
			offset = 1;
			ret.forms = virtualForms;
			ret.gpos = virtualGpos;
			ret.ppos = virtualPpos;
			ret.plemmas = virtualPlemmas;
			ret.lemmas = virtualLemmas;
		}
		// Example: nodes 3, 5, 7 rooted at 5, with both children headed by 5, give heads [-1, 2,
		// 0, 2] with the virtual root at 0.
		ret.heads = new int[length+offset];
		ret.heads[0] = -1;
		ret.originalPosition = new int[length+offset];
		ret.originalPosition[0] = 0;
		for (int j = 0; j < length; j++){
			SimpleTree node = nodes.get(j);
			int idx = node.node;
			if (node != tree) {
				for (int i = 0; i < length; i++){
					// Linear search for the parent's segment position; a segment is a connected
					// subtree, so the parent is present.
					if (sent.heads[idx] == nodes.get(i).node ){
						ret.heads[j+offset] = i+offset;
						break;
					}
				}
			} else {
				ret.heads[j + offset] = -1 + offset;
			}
			
			ret.originalPosition[j + offset] = idx;
		}
		return ret;
	}

	/** Collects the nodes in sentence order: a node is placed before its first child with a larger position. */
	private void getAllNodes(SimpleTree tree, List<SimpleTree> nodes) {
		if (tree.children.isEmpty()){
			nodes.add(tree);
			return;
		}
		boolean rootAdded = false;
		for (SimpleTree c :tree.children){
			if (!rootAdded && c.node > tree.node){
				nodes.add(tree);
				rootAdded = true;
			}
			getAllNodes(c, nodes);
		}
		if (!rootAdded) nodes.add(tree);
	}

	private void segmentRecursive(SimpleTree root, int maxHeight, int minFullHeight, List<SimpleTree> segTrees) {
		// Leaves are never recorded, so a cut-off leaf does not become a one-token segment.
		if (root.children.isEmpty()) return;
		if (maxHeight == this.maxHeight) segTrees.add(root);
		// Depth limit reached: the node stays here as a leaf while its clone keeps the children
		// and starts a new segment with both limits reset.
		if (maxHeight == 1){
			SimpleTree newRoot = root.clone();
			root.children = new ArrayList<RandomTreeSegmentation.SimpleTree>();
			segmentRecursive(newRoot, this.maxHeight, this.minFullHeight, segTrees);
			return;
		}
		for (SimpleTree child : root.children) {
			double branch = rand.nextDouble();
			// Random cut: the child becomes a leaf here and, through its clone, the root of a new
			// segment.
			if (minFullHeight <= 1 && !(branch < branchRate)) {
				SimpleTree newChild = child.clone();
				child.children = new ArrayList<RandomTreeSegmentation.SimpleTree>();
				segmentRecursive(newChild, this.maxHeight, this.minFullHeight, segTrees);
			} else {
				segmentRecursive(child, maxHeight - 1, minFullHeight - 1, segTrees);
			}
		}
	}

	/**
	 * Builds a very simple tree representation, only holding position in the original tree and children
	 */
	private SimpleTree buildSimpleTree(SentenceData09 sent) {
		int[] heads = sent.heads;
		SimpleTree[] trees = new SimpleTree[heads.length];
		for (int i = 0; i < heads.length; i++){
			trees[i] = new SimpleTree(i);
		}
		for (int i = 1; i < heads.length; i++){
			trees[heads[i]].children.add(trees[i]);
		}
		return trees[0];
	}

	/**
	 * Builds a standalone sentence from a segment by gathering each token array through
	 * originalPosition; heads and pheads are kept as they are, and ids count up from "0".
	 */
	public static SentenceData09 toSegmentSent(SentenceData09 sent) {
		SentenceData09 ret = new SentenceData09();
		int length = sent.heads.length;
		ret.forms = new String[length];
		ret.gpos = new String[length];
		ret.ppos = new String[length];
		ret.plemmas = new String[length];
		ret.plabels = new String[length];
		ret.lemmas = new String[length];
		ret.heads = sent.heads;
		ret.pheads = sent.pheads;
		ret.ofeats = new String[length];
		ret.pfeats = new String[length];
		ret.labels = new String[length];
		ret.fillp = new String[length];
		ret.id = new String[length];
		for (int i = 0; i < length; i++){
			ret.forms[i] = sent.forms[sent.originalPosition[i]];
			ret.gpos[i] = sent.gpos[sent.originalPosition[i]];
			ret.ppos[i] = sent.ppos[sent.originalPosition[i]];
			ret.plemmas[i] = sent.plemmas[sent.originalPosition[i]];
			ret.plabels[i] = sent.plabels[sent.originalPosition[i]];
			ret.lemmas[i] = sent.lemmas[sent.originalPosition[i]];
			ret.ofeats[i] = sent.ofeats[sent.originalPosition[i]];
			ret.pfeats[i] = sent.pfeats[sent.originalPosition[i]];
			ret.labels[i] = sent.labels[sent.originalPosition[i]];
			ret.fillp[i] = sent.fillp[sent.originalPosition[i]];
			ret.id[i] = Integer.toString(i);
		}
		return ret;
	}

}
