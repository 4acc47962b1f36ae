/*
 * Predicts an unlabeled arc set for a sentence by casting arc detection as binary sequence
 * labeling for a BeamClassifier. In the default children mode each position 0..n acts as a head
 * whose sequence runs over words 1..n, tagged 1 where the gold DAG has an arc from that head; in
 * parents mode each word 1..n acts as a dependent whose sequence runs over positions 0..n, tagged
 * 1 on its gold heads. Training and decoding build samples through the same extraction methods and
 * the shared featsIndexer, so feature ids line up; decode needs train first, since bc is only set
 * there.
 */
package edu.belriza.coli.dualdecomp;

import edu.belriza.coli.dualdecomp.SimpleClassificationDecoder.IntsWrapper;
import edu.belriza.coli.lexer.BeamClassifier;
import edu.belriza.coli.lexer.IndexedTokenSequence;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Indexer;

import java.util.ArrayList;
import java.util.List;

/**
 * head to children or children to head, binary arc labels
 */
public class SequenceLabelingDecoder {

	/**
	 * Static and read by both training and decoding, so it must hold the same value in both: the
	 * modes build sequences of different lengths (n versus n+1) and read tags as arcs in opposite
	 * directions.
	 */
	static boolean parentsSequence = false; // children sequence

	/**
	 * Maps each feature tuple to an integer id; the same instance serves training and decoding, so
	 * a tuple seen in both gets the same id.
	 */
	Indexer<IntsWrapper> featsIndexer = new Indexer<IntsWrapper>();
	Indexer<IntsWrapper> tokenIndexer = new Indexer<IntsWrapper>();

	BeamClassifier bc;

	private List<IndexedTokenSequence> trainSequences;

	/**
	 * Classifier settings passed to the builder; noDP being true means DP(false) is requested.
	 */
	private int beam = 4;
	private boolean noDP = true;
	private int maxIter = 20;
	private int order = 2;

	private List<SentenceForDAGParsing> trainset;

	public void train(List<SentenceForDAGParsing> trainset){
		this.trainset = trainset;
		// Samples must exist before the builder call, which reads them from trainSequences.
		extractSequenceLabelingSamples();
		bc = new BeamClassifier.Builder().trainingData(trainSequences).beam(beam)
			.DP(!noDP).maxIter(maxIter).order(order).build();
		bc.train();		
	}
	
	public SentenceForDAGParsing decode(SentenceForDAGParsing s){
		int sentLen = s.numOfWords();
		PredicateArgumentAdjunctDAG dag = new PredicateArgumentAdjunctDAG(sentLen);
		// Position 0 acts as a head in children mode but is skipped as a dependent in parents
		// mode; e.g. tag 1 at j=2 for head i=0 adds arc 0->3, while in parents mode tag 1 at j=2
		// for i=3 adds arc 2->3.
		for (int i=0;i<=sentLen;i++){
			if (!parentsSequence){
				IndexedTokenSequence sample = extractChildrenSequenceLabelingSample(s, i, true);
				int[] tags = bc.predict(sample);
				for (int j=0; j<tags.length; j++){
					if (tags[j]==1){
						dag.addArc(i, j+1, "X");
					}
				}
			}
			else{
				if (i!=0){
					IndexedTokenSequence sample = extractParentsSequenceLabelingSample(s, i, true);
					int[] tags = bc.predict(sample);
					for (int j=0; j<tags.length; j++){
						if (tags[j]==1){
							dag.addArc(j, i, "X");
						}
					}
				}
				
			}
		}
		// The predicted DAG is stored on the input sentence, which is also returned, so the
		// caller's object is changed.
		s.setPredictedDAG(dag);
		return s;
	}
	
	private void extractSequenceLabelingSamples() {
		trainSequences = new ArrayList<>();
		int num = 0;
		for (SentenceForDAGParsing s : trainset) {
			num++;
			// Prints a progress mark every 500 sentences, with '+' in place of '.' on each 5000th.
			if (num % 500 == 0){
				if (num % 5000 == 0)
					System.out.print("+");
				else
					System.out.print(".");
			}
			for (int i = 0; i <= s.numOfWords(); i++) {
				if (!parentsSequence){
					trainSequences.add(extractChildrenSequenceLabelingSample(s, i, false));
				}
				else{
					if(i!=0)
						trainSequences.add(extractParentsSequenceLabelingSample(s, i, false));
				}
			}
		}
	}

	/**
	 * Element i is candidate head i for the fixed dependent, covering 0..n so the root position
	 * can be tagged; test samples keep every tag at 0.
	 */
	private IndexedTokenSequence extractParentsSequenceLabelingSample(SentenceForDAGParsing s, int dependent, boolean forTest) {
		int sentLen = s.numOfWords();
		int[] tokens = new int[sentLen+1];
		int[] tags = new int[sentLen+1];
		int[][] feats = new int[sentLen+1][];
		
		for (int i=0;i<=sentLen;i++){
			int wordi = s.getKthWordIndex(i);
			tokens[i] = wordi;
		}
		
		if (!forTest){
			for (int i=0;i<=sentLen;i++)
				if (s.getGoldDAG().containsArc(i, dependent))
					tags[i] = 1;
		}
		
		for (int i=0; i<=sentLen; i++){
			List<IntsWrapper> featsi = extractEmissionFeats(s, i, dependent);
			feats[i] = new int[featsi.size()];
			for (int j=0;j<feats[i].length;j++){
				feats[i][j] = featsIndexer.getIndex(featsi.get(j));
			}
		}
		
		return new IndexedTokenSequence(tokens, tags, feats);	
	}

