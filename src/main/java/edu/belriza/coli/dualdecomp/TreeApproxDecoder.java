/*
 * Trains and runs a tree dependency parser on semantic dependency graphs. Each gold graph is
 * reduced to a tree by a chosen transformer, and the tree is learned and decoded with the
 * inherited parser. Each predicted tree is then expanded back into a graph for output. The static
 * fields set from the command line must be filled before reading, writing or decoding. These are
 * the data format, the transformer and its arguments, and the stored options. Training goes
 * readSentences, createInstances, train, writeModell, and testing goes out, parse,
 * writeAllSentences. Single sentences go decode, scoreFeats, decodeAfterScoring, toDAGSentence.
 */
package edu.belriza.coli.dualdecomp;

import edu.belriza.coli.io.CCGPARGWriter;
import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.Evaluator;
import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;
import edu.belriza.coli.treeapprox.DAG2TreeBFS;
import edu.belriza.coli.treeapprox.DAG2TreeDFS;
import edu.belriza.coli.treeapprox.DAG2TreeDFS_ForwardEdgeFirst;
import edu.belriza.coli.treeapprox.DAG2TreeNonProjectiveSimple;
import edu.belriza.coli.treeapprox.DAG2TreeProjectiveSimple;
import edu.belriza.coli.treeapprox.DAG2TreeTransformer;
import edu.belriza.coli.treeapprox.TreeApproxParser;
import edu.belriza.coli.treeapprox.TreeApproxPipe;

import fig.basic.Pair;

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
import altedor.is2.io.CONLLReader09;
import altedor.is2.modification.morefeatures.MoreFeaturesInterface;
import altedor.is2.parser.Decoder;
import altedor.is2.parser.Extractor;
import altedor.is2.parser.MFO;
import altedor.is2.parser.Options;
import altedor.is2.parser.ParametersFloat;
import altedor.is2.parser.Parser;
import altedor.is2.parser.Pipe;
import altedor.is2.util.DB;
import altedor.is2.util.OptionsSuper;

/**
 * The fields pipe, params, is, d, d2 and l2i used unqualified below are inherited from Parser, so
 * the single-sentence methods share state through them.
 */
public class TreeApproxDecoder extends Parser{
  /**
   * The same transformer turns gold graphs into trees when reading and predicted trees back into
   * graphs when writing, so both directions use one strategy.
   */
  private static DAG2TreeTransformer dag2tree;
  /**
   * Compared case-insensitively against "conll08", "sdp" and "sdp15" to pick both the reader and
   * the writer.
   */
  private static String dataFormat;
  private static String transformer;
  /**
   * Holds three entries: [0] enables changeNullEdge when it equals "true" ignoring case, and [1]
   * and [2] are the attach and importance strategies, passed only to the dfs, iteration and bfs
   * transformers.
   */
  public static String[] transformerArgs;
  /**
   * Set only by initialize, not by main, and read by decode and decodeAfterScoring.
   */
  private static OptionsSuper statOps;
  
  /**
   * Maps label ids from the decoder to label strings; it is not assigned here, so it must be
   * filled before decodeAfterScoring.
   */
  static String[] types;
  /**
   * Written by decode and read by decodeAfterScoring, which copies it to hold the predicted heads
   * and labels.
   */
  private SentenceData09 curInstance;
  
  public TreeApproxDecoder(){
    super();
  }
  
  public TreeApproxDecoder(OptionsSuper options) {
    super(options);
  }

  /**
   * Needs transformer and transformerArgs already set; an unrecognised name only prints usage and
   * leaves dag2tree as it was, possibly null.
   */
  public static void initializeTransformer(){
    boolean changeNullEdge = transformerArgs[0].equalsIgnoreCase("true");
    if(transformer.equalsIgnoreCase("dfs")){
      dag2tree = new DAG2TreeDFS(changeNullEdge, transformerArgs[1], transformerArgs[2]);
    } else if (transformer.equalsIgnoreCase("iteration")) {
      dag2tree = new DAG2TreeDFS_ForwardEdgeFirst(changeNullEdge, transformerArgs[1], transformerArgs[2]);
    } else if(transformer.equalsIgnoreCase("bfs")){
      dag2tree = new DAG2TreeBFS(changeNullEdge, transformerArgs[1], transformerArgs[2]);
    } else if(transformer.equalsIgnoreCase("projective")){
      dag2tree = new DAG2TreeProjectiveSimple(changeNullEdge);
    } else if(transformer.equalsIgnoreCase("nonprojective")){
      dag2tree = new DAG2TreeNonProjectiveSimple(changeNullEdge);
    } else {
      System.err.println("Usage: <data format> <dag2tree algo> \n\t" +
      		"<dag2tree arg1: changeNullEdge> <arg2: attach strategy> <arg3: importance strategy>\n\t" +
      		"<mate args...>");
    }
  }
  
