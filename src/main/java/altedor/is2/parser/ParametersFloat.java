package altedor.is2.parser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import altedor.is2.data.F2SF;
import altedor.is2.data.FV;
import altedor.is2.data.Instances;
import altedor.is2.data.Parse;
import altedor.is2.modification.costsensitive.CostStrategy;

/**
 * Float weights trained by passive-aggressive updates, with averaging: each change is also added
 * to total times the number of steps it stays in force (the upd counter of the caller), so
 * total/steps is the mean of the weights over the steps.
 */
public final class ParametersFloat extends Parameters {

	private float[] parameters;
	private float[] total;

	/** When set, it gives the step of each update (0: no update). */
	public CostStrategy costStrategy;

	public ParametersFloat(int size) {
		parameters = new float[size];
		total = new float[size];
	}

	private ParametersFloat(float[] parameters) {
		this.parameters = parameters;
	}

	@Override
	public void average(double avVal) {
		for (int j = 0; j < total.length; j++)
			parameters[j] = (float) (total[j] / avVal);
	}

	/** The averaged weights as a new object; this one goes on training. */
	public ParametersFloat average2(double avVal) {
		float[] px = new float[total.length];
		for (int j = 0; j < total.length; j++)
			px[j] = (float) (total[j] / avVal);
		return new ParametersFloat(px);
	}

	/**
	 * Moves the weights from pred towards act by the smallest step that makes act score at least
	 * the loss error above pred, or by the step of costStrategy if it is set.
	 */
	@Override
	public void update(FV act, FV pred, Instances is, int n, Parse d, double upd, double error) {
		FV dist = act.getDistVector(pred);
		double step;
		if (costStrategy != null) {
			step = costStrategy.calculate(is, n, d, this, act, pred);
		} else {
			double norm = dist.dotProduct(dist);
			if (norm == 0) return;
			step = Math.max(0, (error - (getScore(act) - getScore(pred))) / norm);
		}
		if (step == 0) return;
		for (int k = 0; k < dist.size(); k++) {
			int i = dist.index(k);
			double v = step * dist.value(k);
			parameters[i] += v;
			total[i] += upd * v;
		}
	}

	public float getScore(FV fv) {
		float s = 0;
		for (int k = 0; k < fv.size(); k++)
			s += parameters[fv.index(k)] * fv.value(k);
		return s;
	}

	public int countNZ() {
		int c = 0;
		for (float p : parameters)
			if (p != 0) c++;
		return c;
	}

	@Override
	public F2SF getFV() {
		return new F2SF(parameters);
	}

	/** Writes the size and the non-zero weights. */
	@Override
	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(parameters.length);
		dos.writeInt(countNZ());
		for (int i = 0; i < parameters.length; i++) {
			if (parameters[i] == 0) continue;
			dos.writeInt(i);
			dos.writeFloat(parameters[i]);
		}
	}

	@Override
	public void read(DataInputStream dis) throws IOException {
		parameters = new float[dis.readInt()];
		int nz = dis.readInt();
		for (int k = 0; k < nz; k++) {
			int i = dis.readInt();
			parameters[i] = dis.readFloat();
		}
	}

	@Override
	public int size() {
		return parameters.length;
	}
}
