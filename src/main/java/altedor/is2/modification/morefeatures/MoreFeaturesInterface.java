/*
 * Base for optional extra feature sets, plus a static registry of them. initialize parses one
 * option string into the list mfis. Each static method runs one phase on every set in list order:
 * opening train or test input, registering symbols, reserving template ids, sizing templates,
 * building per-sentence data and appending first-order features. Each set keeps its own symbol
 * table mf and featureIndex, while l2i is shared by all. The subclasses here need a startReading
 * call before register and createFeatures, and register before init.
 */
package altedor.is2.modification.morefeatures;

import java.util.ArrayList;
import java.util.List;

import altedor.is2.data.Instances;
import altedor.is2.data.Long2IntInterface;
import altedor.is2.data.SentenceData09;
import altedor.is2.parser.MFO;

public abstract class MoreFeaturesInterface {

	static class Option {
		String trainMRSdir, testMRSdir;
		String trainDepDir, testDepDir;
		String trainGraphDir, testGraphDir;
		
		String graphFormat = "sdp15", depFormat = "conll08";
		
		Option(String options) {
			// Tokens are split on whitespace, flag names match regardless of case, and each flag
			// takes the next token as its value; an unknown flag throws.
			String[] opts = options.split("\\s+");
			for (int i = 0; i < opts.length; i++) {
				if(opts[i].equalsIgnoreCase("-trainMRSdir")) this.trainMRSdir = opts[++i];
				else if(opts[i].equalsIgnoreCase("-testMRSdir")) this.testMRSdir = opts[++i];
				else if(opts[i].equalsIgnoreCase("-trainDepDir")) this.trainDepDir = opts[++i];
				else if(opts[i].equalsIgnoreCase("-testDepDir")) this.testDepDir = opts[++i];
				else if(opts[i].equalsIgnoreCase("-depFormat")) this.depFormat = opts[++i];
				else if(opts[i].equalsIgnoreCase("-trainGraphs")) this.trainGraphDir = opts[++i];
				else if(opts[i].equalsIgnoreCase("-testGraphs")) this.testGraphDir = opts[++i];
				else if(opts[i].equalsIgnoreCase("-graphFormat")) this.graphFormat = opts[++i];
				else throw new RuntimeException("Unknown option: "+opts[i]);
			}
		}
	}
	
	/**
	 * Per-sentence data; each constructor fills one of the three fields.
	 */
	public static class MoreIntFeats {
		MRSFeatures.IntMRS mrs;
		DepTreeFeatures.IntDepTree depTree;
		GraphFeatures.IntGraphs graphs;
		
		public MoreIntFeats(MRSFeatures.IntMRS m) {mrs = m;}
		public MoreIntFeats(DepTreeFeatures.IntDepTree depTree) { this.depTree = depTree; }
		public MoreIntFeats(GraphFeatures.IntGraphs intGraph) { graphs = intGraph; }
	}

	protected MFO mf = new MFO();
	public static List<MoreFeaturesInterface> mfis;
	public static Long2IntInterface l2i;
	protected int featureIndex;
	
	/** string format: -trainMRSdir <DIR> -testMRSdir <DIR>
	 *                 -trainDepDir <DIR> -testDepDir <DIR>
	 *                 -trainGraphs <DIR> -testGraphs <DIR>
	 */
	public static void initialize(String moreFeatures) {
		mfis = new ArrayList<>();
		// A null option string leaves mfis empty, so every phase below does nothing and
		// moreFeatures returns an empty list.
		if(moreFeatures==null) return;
		System.out.println("Using more features: " + '"' + moreFeatures + '"');
		Option opt = new Option(moreFeatures);
		/// MRS features ///
		if(opt.trainMRSdir!=null || opt.testMRSdir!=null) mfis.add(new MRSFeatures(opt.trainMRSdir, opt.testMRSdir));
		/// DepTree features ///
		if(opt.trainDepDir!=null || opt.testDepDir!=null) mfis.add(new DepTreeFeatures(opt.trainDepDir, opt.testDepDir, opt.depFormat));
		/// Graph features ///
		if(opt.trainGraphDir!=null || opt.testGraphDir!=null) mfis.add(new GraphFeatures(opt.trainGraphDir, opt.testGraphDir, opt.graphFormat));
	}

	public static void initFeatures() {
		for (MoreFeaturesInterface mfi : mfis) {
			mfi.initFeats();
		}
	}
	public static void initStat(int featureCreation) {
		for (MoreFeaturesInterface mfi : mfis) {
			mfi.init(featureCreation);
		}		
	}
	
	public static void registerAll() {
		for (MoreFeaturesInterface mfi : mfis) {
			mfi.register();
		}		
	}

	public static void createMoreFeatures(Instances is, SentenceData09 instance) {
		for (MoreFeaturesInterface mfi : mfis) {
			mfi.createFeatures(is, instance);
		}		
	}

	public static List<Long> moreFeatures(Instances is, int ins,int w1, int w2, int label) {
		// A new list is made per call, and each set appends its features to it.
		List<Long> ret = new ArrayList<Long>();
		for (MoreFeaturesInterface mfi : mfis) {
			mfi.addFirstOrderFeatures(is, ins, w1, w2, label, ret);
		}
		return ret;		
	}
	
	public static void startReadingAllTrain() {
		for (MoreFeaturesInterface mfi : mfis) {
			mfi.startReadingTrain();
		}
	}

	public static void startReadingAllTest() {
		for (MoreFeaturesInterface mfi : mfis) {
			mfi.startReadingTest();
		}
	}

	/**
	 * To register more feature symbols
	 */
	public abstract void register();
	public abstract void init(int featureCreation);	
	public abstract void initFeats();
	public abstract void createFeatures(Instances is, SentenceData09 instance);
	public abstract void addFirstOrderFeatures(Instances is, int inst,int w1, int w2, int label, List<Long> ret);
	public abstract void startReadingTrain();
	public abstract void startReadingTest();

}
