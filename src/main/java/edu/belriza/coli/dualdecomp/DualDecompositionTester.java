/*
 * Combines up to four separately trained decoders on each test sentence by dual decomposition and
 * reports how often they can be made to agree. run loads the models named by options, fills the
 * step schedule, reads the test sentences and attaches coordination annotations. For each sentence
 * it runs and scores every loaded decoder alone, then calls decode, which re-decodes with penalty
 * matrices until the outputs agree or maxIter rounds pass. Either pcd or acd must be loaded,
 * because decode returns the DAG built from one of them. run and decode share the counters all and
 * exact, the step array and the iteration log writer.
 */
package edu.belriza.coli.dualdecomp;

import edu.belriza.coli.io.CCGPARGWriter;
import edu.belriza.coli.io.DAGSentenceReader;
import edu.belriza.coli.pear.dag.Evaluator;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Option;
import fig.exec.Execution;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import altedor.is2.modification.morefeatures.MoreFeaturesInterface;
import altedor.is2.parser.Decoder;
import altedor.is2.parser.MFO;
import altedor.is2.util.OptionsSuper;

public class DualDecompositionTester implements Runnable {
	ArgumentCentricDecoder acd;
	PredicateCentricDecoder pcd;
	GeneralizedCoordinationDecoder gcd;
	TreeApproxDecoder tad;
	
	/**
	 * Divides the step used for the gcd and tad penalty matrices, so a weight of 2 makes their
	 * penalties move half as fast as those of pcd and acd.
	 */
	@Option public double gcdWeight=1;
	@Option public double tadWeight=1;
	@Option public String acdmod;
	@Option public String pcdmod;
	@Option public String gcdmod;
	@Option public String tadmod;
	@Option public boolean usePath=true;
	@Option public String tadargs="conll08 projective X false X";
	@Option public String test;
	@Option public String testFormat="conll08";
	@Option public String testcoords;
	@Option public String moreTreeFilesForTest;
	@Option public String out;
	@Option public double baseStep=200;
	@Option public int maxIter=200;
	@Option public String iterlog;
	
