/*
 * Scores and decodes unlabeled head-to-dependent arc sets one head at a time. Each head's
 * dependents form a left-to-right chain of sibling pairs, bracketed by a start marker 0 and an end
 * marker sentLen + 1, plus one factor for how many dependents the head has. The inner
 * FeatureExtractor turns a head, a dependent count and a (prev, cur) pair into hashed feature ids,
 * both with and without the count mixed in, and extract applies the same factorization to a gold
 * or predicted DAG. decodeVariable scores every pair per head in a thread pool, runs a dynamic
 * program for each allowed count and keeps the best count. Arcs move between DAGs and decoder
 * output as an int matrix indexed [head][dependent - 1], converted by toVariable and
 * toDAGSentence.
 */
package edu.belriza.coli.dualdecomp;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.ArcInfo;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG.PredicateArgumentAdjunctArcAdjacencyList;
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
 * The decoder keeps its extractor in the inherited featureExtractor field. decodeVariable casts
 * that field back to this class's inner FeatureExtractor, so it must be the instance the
 * constructors here install.
 */
public class PredicateCentricWithNumOfArgsDecoder extends AbstractDecoder {
	private static final long serialVersionUID = 4169854071583855254L;

	/**
	 * Adds sibling-pair and dependent-count templates to the inherited extractor. Each method
	 * restarts a template counter n at its own base: 42, 1024 and 65536. They hold 17, about 255
	 * and under 100 templates, so the three id ranges never overlap.
	 */
	class FeatureExtractor extends AbstractDecoder.FeatureExtractor {
		private static final long serialVersionUID = -4447534434468649991L;

		/**
		 * Builds the feature list of a whole DAG with the same factorization decodeVariable
		 * maximizes. For each head i in 0..sentLen it adds the count features for its number of
		 * out arcs. If there are any, it also adds both the count-free and the count-conditioned
		 * sibling features for the start pair, each consecutive pair and the closing pair. This
		 * mirrors the decoder, which sums both pair scores plus the count score.
		 */
		List<Integer> extract(SentenceForDAGParsing sent, boolean predicted) {
			List<Integer> ret = new ArrayList<Integer>();
			int sentLen = sent.numOfWords();
			// predicted selects the predicted DAG; otherwise the gold DAG is used.
			PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
			if (predicted)
				dag = sent.getPredictedDAG();
			for (int i = 0; i <= sentLen; i++) {
				PredicateArgumentAdjunctArcAdjacencyList arcs = dag.getAdjacencyLists()[i];
				List<ArcInfo> outArcs = arcs.getOutArcs();
				// Count features are added even when the head has no out arcs. This matches
				// decodeVariable's n = 0 option, whose total is only scoreNumOfSibling.
				ret.addAll(numOfSiblingFeats(i, outArcs.size(), sent));
				if (!outArcs.isEmpty()) {
					// Index 0 stands as prev for the first dependent, and sentLen + 1 as cur after
					// the last. For example, with sentLen 6 and out arcs to 2 and 5, the pairs are
					// (0,2), (2,5) and (5,7).
					ret.addAll(siblingFeats(i, 0, outArcs.get(0).index, sent));
					ret.addAll(siblingFeats(i, outArcs.size(), 0,
							outArcs.get(0).index, sent));
					// The decoder builds chains in ascending index order. These pairs therefore
					// coincide with its factors when getOutArcs lists dependents in that order.
					for (int j = 1; j < outArcs.size(); j++) {
						ret.addAll(siblingFeats(i, outArcs.get(j - 1).index,
								outArcs.get(j).index, sent));
						ret.addAll(siblingFeats(i, outArcs.size(), outArcs.get(
								j - 1).index, outArcs.get(j).index, sent));
					}

					// The closing pair uses sentLen + 1, which is no word and no tree node.
					// siblingFeats skips path features for it, and scoreSiblings adds no extra
					// weight.
					ret.addAll(siblingFeats(i,
							outArcs.get(outArcs.size() - 1).index, sentLen + 1,
							sent));
					ret.addAll(siblingFeats(i, outArcs.size(), outArcs.get(
							outArcs.size() - 1).index, sentLen + 1, sent));

				}
			}
			return ret;
		}

		/**
		 * Hashes the head's word and POS and those of its left and right neighbours, each
		 * conjoined with the dependent count, under 17 template ids 42..58. When head is 0, head -
		 * 1 is -1, so the lookups receive that index.
		 */
		public List<Integer> numOfSiblingFeats(int head, int numOfSibling,
				SentenceForDAGParsing sent) {
			List<Integer> ret = new ArrayList<Integer>();
			// Template ids come from n in a fixed sequence. Inserting or reordering templates
			// shifts the id of every later feature, so trained parameters would no longer line up.
			int n = 42;
			int headWord = sent.getKthWordIndex(head);
			int headPos = sent.getKthPosIndex(head);
			int preHeadWord = sent.getKthWordIndex(head - 1);
			int postHeadWord = sent.getKthWordIndex(head + 1);
			int preHeadPos = sent.getKthPosIndex(head - 1);
			int postHeadPos = sent.getKthPosIndex(head + 1);
			ret.add(hashInts(n++, numOfSibling, headWord));
			ret.add(hashInts(n++, numOfSibling, headPos));
			ret.add(hashInts(n++, numOfSibling, headWord, headPos));
			ret.add(hashInts(n++, numOfSibling, preHeadWord));
			ret.add(hashInts(n++, numOfSibling, preHeadPos));
			ret.add(hashInts(n++, numOfSibling, preHeadWord, preHeadPos));
			ret.add(hashInts(n++, numOfSibling, postHeadWord));
			ret.add(hashInts(n++, numOfSibling, postHeadPos));
			ret.add(hashInts(n++, numOfSibling, postHeadWord, postHeadPos));
			ret.add(hashInts(n++, numOfSibling, headWord, headPos, preHeadWord,
					preHeadPos));
			ret.add(hashInts(n++, numOfSibling, headWord, headPos, preHeadPos));
			ret.add(hashInts(n++, numOfSibling, headPos, preHeadWord,
					preHeadPos));
			ret.add(hashInts(n++, numOfSibling, headPos, preHeadPos));
			ret.add(hashInts(n++, numOfSibling, headWord, headPos, postHeadWord,
					postHeadPos));
			ret.add(hashInts(n++, numOfSibling, headWord, headPos, postHeadPos));
			ret.add(hashInts(n++, numOfSibling, headPos, postHeadWord,
					postHeadPos));
			ret.add(hashInts(n++, numOfSibling, headPos, postHeadPos));
			return ret;
		}

