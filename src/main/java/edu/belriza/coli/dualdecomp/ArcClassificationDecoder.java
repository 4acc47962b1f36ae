/*
 * Scores each possible head-to-dependent arc on its own, with a hashed feature template model, and
 * decodes a sentence by keeping every arc whose score is positive. The nested extractor builds arc
 * features from words, POS tags, distance and paths through the sentence's syntax trees. A
 * full-sentence feature list is the concatenation of the features of all its arcs. scoreFeats must
 * run on the current sentence before decodeAfterScoring, because it fills the shared scores matrix
 * that decoding reads. toVariable and toDAGSentence convert between a DAG and a 0/1 arc matrix
 * indexed [head][dependent].
 */
package edu.belriza.coli.dualdecomp;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ArcClassificationDecoder extends AbstractDecoder {
	
	private static final long serialVersionUID = 7136701440981542072L;
	
	/**
	 * Arc scores for curSent, indexed [head][dependent] over 0..numOfWords. They are rebuilt by
	 * each scoreFeats call and are not serialized with the decoder.
	 */
	transient double scores[][];
	
	/**
	 * Builds features for one arc at a time, so the features of a structure are the sum of the
	 * features of its arcs.
	 */
	class FeatureExtractor extends AbstractDecoder.FeatureExtractor{
		private static final long serialVersionUID = 3305863181727616401L;
		
		/**
		 * Uses the gold DAG, or the predicted DAG when predicted is true, and appends the features
		 * of each unlabeled arc in turn. A feature seen in two arcs therefore appears twice in the
		 * list.
		 */
		@Override
		List<Integer> extract(SentenceForDAGParsing sent, boolean predicted) {
			List<Integer> ret = new ArrayList<Integer>();
			
			int sentLen = sent.numOfWords();
			PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
			if (predicted)
				dag = sent.getPredictedDAG();
			for (Pair<Integer, Integer> arc : dag.toUnlabeledPairs()) {
				ret.addAll(arcFeats(arc.getFirst(), arc.getSecond(), sent));
			}
			
			return ret;
		}

		/**
		 * Arc score obtained by passing this arc's feature list, with params, to the base class's
		 * score; scoreFeats calls it once per arc.
		 */
		public Double scoreArcFeats(int head, int dependent, SentenceForDAGParsing sent, float[] params) {
			return score(arcFeats(head, dependent, sent), params);
		}

		private List<Integer> arcFeats(int head, int dependent, SentenceForDAGParsing sent) {
			List<Integer> ret = new ArrayList<Integer>();
			// Template id that seeds each hash. It is incremented after every template, so two
			// templates over the same values still hash differently.
			int n = 1024;
			int headWord = sent.getKthWordIndex(head), headPos = sent.getKthPosIndex(head), 
					preHeadWord = sent.getKthWordIndex(head - 1), postHeadWord = sent.getKthWordIndex(head + 1), 
					preHeadPos = sent.getKthPosIndex(head - 1), postHeadPos = sent.getKthPosIndex(head + 1);
			int curWord = sent.getKthWordIndex(dependent), curPos = sent.getKthPosIndex(dependent), 
					preCurWord = sent.getKthWordIndex(dependent - 1), postCurWord = sent.getKthWordIndex(dependent + 1), 
					preCurPos = sent.getKthPosIndex(dependent - 1), postCurPos = sent.getKthPosIndex(dependent + 1);
			// Every template below includes this bucketed value of the signed head-minus-dependent
			// offset.
			int distCur = distMap(head - dependent);
			
			// word and POS features of head, dependent and their neighbours
			ret.add(hashInts(n++, headWord, distCur));
			ret.add(hashInts(n++, headPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, distCur));
			ret.add(hashInts(n++, curWord, distCur));
			ret.add(hashInts(n++, curPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, distCur));
			ret.add(hashInts(n++, preHeadWord, distCur));
			ret.add(hashInts(n++, preHeadPos, distCur));
			ret.add(hashInts(n++, preHeadWord, preHeadPos, distCur));
			ret.add(hashInts(n++, preCurWord, distCur));
			ret.add(hashInts(n++, preCurPos, distCur));
			ret.add(hashInts(n++, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, postHeadWord, distCur));
			ret.add(hashInts(n++, postHeadPos, distCur));
			ret.add(hashInts(n++, postHeadWord, postHeadPos, distCur));
			ret.add(hashInts(n++, postCurWord, distCur));
			ret.add(hashInts(n++, postCurPos, distCur));
			ret.add(hashInts(n++, postCurWord, postCurPos, distCur));
			// From here on the templates pair head-side values with dependent-side values, in turn
			// adding the word and POS of the neighbours just before and just after each end.
			ret.add(hashInts(n++, headWord, headPos, curWord, curPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, curWord, distCur));
			ret.add(hashInts(n++, headWord, headPos, curPos, distCur));
			ret.add(hashInts(n++, headWord, curWord, curPos, distCur));
			ret.add(hashInts(n++, headPos, curWord, curPos, distCur));
			ret.add(hashInts(n++, headWord, curWord, distCur));
			ret.add(hashInts(n++, headPos, curPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, preHeadWord, preHeadPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, preHeadPos, distCur));
			ret.add(hashInts(n++, headPos, preHeadWord, preHeadPos, distCur));
			ret.add(hashInts(n++, headPos, preHeadPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, postHeadWord, postHeadPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, postHeadPos, distCur));
			ret.add(hashInts(n++, headPos, postHeadWord, postHeadPos, distCur));
			ret.add(hashInts(n++, headPos, postHeadPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, preCurPos, distCur));
			ret.add(hashInts(n++, curPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, curPos, preCurPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, postCurPos, distCur));
			ret.add(hashInts(n++, curPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, curPos, postCurPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, preHeadWord, preHeadPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, preHeadPos, distCur));
			ret.add(hashInts(n++, curPos, preHeadWord, preHeadPos, distCur));
			ret.add(hashInts(n++, curPos, preHeadPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, postHeadWord, postHeadPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, postHeadPos, distCur));
			ret.add(hashInts(n++, curPos, postHeadWord, postHeadPos, distCur));
			ret.add(hashInts(n++, curPos, postHeadPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, preCurPos, distCur));
			ret.add(hashInts(n++, headPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, headPos, preCurPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, postCurPos, distCur));
			ret.add(hashInts(n++, headPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, headPos, postCurPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, preCurWord, preCurPos, curWord, curPos, distCur));
			ret.add(hashInts(n++, headWord, preCurWord, curWord, distCur));
			ret.add(hashInts(n++, headWord, preCurWord, curPos, distCur));
			ret.add(hashInts(n++, headWord, preCurPos, curWord, distCur));
			ret.add(hashInts(n++, headWord, preCurPos, curPos, distCur));
			ret.add(hashInts(n++, headPos, preCurWord, curWord, distCur));
			ret.add(hashInts(n++, headPos, preCurWord, curPos, distCur));
			ret.add(hashInts(n++, headPos, preCurPos, curWord, distCur));
			ret.add(hashInts(n++, headPos, preCurPos, curPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, postCurWord, postCurPos, curWord, curPos, distCur));
			ret.add(hashInts(n++, headWord, postCurWord, curWord, distCur));
			ret.add(hashInts(n++, headWord, postCurWord, curPos, distCur));
			ret.add(hashInts(n++, headWord, postCurPos, curWord, distCur));
			ret.add(hashInts(n++, headWord, postCurPos, curPos, distCur));
			ret.add(hashInts(n++, headPos, postCurWord, curWord, distCur));
			ret.add(hashInts(n++, headPos, postCurWord, curPos, distCur));
			ret.add(hashInts(n++, headPos, postCurPos, curWord, distCur));
			ret.add(hashInts(n++, headPos, postCurPos, curPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, preHeadWord, preHeadPos, curWord, curPos, distCur));
			ret.add(hashInts(n++, headWord, preHeadWord, curWord, distCur));
			ret.add(hashInts(n++, headWord, preHeadWord, curPos, distCur));
			ret.add(hashInts(n++, headWord, preHeadPos, curWord, distCur));
			ret.add(hashInts(n++, headWord, preHeadPos, curPos, distCur));
			ret.add(hashInts(n++, headPos, preHeadWord, curWord, distCur));
			ret.add(hashInts(n++, headPos, preHeadWord, curPos, distCur));
			ret.add(hashInts(n++, headPos, preHeadPos, curWord, distCur));
			ret.add(hashInts(n++, headPos, preHeadPos, curPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, postHeadWord, postHeadPos, curWord, curPos, distCur));
			ret.add(hashInts(n++, headWord, postHeadWord, curWord, distCur));
			ret.add(hashInts(n++, headWord, postHeadWord, curPos, distCur));
			ret.add(hashInts(n++, headWord, postHeadPos, curWord, distCur));
			ret.add(hashInts(n++, headWord, postHeadPos, curPos, distCur));
			ret.add(hashInts(n++, headPos, postHeadWord, curWord, distCur));
			ret.add(hashInts(n++, headPos, postHeadWord, curPos, distCur));
			ret.add(hashInts(n++, headPos, postHeadPos, curWord, distCur));
			ret.add(hashInts(n++, headPos, postHeadPos, curPos, distCur));
			
			// path features through the syntax tree, from the dependent up and down to the head
			PredicateArgumentAdjunctDAG tree = sent.getSyntaxTree();
			// Syntax-tree path features are added only when path features are enabled, a non-empty
			// tree exists and the dependent lies within the sentence.
			if (usePathFeat && tree != null && !tree.isEmpty() && dependent <= sent.numOfWords()) {
				List<Integer> curToRoot = new ArrayList<Integer>();
				List<Integer> headToRoot = new ArrayList<Integer>();
				// Climbs from the dependent through single parents until a node has none. The list
				// ends with that top node, so it holds the dependent, its ancestors and the top.
				int t = dependent;
				for (;;) {
					PredicateArgumentAdjunctDAG.ArcInfo parent = tree.getOneParent(t);
					if (parent==null)
						break;
					curToRoot.add(t);
					t = parent.index;
				}
				curToRoot.add(t);
				
				t = head;
				for (;;) {
					PredicateArgumentAdjunctDAG.ArcInfo parent = tree.getOneParent(t);
					if (parent==null)
						break;
					headToRoot.add(t);
					t = parent.index;
				}
				headToRoot.add(t);
				
				// Compares the two chains from their top ends while their nodes are equal, leaving
				// the value at one more than the number of shared nodes. Example: dependent chain
				// [3,2,0] and head chain [5,2,0] share 0 and 2, so the value stops at 3.
				int leastCommonAncestor = 1;
				while (leastCommonAncestor <= curToRoot.size() && leastCommonAncestor <= headToRoot.size()
						&& curToRoot.get(curToRoot.size()-leastCommonAncestor).equals(headToRoot.get(headToRoot.size()-leastCommonAncestor)))
					leastCommonAncestor++;
				
				// Each path hash starts from its own template id. pathPoss folds POS indices, and
				// pathP folds the first character of each POS string.
				int pathPoss = n++;
				int pathP = n++;
				
				// Walks up the dependent's chain through its last unshared node. With the example
				// this is just node 3; with no shared node it covers the whole chain.
				for (int ti = 0; ti <= curToRoot.size()-leastCommonAncestor; ti++) {
	                int pos = sent.getKthPosIndex(curToRoot.get(ti));
					int p = sent.getKthPos(curToRoot.get(ti)).charAt(0);
					pathPoss = 31*pathPoss+pos;
					pathP = 31*pathP+p;
				}
				
				// The running values are negated between the upward and downward halves of the
				// path.
				pathPoss = -pathPoss;
				pathP = -pathP;
				
				// At least one node is shared, and the entry just above the last unshared one is
				// the lowest common ancestor (node 2 in the example). Its tag is folded in,
				// followed by a fixed joint marker.
				if (leastCommonAncestor > 1) {
	                int pos = sent.getKthPosIndex(curToRoot.get(curToRoot.size()-leastCommonAncestor+1));
					int p = sent.getKthPos(curToRoot.get(curToRoot.size()-leastCommonAncestor+1)).charAt(0);
					pathPoss = 31*pathPoss+pos;
					pathPoss = 31*pathPoss+SentenceForDAGParsing.posIndexer.size();
					pathP = 31*pathP+p;
					pathP = 31*pathP+255;
				}
				
				// Walks back down the head's chain from just below the common ancestor to the head
				// itself, which is node 5 in the example.
				for (int ti = headToRoot.size()-leastCommonAncestor; ti >= 0;  ti--) {
	                int pos = sent.getKthPosIndex(headToRoot.get(ti));
                    int p = sent.getKthPos(headToRoot.get(ti)).charAt(0);
					pathPoss = 31*pathPoss+pos;
					pathP = 31*pathP+p;
				}
				
				// These first path features are not seeded with a fresh template id; they rely on
				// the seed already folded into the path values.
				ret.add(hashInts(pathPoss));
				ret.add(hashInts(pathP));
				
				ret.add(hashInts(pathPoss, distCur));
				ret.add(hashInts(pathP, distCur));
				
				ret.add(hashInts(n++, pathPoss, headWord, headPos, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathPoss, headWord, headPos, curWord, distCur));
				ret.add(hashInts(n++, pathPoss, headWord, headPos, curPos, distCur));
				ret.add(hashInts(n++, pathPoss, headWord, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathPoss, headPos, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathPoss, headWord, curWord, distCur));
				ret.add(hashInts(n++, pathPoss, headPos, curPos, distCur));

				ret.add(hashInts(n++, pathP, headWord, headPos, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathP, headWord, headPos, curWord, distCur));
				ret.add(hashInts(n++, pathP, headWord, headPos, curPos, distCur));
				ret.add(hashInts(n++, pathP, headWord, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathP, headPos, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathP, headWord, curWord, distCur));
				ret.add(hashInts(n++, pathP, headPos, curPos, distCur));
			}
			
			// Each extra syntax tree adds its own path features. n keeps increasing across trees,
			// so the same template used for a different tree gets a different id.
			if (sent.getMoreSyntaxTrees() != null && dependent <= sent.numOfWords()) {
				for (PredicateArgumentAdjunctDAG mtree: sent.getMoreSyntaxTrees()) {
					List<Integer> curToRoot = new ArrayList<Integer>();
					List<Integer> headToRoot = new ArrayList<Integer>();
					// Arc labels gathered in step with the child nodes, one label per parent step
					// taken.
					List<String> curToRootLabels = new ArrayList<String>();
					List<String> headToRootLabels = new ArrayList<String>();
					int t = dependent;
					for (;;) {
						PredicateArgumentAdjunctDAG.ArcInfo parent = mtree.getOneParent(t);
						if (parent==null)
							break;
						curToRoot.add(t);
						curToRootLabels.add(parent.label);
						t = parent.index;
					}
					curToRoot.add(t);
					
					t = head;
					for (;;) {
						PredicateArgumentAdjunctDAG.ArcInfo parent = mtree.getOneParent(t);
						if (parent==null)
							break;
						headToRoot.add(t);
						headToRootLabels.add(parent.label);
						t = parent.index;
					}
					headToRoot.add(t);
					
					int leastCommonAncestor = 1;
					while (leastCommonAncestor <= curToRoot.size() && leastCommonAncestor <= headToRoot.size()
							&& curToRoot.get(curToRoot.size()-leastCommonAncestor).equals(headToRoot.get(headToRoot.size()-leastCommonAncestor)))
						leastCommonAncestor++;
					
					int pathPoss = n++;
					int pathP = n++;
					// Third path hash, which folds the hash codes of the arc labels along the
					// path. Objects.hashCode gives 0 for a null label.
					int pathLab = n++;
					
					for (int ti = 0; ti <= curToRoot.size()-leastCommonAncestor; ti++) {
		                int pos = sent.getKthPosIndex(curToRoot.get(ti));
		                int p = sent.getKthPos(curToRoot.get(ti)).charAt(0);
						pathPoss = 31*pathPoss+pos;
						pathP = 31*pathP+p;
						// Labels are stored per child-to-parent arc, so each list has one fewer
						// entry than its node chain: with no shared node the chain's top has no
						// label. The label chain gets no joint marker at the common ancestor.
						if (ti < curToRootLabels.size())
							pathLab = 31*pathLab+Objects.hashCode(curToRootLabels.get(ti));
					}
					
					pathPoss = -pathPoss;
					pathP = -pathP;
					pathLab = -pathLab;
					
					if (leastCommonAncestor > 1) {
		                int pos = sent.getKthPosIndex(curToRoot.get(curToRoot.size()-leastCommonAncestor+1));
		                int p = sent.getKthPos(curToRoot.get(curToRoot.size()-leastCommonAncestor+1)).charAt(0);
						pathPoss = 31*pathPoss+pos;
						pathPoss = 31*pathPoss+SentenceForDAGParsing.posIndexer.size();
						pathP = 31*pathP+p;
						pathP = 31*pathP+255;
					}
					
					// Same downward walk as for the main tree, with arc labels folded in where one
					// exists for the node.
					for (int ti = headToRoot.size()-leastCommonAncestor; ti >= 0;  ti--) {
		                int pos = sent.getKthPosIndex(headToRoot.get(ti));
		                int p = sent.getKthPos(headToRoot.get(ti)).charAt(0);
						pathPoss = 31*pathPoss+pos;
						pathP = 31*pathP+p;
						if (ti < headToRootLabels.size())
							pathLab = 31*pathLab+Objects.hashCode(headToRootLabels.get(ti));
					}
					
					ret.add(hashInts(pathPoss));
					ret.add(hashInts(pathP));
					ret.add(hashInts(pathLab));
					
					ret.add(hashInts(pathPoss, distCur));
					ret.add(hashInts(pathP, distCur));
					ret.add(hashInts(pathLab, distCur));
					
					// Template conjunctions match those of the main tree, repeated for the POS
					// path, the first-character path and the label path.
					ret.add(hashInts(n++, pathPoss, headWord, headPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathPoss, headWord, headPos, curWord, distCur));
					ret.add(hashInts(n++, pathPoss, headWord, headPos, curPos, distCur));
					ret.add(hashInts(n++, pathPoss, headWord, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathPoss, headPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathPoss, headWord, curWord, distCur));
					ret.add(hashInts(n++, pathPoss, headPos, curPos, distCur));

					ret.add(hashInts(n++, pathP, headWord, headPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathP, headWord, headPos, curWord, distCur));
					ret.add(hashInts(n++, pathP, headWord, headPos, curPos, distCur));
					ret.add(hashInts(n++, pathP, headWord, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathP, headPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathP, headWord, curWord, distCur));
					ret.add(hashInts(n++, pathP, headPos, curPos, distCur));
					
					ret.add(hashInts(n++, pathLab, headWord, headPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathLab, headWord, headPos, curWord, distCur));
					ret.add(hashInts(n++, pathLab, headWord, headPos, curPos, distCur));
					ret.add(hashInts(n++, pathLab, headWord, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathLab, headPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathLab, headWord, curWord, distCur));
					ret.add(hashInts(n++, pathLab, headPos, curPos, distCur));
				}
				
				return ret;
			}
			
			return ret;
		}
	}
	
	/**
	 * scoreFeats casts featureExtractor to this nested type, so it must keep holding an instance
	 * of it.
	 */
	public ArcClassificationDecoder() {
		featureExtractor = new FeatureExtractor();
	}
	
	/**
	 * Rebuilds the predicted DAG from the matrix, keeping only entries equal to exactly 1, and
	 * gives every arc the label "X". It updates and returns the same sentence object.
	 */
	@Override
	public SentenceForDAGParsing toDAGSentence(SentenceForDAGParsing sent, int[][] arcVars) {
		int sentLen = sent.numOfWords();
		PredicateArgumentAdjunctDAG sys = new PredicateArgumentAdjunctDAG(sentLen);
		// The matrix must cover indices 0..numOfWords in both dimensions, so that row 0 can hold
		// arcs headed by position 0.
		for (int i = 0; i <= sentLen; i++) {
			for (int j = 0; j <= sentLen; j++) {
				if (arcVars[i][j] == 1)
					sys.addArc(i, j, "X");
			}
		}
		sent.setPredictedDAG(sys);
		return sent;
	}

	/**
	 * Arc matrix for the gold DAG, with 1 at [head][dependent] for each unlabeled arc. An arc
	 * index above numOfWords throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public int[][] toVariable(SentenceForDAGParsing sent) {
		int sentLen = sent.numOfWords();
		int[][] variable = new int[sentLen + 1][sentLen + 1];
		PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
		for (Pair<Integer, Integer> arc : dag.toUnlabeledPairs()) {
			variable[arc.getFirst()][arc.getSecond()] = 1;
		}
		return variable;
	}

	/**
	 * Because arcs are independent, the best matrix takes each entry whose adjusted score is
	 * strictly above zero. Example: a score of 0.4 with an added weight of -0.5 gives -0.1, so
	 * that arc is left out. additionalWeight needs at least the size of the scores matrix.
	 */
	@Override
	public int[][] decodeAfterScoring(double[][] additionalWeight) {
		SentenceForDAGParsing sent = curSent;
		int sentLen = sent.numOfWords();
		double totalScore = 0;
		int[][] variable = new int[sentLen + 1][sentLen + 1];
		for (int i = 0; i <= sentLen; i ++) {
			for (int j = 0; j <= sentLen; j ++) {
				if (scores[i][j] + additionalWeight[i][j] > 0) {
					totalScore += scores[i][j] + additionalWeight[i][j];
					variable[i][j] = 1;
				}
			}
		}
		return variable;
	}

	/**
	 * Fills scores for the current sentence. Each head 0..numOfWords is paired with each dependent
	 * 1..numOfWords, so column 0 stays 0.0 and dependent 0 is picked only when its added weight is
	 * positive.
	 */
	@Override
	void scoreFeats(final float[] params) {
		final SentenceForDAGParsing sent = curSent;
        final ArcClassificationDecoder.FeatureExtractor fe = (ArcClassificationDecoder.FeatureExtractor)featureExtractor;
		
		int sentLen = sent.numOfWords();
		scores = new double[sentLen+1][sentLen+1];
        
        // A new pool of threadNum threads is made for each sentence.
        ExecutorService es = Executors.newFixedThreadPool(threadNum);
        ExecutorCompletionService<Double> group = new ExecutorCompletionService<Double>(es);
        
        @SuppressWarnings("unchecked")
		final Future<Double> results[][] = new Future[sentLen+1][sentLen+1];
        for (int i = 0; i <= sentLen; i++)
            for (int j = 1; j <= sentLen; j++) {
                final int fi = i, fj = j;
                // Each task scores one arc and shares params and the sentence read-only with the
                // other tasks.
                results[i][j] = group.submit(new Callable<Double>() {
                    @Override
                    public Double call() throws Exception {
                    	return fe.scoreArcFeats(fi, fj, sent, params);
                    }
                });
            }
        // Shutdown lets already submitted tasks finish while refusing new ones, so the pool's
        // threads end once the work is done.
        es.shutdown();
        // Collects the results in index order by blocking on each Future. Column 0 is skipped here
        // too, since its futures were never created.
        for (int i = 0; i <= sentLen; i++)
        	for (int j = 1; j <= sentLen; j++) {
                try {
                    scores[i][j] = results[i][j].get();
                } catch (InterruptedException e) {
                    // An interrupt, or an exception thrown while scoring an arc, is rethrown
                    // unchecked, and the rest of the scores matrix is left unfilled.
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                }
        	}
	}
}
