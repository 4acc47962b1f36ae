/*
 * Adds parser features drawn from an external dependency tree per sentence, read in CoNLL-08 or
 * CoNLL-06 format. startReadingTrain or startReadingTest sets the shared iterator sents; register
 * drains it to record first letters of POS tags, so the reading has to be restarted before
 * createFeatures, which takes one tree per call and stores its head array and first-letter codes
 * on the last instance. addFirstOrderFeatures then finds the tree path between two words through
 * their lowest common ancestor and packs the POS codes and first-letter codes along it, with and
 * without the two word forms, into long feature codes.
 */
package altedor.is2.modification.morefeatures;

import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import java.util.Iterator;
import java.util.List;

import altedor.is2.data.D6;
import altedor.is2.data.DX;
import altedor.is2.data.Instances;
import altedor.is2.data.SentenceData09;
import altedor.is2.parser.D5;
import altedor.is2.parser.Extractor;

public class DepTreeFeatures extends MoreFeaturesInterface {

	/**
	 * Per-sentence tree: depTree[i] is the head of word i, with -1 at index 0 for the root;
	 * firstLettersOfPos uses the same indexing with the "ROOT" code at 0.
	 */
	static class IntDepTree {
		int[] depTree;
		short[] firstLettersOfPos;
		public IntDepTree(short[] firstLettersOfPos, int[] depTree) {
			this.firstLettersOfPos = firstLettersOfPos;
			this.depTree = depTree;
		}
		
	}
	static String FIRST_LETTER_OF_POS = "FLPOS";
	
	//TODO: interface for multiple sources of trees in different format
	
	Iterator<SentenceForDAGParsing> sents;
	String trainDep, testDep, format;
	int lca_flp, lca_pos; //feature values marking the lowest common ancestor in a path
	/**
	 * Selects D6 templates when 1 and D5 otherwise in addFirstOrderFeaturesHelper.
	 */
	private int featureCreation;
	public DepTreeFeatures(String trainDep, String testDep, String format) {
		this.trainDep = trainDep;
		this.testDep = testDep;
		this.format = format;
	}

	/**
	 * Any format other than conll08 or conll06 (case ignored) throws.
	 */
	private DAGSentenceReader getReader(String dir) {
		if(format.equalsIgnoreCase("conll08"))
			return DAGSentenceReader.
					treesReaderFromCoNLL08(dir);
		else if(format.equalsIgnoreCase("conll06"))
			return DAGSentenceReader.
					treesReaderFromCoNLL06(dir);
		else
			throw new RuntimeException("Unknown dependency tree format: "+format);
	}
	@Override
	public void register() {
		// Consumes every remaining sentence from sents.
		while(sents.hasNext()){
			SentenceForDAGParsing s = sents.next();
			for(String pos: s.tags()){
				mf.register(FIRST_LETTER_OF_POS, pos.substring(0, 1));
			}
		}
	}
	@Override
	public void init(int featureCreation){
		this.featureCreation = featureCreation;
	}
	@Override
	public void initFeats() {
		// Registers the LCA marker as a value in both the first-letter and POS spaces, so path
		// codes can mark the common ancestor.
		lca_flp = mf.register(FIRST_LETTER_OF_POS, "<LCA>");
		lca_pos = mf.register("POS", "<LCA>");
		for(int i=0;i<10;i++){
			mf.register("TYPE","DepTree"+i);
		}
		// featureIndex is the TYPE counter less 8; the full helper uses four consecutive ids
		// starting there.
		featureIndex = mf.getFeatureCounter().get("TYPE") -8;
	}