  /**
   * Argument layout: args[0] format, args[1] transformer, args[2..4] transformer arguments,
   * everything from args[5] on goes to the parser options; with seven args the parser receives
   * args[5] and args[6].
   */
  public static OptionsSuper initialize(String[] args, boolean usePath) throws Exception {
    System.out.println(Arrays.toString(args));
    // get additional arguments
    dataFormat = args[0];
    transformer = args[1];
    transformerArgs = new String[]{args[2],args[3],args[4]};
    initializeTransformer();
    String[] parserArgs = Arrays.copyOfRange(args, 5, args.length);
    // enter MATE-parser specific stuff
    OptionsSuper options = new Options(parserArgs);
    statOps = options;
    Runtime runtime = Runtime.getRuntime();
    THREADS = runtime.availableProcessors();
    // The core count from the options caps THREADS only when it is positive and smaller; with 8
    // processors, cores=4 gives 4 and cores=0 keeps 8.
    if (options.cores < THREADS && options.cores>0) {
      THREADS = options.cores;
    }
    DB.println("Found " +runtime.availableProcessors()+" cores use " + THREADS);
   // Extra features are initialised from the configured path only when usePath is set, otherwise
   // with null.
   if (usePath)
     MoreFeaturesInterface.initialize(options.moreFeatures);
   else
     MoreFeaturesInterface.initialize(null);
   return options;
  }

  
  /**
   * Same argument layout as initialize, but statOps stays unset here, so the single-sentence
   * decode path is not ready after main.
   */
  public static void main (String[] args) throws Exception {
    System.out.println(Arrays.toString(args));
    // get additional arguments
    dataFormat = args[0];
    transformer = args[1];
    transformerArgs = new String[]{args[2],args[3],args[4]};
    initializeTransformer();
    String[] parserArgs = Arrays.copyOfRange(args, 5, args.length);
    
    // enter MATE-parser specific stuff
    long start = System.currentTimeMillis();
    OptionsSuper options = new Options(parserArgs);

    Runtime runtime = Runtime.getRuntime();
    THREADS = runtime.availableProcessors();
    if (options.cores < THREADS && options.cores>0) {
      THREADS = options.cores;
    }
    DB.println("Found " +runtime.availableProcessors()+" cores use " + THREADS);
    MoreFeaturesInterface.initialize(options.moreFeatures);
    
    if (options.train) {
      Parser p = new TreeApproxDecoder();
      p.options =  options;
      // The hash map must exist before the extractors and the extra-feature module use it, and its
      // final size fixes the parameter vector length below.
      p.l2i = new Long2Int(options.hsize);
      MoreFeaturesInterface.l2i = p.l2i;
      p.pipe = new TreeApproxPipe(options);
      Instances is = new Instances();
      Extractor.initFeatures();
      p.pipe.extractor = new Extractor[THREADS];
      DB.println("hsize "+options.hsize);
      DB.println("Use "+((options.featureCreation==1)?"multiplication":"shift") + "-based feature creation function");
      for (int t=0; t<THREADS; t++)
        p.pipe.extractor[t]= new Extractor(p.l2i, options.stack, options.featureCreation);
      DB.println("Stacking "+options.stack);
      // Training sentences are already converted to trees by readSentences, so the parser only
      // ever sees trees.
      List<SentenceData09> sents = readSentences(options.trainfile);
      ((TreeApproxPipe)p.pipe).createInstances(sents, is);
      p.params = new ParametersFloat(p.l2i.size());
      p.train(options, p.pipe, p.params, is, p.pipe.cl);
      p.writeModell(options, p.params, null, p.pipe.cl);
    }
    if (options.test) {
      Parser p = new TreeApproxDecoder(options);
      MoreFeaturesInterface.l2i = p.l2i;
      DB.println("label only? " + options.label);
      p.out(options, p.pipe, p.params,false, options.label);
    }

    System.out.println();
    if (options.eval) {
      System.out.println("\nEVALUATION PERFORMANCE:");
      Evaluator e = new Evaluator ();
      e.dataFormat = dataFormat;
      e.goldCoNLL = options.goldfile;
      e.sysCoNLL = options.outfile;
      e.run();
    }

    long end = System.currentTimeMillis();
    // Integer division by 100, then float division by 10, gives seconds with one decimal: 12345 ms
    // becomes 123, then 12.3.
    System.out.println("used time "+((end-start)/100/10f));

    Decoder.executerService.shutdown();
    Pipe.executerService.shutdown();
    System.out.println("end.");
  }
  
