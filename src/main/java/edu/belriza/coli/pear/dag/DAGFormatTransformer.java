/*
 * Reads gold predicate-argument DAGs from the one corpus format that the options select,
 * optionally reverses them and pairs each with a tree, and writes every sentence as CoNLL 2008,
 * CoNLL 2009 or SDP. run sets the writer's label mode, builds the section filter and the reader,
 * opens the writer, then streams all sentences through toConll08, closing the writer even if that
 * throws. A sentence's tree comes from the DAG-to-tree transformer when toTree is set, otherwise
 * from a parallel CoNLL 2006 tree stream; withTree overrides both with the sentence's own syntax
 * tree. With toTree, the evaluator compares each gold DAG with the DAG rebuilt from its tree and
 * prints the totals at the end.
 */
package edu.belriza.coli.pear.dag;

import edu.belriza.coli.io.CCGPARGWriter;
import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.io.FileFilters;
import edu.belriza.coli.treeapprox.DAG2TreeBFS;
import edu.belriza.coli.treeapprox.DAG2TreeDFS;
import edu.belriza.coli.treeapprox.DAG2TreeDFS_ForwardEdgeFirst;
import edu.belriza.coli.treeapprox.DAG2TreeNonProjectiveSimple;
import edu.belriza.coli.treeapprox.DAG2TreeProjectiveSimple;
import edu.belriza.coli.treeapprox.DAG2TreeTransformer;

