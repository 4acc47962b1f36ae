/*
 * Scores and decodes an unlabeled argument graph one head at a time: each head's arguments form an
 * increasing chain bracketed by a start marker 0 and an end marker sentLen+1, and each step
 * between neighbours in the chain is scored with hashed sibling features. scoreFeats fills a
 * per-sentence table of step scores in parallel, decodeAfterScoring adds the per-arc weights it is
 * given and runs a chain dynamic program for every head, and toDAGSentence turns the chosen 0/1
 * matrix back into a graph whose arcs are all labelled "X". train first builds the pruning tables
 * maxPosArg and posArcFilter from gold graphs; while they are null, scoring and decoding do no
 * pruning. The nested extractor emits the same step features from a gold or predicted graph, so
 * training and decoding see one feature space.
 */
package edu.belriza.coli.dualdecomp;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PredicateCentricDecoder extends AbstractDecoder {

	private static final long serialVersionUID = 4169854071583855254L;

	/**
	 * Builds hashed feature ids for a head and one step of its argument chain; each template
	 * passes its own number n++ to hashInts first, so equal value tuples under different templates
	 * land on different ids.
	 */
	class FeatureExtractor extends AbstractDecoder.FeatureExtractor {

		private static final long serialVersionUID = -4447534434468649991L;

		/**
		 * Walks every head 0..sentLen and emits the features of each step of its chain in
		 * getOutArcs order: from 0 to the first argument, from each argument to the next, and from
		 * the last to sentLen+1. Out arcs 2 and 5 in a 6-word sentence give steps (0,2), (2,5),
		 * (5,7). A head without out arcs still gets the step (0,7), so empty chains are scored as
		 * well. The gold graph is read unless predicted is true.
		 */
		@Override
		List<Integer> extract(SentenceForDAGParsing sent, boolean predicted) {
			List<Integer> ret = new ArrayList<Integer>();
			int sentLen = sent.numOfWords();
			PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
			if (predicted)
				dag = sent.getPredictedDAG();
			for (int i = 0; i <= sentLen; i++) {
				// The adjacency array is indexed by word position, 0 to sentLen, matching the loop
				// bound.
				PredicateArgumentAdjunctDAG.PredicateArgumentAdjunctArcAdjacencyList arcs = dag.getAdjacencyLists()[i];
				List<PredicateArgumentAdjunctDAG.ArcInfo> outArcs = arcs.getOutArcs();
				if (!outArcs.isEmpty()) {
					ret.addAll(siblingFeats(i, 0, outArcs.get(0).index, sent));
					for (int j = 1; j < outArcs.size(); j++)
						ret.addAll(siblingFeats(i, outArcs.get(j - 1).index, outArcs.get(j).index, sent));
					ret.addAll(siblingFeats(i, outArcs.get(outArcs.size() - 1).index, sentLen + 1, sent));
				} else {
					ret.addAll(siblingFeats(i, 0, sentLen + 1, sent));
				}
			}
			return ret;
		}

		/**
		 * Emits 16 templates with ids 42 to 57, each conjoining the sibling count with the head's
		 * word, POS or both, alone or together with the word to its left or right.
		 */
		@Deprecated
		public List<Integer> numOfSiblingFeats(int head, int numOfSibling, SentenceForDAGParsing sent) {
			List<Integer> ret = new ArrayList<Integer>();
			int n = 42;
			int headWord = sent.getKthWordIndex(head);
			int headPos = sent.getKthPosIndex(head);
			int preHeadWord = sent.getKthWordIndex(head - 1);
			int postHeadWord = sent.getKthWordIndex(head + 1);
			int preHeadPos = sent.getKthPosIndex(head - 1);
			int postHeadPos = sent.getKthPosIndex(head + 1);
			// 1
			ret.add(hashInts(n++, numOfSibling, headWord)); // +
			ret.add(hashInts(n++, numOfSibling, headPos));
			ret.add(hashInts(n++, numOfSibling, headWord, headPos));
			// 2
			ret.add(hashInts(n++, numOfSibling, preHeadWord));
			ret.add(hashInts(n++, numOfSibling, preHeadPos));
			ret.add(hashInts(n++, numOfSibling, preHeadWord, preHeadPos));
			ret.add(hashInts(n++, numOfSibling, postHeadWord));
			ret.add(hashInts(n++, numOfSibling, postHeadPos));
			ret.add(hashInts(n++, numOfSibling, postHeadWord, postHeadPos));
			// 3
			ret.add(hashInts(n++, numOfSibling, headWord, headPos, preHeadWord, preHeadPos));
			ret.add(hashInts(n++, numOfSibling, headWord, headPos, preHeadPos));
			ret.add(hashInts(n++, numOfSibling, headPos, preHeadWord, preHeadPos));
			ret.add(hashInts(n++, numOfSibling, headPos, preHeadPos));
			// 4
			ret.add(hashInts(n++, numOfSibling, headWord, headPos, postHeadWord, postHeadPos));
			ret.add(hashInts(n++, numOfSibling, headWord, headPos, postHeadPos));
			ret.add(hashInts(n++, numOfSibling, headPos, postHeadWord, postHeadPos));
			ret.add(hashInts(n++, numOfSibling, headPos, postHeadPos));
			return ret;
		}

		/**
		 * Scores the features of a head with the given number of siblings
		 * using the given model parameters.
		 */
		@Deprecated
		public double scoreNumOfSibling(int head, int numOfSibling, SentenceForDAGParsing sent, float[] param) {
			return score(numOfSiblingFeats(head, numOfSibling, sent), param);
		}

		/**
		 * Returns the features of one chain step: prev is the previous argument (0 at the chain
		 * start) and cur the next one (sentLen+1 at the chain end). The 227 fixed templates take
		 * ids 1024 to 1250 and combine word and POS of head, prev, cur and their neighbours with a
		 * mapped distance or the order class; syntax-tree path templates follow. The result
		 * depends only on (head, prev, cur), which is what lets decodeAfterScoring find the best
		 * chain by dynamic programming.
		 */
		public List<Integer> siblingFeats(int head, int prev, int cur, SentenceForDAGParsing sent) {
			List<Integer> ret = new ArrayList<Integer>();
			int n = 1024;
			int headWord = sent.getKthWordIndex(head);
			int headPos = sent.getKthPosIndex(head);
			int preHeadWord = sent.getKthWordIndex(head - 1);
			int postHeadWord = sent.getKthWordIndex(head + 1);
			int preHeadPos = sent.getKthPosIndex(head - 1);
			int postHeadPos = sent.getKthPosIndex(head + 1);

			// cur may be the end marker sentLen+1 and prev the start marker 0, so these lookups
			// also run at the markers, and the neighbour lookups one position past them.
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

			// The distances go through distMap before use, while the deprecated variant below
			// feeds raw differences.
			int distCur = distMap(head - cur);
			int distCurPrev = distMap(cur - prev);
			int distPrev = distMap(head - prev);
			// Order class by sign: 1 when distCur is positive, else 2 when distPrev is negative,
			// else 3. With raw differences, head 5, prev 3, cur 7 give head-cur = -2 and head-prev
			// = 2, so order 3; here the tests run on the distMap outputs.
			int order = (distCur > 0) ? 1 : (distPrev < 0) ? 2 : 3;

			// 1
			ret.add(hashInts(n++, headWord, distCur)); // +
			ret.add(hashInts(n++, headPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, distCur));
			// 2
			ret.add(hashInts(n++, curWord, distCur)); // +
			ret.add(hashInts(n++, curPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, distCur));
			// 3
			ret.add(hashInts(n++, prevWord, distCurPrev)); // +
			ret.add(hashInts(n++, prevPos, distCurPrev));
			ret.add(hashInts(n++, prevWord, prevPos, distCurPrev));
			// 4
			ret.add(hashInts(n++, headWord, order)); // +
			ret.add(hashInts(n++, headPos, order));
			ret.add(hashInts(n++, headWord, headPos, order));
			// 5
			ret.add(hashInts(n++, curWord, order));// +
			ret.add(hashInts(n++, curPos, order));
			ret.add(hashInts(n++, curWord, curPos, order));
			// 6
			ret.add(hashInts(n++, prevWord, order));// +
			ret.add(hashInts(n++, prevPos, order));
			ret.add(hashInts(n++, prevWord, prevPos, order));
			// 7
			ret.add(hashInts(n++, preHeadWord, distCur));
			ret.add(hashInts(n++, preHeadPos, distCur));
			ret.add(hashInts(n++, preHeadWord, preHeadPos, distCur));
			// 8
			ret.add(hashInts(n++, preCurWord, distCur));
			ret.add(hashInts(n++, preCurPos, distCur));
			ret.add(hashInts(n++, preCurWord, preCurPos, distCur));
			// 9
			ret.add(hashInts(n++, prePrevWord, distCurPrev));
			ret.add(hashInts(n++, prePrevPos, distCurPrev));
			ret.add(hashInts(n++, prePrevWord, prePrevPos, distCurPrev));
			// 10
			ret.add(hashInts(n++, postHeadWord, distCur));
			ret.add(hashInts(n++, postHeadPos, distCur));
			ret.add(hashInts(n++, postHeadWord, postHeadPos, distCur));
			// 11
			ret.add(hashInts(n++, postCurWord, distCur));
			ret.add(hashInts(n++, postCurPos, distCur));
			ret.add(hashInts(n++, postCurWord, postCurPos, distCur));
			// 12
			ret.add(hashInts(n++, postPrevWord, distCurPrev));
			ret.add(hashInts(n++, postPrevPos, distCurPrev));
			ret.add(hashInts(n++, postPrevWord, postPrevPos, distCurPrev));
			// 13
			ret.add(hashInts(n++, preHeadWord, order));
			ret.add(hashInts(n++, preHeadPos, order));
			ret.add(hashInts(n++, preHeadWord, preHeadPos, order));
			// 14
			ret.add(hashInts(n++, preCurWord, order));
			ret.add(hashInts(n++, preCurPos, order));
			ret.add(hashInts(n++, preCurWord, preCurPos, order));
			// 15
			ret.add(hashInts(n++, prePrevWord, order));
			ret.add(hashInts(n++, prePrevPos, order));
			ret.add(hashInts(n++, prePrevWord, prePrevPos, order));
			// 16
			ret.add(hashInts(n++, postHeadWord, order));
			ret.add(hashInts(n++, postHeadPos, order));
			ret.add(hashInts(n++, postHeadWord, postHeadPos, order));
			// 17
			ret.add(hashInts(n++, postCurWord, order));
			ret.add(hashInts(n++, postCurPos, order));
			ret.add(hashInts(n++, postCurWord, postCurPos, order));
			// 18
			ret.add(hashInts(n++, postPrevWord, order));
			ret.add(hashInts(n++, postPrevPos, order));
			ret.add(hashInts(n++, postPrevWord, postPrevPos, order));
			// POS+2+3
			ret.add(hashInts(n++, headWord, headPos, curWord, curPos, distCur)); // +
			ret.add(hashInts(n++, headWord, headPos, curWord, distCur)); // +
			ret.add(hashInts(n++, headWord, headPos, curPos, distCur));
			ret.add(hashInts(n++, headWord, curWord, curPos, distCur));
			ret.add(hashInts(n++, headPos, curWord, curPos, distCur));
			ret.add(hashInts(n++, headWord, curWord, distCur));
			ret.add(hashInts(n++, headPos, curPos, distCur));
			// POS+2+4
			ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos, distCurPrev)); // +
			ret.add(hashInts(n++, prevWord, prevPos, curWord, distCurPrev)); // +
			ret.add(hashInts(n++, prevWord, prevPos, curPos, distCurPrev));
			ret.add(hashInts(n++, prevWord, curWord, curPos, distCurPrev));
			ret.add(hashInts(n++, prevPos, curWord, curPos, distCurPrev));
			ret.add(hashInts(n++, prevWord, curWord, distCurPrev));
			ret.add(hashInts(n++, prevPos, curPos, distCurPrev));
			// POS+2+5
			ret.add(hashInts(n++, headWord, headPos, curWord, curPos, order));
			ret.add(hashInts(n++, headWord, headPos, curWord, order));
			ret.add(hashInts(n++, headWord, headPos, curPos, order));
			ret.add(hashInts(n++, headWord, curWord, curPos, order));
			ret.add(hashInts(n++, headPos, curWord, curPos, order));
			ret.add(hashInts(n++, headWord, curWord, order));
			ret.add(hashInts(n++, headPos, curPos, order));
			// POS+2+6
			ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, prevPos, curWord, order));
			ret.add(hashInts(n++, prevWord, prevPos, curPos, order));
			ret.add(hashInts(n++, prevWord, curWord, curPos, order));
			ret.add(hashInts(n++, prevPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, curWord, order));
			ret.add(hashInts(n++, prevPos, curPos, order));
			// POS+2+7
			ret.add(hashInts(n++, headWord, headPos, preHeadWord, preHeadPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, preHeadPos, distCur));
			ret.add(hashInts(n++, headPos, preHeadWord, preHeadPos, distCur));
			ret.add(hashInts(n++, headPos, preHeadPos, distCur));
			// POS+2+10
			ret.add(hashInts(n++, headWord, headPos, postHeadWord, postHeadPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, postHeadPos, distCur));
			ret.add(hashInts(n++, headPos, postHeadWord, postHeadPos, distCur));
			ret.add(hashInts(n++, headPos, postHeadPos, distCur));
			// POS+2+13
			ret.add(hashInts(n++, headWord, headPos, preHeadWord, preHeadPos, order));
			ret.add(hashInts(n++, headWord, headPos, preHeadPos, order));
			ret.add(hashInts(n++, headPos, preHeadWord, preHeadPos, order));
			ret.add(hashInts(n++, headPos, preHeadPos, order));
			// POS+2+16
			ret.add(hashInts(n++, headWord, headPos, postHeadWord, postHeadPos, order));
			ret.add(hashInts(n++, headWord, headPos, postHeadPos, order));
			ret.add(hashInts(n++, headPos, postHeadWord, postHeadPos, order));
			ret.add(hashInts(n++, headPos, postHeadPos, order));
			// POS+3+5
			ret.add(hashInts(n++, curWord, curPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, preCurPos, distCur));
			ret.add(hashInts(n++, curPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, curPos, preCurPos, distCur));
			// POS+3+11
			ret.add(hashInts(n++, curWord, curPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, postCurPos, distCur));
			ret.add(hashInts(n++, curPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, curPos, postCurPos, distCur));
			// POS+3+6
			ret.add(hashInts(n++, curWord, curPos, preCurWord, preCurPos, order));
			ret.add(hashInts(n++, curWord, curPos, preCurPos, order));
			ret.add(hashInts(n++, curPos, preCurWord, preCurPos, order));
			ret.add(hashInts(n++, curPos, preCurPos, order));
			// POS+3+17
			ret.add(hashInts(n++, curWord, curPos, postCurWord, postCurPos, order));
			ret.add(hashInts(n++, curWord, curPos, postCurPos, order));
			ret.add(hashInts(n++, curPos, postCurWord, postCurPos, order));
			ret.add(hashInts(n++, curPos, postCurPos, order));
			// POS+3+7
			ret.add(hashInts(n++, curWord, curPos, preHeadWord, preHeadPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, preHeadPos, distCur));
			ret.add(hashInts(n++, curPos, preHeadWord, preHeadPos, distCur));
			ret.add(hashInts(n++, curPos, preHeadPos, distCur));
			// POS+3+10
			ret.add(hashInts(n++, curWord, curPos, postHeadWord, postHeadPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, postHeadPos, distCur));
			ret.add(hashInts(n++, curPos, postHeadWord, postHeadPos, distCur));
			ret.add(hashInts(n++, curPos, postHeadPos, distCur));
			// POS+3+13
			ret.add(hashInts(n++, curWord, curPos, preHeadWord, preHeadPos, order));
			ret.add(hashInts(n++, curWord, curPos, preHeadPos, order));
			ret.add(hashInts(n++, curPos, preHeadWord, preHeadPos, order));
			ret.add(hashInts(n++, curPos, preHeadPos, order));
			// POS+3+16
			ret.add(hashInts(n++, curWord, curPos, postHeadWord, postHeadPos, order));
			ret.add(hashInts(n++, curWord, curPos, postHeadPos, order));
			ret.add(hashInts(n++, curPos, postHeadWord, postHeadPos, order));
			ret.add(hashInts(n++, curPos, postHeadPos, order));
			// POS+5+2
			ret.add(hashInts(n++, headWord, headPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, preCurPos, distCur));
			ret.add(hashInts(n++, headPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, headPos, preCurPos, distCur));
			// POS+5+2
			ret.add(hashInts(n++, headWord, headPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, headWord, headPos, postCurPos, distCur));
			ret.add(hashInts(n++, headPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, headPos, postCurPos, distCur));
			// POS+5+3
			ret.add(hashInts(n++, headWord, headPos, preCurWord, preCurPos, order));
			ret.add(hashInts(n++, headWord, headPos, preCurPos, order));
			ret.add(hashInts(n++, headPos, preCurWord, preCurPos, order));
			ret.add(hashInts(n++, headPos, preCurPos, order));
			// POS+5+3
			ret.add(hashInts(n++, headWord, headPos, postCurWord, postCurPos, order));
			ret.add(hashInts(n++, headWord, headPos, postCurPos, order));
			ret.add(hashInts(n++, headPos, postCurWord, postCurPos, order));
			ret.add(hashInts(n++, headPos, postCurPos, order));
			// 4+5+7
			ret.add(hashInts(n++, headWord, headPos, prevWord, prevPos, curWord, curPos, order));
			ret.add(hashInts(n++, headWord, prevWord, curWord, order));
			ret.add(hashInts(n++, headWord, prevWord, curPos, order));
			ret.add(hashInts(n++, headWord, prevPos, curWord, order));
			ret.add(hashInts(n++, headWord, prevPos, curPos, order));
			ret.add(hashInts(n++, headPos, prevWord, curWord, order));
			ret.add(hashInts(n++, headPos, prevWord, curPos, order));
			ret.add(hashInts(n++, headPos, prevPos, curWord, order));
			ret.add(hashInts(n++, headPos, prevPos, curPos, order));
			// 3+7+7
			ret.add(hashInts(n++, headWord, headPos, preCurWord, preCurPos, curWord, curPos, order));
			ret.add(hashInts(n++, headWord, preCurWord, curWord, order));
			ret.add(hashInts(n++, headWord, preCurWord, curPos, order));
			ret.add(hashInts(n++, headWord, preCurPos, curWord, order));
			ret.add(hashInts(n++, headWord, preCurPos, curPos, order));
			ret.add(hashInts(n++, headPos, preCurWord, curWord, order));
			ret.add(hashInts(n++, headPos, preCurWord, curPos, order));
			ret.add(hashInts(n++, headPos, preCurPos, curWord, order));
			ret.add(hashInts(n++, headPos, preCurPos, curPos, order));
			// 3+11+7
			ret.add(hashInts(n++, headWord, headPos, postCurWord, postCurPos, curWord, curPos, order));
			ret.add(hashInts(n++, headWord, postCurWord, curWord, order));
			ret.add(hashInts(n++, headWord, postCurWord, curPos, order));
			ret.add(hashInts(n++, headWord, postCurPos, curWord, order));
			ret.add(hashInts(n++, headWord, postCurPos, curPos, order));
			ret.add(hashInts(n++, headPos, postCurWord, curWord, order));
			ret.add(hashInts(n++, headPos, postCurWord, curPos, order));
			ret.add(hashInts(n++, headPos, postCurPos, curWord, order));
			ret.add(hashInts(n++, headPos, postCurPos, curPos, order));
			// 3+(7 or 10 or 13 or 16)+7
			ret.add(hashInts(n++, headWord, headPos, preHeadWord, preHeadPos, curWord, curPos, order));
			ret.add(hashInts(n++, headWord, preHeadWord, curWord, order));
			ret.add(hashInts(n++, headWord, preHeadWord, curPos, order));
			ret.add(hashInts(n++, headWord, preHeadPos, curWord, order));
			ret.add(hashInts(n++, headWord, preHeadPos, curPos, order));
			ret.add(hashInts(n++, headPos, preHeadWord, curWord, order));
			ret.add(hashInts(n++, headPos, preHeadWord, curPos, order));
			ret.add(hashInts(n++, headPos, preHeadPos, curWord, order));
			ret.add(hashInts(n++, headPos, preHeadPos, curPos, order));
			ret.add(hashInts(n++, headWord, headPos, postHeadWord, postHeadPos, curWord, curPos, order));
			ret.add(hashInts(n++, headWord, postHeadWord, curWord, order));
			ret.add(hashInts(n++, headWord, postHeadWord, curPos, order));
			ret.add(hashInts(n++, headWord, postHeadPos, curWord, order));
			ret.add(hashInts(n++, headWord, postHeadPos, curPos, order));
			ret.add(hashInts(n++, headPos, postHeadWord, curWord, order));
			ret.add(hashInts(n++, headPos, postHeadWord, curPos, order));
			ret.add(hashInts(n++, headPos, postHeadPos, curWord, order));
			ret.add(hashInts(n++, headPos, postHeadPos, curPos, order));
			// 3+11+7
			ret.add(hashInts(n++, prevWord, prevPos, preCurWord, preCurPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, preCurWord, curWord, order));
			ret.add(hashInts(n++, prevWord, preCurWord, curPos, order));
			ret.add(hashInts(n++, prevWord, preCurPos, curWord, order));
			ret.add(hashInts(n++, prevWord, preCurPos, curPos, order));
			ret.add(hashInts(n++, prevPos, preCurWord, curWord, order));
			ret.add(hashInts(n++, prevPos, preCurWord, curPos, order));
			ret.add(hashInts(n++, prevPos, preCurPos, curWord, order));
			ret.add(hashInts(n++, prevPos, preCurPos, curPos, order));
			// 3+11+7
			ret.add(hashInts(n++, prevWord, prevPos, postCurWord, postCurPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postCurWord, curWord, order));
			ret.add(hashInts(n++, prevWord, postCurWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postCurPos, curWord, order));
			ret.add(hashInts(n++, prevWord, postCurPos, curPos, order));
			ret.add(hashInts(n++, prevPos, postCurWord, curWord, order));
			ret.add(hashInts(n++, prevPos, postCurWord, curPos, order));
			ret.add(hashInts(n++, prevPos, postCurPos, curWord, order));
			ret.add(hashInts(n++, prevPos, postCurPos, curPos, order));
			// 3+12+7
			ret.add(hashInts(n++, prevWord, prevPos, prePrevWord, prePrevPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, prePrevWord, curWord, order));
			ret.add(hashInts(n++, prevWord, prePrevWord, curPos, order));
			ret.add(hashInts(n++, prevWord, prePrevPos, curWord, order));
			ret.add(hashInts(n++, prevWord, prePrevPos, curPos, order));
			ret.add(hashInts(n++, prevPos, prePrevWord, curWord, order));
			ret.add(hashInts(n++, prevPos, prePrevWord, curPos, order));
			ret.add(hashInts(n++, prevPos, prePrevPos, curWord, order));
			ret.add(hashInts(n++, prevPos, prePrevPos, curPos, order));
			// 3+12+7
			ret.add(hashInts(n++, prevWord, prevPos, postPrevWord, postPrevPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postPrevWord, curWord, order));
			ret.add(hashInts(n++, prevWord, postPrevWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postPrevPos, curWord, order));
			ret.add(hashInts(n++, prevWord, postPrevPos, curPos, order));
			ret.add(hashInts(n++, prevPos, postPrevWord, curWord, order));
			ret.add(hashInts(n++, prevPos, postPrevWord, curPos, order));
			ret.add(hashInts(n++, prevPos, postPrevPos, curWord, order));
			ret.add(hashInts(n++, prevPos, postPrevPos, curPos, order));

			// LABEL + POS path
			PredicateArgumentAdjunctDAG tree = sent.getSyntaxTree();
			// Path features need the flag, a non-empty first syntax tree, and a real word as cur,
			// so the end-marker step never walks the tree.
			if (usePathFeat) {
				if (tree != null && !tree.isEmpty() && cur <= sent.numOfWords()) {
					// Collects cur, its parent, grandparent and so on; the node without a parent
					// is appended after the loop, so both lists end at their root.
					List<Integer> curToRoot = new ArrayList<Integer>(), headToRoot = new ArrayList<Integer>();
					int t = cur;
					PredicateArgumentAdjunctDAG.ArcInfo parentArc;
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
					// After the loop, leastCommonAncestor - 1 nodes are shared at the root end.
					// For cur 3 with [3,2,0] and head 4 with [4,2,0], nodes 0 and 2 match and 3
					// against 4 fails, leaving 3: two shared nodes, the lowest being 2.
					int leastCommonAncestor = 1;
					while (leastCommonAncestor <= curToRoot.size() && leastCommonAncestor <= headToRoot.size()
					        && curToRoot.get(curToRoot.size() - leastCommonAncestor).equals(headToRoot.get(headToRoot.size()
					                - leastCommonAncestor))) {
						leastCommonAncestor++;
					}
					// Seeding with template ids keeps the POS-index path and the first-letter path
					// apart, so hashInts(pathPoss) below needs no id of its own.
					int pathPoss = n++;
					int pathP = n++;
					// Folds in cur's nodes below the shared part, from cur upward, indices 0 to
					// size - leastCommonAncestor; in the example only node 3.
					for (int i = 0; i <= curToRoot.size() - leastCommonAncestor; i++) {
						int pos = sent.getKthPosIndex(curToRoot.get(i));
						int p = sent.getKthPos(curToRoot.get(i)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathP = 31 * pathP + p;
					}
					// Negating here marks where the upward half ends before the remaining terms
					// are folded in.
					pathPoss = -pathPoss;
					pathP = -pathP;
					// When the chains share a node, the lowest shared one (curToRoot at size -
					// leastCommonAncestor + 1, node 2 in the example) is added, then a fixed
					// marker: posIndexer.size() for the index hash and 255 (127 minus -128) for
					// the letter hash. Chains from different roots skip this and join directly.
					if (leastCommonAncestor > 1) {
						int pos = sent.getKthPosIndex(curToRoot.get(curToRoot.size() - leastCommonAncestor + 1));
						int p = sent.getKthPos(curToRoot.get(curToRoot.size() - leastCommonAncestor + 1)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathPoss = 31 * pathPoss + SentenceForDAGParsing.posIndexer.size();
						pathP = 31 * pathP + p;
						pathP = 31 * pathP + (Byte.MAX_VALUE - Byte.MIN_VALUE);
					}
					// Walks down from just below the shared node to head itself, adding node 4 in
					// the example, so the hash reads cur up, ancestor, down to head.
					for (int i = headToRoot.size() - leastCommonAncestor; i >= 0; i--) {
						int pos = sent.getKthPosIndex(headToRoot.get(i));
						int p = sent.getKthPos(headToRoot.get(i)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathP = 31 * pathP + p;
					}
					// The first four templates use the seeds alone, the rest take fresh ids; this
					// block advances n by 16, so ids in the extra-tree block start 16 higher
					// whenever it runs.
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
			}

			// Each extra tree repeats the path walk and adds a third hash over arc labels; n
			// advances by 24 per tree, so each tree gets its own template ids and the order of
			// getMoreSyntaxTrees matters.
			if (sent.getMoreSyntaxTrees() != null && cur <= sent.numOfWords()) {
				for (PredicateArgumentAdjunctDAG mtree : sent.getMoreSyntaxTrees()) {
					List<Integer> curToRoot = new ArrayList<Integer>(), headToRoot = new ArrayList<Integer>();
					List<String> curToRootLabels = new ArrayList<String>(), headToRootLabels = new ArrayList<String>();
					int t = cur;
					PredicateArgumentAdjunctDAG.ArcInfo parentArc;
					while ((parentArc = mtree.getOneParent(t)) != null) {
						curToRoot.add(t);
						// Each label is stored with the child it leaves, so the label list is one
						// shorter than the node list.
						curToRootLabels.add(parentArc.label);
						t = parentArc.index;
					}
					curToRoot.add(t);
					t = head;
					while ((parentArc = mtree.getOneParent(t)) != null) {
						headToRoot.add(t);
						headToRootLabels.add(parentArc.label);
						t = parentArc.index;
					}
					headToRoot.add(t);
					int leastCommonAncestor = 1;
					while (leastCommonAncestor <= curToRoot.size() && leastCommonAncestor <= headToRoot.size()
					        && curToRoot.get(curToRoot.size() - leastCommonAncestor).equals(headToRoot.get(headToRoot.size()
					                - leastCommonAncestor))) {
						leastCommonAncestor++;
					}
					// Three seeds per tree: POS-index path, first-letter path and label path.
					int pathPoss = n++;
					int pathP = n++;
					int pathLab = n++;
					for (int i = 0; i <= curToRoot.size() - leastCommonAncestor; i++) {
						int pos = sent.getKthPosIndex(curToRoot.get(i));
						int p = sent.getKthPos(curToRoot.get(i)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathP = 31 * pathP + p;
						// curToRootLabels.get(i) is the label of the arc from curToRoot.get(i)
						// up to its parent. The head side uses headToRootLabels in the same way.
						// The top of a chain that shares no node has no parent arc, so no label.
						if (i < curToRootLabels.size())
							pathLab = 31 * pathLab + Objects.hashCode(curToRootLabels.get(i));
					}
					pathPoss = -pathPoss;
					pathP = -pathP;
					pathLab = -pathLab;
					if (leastCommonAncestor > 1) {
						int pos = sent.getKthPosIndex(curToRoot.get(curToRoot.size() - leastCommonAncestor + 1));
						int p = sent.getKthPos(curToRoot.get(curToRoot.size() - leastCommonAncestor + 1)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathPoss = 31 * pathPoss + SentenceForDAGParsing.posIndexer.size();
						pathP = 31 * pathP + p;
						pathP = 31 * pathP + (Byte.MAX_VALUE - Byte.MIN_VALUE);
					}
					for (int i = headToRoot.size() - leastCommonAncestor; i >= 0; i--) {
						int pos = sent.getKthPosIndex(headToRoot.get(i));
						int p = sent.getKthPos(headToRoot.get(i)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathP = 31 * pathP + p;
						// Objects.hashCode maps a null label to 0 instead of failing.
						if (i < headToRootLabels.size())
							pathLab = 31 * pathLab + Objects.hashCode(headToRootLabels.get(i));
					}
					// As above, the first six templates rely on the seeds and the next 21 take
					// fresh ids.
					ret.add(hashInts(pathPoss));
					ret.add(hashInts(pathP));
					ret.add(hashInts(pathLab));
					ret.add(hashInts(pathPoss, distCur));
					ret.add(hashInts(pathP, distCur));
					ret.add(hashInts(pathLab, distCur));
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

		/**
		 * Older variant with ids from 65536: raw position differences instead of distMap output,
		 * numOfSibling conjoined into every template, 55 fixed templates, and no label-path or
		 * extra-tree features.
		 */
		@Deprecated
		public List<Integer> siblingFeats(int head, int numOfSibling, int prev, int cur, SentenceForDAGParsing sent) {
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
			int order = (distCur > 0) ? 1 : (distPrev < 0) ? 2 : 3;

			// 1
			ret.add(hashInts(n++, headWord, distCur, numOfSibling)); // +
			ret.add(hashInts(n++, headPos, distCur, numOfSibling));
			ret.add(hashInts(n++, headWord, headPos, distCur, numOfSibling));
			// 2
			ret.add(hashInts(n++, curWord, distCur, numOfSibling)); // +
			ret.add(hashInts(n++, curPos, distCur, numOfSibling));
			ret.add(hashInts(n++, curWord, curPos, distCur, numOfSibling));
			// 3
			ret.add(hashInts(n++, prevWord, distCurPrev, numOfSibling)); // +
			ret.add(hashInts(n++, prevPos, distCurPrev, numOfSibling));
			ret.add(hashInts(n++, prevWord, prevPos, distCurPrev, numOfSibling));
			// 4
			ret.add(hashInts(n++, headWord, order, numOfSibling)); // +
			ret.add(hashInts(n++, headPos, order, numOfSibling));
			ret.add(hashInts(n++, headWord, headPos, order, numOfSibling));
			// 5
			ret.add(hashInts(n++, curWord, order, numOfSibling));// +
			ret.add(hashInts(n++, curPos, order, numOfSibling));
			ret.add(hashInts(n++, curWord, curPos, order, numOfSibling));
			// 6
			ret.add(hashInts(n++, prevWord, order, numOfSibling));// +
			ret.add(hashInts(n++, prevPos, order, numOfSibling));
			ret.add(hashInts(n++, prevWord, prevPos, order, numOfSibling));
			// POS+2+3
			ret.add(hashInts(n++, headWord, headPos, curWord, curPos, distCur, numOfSibling)); // +
			ret.add(hashInts(n++, headWord, headPos, curWord, distCur, numOfSibling)); // +
			ret.add(hashInts(n++, headWord, headPos, curPos, distCur, numOfSibling));
			ret.add(hashInts(n++, headWord, curWord, curPos, distCur, numOfSibling));
			ret.add(hashInts(n++, headPos, curWord, curPos, distCur, numOfSibling));
			ret.add(hashInts(n++, headWord, curWord, distCur, numOfSibling));
			ret.add(hashInts(n++, headPos, curPos, distCur, numOfSibling));
			// POS+2+5
			ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos, distCurPrev, numOfSibling)); // +
			ret.add(hashInts(n++, prevWord, prevPos, curWord, distCurPrev, numOfSibling)); // +
			ret.add(hashInts(n++, prevWord, prevPos, curPos, distCurPrev, numOfSibling));
			ret.add(hashInts(n++, prevWord, curWord, curPos, distCurPrev, numOfSibling));
			ret.add(hashInts(n++, prevPos, curWord, curPos, distCurPrev, numOfSibling));
			ret.add(hashInts(n++, prevWord, curWord, distCurPrev, numOfSibling));
			ret.add(hashInts(n++, prevPos, curPos, distCurPrev, numOfSibling));
			// POS+2+6
			ret.add(hashInts(n++, headWord, headPos, curWord, curPos, order, numOfSibling));
			ret.add(hashInts(n++, headWord, headPos, curWord, order, numOfSibling));
			ret.add(hashInts(n++, headWord, headPos, curPos, order, numOfSibling));
			ret.add(hashInts(n++, headWord, curWord, curPos, order, numOfSibling));
			ret.add(hashInts(n++, headPos, curWord, curPos, order, numOfSibling));
			ret.add(hashInts(n++, headWord, curWord, order, numOfSibling));
			ret.add(hashInts(n++, headPos, curPos, order, numOfSibling));
			// POS+2+7
			ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos, order, numOfSibling));
			ret.add(hashInts(n++, prevWord, prevPos, curWord, order, numOfSibling));
			ret.add(hashInts(n++, prevWord, prevPos, curPos, order, numOfSibling));
			ret.add(hashInts(n++, prevWord, curWord, curPos, order, numOfSibling));
			ret.add(hashInts(n++, prevPos, curWord, curPos, order, numOfSibling));
			ret.add(hashInts(n++, prevWord, curWord, order, numOfSibling));
			ret.add(hashInts(n++, prevPos, curPos, order, numOfSibling));
			// POS+2+3+4
			ret.add(hashInts(n++, headWord, headPos, prevWord, prevPos, curWord, curPos, order, numOfSibling));
			ret.add(hashInts(n++, headWord, prevWord, curWord, order, numOfSibling));
			ret.add(hashInts(n++, headWord, prevWord, curPos, order, numOfSibling));
			ret.add(hashInts(n++, headWord, prevPos, curWord, order, numOfSibling));
			ret.add(hashInts(n++, headWord, prevPos, curPos, order, numOfSibling));
			ret.add(hashInts(n++, headPos, prevWord, curWord, order, numOfSibling));
			ret.add(hashInts(n++, headPos, prevWord, curPos, order, numOfSibling));
			ret.add(hashInts(n++, headPos, prevPos, curWord, order, numOfSibling));
			ret.add(hashInts(n++, headPos, prevPos, curPos, order, numOfSibling));
			// POS path
			PredicateArgumentAdjunctDAG tree = sent.getSyntaxTree();
			if (usePathFeat) {
				if (tree != null && !tree.isEmpty() && cur <= sent.numOfWords()) {
					List<Integer> curToRoot = new ArrayList<Integer>(), headToRoot = new ArrayList<Integer>();
					int t = cur;
					PredicateArgumentAdjunctDAG.ArcInfo parentArc;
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
					while (leastCommonAncestor <= curToRoot.size() && leastCommonAncestor <= headToRoot.size()
					        && curToRoot.get(curToRoot.size() - leastCommonAncestor).equals(headToRoot.get(headToRoot.size()
					                - leastCommonAncestor))) {
						leastCommonAncestor++;
					}
					int pathPoss = n++;
					int pathP = n++;
					for (int i = 0; i <= curToRoot.size() - leastCommonAncestor; i++) {
						int pos = sent.getKthPosIndex(curToRoot.get(i));
						int p = sent.getKthPos(curToRoot.get(i)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathP = 31 * pathP + p;
					}
					pathPoss = -pathPoss;
					pathP = -pathP;
					if (leastCommonAncestor > 1) {
						int pos = sent.getKthPosIndex(curToRoot.get(curToRoot.size() - leastCommonAncestor + 1));
						int p = sent.getKthPos(curToRoot.get(curToRoot.size() - leastCommonAncestor + 1)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathPoss = 31 * pathPoss + SentenceForDAGParsing.posIndexer.size();
						pathP = 31 * pathP + p;
						pathP = 31 * pathP + (Byte.MAX_VALUE - Byte.MIN_VALUE);
					}
					for (int i = headToRoot.size() - leastCommonAncestor; i >= 0; i--) {
						int pos = sent.getKthPosIndex(headToRoot.get(i));
						int p = sent.getKthPos(headToRoot.get(i)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathP = 31 * pathP + p;
					}
					// These path templates conjoin numOfSibling on top of the seeded path hashes.
					ret.add(hashInts(pathPoss, numOfSibling));
					ret.add(hashInts(pathP, numOfSibling));
					ret.add(hashInts(pathPoss, distCur, numOfSibling));
					ret.add(hashInts(pathP, distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headWord, headPos, curWord, curPos, distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headWord, headPos, curWord, distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headWord, headPos, curPos, distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headWord, curWord, curPos, distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headPos, curWord, curPos, distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headWord, curWord, distCur, numOfSibling));
					ret.add(hashInts(n++, pathPoss, headPos, curPos, distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headWord, headPos, curWord, curPos, distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headWord, headPos, curWord, distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headWord, headPos, curPos, distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headWord, curWord, curPos, distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headPos, curWord, curPos, distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headWord, curWord, distCur, numOfSibling));
					ret.add(hashInts(n++, pathP, headPos, curPos, distCur, numOfSibling));
				}
				return ret;
			}
			return ret;
		}

		/**
		 * Scores the sibling features of the arc from the head to cur, given the
		 * previous sibling and the number of siblings, using the given model parameters.
		 */
		@Deprecated
		public double scoreSiblings(int headWordIndex, int numOfSibling, int prev, int cur, SentenceForDAGParsing sent,
				float[] param) {
			return score(siblingFeats(headWordIndex, numOfSibling, prev, cur, sent), param);
		}

		/**
		 * Scorer used by scoreFeats: scores the four-argument siblingFeats with the inherited
		 * score and the given weights.
		 */
		public double scoreSiblings(int headWordIndex, int prev, int cur, SentenceForDAGParsing sent, float[] param) {
			return score(siblingFeats(headWordIndex, prev, cur, sent), param);
		}
	}

	/**
	 * scoreFeats casts featureExtractor back to this inner class, so scoring needs an instance of
	 * it here.
	 */
	public PredicateCentricDecoder() {
		featureExtractor = new FeatureExtractor();
	}

	/**
	 * Same as the default constructor, also storing maxSib in the inherited _maxSibling.
	 */
	public PredicateCentricDecoder(int maxSib) {
		featureExtractor = new FeatureExtractor();
		_maxSibling = maxSib;
	}

	/**
	 * Per POS index, the largest number of out arcs any gold head with that POS had in training;
	 * Integer.MAX_VALUE everywhere when pruning is off. While null, decoding allows up to sentLen
	 * arguments.
	 */
	int[] maxPosArg;
	/**
	 * [headPos][argPos] is true when a gold arc joined such a pair in training, or everywhere when
	 * pruning is off; while null, scoreFeats prunes nothing.
	 */
	boolean[][] posArcFilter;

	/**
	 * Filled by scoreFeats for curSent and read by decodeAfterScoring; [i][j][k] is head i's step
	 * from prev j to cur k+1, so k = sentLen is the end marker. Cells with k < j stay 0 and are
	 * never read, pruned cells hold negative infinity, and the table is not serialized with the
	 * decoder.
	 */
	transient double[][][] scores;

	@Override
	public void train(List<SentenceForDAGParsing> trainset, List<SentenceForDAGParsing> devset) {
		// Both tables are sized from the POS indexer as it stands when train is called.
		maxPosArg = new int[SentenceForDAGParsing.posIndexer.size()];
		posArcFilter = new boolean[SentenceForDAGParsing.posIndexer.size()][SentenceForDAGParsing.posIndexer.size()];
		if (prune) {
			for (SentenceForDAGParsing s : trainset) {
				PredicateArgumentAdjunctDAG dag = s.getGoldDAG();
				for (int i = 0; i <= s.numOfWords(); i++) {
					int posi = s.getKthPosIndex(i);
					List<PredicateArgumentAdjunctDAG.ArcInfo> arcs = dag.getAdjacencyLists()[i].getOutArcs();
					// Counts every out arc of the word, so maxPosArg is the per-POS maximum over
					// all gold heads, index 0 included.
					int numOfArg = arcs.size();
					if (maxPosArg[posi] < numOfArg)
						maxPosArg[posi] = numOfArg;
					for (PredicateArgumentAdjunctDAG.ArcInfo arc : arcs) {
						int posj = s.getKthPosIndex(arc.index);
						posArcFilter[posi][posj] = true;
					}
				}
			}
		} else {
			// Without pruning, counts are unlimited and every pair is allowed; decodeAfterScoring
			// still caps the count at sentLen.
			Arrays.fill(maxPosArg, Integer.MAX_VALUE);
			for (int i = 0; i < posArcFilter.length; i++)
				for (int j = 0; j < posArcFilter[i].length; j++)
					posArcFilter[i][j] = true;
		}
		System.out.println(Arrays.toString(maxPosArg));
		for (int i = 0; i < posArcFilter.length; i++) {
			System.out.println(Arrays.toString(posArcFilter[i]));
		}
		super.train(trainset, devset);
	}

	@Override
	public SentenceForDAGParsing toDAGSentence(SentenceForDAGParsing sent, int[][] variable) {
		int sentLen = sent.numOfWords();
		PredicateArgumentAdjunctDAG sys = new PredicateArgumentAdjunctDAG(sentLen);
		for (int i = 0; i <= sentLen; i++) {
			for (int j = 0; j <= sentLen; j++) {
				if (variable[i][j] == 1) {
					sys.addArc(i, j, "X");
				}
			}
		}
		sent.setPredictedDAG(sys);
		return sent;
	}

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

	@Override
	public int[][] decodeAfterScoring(double[][] additionalWeight) {
		// curSent is the inherited current sentence that scoreFeats also reads, so both calls must
		// see the same sentence.
		SentenceForDAGParsing sent = curSent;
		double totalScore = 0;
		int sentLen = sent.numOfWords();
		int[][] variable = new int[sentLen + 1][sentLen + 1];
		for (int i = 0; i <= sentLen; i++) {
			// Works on a copy so that weights from one call don't pile up in scores; step (j, k)
			// lands on argument k+1, and k = sentLen, the end marker, gets no weight.
			double[][] scoresi = new double[sentLen + 1][];
			for (int j = 0; j <= sentLen; j++) {
				scoresi[j] = Arrays.copyOf(scores[i][j], sentLen + 1);
				for (int k = j; k < sentLen; k++)
					scoresi[j][k] += additionalWeight[i][k + 1];
			}
			int posi = sent.getKthPosIndex(i);
			// A head can take at most sentLen arguments (the root: every word), and fewer if training
			// saw fewer for its POS. A POS whose count stayed 0 only allows the empty chain.
			int maxNumOfArg = sentLen;
			if (maxPosArg != null) {
				maxNumOfArg = Math.min(maxNumOfArg, maxPosArg[posi]);
			}
			// table[j][k] is the best score of a chain from 0 through j arguments, all at most k,
			// plus the step into k+1; table[0][k] is the single step from 0 to k+1, and
			// table[j][sentLen] is a complete chain of j arguments ending at the marker.
			double[][] table = new double[maxNumOfArg + 1][sentLen + 1];
			int[][] bp = new int[maxNumOfArg + 1][sentLen + 1];
			for (int k = 0; k < sentLen + 1; k++)
				table[0][k] = scoresi[0][k];
			for (int j = 1; j <= maxNumOfArg; j++)
				for (int k = j; k < sentLen + 1; k++) {
					double max = Double.NEGATIVE_INFINITY;
					// l + 1 is the j-th argument; l starts at j - 1 because j increasing arguments
					// from 1 upward put the last one at j or later. The >= keeps bp set even when
					// every candidate is negative infinity from pruning, and on ties it keeps the
					// largest l.
					for (int l = j - 1; l < k; l++) {
						double s = table[j - 1][l] + scoresi[l + 1][k];
						if (s >= max) {
							max = s;
							bp[j][k] = l;
						}
					}
					table[j][k] = max;
				}
			// Picks the argument count with the best complete chain, ties going to more arguments;
			// the step from 0 straight to the end is never pruned, so j = 0 always qualifies and
			// nArg ends at 0 or more.
			double maxScore = Double.NEGATIVE_INFINITY;
			int nArg = -1;
			for (int j = 0; j <= maxNumOfArg; j++) {
				if (table[j][sentLen] >= maxScore) {
					nArg = j;
					maxScore = table[j][sentLen];
				}
			}
			// With sentLen 5 and nArg 2, bp[2][5] = 3 marks argument 4, then bp[1][3] = 1 marks
			// argument 2, giving the chain 0, 2, 4, 6; with nArg 0 nothing is marked.
			int last = bp[nArg][sentLen];
			if (nArg != 0) {
				variable[i][last + 1] = 1;
				for (int j = nArg - 1; j > 0; j--) {
					last = bp[j][last];
					variable[i][last + 1] = 1;
				}
			}
			totalScore += maxScore;
		}
		return variable;
	}

	@Override
	public void scoreFeats(float[] param) {
		SentenceForDAGParsing sent = curSent;
		FeatureExtractor fe = (FeatureExtractor) featureExtractor;
		int sentLen = sent.numOfWords();
		// The third index is cur - 1, because cur runs up to the end marker sentLen+1.
		scores = new double[sentLen + 1][sentLen + 1][sentLen + 1]; // [head][prev][cur]
		for (int i = 0; i <= sentLen; i++) {
			int posi = sent.getKthPosIndex(i);
			final double[][] scoresi = scores[i];
			ExecutorService es = Executors.newFixedThreadPool(threadNum);
			ExecutorCompletionService<Double> group = new ExecutorCompletionService<Double>(es);
			Future<?>[][] results = new Future<?>[sentLen + 1][sentLen + 1];
			for (int j = 0; j <= sentLen; j++) {
				for (int k = j; k <= sentLen; k++) {
					// A step is pruned only when both ends are real words and prev j or cur k+1
					// has a POS never seen as an argument of this head's POS; steps from the start
					// or to the end marker are always scored, which keeps the empty chain open to
					// the decoder.
					if (posArcFilter != null && j != 0 && k != sentLen) {
						int posj = sent.getKthPosIndex(j);
						int posk = sent.getKthPosIndex(k + 1);
						if (!posArcFilter[posi][posj] || !posArcFilter[posi][posk]) {
							continue;
						}
					}
					// Effectively final copies for the anonymous Callable; fk + 1 turns the column
					// into the cur position.
					final int fi = i;
					final int fj = j;
					final int fk = k;
					results[j][k] = group.submit(new Callable<Double>() {
						public Double call() {
							return fe.scoreSiblings(fi, fj, fk + 1, sent, param);
						}
					});
				}
			}
			// shutdown refuses new tasks but lets queued ones finish; each get below blocks until
			// its result is ready.
			es.shutdown();
			// wait for all threads to be done
			for (int j = 0; j <= sentLen; j++) {
				for (int k = j; k <= sentLen; k++) {
					// Skipped tasks leave a null future; negative infinity keeps the step out of
					// any chain the dynamic program chooses.
					if (results[j][k] == null) {
						// pruned
						scoresi[j][k] = Double.NEGATIVE_INFINITY;
						continue;
					}
					// A failing or interrupted task aborts scoring of the whole sentence with an
					// unchecked exception.
					try {
						scoresi[j][k] = (Double) results[j][k].get();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					} catch (ExecutionException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
}
