/*
 * Computes an update size from the share of wrongly attached heads in a predicted parse: cost
 * gives the error rate and calculate turns it into (sqrt(cost) - score margin) / (squared norm of
 * the vector difference + 0.5/C). Instances flagged in is.additional get a filtered error count
 * and their result is scaled by taskRelatedness.
 */
package altedor.is2.modification.costsensitive;

import edu.belriza.coli.semantics.DelphinStringUtil;

import java.util.HashSet;
import java.util.Set;

import altedor.is2.data.FV;
import altedor.is2.data.Instances;
import altedor.is2.data.Parse;
import altedor.is2.parser.ParametersFloat;

public class UASCostStrategy implements CostStrategy {

	public double C = 1.0;
	public double taskRelatedness = 1.0;
	public UASCostStrategy(double c) {
		punct.add("``");
		punct.add(",");
		punct.add(":");
		punct.add(".");
		punct.add("''");
		punct.add("(");
		punct.add(")");
		punct.add("$");
		punct.add("#");
		C=c;
	}
	
	public UASCostStrategy(double c,double r) {
		punct.add("``");
		punct.add(",");
		punct.add(":");
		punct.add(".");
		punct.add("''");
		punct.add("(");
		punct.add(")");
		punct.add("$");
		punct.add("#");
		C=c;
		this.taskRelatedness = r;
	}
	
	static Set<String> punct = new HashSet<>();
	final static String cc = "CC";
	
	/**
	 * For additional instances a token is skipped when its gold tag is CC, its predicted head's
	 * tag is CC, or its tag is PTB punctuation, yet the divisor stays the full length: 10 tokens
	 * with 2 counted mismatches give 0.2.
	 */
	double cost(Instances is, int n, Parse d) {
		short gold[] = is.heads[n];
		short sys[] = d.heads;
		double wrong = 0;
		if(is.additional[n]){
			for(int i=0;i<gold.length;i++){
				boolean dontcare = is.gstrpos[n][i].equals(cc) || 
						sys[i]>0 && is.gstrpos[n][sys[i]].equals(cc) || 
						DelphinStringUtil.isPunctPTB(is.gstrpos[n][i]);
				if(!dontcare){
					if(gold[i] != sys[i]) wrong++;
				}
			}
		}else {
			for(int i=0;i<gold.length;i++){
				if(gold[i] != sys[i]) wrong++;
			}
		}

		return wrong/gold.length;
	}
	@Override
	public double calculate(Instances is, int n, Parse d, ParametersFloat curParams, FV act, FV pred){
		double cost = cost(is, n, d);
		// A parse with no counted errors gives 0, so no update.
		if(cost==0) return 0;
		float lam_dist = curParams.getScore(act)-curParams.getScore(pred);
		FV dist = act.getDistVector(pred);
		double norm  = dist.dotProduct(dist);
		double u = Math.sqrt(cost) - lam_dist;
		// The 0.5/C term keeps the divisor positive even when both vectors coincide; a smaller C
		// shrinks the step.
		double l = norm + 0.5/C;
		if(is.additional[n]) return (u/l)*taskRelatedness;
		else return u/l;
	}
}
