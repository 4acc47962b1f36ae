/*
 * Scores and decodes predicate-argument arcs one head at a time. Each head's dependents form a
 * left-to-right chain, scored by the number of dependents plus hashed features of each adjacent
 * pair in the chain. The inner feature extractor turns a head, an optional count and a pair of
 * positions (prev, cur) into lists of hashed feature ids, with 0 as the chain's start marker and
 * sentLen+1 as its end marker. extract applies it to the arcs of a gold or predicted DAG.
 * decodeVariable scores every possible pair on a thread pool, then runs a dynamic program over
 * chain length to pick each head's dependents independently. toVariable and toDAGSentence convert
 * between a DAG and the 0/1 matrix variable[head][dependent-1] that decoding fills.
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

public class ThirdOrderPredicateCentricDecoder extends AbstractDecoder{
	private static final long serialVersionUID = 4169854071583855254L;

	/**
	 * Features come in three families with separate template-id ranges: dependent counts from 42
	 * (ids 42 to 57), unnumbered sibling pairs from 1024, and count-conditioned sibling pairs from
	 * 65536. Within a family each template takes the next id from n++, so inserting or reordering
	 * a template changes the hashed inputs of every template after it and no longer lines up with
	 * an existing parameter vector.
	 */
	class FeatureExtractor extends AbstractDecoder.FeatureExtractor{
		private static final long serialVersionUID = -4447534434468649991L;

		@Override
		List<Integer> extract(SentenceForDAGParsing sent, boolean predicted) {
		    List<Integer> ret = new ArrayList<Integer>();
		    // Heads run over 0..sentLen, so the adjacency-list array is indexed one past the
		    // number of words.
		    int sentLen = sent.numOfWords();
		    // Gold arcs are the default; predicted selects the DAG stored by toDAGSentence.
		    PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
		    if (predicted)
		        dag = sent.getPredictedDAG();
		    for (int i = 0; i <= sentLen; ++i)
		    {
		        // Position 0 is handled as a head like any word, so arcs from the root position
		        // get the same features.
		        PredicateArgumentAdjunctDAG.PredicateArgumentAdjunctArcAdjacencyList arcs = dag.getAdjacencyLists()[i];
		        List<PredicateArgumentAdjunctDAG.ArcInfo> outArcs = arcs.getOutArcs();
		        // The count feature uses the full out-arc count, even if it exceeds the cap
		        // decodeVariable applies to the number of dependents.
		        ret.addAll(numOfSiblingFeats(i, outArcs.size(), sent));
		        if (!outArcs.isEmpty()){
		        	// Prev 0 marks the start of the chain. For a head with dependents 2 and 5 in
		        	// an 8-word sentence, the pairs are (0,2), (2,5) and (5,9).
		        	ret.addAll(siblingFeats(i, 0, outArcs.get(0).index, sent));
		        	ret.addAll(siblingFeats(i, outArcs.size(), 0, outArcs.get(0).index, sent));
		        	// Pairs are taken in the order the adjacency list holds them. The decoder only
		        	// builds chains in increasing word order, so features match decoding when that
		        	// list runs left to right.
		        	for (int j = 1; j < outArcs.size(); ++j){
			        	ret.addAll(siblingFeats(i, outArcs.get(j-1).index, outArcs.get(j).index, sent));
			        	ret.addAll(siblingFeats(i, outArcs.size(), outArcs.get(j-1).index, outArcs.get(j).index, sent));
		        	}
		        	// sentLen+1 marks the end of the chain; it lies past the last word, and path
		        	// features skip it.
		        	ret.addAll(siblingFeats(i, outArcs.get(outArcs.size()-1).index, sentLen+1, sent));
		        	ret.addAll(siblingFeats(i, outArcs.size(), outArcs.get(outArcs.size()-1).index, sentLen+1, sent));
		        }
		    }
		    
		    return ret;
		}
		
	    /**
	     * Pairs the dependent count with the head word and POS and with the word and POS of the
	     * head's left and right neighbours, giving 16 hashed features. For head 0 the lookups use
	     * position -1, and for head sentLen they use sentLen+1, so the sentence index methods are
	     * called outside the word range.
	     */
	    public List<Integer> numOfSiblingFeats(int head, int numOfSibling, SentenceForDAGParsing sent){
	        List<Integer> ret = new ArrayList<Integer>();
	        // Start of this family's id range; each add below takes the next id, so their order
	        // fixes the ids.
	        int n = 42;
	        int headWord = sent.getKthWordIndex(head);
	        int headPos  = sent.getKthPosIndex(head);
	        int preHeadWord = sent.getKthWordIndex(head-1);
	        int postHeadWord = sent.getKthWordIndex(head+1);
	        int preHeadPos = sent.getKthPosIndex(head-1);
	        int postHeadPos = sent.getKthPosIndex(head+1);
	        
	        // Single-item templates for the head, each crossed with the count.
	        ret.add(hashInts(n++, numOfSibling, headWord));
	        ret.add(hashInts(n++, numOfSibling, headPos));
	        ret.add(hashInts(n++, numOfSibling, headWord, headPos));
	        
	        ret.add(hashInts(n++, numOfSibling, preHeadWord));
	        ret.add(hashInts(n++, numOfSibling, preHeadPos));
	        ret.add(hashInts(n++, numOfSibling, preHeadWord, preHeadPos));


	        ret.add(hashInts(n++,numOfSibling, postHeadWord));
	        ret.add(hashInts(n++,numOfSibling, postHeadPos));
	        ret.add(hashInts(n++,numOfSibling, postHeadWord, postHeadPos));

	        // Head combined with its left neighbour, backed off by dropping one word.
	        ret.add(hashInts(n++,numOfSibling, headWord, headPos, preHeadWord, preHeadPos));
	        ret.add(hashInts(n++,numOfSibling, headWord, headPos, preHeadPos));
	        ret.add(hashInts(n++,numOfSibling, headPos, preHeadWord, preHeadPos));
	        ret.add(hashInts(n++, numOfSibling, headPos, preHeadPos));

	        ret.add(hashInts(n++, numOfSibling, headWord, headPos, postHeadWord, postHeadPos));
	        ret.add(hashInts(n++, numOfSibling, headWord, headPos, postHeadPos));
	        ret.add(hashInts(n++, numOfSibling, headPos, postHeadWord, postHeadPos));
	        ret.add(hashInts(n++, numOfSibling, headPos, postHeadPos));
	        return ret;
	    }
	    
	    /**
	     * Score # of siblings
	     */
	    public double scoreNumOfSibling(int head, int numOfSibling, SentenceForDAGParsing sent, float[] param){
	    	// Applies the base class scoring to the 16 count features. decodeVariable adds this
	    	// once per head and per candidate count n.
	    	return score(numOfSiblingFeats(head, numOfSibling, sent), param);
	    }
	    
	    /**
	     * Builds the features for one adjacent dependent pair of head, prev being the earlier
	     * member and cur the later, without regard to how many dependents the head has. Each
	     * template hashes its id with word and POS indices of head, prev and cur, of their
	     * neighbours at plus and minus one, and with either a signed distance or the order class.
	     * When path features are on, a syntactic path from cur to head is hashed and crossed with
	     * head and cur.
	     */
	    public List<Integer> siblingFeats(int head, int prev, int cur, SentenceForDAGParsing sent){
	        List<Integer> ret = new ArrayList<Integer>();
	        // Ids start at 1024 and rise by one per template; the numbered family starts far
	        // higher, at 65536.
	        int n = 1024;
	        int headWord = sent.getKthWordIndex(head);
	        int headPos  = sent.getKthPosIndex(head);
	        int preHeadWord = sent.getKthWordIndex(head-1);
	        int postHeadWord = sent.getKthWordIndex(head+1);
	        int preHeadPos = sent.getKthPosIndex(head-1);
	        int postHeadPos = sent.getKthPosIndex(head+1);
	        
	        int curWord = sent.getKthWordIndex(cur);
	        // prev and cur may be the markers 0 and sentLen+1, so these lookups also reach
	        // positions -1 and sentLen+2.
	        int curPos = sent.getKthPosIndex(cur);
	        int preCurWord = sent.getKthWordIndex(cur-1);
	        int postCurWord = sent.getKthWordIndex(cur+1);
	        int preCurPos = sent.getKthPosIndex(cur-1);
	        int postCurPos = sent.getKthPosIndex(cur+1);

	        int prevWord = sent.getKthWordIndex(prev);
	        int prevPos = sent.getKthPosIndex(prev);
	        int prePrevWord = sent.getKthWordIndex(prev-1);
	        int postPrevWord = sent.getKthWordIndex(prev+1);
	        int prePrevPos = sent.getKthPosIndex(prev-1);
	        int postPrevPos = sent.getKthPosIndex(prev+1);
	        // distCur is positive when cur lies left of the head, and distCurPrev is the gap
	        // within the pair; for head 3, prev 1 and cur 5 they are -2 and 4.
	        int distCur = head - cur;
	        int distCurPrev = cur - prev;
	        int distPrev = head - prev;
	        // order classes the pair by its place relative to the head: 1 when cur is left of the
	        // head, 2 when prev is already right of it, otherwise 3, which covers a pair spanning
	        // or touching the head. With head 3: prev 0, cur 2 gives 1; prev 4, cur 6 gives 2;
	        // prev 1, cur 5 gives 3.
	        int order = distCur > 0 ? 1 : (distPrev < 0?2:3);
	        
	        //order 1
	        ret.add(hashInts(n++, headWord, distCur));
	        // Head templates come as word, POS, and both together; cur and prev below follow the
	        // same triple pattern.
	        ret.add(hashInts(n++, headPos, distCur));
	        ret.add(hashInts(n++, headWord, headPos, distCur));
	        
	        ret.add(hashInts(n++, curWord, distCur));
	        ret.add(hashInts(n++, curPos, distCur));
	        ret.add(hashInts(n++, curWord, curPos, distCur));

	        // prev is measured by its gap to cur, not by its distance from the head.
	        ret.add(hashInts(n++, prevWord, distCurPrev));
	        ret.add(hashInts(n++, prevPos, distCurPrev));
	        ret.add(hashInts(n++, prevWord, prevPos, distCurPrev));
	        
	        //order2
	        ret.add(hashInts(n++, headWord, order));
	        // The same nine templates as above with order in place of distance.
	        ret.add(hashInts(n++, headPos, order));
	        ret.add(hashInts(n++, headWord, headPos, order));
	        
	        ret.add(hashInts(n++, curWord, order));
	        ret.add(hashInts(n++, curPos, order));
	        ret.add(hashInts(n++, curWord, curPos, order));
	        
	        ret.add(hashInts(n++, prevWord, order));
	        ret.add(hashInts(n++, prevPos, order));
	        ret.add(hashInts(n++, prevWord, prevPos, order));
	        
	        //order3
	        ret.add(hashInts(n++, preHeadWord, distCur ));
	        // The same triple pattern applied to the left and right neighbours of head, cur and
	        // prev, first with distances and then with order.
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
	        
	        
	        // Neighbour templates repeated with order in place of distance.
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
	        
	        
	        //combined feats
	        ret.add(hashInts(n++, headWord, headPos, curWord, curPos, distCur));
	        // Head with cur, the full pair and back-offs dropping one or two of the four word and
	        // POS values, crossed with distCur.
	        ret.add(hashInts(n++, headWord, headPos, curWord, distCur));
	        ret.add(hashInts(n++, headWord, headPos, curPos, distCur));
	        ret.add(hashInts(n++, headWord, curWord, curPos, distCur));
	        ret.add(hashInts(n++, headPos, curWord, curPos, distCur));
	        ret.add(hashInts(n++, headWord, curWord, distCur));
	        ret.add(hashInts(n++, headPos, curPos, distCur));

	        // prev with cur in the same pattern, crossed with their gap.
	        ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos, distCurPrev));
	        ret.add(hashInts(n++, prevWord, prevPos, curWord, distCurPrev));
	        ret.add(hashInts(n++, prevWord, prevPos, curPos, distCurPrev));
	        ret.add(hashInts(n++, prevWord, curWord, curPos, distCurPrev));
	        ret.add(hashInts(n++, prevPos, curWord, curPos, distCurPrev));
	        ret.add(hashInts(n++, prevWord, curWord, distCurPrev));
	        ret.add(hashInts(n++, prevPos, curPos, distCurPrev));
	        

	        // The head-cur and prev-cur pairs again, this time crossed with order.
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
	        

	        // The head's word and POS combined with each neighbour's, crossed first with distance
	        // and then with order.
	        ret.add(hashInts(n++, headWord, headPos, preHeadWord, preHeadPos, distCur));
	        ret.add(hashInts(n++, headWord, headPos, preHeadPos, distCur));
	        ret.add(hashInts(n++, headPos, preHeadWord, preHeadPos, distCur));
	        ret.add(hashInts(n++, headPos, preHeadPos, distCur));
	        ret.add(hashInts(n++, headWord, headPos, postHeadWord, postHeadPos, distCur));
	        ret.add(hashInts(n++, headWord, headPos, postHeadPos, distCur));
	        ret.add(hashInts(n++, headPos, postHeadWord, postHeadPos, distCur));
	        ret.add(hashInts(n++, headPos, postHeadPos, distCur));
	        
	        ret.add(hashInts(n++, headWord, headPos, preHeadWord, preHeadPos, order));
	        ret.add(hashInts(n++, headWord, headPos, preHeadPos, order));
	        ret.add(hashInts(n++, headPos, preHeadWord, preHeadPos, order));
	        ret.add(hashInts(n++, headPos, preHeadPos, order));
	        ret.add(hashInts(n++, headWord, headPos, postHeadWord, postHeadPos, order));
	        ret.add(hashInts(n++, headWord, headPos, postHeadPos, order));
	        ret.add(hashInts(n++, headPos, postHeadWord, postHeadPos, order));
	        ret.add(hashInts(n++, headPos, postHeadPos, order));


	        // cur combined with its own neighbours, then with the head's neighbours, each with
	        // distance and with order.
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
	        
	        ret.add(hashInts(n++, curWord, curPos, preHeadWord, preHeadPos, distCur));
	        ret.add(hashInts(n++, curWord, curPos, preHeadPos, distCur));
	        ret.add(hashInts(n++, curPos, preHeadWord, preHeadPos, distCur));
	        ret.add(hashInts(n++, curPos, preHeadPos, distCur));

	        ret.add(hashInts(n++, curWord, curPos, postHeadWord, postHeadPos, distCur));
	        ret.add(hashInts(n++, curWord, curPos, postHeadPos, distCur));
	        ret.add(hashInts(n++, curPos, postHeadWord, postHeadPos, distCur));
	        ret.add(hashInts(n++, curPos, postHeadPos, distCur));
	        
	        ret.add(hashInts(n++, curWord, curPos, preHeadWord, preHeadPos, order));
	        ret.add(hashInts(n++, curWord, curPos, preHeadPos, order));
	        ret.add(hashInts(n++, curPos, preHeadWord, preHeadPos, order));
	        ret.add(hashInts(n++, curPos, preHeadPos, order));

	        ret.add(hashInts(n++, curWord, curPos, postHeadWord, postHeadPos, order));
	        ret.add(hashInts(n++, curWord, curPos, postHeadPos, order));
	        ret.add(hashInts(n++, curPos, postHeadWord, postHeadPos, order));
	        ret.add(hashInts(n++, curPos, postHeadPos, order));


	        // Head combined with cur's neighbours in the same four-template back-off pattern.
	        ret.add(hashInts(n++, headWord, headPos, preCurWord, preCurPos, distCur));
	        ret.add(hashInts(n++, headWord, headPos, preCurPos, distCur));
	        ret.add(hashInts(n++, headPos, preCurWord, preCurPos, distCur));
	        ret.add(hashInts(n++, headPos, preCurPos, distCur));

	        ret.add(hashInts(n++, headWord, headPos, postCurWord, postCurPos, distCur));
	        ret.add(hashInts(n++, headWord, headPos, postCurPos, distCur));
	        ret.add(hashInts(n++, headPos, postCurWord, postCurPos, distCur));
	        ret.add(hashInts(n++, headPos, postCurPos, distCur));
	        
	        ret.add(hashInts(n++, headWord, headPos, preCurWord, preCurPos, order));
	        ret.add(hashInts(n++, headWord, headPos, preCurPos, order));
	        ret.add(hashInts(n++, headPos, preCurWord, preCurPos, order));
	        ret.add(hashInts(n++, headPos, preCurPos, order));

	        ret.add(hashInts(n++, headWord, headPos, postCurWord, postCurPos, order));
	        ret.add(hashInts(n++, headWord, headPos, postCurPos, order));
	        ret.add(hashInts(n++, headPos, postCurWord, postCurPos, order));
	        ret.add(hashInts(n++, headPos, postCurPos, order));


	        
	        // Triples of head, prev and cur: one full template and eight that take either word or
	        // POS from each member, all with order.
	        ret.add(hashInts(n++, headWord, headPos, prevWord, prevPos, curWord, curPos, order));
	        ret.add(hashInts(n++, headWord, prevWord, curWord, order));
	        ret.add(hashInts(n++, headWord, prevWord, curPos, order));
	        ret.add(hashInts(n++, headWord, prevPos, curWord, order));
	        ret.add(hashInts(n++, headWord, prevPos, curPos, order));
	        ret.add(hashInts(n++, headPos, prevWord, curWord, order));
	        ret.add(hashInts(n++, headPos, prevWord, curPos, order));
	        ret.add(hashInts(n++, headPos, prevPos, curWord, order));
	        ret.add(hashInts(n++, headPos, prevPos, curPos, order));
	        

	        // The same triple shape with prev replaced by a neighbour of cur, and in the later
	        // groups by a neighbour of the head.
	        ret.add(hashInts(n++, headWord, headPos, preCurWord, preCurPos, curWord, curPos, order));
	        ret.add(hashInts(n++, headWord, preCurWord, curWord, order));
	        ret.add(hashInts(n++, headWord, preCurWord, curPos, order));
	        ret.add(hashInts(n++, headWord, preCurPos, curWord, order));
	        ret.add(hashInts(n++, headWord, preCurPos, curPos, order));
	        ret.add(hashInts(n++, headPos, preCurWord, curWord, order));
	        ret.add(hashInts(n++, headPos, preCurWord, curPos, order));
	        ret.add(hashInts(n++, headPos, preCurPos, curWord, order));
	        ret.add(hashInts(n++, headPos, preCurPos, curPos, order));

	        ret.add(hashInts(n++, headWord, headPos, postCurWord, postCurPos, curWord, curPos, order));
	        ret.add(hashInts(n++, headWord, postCurWord, curWord, order));
	        ret.add(hashInts(n++, headWord, postCurWord, curPos, order));
	        ret.add(hashInts(n++, headWord, postCurPos, curWord, order));
	        ret.add(hashInts(n++, headWord, postCurPos, curPos, order));
	        ret.add(hashInts(n++, headPos, postCurWord, curWord, order));
	        ret.add(hashInts(n++, headPos, postCurWord, curPos, order));
	        ret.add(hashInts(n++, headPos, postCurPos, curWord, order));
	        ret.add(hashInts(n++, headPos, postCurPos, curPos, order));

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

	        
	        // Triples centred on prev and cur, with a neighbour of cur and then a neighbour of
	        // prev as the third member.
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

	        
	        //PathFeatures
	        PredicateArgumentAdjunctDAG tree = sent.getSyntaxTree();
	        // Path features need a non-empty syntax tree and the usePathFeat switch on. They are
	        // skipped for the end marker cur = sentLen+1.
	        if (usePathFeat && tree != null && !tree.isEmpty() && cur <= sent.numOfWords()){
	            List<Integer> curToRoot = new ArrayList<Integer>();
	            List<Integer> headToRoot = new ArrayList<Integer>();
	            PredicateArgumentAdjunctDAG.ArcInfo parentArc;
	            // Climbs from cur following one parent per step until a node has none, so
	            // curToRoot lists cur first and the top node last.
	            int t = cur;
	            while ((parentArc = tree.getOneParent(t)) != null){
	                curToRoot.add(t);
	                t = parentArc.index;
	            }
	            // The top node, which has no parent, is appended after the loop so both lists end
	            // at their top node.
	            curToRoot.add(t);
	            t = head;
	            while ((parentArc = tree.getOneParent(t)) != null){
	                headToRoot.add(t);
	                t = parentArc.index;
	            }
	            headToRoot.add(t);
	            // Counts matching nodes from the top ends of the two lists; afterwards lca is one
	            // more than the number of shared nodes.
	            int lca = 1;
	            // Example: cur 5 and head 2 both have parent 3, whose parent is 0, giving [5,3,0]
	            // and [2,3,0]. 0 and 3 match and 5 differs from 2, so lca ends at 3. If head
	            // equals cur, the lists match throughout and lca reaches size+1.
	            while (lca <= curToRoot.size() && lca <= headToRoot.size() && curToRoot.get(curToRoot.size()-lca).equals(headToRoot.get(headToRoot.size()-lca)))
	                lca++;
	            // The two path hashes start from their own template ids, so the POS-index path and
	            // the first-character path never share a seed.
	            int pathPoss = n++;
	            int pathP = n++;
	            // Hashes the cur side from cur up to the node just below the shared part, only
	            // node 5 in the example. Java int arithmetic wraps on overflow, so long paths fold
	            // into the 32-bit value.
	            for (int i = 0; i <= curToRoot.size()-lca; ++i){
	                int pos = sent.getKthPosIndex(curToRoot.get(i));
	                // pathP keeps only the first character of each POS tag, giving a coarser path.
	                int p = sent.getKthPos(curToRoot.get(i)).charAt(0);
	                pathPoss = 31 * pathPoss + pos;
	                pathP = 31 * pathP + p;
	            }
	            // Negation marks the turn from the upward half of the path to the rest.
	            pathPoss = -pathPoss;
	            pathP = -pathP;
	    	    // When the walks share a node, index size-lca+1 is the lowest shared one, node 3
	    	    // in the example. Its POS is followed by a separator, the POS indexer's size for
	    	    // pathPoss and 255 for pathP. With no shared node, the two halves join directly.
	    	    if (lca > 1)
	    	    {
	                int pos = sent.getKthPosIndex(curToRoot.get(curToRoot.size()-lca+1));
	                int p = sent.getKthPos(curToRoot.get(curToRoot.size()-lca+1)).charAt(0);
	                pathPoss = 31 * pathPoss + pos;
	                pathPoss = 31 * pathPoss + SentenceForDAGParsing.posIndexer.size();
	                pathP = 31 * pathP + p;
	                pathP = 31 * pathP + 255;
	            }
	            // Hashes the head side downward, from the node just below the shared part to the
	            // head itself. In the example that is only node 2, so the path reads 5, up to 3,
	            // down to 2.
	            for (int i = headToRoot.size() - lca; i >= 0; -- i){
	                int pos = sent.getKthPosIndex(headToRoot.get(i));
	                int p = sent.getKthPos(headToRoot.get(i)).charAt(0);
	                pathPoss = 31 * pathPoss + pos;
	                pathP = 31 * pathP + p;
	            }
	            // The first four path features take no template id of their own; the seed ids
	            // folded into pathPoss and pathP keep them apart.
	            ret.add(hashInts(pathPoss));
	            ret.add(hashInts(pathP));
	            ret.add(hashInts(pathPoss, distCur));
	            ret.add(hashInts(pathP, distCur));
	            // Each path is crossed with the seven head-cur back-off templates used earlier
	            // with distCur.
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
	        
	        return ret;
	    }
	    

	    /**
	     * Counterpart of the method above in which every template also hashes numOfSibling, so the
	     * same pair can score differently depending on how many dependents the head has. Its ids
	     * start at 65536, and it keeps the single-item, pair and head-prev-cur templates but drops
	     * the neighbour-combination groups and the other triples. The path walk and hashing are
	     * identical.
	     */
	    public List<Integer> siblingFeats(int head, int numOfSibling, int prev, int cur, SentenceForDAGParsing sent){
	        List<Integer> ret = new ArrayList<Integer>();
	        int n = 65536;
	        int headWord = sent.getKthWordIndex(head);
	        int headPos  = sent.getKthPosIndex(head);
	        int preHeadWord = sent.getKthWordIndex(head-1);
	        int postHeadWord = sent.getKthWordIndex(head+1);
	        int preHeadPos = sent.getKthPosIndex(head-1);
	        int postHeadPos = sent.getKthPosIndex(head+1);
	        
	        int curWord = sent.getKthWordIndex(cur);
	        int curPos = sent.getKthPosIndex(cur);
	        int preCurWord = sent.getKthWordIndex(cur-1);
	        int postCurWord = sent.getKthWordIndex(cur+1);
	        int preCurPos = sent.getKthPosIndex(cur-1);
	        int postCurPos = sent.getKthPosIndex(cur+1);

	        int prevWord = sent.getKthWordIndex(prev);
	        int prevPos = sent.getKthPosIndex(prev);
	        int prePrevWord = sent.getKthWordIndex(prev-1);
	        int postPrevWord = sent.getKthWordIndex(prev+1);
	        int prePrevPos = sent.getKthPosIndex(prev-1);
	        int postPrevPos = sent.getKthPosIndex(prev+1);
	        int distCur = head - cur;
	        int distCurPrev = cur - prev;
	        int distPrev = head - prev;
	        // Same order classes as in the unnumbered method: 1 when cur is left of the head, 2
	        // when prev is right of it, otherwise 3.
	        int order = distCur > 0 ? 1 : (distPrev < 0?2:3);
	        
	        //order 1
	        ret.add(hashInts(n++, headWord, distCur, numOfSibling));
	        // Each template from the unnumbered family reappears with the count as its last hashed
	        // value.
	        ret.add(hashInts(n++, headPos, distCur, numOfSibling));
	        ret.add(hashInts(n++, headWord, headPos, distCur, numOfSibling));
	        
	        ret.add(hashInts(n++, curWord, distCur, numOfSibling));
	        ret.add(hashInts(n++, curPos, distCur, numOfSibling));
	        ret.add(hashInts(n++, curWord, curPos, distCur, numOfSibling));
	        
	        ret.add(hashInts(n++, prevWord, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, prevPos, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, prevWord, prevPos, distCurPrev, numOfSibling));

	        //order2
	        ret.add(hashInts(n++, headWord, order, numOfSibling));
	        // Order-based singles, again with the count appended.
	        ret.add(hashInts(n++, headPos, order, numOfSibling));
	        ret.add(hashInts(n++, headWord, headPos, order, numOfSibling));
	        
	        ret.add(hashInts(n++, curWord, order, numOfSibling));
	        ret.add(hashInts(n++, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, curWord, curPos, order, numOfSibling));
	        

	        ret.add(hashInts(n++, prevWord, order, numOfSibling));
	        ret.add(hashInts(n++, prevPos, order, numOfSibling));
	        ret.add(hashInts(n++, prevWord, prevPos, order, numOfSibling));
	        
	        
	        //order3
	        ret.add(hashInts(n++, preHeadWord, distCur, numOfSibling));
	        ret.add(hashInts(n++, preHeadPos, distCur, numOfSibling));
	        ret.add(hashInts(n++, preHeadWord, preHeadPos, distCur, numOfSibling));
	        
	        ret.add(hashInts(n++, preCurWord, distCur, numOfSibling));
	        ret.add(hashInts(n++, preCurPos, distCur, numOfSibling));
	        ret.add(hashInts(n++, preCurWord, preCurPos, distCur, numOfSibling));

	        ret.add(hashInts(n++, prePrevWord, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, prePrevPos, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, prePrevWord, prePrevPos, distCurPrev, numOfSibling));
	        
	        ret.add(hashInts(n++, postHeadWord, distCur, numOfSibling));
	        ret.add(hashInts(n++, postHeadPos, distCur, numOfSibling));
	        ret.add(hashInts(n++, postHeadWord, postHeadPos, distCur, numOfSibling));

	        ret.add(hashInts(n++, postCurWord, distCur, numOfSibling));
	        ret.add(hashInts(n++, postCurPos, distCur, numOfSibling));
	        ret.add(hashInts(n++, postCurWord, postCurPos, distCur, numOfSibling));

	        ret.add(hashInts(n++, postPrevWord, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, postPrevPos, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, postPrevWord, postPrevPos, distCurPrev, numOfSibling));
	        
	        
	        ret.add(hashInts(n++, preHeadWord, order, numOfSibling));
	        ret.add(hashInts(n++, preHeadPos, order, numOfSibling));
	        ret.add(hashInts(n++, preHeadWord, preHeadPos, order, numOfSibling));
	                
	        ret.add(hashInts(n++, preCurWord, order, numOfSibling));
	        ret.add(hashInts(n++, preCurPos, order, numOfSibling));
	        ret.add(hashInts(n++, preCurWord, preCurPos, order, numOfSibling));

	        ret.add(hashInts(n++, prePrevWord, order, numOfSibling));
	        ret.add(hashInts(n++, prePrevPos, order, numOfSibling));
	        ret.add(hashInts(n++, prePrevWord, prePrevPos, order, numOfSibling));
	        
	        ret.add(hashInts(n++, postHeadWord, order, numOfSibling));
	        ret.add(hashInts(n++, postHeadPos, order, numOfSibling));
	        ret.add(hashInts(n++, postHeadWord, postHeadPos, order, numOfSibling));

	        ret.add(hashInts(n++, postCurWord, order, numOfSibling));
	        ret.add(hashInts(n++, postCurPos, order, numOfSibling));
	        ret.add(hashInts(n++, postCurWord, postCurPos, order, numOfSibling));

	        ret.add(hashInts(n++, postPrevWord, order, numOfSibling));
	        ret.add(hashInts(n++, postPrevPos, order, numOfSibling));
	        ret.add(hashInts(n++, postPrevWord, postPrevPos, order, numOfSibling));
	        
	        
	        //combined feats
	        ret.add(hashInts(n++, headWord, headPos, curWord, curPos, distCur, numOfSibling));
	        // Pair templates with the count added; the neighbour-combination groups of the other
	        // family have no counterpart here.
	        ret.add(hashInts(n++, headWord, headPos, curWord, distCur, numOfSibling));
	        ret.add(hashInts(n++, headWord, headPos, curPos, distCur, numOfSibling));
	        ret.add(hashInts(n++, headWord, curWord, curPos, distCur, numOfSibling));
	        ret.add(hashInts(n++, headPos, curWord, curPos, distCur, numOfSibling));
	        ret.add(hashInts(n++, headWord, curWord, distCur, numOfSibling));
	        ret.add(hashInts(n++, headPos, curPos, distCur, numOfSibling));

	        ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, prevWord, prevPos, curWord, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, prevWord, prevPos, curPos, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, prevWord, curWord, curPos, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, prevPos, curWord, curPos, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, prevWord, curWord, distCurPrev, numOfSibling));
	        ret.add(hashInts(n++, prevPos, curPos, distCurPrev, numOfSibling));
	        

	        ret.add(hashInts(n++, headWord, headPos, curWord, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, headWord, headPos, curWord, order, numOfSibling));
	        ret.add(hashInts(n++, headWord, headPos, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, headWord, curWord, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, headPos, curWord, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, headWord, curWord, order, numOfSibling));
	        ret.add(hashInts(n++, headPos, curPos, order, numOfSibling));
	        

	        ret.add(hashInts(n++, prevWord, prevPos, curWord, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, prevWord, prevPos, curWord, order, numOfSibling));
	        ret.add(hashInts(n++, prevWord, prevPos, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, prevWord, curWord, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, prevPos, curWord, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, prevWord, curWord, order, numOfSibling));
	        ret.add(hashInts(n++, prevPos, curPos, order, numOfSibling));
	        

	        // The only triple group in this family: head, prev and cur with order and count.
	        ret.add(hashInts(n++, headWord, headPos, prevWord, prevPos, curWord, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, headWord, prevWord, curWord, order, numOfSibling));
	        ret.add(hashInts(n++, headWord, prevWord, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, headWord, prevPos, curWord, order, numOfSibling));
	        ret.add(hashInts(n++, headWord, prevPos, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, headPos, prevWord, curWord, order, numOfSibling));
	        ret.add(hashInts(n++, headPos, prevWord, curPos, order, numOfSibling));
	        ret.add(hashInts(n++, headPos, prevPos, curWord, order, numOfSibling));
	        ret.add(hashInts(n++, headPos, prevPos, curPos, order, numOfSibling));
	        

	        //PathFeatures
	        PredicateArgumentAdjunctDAG tree = sent.getSyntaxTree();
	        // Same guards as in the unnumbered method, so the end marker and a missing or empty
	        // tree give no path features.
	        if (usePathFeat && tree != null && !tree.isEmpty() && cur <= sent.numOfWords()){
	            List<Integer> curToRoot = new ArrayList<Integer>();
	            List<Integer> headToRoot = new ArrayList<Integer>();
	            PredicateArgumentAdjunctDAG.ArcInfo parentArc;
	            int t = cur;
	            while ((parentArc = tree.getOneParent(t)) != null){
	                curToRoot.add(t);
	                t = parentArc.index;
	            }
	            curToRoot.add(t);
	            t = head;
	            while ((parentArc = tree.getOneParent(t)) != null){
	                headToRoot.add(t);
	                t = parentArc.index;
	            }
	            headToRoot.add(t);
	            int lca = 1;
	            while (lca <= curToRoot.size() && lca <= headToRoot.size() && curToRoot.get(curToRoot.size()-lca).equals(headToRoot.get(headToRoot.size()-lca)))
	                lca++;
	            // These seeds are the two ids after this family's last template, distinct from the
	            // other family's seeds.
	            int pathPoss = n++;
	            int pathP = n++;
	            for (int i = 0; i <= curToRoot.size()-lca; ++i){
	                int pos = sent.getKthPosIndex(curToRoot.get(i));
	                int p = sent.getKthPos(curToRoot.get(i)).charAt(0);
	                pathPoss = 31 * pathPoss + pos;
	                pathP = 31 * pathP + p;
	            }
	            pathPoss = -pathPoss;
	            pathP = -pathP;
	            // Adds the lowest shared node and its separator only when the walks meet.
	            if (lca > 1)
	            {
	                int pos = sent.getKthPosIndex(curToRoot.get(curToRoot.size()-lca+1));
	                int p = sent.getKthPos(curToRoot.get(curToRoot.size()-lca+1)).charAt(0);
	                pathPoss = 31 * pathPoss + pos;
	                pathPoss = 31 * pathPoss + SentenceForDAGParsing.posIndexer.size();
	                pathP = 31 * pathP + p;
	                pathP = 31 * pathP + 255;
	            }
	            for (int i = headToRoot.size() - lca; i >= 0; -- i){
	                int pos = sent.getKthPosIndex(headToRoot.get(i));
	                int p = sent.getKthPos(headToRoot.get(i)).charAt(0);
	                pathPoss = 31 * pathPoss + pos;
	                pathP = 31 * pathP + p;
	            }
	            // Here even the id-less path features are crossed with numOfSibling.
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
        /**
         * Scores one adjacent pair with the count-conditioned family only; decodeVariable adds
         * this to the unnumbered score for each candidate count.
         */
        public double scoreSiblings(int headWordIndex, int numOfSibling, int prev, int cur, SentenceForDAGParsing sentence, float[] param){
            return score(siblingFeats(headWordIndex, numOfSibling, prev, cur, sentence), param);
        }
        
        /**
         * Scores one adjacent pair with the unnumbered family and adds the external arc weight for
         * cur. Each chosen dependent is cur in exactly one pair of its chain, so each chosen arc
         * picks up its weight once.
         */
        public double scoreSiblings(int headWordIndex, int prev, int cur, SentenceForDAGParsing sentence, double[][] additionalWeight, float[] param){
        	double score = score(siblingFeats(headWordIndex, prev, cur, sentence), param);
			// The end marker sentLen+1 is not a word and gets no weight; column cur-1 matches the
			// column layout of the decoded matrix.
			if (cur <= sentence.numOfWords())
			    score += additionalWeight[headWordIndex][cur-1];
        	return score;
        }
        
	}
	
	/**
	 * Defaults to at most 10 dependents per head.
	 */
	public ThirdOrderPredicateCentricDecoder(){
		this(10);
	}
	
	/**
	 * maxSib caps the number of dependents decodeVariable gives one head; the sentence length caps
	 * it further there.
	 */
	public ThirdOrderPredicateCentricDecoder(int maxSib){
		// decodeVariable casts featureExtractor back to this inner type, so it must stay an
		// instance of it.
		featureExtractor = new FeatureExtractor();
		_maxSibling = maxSib;
	}
	
	/**
	 * Turns every cell variable[i][j] equal to 1 into an arc from position i to word j+1, all
	 * labeled X, and stores the new DAG as the sentence's predicted DAG. The sentence passed in is
	 * the one changed and returned.
	 */
	@Override
	public SentenceForDAGParsing toDAGSentence(SentenceForDAGParsing sentence,
			int[][] variable) {
		int sentLen = sentence.numOfWords();
        PredicateArgumentAdjunctDAG sys = new PredicateArgumentAdjunctDAG(sentLen);
        // Row 0 is the root position, so there are sentLen+1 rows but only sentLen dependent
        // columns.
        for (int i = 0; i <= sentLen; ++i){
            for (int j = 0; j < sentLen; ++j)
            {
            	if (variable[i][j] == 1)
            		sys.addArc(i, j+1, "X");
            }
        }
        
        sentence.setPredictedDAG(sys);
        return sentence;
	}

	/**
	 * Inverse of toDAGSentence applied to the gold DAG. Labels are dropped and a repeated
	 * head-dependent pair just sets the same cell again.
	 */
	@Override
	public int[][] toVariable(SentenceForDAGParsing sent) {
		int sentLen = sent.numOfWords();
		// Rows are heads 0..sentLen and columns are words 1..sentLen shifted down by one.
		int[][] variable = new int[sentLen+1][sentLen];
		PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
        for (Pair<Integer, Integer> arc : dag.toUnlabeledPairs()){
        	// Dependent positions start at 1 in the DAG, hence the minus one for the column.
        	variable[arc.getFirst()][arc.getSecond()-1] = 1;
        }
		return variable;
	}
	
    /**
     * For each head i separately, finds the set of dependents that maximises the count score plus
     * the pair scores along the chain start, dependents left to right, end, and writes it as row
     * i. No constraint links rows, so any head may take any words. The work per head has three
     * steps: score all pairs without the count, then for each count n from 0 to maxSibling add the
     * count-conditioned pair scores, run a dynamic program, and keep the n with the best total.
     */
    @Override
	public int[][] decodeVariable(final SentenceForDAGParsing sent,
	        final float[] param, final double[][] additionalWeight){
	    // The constructors install this inner type, which makes the cast hold.
	    final FeatureExtractor fe = (FeatureExtractor)featureExtractor;
	    final int sentLen = sent.numOfWords();
	        // Every cell starts at 0; rows are overwritten as better counts are found.
	        int[][] variable = new int[sentLen + 1][sentLen];
	        double totalScore = 0.0;
	
	        // Capping n at the sentence length keeps the table sizes valid, since a head can have
	        // at most sentLen dependents.
	        final int maxSibling = Math.min(sent.numOfWords(), _maxSibling);
	        
	        // Heads include the root position 0.
	        for (int i = 0; i <= sentLen; ++i){
	            double maxScore = Double.NEGATIVE_INFINITY;
	
	            // sibling scores that do not depend on the number of siblings
	            double[][] scoresWithoutN = new double[sentLen+1][sentLen+1];
	            // A new fixed pool of threadNum threads is built for each head. shutdown below
	            // lets queued tasks finish while refusing new ones, and results are read through
	            // the stored futures, not the completion queue.
	            ExecutorService es = Executors.newFixedThreadPool(threadNum);
	        	ExecutorCompletionService<Double> group = new ExecutorCompletionService<Double>(es);
	        	@SuppressWarnings("unchecked")
	        	Future<Double>[][] resultsWithoutN = new Future[sentLen + 1][sentLen + 1];

	            
	        	// Final copies let the anonymous Callable capture the loop indices.
	        	final int fi = i;
	            // Entry [j][k] holds the pair with prev = j and cur = k+1 for every j <= k, so j =
	            // 0 is the start marker and k = sentLen gives the end marker sentLen+1. Entries
	            // with k < j are neither filled nor read.
	            for (int j = 0; j <= sentLen; ++j){
	                for (int k = j; k <= sentLen; ++k){
	                	final int fj = j;
	                	final int fk = k;
	                	resultsWithoutN[j][k] = group.submit(new Callable<Double>(){
	                		public Double call(){
	                			return fe.scoreSiblings(fi, fj, fk+1, sent, additionalWeight, param);
	                		}
	                	});
	                }
	            }
            	es.shutdown();
            	
	            for (int j = 0; j <= sentLen; ++j){
	                for (int k = j; k <= sentLen; ++k){
	                	try {
							// get blocks until its task ends. An interrupt or a failure in scoring
							// is rethrown unchecked and aborts decoding.
							scoresWithoutN[j][k] = resultsWithoutN[j][k].get();
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						} catch (ExecutionException e) {
							throw new RuntimeException(e);
						}
	                }
	            }
	
	            // n = 0 gives the head no dependents and scores only the count features, matching
	            // a head without out-arcs in extract.
	            for (int n = 0; n <= maxSibling; ++n){
	                double score = 0.0;
	                // The count score is the same for every chain of length n, so it is added once
	                // before the search.
	                score += fe.scoreNumOfSibling(i, n, sent, param);
	                
	                double[][] scores = new double[sentLen+1][sentLen+1];
	                double[][] table = new double[n][sentLen];// table[i][j] is the optimal score up to j when there are i+1 dependents for h
	                // bp[j][k-1] records which word preceded word k as the j-th dependent on the
	                // best path.
	                int[][] bp = new int[n][sentLen];
	                
	    	        // last stays -1 for n = 0 and is only read when n is not 0.
	    	        int last = -1;
	                if (n != 0)
	                {
	            	    // Count-conditioned pair scores depend on n, so they are recomputed on a
	            	    // fresh pool for every n.
	            	    es = Executors.newFixedThreadPool(threadNum);
	            	    group = new ExecutorCompletionService<Double>(es);
	            	    @SuppressWarnings("unchecked")
	    				Future<Double>[][] results = new Future[sentLen + 1][sentLen + 1];

		                for (int j = 0; j <= sentLen; ++j){
		                    for (int k = j; k <= sentLen; ++k){
		                    	final int fn = n;
		                    	final int fj = j;
		                    	final int fk = k;
		                    	results[j][k] = group.submit(new Callable<Double>(){
		                    		public Double call(){
		                    			return fe.scoreSiblings(fi, fn, fj, fk+1, sent, param);
		                    		}
		                    	});
		                    }
		                }

		            	es.shutdown();
		                
		                for (int j = 0; j <= sentLen; ++j){
		                    for (int k = j; k <= sentLen; ++k){
		                    	try {
									// scores[j][k] is the full score of the pair with prev j and
									// cur k+1 for this n.
									scores[j][k] = scoresWithoutN[j][k] + results[j][k].get();
								} catch (InterruptedException e) {
									throw new RuntimeException(e);
								} catch (ExecutionException e) {
									throw new RuntimeException(e);
								}
		                    }
		                }
	
		                // Row 0: the first dependent k follows the start marker. k stops at
		                // sentLen-n+1 so that n-1 more dependents still fit to its right. Columns
		                // are shifted by one, so table[j][k-1] concerns word k.
		                for (int k = 1; k <= sentLen - n + 1; ++k){
	                        table[0][k-1] = scores[0][k-1];
	                    }
	                    // table[j][k-1] is the best table[j-1][l-1] plus the pair (l, k) over
	                    // earlier last dependents l. The range of k leaves room for j dependents
	                    // up to k and n-1-j after it. With sentLen 3 and n 2, row 0 covers words 1
	                    // and 2, and row 1 covers word 2 via l = 1 and word 3 as the better of l =
	                    // 1 and l = 2.
	                    for (int j = 1; j < n; ++j){
	                        for (int k = j + 1; k < sentLen - n + j + 2; ++k){
	                            double max = Double.NEGATIVE_INFINITY;
	                            // l starts at j because j earlier dependents need at least j
	                            // words; every table cell read here lies in the range the previous
	                            // row filled.
	                            for (int l = j; l < k; ++l)
	                            {
	                                double s = table[j-1][l-1] + scores[l][k-1];
	                                if (s > max)
	                                {
	                                    max = s;
	                                    // bp stores the previous dependent as a column index, the
	                                    // same form as last, so backtracking can feed it straight
	                                    // back in. On ties the smallest l is kept, because only a
	                                    // strictly higher score replaces max.
	                                    bp[j][k-1] = l-1;
	                                }
	                            }
	                            table[j][k-1] = max;
	                        }
	                    }
	                    // Closes the chain by adding the pair from the last dependent k to the end
	                    // marker, since scores[k][sentLen] has cur = sentLen+1.
	                    double max = Double.NEGATIVE_INFINITY;
	                    for (int k = n; k <= sentLen; ++k){
	                    	double s = table[n-1][k-1] + scores[k][sentLen];
	                        if (s > max){
	                            max = s;
	                            last = k-1;
	                        }
	                    }
	                    // The total for this n combines the count score with the best chain score.
	                    score += max;
	                }
	                
	                // Only a strictly higher total replaces the stored row, so on ties the smaller
	                // count wins.
	                if (score > maxScore){
	                    maxScore = score;
	                    // The row is cleared first because it may still hold the dependents chosen
	                    // for an earlier n.
	                    for (int j = 0; j < sentLen; ++j)
	                        variable[i][j] = 0;
	                    if (n != 0)
	                    {
	                        // Backtracking starts from the column of the last dependent; each bp
	                        // step moves to the one before it, so n cells are marked in all.
	                        variable[i][last] = 1;
	                        for (int j = n-1; j > 0; --j)
	                        {
	                            last = bp[j][last];
	                            variable[i][last] = 1;
	                        }
	                    }
	                }
	            }
	            totalScore += maxScore;
	        }
	        // Returns the 0/1 matrix in the layout toDAGSentence expects.
	        return variable;
	   }

	@Override
	public void scoreFeats(float[] param){
	}

	@Override
	public int[][] decodeAfterScoring(double[][] additionalWeight) {
		return null;
	}	
}
