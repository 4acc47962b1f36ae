/*
 * Parses a whitespace-delimited text file into lists of GeneralizedCoordination, one list per
 * block of non-empty lines. Each iterator opens its own BufferedReader and keeps one line of
 * lookahead in line, and hasNext only tests it. next consumes lines up to a blank line or end of
 * file, then reads one more line and closes the stream once none is left.
 */
package edu.belriza.coli.dualdecomp;

import edu.belriza.coli.dualdecomp.GeneralizedCoordination.Direction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads blocks of generalized coordinations; blocks are separated by empty lines.
 */
public class GeneralizedCoordinationReader implements Iterable<List<GeneralizedCoordination>> {

	File file;

	class GCIterator implements Iterator<List<GeneralizedCoordination>> {

		BufferedReader br;

		String line;

		public GCIterator() {
			try {
				br = new BufferedReader(new FileReader(file));
				line = br.readLine();
				if (line == null)
					br.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

		}

		public boolean hasNext() {
			if (line != null) {
				return true;
			}
			return false;
		}

		public List<GeneralizedCoordination> next() {
			List<GeneralizedCoordination> ret = new ArrayList<GeneralizedCoordination>();

			while (line != null && !line.isEmpty()) {
				String[] fields = line.split("\\s");
				int wp;
				String w;
				List<Integer> cps = new ArrayList<Integer>();
				List<String> cs = new ArrayList<String>();
				Direction d = Direction.COORD2WORD;
				String[] c;
				String[] ww;
				// The third field picks the layout: if it holds |-separated conjuncts the word
				// comes first, otherwise the order is swapped and the arrow flips, so "->"
				// word-first and "<-" coordination-first both give WORD2COORD.
				if (fields[2].contains("|")) {// word first, coordination last
					// Each token loses its first and last character and is split at the first
					// hyphen only, so "<3-saw>" gives "3" and "saw", and hyphens inside the word
					// survive.
					ww = fields[0].substring(1, fields[0].length() - 1).split("-", 2);
					if (fields[1].equals("->")) {
						d = Direction.WORD2COORD;
					}
					c = fields[2].substring(1, fields[2].length() - 1).split("\\|");
				} else { // coordination first, word last
					ww = fields[2].substring(1, fields[2].length() - 1).split("-", 2);
					if (fields[1].equals("<-")) {
						d = Direction.WORD2COORD;
					}
					c = fields[0].substring(1, fields[0].length() - 1).split("\\|");
				}

				if (ww[1].contains("|"))
					throw new RuntimeException("many words!");
				// Positions are shifted up by one, so "3" becomes 4; conjunct positions get the
				// same shift.
				wp = Integer.parseInt(ww[0]) + 1;
				w = ww[1];
				// Entries with a single conjunct are parsed but not added, so a block can yield a
				// short or empty list.
				if (c.length>1){
					for (int i = 0; i < c.length; i++) {
						String[] cc = c[i].split("-", 2);
						cps.add(Integer.parseInt(cc[0]) + 1);
						cs.add(cc[1]);
					}
					GeneralizedCoordination gc = new GeneralizedCoordination(wp, w, cps, cs, d, fields[3].equals("1"));
					ret.add(gc);
				}
				try {
					line = br.readLine();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}

			}
			// Skips the blank separator to load the next block's first line; two blank lines in a
			// row make the next call return an empty list.
			try {
				line = br.readLine();
				if (line == null)
					br.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return ret;

		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	public GeneralizedCoordinationReader(String file) {
		super();
		this.file = new File(file);
	}

	public GeneralizedCoordinationReader(File file) {
		super();
		this.file = file;
	}

	public Iterator<List<GeneralizedCoordination>> iterator() {
		return new GCIterator();
	}

	public List<List<GeneralizedCoordination>> readAll() {
		List<List<GeneralizedCoordination>> ret = new ArrayList<List<GeneralizedCoordination>>();
		for (List<GeneralizedCoordination> coord : this) {
			ret.add(coord);
		}
		return ret;
	}
}