  /**
   * Runs perceptron training: for each instance it scores arcs, decodes, counts errors, and on any
   * error updates weights with the gold minus predicted features. After each pass an averaged copy
   * is evaluated when test and gold files are set, and training stops early after an error-free
   * pass.
   */
  @Override
  public void train(OptionsSuper options, Pipe pipe, ParametersFloat params, Instances is, Cluster cluster)
      throws IOException, InterruptedException, ClassNotFoundException {

    DB.println("\nTraining Information ");
    DB.println("-------------------- ");

    Decoder.NON_PROJECTIVITY_THRESHOLD = (float) options.decodeTH;
    if (options.decodeProjective)
      System.out.println("Decoding: "+ (options.decodeProjective ? "projective" : "non-projective"));
    else System.out.println(""+Decoder.getInfo());

    int numInstances = is.size();
    // The longest sentence sizes the single DataFES buffer that fillVector reuses for every
    // instance.
    int maxLenInstances =0;
    for (int i=0; i < numInstances; i++) // get maximum sentence length
      if ( maxLenInstances<is.length(i))
        maxLenInstances = is.length(i);
    DataFES data = new DataFES(maxLenInstances, pipe.mf.getFeatureCounter().get("REL").shortValue());
    int iter = 0, del = 0;
    float error = 0, f1=0;
    FV pred = new FV(), act = new FV();

    // Counts down once per instance, skipped ones included, and is passed to the update; with 100
    // instances and 10 iterations it starts at 1001 and reaches 1 at the end.
    double upd = numInstances*options.numIters+1 ;
    for (; iter < options.numIters; iter++) {
      System.out.print("Iteration " + iter + ": ");
      long start = System.currentTimeMillis(), last=System.currentTimeMillis();
      error = 0;
      f1=0;
      for (int n = 0; n < numInstances; n++){
        
        upd--;
        // The skip comes after the decrement so the countdown stays aligned with the instance
        // index.
        if (is.labels[n].length>options.maxLen) continue; // parse no sentences longer than this
        String info=" td "+Decoder.timeDecotder/1000000f+" tr "+Decoder.timeRearrange/1000000f+" te "+Pipe.timeExtract/1000000f;
        // Progress is printed every 500 instances; f1/n averages over n, which is 499 at the 500th
        // instance.
        if ((n+1)%500 == 0)
          del = PipeGen.outValueErr (n+1, error, f1/n, del, last, upd,info);

        //////////  Perceptron /////////////
        
        short[] pos = is.pposs[n];
        
        data = pipe.fillVector(params.getFV(), is, n, data, cluster);
        
        Parse d = Decoder.decode(pos, data, options.decodeProjective, true);
        double e = pipe.errors(is, n, d);
        // Only positive per-sentence F1 values are summed into the running score.
        if (d.f1 > 0)
          f1 += d.f1;
        // A parse without errors yields no update, so correct sentences leave the weights
        // untouched.
        if (e<=0) continue;
        
        pred.clear();
        // Predicted features come from the decoded heads and labels, the gold features below from
        // the instance's own heads and labels; the update uses both.
        pipe.extractor[0].encodeCat(is, n, pos, is.forms[n], is.plemmas[n], d.heads, d.labels, is.feats[n], pipe.cl,pred);
        error += e;
        params.getFV();
        act.clear();
        pipe.extractor[0].encodeCat(is, n, pos, is.forms[n], is.plemmas[n], is.heads[n], is.labels[n], is.feats[n], pipe.cl,act);
        params.update(act, pred, is, n, d, upd, e);
      }
      String info=" td "+Decoder.timeDecotder/1000000f+" tr "+Decoder.timeRearrange/1000000f+" te "+Pipe.timeExtract/1000000f+" nz "+params.countNZ();
      PipeGen.outValueErr(numInstances, error, f1/numInstances, del, last, upd,info);

      del = 0;
      long end = System.currentTimeMillis();
      System.out.println(" time:"+(end-start));

      // test intermediate model
      ParametersFloat pf = params.average2((iter+1)*is.size());
      try {
        if (options.testfile!=null && options.goldfile!=null ) {
          // Writes the averaged model's output to the configured output file, overwriting it each
          // pass; any failure here is printed and training continues.
          out(options, pipe, pf, false,false);
          Evaluator e = new Evaluator ();
          e.dataFormat = dataFormat;
          e.goldCoNLL = options.goldfile;
          e.sysCoNLL = options.outfile;
          e.run();
        }
      } catch (Exception e) {e.printStackTrace();}
      
      if (error==0) {
        DB.println("stopped because learned all lessons");
        break;
      }
      
      
      // Timers are reset after each pass so the progress line reports per-pass times.
      Decoder.timeDecotder=0; Decoder.timeRearrange=0; 
      Pipe.timeExtract=0;
     
    }
    // Final averaging divides by iterations times instance count; after a full run that is
    // numIters*is.size().
    if (options.average)
      params.average(iter*is.size());
  }
  
