/*
 * Decodes predicate-argument arcs by choosing among a sentence's candidate generalized
 * coordinations, each linking one word position to a list of coordinate positions in one
 * direction. scoreFeats first gives each candidate a weight score from hashed features and keeps
 * the scores, aligned by index with getGeneralCoordinations; decodeAfterScoring then adds per-arc
 * extra weights and turns on every arc of each candidate whose total is positive. toVariable and
 * toDAGSentence convert between a DAG and the square 0/1 arc matrix used by the decoding steps.
 * scoreFeats must run for the current sentence before decodeAfterScoring, since both read curSent
 * and share the scores array.
 */
package edu.belriza.coli.dualdecomp;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Candidates are judged one at a time, with no constraint between them, so overlapping candidates
 * can both be accepted and their arcs simply merge in the result matrix.
 */
public class GeneralizedCoordinationDecoder extends AbstractDecoder {

	private static final long serialVersionUID = -8432874095225398420L;

	/**
	 * Maps a sentence and a candidate to integer feature ids; each template gets its own id n,
	 * which is hashed together with the word and POS indices it combines.
	 */
	class FeatureExtractor extends AbstractDecoder.FeatureExtractor{

		private static final long serialVersionUID = 8435600829505156597L;
		
		/**
		 * A candidate adds features only when the chosen DAG holds every arc it implies, so a
		 * partly present coordination adds nothing; with no candidates the list is empty.
		 */
		@Override
		List<Integer> extract(SentenceForDAGParsing sent,
				boolean predicted) {
			
			List<Integer> ret=new ArrayList<Integer>();
			
			PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
			if(predicted){
				dag=sent.getPredictedDAG();
			}
			
			List<GeneralizedCoordination> coords = sent.getGeneralCoordinations();
			for (GeneralizedCoordination coord : coords) {
				boolean allArc = true;
				// WORD2COORD means arcs run from the word to each coordinate; otherwise they run
				// from each coordinate to the word, matching the predicate/argument order used in
				// predArgFeats.
				if (coord.direction == GeneralizedCoordination.Direction.WORD2COORD) {
					for (int arg : coord.getCoordPositions()) {
						if (!dag.containsArc(coord.getWordPosition(), arg)) {
							allArc = false;
							break;
						}
					}
				} else {
					for (int pred : coord.getCoordPositions()) {
						if (!dag.containsArc(pred, coord.getWordPosition())) {
							allArc = false;
							break;
						}
					}
				}
				// These two groups are exactly what scoreCoordinations sums, so a candidate's
				// decoding score matches the weights of the ids it adds here.
				if (allArc) {
					ret.addAll(predArgFeats(sent, coord));
					ret.addAll(coordFeats(sent, coord));
				}
			}
			
			return ret;
		}
		
		/**
		 * Scores a candidate without checking any DAG, as the sum of weights of its pairwise and
		 * coordination feature ids; called once per candidate by scoreFeats.
		 */
		double scoreCoordinations(SentenceForDAGParsing sent,GeneralizedCoordination coord,float[] param){
			
			double score = 0;
			
			score += score(predArgFeats(sent, coord), param);
			score += score(coordFeats(sent, coord), param);
			
			return score;
		}
		