	/**
	 * Filled by run before any call to decode; entry i is the step size for round i.
	 */
	double[] step;
	/**
	 * all counts sentences passed to decode, exact those on which agreement was reached before
	 * maxIter rounds ran out.
	 */
	int all=0;
	int exact=0;
	PrintWriter pw=null;
	/**
	 * Each decoder gets its own (sentLen+1)-square penalty matrix, indexed [pred][arg] with row
	 * and column 0 included, passed to decodeAfterScoring. All matrices start at zero, so round 0
	 * yields each decoder's unpenalized output.
	 */
	public SentenceForDAGParsing decode(SentenceForDAGParsing s)
	{
		all++;
		int sentLen=s.numOfWords();
		double[][] pcdu=new double[sentLen+1][sentLen+1];
		double[][] acdu=new double[sentLen+1][sentLen+1];
		double[][] gcdu=new double[sentLen+1][sentLen+1];
		double[][] tadu=new double[sentLen+1][sentLen+1];
		int[][] acdv=null,pcdv=null,gcdv=null,tadv=null;
		
		for(int iter=0;iter<maxIter;iter++)
		{
			if(pcd!=null)
				pcdv=pcd.decodeAfterScoring(pcdu);
			if(acd!=null)
				acdv=acd.decodeAfterScoring(acdu);
			if(gcd!=null)
				gcdv=gcd.decodeAfterScoring(gcdu);
			if(tad!=null)
				tadv=tad.decodeAfterScoring(tadu);
			
			boolean acpcEquals=true,gcpcEquals=true,tapcEquals=true;
			// pcd and acd must match on every cell; the break leaves only the inner arg loop.
			if(acd!=null && pcd!=null){
				for(int pred=0;pred<=sentLen;pred++)
					for(int arg=0;arg<=sentLen;arg++)
						if(acdv[pred][arg]!=pcdv[pred][arg]){
							acpcEquals=false;
							break;
						}
			}
			// gcd is checked only on the arcs its coordinations cover: for WORD2COORD the word
			// position is the row and each coordinate position the column, for COORD2WORD the
			// other way round.
			if(acpcEquals && gcd!=null){
				for(GeneralizedCoordination gc : s.getGeneralCoordinations()){
					if(gc.direction==GeneralizedCoordination.Direction.WORD2COORD){
						for(int a:gc.getCoordPositions()){
							if(pcdv[gc.wordPosition][a]!=gcdv[gc.wordPosition][a]){
								gcpcEquals=false;
								break;
							}
						}
					}
					else{
						for(int a:gc.getCoordPositions()){
							if(pcdv[a][gc.wordPosition]!=gcdv[a][gc.wordPosition]){
								gcpcEquals=false;
								break;
							}
						}
					}
					if(!gcpcEquals)
						break;
				}
			}
			// Only arcs that tad predicts are compared with pcd, or with acd when pcd is absent,
			// so tad agrees when its arcs are a subset of the other output; arcs found only in the
			// other output are allowed.
			if(acpcEquals && gcpcEquals && tad!=null){
				for(int arg=0;arg<=sentLen;arg++)
					for(int pred=0;pred<=sentLen;pred++){
						boolean equals;
						if(pcd!=null){
							equals=(tadv[pred][arg]==pcdv[pred][arg]);
						}
						else if(acd!=null){
							equals=(tadv[pred][arg]==acdv[pred][arg]);
						}
						else
							throw new RuntimeException("One of pcd and acd is required to exist!!");
						if(!equals && tadv[pred][arg]==1){
							tapcEquals=false;
							break;
						}
					}
			}
			// Agreement ends the search early, and the round index is written to the iteration
			// log.
			if(acpcEquals && gcpcEquals && tapcEquals){
				exact++;
				if(pw!=null){
					pw.println(iter);
					pw.flush();
				}
				if(pcd!=null)
					return pcd.toDAGSentence(s, pcdv);
				return acd.toDAGSentence(s, acdv);
			}
			// Subgradient step on the disagreement: with step 200, pcdv=1 and acdv=0 give pcdu -=
			// 200 and acdu += 200, pushing pcd away from the arc and acd toward it; cells where
			// they agree change by zero.
			if(acd!=null && pcd!=null){
				for(int pred=0;pred<=sentLen;pred++)
					for(int arg=0;arg<=sentLen;arg++){
						pcdu[pred][arg]-=step[iter]*(pcdv[pred][arg]-acdv[pred][arg]);
						acdu[pred][arg]+=step[iter]*(pcdv[pred][arg]-acdv[pred][arg]);
					}
			}
			// A coordination's penalties move only when gcd itself predicts all of its arcs; gcd's
			// matrix is nudged against both pcd and acd, with the step divided by gcdWeight.
			if(gcd!=null){
				for(GeneralizedCoordination gc : s.getGeneralCoordinations()){
					boolean allArc=true;
					if(gc.direction==GeneralizedCoordination.Direction.WORD2COORD){
						for(int a:gc.getCoordPositions()){
							if(gcdv[gc.getWordPosition()][a]!=1){
								allArc=false;
								break;
							}
						}
						if(allArc){
							for(int a:gc.getCoordPositions()){
								pcdu[gc.wordPosition][a]-=step[iter]*(pcdv[gc.wordPosition][a]-gcdv[gc.wordPosition][a]);
								gcdu[gc.wordPosition][a]+=step[iter]/gcdWeight*(pcdv[gc.wordPosition][a]-gcdv[gc.wordPosition][a]);
								acdu[gc.wordPosition][a]-=step[iter]*(acdv[gc.wordPosition][a]-gcdv[gc.wordPosition][a]);
								gcdu[gc.wordPosition][a]+=step[iter]/gcdWeight*(acdv[gc.wordPosition][a]-gcdv[gc.wordPosition][a]);
							}
						}
					}
					else{
						for(int a:gc.getCoordPositions()){
							if(gcdv[a][gc.getWordPosition()]!=1){
								allArc=false;
								break;
							}
						}
						if(allArc){
							for(int a:gc.getCoordPositions()){
								pcdu[a][gc.wordPosition]-=step[iter]*(pcdv[a][gc.wordPosition]-gcdv[a][gc.wordPosition]);
								gcdu[a][gc.wordPosition]+=step[iter]/gcdWeight*(pcdv[a][gc.wordPosition]-gcdv[a][gc.wordPosition]);
								acdu[a][gc.wordPosition]-=step[iter]*(acdv[a][gc.wordPosition]-gcdv[a][gc.wordPosition]);
								gcdu[a][gc.wordPosition]+=step[iter]/gcdWeight*(acdv[a][gc.wordPosition]-gcdv[a][gc.wordPosition]);
							}
						}
					}
				}
			}
			// As in the agreement check, only cells where tad has an arc are updated, against
			// whichever of pcd and acd is loaded.
			if(tad!=null){
				for(int arg=0;arg<=sentLen;arg++)
					for(int pred=0;pred<=sentLen;pred++){
						if(tadv[pred][arg]==1){
							if(pcd!=null){
								pcdu[pred][arg]-=step[iter]*(pcdv[pred][arg]-tadv[pred][arg]);
								tadu[pred][arg]+=step[iter]/tadWeight*(pcdv[pred][arg]-tadv[pred][arg]);
							}
							if(acd!=null){
								acdu[pred][arg]-=step[iter]*(acdv[pred][arg]-tadv[pred][arg]);
								tadu[pred][arg]+=step[iter]/tadWeight*(acdv[pred][arg]-tadv[pred][arg]);
							}
						}
					}
			}
		}
		// Without agreement, maxIter is logged and the last round's output is returned.
		if(pw!=null){
			pw.println(maxIter);
			pw.flush();
		}
		if(pcd!=null)
			return pcd.toDAGSentence(s, pcdv);
		return acd.toDAGSentence(s, acdv);
	}
	