  @Override
  public void out(OptionsSuper options, Pipe pipe, ParametersFloat params, boolean maxInfo, boolean labelOnly) throws Exception {
    long start = System.currentTimeMillis();
    
    // Test sentences go through the same graph-to-tree conversion as training data, so the test
    // file must contain graphs the transformer accepts.
    List<SentenceData09> testSents = readSentences(options.testfile);
    List<SentenceData09> outSents = new ArrayList<SentenceData09>();

    int cnt = 0, del = 0;
    long last = System.currentTimeMillis();
    if (maxInfo) System.out.println("\nParsing Information ");
    if (maxInfo) System.out.println("------------------- ");
    if (maxInfo && !options.decodeProjective) System.out.println(""+Decoder.getInfo());

    System.out.print("Processing Sentence: ");
    // Tells the extra-feature module that test reading begins, before any sentence is parsed.
    MoreFeaturesInterface.startReadingAllTest();
    for (SentenceData09 instance : testSents) {
      ++cnt;
      
      SentenceData09 i09 = parse(instance,params,labelOnly,options);
      outSents.add(i09);

      del = PipeGen.outValue(cnt, del, last);
    }
    // All parses are collected first and written in one pass so each sentence's conversion failure
    // can be counted.
    writeAllSentences(outSents,options.outfile);
    long end = System.currentTimeMillis();
    if (maxInfo) System.out.println("Used time " + (end - start));

    if (maxInfo) System.out.println("forms count " + Instances.m_count + " unkown "+ Instances.m_unkown);
  }
  
  /**
   * Rebuilds a tree from each sentence's predicted heads and labels and expands it into a graph.
   * If any step throws, the error is printed, counted, and an empty graph of the sentence length
   * is written, so the output keeps one entry per input sentence.
   */
  private void writeAllSentences(List<SentenceData09> outSents, String outfile) {
    CCGPARGWriter writer = new CCGPARGWriter(outfile);
    int failed = 0;
    int all = 0;
    for(SentenceData09 sent:outSents){
      all++;
      PredicateArgumentAdjunctDAG tree = null;
      try {
        tree = PredicateArgumentAdjunctDAG.buildTreeFromHeadsAndLabels(sent.pheads,sent.plabels);
        PredicateArgumentAdjunctDAG dag = dag2tree.toDAG(tree);
        writeOneSentence(dag, sent, writer);
      } catch (Exception e) {
        e.printStackTrace();
        failed++;
        writeOneSentence(new PredicateArgumentAdjunctDAG(sent.forms.length), sent, writer);
      }
    }
    writer.close();
    System.out.println(failed+"/"+all+" failed.");
  }

  /**
   * An unrecognised format writes nothing; the sdp variants also receive lemmas and a fixed
   * sentence id string, conll08 only forms and tags.
   */
  private void writeOneSentence(PredicateArgumentAdjunctDAG dag, SentenceData09 sent, CCGPARGWriter writer){
    if(dataFormat.equalsIgnoreCase("sdp")){
      writer.printOneSentenceSDP(dag,
          Arrays.asList(sent.forms),
          Arrays.asList(sent.lemmas),
          Arrays.asList(sent.gpos),"#00000000");
    } else if (dataFormat.equalsIgnoreCase("conll08")){
      writer.printOneSentenceCoNLL08(dag, Arrays.asList(sent.forms), Arrays.asList(sent.gpos));
    } else if(dataFormat.equalsIgnoreCase("sdp15")) {
      writer.printOneSentenceSDP15(dag, Arrays.asList(sent.forms), Arrays.asList(sent.lemmas),
          Arrays.asList(sent.gpos), null, "#00000000");
    }
  }