		/**
		 * Requires at least one coordinate position, since entries 0 and ncoords-1 are read, and
		 * getCoords() must not be longer than getCoordPositions(), which fills the two lists.
		 */
		private List<Integer> coordFeats(SentenceForDAGParsing sent,
				GeneralizedCoordination coord) {
			List<Integer> ret = new ArrayList<Integer>();
			int ncoords = coord.getCoords().size();

			int word = sent.getKthWordIndex(coord.getWordPosition());
			int pos = sent.getKthPosIndex(coord.getWordPosition());

			List<Integer> coordWords = new ArrayList<Integer>();
			List<Integer> coordPoss = new ArrayList<Integer>();
			for (int p : coord.getCoordPositions()) {
				coordWords.add(sent.getKthWordIndex(p));
				coordPoss.add(sent.getKthPosIndex(p));
			}

			// Separate starting ids keep the templates of the two directions apart, so the same
			// words in opposite directions hit different weights.
			int n = 1024;
			if (coord.direction == GeneralizedCoordination.Direction.COORD2WORD) {
				n = 2048;
			}

			ret.add(hashInts(n++, word, pos, coordWords.get(0),
					coordPoss.get(0), coordWords.get(ncoords - 1),
					coordPoss.get(ncoords - 1)));

			ret.add(hashInts(n++, word, pos, coordWords.get(0),
					coordPoss.get(0), coordPoss.get(ncoords - 1)));

			ret.add(hashInts(n++, word, pos, coordPoss.get(0),
					coordWords.get(ncoords - 1), coordPoss.get(ncoords - 1)));

			ret.add(hashInts(n++, pos, coordWords.get(0), coordPoss.get(0),
					coordWords.get(ncoords - 1), coordPoss.get(ncoords - 1)));

			ret.add(hashInts(n++, word, pos, coordPoss.get(0),
					coordPoss.get(ncoords - 1)));

			ret.add(hashInts(n++, pos, coordWords.get(0), coordPoss.get(0),
					coordPoss.get(ncoords - 1)));

			ret.add(hashInts(n++, pos, coordPoss.get(0),
					coordWords.get(ncoords - 1), coordPoss.get(ncoords - 1)));

			ret.add(hashInts(n++, pos, coordPoss.get(0),
					coordPoss.get(ncoords - 1)));

			ret.add(hashInts(n++, word, coordWords.get(0),
					coordWords.get(ncoords - 1)));

			// The loop body does not use i: each pass repeats the nine value tuples under the next
			// nine ids, so the id set also encodes the number of coordinates; with three
			// coordinates, 9 + 2*9 = 27 ids from 1024 to 1050 are produced.
			for (int i = 1; i < ncoords; ++i) {

				ret.add(hashInts(n++, word, pos, coordWords.get(0),
						coordPoss.get(0), coordWords.get(ncoords - 1),
						coordPoss.get(ncoords - 1)));

				ret.add(hashInts(n++, word, pos, coordWords.get(0),
						coordPoss.get(0), coordPoss.get(ncoords - 1)));

				ret.add(hashInts(n++, word, pos, coordPoss.get(0),
						coordWords.get(ncoords - 1), coordPoss.get(ncoords - 1)));

				ret.add(hashInts(n++, pos, coordWords.get(0), coordPoss.get(0),
						coordWords.get(ncoords - 1), coordPoss.get(ncoords - 1)));

				ret.add(hashInts(n++, word, pos, coordPoss.get(0),
						coordPoss.get(ncoords - 1)));

				ret.add(hashInts(n++, pos, coordWords.get(0), coordPoss.get(0),
						coordPoss.get(ncoords - 1)));

				ret.add(hashInts(n++, pos, coordPoss.get(0),
						coordWords.get(ncoords - 1), coordPoss.get(ncoords - 1)));

				ret.add(hashInts(n++, pos, coordPoss.get(0),
						coordPoss.get(ncoords - 1)));

				ret.add(hashInts(n++, word, coordWords.get(0),
						coordWords.get(ncoords - 1)));

			}

			return ret;

		}

		/**
		 * Adds one pairwise feature set per coordinate, with the word as predicate for WORD2COORD
		 * and as argument otherwise.
		 */
		private List<Integer> predArgFeats(SentenceForDAGParsing sent,
				GeneralizedCoordination coord) {
			List<Integer> ret=new ArrayList<Integer>();
			int wordPosition = coord.wordPosition;
			if (coord.direction == GeneralizedCoordination.Direction.WORD2COORD) {
				for (int arg : coord.coordPositions) {
					ret.addAll(predArgFeats(sent, wordPosition, arg));
				}
				return ret;
			} else {
				for (int pred : coord.coordPositions) {
					ret.addAll(predArgFeats(sent, pred, wordPosition));
				}
				return ret;
			}
		}

