/*
 * Trains and runs a tree-based dependency parser on graph-structured data: gold DAGs read in one
 * of three formats are turned into trees by a chosen transformer, converted to CoNLL-09 columns
 * and fed to the inherited parser pipeline. main stores the format and transformer choice in
 * static fields, builds the transformer, then optionally trains, parses the test file and
 * evaluates. Predicted trees are turned back into DAGs by the same transformer before writing.
 * Because of this, dataFormat and dag2tree must be set (initializeTransformer called) before
 * readSentences, out or writeAllSentences run. Training is an online loop that decodes each
 * sentence, updates weights on errors and evaluates averaged weights after every pass.
 */
package edu.belriza.coli.treeapprox;

import edu.belriza.coli.io.CCGPARGWriter;
import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.Evaluator;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import altedor.is2.data.Cluster;
import altedor.is2.data.DataFES;
import altedor.is2.data.FV;
import altedor.is2.data.Instances;
import altedor.is2.data.Long2Int;
import altedor.is2.data.Parse;
import altedor.is2.data.PipeGen;
import altedor.is2.data.SentenceData09;
import altedor.is2.modification.morefeatures.MoreFeaturesInterface;
import altedor.is2.parser.Decoder;
import altedor.is2.parser.Extractor;
import altedor.is2.parser.Options;
import altedor.is2.parser.ParametersFloat;
import altedor.is2.parser.Parser;
import altedor.is2.parser.Pipe;
import altedor.is2.util.DB;
import altedor.is2.util.OptionsSuper;

/**
 * Use mate-tools as baseline parser
 */
public class TreeApproxParser extends Parser {

	/**
	 * Shared by reading (toTree on gold DAGs) and writing (toDAG on predicted trees); set only by
	 * initializeTransformer.
	 */
	private static DAG2TreeTransformer dag2tree;
	/**
	 * Matched case-insensitively against conll08, sdp and sdp15 to pick the reader, the writer
	 * method and the Evaluator format.
	 */
	private static String dataFormat;
	private static String transformer;
	/**
	 * Three strings: [0] is the changeNullEdge flag, while [1] and [2] reach only the dfs,
	 * iteration and bfs transformers; the projective variants use just [0].
	 */
	public static String[] transformerArgs;

	public TreeApproxParser() {
		super();
	}

	public TreeApproxParser(OptionsSuper options) {
		super(options);
	}
	
	/**
	 * Reads the static transformer and transformerArgs, so both must be assigned first. Any first
	 * argument other than "true" in any case gives changeNullEdge false.
	 */
	public static void initializeTransformer() {
		boolean changeNullEdge = transformerArgs[0].equalsIgnoreCase("true");
		if (transformer.equalsIgnoreCase("dfs")) {
			dag2tree = new DAG2TreeDFS(changeNullEdge, transformerArgs[1], transformerArgs[2]);
		} else if (transformer.equalsIgnoreCase("iteration")) {
			dag2tree = new DAG2TreeDFS_ForwardEdgeFirst(changeNullEdge, transformerArgs[1], transformerArgs[2]);
		} else if (transformer.equalsIgnoreCase("bfs")) {
			dag2tree = new DAG2TreeBFS(changeNullEdge, transformerArgs[1], transformerArgs[2]);
		} else if (transformer.equalsIgnoreCase("projective")) {
			dag2tree = new DAG2TreeProjectiveSimple(changeNullEdge);
		} else if (transformer.equalsIgnoreCase("nonprojective")) {
			dag2tree = new DAG2TreeNonProjectiveSimple(changeNullEdge);
		} else {
			// On an unrecognised name the usage text is printed and the run stops.
			System.err.println("Usage: <data format> <dag2tree algo> \n\t<dag2tree arg1: changeNullEdge> <arg2: attach strategy> <arg3: importance strategy>\n\t<mate args...>");
			throw new IllegalArgumentException("Unknown dag2tree algo: " + transformer);
		}
	}

