package altedor.is2.io;

import altedor.is2.data.Instances;
import altedor.is2.data.SentenceData09;
import altedor.is2.parser.MFO;

/**
 * Turns sentences into instances of an Instances.
 */
public class CONLLReader09 {

	/**
	 * Appends the sentence (token 0 the root) as the next instance of is, coding its strings with
	 * the MFO of is. Feature rows may be null ("_"). Gold POS strings go to gstrpos.
	 */
	public boolean insert(Instances is, SentenceData09 it) {
		MFO mf = is.mf;
		int len = it.forms.length;
		int n = is.createInstance(len);
		for (int i = 0; i < len; i++) {
			int f = mf.getValue("WORD", it.forms[i]);
			Instances.m_count++;
			if (f < 0) Instances.m_unkown++;
			is.forms[n][i] = f;
			is.plemmas[n][i] = mf.getValue("WORD", it.plemmas[i]);
			is.pposs[n][i] = (short) mf.getValue("POS", it.ppos[i]);
			is.heads[n][i] = (short) it.heads[i];
			is.labels[n][i] = (short) mf.getValue("REL", it.labels[i]);
			is.gstrpos[n][i] = it.gpos[i];
			String[] fs = it.feats[i];
			is.feats[n][i] = new short[fs == null ? 0 : fs.length];
			for (int k = 0; fs != null && k < fs.length; k++) is.feats[n][i][k] = (short) mf.getValue("FEAT", fs[k]);
		}
		return true;
	}
}
