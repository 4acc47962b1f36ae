/*
 * Decodes predicate–argument DAGs one argument word at a time: for each word it picks an
 * increasing chain of predicate positions, root 0 included, by dynamic programming over scores of
 * consecutive predicate pairs. scoreFeats fills the transient scores table for curSent in parallel
 * by calling FeatureExtractor.parentFeats for every (previous predicate, current predicate) pair
 * of each argument. decodeAfterScoring then adds the per-arc additionalWeight and runs the chain
 * search, so scoreFeats must run first for the same sentence. train, when prune is set, gathers
 * from the gold training DAGs the per-POS maximum number of predicates and the allowed
 * predicate-POS/argument-POS pairs, which limit both steps, and then hands over to the base
 * training; toVariable and toDAGSentence convert between DAGs and 0/1 matrices indexed
 * [predicate][argument].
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

/**
 * Each argument's incoming arcs are modelled as a sequence of predicates scored as a sum of pair
 * factors (prev, cur), with -1 as the start and sentLen + 1 as the end of the sequence; in
 * decoding the sequence is strictly increasing.
 */
public class ArgumentCentricDecoder extends AbstractDecoder
{
	private static final long serialVersionUID = -2734022815604927545L;
	/**
	 * Indexed by the POS index of an argument: with prune, the largest number of incoming arcs any
	 * gold training word with that POS had; otherwise Integer.MAX_VALUE for every POS.
	 * decodeAfterScoring caps the chain length with it unguarded, so train must have run before
	 * decoding.
	 */
	int[] maxPosPred;
	/**
	 * posArcFilter[predicatePos][argumentPos] is true when some gold training arc joined words
	 * with those POS, or everywhere when prune is off; scoreFeats sets inner pairs that fail it to
	 * minus infinity and skips the check while the field is null.
	 */
	boolean[][] posArcFilter;
	/**
	 * scores[i - 1][j][k] holds the factor score for argument i with previous predicate j - 1 (row
	 * 0 means none) and current predicate k (k = sentLen + 1 ends the chain); only k >= j is
	 * filled. It is rebuilt per sentence by scoreFeats and, being transient, is skipped by Java
	 * serialization.
	 */
	transient double[][][] scores;
	
	public ArgumentCentricDecoder()
	{
		// scoreFeats casts featureExtractor back to this inner type, so the field must keep an
		// instance of it.
		featureExtractor = new FeatureExtractor();
	}
	
	/**
	 * Turns one (argument, previous predicate, current predicate) factor into hashed feature ids,
	 * and a whole gold or predicted structure into the bag of all its factors.
	 */
	class FeatureExtractor extends AbstractDecoder.FeatureExtractor
	{
		private static final long serialVersionUID = 508661441088211477L;

		@Override
		List<Integer> extract(SentenceForDAGParsing sent, boolean predicted)
		{
			List<Integer> ret = new ArrayList<Integer>();
			int sentLen = sent.numOfWords();
			PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
			// predicted selects the DAG written by toDAGSentence instead of the gold one, so the
			// same factors can be collected for both.
			if (predicted)
				dag = sent.getPredictedDAG();
			for (int i = 1; i <= sentLen; i++)
			{
				// Each word i is an argument; its in-arcs, in list order, form the predicate
				// chain, and the features of neighbouring pairs are concatenated.
				List<PredicateArgumentAdjunctDAG.ArcInfo> inArcs = dag.getAdjacencyLists()[i].getInArcs();
				if (!inArcs.isEmpty())
				{
					// -1 opens the chain, so the first predicate is scored with no previous one,
					// matching row 0 of scores.
					ret.addAll(parentFeats(i, -1, inArcs.get(0).index, sent));
					for (int j = 1; j < inArcs.size(); j++)
					{
						ret.addAll(parentFeats(i, inArcs.get(j - 1).index, inArcs.get(j).index, sent));
					}
					// sentLen + 1 closes the chain after the last predicate; for in-arcs from 0
					// and 3 in a 5-word sentence the factors are (-1, 0), (0, 3) and (3, 6).
					ret.addAll(parentFeats(i, inArcs.get(inArcs.size() - 1).index, sentLen + 1, sent));
				}
				else
				{
					// A word with no predicates still gets the single factor (-1, sentLen + 1),
					// the same empty chain decodeAfterScoring can choose.
					ret.addAll(parentFeats(i, -1, sentLen + 1, sent));
				}
			}
			return ret;
		}
		
