/*
 * Picks, for each word of a sentence, the set of heads it attaches to (position 0 included),
 * scoring an ordered set of heads through factors over three consecutive heads. The inner
 * extractor turns one factor (dependent, prevprev, prev, cur) into hashed feature ids. Head lists
 * are padded with -1 before the first head and sentLen + 1 after the last. extract applies this
 * padding to a whole gold or predicted DAG. decodeVariable scores every allowed factor for one
 * dependent in a thread pool, runs a dynamic program over chains of heads, and backtracks into an
 * int matrix, which toVariable and toDAGSentence convert to and from a DAG.
 */
package edu.belriza.coli.dualdecomp;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Decodes each dependent independently, so a word's heads never constrain another word's heads
 * inside this class.
 */
public class ThirdOrderArgumentCentricDecoder extends AbstractDecoder {

	private static final long serialVersionUID = -5320042677001375997L;

	/**
	 * decodeVariable casts featureExtractor back to the inner FeatureExtractor, so assigning any
	 * other extractor type makes that cast fail.
	 */
	public ThirdOrderArgumentCentricDecoder() {
		this.featureExtractor = new FeatureExtractor();
	}

	/**
	 * Builds features for one dependent and a window of three consecutive entries of its padded
	 * head list, and scores such a window against a weight vector.
	 */
	class FeatureExtractor extends AbstractDecoder.FeatureExtractor {
		private static final long serialVersionUID = 1505705423369818781L;

		/**
		 * Reads heads from the gold DAG, or from the predicted DAG when predicted is true, and
		 * concatenates the features of every window of three over the padded head list of each
		 * word 1..sentLen. For sentLen 5 and heads [0, 3] the padded list is [-1, -1, 0, 3, 6, 6],
		 * giving windows (-1,-1,0), (-1,0,3), (0,3,6) and (3,6,6). These are the same factors
		 * decodeVariable adds up for the chain it picks.
		 */
		@Override
		List<Integer> extract(SentenceForDAGParsing sent, boolean predicted) {
			List<Integer> ret = new ArrayList<Integer>();
			int sentLen = sent.numOfWords();

			PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
			if (predicted)
				dag = sent.getPredictedDAG();

			for (int i = 1; i <= sentLen; i++) {

				// Each in-arc's index is a head of word i; windows follow the list order as
				// returned.
				List<PredicateArgumentAdjunctDAG.ArcInfo> inArcs = dag.getAdjacencyLists()[i]
						.getInArcs();

				if (!inArcs.isEmpty()) {

					// Opening window: two start markers, then the first head.
					ret.addAll(parentFeats(i, -1, -1, inArcs.get(0).index,
							sent));

					// With one head a the windows are (-1,-1,a), (-1,a,E) and (a,E,E), where E is
					// sentLen + 1.
					if (inArcs.size() == 1) {
						ret.addAll(parentFeats(i, -1, inArcs.get(0).index,
								sentLen + 1, sent));
					} else if (inArcs.size() >= 2) {

						ret.addAll(parentFeats(i, -1, inArcs.get(0).index,
								inArcs.get(1).index, sent));

						// Slides over the middle of the list; with heads [a, b, c] this adds only
						// (a, b, c).
						for (int j = 2; j < inArcs.size(); j++) {
							ret.addAll(parentFeats(i, inArcs.get(j - 2).index,
									inArcs.get(j - 1).index,
									inArcs.get(j).index, sent));
						}

						ret.addAll(parentFeats(i,
								inArcs.get(inArcs.size() - 2).index,
								inArcs.get(inArcs.size() - 1).index,
								sentLen + 1, sent));
					}

					// Closing window: the last head followed by two end markers, shared by every
					// non-empty case.
					ret.addAll(parentFeats(i, inArcs.get(inArcs.size() - 1).index,
							sentLen + 1, sentLen + 1, sent));
				} else {
					// With no heads the padded list is [-1, -1, E, E], so only two windows exist;
					// decodeVariable scores the same pair when it picks one chain step.
					ret.addAll(parentFeats(i, -1, -1, sentLen + 1, sent));
					ret.addAll(parentFeats(i, -1, sentLen + 1, sentLen + 1,
							sent));
				}
			}

			return ret;
		}