  /**
   * Reads graphs in the configured format and reduces each gold graph to a tree. Each tree is
   * rendered as CoNLL-09 columns and rebuilt as parser input; the file parameter serves both
   * training and test files.
   */
  private static List<SentenceData09> readSentences(String trainfile) {
    DAGSentenceReader reader = null;
    if(dataFormat.equalsIgnoreCase("conll08")){
      reader = DAGSentenceReader.dagsReaderFromCoNLL08(trainfile, false);
    } else if(dataFormat.equalsIgnoreCase("sdp")){
      reader = DAGSentenceReader.dagsReaderFromSDP(trainfile);
    } else if(dataFormat.equalsIgnoreCase("sdp15")){
      reader = DAGSentenceReader.dagsReaderFromSDP15(trainfile);
    }
    List<SentenceData09> sents = new ArrayList<SentenceData09>();
    for(SentenceForDAGParsing sent:reader){
      PredicateArgumentAdjunctDAG tree = dag2tree.toTree(sent.getGoldDAG());
      // Missing lemmas stay null instead of becoming an empty list.
      List<String> lemmas = sent.lemmas()==null?null:Arrays.asList(sent.lemmas());
      String[][] conll09 = CCGPARGWriter.toCoNLL(null, tree,
          Arrays.asList(sent.words()), lemmas, Arrays.asList(sent.tags()), false,
          CCGPARGWriter.CoNLLFormat.CONLL09);
      sents.add(buildSentenceData09FromCoNLL09(conll09));
    }
    return sents;
  }
  
  /**
   * Single-sentence form of the loop body in readSentences, used by decode.
   */
  private static SentenceData09 dagToTreeToSentenceData09(SentenceForDAGParsing sent){
    PredicateArgumentAdjunctDAG tree = dag2tree.toTree(sent.getGoldDAG());
    List<String> lemmas = sent.lemmas()==null?null:Arrays.asList(sent.lemmas());
    String[][] conll09 = CCGPARGWriter.toCoNLL(null, tree,
        Arrays.asList(sent.words()), lemmas, Arrays.asList(sent.tags()), false,
        CCGPARGWriter.CoNLLFormat.CONLL09);
    return buildSentenceData09FromCoNLL09(conll09);
  }

  /**
   * The input is column-major: conll09[j][i] is column j of token i, so conll09[0].length is the
   * token count. Every array gets one extra slot at index 0 for the artificial root, so three
   * tokens give arrays of length four.
   */
  private static SentenceData09 buildSentenceData09FromCoNLL09(String[][] conll09) {
    if(conll09 == null){
      return null;
    }
    
    int length=conll09[0].length;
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

    // Index 0 is filled with root placeholders and head -1 so real tokens start at index 1,
    // matching the parser's convention.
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
    
    for (int i = 1; i <= length; i++) {
      // Transposes column values of token i-1 into one row; columns are id, form, lemma, plemma,
      // gpos, ppos, feats, pfeats, head, phead, label, plabel, fillpred, then predicate and
      // arguments.
      String[] info = new String[conll09.length];
      for(int j = 0; j < conll09.length;j++){
        info[j] = conll09[j][i-1];
      }
      sentence.id[i] = info[0];
      sentence.forms[i] = info[1];
      if (info.length >= 3) {
        sentence.lemmas[i] = info[2];
        sentence.plemmas[i] = info[3]; 
        sentence.gpos[i] = info[4];
        if (info.length >= 5) {
          sentence.ppos[i] = info[5];
          
          sentence.ofeats[i] = info[6].equals("_")?"_":info[6];
          if (info[7].equals("_"))
            sentence.feats[i] = null;
          else {
            // Morphological features are split on the pipe character, and the unsplit string is
            // kept in pfeats.
            sentence.feats[i] = info[7].split("\\|");
            sentence.pfeats[i] = info[7];
          }
          // A missing gold head means the transformer did not produce a tree; the process prints
          // the second column and exits with status -1.
          if (info[8].equals("_")) {
            sentence.heads[i] = -1;
            System.err.println("Not a tree!");
            System.out.println(Arrays.toString(conll09[1]));
            System.exit(-1);
          } else
            sentence.heads[i] = Integer.parseInt(info[8]);          
          // An absent predicted head becomes -1, unlike the gold head, which aborts.
          sentence.pheads[i] = (info[9].equals("_"))?-1:Integer.parseInt(info[9]);
          sentence.labels[i] = info[10]; 
          sentence.plabels[i] = info[11]; 
          sentence.fillp[i] = info[12]; 
          // Column 13 names the predicate when not "_", and each later column k becomes argument
          // k-14 of token i.
          if (info.length>13){
            if(!info[13].equals("_"))
              sentence.addPredicate(i, info[13]);
            for(int k = 14; k < info.length; k++){
              sentence.addArgument(i, k-14, info[k]);
            }
          }
        }
      }
    }
    
    return sentence;
  }

