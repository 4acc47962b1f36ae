/*
 * Scores a system's predicate-argument graphs against gold graphs by counting unlabeled, labeled
 * and typed dependency pairs, and whole graphs that match exactly, in two sets of counters: one
 * with pairs touching the root and one without. run reads the gold and system files with the same
 * format settings and pairs their sentences by position. Each pair goes through the two-argument
 * registry, which calls the three-argument registry once per root mode and tallies per-token type
 * accuracy. The score methods then turn the accumulated counters into percentages, and toString
 * formats them.
 */
package edu.belriza.coli.pear.dag;

import edu.belriza.coli.io.DAGSentenceReader;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;
import fig.exec.Execution;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class Evaluator implements Runnable
{
  /**
   * Command-line options filled in by Execution before run is called; goldCoNLL and sysCoNLL are
   * required, and the PARG paths are only read by the formats that take them.
   */
  @Option(gloss = "Training file in CCGBank's PARG format")
  public transient String	goldPARG		= null;
  @Option(gloss = "Training file in CoNLL format", required = true)
  public transient String	goldCoNLL		= null;
  @Option(gloss = "Development file in CCGBank's PARG format")
  public transient String	sysPARG			= null;
  @Option(gloss = "Development file in CoNLL format", required = true)
  public transient String	sysCoNLL		= null;
  @Option(gloss = "Unlabel? default = false")
  public boolean            unlab           = false;
  @Option(gloss = "Data format (CONLL06 | CONLL08 | CCGBANK | XML | SDP) default = CONLL08")
  public String dataFormat = "CONLL08";
  @Option(gloss = "Read data as tree? default = false")
  public boolean            asTree          = false;
  
	/**
	 * Counters are doubles so the score methods divide in floating point without casts; this group
	 * covers all pairs, including those that touch the root.
	 */
	double number_of_predicted_pairs = 0;
	double number_of_gold_pairs = 0;
	double number_of_correct_unlabeled_pairs = 0;
	double number_of_correct_labeled_pairs = 0;
	double number_of_correct_typed_pairs = 0;
	
  /**
   * Counts every call to the two-argument registry, including those with a null gold graph, and is
   * the denominator of all six complete-match scores.
   */
  double number_of_graph = 0;
	double number_of_correct_unlabeled_graph = 0;
	double number_of_correct_labeled_graph = 0;
  double number_of_correct_typed_graph = 0;
	
  /**
   * Per-token type tallies, filled only for pairs where the system graph is typed.
   */
  double number_of_correct_types = 0;
	double number_of_types = 0;
  
	/**
	 * Mirror of the counters above, filled when pairs touching the root are excluded.
	 */
	double number_of_unrooted_predicted_pairs = 0;
	double number_of_unrooted_gold_pairs = 0;
	double number_of_unrooted_correct_unlabeled_pairs = 0;
	double number_of_unrooted_correct_labeled_pairs = 0;
	double number_of_unrooted_correct_typed_pairs = 0;
  
	double number_of_unrooted_correct_unlabeled_graph = 0;
	double number_of_unrooted_correct_labeled_graph = 0;
  double number_of_unrooted_correct_typed_graph = 0;
	
	
  /**
   * Chooses a reader by asTree and a case-insensitive dataFormat; tree mode accepts only CONLL06
   * and CONLL08, and any other combination returns null.
   */
  private Iterable<SentenceForDAGParsing> readSentenceForDAGParsing(String pargFile, String conllFile)
  {
    if (asTree) {
      if (dataFormat.equalsIgnoreCase("CONLL06")) {
        return DAGSentenceReader.treesReaderFromCoNLL06(conllFile);
      } else if (dataFormat.equalsIgnoreCase("CONLL08")) {
        return DAGSentenceReader.treesReaderFromCoNLL08(conllFile);
      }
    }
    else {
      if (dataFormat.equalsIgnoreCase("CONLL06")) {
        return DAGSentenceReader.dagsReaderFromPARGwithCoNLL06(pargFile, conllFile, false);
      } else if (dataFormat.equalsIgnoreCase("CONLL08")) {
        return DAGSentenceReader.dagsReaderFromCoNLL08(conllFile, false);
      } else if (dataFormat.equalsIgnoreCase("CCGBANK")) {
        return DAGSentenceReader.dagsReaderFromPARGwithCCGBank(new File(pargFile), new File(conllFile));
      } else if (dataFormat.equalsIgnoreCase("STANFORD")) {
        return DAGSentenceReader.dagsReaderFromStanfordFormatWithCoNLL06(pargFile, conllFile, false);
      } else if (dataFormat.equalsIgnoreCase("XML")) {
        return DAGSentenceReader.dagsReaderFromXML(new File(conllFile), false);
      } else if (dataFormat.equalsIgnoreCase("SDP")) {
        return DAGSentenceReader.dagsReaderFromSDP(conllFile);
      } else if (dataFormat.equalsIgnoreCase("SDP15")) {
          return DAGSentenceReader.dagsReaderFromSDP15(conllFile);
      }
    }
    return null;
  }
  
	/**
	 * Records one sentence for both root modes; the order of the two calls does not matter because
	 * they update separate counter groups.
	 */
	public void registry(PredicateArgumentAdjunctDAG gold, PredicateArgumentAdjunctDAG sys){
    number_of_graph ++;
    
    registry(gold, sys, true);
    registry(gold, sys, false);
		if (gold != null && sys != null && sys.isTyped()) {
      // index 0 is the root and carries no type
      int numTypes = 0, numCorrectTypes = 0;
      numTypes = gold._types.size() - 1;
      // Positions missing from a shorter system type list count as wrong; for example, with 5 gold
      // types and 3 system types, only positions 1 and 2 can match, out of 4.
      for (int i = 1; i < gold._types.size(); i++)
        if (sys._types.size() > i && gold._types.get(i).equals(sys._types.get(i)))
          numCorrectTypes++;
      number_of_types += numTypes;
      number_of_correct_types += numCorrectTypes;
    }
	}

	/**
	 * Adds one sentence's counts to the root-excluding counters if excludeRoot is set, otherwise
	 * to the all-pairs counters; a null gold graph adds nothing.
	 */
	public void registry(PredicateArgumentAdjunctDAG gold, PredicateArgumentAdjunctDAG sys, boolean excludeRoot){
		if (gold==null)
			return;
    int gold_pairs = 0, predicted_pairs = 0, correct_unlabeled_pairs = 0, correct_labeled_pairs = 0, correct_typed_pairs = 0;
    int correct_typed_graph = 0, correct_unlabeled_graph = 0, correct_labeled_graph = 0;
    
		// A missing system graph adds its gold pairs to the recall denominators only, which lowers
		// recall and leaves precision unchanged.
		if (sys == null) {
      gold_pairs += gold.toUnlabeledPairs(excludeRoot).size();
    }
    else {
      Set<Pair<Integer, Integer>> gold_unlabeled = gold.toUnlabeledPairs(excludeRoot);
      // The size is read before retainAll, because retainAll shrinks gold_unlabeled in place to
      // the intersection with the system pairs.
      int gold_pair = gold_unlabeled.size();
      Set<Pair<Integer, Integer>> sys_unlabeled = sys.toUnlabeledPairs(excludeRoot);
      int sys_pair = sys_unlabeled.size();
      
      gold_unlabeled.retainAll(sys_unlabeled);
      int correct_unlabeled = gold_unlabeled.size();

      Set<Pair<Pair<Integer, Integer>, String>>  gold_labeled = gold.toLabeledPairs(excludeRoot);
      Set<Pair<Pair<Integer, Integer>, String>>  sys_labeled = sys.toLabeledPairs(excludeRoot);

      gold_labeled.retainAll(sys_labeled);
      int correct_labeled =  gold_labeled.size();

      gold_pairs += gold_pair;
      predicted_pairs += sys_pair;
      correct_unlabeled_pairs += correct_unlabeled;
      correct_labeled_pairs += correct_labeled;
      
      if (sys.isTyped()) {
        Set<Pair<Pair<Pair<Integer, Integer>, String>, String>> gold_typed = gold.toTypedPairs(excludeRoot);
        Set<Pair<Pair<Pair<Integer, Integer>, String>, String>> sys_typed = sys.toTypedPairs(excludeRoot);
        gold_typed.retainAll(sys_typed);
        int correct_typed =  gold_typed.size();
        
        correct_typed_pairs += correct_typed;
        // A graph counts as fully correct only when the matched count equals both set sizes, that
        // is, when the two sets are equal; for example, gold 3, system 4, matched 3 does not
        // count.
        if (correct_typed == sys_pair && correct_typed == gold_pair) correct_typed_graph++;
      }
      
			if (correct_unlabeled == sys_pair && correct_unlabeled == gold_pair)
				correct_unlabeled_graph++;
      
			if (correct_labeled == sys_pair && correct_labeled == gold_pair)
				correct_labeled_graph++;
    }
    if (excludeRoot) {
      number_of_unrooted_predicted_pairs += predicted_pairs;
      number_of_unrooted_gold_pairs += gold_pairs;
      number_of_unrooted_correct_unlabeled_pairs += correct_unlabeled_pairs;
      number_of_unrooted_correct_labeled_pairs += correct_labeled_pairs;
      number_of_unrooted_correct_typed_pairs += correct_typed_pairs;
      number_of_unrooted_correct_unlabeled_graph += correct_unlabeled_graph;
      number_of_unrooted_correct_labeled_graph += correct_labeled_graph;
      number_of_unrooted_correct_typed_graph += correct_typed_graph;
    }
    else {
      number_of_predicted_pairs += predicted_pairs;
      number_of_gold_pairs += gold_pairs;
      number_of_correct_unlabeled_pairs += correct_unlabeled_pairs;
      number_of_correct_labeled_pairs += correct_labeled_pairs;
      number_of_correct_typed_pairs += correct_typed_pairs;
      number_of_correct_unlabeled_graph += correct_unlabeled_graph;
      number_of_correct_labeled_graph += correct_labeled_graph;
      number_of_correct_typed_graph += correct_typed_graph;
    }
  }
	
  /**
   * Each recall divides matched pairs by gold pairs, and each precision divides them by predicted
   * pairs, both times 100; a zero denominator gives NaN or Infinity, not an exception.
   */
  public double unlabeledRecallExcludeRoot() {
    return number_of_unrooted_correct_unlabeled_pairs / number_of_unrooted_gold_pairs * 100;
  }
   
  public double unlabeledPrecisionExcludeRoot() {
    return number_of_unrooted_correct_unlabeled_pairs / number_of_unrooted_predicted_pairs * 100;
  }
  
  /**
   * Harmonic mean of the two percentages; for example, r = 80 and p = 60 give 9600/140 = 68.57,
   * and r + p = 0 gives NaN.
   */
  public double unlabeledFscoreExcludeRoot() {
    double r = unlabeledRecallExcludeRoot();
    double p = unlabeledPrecisionExcludeRoot();
    return 2*r*p / (r+p);
  }
   
  public double labeledRecallExcludeRoot() {
    return number_of_unrooted_correct_labeled_pairs / number_of_unrooted_gold_pairs * 100;
  }
   
  public double labeledPrecisionExcludeRoot() {
    return number_of_unrooted_correct_labeled_pairs / number_of_unrooted_predicted_pairs * 100;
  }
  
  public double labeledFscoreExcludeRoot() {
    double r = labeledRecallExcludeRoot();
    double p = labeledPrecisionExcludeRoot();
    return 2*r*p / (r+p);
  }
  
  public double typedRecallExcludeRoot() {
    return number_of_unrooted_correct_typed_pairs / number_of_unrooted_gold_pairs * 100;
  }
   
  public double typedPrecisionExcludeRoot() {
    return number_of_unrooted_correct_typed_pairs / number_of_unrooted_predicted_pairs * 100;
  }
  
  public double typedFscoreExcludeRoot() {
    double r = typedRecallExcludeRoot();
    double p = typedPrecisionExcludeRoot();
    return 2*r*p / (r+p);
  }
  
  /**
   * The root-excluding complete scores share number_of_graph with the all-pairs scores, so
   * sentences with a null gold graph still count in the denominator.
   */
  public double unlabeledCompleteScoreExcludeRoot() {
    return number_of_unrooted_correct_unlabeled_graph / number_of_graph * 100;
  } 
	
  public double labeledCompleteScoreExcludeRoot() {
    return number_of_unrooted_correct_labeled_graph / number_of_graph * 100;
  } 
  
  public double typedCompleteScoreExcludeRoot() {
    return number_of_unrooted_correct_typed_graph / number_of_graph * 100;
  } 
  
  public double unlabeledRecall() {
    return number_of_correct_unlabeled_pairs / number_of_gold_pairs * 100;
  }
   
  public double unlabeledPrecision() {
    return number_of_correct_unlabeled_pairs / number_of_predicted_pairs * 100;
  }
  
  public double unlabeledFscore() {
    double r = unlabeledRecall();
    double p = unlabeledPrecision();
    return 2*r*p / (r+p);
  }
   
  public double labeledRecall() {
    return number_of_correct_labeled_pairs / number_of_gold_pairs * 100;
  }
   
  public double labeledPrecision() {
    return number_of_correct_labeled_pairs / number_of_predicted_pairs * 100;
  }
  
  public double labeledFscore() {
    double r = labeledRecall();
    double p = labeledPrecision();
    return 2*r*p / (r+p);
  }
  
  public double typedRecall() {
    return number_of_correct_typed_pairs / number_of_gold_pairs * 100;
  }
   
  public double typedPrecision() {
    return number_of_correct_typed_pairs / number_of_predicted_pairs * 100;
  }
  
  public double typedFscore() {
    double r = typedRecall();
    double p = typedPrecision();
    return 2*r*p / (r+p);
  }
  
  /**
   * Share of non-root tokens whose system type equals the gold type, over sentences with a typed
   * system graph.
   */
  public double typeTaggingAccuracy() {
    return number_of_correct_types / number_of_types * 100;
  }
  
  public double unlabeledCompleteScore() {
    return number_of_correct_unlabeled_graph / number_of_graph * 100;
  } 
	
  public double labeledCompleteScore() {
    return number_of_correct_labeled_graph / number_of_graph * 100;
  } 
  
  public double typedCompleteScore() {
    return number_of_correct_typed_graph / number_of_graph * 100;
  } 
  
	/**
	 * Builds a fresh evaluator with default options, so the counters hold just this one sentence.
	 */
	public static Evaluator evaluateOnePair(PredicateArgumentAdjunctDAG gold, PredicateArgumentAdjunctDAG sys){
		Evaluator e = new Evaluator();
		e.registry(gold, sys);
		return e;
	}

  @Override
  public String toString() {
    String ret = "";
    
    ret += ("Scores including root:\n");
    ret += (String.format("UP : UR : UF : UCompl = %.2f : %.2f : %.2f : %.2f\n", unlabeledPrecision(), unlabeledRecall(), unlabeledFscore(), unlabeledCompleteScore()));
    ret += (String.format("LP : LR : LF :LCompl = %.2f : %.2f : %.2f : %.2f\n", labeledPrecision(), labeledRecall(), labeledFscore(), labeledCompleteScore()));
    // The typed lines are printed only when at least one type matched, so a run without typed
    // system graphs shows only unlabeled and labeled scores.
    if (number_of_correct_types > 0) {
      ret += (String.format("TP : TR : TF : TA : TCompl = %.2f : %.2f : %.2f : %.2f : %.2f\n", typedPrecision(), typedRecall(), typedFscore(), typeTaggingAccuracy(), typedCompleteScore()));
    }
    
    ret += ("Scores excluding root:\n");
    ret += (String.format("UP : UR : UF : UCompl = %.2f : %.2f : %.2f : %.2f", unlabeledPrecisionExcludeRoot(), unlabeledRecallExcludeRoot(), unlabeledFscoreExcludeRoot(), unlabeledCompleteScoreExcludeRoot())) + "\n";
    ret += (String.format("LP : LR : LF :LCompl = %.2f : %.2f : %.2f : %.2f", labeledPrecisionExcludeRoot(), labeledRecallExcludeRoot(), labeledFscoreExcludeRoot(), labeledCompleteScoreExcludeRoot()));
    if (number_of_correct_types > 0) {
      ret += "\n" + (String.format("TP : TR : TF : TA : TCompl = %.2f : %.2f : %.2f : %.2f : %.2f", typedPrecisionExcludeRoot(), typedRecallExcludeRoot(), typedFscoreExcludeRoot(), typeTaggingAccuracy(), typedCompleteScoreExcludeRoot()));
    }
    
    return ret;
  }

  

  @Override
  public void run()
  {
    // Sets a static column index before either file is read, so the readers pick it up; it stays
    // set for any later evaluation in the same JVM.
    PredicateArgumentAdjunctDAG.CONLL08_TYPE_COL = 7;
    System.out.println("Evaluating "+goldCoNLL+" : "+sysCoNLL);
    
    Iterable<SentenceForDAGParsing> golds = this.readSentenceForDAGParsing(goldPARG, goldCoNLL);
    Iterable<SentenceForDAGParsing> syss = this.readSentenceForDAGParsing(sysPARG, sysCoNLL);
    
    Iterator<SentenceForDAGParsing> sysIter = syss.iterator();
    
    // Sentences are paired by position; the loop stops when the system file runs out, so unmatched
    // gold sentences count for nothing, and extra system sentences are ignored.
    for (SentenceForDAGParsing goldSent : golds) {
      PredicateArgumentAdjunctDAG gold = goldSent.getGoldDAG();
      
      if (!sysIter.hasNext()) break;
      
      // getGoldDAG on a system sentence returns the graph read from the system file, which is the
      // prediction being scored.
      PredicateArgumentAdjunctDAG sys = sysIter.next().getGoldDAG();
      
      registry(gold, sys);
    }
    // Logs the toString report once all sentences are registered.
    LogInfo.logs(this);
  }
  public static void main(String[] args)
  {
    // Execution fills the @Option fields from args and then calls run.
    Execution.run(args, new Evaluator());
  }
}
