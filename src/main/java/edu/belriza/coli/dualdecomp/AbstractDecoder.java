/*
 * Trains a perceptron over hashed feature indices and decodes sentences into DAGs, with subclasses
 * supplying the feature scoring, decoding and conversion steps. train decodes each training
 * sentence with curParam and asks featureExtractor for gold and predicted feature lists, updating
 * curParam when they differ. avgParam holds a running sum of curParam snapshots and is what decode
 * uses. Every decode goes through setSentAndScoreFeats, then decodeAfterScoring, then
 * toDAGSentence, so scoreFeats always sees curSent already set. dump and load serialize the
 * decoder together with the static word and POS indexers.
 */
package edu.belriza.coli.dualdecomp;

import edu.belriza.coli.pear.dag.Evaluator;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class AbstractDecoder implements Serializable {
	private static final long serialVersionUID = -3268422412938065337L;
	public static Random rnd = new Random(42);
	public int threadNum = 8;
	public boolean prune = true;
	public int _maxSibling = Integer.MAX_VALUE;
	public boolean usePathFeat = true;
	/**
	 * Size of both weight arrays and the modulus used by every hashInts overload, so feature
	 * indices must fall in [0, paramLength).
	 */
	int paramLength = 179669557;
	/**
	 * Transient and on a directly Serializable class, so this initializer does not run on
	 * deserialization and curParam is null after load until reassigned.
	 */
	protected transient float[] curParam = new float[paramLength];
	protected float[] avgParam = new float[paramLength];
	int maxIter = 5;
	protected FeatureExtractor featureExtractor;
	protected transient SentenceForDAGParsing curSent;

	protected static abstract class FeatureExtractor implements Serializable {
		private static final long serialVersionUID = 3309455104556150453L;

		abstract List<Integer> extract(SentenceForDAGParsing sent, boolean predicted);
	}

	public void train(List<SentenceForDAGParsing> trainset, List<SentenceForDAGParsing> devset) {
		System.out.println("Using decoder: " + this.getClass().getSimpleName());
		List<SentenceForDAGParsing> train = new ArrayList<SentenceForDAGParsing>();
		for (SentenceForDAGParsing s : trainset) {
			// A sentence is dropped from training if any word has more gold out-arcs than
			// _maxSibling.
			boolean exceedMaxSib = false;
			for (int i = 0; i < s.numOfWords(); i++) {
				int nsib = s.getGoldDAG().getAdjacencyLists()[i].getOutArcs().size();
				if (nsib > _maxSibling) {
					exceedMaxSib = true;
					break;
				}
			}
			if (!exceedMaxSib)
				train.add(s);
		}
		for (int iter = 0; iter < maxIter; iter++) {
			// Shuffling with the shared seeded rnd keeps the order reproducible for the same
			// sequence of calls.
			Collections.shuffle(train, rnd);
			int completeMatch = 0;
			for (int i = 0; i < train.size(); i++) {
				SentenceForDAGParsing sent = train.get(i);
				decodeCur(sent);
				List<Integer> gold = featureExtractor.extract(sent, false);
				List<Integer> sys = featureExtractor.extract(sent, true);
				// List equality compares order and duplicates, so a match needs identical feature
				// sequences; otherwise gold indices gain 1 and predicted ones lose 1.
				if (gold.equals(sys))
					completeMatch++;
				else
					updateParam(gold, sys, 1);
				if (i % 500 == 0 && i != 0)
					System.out.print(".");
				// Snapshots curParam into avgParam every 5000 sentences and again at the end of
				// the pass; with 12000 sentences that is three additions per pass.
				if (i % 5000 == 0 && i != 0) {
					avarageParam();
					System.out.print("+");
				}
			}
			avarageParam();
			System.out.print("+");
			System.out.println("\nIteration " + iter + ", complete match in trainset:" + (completeMatch) + "/"
					+ train.size());
			// Stopping here skips the dev evaluation and parameter count for the pass that matched
			// every sentence.
			if (completeMatch == train.size())
				break;
			Evaluator e = new Evaluator();
			for (SentenceForDAGParsing s : devset) {
				decode(s);
				e.registry(s.getGoldDAG(), s.getPredictedDAG());
			}
			if (!devset.isEmpty())
				System.out.println(e);
			// Counts indices that are nonzero in either array, scanning all paramLength entries
			// each iteration.
			int none0 = 0;
			for (int i = 0; i < paramLength; i++)
				if (curParam[i] != 0 || avgParam[i] != 0)
					none0++;
			System.out.println("Param length: " + paramLength);
			System.out.println("None zero param: " + none0);
		}
	}

	/**
	 * Adds rather than averages; the sum only rescales avgParam relative to a true average.
	 */
	protected void avarageParam() {
		for (int i = 0; i < paramLength; i++)
			avgParam[i] += curParam[i];
	}

	/**
	 * Duplicate indices in feats are counted once per occurrence.
	 */
	protected double score(List<Integer> feats, float[] param) {
		double score = 0;
		for (int feat : feats)
			score += param[feat];
		return score;
	}

	/**
	 * Reduces hashInt(x) modulo paramLength, adding paramLength to a negative remainder so the
	 * index is never negative.
	 */
	protected int hashInts(int x) {
		int result = hashInt(x);
		result = result % paramLength;
		if (result < 0)
			result += paramLength;
		return result;
	}

	/**
	 * Base-31 polynomial hash that may overflow int before the modulo; hashInts(2, 3) gives
	 * 31+2=33, then 33*31+3=1026, which is below paramLength and returned as is.
	 */
	protected int hashInts(int x1, int x2) {
		int result = 31 + hashInt(x1);
		result = 31 * result + hashInt(x2);
		result = result % paramLength;
		if (result < 0)
			result += paramLength;
		return result;
	}

	protected int hashInts(int x1, int x2, int x3) {
		int result = 31 + hashInt(x1);
		result = 31 * result + hashInt(x2);
		result = 31 * result + hashInt(x3);
		result = result % paramLength;
		if (result < 0)
			result += paramLength;
		return result;
	}

	protected int hashInts(int x1, int x2, int x3, int x4) {
		int result = 31 + hashInt(x1);
		result = 31 * result + hashInt(x2);
		result = 31 * result + hashInt(x3);
		result = 31 * result + hashInt(x4);
		result = result % paramLength;
		if (result < 0)
			result += paramLength;
		return result;
	}

	protected int hashInts(int x1, int x2, int x3, int x4, int x5) {
		int result = 31 + hashInt(x1);
		result = 31 * result + hashInt(x2);
		result = 31 * result + hashInt(x3);
		result = 31 * result + hashInt(x4);
		result = 31 * result + hashInt(x5);
		result = result % paramLength;
		if (result < 0)
			result += paramLength;
		return result;
	}

	protected int hashInts(int x1, int x2, int x3, int x4, int x5, int x6) {
		int result = 31 + hashInt(x1);
		result = 31 * result + hashInt(x2);
		result = 31 * result + hashInt(x3);
		result = 31 * result + hashInt(x4);
		result = 31 * result + hashInt(x5);
		result = 31 * result + hashInt(x6);
		result = result % paramLength;
		if (result < 0)
			result += paramLength;
		return result;
	}

	protected int hashInts(int x1, int x2, int x3, int x4, int x5, int x6, int x7) {
		int result = 31 + hashInt(x1);
		result = 31 * result + hashInt(x2);
		result = 31 * result + hashInt(x3);
		result = 31 * result + hashInt(x4);
		result = 31 * result + hashInt(x5);
		result = 31 * result + hashInt(x6);
		result = 31 * result + hashInt(x7);
		result = result % paramLength;
		if (result < 0)
			result += paramLength;
		return result;
	}

	protected int hashInts(int x1, int x2, int x3, int x4, int x5, int x6, int x7, int x8) {
		int result = 31 + hashInt(x1);
		result = 31 * result + hashInt(x2);
		result = 31 * result + hashInt(x3);
		result = 31 * result + hashInt(x4);
		result = 31 * result + hashInt(x5);
		result = 31 * result + hashInt(x6);
		result = 31 * result + hashInt(x7);
		result = 31 * result + hashInt(x8);
		result = result % paramLength;
		if (result < 0)
			result += paramLength;
		return result;
	}

	/**
	 * Starting at 1 makes the first step 31+hashInt(x1), matching the fixed-arity overloads; a
	 * null array yields 0.
	 */
	protected int hashInts(int... ints) {
		if (ints == null)
			return 0;

		int result = 1;
		for (int element : ints)
			result = 31 * result + hashInt(element);
		result = result % paramLength;
		if (result < 0)
			result += paramLength;
		return result;
	}

	/**
	 * Identity mapping; a subclass can override it to change how every hashInts overload mixes its
	 * inputs.
	 */
	protected int hashInt(int i) {
		return i;
	}

	/**
	 * Clips a distance to [-6, 6]: 3 stays 3, 9 becomes 6 and -8 becomes -6.
	 */
	protected int distMap(int dist) {
		if (dist <= 5 && dist >= -5)
			return dist;
		else if (dist > 0)
			return 6;
		else
			return -6;
	}

	/**
	 * The compound assignment narrows the double weight to float for each entry.
	 */
	protected void updateParam(List<Integer> gold, List<Integer> sys, double weight) {
		for (int feat : gold) {
			curParam[feat] += weight;
		}
		for (int feat : sys) {
			curParam[feat] -= weight;
		}
	}

	public abstract SentenceForDAGParsing toDAGSentence(SentenceForDAGParsing sent, int[][] variable);

	public abstract int[][] toVariable(SentenceForDAGParsing sent);

	/**
	 * Works from the scores left by the most recent scoreFeats call, so it must follow
	 * setSentAndScoreFeats.
	 */
	public abstract int[][] decodeAfterScoring(double[][] additionalWeight);

	abstract void scoreFeats(float[] param);

	public void setSentAndScoreFeats(SentenceForDAGParsing sent, float[] param) {
		curSent = sent;
		scoreFeats(param);
	}

	public int[][] decodeVariable(SentenceForDAGParsing sent, float[] param, double[][] additionalWeight) {
		setSentAndScoreFeats(sent, param);
		return decodeAfterScoring(additionalWeight);
	}

	public SentenceForDAGParsing decode(SentenceForDAGParsing sent, float[] param, double[][] additionalWeight) {
		int[][] variable = decodeVariable(sent, param, additionalWeight);
		return toDAGSentence(sent, variable);
	}

	public SentenceForDAGParsing decodeCur(SentenceForDAGParsing sent) {
		int sentLen = sent.numOfWords();
		// Passes all-zero extra weights sized (n+1) by (n+1), where n is the word count.
		return decode(sent, curParam, new double[sentLen + 1][sentLen + 1]);
	}

	public SentenceForDAGParsing decode(SentenceForDAGParsing sent) {
		int sentLen = sent.numOfWords();
		return decode(sent, avgParam, new double[sentLen + 1][sentLen + 1]);
	}

	/**
	 * Wraps the checked IOException in a RuntimeException.
	 */
	public void dump(String file) {
		try {
			dump(new File(file));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static AbstractDecoder load(String file) {
		try {
			return load(new File(file));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the decoder and the two indexers in this order, and load reads them back in the same
	 * order.
	 */
	public void dump(File file) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(file);
				GZIPOutputStream gos = new GZIPOutputStream(fos);
				ObjectOutputStream oos = new ObjectOutputStream(gos)) {
			oos.writeObject(this);
			oos.writeObject(SentenceForDAGParsing.wordIndexer);
			oos.writeObject(SentenceForDAGParsing.posIndexer);
		}
	}

	/**
	 * Replaces the static indexers on SentenceForDAGParsing, which affects every sentence in the
	 * process; a wrong class in the stream fails at the casts.
	 */
	public static AbstractDecoder load(File file) throws IOException {
		try (FileInputStream fis = new FileInputStream(file);
				GZIPInputStream gis = new GZIPInputStream(fis);
				ObjectInputStream ois = new ObjectInputStream(gis)) {
			Object decoder = ois.readObject();
			Object wordIndexer = ois.readObject();
			Object posIndexer = ois.readObject();
			AbstractDecoder ret = (AbstractDecoder) decoder;
			SentenceForDAGParsing.wordIndexer = (Indexer) wordIndexer;
			SentenceForDAGParsing.posIndexer = (Indexer) posIndexer;
			return ret;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