		/**
		 * Returns a fixed sequence of hashed ids for one window; the path templates are added only
		 * when a non-empty syntax tree is present, usePathFeat is set, and cur is a real position.
		 */
		public List<Integer> parentFeats(int dependent, int prevprev, int prev,
				int cur, SentenceForDAGParsing sent) {
			List<Integer> ret = new ArrayList<Integer>();
			// Template id base: n++ gives each template its own leading value, so the same values
			// under two templates hash apart. Inserting or reordering a template shifts the id of
			// every later one and so changes their hashes.
			int n = 1024;
			// Positions here may be markers or one off them (from -2 up to sentLen + 2) and are
			// passed to the sentence lookups as they are.
			int dependentWord = sent.getKthWordIndex(dependent);
			int dependentPos = sent.getKthPosIndex(dependent);
			int preDependentWord = sent.getKthWordIndex(dependent - 1);
			int postDependentWord = sent.getKthWordIndex(dependent + 1);
			int preDependentPos = sent.getKthPosIndex(dependent - 1);
			int postDependentPos = sent.getKthPosIndex(dependent + 1);
			int curWord = sent.getKthWordIndex(cur);
			int curPos = sent.getKthPosIndex(cur);
			int preCurWord = sent.getKthWordIndex(cur - 1);
			int postCurWord = sent.getKthWordIndex(cur + 1);
			int preCurPos = sent.getKthPosIndex(cur - 1);
			int postCurPos = sent.getKthPosIndex(cur + 1);
			int prevWord = sent.getKthWordIndex(prev);
			int prevPos = sent.getKthPosIndex(prev);
			int prePrevWord = sent.getKthWordIndex(prev - 1);
			int postPrevWord = sent.getKthWordIndex(prev + 1);
			int prePrevPos = sent.getKthPosIndex(prev - 1);
			int postPrevPos = sent.getKthPosIndex(prev + 1);
			int prevprevWord = sent.getKthWordIndex(prevprev);
			int prevprevPos = sent.getKthPosIndex(prevprev);
			int prePrevprevWord = sent.getKthWordIndex(prevprev - 1);
			int postPrevprevWord = sent.getKthWordIndex(prevprev + 1);
			int prePrevprevPos = sent.getKthPosIndex(prevprev - 1);
			int postPrevprevPos = sent.getKthPosIndex(prevprev + 1);
			// Signed distances: distCur is positive when cur lies left of the dependent; the
			// others measure the gaps between successive heads.
			int distCur = dependent - cur;
			int distCurPrev = cur - prev;
			int distPrev = dependent - prev;
			int distPrevprev = prev - prevprev;

			// Counts how far along the window the dependent sits. With dependent 3, prevprev 0,
			// prev 2, cur 5: distCur is -2, distPrev is 1, so order is 2. When prevprev is the -1
			// start marker, dependent - prevprev is always positive, so order is at most 3 there.
			int order = distCur > 0 ? 1 : (distPrev > 0 ? 2 : ((dependent - prevprev)
					> 0 ? 3 : 4));

			// Unary features
			ret.add(hashInts(n++, dependentWord, distCur));
			ret.add(hashInts(n++, dependentPos, distCur));
			ret.add(hashInts(n++, dependentWord, dependentPos, distCur));

			ret.add(hashInts(n++, curWord, distCur));
			ret.add(hashInts(n++, curPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, distCur));

			ret.add(hashInts(n++, prevWord, distCurPrev));
			ret.add(hashInts(n++, prevPos, distCurPrev));
			ret.add(hashInts(n++, prevWord, prevPos, distCurPrev));

			ret.add(hashInts(n++, prevprevWord, distPrevprev));
			ret.add(hashInts(n++, prevprevPos, distPrevprev));
			ret.add(hashInts(n++, prevprevWord, prevprevPos, distPrevprev));

			// Unary features, without distance, with order
			ret.add(hashInts(n++, dependentWord, order));
			ret.add(hashInts(n++, dependentPos, order));
			ret.add(hashInts(n++, dependentWord, dependentPos, order));

			ret.add(hashInts(n++, curWord, order));
			ret.add(hashInts(n++, curPos, order));
			ret.add(hashInts(n++, curWord, curPos, order));

			ret.add(hashInts(n++, prevWord, order));
			ret.add(hashInts(n++, prevPos, order));
			ret.add(hashInts(n++, prevWord, prevPos, order));

			ret.add(hashInts(n++, prevprevWord, order));
			ret.add(hashInts(n++, prevprevPos, order));
			ret.add(hashInts(n++, prevprevWord, prevprevPos, order));

			// Unary features, context
			ret.add(hashInts(n++, preDependentWord, distCur));
			ret.add(hashInts(n++, preDependentPos, distCur));
			ret.add(hashInts(n++, preDependentWord, preDependentPos, distCur));

			ret.add(hashInts(n++, preCurWord, distCur));
			ret.add(hashInts(n++, preCurPos, distCur));
			ret.add(hashInts(n++, preCurWord, preCurPos, distCur));

			ret.add(hashInts(n++, prePrevWord, distCurPrev));
			ret.add(hashInts(n++, prePrevPos, distCurPrev));
			ret.add(hashInts(n++, prePrevWord, prePrevPos, distCurPrev));

			ret.add(hashInts(n++, prePrevprevWord, distPrevprev));
			ret.add(hashInts(n++, prePrevprevPos, distPrevprev));
			ret.add(hashInts(n++, prePrevprevWord, prePrevprevPos, distPrevprev));

			ret.add(hashInts(n++, postDependentWord, distCur));
			ret.add(hashInts(n++, postDependentPos, distCur));
			ret.add(hashInts(n++, postDependentWord, postDependentPos, distCur));

			ret.add(hashInts(n++, postCurWord, distCur));
			ret.add(hashInts(n++, postCurPos, distCur));
			ret.add(hashInts(n++, postCurWord, postCurPos, distCur));

			ret.add(hashInts(n++, postPrevWord, distCurPrev));
			ret.add(hashInts(n++, postPrevPos, distCurPrev));
			ret.add(hashInts(n++, postPrevWord, postPrevPos, distCurPrev));

			ret.add(hashInts(n++, postPrevprevWord, distPrevprev));
			ret.add(hashInts(n++, postPrevprevPos, distPrevprev));
			ret.add(hashInts(n++, postPrevprevWord, postPrevprevPos, distPrevprev));

			// context without distance, with order
			ret.add(hashInts(n++, preDependentWord, order));
			ret.add(hashInts(n++, preDependentPos, order));
			ret.add(hashInts(n++, preDependentWord, preDependentPos, order));

			ret.add(hashInts(n++, preCurWord, order));
			ret.add(hashInts(n++, preCurPos, order));
			ret.add(hashInts(n++, preCurWord, preCurPos, order));

			ret.add(hashInts(n++, prePrevWord, order));
			ret.add(hashInts(n++, prePrevPos, order));
			ret.add(hashInts(n++, prePrevWord, prePrevPos, order));

			ret.add(hashInts(n++, prePrevprevWord, order));
			ret.add(hashInts(n++, prePrevprevPos, order));
			ret.add(hashInts(n++, prePrevprevWord, prePrevprevPos, order));

			ret.add(hashInts(n++, postDependentWord, order));
			ret.add(hashInts(n++, postDependentPos, order));
			ret.add(hashInts(n++, postDependentWord, postDependentPos, order));

			ret.add(hashInts(n++, postCurWord, order));
			ret.add(hashInts(n++, postCurPos, order));
			ret.add(hashInts(n++, postCurWord, postCurPos, order));

			ret.add(hashInts(n++, postPrevWord, order));
			ret.add(hashInts(n++, postPrevPos, order));
			ret.add(hashInts(n++, postPrevWord, postPrevPos, order));

			ret.add(hashInts(n++, postPrevprevWord, order));
			ret.add(hashInts(n++, postPrevprevPos, order));
			ret.add(hashInts(n++, postPrevprevWord, postPrevprevPos, order));

			// bigram features
			ret.add(hashInts(n++, dependentWord, dependentPos, curWord, curPos,
					distCur));
			ret.add(hashInts(n++, dependentWord, dependentPos, curWord, distCur));
			ret.add(hashInts(n++, dependentWord, dependentPos, curPos, distCur));
			ret.add(hashInts(n++, dependentWord, curWord, curPos, distCur));
			ret.add(hashInts(n++, dependentPos, curWord, curPos, distCur));
			ret.add(hashInts(n++, dependentWord, curWord, distCur));
			ret.add(hashInts(n++, dependentPos, curPos, distCur));

			ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos, distCurPrev));
			ret.add(hashInts(n++, prevWord, prevPos, curWord, distCurPrev));
			ret.add(hashInts(n++, prevWord, prevPos, curPos, distCurPrev));
			ret.add(hashInts(n++, prevWord, curWord, curPos, distCurPrev));
			ret.add(hashInts(n++, prevPos, curWord, curPos, distCurPrev));
			ret.add(hashInts(n++, prevWord, curWord, distCurPrev));
			ret.add(hashInts(n++, prevPos, curPos, distCurPrev));