		/**
		 * Neighbour positions predicate±1 and argument±1 are passed to the lookups as they are, so
		 * at sentence edges those lookups must accept positions one past either end.
		 */
		private List<Integer> predArgFeats(SentenceForDAGParsing sent,
				int predicate, int argument) {
			List<Integer> ret = new ArrayList<Integer>();
			
			int n=42;

			int curWord = sent.getKthWordIndex(predicate);
			int curPos = sent.getKthPosIndex(predicate);
			int preCurWord = sent.getKthWordIndex(predicate-1);
			int postCurWord = sent.getKthWordIndex(predicate+1);
			int preCurPos = sent.getKthPosIndex(predicate-1);
			int postCurPos = sent.getKthPosIndex(predicate+1);
			int argumentWord = sent.getKthWordIndex(argument);
			int argumentPos = sent.getKthPosIndex(argument);
			int preArgumentWord = sent.getKthWordIndex(argument-1);
			int postArgumentWord = sent.getKthWordIndex(argument+1);
			int preArgumentPos = sent.getKthPosIndex(argument-1);
			int postArgumentPos = sent.getKthPosIndex(argument+1);
			
			// The difference is signed, so swapping roles changes it: predicate 5 and argument 2
			// give distMap(3), the reverse gives distMap(-3).
			int distCur=distMap(predicate-argument);
			

			// Every template below also hashes distCur; the 57 fixed templates take ids 42 to 98,
			// leaving n at 99 for the path features.
			ret.add(hashInts(n ++, argumentWord, distCur));
			ret.add(hashInts(n ++, argumentPos, distCur));
			ret.add(hashInts(n ++, argumentWord, argumentPos, distCur));
			
			ret.add(hashInts(n ++, curWord, distCur));
			ret.add(hashInts(n ++, curPos, distCur));
			ret.add(hashInts(n ++, curWord, curPos, distCur));
			
			ret.add(hashInts(n ++, preArgumentWord, distCur));
			ret.add(hashInts(n ++, preArgumentPos, distCur));
			ret.add(hashInts(n ++, preArgumentWord, preArgumentPos, distCur));
			ret.add(hashInts(n ++, preCurWord, distCur));
			ret.add(hashInts(n ++, preCurPos, distCur));
			ret.add(hashInts(n ++, preCurWord, preCurPos, distCur));
			
			ret.add(hashInts(n ++, postArgumentWord, distCur));
			ret.add(hashInts(n ++, postArgumentPos, distCur));
			ret.add(hashInts(n ++, postArgumentWord, postArgumentPos, distCur));
			ret.add(hashInts(n ++, postCurWord, distCur));
			ret.add(hashInts(n ++, postCurPos, distCur));
			ret.add(hashInts(n ++, postCurWord, postCurPos, distCur));
			
			ret.add(hashInts(n ++, argumentWord, argumentPos, curWord, curPos, distCur));
			
			ret.add(hashInts(n ++, argumentWord, argumentPos, curWord, distCur));
			ret.add(hashInts(n ++, argumentWord, argumentPos, curPos, distCur));
			ret.add(hashInts(n ++, argumentWord, curWord, curPos, distCur));
			ret.add(hashInts(n ++, argumentPos, curWord, curPos, distCur));
			
			ret.add(hashInts(n ++, argumentWord, curWord, distCur));
			ret.add(hashInts(n ++, argumentPos, curPos, distCur));
			
			ret.add(hashInts(n ++, argumentWord, argumentPos, preArgumentWord, preArgumentPos, distCur));
			
			ret.add(hashInts(n ++, argumentWord, argumentPos, preArgumentPos, distCur));
			ret.add(hashInts(n ++, argumentPos, preArgumentWord, preArgumentPos, distCur));
			ret.add(hashInts(n ++, argumentPos, preArgumentPos, distCur));
			
			ret.add(hashInts(n ++, argumentWord, argumentPos, postArgumentWord, postArgumentPos, distCur));
			
			ret.add(hashInts(n ++, argumentWord, argumentPos, postArgumentPos, distCur));
			ret.add(hashInts(n ++, argumentPos, postArgumentWord, postArgumentPos, distCur));
			ret.add(hashInts(n ++, argumentPos, postArgumentPos, distCur));
			
			ret.add(hashInts(n ++, curWord, curPos, preCurWord, preCurPos, distCur));
			
			ret.add(hashInts(n ++, curWord, curPos, preCurPos, distCur));
			ret.add(hashInts(n ++, curPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n ++, curPos, preCurPos, distCur));
			
			ret.add(hashInts(n ++, curWord, curPos, postCurWord, postCurPos, distCur));
			
			ret.add(hashInts(n ++, curWord, curPos, postCurPos, distCur));
			ret.add(hashInts(n ++, curPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n ++, curPos, postCurPos, distCur));
			
			ret.add(hashInts(n ++, curWord, curPos, preArgumentWord, preArgumentPos, distCur));
			
			ret.add(hashInts(n ++, curWord, curPos, preArgumentPos, distCur));
			ret.add(hashInts(n ++, curPos, preArgumentWord, preArgumentPos, distCur));
			ret.add(hashInts(n ++, curPos, preArgumentPos, distCur));
			
			ret.add(hashInts(n ++, curWord, curPos, postArgumentWord, postArgumentPos, distCur));
			
			ret.add(hashInts(n ++, curWord, curPos, postArgumentPos, distCur));
			ret.add(hashInts(n ++, curPos, postArgumentWord, postArgumentPos, distCur));
			ret.add(hashInts(n ++, curPos, postArgumentPos, distCur));
			
			ret.add(hashInts(n ++, argumentWord, argumentPos, preCurWord, preCurPos, distCur));
			
			ret.add(hashInts(n ++, argumentWord, argumentPos, preCurPos, distCur));
			ret.add(hashInts(n ++, argumentPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n ++, argumentPos, preCurPos, distCur));
			
			ret.add(hashInts(n ++, argumentWord, argumentPos, postCurWord, postCurPos, distCur));
			
			ret.add(hashInts(n ++, argumentWord, argumentPos, postCurPos, distCur));
			ret.add(hashInts(n ++, argumentPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n ++, argumentPos, postCurPos, distCur));
			
			// Path features run only when enabled and the main syntax tree exists and is
			// non-empty; when skipped, n stays at 99, so the ids used for the extra trees below
			// depend on this choice.
			PredicateArgumentAdjunctDAG tree = sent.getSyntaxTree();
			if (usePathFeat && tree != null && !tree.isEmpty()) {
				
				List<Integer> curToRoot = new ArrayList<Integer>();
				List<Integer> dependentToRoot = new ArrayList<Integer>();
				
				PredicateArgumentAdjunctDAG.ArcInfo parentArc = null;
				
				// Each walk follows the single parent arc getOneParent returns per node and
				// records nodes from the start upward, the topmost node included.
				int t = predicate;        
				while ((parentArc = tree.getOneParent(t)) != null) {
					
					curToRoot.add(t);
					t = parentArc.index;
				}
				curToRoot.add(t);

				t = argument;        
				while ((parentArc = tree.getOneParent(t)) != null) {
					
					dependentToRoot.add(t);
					t = parentArc.index;
				}
				dependentToRoot.add(t);
				
				// walk both root paths from the top until they diverge
				int leastCommonAncestor = 1;
				
				// Compares the two chains from their tops; with curToRoot [4,2,0] and
				// dependentToRoot [6,2,0], nodes 0 and 2 match and 4 differs from 6, leaving the
				// value 3, one more than the shared length, and the common ancestor at
				// curToRoot[3-3+1], node 2.
				while (leastCommonAncestor <= curToRoot.size()
						&& leastCommonAncestor <= dependentToRoot.size()
						&& curToRoot.get(curToRoot.size() - leastCommonAncestor).equals(dependentToRoot.get(dependentToRoot.size() - leastCommonAncestor))) {
					
					leastCommonAncestor++;
				}
				
				// Seeding the two path hashes with fresh template ids (99 and 100 with the fixed
				// templates above) keeps them apart from each other and from other features.
				int pathPoss=n++;
				int pathP=n++;
				
				
				// Hashes the predicate-side nodes below the common ancestor in upward order,
				// 31*h+x style; in the example only node 4, since i runs from 0 to 3-3; pathP uses
				// the first character of each POS tag string instead of its index.
				for(int i=0;i<=curToRoot.size()-leastCommonAncestor;i++){
					
					int pos=sent.getKthPosIndex(curToRoot.get(i));
					int p=sent.getKthPos(curToRoot.get(i)).charAt(0);
					
					pathPoss=31*pathPoss+pos;
					pathP=31*pathP+p;
					
				}
				
				// Negating between halves marks, in the running hash, where the upward part ends
				// and the downward part begins.
				pathPoss=-pathPoss;
				pathP=-pathP;
				
				// Only when the chains share a node is the ancestor's tag mixed in, followed by a
				// fixed separator value; chains with different tops go straight to the downward
				// part.
				if(leastCommonAncestor>1){
					
					int pos=sent.getKthPosIndex(curToRoot.get(curToRoot.size() - leastCommonAncestor+1));
					int p=sent.getKthPos(curToRoot.get(curToRoot.size() - leastCommonAncestor+1)).charAt(0);
				
					pathPoss=31*pathPoss+pos; pathPoss=31*pathPoss+SentenceForDAGParsing.posIndexer.size();
					pathP=31*pathP+p;pathP=31*pathP+255;
					
				}
				
				// Hashes the argument-side nodes from just below the ancestor down to the
				// argument; in the example only node 6, so the whole path reads 4 up to 2 down to
				// 6.
				for(int i=dependentToRoot.size() - leastCommonAncestor;i>=0;i--){
					
					int pos=sent.getKthPosIndex(dependentToRoot.get(i));
					int p=sent.getKthPos(dependentToRoot.get(i)).charAt(0);
					
					pathPoss=31*pathPoss+pos;
					pathP=31*pathP+p;
					
				}
				
				// The path values already start from a template id, so they are hashed without a
				// new n.
				ret.add(hashInts(pathPoss));
				ret.add(hashInts(pathP));
				
				ret.add(hashInts(pathPoss,distCur));
				ret.add(hashInts(pathP,distCur));
				
				ret.add(hashInts(n++,pathPoss, argumentWord, argumentPos, curWord, curPos, distCur));
				
				ret.add(hashInts(n++,pathPoss, argumentWord, argumentPos, curWord, distCur));
				ret.add(hashInts(n++,pathPoss, argumentWord, argumentPos, curPos, distCur));
				ret.add(hashInts(n++,pathPoss, argumentWord, curWord, curPos, distCur));
				ret.add(hashInts(n++,pathPoss, argumentPos, curWord, curPos, distCur));
				
				ret.add(hashInts(n++,pathPoss, argumentWord, curWord, distCur));
				ret.add(hashInts(n++,pathPoss, argumentPos, curPos, distCur));
				
				ret.add(hashInts(n++,pathP, argumentWord, argumentPos, curWord, curPos, distCur));
				
				ret.add(hashInts(n++,pathP, argumentWord, argumentPos, curWord, distCur));
				ret.add(hashInts(n++,pathP, argumentWord, argumentPos, curPos, distCur));
				ret.add(hashInts(n++,pathP, argumentWord, curWord, curPos, distCur));
				ret.add(hashInts(n++,pathP, argumentPos, curWord, curPos, distCur));
				
				ret.add(hashInts(n++,pathP, argumentWord, curWord, distCur));
				ret.add(hashInts(n++,pathP, argumentPos, curPos, distCur));
				
			}
			
			// Each extra tree gets the same path encoding plus a third hash over arc labels, and
			// uses 3 seed ids and 21 templates, so n grows by 24 per tree and a tree's features
			// depend on its place in the list.
			if(sent.getMoreSyntaxTrees()!=null){
				for(PredicateArgumentAdjunctDAG mtree:sent.getMoreSyntaxTrees()){
					
					List<Integer> curToRoot = new ArrayList<Integer>();
					List<Integer> dependentToRoot = new ArrayList<Integer>();
					List<String> curToRootLabels = new ArrayList<String>();
					List<String> dependentToRootLabels = new ArrayList<String>();
					
					PredicateArgumentAdjunctDAG.ArcInfo parentArc = null;
					
					int t = predicate;        
					while ((parentArc = mtree.getOneParent(t)) != null) {
						
						curToRoot.add(t);
						// Labels are recorded only while a parent arc exists, so each label list
						// is one shorter than its node list.
						curToRootLabels.add(parentArc.label);
						t = parentArc.index;
					}
					curToRoot.add(t);

					t = argument;        
					while ((parentArc = mtree.getOneParent(t)) != null) {
						
						dependentToRoot.add(t);
						dependentToRootLabels.add(parentArc.label);
						t = parentArc.index;
					}
					dependentToRoot.add(t);
					
					int leastCommonAncestor = 1;
					
					while (leastCommonAncestor <= curToRoot.size()
							&& leastCommonAncestor <= dependentToRoot.size()
							&& curToRoot.get(curToRoot.size() - leastCommonAncestor).equals(dependentToRoot.get(dependentToRoot.size() - leastCommonAncestor))) {
						
						leastCommonAncestor++;
					}
					
					int pathPoss=n++;
					int pathP=n++;
					int pathLab=n++;
					
					for(int i=0;i<=curToRoot.size()-leastCommonAncestor;i++){
						
						int pos=sent.getKthPosIndex(curToRoot.get(i));
						int p=sent.getKthPos(curToRoot.get(i)).charAt(0);
						
						pathPoss=31*pathPoss+pos;
						pathP=31*pathP+p;
						// curToRootLabels.get(i) is the label of the arc from curToRoot.get(i)
						// to its parent, so the two lists are parallel by index; the top of a
						// chain that shares no node has no parent arc, so no label.
						if(i<curToRootLabels.size())
							pathLab=31*pathLab+Objects.hashCode(curToRootLabels.get(i));
						
					}
					
					pathPoss=-pathPoss;
					pathP=-pathP;
					pathLab=-pathLab;
					
					// The label hash gets no ancestor step or separator; only the tag hashes do.
					if(leastCommonAncestor>1){
						
						int pos=sent.getKthPosIndex(curToRoot.get(curToRoot.size() - leastCommonAncestor+1));
						int p=sent.getKthPos(curToRoot.get(curToRoot.size() - leastCommonAncestor+1)).charAt(0);
					
						pathPoss=31*pathPoss+pos; pathPoss=31*pathPoss+SentenceForDAGParsing.posIndexer.size();
						pathP=31*pathP+p;pathP=31*pathP+255;
						
					}
					
					for(int i=dependentToRoot.size() - leastCommonAncestor;i>=0;i--){
						
						int pos=sent.getKthPosIndex(dependentToRoot.get(i));
						int p=sent.getKthPos(dependentToRoot.get(i)).charAt(0);
						
						pathPoss=31*pathPoss+pos;
						pathP=31*pathP+p;
						// As on the predicate side, the guard skips only the top node of a chain
						// that shares nothing, which has no parent arc.
						if(i<dependentToRootLabels.size())
							pathLab=31*pathLab+Objects.hashCode(dependentToRootLabels.get(i));
						
					}
					
					ret.add(hashInts(pathPoss));
					ret.add(hashInts(pathP));
					ret.add(hashInts(pathLab));
					
					ret.add(hashInts(pathPoss,distCur));
					ret.add(hashInts(pathP,distCur));
					ret.add(hashInts(pathLab,distCur));
					
					ret.add(hashInts(n++,pathPoss, argumentWord, argumentPos, curWord, curPos, distCur));
					
					ret.add(hashInts(n++,pathPoss, argumentWord, argumentPos, curWord, distCur));
					ret.add(hashInts(n++,pathPoss, argumentWord, argumentPos, curPos, distCur));
					ret.add(hashInts(n++,pathPoss, argumentWord, curWord, curPos, distCur));
					ret.add(hashInts(n++,pathPoss, argumentPos, curWord, curPos, distCur));
					
					ret.add(hashInts(n++,pathPoss, argumentWord, curWord, distCur));
					ret.add(hashInts(n++,pathPoss, argumentPos, curPos, distCur));
					
					ret.add(hashInts(n++,pathP, argumentWord, argumentPos, curWord, curPos, distCur));
					
					ret.add(hashInts(n++,pathP, argumentWord, argumentPos, curWord, distCur));
					ret.add(hashInts(n++,pathP, argumentWord, argumentPos, curPos, distCur));
					ret.add(hashInts(n++,pathP, argumentWord, curWord, curPos, distCur));
					ret.add(hashInts(n++,pathP, argumentPos, curWord, curPos, distCur));
					
					ret.add(hashInts(n++,pathP, argumentWord, curWord, distCur));
					ret.add(hashInts(n++,pathP, argumentPos, curPos, distCur));
					
					ret.add(hashInts(n++,pathLab, argumentWord, argumentPos, curWord, curPos, distCur));
					
					ret.add(hashInts(n++,pathLab, argumentWord, argumentPos, curWord, distCur));
					ret.add(hashInts(n++,pathLab, argumentWord, argumentPos, curPos, distCur));
					ret.add(hashInts(n++,pathLab, argumentWord, curWord, curPos, distCur));
					ret.add(hashInts(n++,pathLab, argumentPos, curWord, curPos, distCur));
					
					ret.add(hashInts(n++,pathLab, argumentWord, curWord, distCur));
					ret.add(hashInts(n++,pathLab, argumentPos, curPos, distCur));
					
				}
				
			}
			
			return ret;
			
		}
	}
	
