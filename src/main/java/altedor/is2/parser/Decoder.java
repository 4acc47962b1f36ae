package altedor.is2.parser;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import altedor.is2.data.DataFES;
import altedor.is2.data.Parse;
import edu.belriza.coli.treeapprox.ChuLiuEdmondsforNonProjective;
import edu.belriza.coli.treeapprox.EisnerDpChart;

/**
 * Finds the best labelled tree in a score chart. Each arc takes its best label; projective
 * decoding runs Eisner's algorithm over these arc scores, and non-projective decoding takes the
 * maximum spanning tree instead when it beats the projective tree by more than
 * NON_PROJECTIVITY_THRESHOLD.
 */
public final class Decoder {

	/** Shut down by the programs at the end; decoding itself runs in the calling thread. */
	public static ExecutorService executerService = Executors.newCachedThreadPool();

	public static float NON_PROJECTIVITY_THRESHOLD = 0.3f;

	/** Nanoseconds spent in decoding, and in its non-projective part. */
	public static long timeDecotder, timeRearrange;

	/**
	 * REL ids of the tree labels that stand for a DAG arc in the same direction ("X...") and in the
	 * reverse direction ("X~R..."); they select the entries of additionalWeight.
	 */
	public static List<Integer> labXindexs, labReverseXindexs;

	/**
	 * Bound of the integer arc scores the chart algorithms work with: a tree of n arcs then sums to
	 * far less than their bounds (EisnerDpChart's MIN, ChuLiuEdmondsforNonProjective's 100000000).
	 */
	private static final double INT_RANGE = 10000000;

	public static String getInfo() {
		return "Decoding: non-projective, the maximum spanning tree where it beats the projective tree by more than " + NON_PROJECTIVITY_THRESHOLD;
	}

	/** The best tree of the chart x for a sentence with the POS ids pos (root included); training makes no difference. */
	public static Parse decode(short[] pos, DataFES x, boolean projective, boolean training) throws InterruptedException {
		return decode(pos, x, projective, training, null);
	}

	/**
	 * As decode, with additionalWeight[h][d] (DAG orientation, 0 the root) added to a tree arc h->d
	 * whose label is in labXindexs, and additionalWeight[d][h] to one whose label is in
	 * labReverseXindexs; other labels get nothing. The best label of an arc is chosen with it.
	 */
	public static Parse decode(short[] pos, DataFES x, boolean projective, boolean training, double[][] additionalWeight) throws InterruptedException {
		long start = System.nanoTime();
		int n = pos.length;

		// 1 for an "X" label, 2 for an "X~R" label
		int[] kind = new int[x.nRel];
		if (additionalWeight != null) {
			if (labXindexs != null) for (int l : labXindexs) kind[l] = 1;
			if (labReverseXindexs != null) for (int l : labReverseXindexs) kind[l] = 2;
		}

		double[][] arc = new double[n][n];
		short[][] lab = new short[n][n];
		double max = 0;
		for (int h = 0; h < n; h++) {
			for (int d = 1; d < n; d++) {
				if (h == d) continue;
				float[] s = x.sl[h][d];
				double best = Double.NEGATIVE_INFINITY;
				for (int l = 0; l < x.nRel; l++) {
					double v = s[l];
					if (kind[l] == 1) v += additionalWeight[h][d];
					else if (kind[l] == 2) v += additionalWeight[d][h];
					if (v > best) {
						best = v;
						lab[h][d] = (short) l;
					}
				}
				arc[h][d] = best;
				max = Math.max(max, Math.abs(best));
			}
		}

		double scale = max == 0 ? 1 : INT_RANGE / (n * max);
		// EisnerDpChart reads one row and column beyond the last token
		int[][] w = new int[n + 1][n + 1];
		for (int h = 0; h < n; h++)
			for (int d = 1; d < n; d++)
				if (h != d) w[h][d] = (int) Math.round(arc[h][d] * scale);

		EisnerDpChart eisner = new EisnerDpChart(n);
		eisner.doDynamicProgram(n - 1, w, Integer.MIN_VALUE);
		short[] heads = heads(eisner.getDpMovement(n - 1), n);

		if (!projective) {
			long startMst = System.nanoTime();
			ChuLiuEdmondsforNonProjective mst = new ChuLiuEdmondsforNonProjective(n, w);
			mst.work();
			short[] mstHeads = new short[n];
			for (int h = 0; h < n; h++)
				for (int d = 1; d < n; d++)
					if (mst.checkEdgeinAnsMap(h, d)) mstHeads[d] = (short) h;
			if (score(mstHeads, arc) - score(heads, arc) > NON_PROJECTIVITY_THRESHOLD) heads = mstHeads;
			timeRearrange += System.nanoTime() - startMst;
		}

		Parse p = new Parse(n);
		p.heads[0] = -1;
		p.labels[0] = -1;
		for (int d = 1; d < n; d++) {
			p.heads[d] = heads[d];
			p.labels[d] = lab[heads[d]][d];
		}
		timeDecotder += System.nanoTime() - start;
		return p;
	}

	private static short[] heads(boolean[][] edge, int n) {
		short[] heads = new short[n];
		for (int h = 0; h < n; h++)
			for (int d = 1; d < n; d++)
				if (edge[h][d]) heads[d] = (short) h;
		return heads;
	}

	private static double score(short[] heads, double[][] arc) {
		double s = 0;
		for (int d = 1; d < heads.length; d++) s += arc[heads[d]][d];
		return s;
	}
}