import fig.basic.Option;
import fig.exec.Execution;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DAGFormatTransformer implements Runnable {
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
	public String sdpDir = null;
	@Option
	public String sdp15Dir = null;
	@Option
	public boolean asTree = false;
	@Option
	public boolean withTree = false;
	@Option
	public String out = null;
	@Option
	public boolean reverse = false;
	@Option
	public String sections = "all";

	@Option
	public boolean toTree = false;
	@Option
	public String toTreeAlgo = "dfs";
	@Option
	public boolean toTreeArg1 = false;
	@Option
	public String toTreeArg2 = "both";
	@Option
	public String toTreeArg3 = "level";
	@Option
	public String targetFormat = "conll08";
	
	@Option
	public boolean addExplicitRoot = false;
	
	@Option
	public boolean unlab = false;

	public static void main(String[] args) {
		Execution.run(args, new DAGFormatTransformer());
	}

	private DAG2TreeTransformer dag2Tree;

	@Override
	public void run() {
		// UNLAB is a static field, so it is set before any printing and applies to every
		// CCGPARGWriter in the process.
		CCGPARGWriter.UNLAB = unlab;
		// The filter must exist before getDagReader runs, because the CCGBank branch passes it to
		// the reader.
		_sectionFileFilter = FileFilters.sectionFileFilter(sections);
		// This is null when none of the matching input directory options is set.
		DAGSentenceReader dagReader = getDagReader();
		_writer = new CCGPARGWriter(out);
		try {
			toConll08(dagReader);
		} finally {
			_writer.close();
		}
	}

	CCGPARGWriter _writer;

	/**
	 * Writes each sentence in the format named by targetFormat, compared case-insensitively; an
	 * unrecognised name writes nothing for that sentence.
	 */
	public void toConll08(Iterable<SentenceForDAGParsing> sents) {
		Evaluator evaluator = new Evaluator();

		if (toTree) {
			setToTreeTransformer();
		}
		Iterator<SentenceForDAGParsing> treeit = null;
		// The tree stream is advanced once per sentence, in step with sents, so both sources must
		// list the same sentences in the same order.
		if (!asTree && conll06Dir != null) {
			treeit = DAGSentenceReader.treesReaderFromCoNLL06(conll06Dir)
					.iterator();
		}
		for (SentenceForDAGParsing sent : sents) {
			if (reverse) {
				// Reversal comes first, so the transformer and every writer see the reversed
				// sentence.
				sent = sent.reverse();
			}
			PredicateArgumentAdjunctDAG tree = null;
			if (toTree) {
				tree = dag2Tree.toTree(sent.getGoldDAG());
				evaluator.registry(sent.getGoldDAG(), dag2Tree.toDAG(tree));
			} else if (treeit != null) {
				tree = treeit.next().getGoldDAG();
			}
			if (withTree) {
				tree = sent.getSyntaxTree();
			}

			if (targetFormat.equalsIgnoreCase("conll08")) {
				// Only the CoNLL 2008 output gets lower-cased word forms; CoNLL 2009 and SDP keep
				// the original case.
				List<String> lowerwords = new ArrayList<String>();
				for(String w : sent.words()){
					lowerwords.add(w.toLowerCase());
				}
				
				_writer.printOneSentenceCoNLL08(sent.getGoldDAG(), tree,
						lowerwords, Arrays.asList(sent.tags()), addExplicitRoot);
			} else if (targetFormat.equalsIgnoreCase("conll09")) {
				_writer.printOneSentenceCoNLL09(sent.getGoldDAG(), tree,
						Arrays.asList(sent.words()),
						Arrays.asList(sent.lemmas()),
						Arrays.asList(sent.tags()), addExplicitRoot);
			} else if (targetFormat.equalsIgnoreCase("sdp")) {
				// With a tree, this modifies the gold DAG in place, adding a "root" arc from 0 to the
				// right dependent that the tree gives for 0. Without one, the DAG's own root arcs
				// give the tops.
				if (tree != null) {
					// rightIndex is read straight off the result, so the tree must give node 0 a
					// right dependent.
					sent.getGoldDAG().addArc(0, tree.getOneRightArc(0).rightIndex, "root");
				}
				
				// Sentences whose id is null are all written with the same fixed id.
				_writer.printOneSentenceSDP(sent.getGoldDAG(),
						Arrays.asList(sent.words()),
						Arrays.asList(sent.lemmas()),
						Arrays.asList(sent.tags()), sent.id() != null ? sent.id() : "#20000000");
			}

		}
		if (toTree) {
			System.out.println("DAG to Tree eval:\n" + evaluator);
		}
	}

	/**
	 * Matches toTreeAlgo case-insensitively; the DFS, forward-edge-first and BFS variants take all
	 * three toTreeArg options, the projective and non-projective ones only toTreeArg1, and any
	 * other name leaves dag2Tree null.
	 */
	private void setToTreeTransformer() {
		if (toTreeAlgo.equalsIgnoreCase("DFS")) {
			dag2Tree = new DAG2TreeDFS(toTreeArg1, toTreeArg2, toTreeArg3);
		} else if (toTreeAlgo.equalsIgnoreCase("forwardedgefirst")) {
			dag2Tree = new DAG2TreeDFS_ForwardEdgeFirst(toTreeArg1, toTreeArg2,
					toTreeArg3);
		} else if (toTreeAlgo.equalsIgnoreCase("bfs")) {
			dag2Tree = new DAG2TreeBFS(toTreeArg1, toTreeArg2, toTreeArg3);
		} else if (toTreeAlgo.equalsIgnoreCase("projective")) {
			dag2Tree = new DAG2TreeProjectiveSimple(toTreeArg1);
		} else if (toTreeAlgo.equalsIgnoreCase("nonprojective")) {
			dag2Tree = new DAG2TreeNonProjectiveSimple(toTreeArg1);
		}
	}

	FileFilter _sectionFileFilter;

	/**
	 * Tries the input options in a fixed order and returns the first match; with asTree only CoNLL
	 * 2008 or 2006 are read, and null comes back if nothing matches.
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
						withTree);
			} else if (conll06Dir != null) {
				// In DAG mode conll06Dir pairs the DAGs in pargDir with CoNLL 2006 files, so
				// pargDir must also be set.
				return DAGSentenceReader.dagsReaderFromPARGwithCoNLL06(
						new File(pargDir), new File(conll06Dir), false);

			} else if (autoDir != null) {
				// The same section filter is applied to both the PARG and the CCGBank directories,
				// so both yield the same sections.
				return DAGSentenceReader.dagsReaderFromPARGwithCCGBank(
						new File(pargDir), _sectionFileFilter,
						new File(autoDir), _sectionFileFilter);

			} else if (xmlDir != null) {
				return DAGSentenceReader.dagsReaderFromXML(xmlDir, false);
			}else if(sdpDir != null){
				return DAGSentenceReader.dagsReaderFromSDP(sdpDir);
			}else if(sdp15Dir!=null){
				return DAGSentenceReader.dagsReaderFromSDP15(sdp15Dir);
			}
		}
		return null;
	}
}
