/*
 * Learns and applies a binary arc classifier with liblinear, deciding for each ordered word pair
 * whether a dependency arc links them. train turns every candidate pair of every gold sentence
 * into a labelled sample, builds a liblinear Problem and fits a model; decode scores the same
 * pairs of a new sentence and adds an arc wherever the model predicts 1. Both paths build features
 * through extractFeatures, which turns value tuples into integer ids through the shared
 * featIndexer, so train must run before decode.
 */
package edu.belriza.coli.dualdecomp;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.FeatureNode;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;
import de.bwaldvogel.liblinear.SolverType;

import edu.belriza.coli.pear.dag.PredicateArgumentAdjunctDAG;
import edu.belriza.coli.pear.dag.SentenceForDAGParsing;

import fig.basic.Indexer;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

    /**
     * Holds one model at a time; each train call replaces it, and the indexer keeps growing across
     * calls.
     */
    public class SimpleClassificationDecoder {
        /**
         * Maps each feature tuple to an integer id and is shared by training and decoding, so the
         * same tuple always gets the same id.
         */
        Indexer<IntsWrapper> featIndexer = new Indexer<IntsWrapper>();
        PrintWriter pw;
        {
            // Registers an empty tuple first so that it takes id 0, because liblinear feature
            // indices start at 1.
            featIndexer.getIndex(new IntsWrapper(new int[0])); //the first feat is not used
            try {
                // Opening and closing at once creates or empties liblinear.trn in the working
                // directory; if the file cannot be opened, construction fails with a
                // RuntimeException.
                pw = new PrintWriter("liblinear.trn");
                pw.close();
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        
        /**
         * vy and vx are parallel lists: position k of each holds the label and the features of the
         * same sample.
         */
        List<Double> vy = new ArrayList<Double>();
        List<Feature[]> vx = new ArrayList<Feature[]>();
        Model model;
        /**
         * L2-regularised L2-loss SVM solved in the dual, with cost 1 and stopping tolerance 0.1.
         */
        Parameter param = new Parameter(SolverType.L2R_L2LOSS_SVC_DUAL, 1, 0.1, 0.1);
        
        public void train(List<SentenceForDAGParsing> sents) {
            extractSamples(sents);
            // A bias of -1 adds no bias feature, and the indexer size serves as the feature count,
            // which also covers the reserved id 0.
            Problem prob = SimpleClassificationDecoder.constructProblem(vy, vx, featIndexer.size(), -1);
            // Fresh buffers free the samples for the next train call, while prob still refers to
            // the old arrays until training ends.
            vy = new ArrayList<Double>();
            vx = new ArrayList<Feature[]>();
            model = Linear.train(prob, param);
        }
        
        /**
         * Needs a trained model; labels are compared with 1 because training uses only 0 and 1.
         */
        public SentenceForDAGParsing decode(SentenceForDAGParsing s) {
            int sentLen = s.numOfWords();
            PredicateArgumentAdjunctDAG dag = new PredicateArgumentAdjunctDAG(sentLen);
            // Heads run from 0 to sentLen so that position 0 can be a head, while dependents start
            // at 1; pairs with i equal to j are also scored.
            for (int i=0; i<=sentLen; i++) {
                for (int j=1; j<=sentLen; j++) {
                    Feature[] feats = this.extractFeatures(i, j, s);
                    double label = Linear.predict(model, feats);
                    if (label == 1)
                        dag.addArc(i, j, "X");
                }
            }
            // Stores the result on the sentence, which is also returned.
            s.setPredictedDAG(dag);
            return s;
        }
        
        private void extractSamples(List<SentenceForDAGParsing> sents) {
            // Counts sentences only to print a progress dot every 500.
            int n = 0;
            for (SentenceForDAGParsing s : sents) {
                n ++;
                if (n % 500 == 0)
                    System.out.print(".");
                int sentLen = s.numOfWords();
                PredicateArgumentAdjunctDAG dag = s.getGoldDAG();
                // Each sentence yields (sentLen+1)*sentLen samples, so a 10-word sentence gives
                // 11*10 = 110, most of them labelled 0.
                for (int i=0; i<=sentLen; i++) {
                    for (int j=1; j<=sentLen; j++) {
                        if (dag.containsArc(i, j)) {
                            this.extractSample(i, j, s, 1);
                        } else {
                            this.extractSample(i, j, s, 0);
                        }
                    }
                }
            }
        }
        
        private void extractSample(int from, int to, SentenceForDAGParsing s, int label) {
            vy.add((double)label);
            Feature[] feats = this.extractFeatures(from, to, s);
            vx.add(feats);
        }
        
        /**
         * Builds 49 binary features from the words and POS tags at both ends of the pair and at
         * their immediate neighbours, each joined with the signed distance.
         */
        private Feature[] extractFeatures(int from, int to, SentenceForDAGParsing s) {
            List<IntsWrapper> intsFeats = new ArrayList<IntsWrapper>();
            int wordFrom = s.getKthWordIndex(from);
            int posFrom = s.getKthPosIndex(from);
            // Neighbour positions can be -1 or sentLen+1; they are passed to the sentence
            // unchanged.
            int preWordFrom = s.getKthWordIndex(from - 1);
            int prePosFrom = s.getKthPosIndex(from - 1);
            int postWordFrom = s.getKthWordIndex(from + 1);
            int postPosFrom = s.getKthPosIndex(from + 1);
            int wordTo = s.getKthWordIndex(to);
            int posTo = s.getKthPosIndex(to);
            int preWordTo = s.getKthWordIndex(to - 1);
            int prePosTo = s.getKthPosIndex(to - 1);
            int postWordTo = s.getKthWordIndex(to + 1);
            int postPosTo = s.getKthPosIndex(to + 1);
            // The distance is signed, so direction is kept: from=3, to=5 gives -2, while from=5,
            // to=3 gives 2.
            int dist = from - to;
            
            // Each template starts with its own number, from 42 to 90, so equal value tuples from
            // different templates still get different ids.
            int n = 42; //prefix of features
            intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordTo, posTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, preWordFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, prePosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, preWordFrom, prePosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, postWordFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, postPosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, postWordFrom, postPosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, preWordTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, prePosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, preWordTo, prePosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, postWordTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, postPosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, postWordTo, postPosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, wordTo, posTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, wordTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, posTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, wordTo, posTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, wordTo, posTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, wordTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, posTo, dist }));
            
            // Head word or tag joined with the tag or word on either side of the head.
            intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, prePosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, preWordFrom, prePosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, prePosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, postPosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, postWordFrom, postPosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, postPosFrom, dist }));
            
            // The same context templates for the dependent side.
            intsFeats.add(new IntsWrapper(new int[] { n++, wordTo, posTo, prePosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posTo, preWordTo, prePosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posTo, prePosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordTo, posTo, postPosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posTo, postWordTo, postPosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posTo, postPosTo, dist }));
            
            // Dependent tag or word joined with the neighbours of the head.
            intsFeats.add(new IntsWrapper(new int[] { n++, wordTo, posTo, prePosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posTo, preWordFrom, prePosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posTo, prePosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordTo, posTo, postWordFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posTo, postWordFrom, postPosFrom, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posTo, postPosFrom, dist }));
            
            // Head tag or word joined with the neighbours of the dependent.
            intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, prePosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, preWordTo, prePosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, prePosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, wordFrom, posFrom, postPosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, postWordTo, postPosTo, dist }));
            intsFeats.add(new IntsWrapper(new int[] { n++, posFrom, postPosTo, dist }));
            
            List<Integer> intFeats = new ArrayList<Integer>();
            for (IntsWrapper feat : intsFeats)
                intFeats.add(featIndexer.getIndex(feat));
            // liblinear expects the indices in each row in ascending order; the 49 ids never
            // repeat because every template starts with a different number.
            Collections.sort(intFeats);
            Feature[] feats = new Feature[intFeats.size()];
            for (int i=0; i<intFeats.size(); i++)
                feats[i] = new FeatureNode(intFeats.get(i), 1);
            return feats;
        }
        
        /**
         * Copies the parallel sample lists into a liblinear Problem; l is the number of samples
         * and n the highest feature index, plus one when a bias is used.
         */
        static Problem constructProblem(List<Double> vy, List<Feature[]> vx, int max_index, double bias) {
            Problem prob = new Problem();
            prob.bias = bias;
            prob.l = vy.size();
            prob.n = max_index;
            if (bias >= 0)
                prob.n ++;
            prob.x = new Feature[prob.l][];
            for (int i=0; i<prob.l; i++) {
                prob.x[i] = vx.get(i);
                // With bias >= 0, each row must already end in an empty slot, which receives the
                // bias feature at index max_index+1.
                if (bias >= 0) {
                    assert prob.x[i][prob.x[i].length-1] == null;
                    prob.x[i][prob.x[i].length-1] = new FeatureNode(max_index+1, bias);
                }
            }
            prob.y = new double[prob.l];
            for (int i=0; i<prob.l; i++)
                prob.y[i] = vy.get(i);
            return prob;
        }
        
        
        /**
         * Gives int arrays value-based equality and hashing so they can serve as keys in the
         * indexer; the array is kept by reference, so changing it after indexing would break
         * lookups.
         */
        public static class IntsWrapper {
            int[] ints;
            
            public IntsWrapper(int[] ints) {
                this.ints = ints;
            }

            @Override
            public int hashCode() {
                return Arrays.hashCode(ints);
            }

            @Override
            public boolean equals(Object o) {
                // Any other type, including null, is never equal.
                if (!(o instanceof IntsWrapper)) {
                    return false;
                }
                IntsWrapper other = (IntsWrapper)o;
                return Arrays.equals(ints, other.ints);
            }
        }
    }
