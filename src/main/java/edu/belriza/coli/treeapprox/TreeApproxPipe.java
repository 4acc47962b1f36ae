package edu.belriza.coli.treeapprox;

import java.util.List;

import altedor.is2.data.Instances;
import altedor.is2.data.SentenceData09;
import altedor.is2.io.CONLLReader09;
import altedor.is2.modification.morefeatures.MoreFeaturesInterface;
import altedor.is2.parser.Extractor;
import altedor.is2.parser.Pipe;
import altedor.is2.util.OptionsSuper;

/**
 * The parser's pipe for sentences held in memory (token 0 the root), as TreeApproxParser builds
 * them from the trees of the gold DAGs.
 */
public class TreeApproxPipe extends Pipe {

	public TreeApproxPipe(OptionsSuper options) {
		super(options);
	}

	/**
	 * Registers every symbol of sents and of the extra feature sets, sets up the sizes and the
	 * extractors, then codes sents into is with the extra features of each.
	 */
	public void createInstances(List<SentenceData09> sents, Instances is) {
		MoreFeaturesInterface.startReadingAllTrain();
		for (SentenceData09 s : sents) {
			for (int i = 0; i < s.forms.length; i++) {
				mf.register("WORD", s.forms[i]);
				mf.register("WORD", s.plemmas[i]);
				mf.register("POS", s.ppos[i]);
				// the root's label is no label to predict
				if (i > 0) mf.register("REL", s.labels[i]);
				if (s.feats[i] != null)
					for (String f : s.feats[i])
						mf.register("FEAT", f);
			}
		}
		MoreFeaturesInterface.registerAll();
		MoreFeaturesInterface.initFeatures();

		Extractor.initStat(options.featureCreation);
		for (Extractor e : extractor)
			e.init();

		is.init(sents.size(), mf, options.formatTask);
		MoreFeaturesInterface.startReadingAllTrain();
		CONLLReader09 reader = new CONLLReader09();
		for (SentenceData09 s : sents) {
			reader.insert(is, s);
			MoreFeaturesInterface.createMoreFeatures(is, s);
		}
	}
}