	/*
	 * Main, args format:
	 * 
	 * <data-format> <dag2tree-algo> <dag2tree-arg1> <dag2tree-arg2> <dag2tree-arg3> <mate-parser-args...>
	 * 
	 * data-format is limited to {conll08, sdp, sdp15}
	 * 
	 * dag2tree-algo is case-insensitive and limited to {dfs, iteration, bfs,
	 * projective, nonprojective}
	 * 
	 * dag2tree-args: <arg1: changeNullEdge, true/false> followed by two strategy
	 * names passed to the dfs/iteration/bfs transformers
	 * 
	 * mate-parser-args: please refer to the help output of mate-parser
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(Arrays.toString(args));
		dataFormat = args[0];
		transformer = args[1];
		// main needs at least five arguments; with fewer, indexing args throws
		// ArrayIndexOutOfBoundsException.
		transformerArgs = new String[] { args[2], args[3], args[4] };
		initializeTransformer();
		// Everything from index 5 on is handed unchanged to the mate Options parser.
		String[] parserArgs = Arrays.copyOfRange(args, 5, args.length);
		
		long start = System.currentTimeMillis();

		OptionsSuper options = new Options(parserArgs);

		Runtime runtime = Runtime.getRuntime();

		// Defaults to the processor count; options.cores lowers it only when positive and smaller,
		// e.g. 8 processors with cores=4 gives 4, while cores=0 or 16 keeps 8.
		THREADS = runtime.availableProcessors();
		if (options.cores < THREADS && options.cores > 0) {
			THREADS = options.cores;
		}
		DB.println("Found " + runtime.availableProcessors() + " cores use " + THREADS);

		MoreFeaturesInterface.initialize(options.moreFeatures);

		if (options.train) {
			Parser p = new TreeApproxParser();
			p.options = options;
			p.l2i = new Long2Int(options.hsize);

			// Extra features are pointed at the same Long2Int table as the parser so their codes
			// land in the same index space.
			MoreFeaturesInterface.l2i = p.l2i;


			p.pipe = new TreeApproxPipe(options);
			Instances is = new Instances();

			Extractor.initFeatures();

			// One Extractor per thread, all built on the shared l2i.
			p.pipe.extractor = new Extractor[THREADS];
			DB.println("hsize " + options.hsize);
			DB.println("Use " + (options.featureCreation == 1 ? "multiplication" : "shift") + "-based feature creation function");

			for (int t = 0; t < THREADS; t++)
				p.pipe.extractor[t] = new Extractor(p.l2i, options.stack, options.featureCreation);

			DB.println("Stacking " + options.stack);

			// Gold heads and labels of these sentences are the transformer's tree approximations,
			// not the original graphs.
			List<SentenceData09> sents = readSentences(options.trainfile);
			
			((TreeApproxPipe)p.pipe).createInstances(sents, is);

			// The weight vector is sized to the hash table filled while instances were created.
			p.params = new ParametersFloat(p.l2i.size());

			p.train(options, p.pipe, p.params, is, p.pipe.cl);
			p.writeModell(options, p.params, null, p.pipe.cl);

		}

		if (options.test) {
			Parser p = new TreeApproxParser(options);
			// As in training, the extra features share this parser's l2i.
			MoreFeaturesInterface.l2i = p.l2i;
			DB.println("label only? " + options.label);
			p.out(options, p.pipe, p.params, false, options.label);
		}

		System.out.println();

		if (options.eval) {
			System.out.println("\nEVALUATION PERFORMANCE:");
			Evaluator e = new Evaluator();
			e.dataFormat = dataFormat;
			e.goldCoNLL = options.goldfile;
			e.sysCoNLL = options.outfile;
			e.run();
		}


		long end = System.currentTimeMillis();

		// Integer division gives tenths of seconds, then /10.f gives seconds, e.g. 12345 ms
		// becomes 123 and then 12.3.
		System.out.println("used time " + (end - start) / 100 / 10.f);

		Decoder.executerService.shutdown();
		Pipe.executerService.shutdown();

		System.out.println("end.");
	}

	@Override
	public void train(OptionsSuper options, Pipe pipe, ParametersFloat params, Instances is, Cluster cluster) throws IOException, InterruptedException, ClassNotFoundException {

		DB.println("\nTraining Information ");
		DB.println("-------------------- ");

		Decoder.NON_PROJECTIVITY_THRESHOLD = (float) options.decodeTH;

		if (options.decodeProjective)
			System.out.println("Decoding: " + (options.decodeProjective ? "projective" : "non-projective"));
		else
			System.out.println(Decoder.getInfo());

		// The longest instance sizes one DataFES that is reused for every sentence.
		int numInstances = is.size();
		int maxLenInstances = 0;
		for (int i = 0; i < numInstances; i++)
			if (maxLenInstances < is.length(i))
				maxLenInstances = is.length(i);

		DataFES data = new DataFES(maxLenInstances, pipe.mf.getFeatureCounter().get("REL").shortValue());

		int iter = 0;
		int del = 0;
		float error = 0, f1 = 0;
		FV pred = new FV();
		FV act = new FV();

		// Starts at numInstances*numIters+1 and drops by one per instance, skipped ones included,
		// e.g. 1000 instances and 10 passes give 10001, and the first update sees 10000.
		double upd = numInstances * options.numIters + 1;

		for (; iter < options.numIters; iter++) {
			System.out.print("Iteration " + iter + ": ");
			long start = System.currentTimeMillis();
			long last = System.currentTimeMillis();
			error = 0;
			f1 = 0;
			for (int n = 0; n < numInstances; n++) {
				upd--;

				// Sentences over maxLen are neither decoded nor learned from, though upd has
				// already been decremented.
				if (is.labels[n].length > options.maxLen)
					continue;

				String info = " td " + Decoder.timeDecotder / 1000000.f + " tr " + Decoder.timeRearrange / 1000000.f + " te " + Pipe.timeExtract / 1000000.f;

				// Progress is printed every 500 instances; f1/n averages the F1 gathered so far,
				// and n is at least 499 here.
				if ((n + 1) % 500 == 0)
					del = PipeGen.outValueErr(n + 1, error, f1 / n, del, last, upd, info);


				short[] pos = is.pposs[n];

				// Scores are filled using the current weights and the best parse is decoded from
				// them.
				data = pipe.fillVector(params.getFV(), is, n, data, cluster);
				Parse d = Decoder.decode(pos, data, options.decodeProjective, true);

				// A non-positive loss means the decoded parse is accepted and the weights stay
				// unchanged.
				double e = pipe.errors(is, n, d);

				if (d.f1 > 0)
					f1 += d.f1;

				if (e <= 0)
					continue;

					// pred holds features of the decoded heads and labels, act those of the gold
					// tree; update receives both together with upd and the loss.
					pred.clear();
					pipe.extractor[0].encodeCat(is, n, pos, is.forms[n], is.plemmas[n], d.heads, d.labels, is.feats[n], pipe.cl, pred);

					error += e;
					params.getFV();

					act.clear();
					pipe.extractor[0].encodeCat(is, n, pos, is.forms[n], is.plemmas[n], is.heads[n], is.labels[n], is.feats[n], pipe.cl, act);

					params.update(act, pred, is, n, d, upd, e);
			}

			String info = " td " + Decoder.timeDecotder / 1000000.f + " tr " + Decoder.timeRearrange / 1000000.f + " te " + Pipe.timeExtract / 1000000.f + " nz " + params.countNZ();
			PipeGen.outValueErr(numInstances, error, f1 / numInstances, del, last, upd, info);
			del = 0;

			long end = System.currentTimeMillis();
			System.out.println(" time:" + (end - start));

			// pf is used only for this pass's evaluation below; training continues with params.
			ParametersFloat pf = params.average2((iter + 1) * is.size());

			try {
				// Held-out evaluation runs only when both test and gold files are given; it
				// rewrites options.outfile each pass, and any exception is printed without
				// stopping training.
				if (options.testfile != null && options.goldfile != null) {
					out(options, pipe, pf, false, false);
					Evaluator e = new Evaluator();
					e.dataFormat = dataFormat;
					e.goldCoNLL = options.goldfile;
					e.sysCoNLL = options.outfile;
					e.run();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Stops early when no sentence in the pass had a positive loss.
			if (error == 0) {
				DB.println("stopped because learned all lessons");
				break;
			}

			// Timing counters are reset so each pass reports only its own time.
			Decoder.timeDecotder = 0;
			Decoder.timeRearrange = 0;
			Pipe.timeExtract = 0;
		}

		// iter is numIters after a full run, or the index of the pass that ended with zero error.
		if (options.average)
			params.average(iter * is.size());

	}

	@Override
	public void out(OptionsSuper options, Pipe pipe, ParametersFloat params, boolean maxInfo, boolean labelOnly) throws Exception {

		long start = System.currentTimeMillis();
		// The test file goes through readSentences, so it must hold graphs in dataFormat that the
		// transformer can convert.
		List<SentenceData09> testSents = readSentences(options.testfile);

		List<SentenceData09> outSents = new ArrayList<>();

		int cnt = 0;
		int del = 0;
		long last = System.currentTimeMillis();
		if (maxInfo)
			System.out.println("\nParsing Information ");
		if (maxInfo)
			System.out.println("------------------- ");
		if (maxInfo && !options.decodeProjective)
			System.out.println(Decoder.getInfo());

		System.out.print("Processing Sentence: ");

		MoreFeaturesInterface.startReadingAllTest();
		for (SentenceData09 instance : testSents) {
			cnt++;

            // Each parsed sentence is collected, and all of them are written in one go after the
            // loop.
            SentenceData09 i09 = parse(instance, params, labelOnly, options);
			outSents.add(i09);
			
			del = PipeGen.outValue(cnt, del, last);
		}
		
		writeAllSentences(outSents, options.outfile);

		long end = System.currentTimeMillis();

		if (maxInfo)
			System.out.println("Used time " + (end - start));
		if (maxInfo)
			System.out.println("forms count " + Instances.m_count + " unkown " + Instances.m_unkown);
	}

	/**
	 * Predicted heads and labels (pheads, plabels) are rebuilt into a tree and mapped back to a
	 * DAG. If any step throws, an empty DAG of forms.length nodes is written instead, so the
	 * output keeps one entry per input sentence; the failure count is printed at the end.
	 */
	private void writeAllSentences(List<SentenceData09> outSents, String outfile) {
		CCGPARGWriter writer = new CCGPARGWriter(outfile);
		int failed = 0;
		int all = 0;
		for (SentenceData09 sent : outSents) {
			all++;
			PredicateArgumentAdjunctDAG tree = null;
			try {
				tree = PredicateArgumentAdjunctDAG.buildTreeFromHeadsAndLabels(sent.pheads, sent.plabels);
				PredicateArgumentAdjunctDAG dag = dag2tree.toDAG(tree);
				writeOneSentence(dag, sent, writer);
			} catch (Exception e) {
				e.printStackTrace();
				failed++;
				writeOneSentence(new PredicateArgumentAdjunctDAG(sent.forms.length), sent, writer);
			}
		}
		writer.close();
		System.out.println(failed + "/" + all + " failed.");
	}