  /**
   * Adds an arc labeled "X" for every cell equal to 1, with index 0 as root, so the matrix must be
   * at least (words+1) square. The same sentence object is returned with its predicted graph
   * replaced.
   */
  public SentenceForDAGParsing toDAGSentence(SentenceForDAGParsing sent, int[][] arcMatrix){
    int sentLen = sent.numOfWords();
    PredicateArgumentAdjunctDAG sys = new PredicateArgumentAdjunctDAG(sentLen);
    for (int i = 0; i <= sentLen; i++) {
      for (int j = 0; j <= sentLen; j++) {
        if(arcMatrix[i][j] == 1){
          sys.addArc(i, j, "X");
        }
      }
    }
    sent.setPredictedDAG(sys);
    return sent;
  }
  
  /**
   * Encodes the gold graph's unlabeled arcs as a 0/1 matrix indexed head-first with 0 as root, the
   * same layout decodeAfterScoring returns.
   */
  public int[][] toVariable(SentenceForDAGParsing sent){
    int sentLen = sent.numOfWords();
    int[][] arcMatrix = new int[sentLen + 1][sentLen + 1];
    PredicateArgumentAdjunctDAG dag = sent.getGoldDAG();
    for (Pair<Integer, Integer> arc : dag.toUnlabeledPairs()) {
      arcMatrix[arc.getFirst()][arc.getSecond()] = 1;
    }
    return arcMatrix;
  }
  
  /**
   * Scores instance 0 of the current instance set into d2, so decode must have prepared that set
   * first; interruption is rethrown unchecked.
   */
  public void scoreFeats() {
    try {
      d2 = pipe.fillVector(params.getFV(), is, 0, null, pipe.cl);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Decodes with the stored scores plus the given per-arc weights, so callers can shift arc scores
   * without rescoring features. The copy below drops the decoder's root slot: decoder index j+1
   * becomes index j, so four forms give j from 0 to 2. The resulting tree is expanded to a graph
   * and returned as an arc matrix.
   */
  public int[][] decodeAfterScoring(double[][] additionalWeight){
    try {
      d = Decoder.decode(is.pposs[0], d2, statOps.decodeProjective,false,additionalWeight);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    SentenceData09 i09 = new SentenceData09(curInstance);

    for (int j = 0; j < curInstance.forms.length - 1; j++) {
      i09.plabels[j] = types[d.labels[j + 1]];
      i09.pheads[j] = d.heads[j + 1];
    }
    
    PredicateArgumentAdjunctDAG tree = PredicateArgumentAdjunctDAG.buildTreeFromHeadsAndLabels(i09.pheads,i09.plabels);
    PredicateArgumentAdjunctDAG dag = dag2tree.toDAG(tree);
    int sentLen = dag.sentenceLength();
    int[][] arcMatrix = new int[sentLen + 1][sentLen + 1];
    for (Pair<Integer, Integer> arc : dag.toUnlabeledPairs()) {
      arcMatrix[arc.getFirst()][arc.getSecond()] = 1;
    }
    return arcMatrix;
  }

  /**
   * Builds a one-sentence instance set from the sentence's gold graph reduced to a tree, adds
   * extra features, scores it and decodes. It returns the same sentence with its predicted graph
   * set.
   */
  public SentenceForDAGParsing decode(SentenceForDAGParsing s) {

    curInstance = dagToTreeToSentenceData09(s);
    
    is = new Instances();
    // One slot, filled by the insert below; statOps must come from initialize.
    is.init(1, new MFO(), statOps.formatTask);
    new CONLLReader09().insert(is, curInstance);
    MoreFeaturesInterface.createMoreFeatures(is, curInstance);

    scoreFeats();
    
    int n = s.numOfWords();
    // A freshly allocated matrix is all zeros, so this decode adds no extra weight; for five words
    // it is 6 by 6.
    int[][] arcMatrix = decodeAfterScoring(new double[n+1][n+1]);

    return toDAGSentence(s,arcMatrix);
  }
}
