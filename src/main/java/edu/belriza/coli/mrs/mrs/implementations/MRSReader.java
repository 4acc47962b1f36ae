package edu.belriza.coli.mrs.mrs.implementations;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import edu.belriza.coli.mrs.mrs.utils.Label;
import edu.belriza.coli.mrs.mrs.utils.Sentence;
import edu.belriza.coli.mrs.mrs.utils.Span;

/**
 * Reads the MRSs of a directory, one file per sentence, files in name order. A file holds the
 * surface text on its first line, then one MRS in plain SimpleMRS form, e.g.
 * <pre>
 * The cat sleeps.
 * [ LTOP: h0 INDEX: e2 RELS: &lt; [ _the_q&lt;0:3&gt; LBL: h4 ARG0: x3 RSTR: h5 BODY: h6 ]
 *   [ _cat_n_1&lt;4:7&gt; LBL: h7 ARG0: x3 ] [ _sleep_v_1&lt;8:15&gt; LBL: h1 ARG0: e2 ARG1: x3 ] &gt;
 *   HCONS: &lt; h0 qeq h1 h5 qeq h7 &gt; ]
 * </pre>
 * Every relation carries its span &lt;from:to&gt; (to exclusive) in the text. Values are plain
 * variables (no property lists) or constants in double quotes. LTOP and INDEX are skipped.
 */
public class MRSReader {

	// a quoted constant, a span, a bracket, or any other run of characters
	private static final Pattern TOKEN = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|<\\d+:\\d+>|[\\[\\]<>]|[^\\s\\[\\]<>\"]+");
	private static final Pattern SPAN = Pattern.compile("<(\\d+):(\\d+)>");

	private String dir;
	private File[] files;
	private int next;

	private Matcher tokens;
	private File file;

	public MRSReader(String dir) {
		this.dir = dir;
	}

	public void startReading() {
		files = dir==null ? null : new File(dir).listFiles(File::isFile);
		if (files==null) throw new RuntimeException("Not an MRS directory: "+dir);
		Arrays.sort(files, Comparator.comparing(File::getName));
		next = 0;
	}

	/**
	 * Returns the next MRS, or null after the last file.
	 */
	public MRS readNext() {
		if (files==null) startReading();
		if (next>=files.length) return null;
		file = files[next++];
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Cannot read "+file, e);
		}
		MRS mrs = new MRS(new Sentence(lines.get(0)));
		tokens = TOKEN.matcher(String.join("\n", lines.subList(1, lines.size())));
		expect("[");
		for (String attr = token(); !attr.equals("]"); attr = token()) {
			if (attr.equals("RELS:")) readRelations(mrs);
			else if (attr.equals("HCONS:")) readConstraints(mrs);
			else token(); // the value of LTOP or INDEX
		}
		return mrs;
	}

	private void readRelations(MRS mrs) {
		expect("<");
		for (String t = token(); !t.equals(">"); t = token()) {
			if (!t.equals("[")) error("[", t);
			String name = token();
			String span = token();
			Matcher m = SPAN.matcher(span);
			if (!m.matches()) error("<from:to> after "+name, span);
			Relation rel = new Relation(name, new Span(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))-1));
			for (String role = token(); !role.equals("]"); role = token()) {
				if (!role.endsWith(":")) error("a role", role);
				rel.labels.add(new Label(role.substring(0, role.length()-1), token()));
			}
			mrs.rels.add(rel);
		}
	}

	private void readConstraints(MRS mrs) {
		expect("<");
		for (String hi = token(); !hi.equals(">"); hi = token()) {
			token(); // qeq
			mrs.hcons.add(new Constrain(hi, token()));
		}
	}

	private String token() {
		if (!tokens.find()) throw new RuntimeException("Unexpected end of the MRS in "+file);
		return tokens.group();
	}

	private void expect(String t) {
		String found = token();
		if (!found.equals(t)) error(t, found);
	}

	private void error(String expected, String found) {
		throw new RuntimeException("Expected "+expected+" but found "+found+" in "+file);
	}
}