	/**
	 * Picks the writer method by dataFormat; any other format writes nothing for the sentence.
	 */
	private void writeOneSentence(PredicateArgumentAdjunctDAG dag, SentenceData09 sent, CCGPARGWriter writer) {
		if (dataFormat.equalsIgnoreCase("sdp")) {
			writer.printOneSentenceSDP(dag, Arrays.asList(sent.forms), Arrays.asList(sent.lemmas), Arrays.asList(sent.gpos), "#00000000");
		} else if (dataFormat.equalsIgnoreCase("conll08")) {
			writer.printOneSentenceCoNLL08(dag, Arrays.asList(sent.forms), Arrays.asList(sent.gpos));
		} else if (dataFormat.equalsIgnoreCase("sdp15")) {
			writer.printOneSentenceSDP15(dag, Arrays.asList(sent.forms), Arrays.asList(sent.lemmas), Arrays.asList(sent.gpos), null, "#00000000");
		}
	}

	/**
	 * Only conll08, sdp and sdp15 get a reader. Each gold DAG is reduced to a tree and re-encoded
	 * as CoNLL-09 columns, one SentenceData09 per input sentence.
	 */
	private static List<SentenceData09> readSentences(String file) {
		DAGSentenceReader reader = null;
		if (dataFormat.equalsIgnoreCase("conll08")) {
			reader = DAGSentenceReader.dagsReaderFromCoNLL08(file, false);
		} else if (dataFormat.equalsIgnoreCase("sdp")) {
			reader = DAGSentenceReader.dagsReaderFromSDP(file);
		} else if (dataFormat.equalsIgnoreCase("sdp15")) {
			reader = DAGSentenceReader.dagsReaderFromSDP15(file);
		}
		List<SentenceData09> sents = new ArrayList<>();

		int count = 0;
		for (SentenceForDAGParsing sent : reader) {
			// This transformed tree, not the graph, becomes the training and evaluation target.
			PredicateArgumentAdjunctDAG tree = dag2tree.toTree(sent.getGoldDAG());

			// Lemmas may be absent, in which case null is passed on to toCoNLL.
			List<String> lemmas = sent.lemmas() == null ? null : Arrays.asList(sent.lemmas());
			String[][] conll09 = CCGPARGWriter.toCoNLL(null, tree, Arrays.asList(sent.words()), lemmas, Arrays.asList(sent.tags()), false, CCGPARGWriter.CoNLLFormat.CONLL09);
			sents.add(buildSentenceData09FromCoNLL09(conll09));
		}
		return sents;
	}

