package altedor.is2.parser;

import altedor.is2.data.Cluster;
import altedor.is2.data.D6;
import altedor.is2.data.DX;
import altedor.is2.data.FV;
import altedor.is2.data.IFV;
import altedor.is2.data.Instances;
import altedor.is2.data.Long2IntInterface;
import altedor.is2.modification.morefeatures.MoreFeaturesInterface;

/**
 * The features of an arc from head h to dependent d with label l: forms, lemmas, POS tags and
 * morphological features of the two words, the POS tags of their neighbours and of the words in
 * between, the direction and the distance. The label features and the extra feature sets
 * (MoreFeaturesInterface) depend on l, the others do not. Codes are packed by D6 or D5 and mapped
 * through the Long2Int.
 */
public class Extractor {

	/** Sizes of the TYPE, REL, POS and WORD values. */
	public static int s_type, s_rel, s_pos, s_word;
	private static int s_feat;
	/** Two directions times six distance classes. */
	private static final int s_dist = 12;

	private static final int TEMPLATES = 29;
	/** TYPE id of each template. */
	private static final int[] type = new int[TEMPLATES];

	private final Long2IntInterface l2i;
	/** Layouts: (type, dist, word, pos, word, pos), (type, dist, pos x4), (type, dist, feat, pos, feat, pos), (type, rel, dist, word, pos, word, pos). */
	private final DX dW, dP, dF, dL;

	/** stack asks for stacked features, which have nothing to work on: the instances hold no predicted heads. */
	public Extractor(Long2IntInterface l2i, boolean stack, int featureCreation) {
		this.l2i = l2i;
		if (featureCreation == 1) {
			dW = new D6(l2i);
			dP = new D6(l2i);
			dF = new D6(l2i);
			dL = new D6(l2i);
		} else {
			dW = new D5(l2i);
			dP = new D5(l2i);
			dF = new D5(l2i);
			dL = new D5(l2i);
		}
	}

	/** Registers the TYPE value of each template; the extra feature sets register theirs after these. */
	public static void initFeatures() {
		MFO mf = new MFO();
		for (int t = 0; t < TEMPLATES; t++)
			type[t] = mf.register("TYPE", "arc" + t);
	}

	/**
	 * Takes the sizes from the MFO, which must hold every symbol by now, then sets up the extra
	 * feature sets with the same feature creation (1: D6, else D5).
	 */
	public static void initStat(int featureCreation) {
		MFO mf = new MFO();
		s_type = size(mf, "TYPE");
		s_rel = size(mf, "REL");
		s_pos = size(mf, "POS");
		s_word = size(mf, "WORD");
		s_feat = size(mf, "FEAT");
		MoreFeaturesInterface.initStat(featureCreation);
	}

	private static int size(MFO mf, String t) {
		Integer c = mf.getFeatureCounter().get(t);
		return c == null || c == 0 ? 1 : c;
	}

	/** Sets the field sizes of the templates; call after initStat. */
	public void init() {
		sizes(dW, s_type, s_dist, s_word, s_pos, s_word, s_pos);
		sizes(dP, s_type, s_dist, s_pos, s_pos, s_pos, s_pos);
		sizes(dF, s_type, s_dist, s_feat, s_pos, s_feat, s_pos);
		dL.a6 = s_pos;
		sizes(dL, s_type, s_rel, s_dist, s_word, s_pos, s_word);
	}

	private static void sizes(DX x, int a0, int a1, int a2, int a3, int a4, int a5) {
		x.a0 = a0;
		x.a1 = a1;
		x.a2 = a2;
		x.a3 = a3;
		x.a4 = a4;
		x.a5 = a5;
		x.fix();
	}

	/** Adds the features of every arc of the tree (heads, labels) of sentence n to f. */
	public FV encodeCat(Instances is, int n, short[] pos, int[] forms, int[] lemmas, short[] heads, short[] labels, short[][] feats, Cluster cl, FV f) {
		for (int d = 1; d < heads.length; d++) {
			arc(pos, forms, lemmas, feats, heads[d], d, f);
			label(is, n, pos, forms, heads[d], d, labels[d], f);
		}
		return f;
	}

	/** The six distance classes 1, 2, 3, 4-5, 6-10, more. */
	private static int bin(int dist) {
		return dist <= 3 ? dist - 1 : dist <= 5 ? 3 : dist <= 10 ? 4 : 5;
	}

