/*
 * Adds first-order features from MRS semantic structures, read one per sentence from a directory
 * through MRSReader. register reads the whole input once and collects relation names, role names,
 * non-quoted role variables and handle-constraint arguments as symbols; init sizes the template
 * from those counts. createFeatures reads the next MRS, aligns the parser's word forms to
 * character offsets in the MRS sentence, and converts relations to integer ids. It then lists, for
 * each token, the relations whose span covers it. addFirstOrderFeatures emits one feature for each
 * pair of roles, one from a relation on each word, that share a variable.
 */
package altedor.is2.modification.morefeatures;

import edu.belriza.coli.mrs.mrs.implementations.Constrain;
import edu.belriza.coli.mrs.mrs.implementations.MRS;
import edu.belriza.coli.mrs.mrs.implementations.MRSReader;
import edu.belriza.coli.mrs.mrs.implementations.Relation;
import edu.belriza.coli.mrs.mrs.utils.Label;
import edu.belriza.coli.mrs.mrs.utils.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import altedor.is2.data.D6;
import altedor.is2.data.DX;
import altedor.is2.data.Instances;
import altedor.is2.data.Long2IntInterface;
import altedor.is2.data.SentenceData09;
import altedor.is2.parser.D5;
import altedor.is2.parser.Extractor;

public class MRSFeatures extends MoreFeaturesInterface {

	static String REL_NAME = "MRS_REL_NAME";
	static String REL_LAB_NAME = "MRS_REL_LAB";
	static String REL_LAB_VAR = "MRS_REL_LAB_VAR";
	static String CONSTRAIN_ARG = "MRS_CONSTRAIN_ARG";
	
	static class IntLabel {
		IntLabel(int name, int var) {
			this.name = name; this.var = var;
		}
		int name; int var;
	}

	static class IntConstrain {
		IntConstrain(int larg, int harg) {
			this.larg = larg; this.harg = harg;
		}
		int larg, harg;
	}

	static class IntRelation {
		
		IntRelation(int name, List<IntLabel> labs) {
			this.name = name;
			this.labs = labs;
		}
		int name;
		List<IntLabel> labs;
	}

	static class IntMRS {
		IntMRS(List<IntRelation> rels, List<IntRelation>[] tokenRels) {
			this.rels = rels;
			this.tokenRels = tokenRels;
		}
		List<IntRelation> rels;
		List<IntRelation>[] tokenRels;
	}

	DX d0;
	
	String trainMRSdir, testMRSdir;
	MRSReader reader;
	
	public MRSFeatures(String trainMRSdir, String testMRSdir) {
		this.trainMRSdir = trainMRSdir;
		this.testMRSdir = testMRSdir;
	}
	
	public void register() {
		reader.startReading();
		MRS mrs = reader.readNext();
		while (mrs != null) {
			for (Relation rel : mrs.rels) {
				// Names starting with "_" keep only the part from the second underscore, e.g.
				// "_dog_n_1" becomes "_n_1". createFeatures applies the same cut so the ids match.
				// A name with no second underscore makes indexOf return -1, and substring then
				// throws.
				if(rel.name.startsWith("_")) {
					rel.name = rel.name.substring(rel.name.indexOf('_', 1));
				}
				mf.register(REL_NAME, rel.name);
				for (Label lab : rel.labels) {
					mf.register(REL_LAB_NAME, lab.name);
					// Quoted values are left out; createFeatures gives them var -1, which the
					// feature loop skips.
					if(!lab.var.startsWith("\"")) mf.register(REL_LAB_VAR, lab.var);
				}
			}
			for (Constrain cons : mrs.hcons) {
				mf.register(CONSTRAIN_ARG, cons.lArg);
				mf.register(CONSTRAIN_ARG, cons.hArg);
			}
			mrs = reader.readNext();
		}		
	}

	public void init(int featureCreation) {
		Long2IntInterface l2i = MoreFeaturesInterface.l2i;
		if(featureCreation==1) d0 = new D6(l2i);
		else d0 = new D5(l2i);
		d0.a0 = Extractor.s_type; d0.a1 = Extractor.s_rel; // feature type and arc label
		d0.a2 = mf.getFeatureCounter().get(REL_LAB_NAME); // head label
		d0.a3 = mf.getFeatureCounter().get(REL_NAME); // head rel name
		d0.a4 = mf.getFeatureCounter().get(REL_LAB_NAME); // dep label
		d0.a5 = mf.getFeatureCounter().get(REL_NAME); // dep rel name
		d0.fix(); 
	}

