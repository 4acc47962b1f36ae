package altedor.is2.parser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import altedor.is2.data.Cluster;
import altedor.is2.data.DataFES;
import altedor.is2.data.F2SF;
import altedor.is2.data.Instances;
import altedor.is2.data.Parse;
import altedor.is2.data.PipeGen;
import altedor.is2.util.OptionsSuper;

/**
 * Scores the sentences of an Instances with the extractors and measures the loss of a parse.
 */
public class Pipe extends PipeGen {

	/** One per thread; scoring uses the first. */
	public Extractor[] extractor;
	public final MFO mf = new MFO();
	public Cluster cl = new Cluster();
	protected OptionsSuper options;

	/** Nanoseconds spent in scoring. */
	public static long timeExtract;
	/** Shut down by the programs at the end; scoring runs in the calling thread. */
	public static ExecutorService executerService = Executors.newCachedThreadPool();

	public Pipe(OptionsSuper options) {
		this.options = options;
	}

	/**
	 * Puts the score of every arc h->d with every label l of sentence n into d.sl[h][d][l], in a
	 * new chart if d is null or too short.
	 */
	public DataFES fillVector(F2SF params, Instances is, int n, DataFES d, Cluster cl) throws InterruptedException {
		long start = System.nanoTime();
		int len = is.length(n);
		if (d == null || d.sl.length < len) d = new DataFES(len, (short) Extractor.s_rel);
		Extractor e = extractor[0];
		short[] pos = is.pposs[n];
		int[] forms = is.forms[n];
		for (int h = 0; h < len; h++) {
			for (int m = 1; m < len; m++) {
				if (h == m) continue;
				params.clear();
				e.arc(pos, forms, is.plemmas[n], is.feats[n], h, m, params);
				float arc = params.getScore();
				for (int l = 0; l < d.nRel; l++) {
					params.clear();
					e.label(is, n, pos, forms, h, m, l, params);
					d.sl[h][m][l] = arc + params.getScore();
				}
			}
		}
		timeExtract += System.nanoTime() - start;
		return d;
	}

	/**
	 * The loss of d against the gold tree of sentence n: 1 for each wrong head, 0.5 for each wrong
	 * label under a right head. Sets d.f1 to the share of tokens with right head and label.
	 */
	public double errors(Instances is, int n, Parse d) {
		short[] heads = is.heads[n], labels = is.labels[n];
		double loss = 0;
		int right = 0;
		for (int i = 1; i < heads.length; i++) {
			if (heads[i] != d.heads[i]) loss++;
			else if (labels[i] != d.labels[i]) loss += 0.5;
			else right++;
		}
		d.f1 = heads.length > 1 ? (double) right / (heads.length - 1) : 1;
		return loss;
	}
}