	@Override
	public void createFeatures(Instances is, SentenceData09 instance ) {
		
		// Pairs the next external sentence with the instance just added (is.size()-1), so both
		// sources must list sentences in the same order.
		SentenceForDAGParsing sent = sents.next();
		
		int sentLen = sent.numOfWords();
		short[] flp = new short[sentLen+1];
		// Slot 0 holds the "ROOT" code, shifting word i of the external sentence to index i+1.
		flp[0] = (short)mf.getValue(FIRST_LETTER_OF_POS, "ROOT");
		
		for(int i=0;i<sentLen;i++){
			flp[i+1] = (short)mf.getValue(FIRST_LETTER_OF_POS, sent.tags()[i].substring(0,1));
		}
		
		int[] depTree = new int[sentLen+1];
		depTree[0] = -1;
		
		for(int i=1;i<=sentLen;i++){
			// Takes the first incoming arc of each word as its head, so every word needs at least
			// one in-arc and further arcs are ignored.
			depTree[i] = sent.getGoldDAG().getAdjacencyLists()[i].getInArcs().get(0).index;
		}
		
		// An existing MoreIntFeats holder is reused so other data it carries is kept.
		if(is.moreIntFeats[is.size()-1]==null)
			is.moreIntFeats[is.size()-1] = new MoreIntFeats(new IntDepTree(flp,depTree));
		else
			is.moreIntFeats[is.size()-1].depTree = new IntDepTree(flp, depTree);
	}
	
