package edu.belriza.coli.lexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Sequence labeller trained as a structured perceptron. It decodes by beam search over
 * tag histories of a fixed order; a tag is scored by its position's features and by the tags
 * before it.
 */
public class BeamClassifier {

	public static class Builder {
		private List<IndexedTokenSequence> trainingData = new ArrayList<IndexedTokenSequence>();
		private int beam = 1;
		private boolean DP = false;
		private int maxIter = 1;
		private int order = 1;

		public Builder trainingData(List<IndexedTokenSequence> trainingData) {
			this.trainingData = trainingData;
			return this;
		}

		public Builder beam(int beam) {
			this.beam = beam;
			return this;
		}

		public Builder DP(boolean DP) {
			this.DP = DP;
			return this;
		}

		public Builder maxIter(int maxIter) {
			this.maxIter = maxIter;
			return this;
		}

		public Builder order(int order) {
			this.order = order;
			return this;
		}

		public BeamClassifier build() {
			return new BeamClassifier(this);
		}
	}

	/** A partial tag sequence; hist codes its last order tags. */
	private static class State {
		final State prev;
		final int tag;
		final int hist;
		final double score;

		State(State prev, int tag, int hist, double score) {
			this.prev = prev;
			this.tag = tag;
			this.hist = hist;
			this.score = score;
		}
	}

	private final List<IndexedTokenSequence> trainingData;
	private final int beam;
	private final boolean DP;
	private final int maxIter;
	private final int order;

	// Tags are handled by their index in tagSet; index numTags stands for the position before the
	// sequence start.
	private int[] tagSet;
	private int numTags;
	// Codes of histories: order digits in base numTags+1, so the start history, all digits
	// numTags, is numHists-1.
	private int numHists;
	// Feature ids from numFeats on were never seen in training and have no weight.
	private int numFeats;
	private double[] emission; // [feat * numTags + tag]
	private double[] transition; // [hist * numTags + tag]

	private BeamClassifier(Builder b) {
		trainingData = b.trainingData;
		beam = b.beam;
		DP = b.DP;
		maxIter = b.maxIter;
		order = b.order;
	}

	public void train() {
		TreeSet<Integer> tags = new TreeSet<Integer>();
		int maxFeat = -1;
		for (IndexedTokenSequence seq : trainingData) {
			for (int tag : seq.tags)
				tags.add(tag);
			for (int[] feats : seq.feats)
				for (int feat : feats)
					maxFeat = Math.max(maxFeat, feat);
		}
		tagSet = new int[tags.size()];
		int k = 0;
		for (int tag : tags)
			tagSet[k++] = tag;
		numTags = tagSet.length;
		numHists = 1;
		for (int i = 0; i < order; i++)
			numHists *= numTags + 1;
		numFeats = maxFeat + 1;
		emission = new double[numFeats * numTags];
		transition = new double[numHists * numTags];
		for (int iter = 0; iter < maxIter; iter++) {
			int errors = 0;
			for (IndexedTokenSequence seq : trainingData) {
				int[] gold = new int[seq.tags.length];
				for (int i = 0; i < gold.length; i++)
					gold[i] = Arrays.binarySearch(tagSet, seq.tags[i]);
				int[] sys = search(seq.feats);
				if (!Arrays.equals(gold, sys)) {
					errors++;
					update(seq.feats, gold, 1);
					update(seq.feats, sys, -1);
				}
			}
			System.out.println("Iteration " + iter + ", errors in trainset: " + errors + "/" + trainingData.size());
			if (errors == 0)
				break;
		}
	}

	/**
	 * Returns one tag per position. The tags of seq are not read.
	 */
	public int[] predict(IndexedTokenSequence seq) {
		int[] ret = search(seq.feats);
		for (int i = 0; i < ret.length; i++)
			ret[i] = tagSet[ret[i]];
		return ret;
	}

	private int nextHist(int hist, int tag) {
		return (hist * (numTags + 1) + tag) % numHists;
	}

	private void update(int[][] feats, int[] tags, double delta) {
		int hist = numHists - 1;
		for (int i = 0; i < tags.length; i++) {
			for (int feat : feats[i])
				emission[feat * numTags + tags[i]] += delta;
			transition[hist * numTags + tags[i]] += delta;
			hist = nextHist(hist, tags[i]);
		}
	}

	/**
	 * Best tag indices found with the current weights. Candidates are ranked by score, ties by
	 * the order they were made in; with DP only the best of those sharing a history is kept.
	 */
	private int[] search(int[][] feats) {
		List<State> states = new ArrayList<State>();
		states.add(new State(null, -1, numHists - 1, 0));
		for (int i = 0; i < feats.length; i++) {
			double[] emit = new double[numTags];
			for (int feat : feats[i])
				if (feat < numFeats)
					for (int t = 0; t < numTags; t++)
						emit[t] += emission[feat * numTags + t];
			List<State> cands = new ArrayList<State>();
			for (State s : states)
				for (int t = 0; t < numTags; t++)
					cands.add(new State(s, t, nextHist(s.hist, t), s.score + emit[t] + transition[s.hist * numTags + t]));
			if (DP) {
				State[] best = new State[numHists];
				for (State c : cands)
					if (best[c.hist] == null || c.score > best[c.hist].score)
						best[c.hist] = c;
				List<State> merged = new ArrayList<State>();
				for (State c : cands)
					if (best[c.hist] == c)
						merged.add(c);
				cands = merged;
			}
			cands.sort((a, b) -> Double.compare(b.score, a.score));
			states = cands.subList(0, Math.min(beam, cands.size()));
		}
		int[] ret = new int[feats.length];
		State s = states.get(0);
		for (int i = ret.length - 1; i >= 0; i--) {
			ret[i] = s.tag;
			s = s.prev;
		}
		return ret;
	}
}