	/**
	 * Per-sentence candidate scores, one per entry of getGeneralCoordinations, rewritten by each
	 * scoreFeats call and not serialized.
	 */
	transient double [] scores;
	
	/**
	 * Ensures the tenfold increase of maxIter happens once per decoder; since the flag is
	 * serialized, a reloaded trained decoder does not multiply again, and 20 iterations become 200
	 * only on the first train call.
	 */
	boolean moreMaxIter=false;
	
	/**
	 * scoreFeats casts featureExtractor to this inner type, so assigning a different extractor
	 * would make that cast fail.
	 */
	public GeneralizedCoordinationDecoder(){
		
		featureExtractor=new FeatureExtractor();
		
	}

	@Override
	public void train(List<SentenceForDAGParsing> trainset,
			List<SentenceForDAGParsing> devset) {
		
		if(!moreMaxIter){
			maxIter*=10;
			moreMaxIter=true;
		}
		
		super.train(trainset, devset);
	}

	/**
	 * Every matrix cell equal to 1 becomes an arc labelled "X" over positions 0 to sentLen; the
	 * given sentence's predicted DAG is replaced and the same object returned.
	 */
	@Override
	public SentenceForDAGParsing toDAGSentence(SentenceForDAGParsing sent,
			int[][] variable) {
		
		int sentLen=sent.numOfWords();
		PredicateArgumentAdjunctDAG sys=new PredicateArgumentAdjunctDAG(sentLen);
		
		for(int i=0;i<=sentLen;i++){
			for(int j=0;j<=sentLen;j++){
				if(variable[i][j]==1){
					sys.addArc(i, j, "X");
				}
			}
		}
		
		sent.setPredictedDAG(sys);
		
		return sent;
	}