	@Override
	public void addFirstOrderFeatures(Instances is, int ins, int w1, int w2,int label,
			List<Long> ret) {				
		
		// featureIndex is passed as the starting feature id n.
		addFirstOrderFeaturesHelperFull(is,ins,w1,w2,label,ret,featureIndex);
	}
	/**
	 * Template-based encoder: keeps at most 8 path slots and emits two features, the POS path and
	 * the first-letter path, each through a D6 or D5 template whose size depends on path length.
	 */
	public void addFirstOrderFeaturesHelper(Instances is, int ins, int w1, int w2,int label,
			List<Long> ret, int n) {
		
		DX d0, d1, d2, d3;
		
		if(featureCreation == 1)
		{
			d0 = new D6(l2i); 
			d1 = new D6(l2i);
			d2 = new D6(l2i);
			d3 = new D6(l2i);
		} else {
			d0 = new D5(l2i);
			d1 = new D5(l2i);
			d2 = new D5(l2i);
			d3 = new D5(l2i);
		}

		d0.a0 = Extractor.s_type;
		d0.a1 = Extractor.s_rel;
		d0.a2 = Extractor.s_pos;
		d0.a3 = Extractor.s_pos;
		d0.a4 = Extractor.s_pos;
		d0.a5 = Extractor.s_pos;
		d0.a6 = Extractor.s_pos;
		d0.a7 = Extractor.s_pos;

		
		d0.a8 = Extractor.s_pos;
		d0.a9 = Extractor.s_pos;
		
		d0.fix();
		
		d1.a0 = Extractor.s_type;
		d1.a1 = Extractor.s_rel;
		d1.a2 = Extractor.s_word;
		d1.a3 = Extractor.s_word;
		d1.a4 = Extractor.s_pos;
		d1.a5 = Extractor.s_pos;
		d1.a6 = Extractor.s_pos;
		d1.a7 = Extractor.s_pos;
		
		d1.a8 = Extractor.s_pos;
		d1.a9 = Extractor.s_pos;
		
		d1.fix();
		
		d2.a0 = Extractor.s_type;
		d2.a1 = Extractor.s_rel;
		int nflp = mf.getFeatureCounter().get(FIRST_LETTER_OF_POS);
		d2.a2 = nflp;
		d2.a3 = nflp;
		d2.a4 = nflp;
		d2.a5 = nflp;
		d2.a6 = nflp;
		d2.a7 = nflp;
		
		d2.a8 = nflp;
		d2.a9 = nflp;
		
		d2.fix();
		
		d3.a0 = Extractor.s_type;
		d3.a1 = Extractor.s_rel;
		d3.a2 = Extractor.s_word;
		d3.a3 = Extractor.s_word;
		d3.a4 = nflp;
		d3.a5 = nflp;
		d3.a6 = nflp;
		d3.a7 = nflp;
		
		d3.a8 = nflp;
		d3.a9 = nflp;
		
		d3.fix();
		
		
		IntDepTree depTree = is.moreIntFeats[ins].depTree;
		
		int[] tree = depTree.depTree;
		int[] w1ToRoot = new int[tree.length];
		int[] w2ToRoot =new int[tree.length];
		int w=w1;
		int j=0;
		// Climbs heads from w1 until index 0, collecting w1 and its ancestors but not the root; -1
		// ends the list.
		while(tree[w]!=-1){
			w1ToRoot[j++]=w;
			w=tree[w];
		}
		w1ToRoot[j] = -1;
		
		w=w2;
		j=0;
		while(tree[w]!=-1){
			w2ToRoot[j++]=w;
			w=tree[w];
		}
		w2ToRoot[j] = -1;
		
		int[] path = new int[2*tree.length];
		int p=0,i;
		// Copies w1's ancestors until one also lies on w2's list, then appends -1 after that
		// common node and w2's nodes below it top-down. For w1=3 (head 2, head 0) and w2=4 (head
		// 2) the path is [3,2,-1,4,-2].
		for(i=0;w1ToRoot[i]!=-1;i++){
			path[p++] = w1ToRoot[i];
			for(j=0;w2ToRoot[j]!=-1;j++){
				if(w1ToRoot[i]==w2ToRoot[j])
					break;
			}
			if(w2ToRoot[j]!=-1) 
				break;
		}
		path[p++] = -1; //marks the lowest common ancestor
		for(j--;j>=0;j--) path[p++] = w2ToRoot[j];
		
		path[p] = -2;
		
		short[] pos = is.pposs[ins];
		int[] v = new int[10];
		v[0] = n;v[1] = label;
		// Fills v[2..9] with POS codes, using lca_pos at the marker; p stops at the -2 end mark or
		// at 8.
		for(p=0;p<8;p++){
			if(path[p]==-2) break;
			if(path[p]==-1) v[p+2] = lca_pos;
			else v[p+2] = pos[path[p]];
		}
		
		d0.v0=v[0];
		d0.v1=v[1];
		d0.v2=v[2];
		d0.v3=v[3];
		d0.v4=v[4];
		d0.v5=v[5];
		d0.v6=v[6];
		d0.v7=v[7];
		d0.v8=v[8];
		d0.v9=v[9];
		
		// The template size follows the filled slots: with p path values plus type and label, p=4
		// selects cz6; 6 or more fall to cz8.
		switch (p) {
		case 2:
			d0.cz4();
			ret.add(d0.getVal());
			break;
		case 3:
			d0.cz5();
			ret.add(d0.getVal());
			break;
		case 4:
			d0.cz6();
			ret.add(d0.getVal());
			break;
		case 5:
			d0.cz7();
			ret.add(d0.getVal());
			break;
		default:
			d0.cz8();
			ret.add(d0.getVal());
		}				
		
		v[0]=n+1; //ensure unique indices for different features
		// roll the same thing on firstLetterOfPos
		pos = is.moreIntFeats[ins].depTree.firstLettersOfPos;
		for(p=0;p<8;p++){
			if(path[p]==-2) break;
			if(path[p]==-1) v[p+2] = lca_flp;
			else v[p+2] = pos[path[p]];
		}
		
		d2.v0=v[0];
		d2.v1=v[1];
		d2.v2=v[2];
		d2.v3=v[3];
		d2.v4=v[4];
		d2.v5=v[5];
		d2.v6=v[6];
		d2.v7=v[7];
		d2.v8=v[8];
		d2.v9=v[9];
		
		switch (p) {
		case 2:
			d2.cz4();
			ret.add(d2.getVal());
			break;
		case 3:
			d2.cz5();
			ret.add(d2.getVal());
			break;
		case 4:
			d2.cz6();
			ret.add(d2.getVal());
			break;
		case 5:
			d2.cz7();
			ret.add(d2.getVal());
			break;
		default:
			d2.cz8();
			ret.add(d2.getVal());
		}
	}
	/**
	 * Full encoder: builds the whole path with no slot cap or end mark and packs each of four
	 * features into one long by mixed-radix arithmetic.
	 */
	public void addFirstOrderFeaturesHelperFull(Instances is, int ins, int w1, int w2,int label,
			List<Long> ret, int n) {
		
		IntDepTree depTree = is.moreIntFeats[ins].depTree;
		
		int[] tree = depTree.depTree;
		int[] w1ToRoot = new int[tree.length];
		int[] w2ToRoot =new int[tree.length];
		int w=w1;
		int l1=0;
		while(tree[w]!=-1){
			w1ToRoot[l1++]=w;
			w=tree[w];
		}
		
		w=w2;
		int l2=0;
		while(tree[w]!=-1){
			w2ToRoot[l2++]=w;
			w=tree[w];
		}
		
		// Strips the shared top of both ancestor lists from the root end; i1 and i2 stop at the
		// last unshared entries.
		int i1 = l1-1, i2 = l2-1;
		while(i1>=0 && i2>=0){
			if(w1ToRoot[i1]!=w2ToRoot[i2])
				break;
			i1--;i2--;
		}
		
		// The path holds w1's i1+2 lowest entries, the -1 marker, then w2's unshared nodes
		// top-down. For w1=3→2→0 and w2=4→2→0: i1=i2=0, path [3,2,-1,4]. When only the root is
		// shared, the extra copied entry is the unused zero slot, so index 0 stands as the
		// ancestor.
		int[] path = new int[i1+i2+4];
		int p=0;
		System.arraycopy(w1ToRoot, 0, path, 0, i1+2);
		path[i1+2] = -1;
		p = i1+3;
		for(int i=i2;i>=0;i--) path[p++] = w2ToRoot[i];
		
		
		short[] pos = is.pposs[ins];
		// Each value is added times the product of the earlier radices (s_type, s_rel, then s_pos
		// per path slot); a grows with every slot, so long paths wrap around in long arithmetic.
		long t, a=1;
		
		// Post-increment gives the four features the ids n, n+1, n+2 and n+3.
		t = n++;
		
		a *= Extractor.s_type;
		t += a*label;
		
		a *= Extractor.s_rel;
		for(int i=0;i<path.length;i++){
			if(path[i]!=-1) { //valid index
				t+=a*pos[path[i]];
			} else
				t+=a * lca_pos;
			//TODO: if it is lca, what index shall we end with?
			
			a *= Extractor.s_pos;
		}
		ret.add(t);
		
		a=1;
		
		t = n++;
		
		a *= Extractor.s_type;
		t += a*label;
		
		a *= Extractor.s_rel;
		
		// The second feature inserts the form codes of w1 and w2, each with radix s_word, before
		// the path.
		t+=a*is.forms[ins][w1];
		
		a *= Extractor.s_word;
		
		t+=a*is.forms[ins][w2];
		
		a *= Extractor.s_word;
		
		for(int i=0;i<path.length;i++){
			if(path[i]!=-1) { //valid index
				t+=a*pos[path[i]];
			} else
				t+=a * lca_pos;
			//TODO: if it is lca, what index shall we end with?
			
			a *= Extractor.s_pos;
		}
		ret.add(t);
		
		// roll the same thing on firstLetterOfPos
		pos = is.moreIntFeats[ins].depTree.firstLettersOfPos;
		
		// The third and fourth features repeat the first two over first-letter codes, with lca_flp
		// as the marker.
		a=1;
		
		t = n++;
		
		a *= Extractor.s_type;
		t += a*label;
		
		a *= Extractor.s_rel;
		for(int i=0;i<path.length;i++){
			if(path[i]!=-1) { //valid index
				t+=a*pos[path[i]];
			} else
				t+=a * lca_flp;
			//TODO: if it is lca, what index shall we end with?
			
			a *= Extractor.s_pos;
		}
		ret.add(t);
		
		a=1;
		
		t = n++;
		
		a *= Extractor.s_type;
		t += a*label;
		
		a *= Extractor.s_rel;
		
		t+=a*is.forms[ins][w1];
		
		a *= Extractor.s_word;
		
		t+=a*is.forms[ins][w2];
		
		a *= Extractor.s_word;
		
		for(int i=0;i<path.length;i++){
			if(path[i]!=-1) { //valid index
				t+=a*pos[path[i]];
			} else
				t+=a * lca_flp;
			//TODO: if it is lca, what index shall we end with?
			
			a *= Extractor.s_pos;
		}
		ret.add(t);
	}
	
	@Override
	public void startReadingTrain() {
		// Each call restarts from the first training sentence.
		sents = getReader(trainDep).iterator();	
	}
	
	@Override
	public void startReadingTest() {
		// Each call restarts from the first test sentence.
		sents = getReader(testDep).iterator();
	}
}
