/*
 * Applies the same update rule as the UAS strategy to a plain head error rate; for additional
 * instances the rate is shrunk by pi/2 - atan(confidence * length) and the final result is
 * multiplied by a fixed 0.1.
 */
package altedor.is2.modification.costsensitive;

import fig.basic.LogInfo;

import altedor.is2.data.FV;
import altedor.is2.data.Instances;
import altedor.is2.data.Parse;
import altedor.is2.parser.ParametersFloat;

public class UptrainingCostStrategy implements CostStrategy {

	/**
	 * Static, so C and confidence are shared by every object of this class.
	 */
	public static double C = 1.0;
	public static double confidence = 0.1;
	
	public double cost(Instances is, int n, Parse d) {
		short gold[] = is.heads[n];
		short sys[] = d.heads;
		double wrong = 0;
		
		for(int i=0;i<gold.length;i++){
			if(gold[i] != sys[i]) wrong++;
		}		
		wrong = wrong/gold.length;
		if(is.additional[n]){
			// Longer sentences shrink more: with confidence 0.1 and 10 tokens the factor is pi/2 -
			// atan(1), about 0.785.
			wrong *= (Math.PI/2)-Math.atan(confidence * gold.length);
		}

		return wrong;
	}
	@Override
	public double calculate(Instances is, int n, Parse d, ParametersFloat curParams, FV act, FV pred){
		double cost = cost(is, n, d);
		if(cost==0) return 0;
		float lam_dist = curParams.getScore(act)-curParams.getScore(pred);
		FV dist = act.getDistVector(pred);
		double norm  = dist.dotProduct(dist);
		double u = Math.sqrt(cost) - lam_dist;
		double l = norm + 0.5/C;
		if(is.additional[n]) return (u/l)*0.1;
		else return u/l;
	}
	/**
	 * Logs sample shrink factors for atan arguments 1, 10 and 100, the first one as its inverse.
	 */
	public static void main(String[] args) {
		LogInfo.logs(1/((Math.PI/2)-Math.atan(1)));
		LogInfo.logs((Math.PI/2)-Math.atan(10));
		LogInfo.logs((Math.PI/2)-Math.atan(100));
	}
}
