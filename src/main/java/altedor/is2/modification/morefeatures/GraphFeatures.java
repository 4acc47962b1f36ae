/*
 * Adds first-order parser features from precomputed semantic graphs, one graph per sentence, read
 * from each of several files given as a semicolon-separated list. startReadingTrain or
 * startReadingTest opens one sentence iterator per file. register drains those iterators to
 * collect every arc label, so a fresh startReading call is needed before createFeatures.
 * createFeatures takes the next sentence from every iterator and stores one label matrix per file
 * for the newest instance, so all files must list sentences in the parser's input order. init
 * sizes the label slot from register's count, and addFirstOrderFeatures reads the matrices back.
 */
package altedor.is2.modification.morefeatures;

import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import altedor.is2.data.D6;
import altedor.is2.data.DX;
import altedor.is2.data.Instances;
import altedor.is2.data.Long2IntInterface;
import altedor.is2.data.SentenceData09;
import altedor.is2.parser.D5;
import altedor.is2.parser.Extractor;

public class GraphFeatures extends MoreFeaturesInterface {
	static String GRAPH_LAB = "MORE_GRAPH_LAB";
	String[] trainFiles, testFiles;
	String format = "sdp15";
	List<Iterator<SentenceForDAGParsing>> sentIts;
	
	DX d0, d1;
	int nolab;
	
	public GraphFeatures(String trainGraphDir, String testGraphDir, String graphFormat) {
		trainFiles = trainGraphDir.split(";");
		testFiles = testGraphDir.split(";");
		this.format = graphFormat;
	}
	
	public void register() {
		// "<NO_LAB>" is registered before any arc label, so it gets the first GRAPH_LAB id.
		nolab = mf.register(GRAPH_LAB, "<NO_LAB>");
		for (Iterator<SentenceForDAGParsing> it : sentIts) {
			while (it.hasNext()) {
				SentenceForDAGParsing sent = it.next();
				for (Pair<Pair<Integer, Integer>, String> arc : sent.getGoldDAG().toLabeledPairs()) {
					mf.register(GRAPH_LAB, arc.getSecond());
				}
			}
		}
	}

	public void init(int featureCreation) {
		Long2IntInterface l2i = MoreFeaturesInterface.l2i;
		if(featureCreation==1) {
			d0 = new D6(l2i);
			d1 = new D6(l2i);
		} else {
			d0 = new D5(l2i);
			d1 = new D5(l2i);
		}
		// Size of the graph-label slot; it counts every label seen by register, including
		// "<NO_LAB>".
		int nlabs = mf.getFeatureCounter().get(GRAPH_LAB);
		// d0's slots pair with the v0..v4 values set in addFirstOrderFeatures: template id, arc
		// label, head POS, dependent POS and graph label. d1 adds the two word forms before the
		// POS tags.
		d0.a0 = Extractor.s_type; d0.a1 = Extractor.s_rel;
		d0.a2 = Extractor.s_pos; d0.a3 = Extractor.s_pos;
		d0.a4 = nlabs; d0.fix(); 
		d1.a0 = Extractor.s_type; d1.a1 = Extractor.s_rel;
		d1.a2 = Extractor.s_word; d1.a3 = Extractor.s_word;
		d1.a4 = Extractor.s_pos; d1.a5 = Extractor.s_pos;
		d1.a6 = nlabs; d1.fix(); 
	}

	public void initFeats() {
		for(int i=0; i<10; i++) mf.register("TYPE", "Graph"+i);
		// The template ids used are featureIndex for the POS template and featureIndex+1 for the
		// word template.
		featureIndex = mf.getFeatureCounter().get("TYPE")-2;
	}

	public void createFeatures(Instances is, SentenceData09 instance) {
		IntGraphs graphs = new IntGraphs();
		for (Iterator<SentenceForDAGParsing> it : sentIts) {
			SentenceForDAGParsing sent = it.next();
			graphs.addGraph(sent);
		}
		// Another feature set may already have built this instance's holder; then only its graph
		// field is set, so the other data is kept.
		if(is.moreIntFeats[is.size()-1]==null) {
			is.moreIntFeats[is.size()-1] = new MoreIntFeats(graphs);
		} else {
			is.moreIntFeats[is.size()-1].graphs = graphs;
		}
	}

	public void addFirstOrderFeatures(Instances is, int inst, int w1, int w2,
			int label, List<Long> ret) {
		// Each graph gives one feature per template, with the label of its arc w1->w2 or nolab.
		short[] pos = is.pposs[inst];
		int[] forms = is.forms[inst];
		for (int[][] lab : is.moreIntFeats[inst].graphs.labs) {
			d0.v0 = featureIndex; d0.v1 = label;
			d0.v2 = pos[w1]; d0.v3 = pos[w2];
			d0.v4 = lab[w1][w2];
			d0.cz5();
			ret.add(d0.getVal());
			d1.v0 = featureIndex+1; d1.v1 = label;
			d1.v2 = forms[w1]; d1.v3 = forms[w2];
			d1.v4 = pos[w1]; d1.v5 = pos[w2];
			d1.v6 = lab[w1][w2];
			d1.cz7();
			ret.add(d1.getVal());
		}
	}

	@Override
	public void startReadingTrain() {
		// Replaces any earlier iterators, restarting every file from its first sentence.
		sentIts = new ArrayList<Iterator<SentenceForDAGParsing>>(trainFiles.length);
		for (String file : trainFiles) {
			DAGSentenceReader dags = DAGSentenceReader.newDAGSentenceReader(format, false, false, new String[]{file});
			sentIts.add(dags.iterator());
		}
	}

	@Override
	public void startReadingTest() {
		sentIts = new ArrayList<Iterator<SentenceForDAGParsing>>(testFiles.length);
		for (String file : testFiles) {
			DAGSentenceReader dags = DAGSentenceReader.newDAGSentenceReader(format, false, false, new String[]{file});
			sentIts.add(dags.iterator());
		}
	}

	class IntGraphs {
		/** One matrix per graph, index 0 the root: labs[k][head][dep] is the GRAPH_LAB id of the arc, or nolab. */
		List<int[][]> labs = new ArrayList<int[][]>();

		public void addGraph(SentenceForDAGParsing sent) {
			// At test time register has not run, so nolab keeps 0, the id "<NO_LAB>" got first in
			// training. A label unseen in training gets -1, which drops the feature.
			int[][] lab = new int[sent.numOfWords()+1][sent.numOfWords()+1];
			for (int[] row : lab) Arrays.fill(row, nolab);
			for (Pair<Pair<Integer, Integer>, String> arc : sent.getGoldDAG().toLabeledPairs()) {
				lab[arc.getFirst().getFirst()][arc.getFirst().getSecond()] = mf.getValue(GRAPH_LAB, arc.getSecond());
			}
			labs.add(lab);
		}
	}
}
