/*
 * Trains one dependency-graph decoder chosen by usemod, evaluates it on a test set, or both. When
 * no training file is given, run loads the model file and reports its largest averaged parameter.
 * Otherwise it reads the training data with optional coordination annotations, trains and dumps
 * the model. Afterwards, if a test file is given, run reads it again, attaches coordinations and
 * scores abd through test, which needs abd set by one of these two paths.
 */
package edu.belriza.coli.dualdecomp;

import edu.belriza.coli.io.CCGPARGWriter;
import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.Evaluator;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Option;
import fig.exec.Execution;

import java.util.ArrayList;
import java.util.List;

public class DualDecompositionTrainer implements Runnable {
	@Option public String train,trainCoords;
	@Option public String test,testCoords;
	@Option public String usemod="acd";
	@Option public String model;
	@Option public String out;
	@Option public String dataFormat ="conll08";
	@Option public int threadNum=8;
	@Option public boolean prune=true;
	@Option public boolean usePathFeat=true;
	@Option public String moreTreeFilesForTrain;
	@Option public String moreTreeFilesForTest;
	List<SentenceForDAGParsing> trainset=new ArrayList<SentenceForDAGParsing>();
	List<SentenceForDAGParsing> testset=new ArrayList<SentenceForDAGParsing>();
	AbstractDecoder abd;

	public static void main(String[] args) {
		Execution.run(args, new DualDecompositionTrainer());
	}

	@Override
	public void run() {
		if(train == null && model!=null){
			abd=AbstractDecoder.load(model);
			// max starts at 0, so when all averaged parameters are negative the printed value is
			// 0.
			float max=0;
			for(int i=0;i<abd.paramLength;i++){
				if(max<abd.avgParam[i])
					max=abd.avgParam[i];
			}
			System.out.println("max param: "+max);
		}
		// The test set read here gets testCoords attached. It is handed to abd.train
		// alongside the training data.
		if (train!=null){
			trainset=readSentences(train,moreTreeFilesForTrain);
			if(test!=null){
				testset=readSentences(test,moreTreeFilesForTest);
				if(testCoords!=null){
					List<List<GeneralizedCoordination>> devCoords=new GeneralizedCoordinationReader(testCoords).readAll();
					for(int i=0;i<testset.size();i++)
						testset.get(i).setGeneralCoordinations(devCoords.get(i));
				}
			}
			if(trainCoords!=null){
				List<List<GeneralizedCoordination>> trainsetCoords=new GeneralizedCoordinationReader(trainCoords).readAll();
				if(trainsetCoords.size()!=trainset.size())
					throw new RuntimeException("Trainset Generalized Coordinations inconsistent: "
							+trainset.size()+":"+trainsetCoords.size());
				// positive counts coordinations marked isAllArc and negative the rest; the ratio
				// is only printed as a diagnostic.
				int positive=0,negative=0;
				for(int i=0;i<trainset.size();i++){
					trainset.get(i).setGeneralCoordinations(trainsetCoords.get(i));
					for(GeneralizedCoordination c : trainsetCoords.get(i)){
						if(c.isAllArc())
							positive++;
						else
							negative++;
					}
				}
				System.out.println("Coordinations in trainset positive : negative = "+positive+":"+negative);
			}
			System.out.println("train loaded");
			train();
			// An unknown usemod leaves abd null, so run returns here and skips both dumping and
			// testing.
			if (abd==null)
				return;
			if (model!=null)
				abd.dump(model);
		}
		if(test!=null){
			// The test set is read again even when it was read for training, replacing that list;
			// unlike the training-time copy, its coordination count is checked against the
			// sentence count.
			testset=readSentences(test,moreTreeFilesForTest);
			if(testCoords!=null){
				List<List<GeneralizedCoordination>> testsetCoords=new GeneralizedCoordinationReader(testCoords).readAll();
				if(testsetCoords.size()!=testset.size())
					throw new RuntimeException("Testset Generalized Coordinations inconsistent: "
							+testset.size()+":"+testsetCoords.size());
				for(int i=0;i<testset.size();i++){
					testset.get(i).setGeneralCoordinations(testsetCoords.get(i));
				}
			}
			System.out.println("test loaded");
			test();
		}
	}
	public void train(){
		// Names are matched without regard to case; an unrecognised name prints a message and
		// leaves abd unchanged.
		if(usemod.equalsIgnoreCase("pcd"))
			abd=new PredicateCentricDecoder();
		else if(usemod.equalsIgnoreCase("acd"))
			abd=new ArgumentCentricDecoder();
		else if(usemod.equalsIgnoreCase("gcd"))
			abd=new GeneralizedCoordinationDecoder();
		else if(usemod.equalsIgnoreCase("arc"))
			abd=new ArcClassificationDecoder();
		else if(usemod.equalsIgnoreCase("acd3"))
			abd=new ThirdOrderArgumentCentricDecoder();
		else{
			System.out.println("Unkown model:"+usemod);
			return;
		}
		// Options are copied onto the decoder before train, which also receives the test set,
		// empty when no test file was given.
		abd.usePathFeat=this.usePathFeat;
		abd.threadNum=threadNum;
		abd.prune=prune;
		abd.train(trainset, testset);
	}

	private List<SentenceForDAGParsing> readSentences(String file,String moreTreeFiles) {
		List<SentenceForDAGParsing> ret=new ArrayList<SentenceForDAGParsing>();
		DAGSentenceReader reader=null;
		// dataFormat is compared case-insensitively; when extra tree files are named, they wrap
		// the base reader before the sentences are collected.
		if(dataFormat.equalsIgnoreCase("sdp"))
			reader=DAGSentenceReader.dagsReaderFromSDP(file);
		else if(dataFormat.equalsIgnoreCase("conll08"))
			reader=DAGSentenceReader.dagsReaderFromCoNLL08(file, true);
		else if(dataFormat.equalsIgnoreCase("sdp15")){
			reader=DAGSentenceReader.dagsReaderFromSDP15(file);
		}
		else
			throw new RuntimeException("Unknown data format: "+dataFormat);
		if(moreTreeFiles!=null){
			reader=DAGSentenceReader.DAGSentenceReaderWithMoreTrees(reader, moreTreeFiles);
		}
		for(SentenceForDAGParsing s:reader){
			ret.add(s);
		}
		return ret;
	}

	public void test(){
		CCGPARGWriter writer=null;
		if(out!=null)
			writer=new CCGPARGWriter(out);
		Evaluator e=new Evaluator();
		int num=0;
		for(SentenceForDAGParsing s:testset){
			abd.decode(s);
			// A dot is printed for sentence 0 and every 500th sentence after it as progress.
			if(num%500 == 0){
				System.out.print(".");
			}
			e.registry(s.getGoldDAG(), s.getPredictedDAG());

			if(writer!=null)
				writer.printOneSentence(s, dataFormat, true);
			num++;
		}
		System.out.println("\n"+e);
		if(writer!=null)
			writer.close();
	}
}