		/**
		 * Get features for an argument taking cur as the predicate that follows prev
		 * @param argument : Position of the argument
		 * @param prev : Previous predicate of the argument, -1 if there is none
		 * @param cur : Current predicate of the argument, sentLen + 1 marks the end
		 * @param sent
		 * @return
		 */
		public List<Integer> parentFeats(int argument, int prev, int cur, SentenceForDAGParsing sent)
		{
			List<Integer> ret = new ArrayList<Integer>();
			// n starts at 1024 and rises by one for each template, so each template hashes in its
			// own id and equal value tuples from different templates give different features;
			// inserting or reordering a template changes the ids of all later ones.
			int n = 1 << 10;
			// prev may be -1 and cur may be sentLen + 1, so the neighbour lookups below ask for
			// positions from -2 to sentLen + 2; getKthWordIndex and getKthPosIndex must accept
			// that range.
			int argumentWord = sent.getKthWordIndex(argument);
			int argumentPos = sent.getKthPosIndex(argument);
			int preArgumentWord = sent.getKthWordIndex(argument - 1);	//word at the left of argument
			int postArgumentWord = sent.getKthWordIndex(argument + 1);	//word at the right of argument
			int preArgumentPos = sent.getKthPosIndex(argument - 1);
			int postArgumentPos = sent.getKthPosIndex(argument + 1);
			int curWord = sent.getKthWordIndex(cur);
			int curPos = sent.getKthPosIndex(cur);
			int preCurWord = sent.getKthWordIndex(cur -  1);
			int postCurWord = sent.getKthWordIndex(cur + 1);
			int preCurPos = sent.getKthPosIndex(cur -  1);
			int postCurPos = sent.getKthPosIndex(cur + 1);
			int prevWord = sent.getKthWordIndex(prev);
			int prevPos = sent.getKthPosIndex(prev);
			int prePrevWord = sent.getKthWordIndex(prev -  1);
			int postPrevWord = sent.getKthWordIndex(prev + 1);
			int prePrevPos = sent.getKthPosIndex(prev -  1);
			int postPrevPos = sent.getKthPosIndex(prev + 1);
			int distCur = distMap(argument - cur);	//distance between argument and cur
			int distCurPrev = distMap(cur - prev);
			// order is 1 when distCur is positive, otherwise 2 when distPrev is negative,
			// otherwise 3, splitting the cases by the signs of the two mapped offsets.
			int distPrev = distMap(argument - prev);
			//relative order of argument, prev and cur
			int order = distCur > 0 ? 1 : distPrev < 0 ? 2 : 3;
			/********************General features************************/
			ret.add(hashInts(n++, argumentWord, distCur));
			// Single-position templates: word, POS or both of the argument, cur or prev, joined
			// with either a distance or order; prev is always paired with distCurPrev, the gap
			// between the two predicates, not with its offset to the argument.
			ret.add(hashInts(n++, argumentPos, distCur));
			ret.add(hashInts(n++, argumentWord, argumentPos, distCur));
			ret.add(hashInts(n++, curWord, distCur));
			ret.add(hashInts(n++, curPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, distCur));
			ret.add(hashInts(n++, prevWord, distCurPrev));
			ret.add(hashInts(n++, prevPos, distCurPrev));
			ret.add(hashInts(n++, prevWord, prevPos, distCurPrev));

			ret.add(hashInts(n++, argumentWord, order));
			ret.add(hashInts(n++, argumentPos, order));
			ret.add(hashInts(n++, argumentWord, argumentPos, order));
			ret.add(hashInts(n++, curWord, order));
			ret.add(hashInts(n++, curPos, order));
			ret.add(hashInts(n++, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, order));
			ret.add(hashInts(n++, prevPos, order));
			ret.add(hashInts(n++, prevWord, prevPos, order));
			
			// The same pattern applied to the left neighbour of each position; the blocks after it
			// use the right neighbours, then both again with order.
			ret.add(hashInts(n++, preArgumentWord, distCur));
			ret.add(hashInts(n++, preArgumentPos, distCur));
			ret.add(hashInts(n++, preArgumentWord, preArgumentPos, distCur));
			ret.add(hashInts(n++, preCurWord, distCur));
			ret.add(hashInts(n++, preCurPos, distCur));
			ret.add(hashInts(n++, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, prePrevWord, distCurPrev));
			ret.add(hashInts(n++, prePrevPos, distCurPrev));
			ret.add(hashInts(n++, prePrevWord, prePrevPos, distCurPrev));
			
			ret.add(hashInts(n++, postArgumentWord, distCur));
			ret.add(hashInts(n++, postArgumentPos, distCur));
			ret.add(hashInts(n++, postArgumentWord, postArgumentPos, distCur));
			ret.add(hashInts(n++, postCurWord, distCur));
			ret.add(hashInts(n++, postCurPos, distCur));
			ret.add(hashInts(n++, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, postPrevWord, distCurPrev));
			ret.add(hashInts(n++, postPrevPos, distCurPrev));
			ret.add(hashInts(n++, postPrevWord, postPrevPos, distCurPrev));
			
			ret.add(hashInts(n++, preArgumentWord, order));
			ret.add(hashInts(n++, preArgumentPos, order));
			ret.add(hashInts(n++, preArgumentWord, preArgumentPos, order));
			ret.add(hashInts(n++, preCurWord, order));
			ret.add(hashInts(n++, preCurPos, order));
			ret.add(hashInts(n++, preCurWord, preCurPos, order));
			ret.add(hashInts(n++, prePrevWord, order));
			ret.add(hashInts(n++, prePrevPos, order));
			ret.add(hashInts(n++, prePrevWord, prePrevPos, order));
			
			ret.add(hashInts(n++, postArgumentWord, order));
			ret.add(hashInts(n++, postArgumentPos, order));
			ret.add(hashInts(n++, postArgumentWord, postArgumentPos, order));
			ret.add(hashInts(n++, postCurWord, order));
			ret.add(hashInts(n++, postCurPos, order));
			ret.add(hashInts(n++, postCurWord, postCurPos, order));
			ret.add(hashInts(n++, postPrevWord, order));
			ret.add(hashInts(n++, postPrevPos, order));
			ret.add(hashInts(n++, postPrevWord, postPrevPos, order));
			
			/************************Factorized features***********************/
			ret.add(hashInts(n++, argumentWord, argumentPos, curWord, curPos, distCur));
			// Argument with cur and prev with cur, over the subsets of their words and POS, first
			// with a distance and then, in the next block, with order.
			ret.add(hashInts(n++, argumentWord, argumentPos, curWord, distCur));
			ret.add(hashInts(n++, argumentWord, argumentPos, curPos, distCur));
			ret.add(hashInts(n++, argumentWord, curWord, curPos, distCur));
			ret.add(hashInts(n++, argumentPos, curWord, curPos, distCur));
			ret.add(hashInts(n++, argumentWord, curWord, distCur));
			ret.add(hashInts(n++, argumentPos, curPos, distCur));
			ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos, distCurPrev));
			ret.add(hashInts(n++, prevWord, prevPos, curWord, distCurPrev));
			ret.add(hashInts(n++, prevWord, prevPos, curPos, distCurPrev));
			ret.add(hashInts(n++, prevWord, curWord, curPos, distCurPrev));
			ret.add(hashInts(n++, prevPos, curWord, curPos, distCurPrev));
			ret.add(hashInts(n++, prevWord, curWord, distCurPrev));
			ret.add(hashInts(n++, prevPos, curPos, distCurPrev));
			
