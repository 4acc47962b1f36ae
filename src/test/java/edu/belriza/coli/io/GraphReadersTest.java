/*
 * Reads the shared files under RES through each DAGSentenceReader factory and compares the
 * resulting DAGs as sorted "head->dependent:label" strings built by arcs. The read helper drains a
 * reader into a list so tests can index sentences. DAGSentenceReader.main is checked through the
 * count it prints and the SDP file it writes back.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertEquals;

import edu.belriza.coli.Stdout;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Pair;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The readers of DAGSentenceReader on blocks with a root arc, an empty or unlabeled cell and an
 * empty DAG; the escaping of brackets; the reader check of DAGSentenceReader.main.
 */
public class GraphReadersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Folder of gold and system files that other tests also use.
	 */
	private static final String RES = "src/test/resources/jobs/";

	/**
	 * Sorting makes the result independent of the order toLabeledPairs returns. A DAG with no arcs
	 * gives "", and an unlabeled arc prints its label as "null".
	 */
	private static String arcs(PredicateArgumentAdjunctDAG dag) {
		List<String> arcs = new ArrayList<String>();
		for (Pair<Pair<Integer, Integer>, String> a : dag.toLabeledPairs())
			arcs.add(a.getFirst().getFirst() + "->" + a.getFirst().getSecond() + ":" + a.getSecond());
		Collections.sort(arcs);
		return String.join(" ", arcs);
	}

	/**
	 * Iterates the reader to the end, so every sentence is parsed before a test looks at any of
	 * them.
	 */
	private static List<SentenceForDAGParsing> read(DAGSentenceReader reader) {
		List<SentenceForDAGParsing> sents = new ArrayList<SentenceForDAGParsing>();
		for (SentenceForDAGParsing s : reader)
			sents.add(s);
		return sents;
	}

	@Test
	public void mainChecksAndWritesSDP() throws Exception {
		File out = new File(tmp.getRoot(), "out.sdp");
		// The format name is given here in lower case and as "SDP" elsewhere. The printed 3 is the
		// sentence count, and the rewritten file must equal the input line for line.
		assertEquals("3\n", Stdout.of(() -> DAGSentenceReader.main(new String[] { "sdp", RES + "gold.sdp", out.getPath() })));
		assertEquals(Files.readAllLines(Paths.get(RES + "gold.sdp")), Files.readAllLines(out.toPath()));
	}

	@Test
	public void sdp() {
		List<SentenceForDAGParsing> s = read(DAGSentenceReader.dagsReaderFromSDP(RES + "gold.sdp"));
		// The id keeps its leading "#".
		assertEquals("#20001001", s.get(0).id());
		// TOP gives the root arc; "_" cells give no arc
		assertEquals("0->2:ROOT 2->1:ARG1", arcs(s.get(0).getGoldDAG()));
		// The third sentence has no arcs at all, yet its length of 2 survives.
		assertEquals("", arcs(s.get(2).getGoldDAG()));
		assertEquals(2, s.get(2).getGoldDAG().sentenceLength());
	}

	@Test
	public void sdpFilesOfAFolderEachStartingWithAHeaderBlock() throws Exception {
		// A header block and a blank line are put before the gold sentences in each of two files.
		// These give 3 + 3 = 6 sentences, so index 3 is the first sentence of the second file.
		List<String> lines = new ArrayList<String>(Arrays.asList("#SDP 2014 section 00", ""));
		lines.addAll(Files.readAllLines(Paths.get(RES + "gold.sdp")));
		Files.write(tmp.newFile("a.sdp").toPath(), lines);
		Files.write(tmp.newFile("b.sdp").toPath(), lines);
		List<SentenceForDAGParsing> s = read(DAGSentenceReader.dagsReaderFromSDP(tmp.getRoot()));
		assertEquals(6, s.size());
		assertEquals("#20001001", s.get(3).id());
		assertEquals("0->2:ROOT 2->1:ARG1", arcs(s.get(3).getGoldDAG()));
	}

	@Test
	public void sdp15() {
		List<SentenceForDAGParsing> s = read(DAGSentenceReader.dagsReaderFromSDP15(RES + "gold.sdp15"));
		assertEquals(3, s.size());
		assertEquals("#20001001", s.get(0).id());
		assertEquals("0->2:ROOT 2->1:ARG1", arcs(s.get(0).getGoldDAG()));
		// The sense column comes back per token, with "_" where a token has none.
		assertEquals("[_, v:e-i, _]", Arrays.toString(s.get(0).getSense()));
		assertEquals("", arcs(s.get(2).getGoldDAG()));
	}

	@Test
	public void conll08() {
		List<SentenceForDAGParsing> s = read(DAGSentenceReader.dagsReaderFromCoNLL08(RES + "gold.conll08"));
		// the root arc is in the tree only
		assertEquals("2->1:A0", arcs(s.get(0).getGoldDAG()));
		// The syntax tree comes from the head and relation columns and, unlike the semantic DAG,
		// includes 0->2.
		assertEquals("0->2:ROOT 2->1:SBJ 2->3:P", arcs(s.get(0).getSyntaxTree()));
		assertEquals("2->1:A0 2->3:A1", arcs(s.get(1).getGoldDAG()));
		// ten columns: no predicate column
		assertEquals("", arcs(s.get(2).getGoldDAG()));
	}

	@Test
	public void pargWithCoNLL06() {
		List<SentenceForDAGParsing> s = read(
				DAGSentenceReader.dagsReaderFromPARGwithCoNLL06(RES + "gold.parg", RES + "gold.conll06"));
		// PARG arcs run head -> argument, labelled with the slot; the length field is the last index
		assertEquals("2->1:1", arcs(s.get(0).getGoldDAG()));
		// The syntax tree of this reader comes from the CoNLL 2006 file, which holds the root arc.
		assertEquals("0->2:ROOT 2->1:SBJ", arcs(s.get(0).getSyntaxTree()));
		assertEquals("2->1:1 2->3:2", arcs(s.get(1).getGoldDAG()));
		assertEquals("", arcs(s.get(2).getGoldDAG()));
		assertEquals(1, s.get(2).getGoldDAG().sentenceLength());
	}

	@Test
	public void stanfordWithCoNLL06() {
		List<SentenceForDAGParsing> s = read(
				DAGSentenceReader.dagsReaderFromStanfordFormatWithCoNLL06(RES + "gold.stanford", RES + "gold.conll06"));
		// This format has its own root relation, so here the root arc is part of the semantic DAG.
		assertEquals("0->2:root 2->1:nsubj", arcs(s.get(0).getGoldDAG()));
		assertEquals("0->1:root", arcs(s.get(2).getGoldDAG()));
		// a self-arc is dropped, a repeated arc joins its labels
		assertEquals("2->1:nsubj:dobj", arcs(PredicateArgumentAdjunctDAG.buildDagFromStanfordPARG(
				new String[] { "dep(a-1, a-1)", "nsubj(b-2, a-1)", "dobj(b-2', a-1)" }, 2)));
	}

	@Test
	public void moreTreesWithHeadsOnly() throws Exception {
		File trees = tmp.newFile("heads.conll");
		// One head per line and a blank line between trees. Sentence one has heads 2, 0, 2: token
		// 2 gets head 0, so the arcs are 0->2, 2->1 and 2->3. Trees are matched to sentences in
		// order.
		Files.write(trees.toPath(), "2\n0\n2\n\n2\n0\n_\n2\n\n0\n1\n\n".getBytes("UTF-8"));
		List<SentenceForDAGParsing> s = read(DAGSentenceReader.DAGSentenceReaderWithMoreTrees(
				DAGSentenceReader.dagsReaderFromSDP(RES + "gold.sdp"), trees.getPath()));
		// one column: unlabeled arcs; "_": no head
		assertEquals("0->2:null 2->1:null 2->3:null", arcs(s.get(0).getMoreSyntaxTrees().get(0)));
		assertEquals("0->2:null 2->1:null 2->4:null", arcs(s.get(1).getMoreSyntaxTrees().get(0)));
		assertEquals("0->1:null 1->2:null", arcs(s.get(2).getMoreSyntaxTrees().get(0)));
	}

	@Test
	public void bracketsAreEscapedAndWrittenBack() throws Exception {
		File in = tmp.newFile("br.sdp"), out = new File(tmp.getRoot(), "out.sdp");
		// Input words and tags include "(", ")" and "[", which the reader replaces on the way in.
		List<String> lines = Arrays.asList("#20003001", "1\tleft\tleave\tVBD\t+\t+\t_", "2\t(\t(\t(\t-\t-\t_",
				"3\tquietly\tquietly\tRB\t-\t-\tARG1", "4\t)\t)\t)\t-\t-\t_", "5\t[\t[\t[\t-\t-\t_", "");
		Files.write(in.toPath(), lines);
		SentenceForDAGParsing s = read(DAGSentenceReader.dagsReaderFromSDP(in.getPath())).get(0);
		// Words become -LRB-, -RRB- and -LSB-. Tags become LRB and RRB for round brackets but
		// -LSB- for the square one.
		assertEquals("[left, -LRB-, quietly, -RRB-, -LSB-]", Arrays.toString(s.words()));
		assertEquals("[VBD, LRB, RB, RRB, -LSB-]", Arrays.toString(s.tags()));
		// lemmas stay as they are
		assertEquals("[leave, (, quietly, ), []", Arrays.toString(s.lemmas()));
		// Writing back restores the original bracket characters, so the output must equal the
		// input lines.
		Stdout.of(() -> DAGSentenceReader.main(new String[] { "SDP", in.getPath(), out.getPath() }));
		assertEquals(lines, Files.readAllLines(out.toPath()));
	}
}
