/*
 * Declares, without implementing them, the operations on parameter vectors: an update from actual
 * and predicted feature vectors with instances, a parse and two double factors, averaging, stream
 * read and write, a size and a feature-vector accessor.
 */
package altedor.is2.parser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import altedor.is2.data.FV;
import altedor.is2.data.IFV;
import altedor.is2.data.Instances;
import altedor.is2.data.Parse;

/**
 * Abstract base class for methods which deal with the parameter vectors.
 */
public abstract class Parameters {

	public abstract void average(double avVal);

	public abstract void update(FV act, FV pred, Instances is, int n, Parse d, double upd, double error);

	public abstract void write(DataOutputStream dos) throws IOException;

	public abstract void read(DataInputStream dis) throws IOException;

	public abstract int size();

	public abstract IFV getFV();
}
