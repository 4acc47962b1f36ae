/*
 * Reads gold DAGs from one corpus format chosen by options and logs corpus statistics: the
 * distinct arc labels, the total arc count, the number of crossing arc pairs and the share of
 * sentences with at least one crossing pair. run replaces the default section filter with one
 * built from sections, picks a reader and hands it to analys. analys adds each sentence into
 * instance counters and logs everything once, after the last sentence.
 */
package edu.belriza.coli.pear.dag;

import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.io.FileFilters;
import edu.belriza.coli.pear.dag.tran.AbstractAction;
import edu.belriza.coli.treeapprox.DAG2TreeBFS;
import edu.belriza.coli.treeapprox.DAG2TreeDFS;
import edu.belriza.coli.treeapprox.DAG2TreeDFS_ForwardEdgeFirst;
import edu.belriza.coli.treeapprox.DAG2TreeNonProjectiveSimple;
import edu.belriza.coli.treeapprox.DAG2TreeProjectiveSimple;
import edu.belriza.coli.treeapprox.DAG2TreeTransformer;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;
import fig.exec.Execution;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DAGStats implements Runnable {
	@Option
	public String pargDir = null;
	@Option
	public String conll08Dir = null;
	@Option
	public String autoDir = null;
	@Option
	public String conll06Dir = null;
	@Option
	public String xmlDir = null;
	@Option
	public String sdpDir=null;
	@Option
	public boolean asTree = false;
	@Option
	public String out = null;
	@Option
	public boolean reverse = false;
	@Option
	public String sections = "all";
	
	
	/**
	 * This default filter is replaced in run before any reader is built.
	 */
	FileFilter _sectionFileFilter = FileFilters.sectionFileFilter();

	public static void main(String[] args) {
		Execution.run(args, new DAGStats());
	}


	@Override
	public void run() {
		_sectionFileFilter = FileFilters.sectionFileFilter(sections);
		DAGSentenceReader dagReader = getDagReader();
		analys(dagReader);
	}

	List<DAG2TreeTransformer> d2ts = new ArrayList<>();
	{
		d2ts.add(new DAG2TreeBFS(false, "both", "distance"));
		d2ts.add(new DAG2TreeBFS(true, "both", "distance"));
		d2ts.add(new DAG2TreeDFS(false, "both", "distance"));
		d2ts.add(new DAG2TreeDFS_ForwardEdgeFirst(false, "both", "distance"));
		d2ts.add(new DAG2TreeDFS_ForwardEdgeFirst(true, "both", "distance"));
		d2ts.add(new DAG2TreeNonProjectiveSimple(false));
		d2ts.add(new DAG2TreeNonProjectiveSimple(true));
		d2ts.add(new DAG2TreeProjectiveSimple(false));
		d2ts.add(new DAG2TreeProjectiveSimple(true));
	}

	Set<String> labSet = new HashSet<String>();
	Set<String> treeLabSet = new HashSet<String>();

	/**
	 * These counters are instance fields, so repeated analys calls on one object keep adding to
	 * the same totals.
	 */
	int arcNum = 0;
	int crossArcPairNum = 0;

	private int allSents = 0;

	private int sentWithcrossingArcs = 0;
	

	/**
	 * Per sentence, it counts the sentence, adds its arcs and crossing pairs, collects its labels
	 * and tallies oracle coverage for each action in the list.
	 */
	private void analys(Iterable<SentenceForDAGParsing> dagReader) {
		List<AbstractAction> actions = new ArrayList<AbstractAction>();
		List<Integer> actionCovered = new ArrayList<Integer>();
		for(AbstractAction action : actions){
			actionCovered.add(0);
		}
		for (SentenceForDAGParsing sent : dagReader) {
			allSents++;
			PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
			Set<Pair<Pair<Integer, Integer>, String>> arcs = dag
					.toLabeledPairs();
			// toLabeledPairs returns a Set, so identical (head, dependent, label) arcs in one
			// sentence count only once.
			arcNum += arcs.size();
			crossArcPairNum += dag.crossingArcPairCount();
			// A sentence adds one here however many crossing pairs it has; for example, three
			// pairs add 3 to crossArcPairNum but 1 to sentWithcrossingArcs.
			if(dag.crossingArcPairCount()>0){
				sentWithcrossingArcs++;
			}

			for (Pair<Pair<Integer, Integer>, String> arc : arcs) {
				labSet.add(arc.getSecond());
			}
			for(int i=0;i<actions.size(); i++){
				AbstractAction action = actions.get(i);
				if(action.getOracleActions(dag)!=null){
					actionCovered.set(i, actionCovered.get(i)+1);
				}
			}
		}
		LogInfo.logs("num of label types: " + labSet.size() + " : " + labSet);
		LogInfo.logs("arcs : " + arcNum);
		LogInfo.logs("crossing pairs : " + crossArcPairNum);
		// The ratio is computed in double arithmetic, so 30 crossing sentences out of 120 gives
		// 0.25, and an empty corpus gives NaN rather than an exception.
		LogInfo.logs("crossing sents / all = "+sentWithcrossingArcs+" / "+allSents+" = "+sentWithcrossingArcs*1.0/allSents);
		for(int i=0;i<actions.size(); i++){
			AbstractAction action = actions.get(i);
			int covered = actionCovered.get(i);
			LogInfo.logs(action.getClass().getSimpleName()+" covered sents = "+covered);
		}
	}

	/**
	 * Works like the transformer's reader choice, but without the SDP 2015 option, and CoNLL 2008
	 * DAGs are always read without a syntax tree.
	 */
	private DAGSentenceReader getDagReader() {
		if (asTree) {
			if (conll08Dir != null) {
				return DAGSentenceReader.treesReaderFromCoNLL08(conll08Dir);
			} else if (conll06Dir != null) {
				return DAGSentenceReader.treesReaderFromCoNLL06(conll06Dir);
			}
		} else {
			if (conll08Dir != null) {
				return DAGSentenceReader.dagsReaderFromCoNLL08(conll08Dir,
						false);
			} else if (conll06Dir != null) {
				return DAGSentenceReader.dagsReaderFromPARGwithCoNLL06(
						new File(pargDir), new File(conll06Dir), false);
			} else if (autoDir != null) {
				return DAGSentenceReader.dagsReaderFromPARGwithCCGBank(
						new File(pargDir), _sectionFileFilter,
						new File(autoDir), _sectionFileFilter);
			} else if (xmlDir != null) {
				return DAGSentenceReader.dagsReaderFromXML(xmlDir, false);
			}else if(sdpDir!=null){
				return DAGSentenceReader.dagsReaderFromSDP(sdpDir);
			}
		}
		return null;
	}
}
