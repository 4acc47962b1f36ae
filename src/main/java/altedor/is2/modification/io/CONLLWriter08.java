/*
 * Writes one SentenceData09 per call, either as one line of space-separated predicted lemmas
 * (format 1) or as tab-separated token rows ending in a blank line. Each row holds id, form,
 * lemma, gold POS, predicted POS, features, head, label, predicted head and predicted label, then
 * predicate columns and one argument column per predicate. Absent values print as "_". A leading
 * artificial root token is skipped when root is true, and the fallback numbering is shifted to
 * match.
 */
package altedor.is2.modification.io;

import java.io.IOException;

import altedor.is2.data.SentenceData09;
import altedor.is2.io.CONLLWriter09;

public class CONLLWriter08 extends CONLLWriter09 {

	public CONLLWriter08(String file, int _format) {
		super(file,_format);

	}
	public CONLLWriter08(String file) {
		super(file);
	}
	
	@Override
	public void write(SentenceData09 inst, boolean root) throws IOException {

		int i,mod;
		// With a root token ("<root" prefix on form or lemma) and root true, output starts at
		// token 1 and numbers as i; otherwise it starts at 0 and numbers as i+1, so the fallback
		// ids start at 1 in both cases.
		if(root && (inst.forms[0].startsWith("<root") || (inst.lemmas[0]!=null && inst.lemmas[0].startsWith("<root")))){
			
			i = 1;
			mod=0;
		} else {
			i=0;
			mod=1;
		}
		// Format 1 reads only plemmas and writes no blank separator line.
		if (format == 1) {
			boolean first = true;
			for (; i < inst.length(); i++) {
				if(first){
					first = false;
				} else {
					writer.write(" ");
				}
				writer.write(inst.plemmas[i]);
			}
			writer.newLine();
			return;
		}

		for(; i < inst.length(); i++) {
			// An explicit id string takes priority over the computed number.
			if(inst.id != null && inst.id[i] != null) {
				writer.write(inst.id[i]);
				writer.write('\t');
			} else {
			writer.write(Integer.toString(i+mod));
			writer.write('\t');
			}
			writer.write(inst.forms[i]);
			writer.write('\t');
			if (inst.lemmas != null && inst.lemmas[i] != null)
				writer.write(inst.lemmas[i]);
			else
				writer.write("_");
			writer.write('\t');
			if (inst.gpos[i] != null)
				writer.write(inst.gpos[i]);
			else
				writer.write("_");
			writer.write('\t');
			if (inst.ppos != null && inst.ppos[i] != null)
				writer.write(inst.ppos[i]);
			else
				writer.write("_");
			writer.write('\t');
			if (inst.ofeats != null && inst.ofeats[i] != null)
				writer.write(inst.ofeats[i]);
			else
				writer.write("_");
			writer.write('\t');
			writer.write(Integer.toString(inst.heads[i]));
			writer.write('\t');
			if (inst.labels[i] != null)
				writer.write(inst.labels[i]);
			else
				writer.write("_");
			writer.write('\t');
			// Only the pheads array is checked for null, so when it is present every token prints
			// its integer.
			if (inst.pheads != null)
				writer.write(Integer.toString(inst.pheads[i]));
			else
				writer.write("_");
			writer.write('\t');

			if (inst.plabels != null && inst.plabels[i] != null)
				writer.write(inst.plabels[i]);
			else
				writer.write("_");

			// Appends the sense string of every predicate placed at this token, one column each;
			// "_" if there is none.
			if (inst.sem != null) {
				boolean foundPred = false; 
				for(int s=0;s<inst.sem.length;s++){
					if(inst.semposition[s]==i){
						foundPred = true;
						writer.write('\t');
						writer.write(inst.sem[s]);
					}
				}
				if(!foundPred) {
					writer.write('\t');
					writer.write("_");
				}
				
				// For each predicate, prints the label of its first argument located at this
				// token, else "_"; a missing or short arg array also gives "_".
				for(int pred=0;pred<inst.sem.length;pred++){
					boolean found = false;
					if(inst.arg!=null && inst.arg.length>pred && inst.arg[pred]!=null){
						for(int k=0;k<inst.arg[pred].length;k++){
							if(i==inst.argposition[pred][k]){
								writer.write('\t');
								writer.write(inst.arg[pred][k]);
								found=true;
								break;
							}
						}
					} 
					if(!found) {
						writer.write('\t');
						writer.write("_");
					}
				}
			}else
			{
				// Without semantic data a single "_" column closes the row.
				writer.write('\t');
				writer.write("_");
			}
			
			writer.newLine();
		}
		// The blank line separates sentences.
		writer.newLine();


	}
}
