/*
 * Turns dependency-graph corpora in several formats into a stream of SentenceForDAGParsing
 * objects, each with words, tags and a gold PredicateArgumentAdjunctDAG, and in some readers a
 * syntax tree as well. Each nested subclass expands its input path into a sorted file list through
 * listFiles. It then hands out a look-ahead iterator that keeps one prepared sentence in nextSent,
 * refills it with readNext after every next call, and opens the following file when the current
 * reader returns null. Readers that pair two corpora advance their two file lists separately, so
 * sentences must appear in the same order on both sides. Static factory methods pick the subclass
 * and its defaults, and MoreTreesReader wraps any reader to attach extra trees read in step.
 */
package edu.belriza.coli.io;

import edu.belriza.coli.ccg.CCGNode;
import edu.belriza.coli.ccg.CCGTerminalNode;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;
import edu.belriza.coli.viewer.DepTree;
import edu.belriza.coli.viewer.Token;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;

import org.xml.sax.SAXException;

/***
 * Abstraction for reading DAG corpus to obtain each sentence.
 */
public abstract class DAGSentenceReader implements Iterable<SentenceForDAGParsing> {

	/**
	 * Column indices into the column-major arrays the CoNLL readers return: conll[WORD_COL] is the
	 * whole word column of a block and conll[POS_COL] its whole POS column.
	 */
	private static final int WORD_COL = 1;
	private static final int POS_COL = 3;
	/**
	 * Used instead when a block has exactly four columns; words and tags then sit in columns 0 and
	 * 1.
	 */
	private static final int MALT_WORD_COL = 0;
	private static final int MALT_POS_COL = 1;

	/**
	 * Pairs each PARG dependency block with the next CCGbank derivation, taking words, modified
	 * POS tags and category strings from the derivation's terminals.
	 */
	private static class DAGsFromPARGwithCCGBank extends DAGSentenceReader {

		private class DAGSentenceIterator implements Iterator<SentenceForDAGParsing> {

			/**
			 * Sentence prepared ahead of time; null means the input is exhausted, and that is all
			 * hasNext reports.
			 */
			SentenceForDAGParsing nextSent;

			/**
			 * Index of the next file to open in each list; each is post-incremented when a file is
			 * opened, so it equals the number of files opened so far.
			 */
			int ccgFileIdx = 0;
			int pargFileIdx = 0;

			CCGPARGReader pargReader;
			Iterator<CCGNode> ccgBankIter = null;

