package altedor.is2.parser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import altedor.is2.data.Cluster;
import altedor.is2.data.DataFES;
import altedor.is2.data.Instances;
import altedor.is2.data.Long2Int;
import altedor.is2.data.Long2IntInterface;
import altedor.is2.data.Parse;
import altedor.is2.data.SentenceData09;
import altedor.is2.io.CONLLReader09;
import altedor.is2.modification.morefeatures.MoreFeaturesInterface;
import altedor.is2.util.OptionsSuper;

/**
 * Base of the parsers: the model file, and parsing one sentence. Subclasses train and write the
 * output.
 */
public abstract class Parser {

	public static int THREADS = 1;

	public Long2IntInterface l2i;
	public ParametersFloat params;
	public Pipe pipe;
	public OptionsSuper options;

	/** The sentence being parsed, its chart and its parse. */
	protected Instances is;
	protected DataFES d2;
	protected Parse d;

	public Parser() {
	}

	/** Loads the model options.modelName, ready to parse. */
	public Parser(OptionsSuper options) {
		this.options = options;
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(options.modelName))))) {
			l2i = new Long2Int(dis.readInt());
			int featureCreation = dis.readInt();
			boolean stack = dis.readBoolean();
			pipe = new Pipe(options);
			pipe.mf.read(dis);
			params = new ParametersFloat(0);
			params.read(dis);
			Extractor.initFeatures();
			MoreFeaturesInterface.initFeatures();
			Extractor.initStat(featureCreation);
			pipe.extractor = new Extractor[THREADS];
			for (int t = 0; t < THREADS; t++) {
				pipe.extractor[t] = new Extractor(l2i, stack, featureCreation);
				pipe.extractor[t].init();
			}
		} catch (IOException e) {
			throw new RuntimeException("cannot read the model " + options.modelName, e);
		}
	}

	public abstract void train(OptionsSuper options, Pipe pipe, ParametersFloat params, Instances is, Cluster cluster) throws IOException, InterruptedException, ClassNotFoundException;

	public abstract void out(OptionsSuper options, Pipe pipe, ParametersFloat params, boolean maxInfo, boolean labelOnly) throws Exception;

	/**
	 * Writes what Parser(OptionsSuper) reads: the hash size, the feature creation, the stack flag,
	 * all MFO tables and the weights, to options.modelName followed by ext if it is not null. The
	 * cluster holds nothing to write.
	 */
	public void writeModell(OptionsSuper options, ParametersFloat params, String ext, Cluster cs) throws IOException {
		String file = ext == null ? options.modelName : options.modelName + ext;
		try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
			dos.writeInt(l2i.size());
			dos.writeInt(options.featureCreation);
			dos.writeBoolean(options.stack);
			pipe.mf.writeData(dos);
			params.write(dos);
		}
	}

	/**
	 * Parses instance (token 0 the root) and returns its copy without the root, with pheads[j] and
	 * plabels[j] of word j+1. With labelOnly the heads of instance are kept and only labels are
	 * predicted.
	 */
	protected SentenceData09 parse(SentenceData09 instance, ParametersFloat params, boolean labelOnly, OptionsSuper options) throws InterruptedException {
		is = new Instances();
		is.init(1, new MFO(), options.formatTask);
		new CONLLReader09().insert(is, instance);
		MoreFeaturesInterface.createMoreFeatures(is, instance);

		d2 = pipe.fillVector(params.getFV(), is, 0, d2, pipe.cl);
		if (labelOnly) d = labels(is.heads[0], d2);
		else d = Decoder.decode(is.pposs[0], d2, options.decodeProjective, false);

		String[] types = new String[pipe.mf.getFeatureCounter().get("REL")];
		for (Map.Entry<String, Integer> e : MFO.getFeatureSet().get("REL").entrySet())
			types[e.getValue()] = e.getKey();

		SentenceData09 i09 = new SentenceData09(instance);
		for (int j = 0; j < instance.forms.length - 1; j++) {
			i09.pheads[j] = d.heads[j + 1];
			i09.plabels[j] = types[d.labels[j + 1]];
		}
		return i09;
	}

	/** The tree with the given heads, each arc with its best label. */
	private static Parse labels(short[] heads, DataFES x) {
		Parse p = new Parse(heads.length);
		p.heads[0] = -1;
		p.labels[0] = -1;
		for (int m = 1; m < heads.length; m++) {
			float[] s = x.sl[heads[m]][m];
			int best = 0;
			for (int l = 1; l < x.nRel; l++)
				if (s[l] > s[best]) best = l;
			p.heads[m] = heads[m];
			p.labels[m] = (short) best;
		}
		return p;
	}
}
