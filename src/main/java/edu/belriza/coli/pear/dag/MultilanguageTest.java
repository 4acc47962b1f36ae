/*
 * For each of a fixed set of CoNLL treebanks, checks how many dependency trees the
 * coordination-union transition system can derive, first with the stack as memory unit and then
 * with the queue. testRecursion walks a file or a directory tree and reads every sentence. For
 * each tree it asks the action handler for an oracle action sequence, counts the sentence as a
 * success when one exists, and rebuilds the graph from those actions to register against the tree.
 * main prints the totals and the success rate per language and mode.
 */
package edu.belriza.coli.pear.dag;

import edu.belriza.coli.io.CCGPARGWriter;
import edu.belriza.coli.io.CoNLLReader;
import edu.belriza.coli.pear.dag.tran.AbstractAction;
import edu.belriza.coli.pear.dag.tran.CoordinationUnionAction;

import fig.basic.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultilanguageTest {
  /**
   * A HashMap, so languages are processed in no set order, not in the order they are put in.
   */
  static Map<String, String> pathMap = new HashMap<String, String>();
  static String _ArabicPath    =   "E:\\conll07st\\arabic\\PADT\\train\\arabic_PADT_train.conll";
  static String _BasquePath    =   "E:\\conll07st\\basque\\3lbBasque\\train\\basque_3lbBasque_train.conll";
  static String _CatalanPath   =  "E:\\conll07st\\catalan\\cess-cat\\train\\catalan_cess-cat_train.conll";
  static String _ChinesePath   =  "E:\\conll07st\\chinese\\sinica\\train\\chinese_sinica_train.conll";
  static String _CzechPath     =  "E:\\conll07st\\czech\\pdt\\train\\czech_pdt_train.conll";
  static String _EnglishPath   =  "E:\\conll07st\\english_train\\ptb\\train\\english_ptb_train.conll";
  static String _GreekPath     =  "E:\\conll07st\\greek\\gdt\\train\\greek_gdt_train.conll";
  static String _HungarianPath =  "E:\\conll07st\\hungarian\\szegedtreebank\\train\\hungarian_szegedtreebank_train.conll";
  static String _ItalianPath   =  "E:\\conll07st\\italian\\isst\\train\\italian_isst_train.conll";
  static String _TurkishPath   =  "E:\\conll07st\\turkish\\metu_sabanci\\train\\turkish_metu_sabanci_train.conll";
  
  public static void main(String[] args) {
    pathMap.put("Arabic", _ArabicPath);
    pathMap.put("Basque", _BasquePath);
    pathMap.put("Catalan", _CatalanPath);
    pathMap.put("Chinese", _ChinesePath);
    pathMap.put("Czech", _CzechPath);
    pathMap.put("English", _EnglishPath);
    pathMap.put("Greek", _GreekPath);
    pathMap.put("Hungarian", _HungarianPath);
    pathMap.put("Italian", _ItalianPath);
    pathMap.put("Turkish", _TurkishPath);
    
    for(String lan : pathMap.keySet()){
      String path = pathMap.get(lan);
      
      // One evaluator is passed to both the stack run and the queue run, so its counters hold both
      // runs together.
      Evaluator evaluator = new Evaluator();
      AbstractAction actionHandle = new CoordinationUnionAction();
      // stackAsMemUnit is static and is read by the action handler, so it must be set before each
      // testRecursion call.
      CoordinationUnionAction.stackAsMemUnit = true;
      Pair<Integer, Integer> result = testRecursion(actionHandle, new File(path), evaluator);
      System.out.println(lan + ":\nstack:(All, Succeeded) = " + result);
      // Percentage of sentences with an oracle sequence; for example, 150 of 200 gives 75.0, and 0
      // of 0 gives NaN.
      System.out.println("rate = "  + (100.0 * result.getSecond() / result.getFirst()));
      
      CoordinationUnionAction.stackAsMemUnit = false;
      result = testRecursion(actionHandle, new File(path), evaluator);
      System.out.println("queue:(All, Succeeded) = " + result);
      System.out.println("rate = "	+ (100.0 * result.getSecond() / result.getFirst()));
      System.out.println();
    }
  }
  
  public static Pair<Integer, Integer> testRecursion(AbstractAction actionHandle, File dir,  Evaluator evaluator){
    return testRecursion(actionHandle, dir, evaluator, null);
  }
  
  /**
   * Returns a pair of sentences read and sentences with an oracle sequence, summed over all files
   * below dir; sentences without one are written to writer when it is not null.
   */
  public static Pair<Integer, Integer> testRecursion(AbstractAction actionHandle, File dir,  Evaluator evaluator, CCGPARGWriter writer){
    int all = 0;
    int succ = 0;
    // Any path that is not a regular file is treated as a directory and its entries are visited
    // recursively.
    if(!dir.isFile()){
      File[] files = dir.listFiles();
      for(int i = 0; i < files.length; i++){
        Pair<Integer, Integer> all_succ = testRecursion(actionHandle, files[i], evaluator, writer);
        all +=  all_succ.getFirst();
        succ += all_succ.getSecond();
      }
    }
    else{
      
      String conllPath = dir.getPath();
      CoNLLReader reader =new CoNLLReader(conllPath);
      try {
        String[][] conll = reader.readNext();
        while(conll != null){
          all ++;
          // Each CoNLL-06 sentence becomes a tree-shaped graph, which serves as the gold side for
          // the evaluator.
          PredicateArgumentAdjunctDAG dag = PredicateArgumentAdjunctDAG.buildTreeFromCONLL06(conll);
          List<AbstractAction> oracles = actionHandle.getOracleActions(dag);
          if(oracles!=null){
            succ ++;
            // Replaying the oracle actions over sentLen tokens should rebuild the input tree, and
            // registry scores how closely it does.
            PredicateArgumentAdjunctDAG recovered = actionHandle.getDAG(dag.sentLen, oracles);
            evaluator.registry(dag, recovered);
          } else {            
            if(writer != null)
              writer.printOneSentenceCoNLL08(dag, null, null);
          }
          conll = reader.readNext();
        }
      } catch (Exception e) {
        // Read and processing errors are rethrown unchecked, which ends the whole walk at the
        // first failure.
        throw new RuntimeException(e);
      }
    }
    
    return new Pair<Integer, Integer>(all, succ);
  }
}
