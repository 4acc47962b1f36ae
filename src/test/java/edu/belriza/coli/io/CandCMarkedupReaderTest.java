/*
 * Feeds CandCMarkedupReader.main a small markedup file and checks the two tab-separated files it
 * writes. It also checks the constraint words it stores in the static map
 * CCG2GR.GRTemplate.constraintWords. Each entry gives one line in both files.
 */
package edu.belriza.coli.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.belriza.coli.ccg.CCG2GR;

public class CandCMarkedupReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesOneInterpretationAndOneGRLinePerEntry() throws Exception {
		File in = tmp.newFile("markedup");
		// The input has a "#" comment line, a "=PART" line listing constraint words, and entries
		// made of a category line followed by indented lines. These are a slot count with its
		// interpretation, an optional "!" alternative, and GR lines. The entry after EOP produces
		// no output.
		Files.write(in.toPath(), ("# comment\n=PART up off\n\n"
				+ "(S[dcl]\\NP)/NP\n  2 ((S[dcl]{_}\\NP{Y}<1>){_}/NP{Z}<2>){_}\n  1 ncsubj %l %f _\n  2 dobj %l %f\n\n"
				+ "N/N\n  1 (N{Y}/N{Y}<1>){_}\n  1 ncmod _ %f %l\n\n"
				+ "(S[dcl]\\NP)/(S[to]\\NP)\n  2 ((S[dcl]{_}\\NP{Y}<1>){_}/(S[to]{Z}<2>\\NP{Y*}){Z}){_}\n"
				+ "  ! ((S[dcl]{Z}\\NP{Y}<1>){Z}/(S[to]{Z}<2>\\NP{Y*}){Z}){_}\n  1 ignore\n  2 xcomp _ %l %f\n"
				+ "EOP\nN\n").getBytes("UTF-8"));
		File interp = new File(tmp.getRoot(), "interp.out");
		File grs = new File(tmp.getRoot(), "grs.out");

		CandCMarkedupReader.main(new String[] { in.getPath(), interp.getPath(), grs.getPath() });

		// Brackets of the category key become braces, and variables are renumbered in order of
		// first appearance. In the "!" line Z comes first, so Z becomes _1 and Y becomes _2,
		// giving (S[dcl]_1\NP_2)_1/(S[to]_1\NP_2)_1.
		assertEquals("{S[dcl]\\NP}/NP\t(S[dcl]\\NP_1)/NP_2\n"
				+ "N/N\tN_1/N_1\n"
				+ "{S[dcl]\\NP}/{S[to]\\NP}\t(S[dcl]\\NP_1)/(S[to]_2\\NP_1)_2\t(S[dcl]_1\\NP_2)_1/(S[to]_1\\NP_2)_1\n",
				new String(Files.readAllBytes(interp.toPath()), "UTF-8"));
		// The "ignore" line of the third entry is left out, so only its xcomp line follows the
		// key.
		assertEquals("{S[dcl]\\NP}/NP\t1 ncsubj %l %f _\t2 dobj %l %f\n"
				+ "N/N\t1 ncmod _ %f %l\n"
				+ "{S[dcl]\\NP}/{S[to]\\NP}\t2 xcomp _ %l %f\n",
				new String(Files.readAllBytes(grs.toPath()), "UTF-8"));
		// The map is static, so "=PART" stays registered for any later code in the same run.
		assertEquals(new HashSet<String>(Arrays.asList("up", "off")), CCG2GR.GRTemplate.constraintWords.get("=PART"));
	}
}