			ret.add(hashInts(n++, prevprevWord, prevprevPos, prevWord, prevPos,
					distPrevprev));
			ret.add(hashInts(n++, prevprevWord, prevprevPos, prevWord, distPrevprev));
			ret.add(hashInts(n++, prevprevWord, prevprevPos, prevPos, distPrevprev));
			ret.add(hashInts(n++, prevprevWord, prevWord, prevPos, distPrevprev));
			ret.add(hashInts(n++, prevprevPos, prevWord, prevPos, distPrevprev));
			ret.add(hashInts(n++, prevprevWord, prevWord, distPrevprev));
			ret.add(hashInts(n++, prevprevPos, prevPos, distPrevprev));

			ret.add(hashInts(n++, dependentWord, dependentPos, curWord, curPos,
					order));
			ret.add(hashInts(n++, dependentWord, dependentPos, curWord, order));
			ret.add(hashInts(n++, dependentWord, dependentPos, curPos, order));
			ret.add(hashInts(n++, dependentWord, curWord, curPos, order));
			ret.add(hashInts(n++, dependentPos, curWord, curPos, order));
			ret.add(hashInts(n++, dependentWord, curWord, order));
			ret.add(hashInts(n++, dependentPos, curPos, order));

			ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, prevPos, curWord, order));
			ret.add(hashInts(n++, prevWord, prevPos, curPos, order));
			ret.add(hashInts(n++, prevWord, curWord, curPos, order));
			ret.add(hashInts(n++, prevPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, curWord, order));
			ret.add(hashInts(n++, prevPos, curPos, order));

			ret.add(hashInts(n++, prevprevWord, prevprevPos, prevWord, prevPos,
					order));
			ret.add(hashInts(n++, prevprevWord, prevprevPos, prevWord, order));
			ret.add(hashInts(n++, prevprevWord, prevprevPos, prevPos, order));
			ret.add(hashInts(n++, prevprevWord, prevWord, prevPos, order));
			ret.add(hashInts(n++, prevprevPos, prevWord, prevPos, order));
			ret.add(hashInts(n++, prevprevWord, prevWord, order));
			ret.add(hashInts(n++, prevprevPos, prevPos, order));

			// context bigram features
			// dependent and its context
			ret.add(hashInts(n++, dependentWord, dependentPos, preDependentWord,
					preDependentPos, distCur));
			ret.add(hashInts(n++, dependentWord, dependentPos, preDependentPos,
					distCur));
			ret.add(hashInts(n++, dependentPos, preDependentWord,
					preDependentPos, distCur));
			ret.add(hashInts(n++, dependentPos, preDependentPos, distCur));
			ret.add(hashInts(n++, dependentWord, dependentPos, postDependentWord,
					postDependentPos, distCur));
			ret.add(hashInts(n++, dependentWord, dependentPos, postDependentPos,
					distCur));
			ret.add(hashInts(n++, dependentPos, postDependentWord,
					postDependentPos, distCur));
			ret.add(hashInts(n++, dependentPos, postDependentPos, distCur));

			ret.add(hashInts(n++, dependentWord, dependentPos, preDependentWord,
					preDependentPos, order));
			ret.add(hashInts(n++, dependentWord, dependentPos, preDependentPos,
					order));
			ret.add(hashInts(n++, dependentPos, preDependentWord,
					preDependentPos, order));
			ret.add(hashInts(n++, dependentPos, preDependentPos, order));
			ret.add(hashInts(n++, dependentWord, dependentPos, postDependentWord,
					postDependentPos, order));
			ret.add(hashInts(n++, dependentWord, dependentPos, postDependentPos,
					order));
			ret.add(hashInts(n++, dependentPos, postDependentWord,
					postDependentPos, order));
			ret.add(hashInts(n++, dependentPos, postDependentPos, order));

			// cur and its context
			ret.add(hashInts(n++, curWord, curPos, preCurWord, preCurPos,
					distCur));
			ret.add(hashInts(n++, curWord, curPos, preCurPos, distCur));
			ret.add(hashInts(n++, curPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, curPos, preCurPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, postCurWord, postCurPos,
					distCur));
			ret.add(hashInts(n++, curWord, curPos, postCurPos, distCur));
			ret.add(hashInts(n++, curPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, curPos, postCurPos, distCur));

			ret.add(hashInts(n++, curWord, curPos, preCurWord, preCurPos, order));
			ret.add(hashInts(n++, curWord, curPos, preCurPos, order));
			ret.add(hashInts(n++, curPos, preCurWord, preCurPos, order));
			ret.add(hashInts(n++, curPos, preCurPos, order));
			ret.add(hashInts(n++, curWord, curPos, postCurWord, postCurPos, order));
			ret.add(hashInts(n++, curWord, curPos, postCurPos, order));
			ret.add(hashInts(n++, curPos, postCurWord, postCurPos, order));
			ret.add(hashInts(n++, curPos, postCurPos, order));

			// cur and the dependent's context
			ret.add(hashInts(n++, curWord, curPos, preDependentWord,
					preDependentPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, preDependentPos, distCur));
			ret.add(hashInts(n++, curPos, preDependentWord, preDependentPos,
					distCur));
			ret.add(hashInts(n++, curPos, preDependentPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, postDependentWord,
					postDependentPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, postDependentPos, distCur));
			ret.add(hashInts(n++, curPos, postDependentWord, postDependentPos,
					distCur));
			ret.add(hashInts(n++, curPos, postDependentPos, distCur));

			ret.add(hashInts(n++, curWord, curPos, preDependentWord,
					preDependentPos, order));
			ret.add(hashInts(n++, curWord, curPos, preDependentPos, order));
			ret.add(hashInts(n++, curPos, preDependentWord, preDependentPos,
					order));
			ret.add(hashInts(n++, curPos, preDependentPos, order));
			ret.add(hashInts(n++, curWord, curPos, postDependentWord,
					postDependentPos, order));
			ret.add(hashInts(n++, curWord, curPos, postDependentPos, order));
			ret.add(hashInts(n++, curPos, postDependentWord, postDependentPos,
					order));
			ret.add(hashInts(n++, curPos, postDependentPos, order));

			// dependent and cur's context
			ret.add(hashInts(n++, dependentWord, dependentPos, preCurWord,
					preCurPos, distCur));
			ret.add(hashInts(n++, dependentWord, dependentPos, preCurPos,
					distCur));
			ret.add(hashInts(n++, dependentPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, dependentPos, preCurPos, distCur));
			ret.add(hashInts(n++, dependentWord, dependentPos, postCurWord,
					postCurPos, distCur));
			ret.add(hashInts(n++, dependentWord, dependentPos, postCurPos,
					distCur));
			ret.add(hashInts(n++, dependentPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, dependentPos, postCurPos, distCur));

			ret.add(hashInts(n++, dependentWord, dependentPos, preCurWord,
					preCurPos, order));
			ret.add(hashInts(n++, dependentWord, dependentPos, preCurPos, order));
			ret.add(hashInts(n++, dependentPos, preCurWord, preCurPos, order));
			ret.add(hashInts(n++, dependentPos, preCurPos, order));
			ret.add(hashInts(n++, dependentWord, dependentPos, postCurWord,
					postCurPos, order));
			ret.add(hashInts(n++, dependentWord, dependentPos, postCurPos, order));
			ret.add(hashInts(n++, dependentPos, postCurWord, postCurPos, order));
			ret.add(hashInts(n++, dependentPos, postCurPos, order));

			// trigram
			ret.add(hashInts(n++, dependentWord, dependentPos, prevWord, prevPos,
					curWord, curPos, order));
			ret.add(hashInts(n++, dependentWord, prevWord, curWord, order));
			ret.add(hashInts(n++, dependentWord, prevWord, curPos, order));
			ret.add(hashInts(n++, dependentWord, prevPos, curWord, order));
			ret.add(hashInts(n++, dependentWord, prevPos, curPos, order));
			ret.add(hashInts(n++, dependentPos, prevWord, curWord, order));
			ret.add(hashInts(n++, dependentPos, prevWord, curPos, order));
			ret.add(hashInts(n++, dependentPos, prevPos, curWord, order));
			ret.add(hashInts(n++, dependentPos, prevPos, curPos, order));

			ret.add(hashInts(n++, curWord, curPos, prevprevWord, prevprevPos,
					prevWord, prevPos, order));
			ret.add(hashInts(n++, curWord, prevprevWord, prevWord, order));
			ret.add(hashInts(n++, curWord, prevprevWord, prevPos, order));
			ret.add(hashInts(n++, curWord, prevprevPos, prevWord, order));
			ret.add(hashInts(n++, curWord, prevprevPos, prevPos, order));
			ret.add(hashInts(n++, curPos, prevprevWord, prevWord, order));
			ret.add(hashInts(n++, curPos, prevprevWord, prevPos, order));
			ret.add(hashInts(n++, curPos, prevprevPos, prevWord, order));
			ret.add(hashInts(n++, curPos, prevprevPos, prevPos, order));

			ret.add(hashInts(n++, dependentWord, dependentPos, preCurWord,
					preCurPos, curWord, curPos, order));
			ret.add(hashInts(n++, dependentWord, preCurWord, curWord, order));
			ret.add(hashInts(n++, dependentWord, preCurWord, curPos, order));
			ret.add(hashInts(n++, dependentWord, preCurPos, curWord, order));
			ret.add(hashInts(n++, dependentWord, preCurPos, curPos, order));
			ret.add(hashInts(n++, dependentPos, preCurWord, curWord, order));
			ret.add(hashInts(n++, dependentPos, preCurWord, curPos, order));
			ret.add(hashInts(n++, dependentPos, preCurPos, curWord, order));
			ret.add(hashInts(n++, dependentPos, preCurPos, curPos, order));

			ret.add(hashInts(n++, dependentWord, dependentPos, postCurWord,
					postCurPos, curWord, curPos, order));
			ret.add(hashInts(n++, dependentWord, postCurWord, curWord, order));
			ret.add(hashInts(n++, dependentWord, postCurWord, curPos, order));
			ret.add(hashInts(n++, dependentWord, postCurPos, curWord, order));
			ret.add(hashInts(n++, dependentWord, postCurPos, curPos, order));
			ret.add(hashInts(n++, dependentPos, postCurWord, curWord, order));
			ret.add(hashInts(n++, dependentPos, postCurWord, curPos, order));
			ret.add(hashInts(n++, dependentPos, postCurPos, curWord, order));
			ret.add(hashInts(n++, dependentPos, postCurPos, curPos, order));

			ret.add(hashInts(n++, dependentWord, dependentPos, preDependentWord,
					preDependentPos, curWord, curPos, order));
			ret.add(hashInts(n++, dependentWord, preDependentWord, curWord, order));
			ret.add(hashInts(n++, dependentWord, preDependentWord, curPos, order));
			ret.add(hashInts(n++, dependentWord, preDependentPos, curWord, order));
			ret.add(hashInts(n++, dependentWord, preDependentPos, curPos, order));
			ret.add(hashInts(n++, dependentPos, preDependentWord, curWord, order));
			ret.add(hashInts(n++, dependentPos, preDependentWord, curPos, order));
			ret.add(hashInts(n++, dependentPos, preDependentPos, curWord, order));
			ret.add(hashInts(n++, dependentPos, preDependentPos, curPos, order));

			ret.add(hashInts(n++, dependentWord, dependentPos, postDependentWord,
					postDependentPos, curWord, curPos, order));
			ret.add(hashInts(n++, dependentWord, postDependentWord, curWord,
					order));
			ret.add(hashInts(n++, dependentWord, postDependentWord, curPos, order));
			ret.add(hashInts(n++, dependentWord, postDependentPos, curWord, order));
			ret.add(hashInts(n++, dependentWord, postDependentPos, curPos, order));
			ret.add(hashInts(n++, dependentPos, postDependentWord, curWord, order));
			ret.add(hashInts(n++, dependentPos, postDependentWord, curPos, order));
			ret.add(hashInts(n++, dependentPos, postDependentPos, curWord, order));
			ret.add(hashInts(n++, dependentPos, postDependentPos, curPos, order));

			ret.add(hashInts(n++, prevWord, prevPos, preCurWord, preCurPos,
					curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, preCurWord, curWord, order));
			ret.add(hashInts(n++, prevWord, preCurWord, curPos, order));
			ret.add(hashInts(n++, prevWord, preCurPos, curWord, order));
			ret.add(hashInts(n++, prevWord, preCurPos, curPos, order));
			ret.add(hashInts(n++, prevPos, preCurWord, curWord, order));
			ret.add(hashInts(n++, prevPos, preCurWord, curPos, order));
			ret.add(hashInts(n++, prevPos, preCurPos, curWord, order));
			ret.add(hashInts(n++, prevPos, preCurPos, curPos, order));

			ret.add(hashInts(n++, prevWord, prevPos, postCurWord, postCurPos,
					curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postCurWord, curWord, order));
			ret.add(hashInts(n++, prevWord, postCurWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postCurPos, curWord, order));
			ret.add(hashInts(n++, prevWord, postCurPos, curPos, order));
			ret.add(hashInts(n++, prevPos, postCurWord, curWord, order));
			ret.add(hashInts(n++, prevPos, postCurWord, curPos, order));
			ret.add(hashInts(n++, prevPos, postCurPos, curWord, order));
			ret.add(hashInts(n++, prevPos, postCurPos, curPos, order));

			ret.add(hashInts(n++, prevWord, prevPos, prePrevWord, prePrevPos,
					curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, prePrevWord, curWord, order));
			ret.add(hashInts(n++, prevWord, prePrevWord, curPos, order));
			ret.add(hashInts(n++, prevWord, prePrevPos, curWord, order));
			ret.add(hashInts(n++, prevWord, prePrevPos, curPos, order));
			ret.add(hashInts(n++, prevPos, prePrevWord, curWord, order));
			ret.add(hashInts(n++, prevPos, prePrevWord, curPos, order));
			ret.add(hashInts(n++, prevPos, prePrevPos, curWord, order));
			ret.add(hashInts(n++, prevPos, prePrevPos, curPos, order));

			ret.add(hashInts(n++, prevWord, prevPos, postPrevWord, postPrevPos,
					curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postPrevWord, curWord, order));
			ret.add(hashInts(n++, prevWord, postPrevWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postPrevPos, curWord, order));
			ret.add(hashInts(n++, prevWord, postPrevPos, curPos, order));
			ret.add(hashInts(n++, prevPos, postPrevWord, curWord, order));
			ret.add(hashInts(n++, prevPos, postPrevWord, curPos, order));
			ret.add(hashInts(n++, prevPos, postPrevPos, curWord, order));
			ret.add(hashInts(n++, prevPos, postPrevPos, curPos, order));

			// The syntax tree is only read here, for path templates between cur and the dependent.
			PredicateArgumentAdjunctDAG tree = sent.getSyntaxTree();

			// cur <= numOfWords leaves out the end marker sentLen + 1, which has no node in the
			// tree.
			if (usePathFeat && tree != null && !tree.isEmpty() && cur <= sent.numOfWords()) {
				List<Integer> curToRoot = new ArrayList<Integer>();
				List<Integer> dependentToRoot = new ArrayList<Integer>();

				// Follows one parent per node up to a node without one; that last node is appended
				// after the loop, so each list runs from its start node to a root.
				int t = cur;
				PredicateArgumentAdjunctDAG.ArcInfo parentArc;
				while ((parentArc = tree.getOneParent(t)) != null) {
					curToRoot.add(t);
					t = parentArc.index;
				}
				curToRoot.add(t);

				t = dependent;
				while ((parentArc = tree.getOneParent(t)) != null) {
					dependentToRoot.add(t);
					t = parentArc.index;
				}
				dependentToRoot.add(t);

				// walk both root paths from the top until they diverge
				int leastCommonAncestor = 1;
				// Compares the two lists from their root ends; on exit leastCommonAncestor - 1
				// nodes are shared. With curToRoot [4, 2, 0] and dependentToRoot [3, 2, 0], 0 and
				// 2 match, 4 and 3 differ, so the loop stops at 3 with two shared nodes.
				while (leastCommonAncestor <= curToRoot.size()
						&& leastCommonAncestor <= dependentToRoot.size()
						&& curToRoot.get(curToRoot.size()
								- leastCommonAncestor).equals(dependentToRoot
								.get(dependentToRoot.size()
										- leastCommonAncestor))) {
					leastCommonAncestor++;
				}

				// Two rolling hashes of the path: one over POS indices, one over the first
				// character of each POS string, each seeded with its own template id. Int
				// arithmetic wraps on overflow, which keeps the result deterministic.
				int pathPoss = n++;
				int pathP = n++;

				// Adds cur's unshared nodes, from cur upward; in the example above only node 4.
				for (int i = 0; i <= curToRoot.size() - leastCommonAncestor; i++) {
					int pos = sent.getKthPosIndex(curToRoot.get(i));
					int p = sent.getKthPos(curToRoot.get(i)).charAt(0);
					pathPoss = 31 * pathPoss + pos;
					pathP = 31 * pathP + p;
				}

				// Negating after the upward half keeps an up-then-down path from hashing like the
				// same nodes in another split.
				pathPoss = -pathPoss;
				pathP = -pathP;
				// When a node is shared, the deepest one (node 2 in the example) is added,
				// followed by a separator value outside the range the other terms use.
				if (leastCommonAncestor > 1) {
					int pos = sent.getKthPosIndex(curToRoot
							.get(curToRoot.size() - leastCommonAncestor + 1));
					int p = sent.getKthPos(
							curToRoot.get(curToRoot.size() - leastCommonAncestor
									+ 1)).charAt(0);

					pathPoss = 31 * pathPoss + pos;
					pathPoss = 31 * pathPoss + SentenceForDAGParsing.posIndexer.size();

					pathP = 31 * pathP + p;
					pathP = 31 * pathP + 255;
				}

				// Adds the dependent's unshared nodes top down, ending at the dependent itself; in
				// the example node 3, giving 4 up to 2 down to 3.
				for (int i = dependentToRoot.size() - leastCommonAncestor; i >= 0; i--) {
					int pos = sent.getKthPosIndex(dependentToRoot.get(i));
					int p = sent.getKthPos(dependentToRoot.get(i)).charAt(0);

					pathPoss = 31 * pathPoss + pos;
					pathP = 31 * pathP + p;
				}

				// These four ids carry no template prefix; the path hash already starts from its
				// own seed.
				ret.add(hashInts(pathPoss));
				ret.add(hashInts(pathP));

				ret.add(hashInts(pathPoss, distCur));
				ret.add(hashInts(pathP, distCur));

				ret.add(hashInts(n++, pathPoss, dependentWord, dependentPos,
						curWord, curPos, distCur));
				ret.add(hashInts(n++, pathPoss, dependentWord, dependentPos,
						curWord, distCur));
				ret.add(hashInts(n++, pathPoss, dependentWord, dependentPos,
						curPos, distCur));
				ret.add(hashInts(n++, pathPoss, dependentWord, curWord, curPos,
						distCur));
				ret.add(hashInts(n++, pathPoss, dependentPos, curWord, curPos,
						distCur));
				ret.add(hashInts(n++, pathPoss, dependentWord, curWord, distCur));
				ret.add(hashInts(n++, pathPoss, dependentPos, curPos, distCur));

				ret.add(hashInts(n++, pathP, dependentWord, dependentPos,
						curWord, curPos, distCur));
				ret.add(hashInts(n++, pathP, dependentWord, dependentPos,
						curWord, distCur));
				ret.add(hashInts(n++, pathP, dependentWord, dependentPos,
						curPos, distCur));
				ret.add(hashInts(n++, pathP, dependentWord, curWord, curPos,
						distCur));
				ret.add(hashInts(n++, pathP, dependentPos, curWord, curPos,
						distCur));
				ret.add(hashInts(n++, pathP, dependentWord, curWord, distCur));
				ret.add(hashInts(n++, pathP, dependentPos, curPos, distCur));
			}

			return ret;
		}

		/**
		 * Sums the window's feature weights, then adds the extra weight for the head pair when cur
		 * is a real position. additionalWeight uses the same layout as the decoded matrix: row
		 * dependent - 1, column head 0..sentLen; the end marker has no column and so gets no extra
		 * weight.
		 */
		public double scoreParents(int dependent, int prevprev, int prev,
				int cur, SentenceForDAGParsing sent,
				double[][] additionalWeight, float[] param) {
			double score = score(
					parentFeats(dependent, prevprev, prev, cur, sent), param);
			if (cur <= sent.numOfWords())
				score += additionalWeight[dependent - 1][cur];
			return score;
		}

	}

	/**
	 * Builds a fresh DAG from the matrix: a 1 at [i][j] becomes an arc from head j to word i + 1,
	 * always labeled X. Writes it back as the sentence's predicted DAG and returns the same
	 * sentence object, not a copy.
	 */
	@Override
	public SentenceForDAGParsing toDAGSentence(SentenceForDAGParsing sent,
			int[][] variable) {
		int sentLen = sent.numOfWords();
		PredicateArgumentAdjunctDAG sys = new PredicateArgumentAdjunctDAG(
				sentLen);

		for (int i = 0; i < sentLen; i++) {
			for (int j = 0; j <= sentLen; j++) {
				if (variable[i][j] == 1) {
					sys.addArc(j, i + 1, "X");
				}
			}
		}

		sent.setPredictedDAG(sys);
		return sent;
	}

	/**
	 * Inverse of toDAGSentence on the gold DAG, dropping labels: each unlabeled pair (head,
	 * dependent) sets row dependent - 1, column head to 1. A repeated pair only sets the same cell
	 * again.
	 */
	@Override
	public int[][] toVariable(SentenceForDAGParsing sent) {
		int sentLen = sent.numOfWords();
		int[][] variable = new int[sentLen][sentLen + 1];

		PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
		for (Pair<Integer, Integer> arc : dag.toUnlabeledPairs()) {
			variable[arc.getSecond() - 1][arc.getFirst()] = 1;
		}

		return variable;
	}

	/**
	 * For each dependent i, finds the best-scoring chain of heads under scoreParents and marks
	 * those heads in row i - 1. Scores for each dependent are computed anew.
	 */
	@Override
	public int[][] decodeVariable(final SentenceForDAGParsing sent,
			final float[] param, final double[][] additionalWeight) {
		final FeatureExtractor fe = (FeatureExtractor) this.featureExtractor;
		final int sentLen = sent.numOfWords();
		final int[][] variable = new int[sentLen][sentLen + 1];

		double totalScore = 0.0;
		for (int i = 1; i <= sentLen; i++) {
			// scores[j][k][l] holds the window (j - 1, k - 1, l): the first two indices are
			// shifted by one so that 0 can stand for the -1 start marker, while l holds cur
			// unshifted.
			final double[][][] scores = new double[sentLen + 2][sentLen + 3][sentLen + 2];
			// A fresh pool of threadNum threads per dependent; each scoring task only reads sent,
			// param and additionalWeight, and each result lands in its own future.
			ExecutorService es = Executors.newFixedThreadPool(threadNum);
			ExecutorCompletionService<Double> group = new ExecutorCompletionService<Double>(
					es);
			Future<Double>[][][] results = new Future[sentLen + 2][sentLen + 3][sentLen + 2];

			for (int j = 0; j < sentLen + 2; j++) {
				for (int k = j; k < sentLen + 3; k++) {
					for (int l = k - 1; l < sentLen + 2; l++) {
						final int fi = i;
						final int fj = j;
						final int fk = k;
						final int fl = l;
						// Skips windows that repeat an entry: prevprev may equal prev only when
						// both are start markers (j == 0), and prev may equal cur only when both
						// are the end marker (k == sentLen + 2). l < 0 would put a start marker in
						// the cur slot. Skipped cells keep 0.
						if ((fj == fk && fj != 0) || (fk - 1 == fl && fk != sentLen + 2)
								|| fl < 0) {
							continue;
						}
						results[j][k][l] = group.submit(new Callable<Double>() {
							public Double call() {
								return fe.scoreParents(fi, fj - 1, fk - 1, fl,
										sent, additionalWeight, param);
							}
						});
					}
				}
			}

			// shutdown stops new submissions but lets the queued tasks run, so the get calls below
			// still complete.
			es.shutdown();

			for (int j = 0; j < sentLen + 2; j++) {
				for (int k = j; k < sentLen + 3; k++) {
					for (int l = k - 1; l < sentLen + 2; l++) {
						if (l<0 || results[j][k][l]==null) {
							continue;
						}
						try {
							// get blocks until that task ends; a failure in any scoring task
							// aborts the whole decode as an unchecked exception.
							scores[j][k][l] = results[j][k][l].get();
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						} catch (ExecutionException e) {
							throw new RuntimeException(e);
						}
					}
				}
			}


			// Caps the chain length; the last table row maxSib + 2 is reserved for the closing
			// step.
			int maxSib = Math.min(sentLen, _maxSibling);
			double[][][] table = new double[maxSib + 3][sentLen + 3][sentLen + 2];
			int[][][] bp = new int[maxSib + 3][sentLen + 3][sentLen + 2];

			// table[c][a][b] is the best score of a padded chain whose last two entries are a - 1
			// and b. Row 0 holds just the opening window (-1, -1, b), with b = sentLen + 1 meaning
			// no heads.
			for (int k = 0; k < sentLen + 2; k++) {
				table[0][0][k] = scores[0][0][k];
			}

			for (int j = 1; j < sentLen + 3; j++) {
				for (int k = j - 1; k < sentLen + 2; k++) {
					// Row 1 adds the window (-1, a - 1, b); b may equal a - 1 only when both are
					// the end marker.
					if (k != j - 1 || k == sentLen + 1) {
						table[1][j][k] = table[0][0][j - 1] + scores[0][j][k];
					}
				}
			}

			// Each row extends a chain ending in (m - 1, k - 1) by the window (m - 1, k - 1, l);
			// bp records the best m so backtracking can step back one entry.
			for (int j = 2; j < maxSib + 2; j++) {
				for (int k = j; k < sentLen + 3; k++) {
					for (int l = k - 1; l < sentLen + 2; l++) {
						if (l != k - 1 || l == sentLen + 1) {
							double max = Double.NEGATIVE_INFINITY;
							for (int m = j - 1; m < k; m++) {
								double s = table[j - 1][m][k - 1]
										+ scores[m][k][l];
								if (s > max) {
									max = s;
									bp[j][k][l] = m;
								}
							}
							table[j][k][l] = max;
						}
					}
				}
			}

			double max = Double.NEGATIVE_INFINITY;
			// Closing step for the longest allowed chain: adds the window (j - 1, E, E) to a chain
			// ending in (j - 1, E).
			for (int j = maxSib + 1; j < sentLen + 2; j++) {
				double s = table[maxSib + 1][j][sentLen + 1]
						+ scores[j][sentLen + 2][sentLen + 1];
				if (s > max) {
					max = s;
					bp[maxSib + 2][sentLen + 2][sentLen + 1] = j;
				}
			}
			table[maxSib + 2][sentLen + 2][sentLen + 1] = max;

			// pick the best number of parents
			double maxScore = Double.NEGATIVE_INFINITY;
			int nParent = -1;
			// A row c ending in state [sentLen + 2][sentLen + 1] is a complete chain with c - 1
			// heads, so row 1 is the empty chain; strict > keeps the shorter chain on ties.
			for (int j = 1; j < maxSib + 3; j++) {
				if (table[j][sentLen + 2][sentLen + 1] > maxScore) {
					nParent = j;
					maxScore = table[j][sentLen + 2][sentLen + 1];
				}
			}

			// backtracking
			int last = bp[nParent][sentLen + 2][sentLen + 1];
			// bp stores heads shifted by one, hence last - 1 as the column; for example, last 3
			// marks head 2. bp's last index, the next entry, is not shifted, so the walk passes
			// on t - 1. nParent 1 leaves the row all zero.
			if (nParent != 1) {
				variable[i - 1][last - 1] = 1;
				int postLast = sentLen + 1;
				for (int j = nParent - 1; j > 1; j--) {
					int t = last;
					// Steps back one entry: the state (last, postLast) in row j points to the
					// entry before last - 1, and the old last - 1 becomes the new right entry.
					last = bp[j][last][postLast];
					postLast = t - 1;
					variable[i - 1][last - 1] = 1;
				}
			}
			totalScore += maxScore;

		}

		return variable;
	}

	@Override
	public int[][] decodeAfterScoring(final double[][] additionalWeight) {
		return null;
	}

	@Override
	public void scoreFeats(float[] param) {
	}

}