		/**
		 * Scores the count factor with the inherited score over numOfSiblingFeats. decodeVariable
		 * adds it once per candidate count, including n = 0.
		 */
		public double scoreNumOfSibling(int head, int numOfSibling,
				SentenceForDAGParsing sent, float[] param) {
			return score(numOfSiblingFeats(head, numOfSibling, sent), param);
		}

		/**
		 * Features of one sibling pair without the count. prev is the previous dependent of head
		 * (0 at the chain start) and cur the next one (sentLen + 1 at the chain end). Words and
		 * POS of head, prev, cur and their neighbours are conjoined with a distance or with the
		 * direction code order. An optional dependency-path block follows.
		 */
		public List<Integer> siblingFeats(int head, int prev, int cur,
				SentenceForDAGParsing sent) {
			List<Integer> ret = new ArrayList<Integer>();
			int n = 1024;
			int headWord = sent.getKthWordIndex(head);
			int headPos = sent.getKthPosIndex(head);
			int preHeadWord = sent.getKthWordIndex(head - 1);
			int postHeadWord = sent.getKthWordIndex(head + 1);
			int preHeadPos = sent.getKthPosIndex(head - 1);
			int postHeadPos = sent.getKthPosIndex(head + 1);
			// At the chain ends, neighbour positions fall outside 1..sentLen. For example, the end
			// marker makes cur + 1 equal sentLen + 2, and prev 0 makes prev - 1 equal -1.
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
			// distCur is positive when cur lies left of head. distCurPrev is the gap between
			// consecutive siblings, always at least 1 because decodeVariable only scores prev j
			// against cur k + 1 with j ≤ k.
			int distCur = head - cur;
			int distCurPrev = cur - prev;
			int distPrev = head - prev;
			// order is 1 when cur is left of head, and 2 when prev is right of head. Otherwise it
			// is 3, meaning prev is at or left of head and cur at or right of it. For example,
			// head 5, prev 3 and cur 7 give distCur -2 and distPrev 2, so order is 3.
			int order = distCur > 0 ? 1 : distPrev < 0 ? 2 : 3;

			// basic
			{
				// Unigram templates: head, cur and prev each with word, POS or both. Each is
				// conjoined first with its distance (distCur for head and cur, distCurPrev for
				// prev) and then with order.
				ret.add(hashInts(n++, headWord, distCur));
				ret.add(hashInts(n++, headPos, distCur));
				ret.add(hashInts(n++, headWord, headPos, distCur));

				ret.add(hashInts(n++, curWord, distCur));
				ret.add(hashInts(n++, curPos, distCur));
				ret.add(hashInts(n++, curWord, curPos, distCur));

				ret.add(hashInts(n++, prevWord, distCurPrev));
				ret.add(hashInts(n++, prevPos, distCurPrev));
				ret.add(hashInts(n++, prevWord, prevPos, distCurPrev));

				ret.add(hashInts(n++, headWord, order));
				ret.add(hashInts(n++, headPos, order));
				ret.add(hashInts(n++, headWord, headPos, order));

				ret.add(hashInts(n++, curWord, order));
				ret.add(hashInts(n++, curPos, order));
				ret.add(hashInts(n++, curWord, curPos, order));

				ret.add(hashInts(n++, prevWord, order));
				ret.add(hashInts(n++, prevPos, order));
				ret.add(hashInts(n++, prevWord, prevPos, order));
			}

			// context information
			{
				// Same pattern applied to the left and right neighbours of head, cur and prev.
				ret.add(hashInts(n++, preHeadWord, distCur));
				ret.add(hashInts(n++, preHeadPos, distCur));
				ret.add(hashInts(n++, preHeadWord, preHeadPos, distCur));

				ret.add(hashInts(n++, preCurWord, distCur));
				ret.add(hashInts(n++, preCurPos, distCur));
				ret.add(hashInts(n++, preCurWord, preCurPos, distCur));

				ret.add(hashInts(n++, prePrevWord, distCurPrev));
				ret.add(hashInts(n++, prePrevPos, distCurPrev));
				ret.add(hashInts(n++, prePrevWord, prePrevPos, distCurPrev));

				ret.add(hashInts(n++, postHeadWord, distCur));
				ret.add(hashInts(n++, postHeadPos, distCur));
				ret.add(hashInts(n++, postHeadWord, postHeadPos, distCur));

				ret.add(hashInts(n++, postCurWord, distCur));
				ret.add(hashInts(n++, postCurPos, distCur));
				ret.add(hashInts(n++, postCurWord, postCurPos, distCur));

				ret.add(hashInts(n++, postPrevWord, distCurPrev));
				ret.add(hashInts(n++, postPrevPos, distCurPrev));
				ret.add(hashInts(n++, postPrevWord, postPrevPos, distCurPrev));

				ret.add(hashInts(n++, preHeadWord, order));
				ret.add(hashInts(n++, preHeadPos, order));
				ret.add(hashInts(n++, preHeadWord, preHeadPos, order));

				ret.add(hashInts(n++, preCurWord, order));
				ret.add(hashInts(n++, preCurPos, order));
				ret.add(hashInts(n++, preCurWord, preCurPos, order));

				ret.add(hashInts(n++, prePrevWord, order));
				ret.add(hashInts(n++, prePrevPos, order));
				ret.add(hashInts(n++, prePrevWord, prePrevPos, order));

				ret.add(hashInts(n++, postHeadWord, order));
				ret.add(hashInts(n++, postHeadPos, order));
				ret.add(hashInts(n++, postHeadWord, postHeadPos, order));

				ret.add(hashInts(n++, postCurWord, order));
				ret.add(hashInts(n++, postCurPos, order));
				ret.add(hashInts(n++, postCurWord, postCurPos, order));

				ret.add(hashInts(n++, postPrevWord, order));
				ret.add(hashInts(n++, postPrevPos, order));
				ret.add(hashInts(n++, postPrevWord, postPrevPos, order));

			}

			// 3-grams
			{
				// Pair templates over head-cur and prev-cur with every word/POS mix. They are
				// followed by head and cur with their own neighbours, cur with head's neighbours
				// and head with cur's neighbours, each against distCur or order.
				ret.add(hashInts(n++, headWord, headPos, curWord, curPos,
						distCur));
				ret.add(hashInts(n++, headWord, headPos, curWord, distCur));
				ret.add(hashInts(n++, headWord, headPos, curPos, distCur));
				ret.add(hashInts(n++, headWord, curWord, curPos, distCur));
				ret.add(hashInts(n++, headPos, curWord, curPos, distCur));
				ret.add(hashInts(n++, headWord, curWord, distCur));
				ret.add(hashInts(n++, headPos, curPos, distCur));

				ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos,
						distCurPrev));
				ret.add(hashInts(n++, prevWord, prevPos, curWord, distCurPrev));
				ret.add(hashInts(n++, prevWord, prevPos, curPos, distCurPrev));
				ret.add(hashInts(n++, prevWord, curWord, curPos, distCurPrev));
				ret.add(hashInts(n++, prevPos, curWord, curPos, distCurPrev));
				ret.add(hashInts(n++, prevWord, curWord, distCurPrev));
				ret.add(hashInts(n++, prevPos, curPos, distCurPrev));