	/**
	 * Element i stands for word i+1, so sequence index and sentence position differ by one;
	 * features always look from the head to that word.
	 */
	private IndexedTokenSequence extractChildrenSequenceLabelingSample(SentenceForDAGParsing s, int head, boolean forTest)  {
		int sentLen = s.numOfWords();
		int[] tokens = new int[sentLen];
		int[] tags = new int[sentLen];
		int[][] feats = new int[sentLen][];
		
		for (int i=0;i<sentLen;i++){
			int wordi = s.getKthWordIndex(i+1);
			tokens[i] = wordi;
		}
		
		if (!forTest){
			for (int i=0;i<sentLen;i++)
				if (s.getGoldDAG().containsArc(head, i+1))
					tags[i] = 1;
		}
		
		for (int i=0; i<sentLen; i++){
			List<IntsWrapper> featsi = extractEmissionFeats(s, head, i+1);
			feats[i] = new int[featsi.size()];
			for (int j=0;j<feats[i].length;j++){
				feats[i][j] = featsIndexer.getIndex(featsi.get(j));
			}
		}
		
		return new IndexedTokenSequence(tokens, tags, feats);
	}

	/**
	 * Builds 49 feature tuples for the arc from -> to, each led by its own template id (42 to 90)
	 * so equal values from different templates stay distinct, and each ending with the signed
	 * offset from - to.
	 */
	private List<IntsWrapper> extractEmissionFeats(SentenceForDAGParsing s, int from, int to) {
		List<IntsWrapper> intsFeats = new ArrayList<IntsWrapper>();
		
		int wordFrom = s.getKthWordIndex(from);
		int posFrom = s.getKthPosIndex(from);
		
		// Neighbor lookups reach from-1, from+1, to-1 and to+1, which leave 1..n at the sentence
		// edges; what comes back there depends on getKthWordIndex and getKthPosIndex.
		int preWordFrom = s.getKthWordIndex(from-1);
		int prePosFrom = s.getKthPosIndex(from-1);
		
		int postWordFrom = s.getKthWordIndex(from+1);
		int postPosFrom = s.getKthPosIndex(from+1);
				

		int wordTo = s.getKthWordIndex(to);
		int posTo = s.getKthPosIndex(to);
		
		int preWordTo = s.getKthWordIndex(to-1);
		int prePosTo = s.getKthPosIndex(to-1);
		
		int postWordTo = s.getKthWordIndex(to+1);
		int postPosTo = s.getKthPosIndex(to+1);
		
		
		// The offset is signed: from=2, to=5 gives -3 and from=5, to=2 gives 3, so arcs to the
		// left and to the right get separate features.
		int dist = from - to;
		int direction = dist > 0 ? -1 : 1;
		// Ids follow the position of each template in this list, so inserting or reordering
		// templates shifts every later id and breaks features learned earlier.
		int n = 42; // first feature template id
		
		// xxxx : fi - fti
		intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, wordTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, wordTo, posTo,  dist }));
		
		// preFrom : fi - fti
		intsFeats.add(new IntsWrapper(new int[] { n++, preWordFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, prePosFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, preWordFrom, prePosFrom,  dist }));
		
		// postFrom : fi - fti
		intsFeats.add(new IntsWrapper(new int[] { n++, postWordFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, postPosFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, postWordFrom, postPosFrom,  dist }));
		
		// preTo : fi - fti
		intsFeats.add(new IntsWrapper(new int[] { n++, preWordTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, prePosTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, preWordTo, prePosTo,  dist }));
		
		// postTo : fi - fti
		intsFeats.add(new IntsWrapper(new int[] { n++, postWordTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, postPosTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, postWordTo, postPosTo,  dist }));	
		 
		// xxxx : fi - ftj
		intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, wordTo, posTo,  dist }));		
		intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, wordTo,  dist }));		
		intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, posTo,  dist }));	
		intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, wordTo, posTo,  dist }));	
		intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, wordTo, posTo,  dist }));	
		intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, wordTo,  dist }));		
		intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, posTo,  dist }));		
		
		// preFrom : fi - fti
		intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, prePosFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, preWordFrom, prePosFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, prePosFrom,  dist }));
		
		// postFrom : fi - fti
		intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, postPosFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, postWordFrom, postPosFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, postPosFrom,  dist }));
		
		// preTo : fi - fti
		intsFeats.add(new IntsWrapper(new int[] { n++, wordTo, posTo, prePosTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posTo, preWordTo, prePosTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posTo, prePosTo,  dist }));
		
		// postTo : fi - fti
		intsFeats.add(new IntsWrapper(new int[] { n++, wordTo, posTo, postPosTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posTo, postWordTo, postPosTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posTo, postPosTo,  dist }));	
		
		// cross-boundary : fti - fi
		intsFeats.add(new IntsWrapper(new int[] { n++, wordTo, posTo, prePosFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posTo, preWordFrom, prePosFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posTo, prePosFrom,  dist }));
		
		intsFeats.add(new IntsWrapper(new int[] { n++, wordTo, posTo, postWordFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posTo, postWordFrom, postPosFrom,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posTo, postPosFrom,  dist }));
		
		// cross-boundary : fi - fti
		intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, prePosTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, preWordTo, prePosTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, prePosTo,  dist }));
		
		intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, postPosTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, postWordTo,  postPosTo,  dist }));
		intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, postPosTo,  dist }));
		
		return intsFeats;
	}
}
