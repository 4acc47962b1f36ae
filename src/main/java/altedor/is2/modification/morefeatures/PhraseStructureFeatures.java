/*
 * Every method is empty, so this set registers no symbols, reads no input and adds no features;
 * featureIndex keeps its default of 0.
 */
package altedor.is2.modification.morefeatures;

import java.util.List;

import altedor.is2.data.Instances;
import altedor.is2.data.SentenceData09;

public class PhraseStructureFeatures extends MoreFeaturesInterface {

	@Override
	public void register() {
	}

	@Override
	public void init(int featureCreation) {
	}

	@Override
	public void initFeats() {
	}

	@Override
	public void createFeatures(Instances is, SentenceData09 instance) {
	}

	@Override
	public void addFirstOrderFeatures(Instances is, int inst, int w1, int w2,
			int label, List<Long> ret) {
	}

	@Override
	public void startReadingTrain() {
		
	}

	@Override
	public void startReadingTest() {
	}
}