			ret.add(hashInts(n++, argumentWord, argumentPos, curWord, curPos,order));
			ret.add(hashInts(n++, argumentWord, argumentPos, curWord, order));
			ret.add(hashInts(n++, argumentWord, argumentPos, curPos, order));
			ret.add(hashInts(n++, argumentWord, curWord, curPos, order));
			ret.add(hashInts(n++, argumentPos, curWord, curPos, order));
			ret.add(hashInts(n++, argumentWord, curWord, order));
			ret.add(hashInts(n++, argumentPos, curPos, order));
			ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos,order));
			ret.add(hashInts(n++, prevWord, prevPos, curWord, order));
			ret.add(hashInts(n++, prevWord, prevPos, curPos, order));
			ret.add(hashInts(n++, prevWord, curWord, curPos, order));
			ret.add(hashInts(n++, prevPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, curWord, order));
			ret.add(hashInts(n++, prevPos, curPos, order));

			// The argument with its own neighbour; in this block a neighbour's word only ever
			// appears together with its POS.
			ret.add(hashInts(n++, argumentWord, argumentPos, preArgumentWord, preArgumentPos, distCur));
			ret.add(hashInts(n++, argumentWord, argumentPos, preArgumentPos, distCur));
			ret.add(hashInts(n++, argumentPos, preArgumentWord, preArgumentPos, distCur));
			ret.add(hashInts(n++, argumentPos, preArgumentPos, distCur));
			
			ret.add(hashInts(n++, argumentWord, argumentPos, postArgumentWord, postArgumentPos, distCur));
			ret.add(hashInts(n++, argumentWord, argumentPos, postArgumentPos, distCur));
			ret.add(hashInts(n++, argumentPos, postArgumentWord, postArgumentPos, distCur));
			ret.add(hashInts(n++, argumentPos, postArgumentPos, distCur));
			
			ret.add(hashInts(n++, argumentWord, argumentPos, preArgumentWord, preArgumentPos, order));
			ret.add(hashInts(n++, argumentWord, argumentPos, preArgumentPos, order));
			ret.add(hashInts(n++, argumentPos, preArgumentWord, preArgumentPos, order));
			ret.add(hashInts(n++, argumentPos, preArgumentPos, order));
			
			ret.add(hashInts(n++, argumentWord, argumentPos, postArgumentWord, postArgumentPos, order));
			ret.add(hashInts(n++, argumentWord, argumentPos, postArgumentPos, order));
			ret.add(hashInts(n++, argumentPos, postArgumentWord, postArgumentPos, order));
			ret.add(hashInts(n++, argumentPos, postArgumentPos, order));
			
			// The same four-template shape for cur with its neighbours, then cur with the
			// argument's neighbours, then the argument with cur's neighbours.
			ret.add(hashInts(n++, curWord, curPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, preCurPos, distCur));
			ret.add(hashInts(n++, curPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, curPos, preCurPos, distCur));
			
			ret.add(hashInts(n++, curWord, curPos, postCurWord, postCurPos, distCur));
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

			ret.add(hashInts(n++, curWord, curPos, preArgumentWord, preArgumentPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, preArgumentPos, distCur));
			ret.add(hashInts(n++, curPos, preArgumentWord, preArgumentPos, distCur));
			ret.add(hashInts(n++, curPos, preArgumentPos, distCur));

			ret.add(hashInts(n++, curWord, curPos, postArgumentWord, postArgumentPos, distCur));
			ret.add(hashInts(n++, curWord, curPos, postArgumentPos, distCur));
			ret.add(hashInts(n++, curPos, postArgumentWord, postArgumentPos, distCur));
			ret.add(hashInts(n++, curPos, postArgumentPos, distCur));

			ret.add(hashInts(n++, curWord, curPos, preArgumentWord, preArgumentPos, order));
			ret.add(hashInts(n++, curWord, curPos, preArgumentPos, order));
			ret.add(hashInts(n++, curPos, preArgumentWord, preArgumentPos, order));
			ret.add(hashInts(n++, curPos, preArgumentPos, order));
			
			ret.add(hashInts(n++, curWord, curPos, postArgumentWord, postArgumentPos, order));
			ret.add(hashInts(n++, curWord, curPos, postArgumentPos, order));
			ret.add(hashInts(n++, curPos, postArgumentWord, postArgumentPos, order));
			ret.add(hashInts(n++, curPos, postArgumentPos, order));

			ret.add(hashInts(n++, argumentWord, argumentPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, argumentWord, argumentPos, preCurPos, distCur));
			ret.add(hashInts(n++, argumentPos, preCurWord, preCurPos, distCur));
			ret.add(hashInts(n++, argumentPos, preCurPos, distCur));
			
			ret.add(hashInts(n++, argumentWord, argumentPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, argumentWord, argumentPos, postCurPos, distCur));
			ret.add(hashInts(n++, argumentPos, postCurWord, postCurPos, distCur));
			ret.add(hashInts(n++, argumentPos, postCurPos, distCur));

			ret.add(hashInts(n++, argumentWord, argumentPos, preCurWord, preCurPos, order));
			ret.add(hashInts(n++, argumentWord, argumentPos, preCurPos, order));
			ret.add(hashInts(n++, argumentPos, preCurWord, preCurPos, order));
			ret.add(hashInts(n++, argumentPos, preCurPos, order));
			
			ret.add(hashInts(n++, argumentWord, argumentPos, postCurWord, postCurPos, order));
			ret.add(hashInts(n++, argumentWord, argumentPos, postCurPos, order));
			ret.add(hashInts(n++, argumentPos, postCurWord, postCurPos, order));
			ret.add(hashInts(n++, argumentPos, postCurPos, order));

			// Three-position templates with order: one tuple with words and POS of all three, then
			// the eight word-or-POS choices for three items; the following blocks reuse this shape
			// with a neighbour of cur, of the argument or of prev in the middle.
			ret.add(hashInts(n++, argumentWord, argumentPos, prevWord, prevPos, curWord, curPos, order));
			ret.add(hashInts(n++, argumentWord, prevWord, curWord, order));
			ret.add(hashInts(n++, argumentWord, prevWord, curPos, order));
			ret.add(hashInts(n++, argumentWord, prevPos, curWord, order));
			ret.add(hashInts(n++, argumentWord, prevPos, curPos, order));
			ret.add(hashInts(n++, argumentPos, prevWord, curWord, order));
			ret.add(hashInts(n++, argumentPos, prevWord, curPos, order));
			ret.add(hashInts(n++, argumentPos, prevPos, curWord, order));
			ret.add(hashInts(n++, argumentPos, prevPos, curPos, order));

			ret.add(hashInts(n++, argumentWord, argumentPos, preCurWord, preCurPos, curWord, curPos, order));
			ret.add(hashInts(n++, argumentWord, preCurWord, curWord, order));
			ret.add(hashInts(n++, argumentWord, preCurWord, curPos, order));
			ret.add(hashInts(n++, argumentWord, preCurPos, curWord, order));
			ret.add(hashInts(n++, argumentWord, preCurPos, curPos, order));
			ret.add(hashInts(n++, argumentPos, preCurWord, curWord, order));
			ret.add(hashInts(n++, argumentPos, preCurWord, curPos, order));
			ret.add(hashInts(n++, argumentPos, preCurPos, curWord, order));
			ret.add(hashInts(n++, argumentPos, preCurPos, curPos, order));

			ret.add(hashInts(n++, argumentWord, argumentPos, postCurWord, postCurPos, curWord, curPos, order));
			ret.add(hashInts(n++, argumentWord, postCurWord, curWord, order));
			ret.add(hashInts(n++, argumentWord, postCurWord, curPos, order));
			ret.add(hashInts(n++, argumentWord, postCurPos, curWord, order));
			ret.add(hashInts(n++, argumentWord, postCurPos, curPos, order));
			ret.add(hashInts(n++, argumentPos, postCurWord, curWord, order));
			ret.add(hashInts(n++, argumentPos, postCurWord, curPos, order));
			ret.add(hashInts(n++, argumentPos, postCurPos, curWord, order));
			ret.add(hashInts(n++, argumentPos, postCurPos, curPos, order));
			
			ret.add(hashInts(n++, argumentWord, argumentPos, preArgumentWord, preArgumentPos, curWord, curPos, order));
			ret.add(hashInts(n++, argumentWord, preArgumentWord, curWord, order));
			ret.add(hashInts(n++, argumentWord, preArgumentWord, curPos, order));
			ret.add(hashInts(n++, argumentWord, preArgumentPos, curWord, order));
			ret.add(hashInts(n++, argumentWord, preArgumentPos, curPos, order));
			ret.add(hashInts(n++, argumentPos, preArgumentWord, curWord, order));
			ret.add(hashInts(n++, argumentPos, preArgumentWord, curPos, order));
			ret.add(hashInts(n++, argumentPos, preArgumentPos, curWord, order));
			ret.add(hashInts(n++, argumentPos, preArgumentPos, curPos, order));
			
			ret.add(hashInts(n++, argumentWord, argumentPos, postArgumentWord, postArgumentPos, curWord, curPos, order));
			ret.add(hashInts(n++, argumentWord, postArgumentWord, curWord, order));
			ret.add(hashInts(n++, argumentWord, postArgumentWord, curPos, order));
			ret.add(hashInts(n++, argumentWord, postArgumentPos, curWord, order));
			ret.add(hashInts(n++, argumentWord, postArgumentPos, curPos, order));
			ret.add(hashInts(n++, argumentPos, postArgumentWord, curWord, order));
			ret.add(hashInts(n++, argumentPos, postArgumentWord, curPos, order));
			ret.add(hashInts(n++, argumentPos, postArgumentPos, curWord, order));
			ret.add(hashInts(n++, argumentPos, postArgumentPos, curPos, order));

			// From here prev takes the argument's place as the first item.
			ret.add(hashInts(n++, prevWord, prevPos, preCurWord, preCurPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, preCurWord, curWord, order));
			ret.add(hashInts(n++, prevWord, preCurWord, curPos, order));
			ret.add(hashInts(n++, prevWord, preCurPos, curWord, order));
			ret.add(hashInts(n++, prevWord, preCurPos, curPos, order));
			ret.add(hashInts(n++, prevPos, preCurWord, curWord, order));
			ret.add(hashInts(n++, prevPos, preCurWord, curPos, order));
			ret.add(hashInts(n++, prevPos, preCurPos, curWord, order));
			ret.add(hashInts(n++, prevPos, preCurPos, curPos, order));

			ret.add(hashInts(n++, prevWord, prevPos, postCurWord, postCurPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postCurWord, curWord, order));
			ret.add(hashInts(n++, prevWord, postCurWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postCurPos, curWord, order));
			ret.add(hashInts(n++, prevWord, postCurPos, curPos, order));
			ret.add(hashInts(n++, prevPos, postCurWord, curWord, order));
			ret.add(hashInts(n++, prevPos, postCurWord, curPos, order));
			ret.add(hashInts(n++, prevPos, postCurPos, curWord, order));
			ret.add(hashInts(n++, prevPos, postCurPos, curPos, order));

			ret.add(hashInts(n++, prevWord, prevPos, prePrevWord, prePrevPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, prePrevWord, curWord, order));
			ret.add(hashInts(n++, prevWord, prePrevWord, curPos, order));
			ret.add(hashInts(n++, prevWord, prePrevPos, curWord, order));
			ret.add(hashInts(n++, prevWord, prePrevPos, curPos, order));
			ret.add(hashInts(n++, prevPos, prePrevWord, curWord, order));
			ret.add(hashInts(n++, prevPos, prePrevWord, curPos, order));
			ret.add(hashInts(n++, prevPos, prePrevPos, curWord, order));
			ret.add(hashInts(n++, prevPos, prePrevPos, curPos, order));

			ret.add(hashInts(n++, prevWord, prevPos, postPrevWord, postPrevPos, curWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postPrevWord, curWord, order));
			ret.add(hashInts(n++, prevWord, postPrevWord, curPos, order));
			ret.add(hashInts(n++, prevWord, postPrevPos, curWord, order));
			ret.add(hashInts(n++, prevWord, postPrevPos, curPos, order));
			ret.add(hashInts(n++, prevPos, postPrevWord, curWord, order));
			ret.add(hashInts(n++, prevPos, postPrevWord, curPos, order));
			ret.add(hashInts(n++, prevPos, postPrevPos, curWord, order));
			ret.add(hashInts(n++, prevPos, postPrevPos, curPos, order));
			
			/********************Syntax Features**********************/
			PredicateArgumentAdjunctDAG tree = sent.getSyntaxTree();
			// Path features need a real predicate: the end marker sentLen + 1 has no node in the
			// tree, so factors that close the chain get none.
			if (usePathFeat&&tree != null && !tree.isEmpty() && cur <= sent.numOfWords())
			{
				List<Integer> curToRoot = new ArrayList<Integer>();
				List<Integer> dependentToRoot = new ArrayList<Integer>();
				// Climbs from cur while getOneParent returns an arc, keeping every node including
				// the last one reached; the argument's climb below works the same way.
				int t = cur;
				PredicateArgumentAdjunctDAG.ArcInfo parentArc;
				while ((parentArc = tree.getOneParent(t)) != null)
				{
					curToRoot.add(t);
					t = parentArc.index;
				}
				curToRoot.add(t);
				t = argument;
				while ((parentArc = tree.getOneParent(t)) != null)
				{
					dependentToRoot.add(t);
					t = parentArc.index;
				}
				dependentToRoot.add(t);
				
				// Counts matching nodes from the tops of both chains and stops one past the shared
				// count. Example: cur 3 with parent 2 and root 0, argument 5 with parent 2: chains
				// [3, 2, 0] and [5, 2, 0] share 0 and 2, so it stops at 3. If cur equals the
				// argument it stops one past the chain length.
				int leastCommonAncestor = 1;
				while (leastCommonAncestor <= curToRoot.size() && leastCommonAncestor <= dependentToRoot.size() 
						&& curToRoot.get(curToRoot.size() - leastCommonAncestor).equals(dependentToRoot.get(dependentToRoot.size() - leastCommonAncestor)))
				{
					leastCommonAncestor++;
				}
				// Each path hash is seeded with its own template id, so the POS-index path and the
				// first-character path start from different values.
				int pathPoss = n++;
				int pathP = n++;
				// Up leg: the unshared nodes of cur's chain from cur upward, only node 3 in the
				// example; none when cur is an ancestor of the argument.
				for (int i = 0; i <= curToRoot.size() - leastCommonAncestor; i++)
				{
					int pos = sent.getKthPosIndex(curToRoot.get(i));
					int p = sent.getKthPos(curToRoot.get(i)).charAt(0);
					pathPoss = 31 * pathPoss + pos;
					pathP = 31 * pathP + p;
				}
				// Negating between the legs marks the turn in the hash, so where the up leg ends
				// changes the value.
				pathPoss = -pathPoss;
				pathP = -pathP;
				// When the chains share a node, the lowest shared one (node 2 in the example) is
				// added, followed by a marker: posIndexer.size() is above every POS index, and 255
				// is a fixed separator for the character path. With no shared node the two legs
				// join directly.
				if (leastCommonAncestor > 1)
				{
					int pos = sent.getKthPosIndex(curToRoot.get(curToRoot.size() - leastCommonAncestor + 1));
					int p = sent.getKthPos(curToRoot.get(curToRoot.size() - leastCommonAncestor + 1)).charAt(0);
					pathPoss = 31 * pathPoss + pos;
					pathPoss = 31 * pathPoss + SentenceForDAGParsing.posIndexer.size();
					pathP = 31 * pathP + p;
					pathP = 31 * pathP + 255;
				}
				// Down leg: the argument's unshared nodes from the top down to the argument
				// itself, node 5 in the example, giving the path 3 up 2 down 5.
				for (int i = dependentToRoot.size() - leastCommonAncestor; i >= 0; i--)
				{
					int pos = sent.getKthPosIndex(dependentToRoot.get(i));
					int p = sent.getKthPos(dependentToRoot.get(i)).charAt(0);
					pathPoss = 31 * pathPoss + pos;
					pathP = 31 * pathP + p;
				}
				// The path hashes are used alone, with the distance, and with argument and cur
				// word/POS combinations; the first four calls add no new template id because the
				// hashes were seeded with one.
				ret.add(hashInts(pathPoss));
				ret.add(hashInts(pathP));
				
				ret.add(hashInts(pathPoss, distCur));
				ret.add(hashInts(pathP, distCur));
				
				ret.add(hashInts(n++, pathPoss, argumentWord, argumentPos, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathPoss, argumentWord, argumentPos, curWord, distCur));
				ret.add(hashInts(n++, pathPoss, argumentWord, argumentPos, curPos, distCur));
				ret.add(hashInts(n++, pathPoss, argumentWord, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathPoss, argumentPos, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathPoss, argumentWord, curWord, distCur));
				ret.add(hashInts(n++, pathPoss, argumentPos, curPos, distCur));

				ret.add(hashInts(n++, pathP, argumentWord, argumentPos, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathP, argumentWord, argumentPos, curWord, distCur));
				ret.add(hashInts(n++, pathP, argumentWord, argumentPos, curPos, distCur));
				ret.add(hashInts(n++, pathP, argumentWord, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathP, argumentPos, curWord, curPos, distCur));
				ret.add(hashInts(n++, pathP, argumentWord, curWord, distCur));
				ret.add(hashInts(n++, pathP, argumentPos, curPos, distCur));
			}
			// Each extra tree, when present, adds the same path features plus a third path built
			// from arc labels; this block does not check usePathFeat.
			if (sent.getMoreSyntaxTrees() != null && cur <= sent.numOfWords())
			{
				for (PredicateArgumentAdjunctDAG mtree : sent.getMoreSyntaxTrees())
				{
					List<Integer> curToRoot = new ArrayList<Integer>();
					List<Integer> dependentToRoot = new ArrayList<Integer>();
					// Each label is that of a node's arc to its parent, so every label list is one
					// shorter than its node list.
					List<String> curToRootLabels = new ArrayList<String>();
					List<String> dependentToRootLabels = new ArrayList<String>();
					int t = cur;
					PredicateArgumentAdjunctDAG.ArcInfo parentArc;
					while ((parentArc = mtree.getOneParent(t)) != null)
					{
						curToRoot.add(t);
						curToRootLabels.add(parentArc.label);
						t = parentArc.index;
					}
					curToRoot.add(t);
					t = argument;
					while ((parentArc = mtree.getOneParent(t)) != null)
					{
						dependentToRoot.add(t);
						dependentToRootLabels.add(parentArc.label);
						t = parentArc.index;
					}
					dependentToRoot.add(t);
					
					int leastCommonAncestor = 1;
					while (leastCommonAncestor <= curToRoot.size() && leastCommonAncestor <= dependentToRoot.size() 
							&& curToRoot.get(curToRoot.size() - leastCommonAncestor).equals(dependentToRoot.get(dependentToRoot.size() - leastCommonAncestor)))
					{
						leastCommonAncestor++;
					}
					// n keeps rising from tree to tree, so each extra tree gets its own template
					// ids.
					int pathPoss = n++;
					int pathP = n++;
					int pathLab = n++;
					for (int i = 0; i <= curToRoot.size() - leastCommonAncestor; i++)
					{
						int pos = sent.getKthPosIndex(curToRoot.get(i));
						int p = sent.getKthPos(curToRoot.get(i)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathP = 31 * pathP + p;
						// the top of a chain that shares no node has no parent arc, so no label
						if (i < curToRootLabels.size())
							pathLab = 31 * pathLab + Objects.hashCode(curToRootLabels.get(i));
					}
					pathPoss = -pathPoss;
					pathP = -pathP;
					pathLab = -pathLab;
					if (leastCommonAncestor > 1)
					{
						int pos = sent.getKthPosIndex(curToRoot.get(curToRoot.size() - leastCommonAncestor + 1));
						int p = sent.getKthPos(curToRoot.get(curToRoot.size() - leastCommonAncestor + 1)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathPoss = 31 * pathPoss + SentenceForDAGParsing.posIndexer.size();
						pathP = 31 * pathP + p;
						pathP = 31 * pathP + 255;
					}
					// Down leg with labels; the bound check mirrors the up leg, since with no
					// shared node the argument chain's top has no parent arc either.
					// Objects.hashCode turns a null label into 0.
					for (int i = dependentToRoot.size() - leastCommonAncestor; i >= 0; i--)
					{
						int pos = sent.getKthPosIndex(dependentToRoot.get(i));
						int p = sent.getKthPos(dependentToRoot.get(i)).charAt(0);
						pathPoss = 31 * pathPoss + pos;
						pathP = 31 * pathP + p;
						if (i < dependentToRootLabels.size())
							pathLab = 31 * pathLab + Objects.hashCode(dependentToRootLabels.get(i));
					}
					// Three path kinds, each used alone, with the distance and in seven
					// combinations with argument and cur.
					ret.add(hashInts(pathPoss));
					ret.add(hashInts(pathP));
					ret.add(hashInts(pathLab));
					
					ret.add(hashInts(pathPoss, distCur));
					ret.add(hashInts(pathP, distCur));
					ret.add(hashInts(pathLab, distCur));
					
					ret.add(hashInts(n++, pathPoss, argumentWord, argumentPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathPoss, argumentWord, argumentPos, curWord, distCur));
					ret.add(hashInts(n++, pathPoss, argumentWord, argumentPos, curPos, distCur));
					ret.add(hashInts(n++, pathPoss, argumentWord, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathPoss, argumentPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathPoss, argumentWord, curWord, distCur));
					ret.add(hashInts(n++, pathPoss, argumentPos, curPos, distCur));

					ret.add(hashInts(n++, pathP, argumentWord, argumentPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathP, argumentWord, argumentPos, curWord, distCur));
					ret.add(hashInts(n++, pathP, argumentWord, argumentPos, curPos, distCur));
					ret.add(hashInts(n++, pathP, argumentWord, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathP, argumentPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathP, argumentWord, curWord, distCur));
					ret.add(hashInts(n++, pathP, argumentPos, curPos, distCur));
					
					ret.add(hashInts(n++, pathLab, argumentWord, argumentPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathLab, argumentWord, argumentPos, curWord, distCur));
					ret.add(hashInts(n++, pathLab, argumentWord, argumentPos, curPos, distCur));
					ret.add(hashInts(n++, pathLab, argumentWord, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathLab, argumentPos, curWord, curPos, distCur));
					ret.add(hashInts(n++, pathLab, argumentWord, curWord, distCur));
					ret.add(hashInts(n++, pathLab, argumentPos, curPos, distCur));
				}
			}
			
			return ret;
		}

		/**
		 * Score of one factor: the features of (dependent, prev, cur) weighted by param through
		 * the inherited score; scoreFeats calls it from worker threads.
		 */
		public double scoreParents(int dependent, int prev, int cur, SentenceForDAGParsing sent,
				float[] param)
		{
			return score(parentFeats(dependent, prev, cur, sent), param);
		}
	}

	@Override
	public void train(List<SentenceForDAGParsing> trainset, List<SentenceForDAGParsing> devset)
	{
		// Both tables are sized by the POS indexer at this point, so every POS index used later in
		// scoring and decoding must be below its current size.
		maxPosPred = new int[SentenceForDAGParsing.posIndexer.size()];
		posArcFilter = new boolean[SentenceForDAGParsing.posIndexer.size()][SentenceForDAGParsing.posIndexer.size()];
		// With prune, only the gold training DAGs decide what is allowed: the most predicates per
		// argument POS and which predicate POS may head which argument POS.
		if (prune)
		{
			for (SentenceForDAGParsing s: trainset)
			{
				PredicateArgumentAdjunctDAG dag = s.getGoldDAG();
				for (int i = 1; i <= s.numOfWords(); i++)
				{
					int posi = s.getKthPosIndex(i);
					List<PredicateArgumentAdjunctDAG.ArcInfo> arcs = dag.getAdjacencyLists()[i].getInArcs();
					int numOfPred = arcs.size();
					if (maxPosPred[posi] < numOfPred)
						maxPosPred[posi] = numOfPred;
					for (PredicateArgumentAdjunctDAG.ArcInfo arc: arcs)
					{
						// Indexed [predicate POS][argument POS], the order in which scoreFeats
						// reads it.
						int posj = s.getKthPosIndex(arc.index);
						posArcFilter[posj][posi] = true;
					}
				}
			}
		}
		else
		{
			// Without prune nothing is limited by POS; decodeAfterScoring still caps the chain at
			// sentLen.
			Arrays.fill(maxPosPred, Integer.MAX_VALUE);
			for (int i = 0; i < posArcFilter.length; i++)
			{
				for (int j = 0; j < posArcFilter[i].length; j++)
				{
					posArcFilter[i][j] = true;
				}
			}
		}
		System.out.println(Arrays.toString(maxPosPred));
		for (int i = 0; i < posArcFilter.length; i++)
			System.out.println(Arrays.toString(posArcFilter[i]));
		// The tables are in place before the base training starts.
		super.train(trainset, devset);
	}

	@Override
	public SentenceForDAGParsing toDAGSentence(SentenceForDAGParsing sent,
			int[][] variable)
	{
		// Every 1 in variable[i][j] becomes an arc from i to j with the single label "X", so no
		// labels are predicted; the sentence passed in is changed in place and returned.
		int sentLen = sent.numOfWords();
		PredicateArgumentAdjunctDAG sys = new PredicateArgumentAdjunctDAG(sentLen);
		// Row and column 0 cover the root, so variable must be at least (sentLen + 1) square.
		for (int i = 0; i <= sentLen; i++)
		{
			for (int j = 0; j <= sentLen; j++)
			{
				if (variable[i][j] == 1)
				{
					sys.addArc(i, j, "X");
				}
			}
		}
		sent.setPredictedDAG(sys);
		return sent;
	}

	@Override
	public int[][] toVariable(SentenceForDAGParsing sent)
	{
		int sentLen = sent.numOfWords();
		// variable[pred][arg] is 1 for each gold arc, ignoring labels; a repeated pair just sets
		// the same cell again.
		int[][] variable = new int[sentLen + 1][sentLen + 1];
		PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
		for (Pair<Integer, Integer> arc: dag.toUnlabeledPairs())
		{
			variable[arc.getFirst()][arc.getSecond()] = 1;
		}
		return variable;
	}

	@Override
	public int[][] decodeAfterScoring(double[][] additionalWeight)
	{
		// Reads scores built by scoreFeats for curSent; the array sizes depend on that sentence,
		// so both calls must use the same one.
		SentenceForDAGParsing sent = curSent;
		int sentLen = sent.numOfWords();
		double totalScore = 0;
		int[][] variable = new int[sentLen + 1][sentLen + 1];
		// Each argument is decoded on its own, so the result is the union of per-argument best
		// chains with no constraint across arguments.
		for (int i = 1; i <= sentLen; i++)
		{
			int posi = sent.getKthPosIndex(i);
			double[][] scoresi = new double[sentLen + 2][];
			for (int j = 0; j < sentLen + 2; j++)
			{
				// Working on a copy leaves scores unchanged, so repeated calls with different
				// additionalWeight start from the same base.
				scoresi[j] = Arrays.copyOf(scores[i - 1][j], sentLen + 2);
				// additionalWeight[k][i] is the weight of arc k -> i; it is added to every entry
				// whose current predicate is k, whatever the previous one, so choosing k adds it
				// exactly once. The end column sentLen + 1 gets nothing.
				for (int k = j; k <= sentLen; k++)
				{
					scoresi[j][k] += additionalWeight[k][i];
				}
			}
			// The cap keeps the table small even when maxPosPred holds Integer.MAX_VALUE after
			// unpruned training: at most sentLen predicates, the root and every other word. An
			// argument POS with maxPosPred 0 allows only the empty chain, so no arc is made.
			int maxNumOfPred = Math.min(sentLen, maxPosPred[posi]);
			
			// table[j][k] is the best score of a chain with j predicates before position k
			// followed by k, where k = sentLen + 1 means the chain ends; bp[j][k] keeps the
			// position before k.
			double[][] table = new double[maxNumOfPred + 1][sentLen + 2];
			int[][] bp = new int[maxNumOfPred + 1][sentLen + 2];
			for (int k = 0; k < sentLen + 2; k++)
			{
				// With no earlier predicate, k is the first item of the chain and is scored with
				// previous -1, row 0.
				table[0][k] = scoresi[0][k];
			}
			for (int j = 1; j <= maxNumOfPred; j++)
			{
				// k starts at j and l at j - 1 because positions begin at 0, so j predicates need
				// at least positions 0 to j - 1; scoresi[l + 1][k] is the factor with previous l
				// and current k.
				for (int k = j; k < sentLen + 2; k++)
				{
					double max = Double.NEGATIVE_INFINITY;
					for (int l = j - 1; l < k; l++)
					{
						double s = table[j - 1][l] + scoresi[l + 1][k];
						// >= lets a later l win ties and also sets bp when every candidate is
						// minus infinity, so backtracking always finds an index.
						if (s >= max)
						{
							max = s;
							bp[j][k] = l;
						}
					}
					table[j][k] = max;
				}
			}
			// The chain must end at sentLen + 1; table[0][sentLen + 1] is the empty chain, which
			// the POS filter never removes. Ties go to the larger predicate count.
			double maxScore = Double.NEGATIVE_INFINITY;
			int nPredicate = -1;
			
			for (int j = 0; j <= maxNumOfPred; j++)
			{
				if (table[j][sentLen + 1] >= maxScore)
				{
					nPredicate = j;
					maxScore = table[j][sentLen + 1];
				}
			}
			// Example with sentLen 2 and chain 0, 2: table[2][3] comes from l = 2 and table[1][2]
			// from l = 0, so bp[2][3] = 2 marks arc 2 -> i and bp[1][2] = 0 marks 0 -> i. With
			// nPredicate 0 the value read here is not used.
			int last = bp[nPredicate][sentLen + 1];
			if (nPredicate != 0)
			{
				variable[last][i] = 1;
				for (int j = nPredicate - 1; j > 0; j--)
				{
					last = bp[j][last];
					variable[last][i] = 1;
				}
			}
			totalScore += maxScore;
		}
		return variable;
	}
	
	@Override
	public void scoreFeats(final float[] param)
	{
		SentenceForDAGParsing sent = curSent;
		final FeatureExtractor fe = (FeatureExtractor) featureExtractor;
		int sentLen = sent.numOfWords();
		// One (sentLen + 2)-square per argument: rows are previous predicate + 1, columns the
		// current predicate, the layout decodeAfterScoring expects.
		scores = new double[sentLen][sentLen + 2][sentLen + 2];
		for (int i = 1; i <= sentLen; i++)
		{
			int posi = sent.getKthPosIndex(i);
			final double[][] scoresi = scores[i - 1];
			// A new pool of threadNum threads is made per argument and shut down once its tasks
			// are queued; shutdown still lets queued tasks finish.
			ExecutorService es = Executors.newFixedThreadPool(threadNum);
			ExecutorCompletionService<Double> group = new ExecutorCompletionService<Double>(es);
			Future<Double>[][] results = new Future[sentLen + 2][sentLen + 2];
			for (int j = 0; j < sentLen + 2; j++)
			{
				for (int k = j; k < sentLen + 2; k++)
				{
					if (posArcFilter != null)
					{
						// The filter applies only to inner pairs: start row 0 and end column
						// sentLen + 1 are always scored, which keeps the empty chain available.
						if (j != 0 && k != sentLen + 1)
						{
							// j - 1 is the previous predicate's position, possibly the root 0.
							int posj = sent.getKthPosIndex(j - 1);
							int posk = sent.getKthPosIndex(k);
							if (!posArcFilter[posj][posi] || !posArcFilter[posk][posi])
								continue;
						}
					}
					final int fi = i;
					final int fj = j;
					final int fk = k;
					results[j][k] = group.submit(new Callable<Double>()
					{
						public Double call()
						{
							// Tasks share sent, param and fe and run concurrently; fj - 1 turns
							// the row back into the previous predicate, -1 for row 0.
							return fe.scoreParents(fi, fj - 1, fk, sent, param);
						}
					});
				}
			}
			es.shutdown();
			for (int j = 0; j < sentLen + 2; j++)
			{
				for (int k = j; k < sentLen + 2; k++)
				{
					// Filtered pairs become minus infinity, so the chain search can never pick
					// them; cells with k < j stay 0 and are never read.
					if (results[j][k] == null)
						scoresi[j][k] = Double.NEGATIVE_INFINITY;
					else
					{
						try
						{
							// get blocks until the task is done; an interrupted or failed task
							// aborts scoring with a RuntimeException.
							scoresi[j][k] = results[j][k].get();
						}
						catch (InterruptedException e)
						{
							throw new RuntimeException(e);
						}
						catch (ExecutionException e)
						{
							throw new RuntimeException(e);
						}
					}
				}
			}
		}
	}
}