				ret.add(hashInts(n++, headWord, headPos, curWord, curPos, order));
				ret.add(hashInts(n++, headWord, headPos, curWord, order));
				ret.add(hashInts(n++, headWord, headPos, curPos, order));
				ret.add(hashInts(n++, headWord, curWord, curPos, order));
				ret.add(hashInts(n++, headPos, curWord, curPos, order));
				ret.add(hashInts(n++, headWord, curWord, order));
				ret.add(hashInts(n++, headPos, curPos, order));

				ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos, order));
				ret.add(hashInts(n++, prevWord, prevPos, curWord, order));
				ret.add(hashInts(n++, prevWord, prevPos, curPos, order));
				ret.add(hashInts(n++, prevWord, curWord, curPos, order));
				ret.add(hashInts(n++, prevPos, curWord, curPos, order));
				ret.add(hashInts(n++, prevWord, curWord, order));
				ret.add(hashInts(n++, prevPos, curPos, order));

				ret.add(hashInts(n++, headWord, headPos, preHeadWord,
						preHeadPos, distCur));
				ret.add(hashInts(n++, headWord, headPos, preHeadPos, distCur));
				ret.add(hashInts(n++, headPos, preHeadWord, preHeadPos, distCur));
				ret.add(hashInts(n++, headPos, preHeadPos, distCur));
				ret.add(hashInts(n++, headWord, headPos, postHeadWord,
						postHeadPos, distCur));
				ret.add(hashInts(n++, headWord, headPos, postHeadPos, distCur));
				ret.add(hashInts(n++, headPos, postHeadWord, postHeadPos, distCur));
				ret.add(hashInts(n++, headPos, postHeadPos, distCur));

				ret.add(hashInts(n++, headWord, headPos, preHeadWord,
						preHeadPos, order));
				ret.add(hashInts(n++, headWord, headPos, preHeadPos, order));
				ret.add(hashInts(n++, headPos, preHeadWord, preHeadPos, order));
				ret.add(hashInts(n++, headPos, preHeadPos, order));
				ret.add(hashInts(n++, headWord, headPos, postHeadWord,
						postHeadPos, order));
				ret.add(hashInts(n++, headWord, headPos, postHeadPos, order));
				ret.add(hashInts(n++, headPos, postHeadWord, postHeadPos, order));
				ret.add(hashInts(n++, headPos, postHeadPos, order));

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

				ret.add(hashInts(n++, curWord, curPos, preCurWord, preCurPos,
						order));
				ret.add(hashInts(n++, curWord, curPos, preCurPos, order));
				ret.add(hashInts(n++, curPos, preCurWord, preCurPos, order));
				ret.add(hashInts(n++, curPos, preCurPos, order));
				ret.add(hashInts(n++, curWord, curPos, postCurWord, postCurPos,
						order));
				ret.add(hashInts(n++, curWord, curPos, postCurPos, order));
				ret.add(hashInts(n++, curPos, postCurWord, postCurPos, order));
				ret.add(hashInts(n++, curPos, postCurPos, order));

				ret.add(hashInts(n++, curWord, curPos, preHeadWord, preHeadPos,
						distCur));
				ret.add(hashInts(n++, curWord, curPos, preHeadPos, distCur));
				ret.add(hashInts(n++, curPos, preHeadWord, preHeadPos, distCur));
				ret.add(hashInts(n++, curPos, preHeadPos, distCur));
				ret.add(hashInts(n++, curWord, curPos, postHeadWord, postHeadPos,
						distCur));
				ret.add(hashInts(n++, curWord, curPos, postHeadPos, distCur));
				ret.add(hashInts(n++, curPos, postHeadWord, postHeadPos, distCur));
				ret.add(hashInts(n++, curPos, postHeadPos, distCur));

				ret.add(hashInts(n++, curWord, curPos, preHeadWord, preHeadPos,
						order));
				ret.add(hashInts(n++, curWord, curPos, preHeadPos, order));
				ret.add(hashInts(n++, curPos, preHeadWord, preHeadPos, order));
				ret.add(hashInts(n++, curPos, preHeadPos, order));
				ret.add(hashInts(n++, curWord, curPos, postHeadWord, postHeadPos,
						order));
				ret.add(hashInts(n++, curWord, curPos, postHeadPos, order));
				ret.add(hashInts(n++, curPos, postHeadWord, postHeadPos, order));
				ret.add(hashInts(n++, curPos, postHeadPos, order));

				ret.add(hashInts(n++, headWord, headPos, preCurWord, preCurPos,
						distCur));
				ret.add(hashInts(n++, headWord, headPos, preCurPos, distCur));
				ret.add(hashInts(n++, headPos, preCurWord, preCurPos, distCur));
				ret.add(hashInts(n++, headPos, preCurPos, distCur));
				ret.add(hashInts(n++, headWord, headPos, postCurWord,
						postCurPos, distCur));
				ret.add(hashInts(n++, headWord, headPos, postCurPos, distCur));
				ret.add(hashInts(n++, headPos, postCurWord, postCurPos, distCur));
				ret.add(hashInts(n++, headPos, postCurPos, distCur));

				ret.add(hashInts(n++, headWord, headPos, preCurWord, preCurPos,
						order));
				ret.add(hashInts(n++, headWord, headPos, preCurPos, order));
				ret.add(hashInts(n++, headPos, preCurWord, preCurPos, order));
				ret.add(hashInts(n++, headPos, preCurPos, order));
				ret.add(hashInts(n++, headWord, headPos, postCurWord,
						postCurPos, order));
				ret.add(hashInts(n++, headWord, headPos, postCurPos, order));
				ret.add(hashInts(n++, headPos, postCurWord, postCurPos, order));
				ret.add(hashInts(n++, headPos, postCurPos, order));

				// Triple templates, all conjoined with order. They cover head-prev-cur, then head
				// or prev with cur and one neighbour. Each group has one full word+POS template
				// and eight single-field word/POS mixes.
				ret.add(hashInts(n++, headWord, headPos, prevWord, prevPos,
						curWord, curPos, order));
				ret.add(hashInts(n++, headWord, prevWord, curWord, order));
				ret.add(hashInts(n++, headWord, prevWord, curPos, order));
				ret.add(hashInts(n++, headWord, prevPos, curWord, order));
				ret.add(hashInts(n++, headWord, prevPos, curPos, order));
				ret.add(hashInts(n++, headPos, prevWord, curWord, order));
				ret.add(hashInts(n++, headPos, prevWord, curPos, order));
				ret.add(hashInts(n++, headPos, prevPos, curWord, order));
				ret.add(hashInts(n++, headPos, prevPos, curPos, order));

				ret.add(hashInts(n++, headWord, headPos, preCurWord, preCurPos,
						curWord, curPos, order));
				ret.add(hashInts(n++, headWord, preCurWord, curWord, order));
				ret.add(hashInts(n++, headWord, preCurWord, curPos, order));
				ret.add(hashInts(n++, headWord, preCurPos, curWord, order));
				ret.add(hashInts(n++, headWord, preCurPos, curPos, order));
				ret.add(hashInts(n++, headPos, preCurWord, curWord, order));
				ret.add(hashInts(n++, headPos, preCurWord, curPos, order));
				ret.add(hashInts(n++, headPos, preCurPos, curWord, order));
				ret.add(hashInts(n++, headPos, preCurPos, curPos, order));

				ret.add(hashInts(n++, headWord, headPos, postCurWord,
						postCurPos, curWord, curPos, order));
				ret.add(hashInts(n++, headWord, postCurWord, curWord, order));
				ret.add(hashInts(n++, headWord, postCurWord, curPos, order));
				ret.add(hashInts(n++, headWord, postCurPos, curWord, order));
				ret.add(hashInts(n++, headWord, postCurPos, curPos, order));
				ret.add(hashInts(n++, headPos, postCurWord, curWord, order));
				ret.add(hashInts(n++, headPos, postCurWord, curPos, order));
				ret.add(hashInts(n++, headPos, postCurPos, curWord, order));
				ret.add(hashInts(n++, headPos, postCurPos, curPos, order));

				ret.add(hashInts(n++, headWord, headPos, preHeadWord,
						preHeadPos, curWord, curPos, order));
				ret.add(hashInts(n++, headWord, preHeadWord, curWord, order));
				ret.add(hashInts(n++, headWord, preHeadWord, curPos, order));
				ret.add(hashInts(n++, headWord, preHeadPos, curWord, order));
				ret.add(hashInts(n++, headWord, preHeadPos, curPos, order));
				ret.add(hashInts(n++, headPos, preHeadWord, curWord, order));
				ret.add(hashInts(n++, headPos, preHeadWord, curPos, order));
				ret.add(hashInts(n++, headPos, preHeadPos, curWord, order));
				ret.add(hashInts(n++, headPos, preHeadPos, curPos, order));

				ret.add(hashInts(n++, headWord, headPos, postHeadWord,
						postHeadPos, curWord, curPos, order));
				ret.add(hashInts(n++, headWord, postHeadWord, curWord, order));
				ret.add(hashInts(n++, headWord, postHeadWord, curPos, order));
				ret.add(hashInts(n++, headWord, postHeadPos, curWord, order));
				ret.add(hashInts(n++, headWord, postHeadPos, curPos, order));
				ret.add(hashInts(n++, headPos, postHeadWord, curWord, order));
				ret.add(hashInts(n++, headPos, postHeadWord, curPos, order));
				ret.add(hashInts(n++, headPos, postHeadPos, curWord, order));
				ret.add(hashInts(n++, headPos, postHeadPos, curPos, order));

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

				ret.add(hashInts(n++, prevWord, prevPos, postCurWord,
						postCurPos, curWord, curPos, order));
				ret.add(hashInts(n++, prevWord, postCurWord, curWord, order));
				ret.add(hashInts(n++, prevWord, postCurWord, curPos, order));
				ret.add(hashInts(n++, prevWord, postCurPos, curWord, order));
				ret.add(hashInts(n++, prevWord, postCurPos, curPos, order));
				ret.add(hashInts(n++, prevPos, postCurWord, curWord, order));
				ret.add(hashInts(n++, prevPos, postCurWord, curPos, order));
				ret.add(hashInts(n++, prevPos, postCurPos, curWord, order));
				ret.add(hashInts(n++, prevPos, postCurPos, curPos, order));

				ret.add(hashInts(n++, prevWord, prevPos, prePrevWord,
						prePrevPos, curWord, curPos, order));
				ret.add(hashInts(n++, prevWord, prePrevWord, curWord, order));
				ret.add(hashInts(n++, prevWord, prePrevWord, curPos, order));
				ret.add(hashInts(n++, prevWord, prePrevPos, curWord, order));
				ret.add(hashInts(n++, prevWord, prePrevPos, curPos, order));
				ret.add(hashInts(n++, prevPos, prePrevWord, curWord, order));
				ret.add(hashInts(n++, prevPos, prePrevWord, curPos, order));
				ret.add(hashInts(n++, prevPos, prePrevPos, curWord, order));
				ret.add(hashInts(n++, prevPos, prePrevPos, curPos, order));

				ret.add(hashInts(n++, prevWord, prevPos, postPrevWord,
						postPrevPos, curWord, curPos, order));
				ret.add(hashInts(n++, prevWord, postPrevWord, curWord, order));
				ret.add(hashInts(n++, prevWord, postPrevWord, curPos, order));
				ret.add(hashInts(n++, prevWord, postPrevPos, curWord, order));
				ret.add(hashInts(n++, prevWord, postPrevPos, curPos, order));
				ret.add(hashInts(n++, prevPos, postPrevWord, curWord, order));
				ret.add(hashInts(n++, prevPos, postPrevWord, curPos, order));
				ret.add(hashInts(n++, prevPos, postPrevPos, curWord, order));
				ret.add(hashInts(n++, prevPos, postPrevPos, curPos, order));
			}

			// dependency paths
			{
				// Path features need usePathFeat, a non-empty syntax tree and a real word as cur.
				// The end marker sentLen + 1 has no node to walk from.
				PredicateArgumentAdjunctDAG tree = sent.getSyntaxTree();
				if (usePathFeat && tree != null && !tree.isEmpty()
						&& cur <= sent.numOfWords()) {
					List<Integer> curToRoot = new ArrayList<Integer>();
					List<Integer> headToRoot = new ArrayList<Integer>();

					// Climbs from cur through getOneParent until a node has no parent, recording
					// every node including that top one. Only one parent is followed per step, so
					// curToRoot is a single chain from cur upward.
					int t = cur;
					ArcInfo parentArc;
					while ((parentArc = tree.getOneParent(t)) != null) {
						curToRoot.add(t);
						t = parentArc.index;
					}
					curToRoot.add(t);

					// Same climb from head; head 0 is walked like any other index.
					t = head;
					while ((parentArc = tree.getOneParent(t)) != null) {
						headToRoot.add(t);
						t = parentArc.index;
					}
					headToRoot.add(t);

					// Compares the two chains from their top ends; on exit, leastCommonAncestor -
					// 1 nodes are shared. For example, curToRoot [4,2,0] and headToRoot [3,2,0]
					// match at 0 and 2 but not at 4 vs 3. The counter stops at 3, and the lowest
					// shared node, 2, sits at curToRoot index 1.
					int leastCommonAncestor = 1;
					while (leastCommonAncestor <= curToRoot.size()
							&& leastCommonAncestor <= headToRoot.size()
							&& curToRoot.get(curToRoot.size()
									- leastCommonAncestor).equals(headToRoot
									.get(headToRoot.size()
											- leastCommonAncestor)))
						leastCommonAncestor++;

					// Two rolling hashes, seeded with separate template ids so they start apart.
					// pathPoss folds POS indices and pathP folds the first character of each POS
					// tag, each step computing value + 31 * hash with int wraparound.
					int pathPoss = n++;
					int pathP = n++;
					// Folds cur's unshared nodes, from cur up to index curToRoot.size() -
					// leastCommonAncestor, which is the node just below the shared part. In the
					// example above that is node 4 only. With no shared node, the whole chain is
					// folded.
					for (int i = 0; i <= curToRoot.size() - leastCommonAncestor; i++) {
						int pos = sent.getKthPosIndex(curToRoot.get(i));
						int p = sent.getKthPos(curToRoot.get(i)).charAt(0);

						pathPoss = pos + 31 * pathPoss;
						pathP = p + 31 * pathP;
					}
					// Negating at the turn makes the result depend on where the upward half ends,
					// not only on the order of the folded tags.
					pathPoss = -pathPoss;
					pathP = -pathP;
					// common ancestor
					if (leastCommonAncestor > 1) {
						// When a shared node exists, the lowest one (index size -
						// leastCommonAncestor + 1) is folded in, followed by a fixed value:
						// posIndexer.size() for pathPoss and 255 for pathP. With no shared node,
						// the path continues straight into head's chain.
						int pos = sent.getKthPosIndex(curToRoot.get(curToRoot
								.size()
								- leastCommonAncestor + 1));
						int p = sent.getKthPos(
								curToRoot.get(curToRoot.size()
										- leastCommonAncestor + 1)).charAt(0);
						pathPoss = pos + 31 * pathPoss;
						pathPoss = SentenceForDAGParsing.posIndexer.size()
								+ 31 * pathPoss;
						pathP = p + 31 * pathP;
						pathP = 255 + 31 * pathP;
					}
					// Folds head's unshared nodes from just below the shared node down to head
					// itself at index 0. The sequence therefore reads cur → … → shared node → … →
					// head.
					for (int i = headToRoot.size() - leastCommonAncestor; i >= 0; i--) {
						int pos = sent.getKthPosIndex(headToRoot.get(i));
						int p = sent.getKthPos(headToRoot.get(i)).charAt(0);
						pathPoss = pos + 31 * pathPoss;
						pathP = p + 31 * pathP;
					}

					// These four features carry no template id of their own. The seeds drawn from
					// n keep them apart from other templates.
					ret.add(hashInts(pathPoss));
					ret.add(hashInts(pathP));

					// context information for dependency path
					ret.add(hashInts(pathPoss, distCur));
					ret.add(hashInts(pathP, distCur));

					// The remaining path templates conjoin each path hash with head and cur
					// words/POS and distCur.
					ret.add(hashInts(n++, pathPoss, headWord, headPos, curWord,
							curPos, distCur));
					ret.add(hashInts(n++, pathPoss, headWord, headPos, curWord,
							distCur));
					ret.add(hashInts(n++, pathPoss, headWord, headPos, curPos,
							distCur));
					ret.add(hashInts(n++, pathPoss, headWord, curWord, curPos,
							distCur));
					ret.add(hashInts(n++, pathPoss, headPos, curWord, curPos,
							distCur));
					ret.add(hashInts(n++, pathPoss, headWord, curWord, distCur));
					ret.add(hashInts(n++, pathPoss, headPos, curPos, distCur));

					ret.add(hashInts(n++, pathP, headWord, headPos, curWord,
							curPos, distCur));
					ret.add(hashInts(n++, pathP, headWord, headPos, curWord,
							distCur));
					ret.add(hashInts(n++, pathP, headWord, headPos, curPos,
							distCur));
					ret.add(hashInts(n++, pathP, headWord, curWord, curPos,
							distCur));
					ret.add(hashInts(n++, pathP, headPos, curWord, curPos,
							distCur));
					ret.add(hashInts(n++, pathP, headWord, curWord, distCur));
					ret.add(hashInts(n++, pathP, headPos, curPos, distCur));
				}
			}
			return ret;
		}

		/**
		 * Count-conditioned variant of siblingFeats, starting at template id 65536. It has the
		 * basic, pair/triple and path templates with numOfSibling appended to each, but no
		 * neighbour-only context block. decodeVariable adds its score to the count-free score of
		 * the same pair.
		 */
		public List<Integer> siblingFeats(int head, int numOfSibling, int prev,
				int cur, SentenceForDAGParsing sent) {
			List<Integer> ret = new ArrayList<Integer>();
			int n = 65536;
			int headWord = sent.getKthWordIndex(head);
			int headPos = sent.getKthPosIndex(head);
			int preHeadWord = sent.getKthWordIndex(head - 1);
			int postHeadWord = sent.getKthWordIndex(head + 1);
			int preHeadPos = sent.getKthPosIndex(head - 1);
			int postHeadPos = sent.getKthPosIndex(head + 1);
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
			int distCur = head - cur;
			int distCurPrev = cur - prev;
			int distPrev = head - prev;
			int order = distCur > 0 ? 1 : distPrev < 0 ? 2 : 3;

			// basic
			{
				// Every template here ends with numOfSibling, so one pair can get different
				// weights under different dependent counts.
				ret.add(hashInts(n++, headWord, distCur, numOfSibling));
				ret.add(hashInts(n++, headPos, distCur, numOfSibling));
				ret.add(hashInts(n++, headWord, headPos, distCur, numOfSibling));

				ret.add(hashInts(n++, curWord, distCur, numOfSibling));
				ret.add(hashInts(n++, curPos, distCur, numOfSibling));
				ret.add(hashInts(n++, curWord, curPos, distCur, numOfSibling));

				ret.add(hashInts(n++, prevWord, distCurPrev, numOfSibling));
				ret.add(hashInts(n++, prevPos, distCurPrev, numOfSibling));
				ret.add(hashInts(n++, prevWord, prevPos, distCurPrev,
						numOfSibling));

				ret.add(hashInts(n++, headWord, order, numOfSibling));
				ret.add(hashInts(n++, headPos, order, numOfSibling));
				ret.add(hashInts(n++, headWord, headPos, order, numOfSibling));

				ret.add(hashInts(n++, curWord, order, numOfSibling));
				ret.add(hashInts(n++, curPos, order, numOfSibling));
				ret.add(hashInts(n++, curWord, curPos, order, numOfSibling));

				ret.add(hashInts(n++, prevWord, order, numOfSibling));
				ret.add(hashInts(n++, prevPos, order, numOfSibling));
				ret.add(hashInts(n++, prevWord, prevPos, order, numOfSibling));
			}

			// 3-grams
			{
				ret.add(hashInts(n++, headWord, headPos, curWord, curPos,
						distCur, numOfSibling));
				ret.add(hashInts(n++, headWord, headPos, curWord, distCur,
						numOfSibling));
				ret.add(hashInts(n++, headWord, headPos, curPos, distCur,
						numOfSibling));
				ret.add(hashInts(n++, headWord, curWord, curPos, distCur,
						numOfSibling));
				ret.add(hashInts(n++, headPos, curWord, curPos, distCur,
						numOfSibling));
				ret.add(hashInts(n++, headWord, curWord, distCur, numOfSibling));
				ret.add(hashInts(n++, headPos, curPos, distCur, numOfSibling));

				ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos,
						distCurPrev, numOfSibling));
				ret.add(hashInts(n++, prevWord, prevPos, curWord, distCurPrev,
						numOfSibling));
				ret.add(hashInts(n++, prevWord, prevPos, curPos, distCurPrev,
						numOfSibling));
				ret.add(hashInts(n++, prevWord, curWord, curPos, distCurPrev,
						numOfSibling));
				ret.add(hashInts(n++, prevPos, curWord, curPos, distCurPrev,
						numOfSibling));
				ret.add(hashInts(n++, prevWord, curWord, distCurPrev,
						numOfSibling));
				ret.add(hashInts(n++, prevPos, curPos, distCurPrev, numOfSibling));

				ret.add(hashInts(n++, headWord, headPos, curWord, curPos,
						order, numOfSibling));
				ret.add(hashInts(n++, headWord, headPos, curWord, order,
						numOfSibling));
				ret.add(hashInts(n++, headWord, headPos, curPos, order,
						numOfSibling));
				ret.add(hashInts(n++, headWord, curWord, curPos, order,
						numOfSibling));
				ret.add(hashInts(n++, headPos, curWord, curPos, order,
						numOfSibling));
				ret.add(hashInts(n++, headWord, curWord, order, numOfSibling));
				ret.add(hashInts(n++, headPos, curPos, order, numOfSibling));

				ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos,
						order, numOfSibling));
				ret.add(hashInts(n++, prevWord, prevPos, curWord, order,
						numOfSibling));
				ret.add(hashInts(n++, prevWord, prevPos, curPos, order,
						numOfSibling));
				ret.add(hashInts(n++, prevWord, curWord, curPos, order,
						numOfSibling));
				ret.add(hashInts(n++, prevPos, curWord, curPos, order,
						numOfSibling));
				ret.add(hashInts(n++, prevWord, curWord, order, numOfSibling));
				ret.add(hashInts(n++, prevPos, curPos, order, numOfSibling));

				ret.add(hashInts(n++, headWord, headPos, prevWord, prevPos,
						curWord, curPos, order, numOfSibling));
				ret.add(hashInts(n++, headWord, prevWord, curWord, order,
						numOfSibling));
				ret.add(hashInts(n++, headWord, prevWord, curPos, order,
						numOfSibling));
				ret.add(hashInts(n++, headWord, prevPos, curWord, order,
						numOfSibling));
				ret.add(hashInts(n++, headWord, prevPos, curPos, order,
						numOfSibling));
				ret.add(hashInts(n++, headPos, prevWord, curWord, order,
						numOfSibling));
				ret.add(hashInts(n++, headPos, prevWord, curPos, order,
						numOfSibling));
				ret.add(hashInts(n++, headPos, prevPos, curWord, order,
						numOfSibling));
				ret.add(hashInts(n++, headPos, prevPos, curPos, order,
						numOfSibling));
			}

			// dependency paths
			{
				// Same path construction as the count-free variant; only the conjoined values and
				// the template ids differ.
				PredicateArgumentAdjunctDAG tree = sent.getSyntaxTree();
				if (usePathFeat && tree != null && !tree.isEmpty()
						&& cur <= sent.numOfWords()) {
					List<Integer> curToRoot = new ArrayList<Integer>();
					List<Integer> headToRoot = new ArrayList<Integer>();

					int t = cur;
					ArcInfo parentArc;
					while ((parentArc = tree.getOneParent(t)) != null) {
						curToRoot.add(t);
						t = parentArc.index;
					}
					curToRoot.add(t);

					t = head;
					while ((parentArc = tree.getOneParent(t)) != null) {
						headToRoot.add(t);
						t = parentArc.index;
					}
					headToRoot.add(t);

					int leastCommonAncestor = 1;
					while (leastCommonAncestor <= curToRoot.size()
							&& leastCommonAncestor <= headToRoot.size()
							&& curToRoot.get(curToRoot.size()
									- leastCommonAncestor).equals(headToRoot
									.get(headToRoot.size()
											- leastCommonAncestor)))
						leastCommonAncestor++;

					int pathPoss = n++;
					int pathP = n++;
					for (int i = 0; i <= curToRoot.size() - leastCommonAncestor; i++) {
						int pos = sent.getKthPosIndex(curToRoot.get(i));
						int p = sent.getKthPos(curToRoot.get(i)).charAt(0);

						pathPoss = pos + 31 * pathPoss;
						pathP = p + 31 * pathP;
					}
					pathPoss = -pathPoss;
					pathP = -pathP;
					// common ancestor
					if (leastCommonAncestor > 1) {
						int pos = sent.getKthPosIndex(curToRoot.get(curToRoot
								.size()
								- leastCommonAncestor + 1));
						int p = sent.getKthPos(
								curToRoot.get(curToRoot.size()
										- leastCommonAncestor + 1)).charAt(0);
						pathPoss = pos + 31 * pathPoss;
						pathPoss = SentenceForDAGParsing.posIndexer.size()
								+ 31 * pathPoss;
						pathP = p + 31 * pathP;
						pathP = 255 + 31 * pathP;
					}
					for (int i = headToRoot.size() - leastCommonAncestor; i >= 0; i--) {
						int pos = sent.getKthPosIndex(headToRoot.get(i));
						int p = sent.getKthPos(headToRoot.get(i)).charAt(0);
						pathPoss = pos + 31 * pathPoss;
						pathP = p + 31 * pathP;
					}

					// numOfSibling is mixed into every path feature as well.
					ret.add(hashInts(pathPoss, numOfSibling));
					ret.add(hashInts(pathP, numOfSibling));

					// context information for dependency path
					ret.add(hashInts(pathPoss, distCur, numOfSibling));
					ret.add(hashInts(pathP, distCur, numOfSibling));

					ret.add(hashInts(n++, pathPoss, headWord, headPos, curWord,
							curPos, distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headWord, headPos, curWord,
							distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headWord, headPos, curPos,
							distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headWord, curWord, curPos,
							distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headPos, curWord, curPos,
							distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headWord, curWord, distCur,
							numOfSibling));
					ret.add(hashInts(n++, pathPoss, headPos, curPos, distCur,
							numOfSibling));

					ret.add(hashInts(n++, pathP, headWord, headPos, curWord,
							curPos, distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headWord, headPos, curWord,
							distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headWord, headPos, curPos,
							distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headWord, curWord, curPos,
							distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headPos, curWord, curPos,
							distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headWord, curWord, distCur,
							numOfSibling));
					ret.add(hashInts(n++, pathP, headPos, curPos, distCur,
							numOfSibling));
				}
			}
			return ret;
		}

		/**
		 * Count-conditioned pair score, computed in decodeVariable for every pair and every count
		 * n ≥ 1.
		 */
		public double scoreSiblings(int headWordIndex, int numOfSibling,
				int prev, int cur, SentenceForDAGParsing sent, float[] param) {
			return score(siblingFeats(headWordIndex, numOfSibling, prev, cur,
					sent), param);
		}

		/**
		 * Count-free pair score plus the caller's per-arc weight additionalWeight[head][cur - 1].
		 * Its layout follows the variable matrix: rows are heads 0..sentLen, columns are
		 * dependents minus one.
		 */
		public double scoreSiblings(int headWordIndex, int prev, int cur,
				SentenceForDAGParsing sent, double[][] additionalWeight,
				float[] param) {
			double score = score(siblingFeats(headWordIndex, prev, cur, sent),
					param);
			// The end marker cur = sentLen + 1 is no arc, so it gets no extra weight. Without this
			// check the column would be sentLen, one past the last.
			if (cur <= sent.numOfWords())
				score += additionalWeight[headWordIndex][cur - 1];
			return score;
		}
	}

	/**
	 * Allows up to 10 dependents per head.
	 */
	public PredicateCentricWithNumOfArgsDecoder() {
		this(10);
	}

	/**
	 * maxSib caps the dependents decodeVariable considers per head. The extractor installed here
	 * is what decodeVariable casts featureExtractor to.
	 */
	public PredicateCentricWithNumOfArgsDecoder(int maxSib) {
		featureExtractor = new FeatureExtractor();
		_maxSibling = maxSib;
	}

	/**
	 * Each 1 in variable[i][j] becomes an unlabeled arc i → j + 1 with label "X" in a new DAG.
	 * That DAG replaces the predicted DAG of sent, which is modified in place and returned.
	 */
	public SentenceForDAGParsing toDAGSentence(SentenceForDAGParsing sent,
			int[][] variable) {
		int sentLen = sent.numOfWords();
		PredicateArgumentAdjunctDAG sys = new PredicateArgumentAdjunctDAG(
				sentLen);
		for (int i = 0; i <= sentLen; i++) {
			for (int j = 0; j < sentLen; j++) {
				// Row i spans 0..sentLen (0 included) and column j spans 0..sentLen-1, so
				// dependents are words 1..sentLen.
				if (variable[i][j] == 1) {
					sys.addArc(i, j + 1, "X");
				}
			}
		}
		sent.setPredictedDAG(sys);
		return sent;
	}

	/**
	 * Inverse of toDAGSentence over the gold DAG: the row is the head and the column is dependent
	 * - 1. Labels are dropped, and a repeated pair only sets the same cell again.
	 */
	public int[][] toVariable(SentenceForDAGParsing sent) {
		int sentLen = sent.numOfWords();
		int[][] variable = new int[sentLen + 1][sentLen];
		PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
		for (Pair<Integer, Integer> arc : dag.toUnlabeledPairs()) {
			variable[arc.getFirst()][arc.getSecond() - 1] = 1;
		}
		return variable;
	}

	/**
	 * Chooses, independently for each head i, the dependents maximizing the count score plus the
	 * sum of pair scores along 0 → d1 → … → dn → sentLen + 1. The result is a [head][dependent -
	 * 1] 0/1 matrix. The pair (prev j, cur k + 1) is stored at [j][k] for 0 ≤ j ≤ k ≤ sentLen.
	 */
	public int[][] decodeVariable(final SentenceForDAGParsing sent,
			final float[] param, final double[][] additionalWeight) {
		final FeatureExtractor fe = (FeatureExtractor) featureExtractor;
		final int sentLen = sent.numOfWords();
		final int[][] variable = new int[sentLen + 1][sentLen];
		double totalScore = 0;
		// A head cannot have more dependents than there are words, so n runs up to min(sentLen,
		// _maxSibling).
		final int maxSibling = Math.min(sent.numOfWords(), _maxSibling);
		for (int i = 0; i <= sentLen; i++) {
			double maxScore = Double.NEGATIVE_INFINITY;
			// Count-free pair scores for head i, computed once and reused for every n.
			final double[][] scoresWithoutN = new double[sentLen + 1][sentLen + 1];
			// Each head gets a fresh fixed pool of threadNum threads. Calling shutdown after
			// submitting lets queued tasks finish while refusing new ones, and each get below
			// waits for its task.
			ExecutorService es = Executors.newFixedThreadPool(threadNum);
			ExecutorCompletionService<Double> group = new ExecutorCompletionService<Double>(
					es);
			final Future<Double>[][] resultsWithoutN = new Future[sentLen + 1][sentLen + 1];
			for (int j = 0; j <= sentLen; j++) {
				for (int k = j; k <= sentLen; k++) {
					final int fi = i;
					final int fj = j, fk = k;
					resultsWithoutN[j][k] = group
							.submit(new Callable<Double>() {
								public Double call() {
									return fe.scoreSiblings(fi, fj, fk + 1,
											sent, additionalWeight, param);
								}
							});
				}
			}
			es.shutdown();
			for (int j = 0; j <= sentLen; j++) {
				for (int k = j; k <= sentLen; k++) {
					try {
						// An interrupted wait or a failed task aborts the whole decode with an
						// unchecked exception wrapping the cause.
						scoresWithoutN[j][k] = resultsWithoutN[j][k].get();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					} catch (ExecutionException e) {
						throw new RuntimeException(e);
					}
				}
			}
			// Tries every dependent count and keeps the highest total. Only a strictly greater
			// score replaces the best, so ties keep the smaller count.
			for (int n = 0; n <= maxSibling; n++) {
				double score = 0;
				// With n = 0 the total is just this count score, and the head gets no dependents.
				score += fe.scoreNumOfSibling(i, n, sent, param);
				double[][] scores = new double[sentLen + 1][sentLen + 1];
				// table[j][k-1] is the best score of a chain whose (j+1)-th dependent is word k.
				// bp[j][k-1] stores the previous dependent's word index minus one, which is its
				// column in variable.
				double[][] table = new double[n][sentLen];
				int[][] bp = new int[n][sentLen];
				int last = -1;
				if (n != 0) {
					es = Executors.newFixedThreadPool(threadNum);
					group = new ExecutorCompletionService<Double>(es);
					Future<Double>[][] results = new Future[sentLen + 1][sentLen + 1];
					for (int j = 0; j <= sentLen; j++) {
						for (int k = j; k <= sentLen; k++) {
							final int fi = i, fn = n;
							final int fj = j, fk = k;
							results[j][k] = group.submit(new Callable<Double>() {
								public Double call() {
									return fe.scoreSiblings(fi, fn, fj, fk + 1,
											sent, param);
								}
							});
						}
					}
					es.shutdown();
					for (int j = 0; j <= sentLen; j++) {
						for (int k = j; k <= sentLen; k++) {
							try {
								// Each pair's full score is count-free plus count-conditioned,
								// matching what extract emits for a chain of this length.
								scores[j][k] = scoresWithoutN[j][k]
										+ results[j][k].get();
							} catch (InterruptedException e) {
								throw new RuntimeException(e);
							} catch (ExecutionException e) {
								throw new RuntimeException(e);
							}
						}
					}
					// The first dependent k is paired with start marker 0. k stops at sentLen - n
					// + 1 so that n - 1 more words remain to its right.
					for (int k = 1; k <= sentLen - n + 1; k++) {
						table[0][k - 1] = scores[0][k - 1];
					}
					// Dependent j + 1 at word k takes the best previous dependent l with j ≤ l <
					// k, and k's upper bound leaves room for the rest. For example, with sentLen 3
					// and n 2, table[1][2] = max(table[0][0] + scores[1][2], table[0][1] +
					// scores[2][2]), comparing chains 1→3 and 2→3.
					for (int j = 1; j < n; j++) {
						for (int k = j + 1; k < sentLen - n + j + 2; k++) {
							double max = Double.NEGATIVE_INFINITY;
							for (int l = j; l < k; l++) {
								double s = table[j - 1][l - 1]
										+ scores[l][k - 1];
								// Strict > keeps the leftmost l when scores tie.
								if (s > max) {
									max = s;
									bp[j][k - 1] = l - 1;
								}
							}
							table[j][k - 1] = max;
						}
					}
					// Closes each chain with the pair (last dependent k, end marker sentLen + 1)
					// stored at scores[k][sentLen]. last records the winning k - 1 as a column
					// index.
					double max = Double.NEGATIVE_INFINITY;
					for (int k = n; k <= sentLen; k++) {
						double s = table[n - 1][k - 1] + scores[k][sentLen];
						if (s > max) {
							max = s;
							last = k - 1;
						}
					}
					score += max;
				}
				// When this count beats the best so far, row i is cleared before marking, so no
				// arc from a worse count survives.
				if (score > maxScore) {
					maxScore = score;
					// update variable
					for (int j = 0; j < sentLen; j++) {
						// Row i is rewritten whenever a better count appears, and other rows are
						// never touched. Each head's choice therefore ignores the others, and a
						// word may end with several heads or none.
						variable[i][j] = 0;
					}

					if (n != 0) {
						// Backtracks from the last dependent through bp, marking exactly n cells.
						// bp entries are already column indices, so they need no further offset.
						variable[i][last] = 1;
						for (int j = n - 1; j > 0; j--) {
							last = bp[j][last];
							variable[i][last] = 1;
						}
					}
				}
			}
			totalScore += maxScore;

		}
		// Only the matrix is returned; the caller turns it into arcs with toDAGSentence.
		return variable;
	}

	@Override
	public int[][] decodeAfterScoring(double[][] additionalWeight) {
		return null;
	}

	@Override
	public void scoreFeats(float[] param) {
	}
}