	/** The features of the arc h->d that do not depend on its label. */
	void arc(short[] pos, int[] forms, int[] lemmas, short[][] feats, int h, int d, IFV f) {
		int dir = h < d ? 0 : 1;
		int dd = dir * 6 + bin(Math.abs(h - d));
		int fh = forms[h], fd = forms[d], lh = lemmas[h], ld = lemmas[d];
		int ph = pos[h], pd = pos[d];
		// a neighbour outside the sentence gives -1, which drops the feature
		int phl = h > 0 ? pos[h - 1] : -1, phr = h + 1 < pos.length ? pos[h + 1] : -1;
		int pdl = d > 0 ? pos[d - 1] : -1, pdr = d + 1 < pos.length ? pos[d + 1] : -1;

		add(dW, 0, dir, fh, ph, fd, pd, f);
		add(dW, 1, dir, fh, ph, 0, pd, f);
		add(dW, 2, dir, fh, 0, fd, pd, f);
		add(dW, 3, dir, 0, ph, fd, pd, f);
		add(dW, 4, dir, fh, ph, fd, 0, f);
		add(dW, 5, dir, fh, ph, 0, 0, f);
		add(dW, 6, dir, 0, 0, fd, pd, f);
		add(dW, 7, dir, fh, 0, fd, 0, f);
		add(dW, 8, dir, fh, 0, 0, 0, f);
		add(dW, 9, dir, 0, 0, fd, 0, f);
		add(dW, 10, dir, lh, ph, ld, pd, f);
		add(dW, 11, dir, lh, 0, ld, 0, f);

		add(dP, 12, dd, ph, pd, 0, 0, f);
		add(dP, 13, dir, ph, pd, 0, 0, f);
		add(dP, 14, dir, phl, ph, pdl, pd, f);
		add(dP, 15, dir, ph, phr, pdl, pd, f);
		add(dP, 16, dir, phl, ph, pd, pdr, f);
		add(dP, 17, dir, ph, phr, pd, pdr, f);
		add(dP, 18, dd, 0, 0, 0, 0, f);
		for (int b = Math.min(h, d) + 1; b < Math.max(h, d); b++)
			add(dP, 19, dir, ph, pos[b], pd, 0, f);

		for (short m : feats[h])
			add(dF, 20, dir, m, ph, 0, pd, f);
		for (short m : feats[d])
			add(dF, 21, dir, 0, ph, m, pd, f);
	}

	/** The features of the arc h->d that depend on its label l, the extra feature sets' included. */
	void label(Instances is, int n, short[] pos, int[] forms, int h, int d, int l, IFV f) {
		int dir = h < d ? 0 : 1;
		int dd = dir * 6 + bin(Math.abs(h - d));
		int fh = forms[h], fd = forms[d], ph = pos[h], pd = pos[d];

		add(dL, 22, l, dir, 0, 0, 0, 0, f);
		add(dL, 23, l, dir, 0, ph, 0, pd, f);
		add(dL, 24, l, dir, fh, 0, 0, pd, f);
		add(dL, 25, l, dir, 0, ph, fd, 0, f);
		add(dL, 26, l, dir, 0, 0, fd, pd, f);
		add(dL, 27, l, dir, fh, ph, 0, 0, f);
		add(dL, 28, l, dd, 0, ph, 0, pd, f);

		if (!MoreFeaturesInterface.mfis.isEmpty())
			for (long c : MoreFeaturesInterface.moreFeatures(is, n, h, d, l))
				f.add(l2i.l2i(c));
	}

	/** v6 = 0 adds nothing to the code, so this is the code cz6() gives. */
	private void add(DX x, int t, int v1, int v2, int v3, int v4, int v5, IFV f) {
		add(x, t, v1, v2, v3, v4, v5, 0, f);
	}

	private void add(DX x, int t, int v1, int v2, int v3, int v4, int v5, int v6, IFV f) {
		x.v0 = type[t];
		x.v1 = v1;
		x.v2 = v2;
		x.v3 = v3;
		x.v4 = v4;
		x.v5 = v5;
		x.v6 = v6;
		x.cz7();
		f.add(l2i.l2i(x.getVal()));
	}
}
