package altedor.is2.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import altedor.is2.data.SentenceData09;

/**
 * Writes sentences as CoNLL 2009 rows: id, form, lemma, plemma, pos, ppos, feat, pfeat, head,
 * phead, label, plabel, fillpred, pred and one argument column per predicate; a blank line ends a
 * sentence.
 */
public class CONLLWriter09 {

	/** Output format; this class writes only CoNLL 2009 rows, subclasses may define others. */
	protected int format;
	protected BufferedWriter writer;

	public CONLLWriter09(String file) {
		this(file, 0);
	}

	public CONLLWriter09(String file, int format) {
		this.format = format;
		try {
			writer = new BufferedWriter(new FileWriter(file));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes inst; with root set, token 0 is skipped if it is the artificial root. */
	public void write(SentenceData09 inst, boolean root) throws IOException {
		int i = root && inst.forms[0].startsWith("<root") ? 1 : 0;
		// ids count from 1 whether or not a root is skipped
		int shift = 1 - i;
		for (; i < inst.length(); i++) {
			writer.write(Integer.toString(i + shift));
			col(inst.forms, i);
			col(inst.lemmas, i);
			col(inst.plemmas, i);
			col(inst.gpos, i);
			col(inst.ppos, i);
			col(inst.ofeats, i);
			col(inst.pfeats, i);
			writer.write('\t');
			writer.write(inst.heads == null ? "_" : Integer.toString(inst.heads[i]));
			writer.write('\t');
			writer.write(inst.pheads == null ? "_" : Integer.toString(inst.pheads[i]));
			col(inst.labels, i);
			col(inst.plabels, i);
			String pred = null;
			for (int s = 0; inst.sem != null && s < inst.sem.length; s++)
				if (inst.semposition[s] == i) pred = inst.sem[s];
			writer.write('\t');
			writer.write(pred == null ? "_" : "Y");
			writer.write('\t');
			writer.write(pred == null ? "_" : pred);
			for (int p = 0; inst.sem != null && p < inst.sem.length; p++) {
				String a = "_";
				for (int k = 0; inst.arg != null && p < inst.arg.length && inst.arg[p] != null && k < inst.arg[p].length; k++)
					if (inst.argposition[p][k] == i) a = inst.arg[p][k];
				writer.write('\t');
				writer.write(a);
			}
			writer.newLine();
		}
		writer.newLine();
	}

	private void col(String[] column, int i) throws IOException {
		writer.write('\t');
		writer.write(column == null || column[i] == null ? "_" : column[i]);
	}

	public void close() throws IOException {
		writer.close();
	}
}