	/**
	 * Arrays get length+1 slots because index 0 is an artificial root with placeholder values and
	 * head -1. A null input yields null.
	 */
	private static SentenceData09 buildSentenceData09FromCoNLL09(String[][] conll09) {
		if (conll09 == null) {
			return null;
		}
		// The token count is taken from the first column.
		int length = conll09[0].length;
		SentenceData09 sentence = new SentenceData09();

		sentence.forms = new String[length + 1];
		sentence.plemmas = new String[length + 1];
		sentence.gpos = new String[length + 1];
		sentence.labels = new String[length + 1];
		sentence.heads = new int[length + 1];

		sentence.pheads = new int[length + 1];
		sentence.plabels = new String[length + 1];
		sentence.ppos = new String[length + 1];
		sentence.lemmas = new String[length + 1];
		sentence.fillp = new String[length + 1];
		sentence.feats = new String[length + 1][];
		sentence.ofeats = new String[length + 1];
		sentence.pfeats = new String[length + 1];
		sentence.id = new String[length + 1];

		sentence.forms[0] = "<root>";
		sentence.plemmas[0] = "<root-LEMMA>";
		sentence.fillp[0] = "N";
		sentence.lemmas[0] = "<root-LEMMA>";
		sentence.gpos[0] = "<root-POS>";
		sentence.ppos[0] = "<root-POS>";
		sentence.labels[0] = "<no-type>";
		sentence.heads[0] = -1;
		sentence.plabels[0] = "<no-type>";
		sentence.pheads[0] = -1;
		sentence.ofeats[0] = "<no-type>";
		sentence.id[0] = "0";

		// conll09 is column-major: conll09[column][token]
		for (int i = 1; i <= length; i++) {
			// Gathers token i's row across all columns; token i sits at index i-1 in each column.
			String[] info = new String[conll09.length];
			for (int j = 0; j < conll09.length; j++) {
				info[j] = conll09[j][i - 1];
			}
			sentence.id[i] = info[0];
			sentence.forms[i] = info[1];
			if (info.length < 3) {
				continue;
			}
			sentence.lemmas[i] = info[2];
			sentence.plemmas[i] = info[3];
			sentence.gpos[i] = info[4];
			if (info.length < 5) {
				continue;
			}
			sentence.ppos[i] = info[5];
			sentence.ofeats[i] = info[6].equals("_") ? "_" : info[6];
			// An underscore means no features, leaving feats null and pfeats unset.
			if (info[7].equals("_")) {
				sentence.feats[i] = null;
			} else {
				sentence.feats[i] = info[7].split("\\|");
				sentence.pfeats[i] = info[7];
			}

			// A missing gold head means the transformer output was not a tree; the word column is
			// printed and the JVM exits.
			if (info[8].equals("_")) {
				sentence.heads[i] = -1;
				System.err.println("Not a tree!");
				System.out.println(Arrays.toString(conll09[1]));
				System.exit(-1);
			} else {
				sentence.heads[i] = Integer.parseInt(info[8]);
			}

			// An underscore predicted head becomes -1.
			sentence.pheads[i] = info[9].equals("_") ? -1 : Integer.parseInt(info[9]);
			sentence.labels[i] = info[10];
			sentence.plabels[i] = info[11];
			sentence.fillp[i] = info[12];
			// Column 13 holds an optional predicate and columns from 14 on hold its arguments,
			// e.g. column 15 becomes argument index 1.
			if (info.length > 13) {
				if (!info[13].equals("_")) {
					sentence.addPredicate(i, info[13]);
				}
				for (int k = 14; k < info.length; k++) {
					sentence.addArgument(i, k - 14, info[k]);
				}
			}
		}
		return sentence;
	}
}