	/**
	 * Gold arcs become 1s in a (sentLen+1) square matrix; labels are dropped, so arcs differing
	 * only in label collapse to one cell.
	 */
	@Override
	public int[][] toVariable(SentenceForDAGParsing sent) {
		int sentLen=sent.numOfWords();
		int [][] variable=new int[sentLen+1][sentLen+1];
		PredicateArgumentAdjunctDAG dag=sent.getGoldDAG();
		for(Pair<Integer,Integer> arc:dag.toUnlabeledPairs()){
			variable[arc.getFirst()][arc.getSecond()]=1;
		}
		return variable;
	}

	/**
	 * Uses the scores left by the last scoreFeats call for curSent, adding additionalWeight for
	 * each implied arc; a candidate with stored score 0.5 and arc weights -0.3 and -0.4 totals
	 * -0.2 and is rejected, and a total of exactly 0 is also rejected.
	 */
	@Override
	public int[][] decodeAfterScoring(double[][] additionalWeight) {
		SentenceForDAGParsing sent=curSent;
		int sentLen=sent.numOfWords();
		
		int [][] var=new int[sentLen+1][sentLen+1];
		
		List<GeneralizedCoordination> coordinates=sent.getGeneralCoordinations();
		
		double totalScore=0;
		
		for(int i=0;i<coordinates.size();i++){
			
			GeneralizedCoordination coord=coordinates.get(i);
			double score=scores[i];
			
			int wordPosition = coord.getWordPosition();
			if (coord.direction == GeneralizedCoordination.Direction.WORD2COORD) {
				for (int arg : coord.coordPositions) {
					score+=additionalWeight[wordPosition][arg];
				}
			} else {
				for (int pred : coord.coordPositions) {
					score+=additionalWeight[pred][wordPosition];
				}
			}
			
			// An arc shared by several accepted candidates is set to 1 once, so the matrix carries
			// no count of how many chose it.
			if(score>0){
				
				if (coord.direction == GeneralizedCoordination.Direction.WORD2COORD) {
					for (int arg : coord.getCoordPositions()) {
						var[coord.wordPosition][arg]=1;
					}
				} else {
					for (int pred : coord.getCoordPositions()) {
						var[pred][coord.wordPosition]=1;
					}
				}
				
				totalScore+=score;
				
			}
			
		}
		
		return var;
		
	}

	/**
	 * Allocates a fresh scores array sized to the current candidate list, so a sentence with no
	 * candidates leaves it empty and decodeAfterScoring then returns an all-zero matrix.
	 */
	@Override
	public void scoreFeats(float[] param) {
		
		SentenceForDAGParsing sent=curSent;
		FeatureExtractor fe=(FeatureExtractor) featureExtractor;
		
		int sentLen=sent.numOfWords();
		
		List<GeneralizedCoordination> coordinates=sent.getGeneralCoordinations();
		
		scores=new double [coordinates.size()];
		
		for(int i=0;i<coordinates.size();i++){
			
			GeneralizedCoordination coord=coordinates.get(i);
			
			scores[i]=fe.scoreCoordinations(sent, coord, param);
			
		}
		
	}
	
}