	@Override
	public void run() {
		if(iterlog!=null)
			try {
				pw=new PrintWriter(iterlog);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		CCGPARGWriter writer=null;
		if(out!=null)
			writer=new CCGPARGWriter(out);
		// Linear decay from baseStep down to baseStep/maxIter: with the defaults 200 and 200,
		// step[0]=200, step[100]=100, step[199]=1.
		step=new double[maxIter];
		for(int i=0;i<maxIter;i++){
			step[i]=(maxIter-i)*baseStep/maxIter;
		}
		if(pcdmod!=null)
			pcd=(PredicateCentricDecoder) AbstractDecoder.load(pcdmod);
		if(acdmod!=null)
			acd=(ArgumentCentricDecoder) AbstractDecoder.load(acdmod);
		if(gcdmod!=null)
			gcd=(GeneralizedCoordinationDecoder) AbstractDecoder.load(gcdmod);
		// tad is built from tadargs plus six fixed arguments naming the test file, the model and
		// projective decoding. The static tables shared with the parser library are then set up
		// from its label feature set.
		if(tadmod!=null){
			tad=new TreeApproxDecoder();
			String[] parts=tadargs.split("\\s+");
			String[] args=new String[parts.length+6];
			System.arraycopy(parts, 0, args, 0, parts.length);
			args[parts.length]="-more_features";
			args[parts.length+1]="-testDepDir "+test;
			args[parts.length+2]="-model";
			args[parts.length+3]=tadmod;
			args[parts.length+4]="-decode";
			args[parts.length+5]="proj";
			OptionsSuper opt;
			try {
				opt = TreeApproxDecoder.initialize(args, usePath);
				tad=new TreeApproxDecoder(opt);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			MoreFeaturesInterface.l2i= tad.l2i;
			MoreFeaturesInterface.startReadingAllTest();
		    
			MFO mf= new MFO();
			// Inverts the REL feature map so that types[index] gives the label string.
			TreeApproxDecoder.types = new String[mf.getFeatureCounter().get("REL")];
			for(Map.Entry<String,Integer> e: MFO.getFeatureSet().get("REL").entrySet()) TreeApproxDecoder.types[e.getValue()]=e.getKey();
		    
		    Decoder.labReverseXindexs=new ArrayList<Integer>();
		    Decoder.labXindexs=new ArrayList<Integer>();
		    // The X~R test comes first because such labels also start with X; each REL label index
		    // goes to at most one of the two lists.
		    for(Map.Entry<String,Integer> e: MFO.getFeatureSet().get("REL").entrySet()){
		    	if(e.getKey().startsWith("X~R"))
		    		Decoder.labReverseXindexs.add(e.getValue());
		    	else if(e.getKey().startsWith("X"))
		    		Decoder.labXindexs.add(e.getValue());
		    }
		}
		
		DAGSentenceReader reader=null;
		if("conll08".equalsIgnoreCase(testFormat)){
			reader=DAGSentenceReader.dagsReaderFromCoNLL08(test, true);
		}
		else if("sdp".equalsIgnoreCase(testFormat)){
			reader=DAGSentenceReader.dagsReaderFromSDP(test);
		}
		else if("sdp15".equalsIgnoreCase(testFormat)){
			reader=DAGSentenceReader.dagsReaderFromSDP15(test);
		}
		else
			throw new RuntimeException("Unknown format");
		if(moreTreeFilesForTest!=null){
			reader=DAGSentenceReader.DAGSentenceReaderWithMoreTrees(reader, moreTreeFilesForTest);
		}
		List<SentenceForDAGParsing> sents=new ArrayList<SentenceForDAGParsing>();
		for(SentenceForDAGParsing s:reader)
			sents.add(s);
		// Coordination lists are matched to sentences by position, so the file must hold one list
		// per sentence, in the same order.
		if(testcoords!=null){
			List<List<GeneralizedCoordination>> coords=new GeneralizedCoordinationReader(testcoords).readAll();
			for(int i=0;i<sents.size();i++){
				sents.get(i).setGeneralCoordinations(coords.get(i));
			}
		}
		Evaluator eacd=new Evaluator();
		Evaluator epcd=new Evaluator();
		Evaluator egcd=new Evaluator();
		Evaluator etad=new Evaluator();
		Evaluator edd=new Evaluator();
		for(int i=0;i<sents.size();i++){
			SentenceForDAGParsing s=sents.get(i);
			// Each loaded decoder decodes and is scored alone before decode runs the dual loop,
			// which calls only decodeAfterScoring on these same decoders.
			if(pcd!=null){
				pcd.decode(s);
				epcd.registry(s.getGoldDAG(), s.getPredictedDAG());
			}
			if(acd!=null){
				acd.decode(s);
				eacd.registry(s.getGoldDAG(), s.getPredictedDAG());
			}
			if(gcd!=null){
				gcd.decode(s);
				egcd.registry(s.getGoldDAG(), s.getPredictedDAG());
			}
			if(tad!=null){
				tad.decode(s);
				etad.registry(s.getGoldDAG(), s.getPredictedDAG());
			}
			// decode's return value is not kept; edd scores whatever predicted DAG s holds
			// afterwards.
			decode(s);
			edd.registry(s.getGoldDAG(), s.getPredictedDAG());
			if(writer!=null)
				writer.printOneSentence(s, testFormat, true);
			// Running scores are printed for sentence 0, every fifth sentence after it and the
			// last; the pcd and acd sections appear even when those models are not loaded.
			if(i%5==0 || i==sents.size()-1){
				System.out.println("##############"+(i+1)+"/"+sents.size()+"############");
				System.out.println("=============pcd============\n"+epcd);
				System.out.println("=============acd============\n"+eacd);
				if(gcd!=null)
					System.out.println("=============gcd============\n"+egcd);
				if(tad!=null)
					System.out.println("=============tad============\n"+etad);
				System.out.println("=============dd============\n"+edd);
			}
			
		}
		if(writer!=null)
			writer.close();
		if(pw!=null)
			pw.close();
		System.out.println("tadWeight:"+tadWeight);
		// exact/all is the share of sentences on which the decoders agreed within maxIter rounds.
		System.out.println("exact / all = "+exact+" / "+all);
	}

	public static void main(String[] args) {
		Execution.run(args, new DualDecompositionTester());
	}

}