	public void initFeats() {
		for(int i=0; i<10; i++) mf.register("TYPE", "MRS"+i);
		featureIndex = mf.getFeatureCounter().get("TYPE")-2;
	}

	@Override
	public void startReadingTrain() {
		reader = new MRSReader(trainMRSdir);
	}

	@Override
	public void startReadingTest() {
		reader = new MRSReader(testMRSdir);
	}

	@Override
	public void createFeatures(Instances is, SentenceData09 instance) {
		int ins = is.size()-1;
		// One MRS is consumed per call, so the reader must stay in step with the instances.
		MRS mrs = reader.readNext();
		// alignTokens replaces the token array and sets the size to forms.length, which the check
		// below compares with the stored instance.
		alignTokens(mrs, instance.forms);
		if (mrs.sent.size != is.forms[ins].length) throw new RuntimeException("Inconsistent MRS length of the "+ins+"th sentence");
		List<IntRelation> intRels = new ArrayList<>(mrs.rels.size());
		for (Relation rel : mrs.rels) {
			if(rel.name.startsWith("_")) {
				rel.name = rel.name.substring(rel.name.indexOf('_', 1));
			}
			int name = mf.getValue(REL_NAME, rel.name);
			List<IntLabel> labs = new ArrayList<>(rel.labels.size());
			for (Label lab : rel.labels) {
				int lname = mf.getValue(REL_LAB_NAME, lab.name);
				int var;
				if(lab.var.startsWith("\"")) var = -1;
				else var = mf.getValue(REL_LAB_VAR, lab.var);
				labs.add(new IntLabel(lname, var));
			}
			intRels.add(new IntRelation(name, labs));
		}
		// Index 0, the root, is left empty because the loop below starts at 1.
		List<IntRelation>[] tokenRels = new List[mrs.sent.size];
		for (int j = 0; j < tokenRels.length; j++) {
			tokenRels[j] = new ArrayList<>();
		}
		Token[] tokens = mrs.sent.tokens;
		List<Relation> rels = mrs.rels;
		for (int i = 0; i < rels.size(); i++) {
			for (int j = 1; j < mrs.sent.size; j++) {
				// A relation can attach to several tokens, and a token to several relations.
				if(rels.get(i).span.contains(tokens[j].second()))
					tokenRels[j].add(intRels.get(i));
			}
		}
		IntMRS intMRS = new IntMRS(intRels, tokenRels);
		is.moreIntFeats[ins] = new MoreIntFeats(intMRS);
	}

	/**
	 * Searches for each form left to right, starting after the previous match, so repeated words
	 * map to successive occurrences. For "a b a" with forms root, a, b, a, the tokens cover 0..0,
	 * 2..2 and 4..4. Slot 0 stays null. A form not found in the rest of the string throws.
	 */
	private void alignTokens(MRS mrs, String[] forms) {
		String sent = mrs.sent.sent;
		Token[] tokens = new Token[forms.length];
		int fromIndex = 0;
		for (int i = 1; i < forms.length; i++) {
			tokens[i] = new Token();
			fromIndex = sent.indexOf(forms[i], fromIndex);
			if (fromIndex==-1) throw new RuntimeException("Inconsistent MRS and sentence: "+Arrays.toString(forms));
			tokens[i].refer(forms[i], fromIndex, fromIndex+forms[i].length()-1);
			fromIndex += forms[i].length();
		}
		mrs.sent.tokens = tokens;
		mrs.sent.size = forms.length;
	}

	@Override
	public void addFirstOrderFeatures(Instances is, int inst, int w1, int w2, int label, List<Long> ret) {
		addFirstOrderFeaturesHelper(is, inst, w1, w2, label, ret, featureIndex);		
	}

	/**
	 * n is the template id. One feature is added per matching role pair over all relation pairs of
	 * w1 and w2, so the count can be zero.
	 */
	public void addFirstOrderFeaturesHelper(Instances is, int inst, int w1, int w2, int label, List<Long> ret, int n) {
		IntMRS mrs = is.moreIntFeats[inst].mrs;
		for (IntRelation reli : mrs.tokenRels[w1]) 
			for (IntRelation relj : mrs.tokenRels[w2]) 
				for (IntLabel li : reli.labs) 
					for (IntLabel lj : relj.labs) {
						if(li.var==-1 || li.var!=lj.var) continue;
						d0.v0 = n; d0.v1 = label;
						d0.v2 = li.name; d0.v3 = reli.name;
						d0.v4 = lj.name; d0.v5 = relj.name;
						d0.cz6();
						ret.add(d0.getVal());
					}
	}
}