			/**
			 * Opens the first file of each list and primes nextSent, so hasNext is correct before
			 * the first next call. With either list empty nothing is opened and the iteration is
			 * empty from the start.
			 */
			DAGSentenceIterator() {
				if (_pargFiles.isEmpty() || _ccgFiles.isEmpty()) {
					nextSent = null;
				} else {
					pargReader = new CCGPARGReader(_pargFiles.get(pargFileIdx++));
					try {
						CCGBankReader ccgBankReader = new CCGBankReader(_ccgFiles.get(ccgFileIdx++));
						ccgBankIter = ccgBankReader.iterator();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
					readNext();
				}
			}

			/**
			 * Builds the next sentence or leaves nextSent null. A null PARG block means the
			 * current PARG file is done, and only one further file is tried per call. The CCGbank
			 * side switches files on its own, so the two lists need not split at the same sentence
			 * boundaries.
			 */
			private void readNext() {
				// Cleared first so that every early return below ends the iteration.
				nextSent = null;

				String[][] parg = null;
				PredicateArgumentAdjunctDAG dag = null;
				String[] ws = null;
				String[] ps = null;
				try {
					parg = pargReader.readNext();
					if (parg == null && pargFileIdx < _pargFiles.size()) {
						pargReader.close();
						pargReader = new CCGPARGReader(_pargFiles.get(pargFileIdx++));
						parg = pargReader.readNext();
					} else if (parg == null) {
						return;
					}

				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				// The DAG comes from the PARG block alone; the derivation read next only adds
				// categories, the optional tree and the token strings.
				dag = PredicateArgumentAdjunctDAG.buildDagFromPARG(parg);

				CCGNode ccgNode = null;

				// When the current derivation file is exhausted the next one is opened and its
				// first derivation taken; with no files left nextSent stays null.
				if (ccgBankIter.hasNext()) {
					ccgNode = ccgBankIter.next();
				} else {
					if (ccgFileIdx < _ccgFiles.size()) {
						try {
							CCGBankReader ccgBankReader = new CCGBankReader(_ccgFiles.get(ccgFileIdx++));
							ccgBankIter = ccgBankReader.iterator();
							ccgNode = ccgBankIter.next();
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					} else {
						return;
					}
				}
				
				// The derivation is still needed below for tokens and types even when it is not
				// stored on the DAG.
				if (withCCGTree)
					dag.setCCGTree(ccgNode);

				// Index i of ws, ps and types always refers to the same terminal, in the order
				// collectTerminalNodes returns them.
				List<CCGTerminalNode> terminals = ccgNode.collectTerminalNodes();
				ws = new String[terminals.size()];
				ps = new String[terminals.size()];
				String[] types = new String[terminals.size()];

				for (int i = 0; i < terminals.size(); i++) {
					CCGTerminalNode t = terminals.get(i);
					ws[i] = t.word();
					ps[i] = t.modPOS();
					types[i] = t.categoryToString();
				}

				dag.setTypes(types);

				// Guards the pairing: if the PARG block and the derivation disagree on token
				// count, for example a 12-token derivation against a DAG of length 11, iteration
				// stops with an exception.
				if (ws.length != dag.sentenceLength())
					throw new RuntimeException("Different sentence length");

				nextSent = new SentenceForDAGParsing(ws, ps, dag);

			}

			public boolean hasNext() {
				if (nextSent != null)
					return true;
				return false;
			}

			/**
			 * Returns the prepared sentence and reads the following one before returning, so a
			 * reading error surfaces on the call that hands out the previous sentence.
			 */
			public SentenceForDAGParsing next() {
				if (nextSent == null)
					throw new NoSuchElementException();
				SentenceForDAGParsing ret = nextSent;
				readNext();
				return ret;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		}

		/**
		 * Both lists are sorted at construction and consumed in that order.
		 */
		private List<File> _pargFiles;
		private List<File> _ccgFiles;
		private boolean withCCGTree;

		/**
		 * Each path may be a single file or a directory searched recursively; the filters choose
		 * which files are collected.
		 */
		DAGsFromPARGwithCCGBank(File parg, FileFilter pargFileFilter, File ccgFile, FileFilter ccgFileFilter,
				boolean withCCGTree) {
			_pargFiles = listFiles(parg, pargFileFilter);
			_ccgFiles = listFiles(ccgFile, ccgFileFilter);
			this.withCCGTree = withCCGTree;
		}

		public Iterator<SentenceForDAGParsing> iterator() {
			return new DAGSentenceIterator();
		}

	}

	/**
	 * Pairs each PARG block with the next CoNLL block; the PARG side gives the DAG, the CoNLL side
	 * gives words, tags and, when withTree is set, a syntax tree.
	 */
	private static class DAGsFromPARGwithCoNLL06 extends DAGSentenceReader {

		private class DAGSentenceIterator implements Iterator<SentenceForDAGParsing> {

			SentenceForDAGParsing nextSent;

			int conllFileIdx = 0;
			CoNLLReader conllReader;

			int pargFileIdx = 0;
			CCGPARGReader pargReader;

			/**
			 * Opens the first CoNLL and PARG files and primes the first sentence; an empty list on
			 * either side gives an empty iteration.
			 */
			DAGSentenceIterator() {
				if (_pargFiles.isEmpty() || _conllFiles.isEmpty()) {
					nextSent = null;
				} else {
					conllReader = new CoNLLReader(_conllFiles.get(conllFileIdx++));
					pargReader = new CCGPARGReader(_pargFiles.get(pargFileIdx++));
					readNext();
				}
			}

			/**
			 * Reads one PARG block and then one CoNLL block, each side switching to its next file
			 * at most once; a null from either side leaves nextSent null.
			 */
			private void readNext() {
				nextSent = null;

				String[][] conll = null;
				String[][] parg = null;
				try {

					parg = pargReader.readNext();
					if (parg == null && pargFileIdx < _pargFiles.size()) {
						pargReader.close();
						pargReader = new CCGPARGReader(_pargFiles.get(pargFileIdx++));
						parg = pargReader.readNext();
					} else if (parg == null) {
						return;
					}

					conll = conllReader.readNext();
					if (conll == null && conllFileIdx < _conllFiles.size()) {
						conllReader.close();
						conllReader = new CoNLLReader(_conllFiles.get(conllFileIdx++));
						conll = conllReader.readNext();
					} else if (conll == null) {
						return;
					}

				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				PredicateArgumentAdjunctDAG dag = null;
				PredicateArgumentAdjunctDAG tree = null;
				dag = PredicateArgumentAdjunctDAG.buildDagFromPARG(parg);
				
				String[] ws = null;
				String[] ps = null;
				// A four-column block is read in the MALT layout and its tree built with
				// buildTreeFromMALT; any other width uses the CoNLL-06 columns 1 and 3 and
				// buildTreeFromCONLL06.
				if (conll.length == 4) {
					ws = conll[MALT_WORD_COL];
					ps = conll[MALT_POS_COL];
					if (withTree) {
						tree = PredicateArgumentAdjunctDAG.buildTreeFromMALT(conll);
					}
				} else {
					ws = conll[WORD_COL];
					ps = conll[POS_COL];
					if (withTree) {
						tree = PredicateArgumentAdjunctDAG.buildTreeFromCONLL06(conll);
					}
				}
				// tree stays null when withTree is false.
				nextSent = new SentenceForDAGParsing(ws, ps, dag, tree);
			}

			public boolean hasNext() {
				if (nextSent != null)
					return true;
				return false;
			}

			public SentenceForDAGParsing next() {
				if (nextSent == null)
					throw new NoSuchElementException();
				SentenceForDAGParsing ret = nextSent;
				readNext();
				return ret;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

		}

		private List<File> _pargFiles;
		private List<File> _conllFiles;
		private boolean withTree;

		DAGsFromPARGwithCoNLL06(File parg, FileFilter pargFileFilter, File conll, FileFilter conllFileFilter,
				boolean withTree) {
			_pargFiles = listFiles(parg, pargFileFilter);
			_conllFiles = listFiles(conll, conllFileFilter);
			this.withTree = withTree;
		}

		public Iterator<SentenceForDAGParsing> iterator() {
			return new DAGSentenceIterator();
		}

	}

	/**
	 * Reads SDP blocks, which come back row by row with an id row first, and turns each into a
	 * sentence with id, words, lemmas, tags, optional senses and a DAG.
	 */
	private static class DAGsFromSDP extends DAGSentenceReader {

		class DAGSentenceIterator implements Iterator<SentenceForDAGParsing> {

			/**
			 * Opens the first file and primes nextSent; with no files nextSent stays null.
			 */
			public DAGSentenceIterator() {
				if (_sdpFiles.isEmpty()) {
					nextSent = null;
					return;
				}
				conllReader = new CCGPARGReader(_sdpFiles.get(fileIdx++));
				readNext();
			}

			SentenceForDAGParsing nextSent;
			int fileIdx = 0;

			CCGPARGReader conllReader;

			/**
			 * Fetches the next block with more than one row, then transposes it so that each
			 * column becomes an array indexed by token.
			 */
			private void readNext() {

				nextSent = null;

				String[][] conll = null;
				try {

					conll = conllReader.readSDPNext();
					// Blocks with at most one row (an id line and no tokens) are skipped, here and
					// at the start of the next file, so transpose always sees at least one token row.
					while (conll != null && conll.length <= 1)
						conll = conllReader.readSDPNext();

					// If the current file has no further usable block, one more file is opened and
					// searched the same way; with none left iteration ends.
					if (conll == null && fileIdx < _sdpFiles.size()) {
						conllReader.close();
						conllReader = new CCGPARGReader(_sdpFiles.get(fileIdx++));
						conll = conllReader.readSDPNext();
						while (conll != null && conll.length <= 1)
							conll = conllReader.readSDPNext();

					} else if (conll == null) {
						return;
					}

				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				// The id is read before transpose, because transpose drops row 0.
				String id = conll[0][0];
				conll = transpose(conll);
				PredicateArgumentAdjunctDAG dag = null;
				// A DAG is built only when edges are wanted and the block has more than four
				// columns; otherwise an edgeless DAG sized by the token count conll[0].length is
				// used, e.g. 7 for a 7-token block.
				if (!_noDAG && conll.length > 4)
					dag = PredicateArgumentAdjunctDAG.buildDAGFromSDP(conll, format);
				else
					dag = new PredicateArgumentAdjunctDAG(conll[0].length);

				// After transposing, columns 1, 2 and 3 hold the word, lemma and POS of every
				// token.
				String[] ws = conll[1];
				String[] ls = conll[2];
				String[] ps = conll[3];
				String[] sense = null;
				// The sense column, index 6, is read only for SDP15 and only when the block has
				// it.
				if (format == SDPFormat.SDP15 && conll.length > 6)
					sense = conll[6];
				nextSent = new SentenceForDAGParsing(id, ws, ls, ps, sense, dag);

			}

			/**
			 * Swaps rows and columns while dropping row 0, with transposed[j][i-1] = conll[i][j].
			 * Example: an id row plus two token rows of seven fields each gives a 7 by 2 array.
			 * The width comes from conll[1], so each later token row needs at least that many
			 * fields.
			 */
			private String[][] transpose(String[][] conll) {
				// Without a token row there is no conll[1] to size the result.
				if (conll.length <= 1)
					return new String[0][0];
				String[][] transposed = new String[conll[1].length][conll.length - 1];
				for (int i = 1; i < conll.length; i++)
					for (int j = 0; j < transposed.length; j++)
						transposed[j][i - 1] = conll[i][j];
				return transposed;
			}

			public boolean hasNext() {
				if (nextSent != null)
					return true;
				return false;
			}

			public SentenceForDAGParsing next() {
				if (nextSent == null)
					throw new NoSuchElementException();
				SentenceForDAGParsing ret = nextSent;
				readNext();
				return ret;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

		}

		/**
		 * _noDAG skips DAG building; format decides whether the sense column is read and is passed
		 * on to buildDAGFromSDP.
		 */
		private List<File> _sdpFiles;
		private boolean _noDAG;
		private SDPFormat format;

		/**
		 * Collects every file under sdpFile with the trivial filter; the shorter constructors
		 * default to building DAGs and to SDP14.
		 */
		DAGsFromSDP(File sdpFile, boolean noDAG, SDPFormat format) {
			_sdpFiles = listFiles(sdpFile, FileFilters.trivialFileFilter);
			this._noDAG = noDAG;
			this.format = format;
		}

		DAGsFromSDP(File sdpFile, boolean noDAG) {
			this(sdpFile, noDAG, SDPFormat.SDP14);
		}

		DAGsFromSDP(File sdpFile) {
			this(sdpFile, false);
		}

		DAGsFromSDP(File sdpFile, SDPFormat format) {
			this(sdpFile, false, format);
		}

		public Iterator<SentenceForDAGParsing> iterator() {
			return new DAGSentenceIterator();
		}

	}

	/**
	 * Pairs each Stanford-format dependency record with the next CoNLL block; the CoNLL side
	 * supplies tokens and the optional tree, and the DAG is built from the Stanford record sized
	 * to that token count.
	 */
	private static class DAGsFromStanfordFormatWithCoNLL06 extends DAGSentenceReader {

		private class DAGSentenceIterator implements Iterator<SentenceForDAGParsing> {

			SentenceForDAGParsing nextSent;

			int conllFileIdx = 0;
			CoNLLReader conllReader;

			int pargFileIdx = 0;
			CCGPARGReader pargReader;

			DAGSentenceIterator() {
				if (_pargFiles.isEmpty() || _conllFiles.isEmpty()) {
					nextSent = null;
				} else {
					conllReader = new CoNLLReader(_conllFiles.get(conllFileIdx++));
					pargReader = new CCGPARGReader(_pargFiles.get(pargFileIdx++));
					readNext();
				}
			}

			/**
			 * Reads the Stanford record first and then the CoNLL block, each switching to its next
			 * file at most once; a null on either side ends iteration.
			 */
			private void readNext() {
				nextSent = null;

				String[][] conll = null;
				String[] parg = null;
				try {
					parg = pargReader.readStanfordNext();
					if (parg == null && pargFileIdx < _pargFiles.size()) {
						pargReader.close();
						pargReader = new CCGPARGReader(_pargFiles.get(pargFileIdx++));
						parg = pargReader.readStanfordNext();
					} else if (parg == null) {
						return;
					}

					conll = conllReader.readNext();
					if (conll == null && conllFileIdx < _conllFiles.size()) {
						conllReader.close();
						conllReader = new CoNLLReader(_conllFiles.get(conllFileIdx++));
						conll = conllReader.readNext();
					} else if (conll == null) {
						return;
					}

				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				String[] ws = null;
				String[] ps = null;
				
				PredicateArgumentAdjunctDAG tree = null;
				if (conll.length == 4) {
					ws = conll[MALT_WORD_COL];
					ps = conll[MALT_POS_COL];
					if (withTree) {
						tree = PredicateArgumentAdjunctDAG.buildTreeFromMALT(conll);
					}
				} else {
					ws = conll[WORD_COL];
					ps = conll[POS_COL];
					if (withTree) {
						tree = PredicateArgumentAdjunctDAG.buildTreeFromCONLL06(conll);
					}
				}
				// Built last because buildDagFromStanfordPARG needs the sentence length, which
				// only the CoNLL words supply; a 9-word block yields a DAG for 9 tokens.
				PredicateArgumentAdjunctDAG dag = PredicateArgumentAdjunctDAG.buildDagFromStanfordPARG(parg,
						ws.length);
				nextSent = new SentenceForDAGParsing(ws, ps, dag, tree);
			}

			public boolean hasNext() {
				if (nextSent != null)
					return true;
				return false;
			}

			public SentenceForDAGParsing next() {
				if (nextSent == null)
					throw new NoSuchElementException();
				SentenceForDAGParsing ret = nextSent;
				readNext();
				return ret;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

		}

		private List<File> _pargFiles;
		private List<File> _conllFiles;
		private boolean withTree;

		DAGsFromStanfordFormatWithCoNLL06(File parg, FileFilter pargFileFilter, File conll, FileFilter conllFileFilter,
				boolean withTree) {
			_pargFiles = listFiles(parg, pargFileFilter);
			_conllFiles = listFiles(conll, conllFileFilter);
			this.withTree = withTree;
		}

		public Iterator<SentenceForDAGParsing> iterator() {
			return new DAGSentenceIterator();
		}

	}

	/**
	 * Reads XML parse results; each file yields parallel lists of deep dependency graphs, token
	 * maps and, if requested, surface trees, consumed one entry each per sentence.
	 */
	private static class DAGsFromXML extends DAGSentenceReader {

		class DAGSentenceIterator implements Iterator<SentenceForDAGParsing> {

			/**
			 * Loads the first file and primes nextSent; with no files nothing is loaded and
			 * nextSent stays null.
			 */
			public DAGSentenceIterator() {
				if (_xmlFiles.isEmpty()) {
					nextSent = null;
					return;
				}

				readNextXMLFile(_xmlFiles.get(fileIdx++));
				readNext();
			}

			SentenceForDAGParsing nextSent;
			int fileIdx = 0;

			/**
			 * Parallel iterators over the current file: the i-th graph, the i-th token map and the
			 * i-th tree describe the same sentence.
			 */
			Iterator<DepTree> dags;
			Iterator<DepTree> trees;
			Iterator<LinkedHashMap<Integer, Token>> tokenLists;

			/**
			 * Parses the whole file up front and replaces the iterators; trees is only refreshed
			 * when withTree is set, the only case in which it is read.
			 */
			private void readNextXMLFile(File xmlFile) {
				XMLParseResultIO xmlReader = new XMLParseResultIO(xmlFile.getPath());
				try {
					xmlReader.importFromFile();
				} catch (IOException e) {
					throw new RuntimeException(e);
				} catch (SAXException e) {
					throw new RuntimeException(e);
				}
				dags = xmlReader.getDeepdepTreebank().iterator();
				tokenLists = xmlReader.getTokenLists().iterator();
				if (withTree)
					trees = xmlReader.getDepTreebank().iterator();
			}

			/**
			 * The end of the current file is judged by the graph iterator alone, so the token and
			 * tree lists are read in step with it.
			 */
			private void readNext() {

				nextSent = null;

				if (!dags.hasNext()) {
					if (fileIdx < _xmlFiles.size()) {
						readNextXMLFile(_xmlFiles.get(fileIdx++));
					} else {
						return;
					}
				}

				// LinkedHashMap keeps insertion order, so the tokens come out in the order the
				// file gave them.
				List<Token> tokens = new ArrayList<Token>(tokenLists.next().values());
				List<String> wordList = new ArrayList<String>();
				List<String> posList = new ArrayList<String>();

				DepTree nextDag = dags.next();
				PredicateArgumentAdjunctDAG dag;
				// A null graph entry gets an edgeless DAG sized to all tokens in the map,
				// including any with ID -1.
				if (nextDag != null)
					dag = PredicateArgumentAdjunctDAG.builDagFromDepTree(nextDag);
				else
					dag = new PredicateArgumentAdjunctDAG(tokens.size());

				PredicateArgumentAdjunctDAG tree = null;
				if (withTree) {
					DepTree nextTree = trees.next();
					// With withTree set, every sentence must have a tree; a null entry stops
					// iteration.
					if (nextTree == null) {
						throw new RuntimeException("No correspoding tree.");
					}
					tree = PredicateArgumentAdjunctDAG.builDagFromDepTree(nextTree);
				}
				for (int i = 0; i < tokens.size(); i++) {
					Token t = tokens.get(i);
					// Tokens with ID -1 are left out of the word and POS lists, so ws counts only
					// real tokens. A token without a pos gets "_", so ps stays aligned with ws.
					if (t.getID() != -1) {
						wordList.add(t.gethead());
						String pos = t.getProperty("pos");
						if (pos != null)
							posList.add(pos);
						else {
							System.err.println("no pos");
							posList.add("_");
						}
					}
				}

				String[] ws = wordList.toArray(new String[0]);
				String[] ps = posList.toArray(new String[0]);

				// Checks that the DAG and the filtered token list agree, printing the words before
				// throwing so the offending sentence can be found.
				if (ws.length != dag.sentenceLength()) {
					System.out.println(Arrays.toString(ws));
					throw new RuntimeException("Different sentence length: " + ws.length + ":" + dag.sentenceLength());
				}
				nextSent = new SentenceForDAGParsing(ws, ps, dag, tree);

			}

			public boolean hasNext() {
				if (nextSent != null)
					return true;
				return false;
			}

			public SentenceForDAGParsing next() {
				if (nextSent == null)
					throw new NoSuchElementException();
				SentenceForDAGParsing ret = nextSent;
				readNext();
				return ret;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

		}

		private List<File> _xmlFiles;
		private boolean withTree;

		/**
		 * xmlFile may be a single file or a directory searched recursively with xmlFileFilter.
		 */
		public DAGsFromXML(File xmlFile, FileFilter xmlFileFilter, boolean withTree) {
			_xmlFiles = listFiles(xmlFile, xmlFileFilter);
			this.withTree = withTree;
		}

		public Iterator<SentenceForDAGParsing> iterator() {
			return new DAGSentenceIterator();
		}
	}

	/**
	 * Reads CoNLL-08 blocks, building a tree, a DAG or both from the same block according to
	 * graphType.
	 */
	private static class FromCoNLL08 extends DAGSentenceReader {

		class DAGSentenceIterator implements Iterator<SentenceForDAGParsing> {

			public DAGSentenceIterator() {
				if (_conllFiles.isEmpty()) {
					nextSent = null;
					return;
				}
				conllReader = new CoNLLReader(_conllFiles.get(fileIdx++));
				readNext();
			}

			SentenceForDAGParsing nextSent;
			int fileIdx = 0;

			CoNLLReader conllReader;

			/**
			 * Reads the next block, switching to the next file at most once; a null block ends
			 * iteration.
			 */
			private void readNext() {
				nextSent = null;

				String[][] conll = null;
				try {

					conll = conllReader.readNext();
					if (conll == null && fileIdx < _conllFiles.size()) {
						conllReader.close();
						conllReader = new CoNLLReader(_conllFiles.get(fileIdx++));
						conll = conllReader.readNext();
					} else if (conll == null) {
						return;
					}

				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				PredicateArgumentAdjunctDAG dag = null;
				PredicateArgumentAdjunctDAG tree = null;
				// TREE_ONLY stores the tree in the DAG slot, so it is what consumers read as the
				// gold graph; DAG_WITH_TREE fills both slots from the same block.
				if (graphType == GraphType.TREE_ONLY) {
					dag = PredicateArgumentAdjunctDAG.buildTreeFromCONLL08(conll);
				} else if (graphType == GraphType.DAG_ONLY) {
					dag = PredicateArgumentAdjunctDAG.buildDagFromCONLL08(conll);
				} else if (graphType == GraphType.DAG_WITH_TREE) {
					dag = PredicateArgumentAdjunctDAG.buildDagFromCONLL08(conll);
					tree = PredicateArgumentAdjunctDAG.buildTreeFromCONLL08(conll);
				}

				// Words and tags are taken from the same columns as for CoNLL-06.
				String[] ws = conll[WORD_COL];
				String[] ps = conll[POS_COL];
				nextSent = new SentenceForDAGParsing(ws, ps, dag, tree);

			}

			public boolean hasNext() {
				if (nextSent != null)
					return true;
				return false;
			}

			public SentenceForDAGParsing next() {
				if (nextSent == null)
					throw new NoSuchElementException();
				SentenceForDAGParsing ret = nextSent;
				readNext();
				return ret;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

		}

		private List<File> _conllFiles;
		private GraphType graphType;

		FromCoNLL08(File conll, FileFilter fileFilter, GraphType graphType) {
			_conllFiles = listFiles(conll, fileFilter);
			this.graphType = graphType;
		}

		public Iterator<SentenceForDAGParsing> iterator() {
			return new DAGSentenceIterator();
		}

		/**
		 * Chooses which graphs FromCoNLL08 builds from each block and in which slot each one
		 * lands.
		 */
		enum GraphType {
			TREE_ONLY, DAG_ONLY, DAG_WITH_TREE,
		}
	}

	/**
	 * Wraps another reader and attaches to each of its sentences one extra tree per tree file, in
	 * the order the files were given.
	 */
	private static class MoreTreesReader extends DAGSentenceReader {

		File[] treeFiles;
		DAGSentenceReader reader;

		/**
		 * Walks the wrapped reader and all tree files in lockstep; only the wrapped reader's
		 * sentences decide when iteration ends.
		 */
		class MoreTreesIterator implements Iterator<SentenceForDAGParsing> {
			Iterator<SentenceForDAGParsing> sentIter;
			List<Iterator<PredicateArgumentAdjunctDAG>> dagIters;

			/**
			 * A fresh TreeIterator per file is opened on each iterator() call, so every pass reads
			 * the tree files from their start.
			 */
			MoreTreesIterator() {
				sentIter = reader.iterator();
				dagIters = new ArrayList<Iterator<PredicateArgumentAdjunctDAG>>(treeFiles.length);
				for (File f : treeFiles) {
					dagIters.add(new TreeIterator(f));
				}
			}

			@Override
			public boolean hasNext() {
				return sentIter.hasNext();
			}

			@Override
			public SentenceForDAGParsing next() {
				// Takes one tree from every file for each sentence, so moreTrees entry k comes
				// from treeFiles[k].
				SentenceForDAGParsing next = sentIter.next();
				List<PredicateArgumentAdjunctDAG> moreTrees = new ArrayList<PredicateArgumentAdjunctDAG>(
						treeFiles.length);
				for (Iterator<PredicateArgumentAdjunctDAG> dagIter : dagIters) {
					moreTrees.add(dagIter.next());
				}
				next.setMoreSyntaxTrees(moreTrees);
				return next;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		}

		/**
		 * Reads one CoNLL block ahead from a tree file and turns it into a tree built from its
		 * head and label columns.
		 */
		class TreeIterator implements Iterator<PredicateArgumentAdjunctDAG> {
			CoNLLReader reader;
			String[][] next;

			/**
			 * Reads the first block immediately, so hasNext is accurate from the start.
			 */
			TreeIterator(File file) {
				reader = new CoNLLReader(file);
				try {
					next = reader.readNext();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

			}

			@Override
			public boolean hasNext() {
				if (next != null)
					return true;
				return false;
			}

			@Override
			public PredicateArgumentAdjunctDAG next() {
				// The column count decides the layout: a single column holds heads only and gets
				// null labels, two columns are heads and labels, and with three or four columns
				// the leading columns are skipped, e.g. four columns use next[2] and next[3].
				PredicateArgumentAdjunctDAG ret = null;
				// heads and labels are the last two columns
				if (next.length == 1)
					ret = PredicateArgumentAdjunctDAG.buildTreeFromHeadsAndLabels(next[0], null);
				else if (next.length == 2)
					ret = PredicateArgumentAdjunctDAG.buildTreeFromHeadsAndLabels(next[0], next[1]);
				else if (next.length == 3)
					ret = PredicateArgumentAdjunctDAG.buildTreeFromHeadsAndLabels(next[1], next[2]);
				else if (next.length == 4)
					ret = PredicateArgumentAdjunctDAG.buildTreeFromHeadsAndLabels(next[2], next[3]);
				// The following block is read after building the current tree so that hasNext
				// tells whether another block exists.
				try {
					next = reader.readNext();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				return ret;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		}

		/**
		 * Builds one File per entry in strFiles, keeping their order.
		 */
		MoreTreesReader(DAGSentenceReader reader, String[] strFiles) {
			treeFiles = new File[strFiles.length];
			for (int i = 0; i < treeFiles.length; i++)
				treeFiles[i] = new File(strFiles[i]);
			this.reader = reader;
		}

		MoreTreesReader(DAGSentenceReader reader, File[] files) {
			treeFiles = files;
			this.reader = reader;
		}

		@Override
		public Iterator<SentenceForDAGParsing> iterator() {
			return new MoreTreesIterator();
		}
	}

	/**
	 * Selects the SDP variant; SDP15 also enables reading the sense column.
	 */
	public static enum SDPFormat {
		SDP14, SDP15
	}

	/**
	 * Reads CoNLL-06 blocks as trees only, storing each tree as the sentence's gold graph.
	 */
	private static class TreesFromCoNLL06 extends DAGSentenceReader {

		private class DAGSentenceIterator implements Iterator<SentenceForDAGParsing> {

			SentenceForDAGParsing nextSent;

			int fileIdx = 0;
			CoNLLReader conllReader;

			DAGSentenceIterator() {
				if (_conllFiles.isEmpty()) {
					nextSent = null;
				} else {
					conllReader = new CoNLLReader(_conllFiles.get(fileIdx++));
					readNext();
				}
			}

			/**
			 * Reads the next block, switching to the next file at most once; a null block ends
			 * iteration, and the tree built from the block is passed as the DAG.
			 */
			private void readNext() {
				nextSent = null;

				String[][] conll = null;
				try {
					conll = conllReader.readNext();
					if (conll == null && fileIdx < _conllFiles.size()) {
						conllReader.close();
						conllReader = new CoNLLReader(_conllFiles.get(fileIdx++));
						conll = conllReader.readNext();
					} else if (conll == null) {
						return;
					}

				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				PredicateArgumentAdjunctDAG dag = null;
				dag = PredicateArgumentAdjunctDAG.buildTreeFromCONLL06(conll);
				String[] ws = conll[WORD_COL];
				String[] ps = conll[POS_COL];
				nextSent = new SentenceForDAGParsing(ws, ps, dag);
			}

			public boolean hasNext() {
				if (nextSent != null)
					return true;
				return false;
			}

			public SentenceForDAGParsing next() {
				if (nextSent == null)
					throw new NoSuchElementException();
				SentenceForDAGParsing ret = nextSent;
				readNext();
				return ret;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		}

		private List<File> _conllFiles;

		TreesFromCoNLL06(File conll, FileFilter fileFilter) {
			_conllFiles = listFiles(conll, fileFilter);
		}

		public Iterator<SentenceForDAGParsing> iterator() {
			return new DAGSentenceIterator();
		}
	}

	/**
	 * The factory overloads fill in defaults step by step: a path string becomes a File, and the
	 * trivial filter is used when no filter is given.
	 */
	public static DAGSentenceReader treesReaderFromCoNLL06(String conll) {
		return treesReaderFromCoNLL06(new File(conll));
	}

	public static DAGSentenceReader treesReaderFromCoNLL06(File file) {
		return treesReaderFromCoNLL06(file, FileFilters.trivialFileFilter);
	}

	public static DAGSentenceReader treesReaderFromCoNLL06(File file, FileFilter fileFilter) {
		return new TreesFromCoNLL06(file, fileFilter);
	}

	public static DAGSentenceReader treesReaderFromCoNLL08(String conll) {
		return treesReaderFromCoNLL08(new File(conll));
	}

	public static DAGSentenceReader treesReaderFromCoNLL08(File file) {
		return treesReaderFromCoNLL08(file, FileFilters.trivialFileFilter);
	}

	public static DAGSentenceReader treesReaderFromCoNLL08(File file, FileFilter fileFilter) {
		return new FromCoNLL08(file, fileFilter, FromCoNLL08.GraphType.TREE_ONLY);
	}

	/**
	 * DAG readers default to withTree true, so without an explicit flag the tree is built as well.
	 */
	public static DAGSentenceReader dagsReaderFromCoNLL08(String conll) {
		return dagsReaderFromCoNLL08(conll, true);
	}

	public static DAGSentenceReader dagsReaderFromCoNLL08(String conll, boolean withTree) {
		return dagsReaderFromCoNLL08(new File(conll), withTree);
	}

	public static DAGSentenceReader dagsReaderFromCoNLL08(File file) {
		return dagsReaderFromCoNLL08(file, true);
	}

	public static DAGSentenceReader dagsReaderFromCoNLL08(File file, boolean withTree) {
		return dagsReaderFromCoNLL08(file, FileFilters.trivialFileFilter, withTree);
	}

	/**
	 * Maps withTree onto GraphType: true gives DAG_WITH_TREE, false gives DAG_ONLY.
	 */
	public static DAGSentenceReader dagsReaderFromCoNLL08(File file, FileFilter fileFilter, boolean withTree) {
		if (withTree)
			return new FromCoNLL08(file, fileFilter, FromCoNLL08.GraphType.DAG_WITH_TREE);
		else
			return new FromCoNLL08(file, fileFilter, FromCoNLL08.GraphType.DAG_ONLY);
	}

	public static DAGSentenceReader dagsReaderFromPARGwithCoNLL06(String pargFile, String conllFile) {
		return dagsReaderFromPARGwithCoNLL06(pargFile, conllFile, true);
	}

	public static DAGSentenceReader dagsReaderFromPARGwithCoNLL06(String pargFile, String conllFile,
			boolean withTree) {
		return dagsReaderFromPARGwithCoNLL06(new File(pargFile), new File(conllFile), withTree);
	}

	public static DAGSentenceReader dagsReaderFromPARGwithCoNLL06(File pargFile, File conllFile) {
		return dagsReaderFromPARGwithCoNLL06(pargFile, conllFile, true);
	}

	public static DAGSentenceReader dagsReaderFromPARGwithCoNLL06(File pargFile, File conllFile, boolean withTree) {
		return dagsReaderFromPARGwithCoNLL06(pargFile, FileFilters.trivialFileFilter, conllFile,
				FileFilters.trivialFileFilter, withTree);
	}

	public static DAGSentenceReader dagsReaderFromPARGwithCoNLL06(File pargFile, FileFilter pargFileFilter,
			File conllFile, FileFilter conllFileFilter, boolean withTree) {
		return new DAGsFromPARGwithCoNLL06(pargFile, pargFileFilter, conllFile, conllFileFilter, withTree);
	}

	public static DAGSentenceReader dagsReaderFromPARGwithCCGBank(String pargFile, String ccgFile) {
		return dagsReaderFromPARGwithCCGBank(new File(pargFile), new File(ccgFile));
	}

	/**
	 * The CCGbank side defaults to ccgAUTOFileFilter while the PARG side takes every file.
	 */
	public static DAGSentenceReader dagsReaderFromPARGwithCCGBank(File pargFile, File ccgFile) {
		return dagsReaderFromPARGwithCCGBank(pargFile, FileFilters.trivialFileFilter, ccgFile,
				FileFilters.ccgAUTOFileFilter);
	}

	public static DAGSentenceReader dagsReaderFromPARGwithCCGBank(File pargFile, FileFilter pargFileFilter,
			File ccgFile, FileFilter ccgFileFilter) {
		// Keeps the derivation on each DAG by default.
		return dagsReaderFromPARGwithCCGBank(pargFile, pargFileFilter, ccgFile, ccgFileFilter, true);
	}

	public static DAGSentenceReader dagsReaderFromPARGwithCCGBank(File pargFile, FileFilter pargFileFilter,
			File ccgFile, FileFilter ccgFileFilter, boolean withCCGTree) {
		return new DAGsFromPARGwithCCGBank(pargFile, pargFileFilter, ccgFile, ccgFileFilter, withCCGTree);
	}

	public static DAGSentenceReader dagsReaderFromStanfordFormatWithCoNLL06(String stanfordFile, String conllFile) {
		return dagsReaderFromStanfordFormatWithCoNLL06(stanfordFile, conllFile, true);
	}

	public static DAGSentenceReader dagsReaderFromStanfordFormatWithCoNLL06(String stanfordFile, String conllFile,
			boolean withTree) {
		return dagsReaderFromStanfordFormatWithCoNLL06(new File(stanfordFile), new File(conllFile), withTree);
	}

	public static DAGSentenceReader dagsReaderFromStanfordFormatWithCoNLL06(File stanfordFile, File conllFile) {
		return dagsReaderFromStanfordFormatWithCoNLL06(stanfordFile, conllFile, true);
	}

	public static DAGSentenceReader dagsReaderFromStanfordFormatWithCoNLL06(File stanfordFile, File conllFile,
			boolean withTree) {
		return dagsReaderFromStanfordFormatWithCoNLL06(stanfordFile, FileFilters.trivialFileFilter, conllFile,
				FileFilters.trivialFileFilter, withTree);
	}

	public static DAGSentenceReader dagsReaderFromStanfordFormatWithCoNLL06(File stanfordFile,
			FileFilter stanfordFileFilter, File conllFile, FileFilter conllFileFilter, boolean withTree) {
		return new DAGsFromStanfordFormatWithCoNLL06(stanfordFile, stanfordFileFilter, conllFile, conllFileFilter,
				withTree);
	}

	public static DAGSentenceReader dagsReaderFromXML(String xmlFile) {
		return dagsReaderFromXML(xmlFile, true);
	}

	public static DAGSentenceReader dagsReaderFromXML(String xmlFile, boolean withTree) {
		return dagsReaderFromXML(new File(xmlFile), withTree);
	}

	public static DAGSentenceReader dagsReaderFromXML(File xmlFile, boolean withTree) {
		return dagsReaderFromXML(xmlFile, FileFilters.trivialFileFilter, withTree);
	}

	public static DAGSentenceReader dagsReaderFromXML(File xmlFile, FileFilter xmlFileFilter, boolean withTree) {
		return new DAGsFromXML(xmlFile, xmlFileFilter, withTree);
	}

	/**
	 * dagsReaderFromSDP uses SDP14, the SDP15 variants also read senses, and the WithoutDAG
	 * variants give edgeless DAGs.
	 */
	public static DAGSentenceReader dagsReaderFromSDP(String sdpFile) {
		return new DAGsFromSDP(new File(sdpFile));
	}

	public static DAGSentenceReader dagsReaderFromSDP15(String sdpFile) {
		return new DAGsFromSDP(new File(sdpFile), SDPFormat.SDP15);
	}

	public static DAGSentenceReader dagsReaderFromSDP15(File sdpFile) {
		return new DAGsFromSDP(sdpFile, SDPFormat.SDP15);
	}

	public static DAGSentenceReader dagsReaderFromSDP(File sdpFile) {
		return new DAGsFromSDP(sdpFile);
	}

	public static DAGSentenceReader dagsReaderFromSDPWithoutDAG(String sdpFile) {
		return new DAGsFromSDP(new File(sdpFile), true);
	}

	public static DAGSentenceReader dagsReaderFromSDP15WithoutDAG(String sdpFile) {
		return new DAGsFromSDP(new File(sdpFile), true, SDPFormat.SDP15);
	}

	/**
	 * Private so that only the nested readers can extend the class.
	 */
	private DAGSentenceReader() {

	}

	/**
	 * Walks the path depth first: whatever is not a regular file is listed as a directory, and
	 * both files and subdirectories must pass fileFilter to be visited. A root that is itself a
	 * file is added without consulting the filter.
	 */
	private void listAllFiles(File file, List<File> fileList, FileFilter fileFilter) {
		if (!file.isFile()) {
			// must be a directory
			File[] files = file.listFiles(fileFilter);
			for (File f : files) {
				listAllFiles(f, fileList, fileFilter);
			}
		} else {
			fileList.add(file);
		}
	}

	/**
	 * Sorting by path gives a fixed reading order regardless of how the file system lists entries,
	 * which keeps paired corpora in matching order when their file names sort alike.
	 */
	List<File> listFiles(File dir, FileFilter fileFilter) {
		List<File> files = new ArrayList<File>();
		listAllFiles(dir, files, fileFilter);
		Collections.sort(files);
		return files;
	}

	/**
	 * Every subclass returns a new iterator per call, starting again from the first file.
	 */
	public abstract Iterator<SentenceForDAGParsing> iterator();

	public static DAGSentenceReader newDAGSentenceReader(String dataFormat, String... files) {
		return newDAGSentenceReader(dataFormat, false, false, files);
	}

	/**
	 * Picks a reader by case-insensitive format name: asTree takes precedence and accepts conll06
	 * or conll08, otherwise conll08, sdp and sdp15 are accepted. Only files[0] is used, and
	 * withTree only affects conll08; for example ("SDP15", false, false, path) returns an SDP15
	 * reader.
	 */
	public static DAGSentenceReader newDAGSentenceReader(String dataFormat, boolean asTree, boolean withTree,
			String... files) {
		if (asTree) {
			if ("conll06".equalsIgnoreCase(dataFormat)) {
				return DAGSentenceReader.treesReaderFromCoNLL06(files[0]);
			} else if ("conll08".equalsIgnoreCase(dataFormat)) {
				return DAGSentenceReader.treesReaderFromCoNLL08(files[0]);
			} else {
				throw new RuntimeException("Not implemented tree format: " + dataFormat);
			}
		} else {
			if ("conll08".equalsIgnoreCase(dataFormat)) {
				return DAGSentenceReader.dagsReaderFromCoNLL08(files[0], withTree);
			} else if ("sdp".equalsIgnoreCase(dataFormat)) {
				return DAGSentenceReader.dagsReaderFromSDP(files[0]);
			} else if ("sdp15".equalsIgnoreCase(dataFormat)) {
				return DAGSentenceReader.dagsReaderFromSDP15(files[0]);
			} else {
				throw new RuntimeException("Not implemented dag format: " + dataFormat);
			}

		}

	}

	/**
	 * Splits a semicolon-separated list, so "a.conll;b.conll" gives two tree files and two extra
	 * trees per sentence.
	 */
	public static DAGSentenceReader DAGSentenceReaderWithMoreTrees(DAGSentenceReader reader, String treeFiles) {
		return DAGSentenceReaderWithMoreTrees(reader, treeFiles.split(";"));
	}

	public static DAGSentenceReader DAGSentenceReaderWithMoreTrees(DAGSentenceReader reader, String[] treeFiles) {
		return new MoreTreesReader(reader, treeFiles);
	}

	/**
	 * Command-line check: args[0] names the input format, the next one or two arguments name the
	 * inputs, and an optional last argument names an output file that receives every sentence in
	 * SDP form.
	 */
	public static void main(String[] args) {

		DAGSentenceReader r = null;
		CCGPARGWriter writer = null;

		if (args[0].equalsIgnoreCase("CCGBANK")) {
			// Both sides are restricted by the same section filter.
			r = DAGSentenceReader.dagsReaderFromPARGwithCCGBank(new File(args[1]),
					FileFilters.sectionFileFilter("00-00"), new File(args[2]),
					FileFilters.sectionFileFilter("00-00"), true);
			if (args.length > 3)
				writer = new CCGPARGWriter(args[3]);
		} else if (args[0].equalsIgnoreCase("STANFORD")) {
			r = DAGSentenceReader.dagsReaderFromStanfordFormatWithCoNLL06(args[1], args[2]);
			if (args.length > 3)
				writer = new CCGPARGWriter(args[3]);
		} else if (args[0].equalsIgnoreCase("CONLL06")) {
			r = DAGSentenceReader.dagsReaderFromPARGwithCoNLL06(args[1], args[2]);
			if (args.length > 3)
				writer = new CCGPARGWriter(args[3]);
		} else if (args[0].equalsIgnoreCase("XML")) {
			r = DAGSentenceReader.dagsReaderFromXML(args[1], false);
			if (args.length > 2)
				writer = new CCGPARGWriter(args[2]);
		} else if (args[0].equalsIgnoreCase("sdp")) {
			r = DAGSentenceReader.dagsReaderFromSDP(args[1]);
			if (args.length > 2)
				writer = new CCGPARGWriter(args[2]);
		}
		int all = 0;
		for (SentenceForDAGParsing sent : r) {
			// Reversing twice must give back an equal sentence; the first failure is printed and
			// ends the loop.
			if (!sent.reverse().reverse().equals(sent)) {
				System.out.println("reverse failed: " + sent);
				break;
			}
			++all;
			if (writer != null) {
				// The gold DAG is written together with words, lemmas, tags and id.
				writer.printOneSentenceSDP(sent.getGoldDAG(), Arrays.asList(sent.words()),
						Arrays.asList(sent.lemmas()), Arrays.asList(sent.tags()), sent.id());
			}
		}
		if (writer != null)
			writer.close();
		// Prints how many sentences passed the check before the loop ended.
		System.out.println(all);
	}

}
