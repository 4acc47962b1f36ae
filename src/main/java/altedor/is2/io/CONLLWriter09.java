package altedor.is2.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import altedor.is2.data.SentenceData09;

/**
 * Base of the sentence writers: opens the output file; subclasses write the sentences.
 */
public abstract class CONLLWriter09 {

	/** Output format, defined by the subclass. */
	protected int format;
	protected BufferedWriter writer;

	public CONLLWriter09(String file) {
		this(file, 0);
	}

	public CONLLWriter09(String file, int format) {
		this.format = format;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes inst; with root set, token 0 is skipped if it is the artificial root. */
	public abstract void write(SentenceData09 inst, boolean root) throws IOException;

	public void close() throws IOException {
		writer.close();
	}
}
