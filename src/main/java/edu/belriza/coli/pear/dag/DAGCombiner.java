/*
 * Merges dependency graphs from several system outputs for the same sentences by weighted voting
 * and writes the merged graphs. run weighs each input file by its name and opens one sentence
 * iterator per file. It then walks the iterators in step, passing each sentence's graphs to
 * combine, which keeps arcs whose summed weight reaches the threshold and labels them through
 * combineLabel. Labels may then be corrected against a gold file, and finally the output and each
 * input are scored with Evaluator. combine reads weightList and sumOfWeight, which only run fills.
 */
package edu.belriza.coli.pear.dag;

import edu.berkeley.nlp.util.IOUtils;
import edu.belriza.coli.io.CCGPARGWriter;
import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.io.FileFilters;

import fig.basic.Option;
import fig.basic.Pair;
import fig.exec.Execution;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DAGCombiner implements Runnable {
  
  @Option(gloss = "threshold for adding arc")
  public double threshold = 0.5;
  
  @Option(gloss = "weight file, each line contains a string and a double, seperated by space." +
          " If filename contains the string, then the weight is set to the double (default = 1.0).")
  public String weightFile;
  
  @Option(required = true)
  public String in; // conll dir
  
  @Option
  public String out; // conll to write
  
  @Option
  public String gold; // gold CoNLL file.
  
  @Option
  public String format = "conll08"; // data format
  
  @Option(gloss = "file suffix, used in filefilter")
  public String suffix = "";
  
  private Map<String, Double> weights = new LinkedHashMap<String, Double>();
  private List<Double> weightList = new ArrayList<Double>();
  private double sumOfWeight;
    
  /**
   * merge multiple dags into one.
   * usage: <pre>add arcs that have majority vote in models.</pre>
   */
  public static void main(String[] args) {
    Execution.run(args, new DAGCombiner());
  }
 
  @Override
  public void run() {
    File sourceDir = new File(in);
    File[] sources = sourceDir.listFiles(FileFilters.nameSuffixFileFilter(suffix));
    System.out.println("\nCombining "+sources.length+" files:");      
    System.out.println(Arrays.toString(sources));
    // important to sort the files according to names.
    Arrays.sort(sources);
  
    // Position k in sentIters, weightList and each sentence's dags list means the k-th file in
    // sorted order; the first file drives the loop and supplies the words and tags written out.
    List<Iterator<SentenceForDAGParsing>> sentIters =
      new ArrayList<Iterator<SentenceForDAGParsing>>(); 
    if (weightFile != null) {
      BufferedReader br = IOUtils.openInEasy(weightFile);
      try {
        for (String line = br.readLine(); line != null; line = br.readLine()) {
          String[] w = line.trim().split("\\s+");
          weights.put(w[0], Double.parseDouble(w[1]));
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        IOUtils.closeEasy(br);
      }
    } else {
      // Without a weight file these fragments give weight 2.0 and other names 1.0; a name
      // containing "nonprojective" also contains "projective", and both give 2.0.
      weights.put("dfs", 2.0);
      weights.put("projective", 2.0);
      weights.put("nonprojective", 2.0);
    }
    System.out.println("Using weight: "+weights);
    System.out.println("Threshold = "+threshold);
    CCGPARGWriter writer = new CCGPARGWriter(out);
    try {
    for (File conllFile : sources) {
      double w = 1.0;
      // There is no break, so when several fragments match, the last one in map order sets the
      // weight.
      for (Map.Entry<String, Double> e : weights.entrySet()) {
        if (conllFile.getName().contains(e.getKey())) w = e.getValue();
      }
      weightList.add(w);
      sumOfWeight += w;
      
      if (format.equalsIgnoreCase("conll08")) {
        sentIters.add(DAGSentenceReader.dagsReaderFromCoNLL08(
            conllFile, false).iterator()); // conll
      } else if (format.equalsIgnoreCase("sdp")) {
        sentIters.add(DAGSentenceReader.dagsReaderFromSDP(conllFile).iterator()); // sdp2014
      } else if (format.equalsIgnoreCase("sdp15")) {
        sentIters.add(DAGSentenceReader.dagsReaderFromSDP15(conllFile).iterator()); // sdp2015
      } else {
        System.err.println("Format unsupported.");
          System.exit(-1);
      }
    }
    // Returning here skips the evaluation below, though the finally block still closes the writer.
    if (sentIters.isEmpty()) return ;
    Iterator<SentenceForDAGParsing> iter0 = sentIters.get(0);
    Iterator<SentenceForDAGParsing> goldIt = null;
    // Relabeling needs threshold times total weight below 1.0, e.g. threshold 0.1 over five
    // weight-1 files gives 0.5, where a single vote keeps an arc.
    if (threshold*sumOfWeight < 1.0 && gold != null) {
      // select from weight, must load gold file to remove wrong labels (keep
      // the labels, not the arcs)
      if (format.equalsIgnoreCase("conll08")) {
        goldIt = DAGSentenceReader.dagsReaderFromCoNLL08(gold, false).iterator();
      } else if (format.equalsIgnoreCase("sdp")) { 
        goldIt = DAGSentenceReader.dagsReaderFromSDP(gold).iterator();
      } else if (format.equalsIgnoreCase("sdp15")) { 
        goldIt = DAGSentenceReader.dagsReaderFromSDP15(gold).iterator();
      }
    }
    while (iter0.hasNext()) {
      SentenceForDAGParsing sent0 = iter0.next();
      // just loading gold deps
      List<PredicateArgumentAdjunctDAG> dags = new ArrayList<PredicateArgumentAdjunctDAG>();
      dags.add(sent0.getGoldDAG());
      // The other iterators are advanced without hasNext, so each file must hold at least as many
      // sentences as the first.
      for (int i = 1; i < sentIters.size(); i++)
        dags.add(sentIters.get(i).next().getGoldDAG());
      PredicateArgumentAdjunctDAG combined = this.combine(dags);
      if (goldIt != null) {
        PredicateArgumentAdjunctDAG gld = goldIt.next().getGoldDAG();
        // Arcs are neither added nor removed here; a kept arc that gold also has takes the gold
        // label only if some member graph proposed it.
        for (Pair<Integer, Integer> arc: combined.toUnlabeledPairs()) {
          int from = arc.getFirst(), to = arc.getSecond();
          if (gld.containsArc(from, to)) {
            String goldLab = gld.getArcLabel(from, to);
            Set<String> labs = new HashSet<String>();
            for (PredicateArgumentAdjunctDAG dag : dags)
              if (dag.containsArc(from, to))
                labs.add(dag.getArcLabel(from, to));
            if (labs.contains(goldLab))
              combined.setArcLabel(from, to, goldLab);
          }
        }
      }
      // write the combined dag
      if (format.equalsIgnoreCase("conll08")) {
        writer.printOneSentenceCoNLL08(combined, Arrays.asList(sent0.words()), 
            Arrays.asList(sent0.tags()));
      } else if (format.equalsIgnoreCase("sdp")) {
        writer.printOneSentenceSDP(combined, Arrays.asList(sent0.words()), 
            Arrays.asList(sent0.lemmas()), Arrays.asList(sent0.tags()), sent0.id());
      } else if (format.equalsIgnoreCase("sdp15")) {
        writer.printOneSentenceSDP15(combined, Arrays.asList(sent0.words()), 
            Arrays.asList(sent0.lemmas()), Arrays.asList(sent0.tags()), null, sent0.id());
      }
    }
    System.out.println("Done.");
    } finally {
      writer.close();
    }
    
 // evaluation
    if (gold != null) {
      Evaluator e = new Evaluator();
      e.dataFormat = format;
      e.goldCoNLL = gold;
      e.sysCoNLL = out;
      e.run();
    } else {
      // Without gold, the combined output becomes the reference, so the loop below scores each
      // member file against the combination.
      gold = out; // to compare with all trees.
    }
    // compare with member trees
    for (File conllFile : sources) { 
      Evaluator e = new Evaluator();
      e.dataFormat = format;
      e.goldCoNLL = gold;
      e.sysCoNLL = conllFile.toString();
      e.run();
    }
  }
  
  private PredicateArgumentAdjunctDAG combine(List<PredicateArgumentAdjunctDAG> dags) {
    int sentLen = dags.get(0).sentenceLength();
    PredicateArgumentAdjunctDAG combined = new PredicateArgumentAdjunctDAG(sentLen);
    // Both ends run from 0 to sentLen inclusive, so position 0 can be an arc end too.
    for (int i = 0; i <= sentLen; i++)
      for (int j = 0; j <= sentLen; j++) {
        List<String> labs = new ArrayList<String>();
        List<Double> labWeights = new ArrayList<Double>();
        // w sums the weights of the graphs holding arc i->j; with weights 2, 2 and 1 (sum 5) and
        // threshold 0.5 an arc needs 2.5, so one in both weight-2 graphs (4) stays but one in a
        // single weight-2 graph (2) is dropped.
        double w = 0.0;
        for (int k = 0; k < dags.size(); k++) {
          PredicateArgumentAdjunctDAG dag = dags.get(k);
          if (dag.containsArc(i, j)) {
            labs.add(dag.getArcLabel(i, j));
            labWeights.add(weightList.get(k));
            w += weightList.get(k);
          }
        }
        // weighted voting
        if (w >= threshold*sumOfWeight) {
          String combinedLab = combineLabel(labs, labWeights);
          combined.addArc(i, j, combinedLab);
        }
      }
    return combined;
  }
  
  // labWeights.get(i) is the weight of the dag that proposed labs.get(i)
  private String combineLabel(List<String> labs, List<Double> labWeights) {
    // Each label collects the weight of the graphs proposing it, e.g. A(2), B(1), A(1) gives A 3
    // and B 1, so A wins; with a strict comparison a tie goes to whichever label the HashMap
    // yields first.
    Map<String, Double> labelWeight = new HashMap<String, Double>();
    for (int i = 0; i < labs.size(); i++) {
      String lab = labs.get(i);
      double w = labelWeight.containsKey(lab)?
          labelWeight.get(lab)+labWeights.get(i) : labWeights.get(i);
      labelWeight.put(lab, w);
    }
    String most = null;
    double mostWeight = 0;
    for (Map.Entry<String, Double> e : labelWeight.entrySet()) {
      if (e.getValue() > mostWeight) {
        mostWeight = e.getValue();
        most = e.getKey();
      }
    }
    return most;
  }
}
