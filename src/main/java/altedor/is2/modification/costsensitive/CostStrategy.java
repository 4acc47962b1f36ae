/*
 * Contract for computing one scalar from instance n of Instances, its predicted Parse, the current
 * weights and the gold and predicted feature vectors; the implementations here return a
 * margin-based update size.
 */
package altedor.is2.modification.costsensitive;

import altedor.is2.data.FV;
import altedor.is2.data.Instances;
import altedor.is2.data.Parse;
import altedor.is2.parser.ParametersFloat;

public interface CostStrategy {

	public abstract double calculate(Instances is, int n, Parse d, ParametersFloat parameters,
			FV act, FV pred);

}
