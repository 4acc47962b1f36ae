/*
 * Runs DAGStats.main and checks the counts it prints: label types, arcs and crossing pairs for an
 * SDP file, and the crossing-sentence count for CCGbank folders chosen by section.
 */
package edu.belriza.coli.pear.dag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.belriza.coli.Stdout;

import org.junit.Test;

public class DAGStatsTest {
	@Test
	public void sdpCorpusStatistics() throws Exception {
		String log = Stdout.of(() -> DAGStats.main(new String[] { "-sdpDir", "src/test/resources/jobs/rich.sdp" }));
		// sentence 1 has 5 arcs and 1 crossing pair (0->2 with 4->1), sentence 2 has 6 arcs and 2
		assertTrue(log, log.contains("num of label types: 4 : "));
		assertTrue(log, log.contains("arcs : 11\ncrossing pairs : 3\ncrossing sents / all = 2 / 2 = 1.0\n"));
	}

	@Test
	public void sectionsPickTheCCGbankFolders() throws Exception {
		String[] args = { "-autoDir", "src/test/resources/CCGBANK/AUTO", "-pargDir", "src/test/resources/CCGBANK/PARG",
				"-sections", "0" };
		assertTrue(Stdout.of(() -> DAGStats.main(args)).contains("crossing sents / all = 0 / 2 = 0.0"));
		// args[5] is the value after -sections; the range 1-24 is expected to pick no folder with
		// data, so the second printed line reads arcs : 0.
		args[5] = "1-24";
		assertEquals("arcs : 0", Stdout.of(() -> DAGStats.main(args)).split("\n")[1]);
	}
}
