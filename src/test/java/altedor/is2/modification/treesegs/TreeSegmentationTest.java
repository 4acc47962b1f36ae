/*
 * Tests for splitting a dependency sentence into segments, where each segment carries an
 * originalPosition map back into the sentence. A helper builds a chain sentence. The two tests run
 * the no-op splitter and the random tree splitter on it. They check the segment count, each
 * segment's heads and mapping, and the sentence rebuilt from a segment with a virtual root in
 * front.
 */
package altedor.is2.modification.treesegs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;

import altedor.is2.data.SentenceData09;

public class TreeSegmentationTest {

	/** A chain 0 <- 1 <- 2 <- ... <- n-1 with root at 0. */
	private static SentenceData09 chain(int n) {
		SentenceData09 s = new SentenceData09();
		s.forms = new String[n];
		s.heads = new int[n];
		for (int i = 0; i < n; i++) {
			s.forms[i] = "w" + i;
			s.heads[i] = i - 1;
		}
		s.lemmas = s.plemmas = s.gpos = s.ppos = s.forms;
		s.labels = s.plabels = s.ofeats = s.pfeats = s.fillp = s.forms;
		return s;
	}

	@Test
	public void noSegmentationReturnsTheSentenceWithTheIdentityMapping() {
		SentenceData09 s = chain(4);
		List<SentenceData09> segs = new NoSegmentation().segment(s);
		assertEquals(1, segs.size());
		assertSame(s, segs.get(0));
		// NoSegmentation fills originalPosition on the input sentence itself, mapping each index
		// to itself.
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, s.originalPosition);
	}

	@Test
	public void randomSegmentationCutsADeepTreeAndMapsEverySegmentBack() {
		SentenceData09 s = chain(8);
		List<SentenceData09> segs = new RandomTreeSegmentation().segment(s);
		// the real root's segment reaches three levels down; the cut node roots the next segment
		// under a virtual root
		assertEquals(3, segs.size());
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, segs.get(0).originalPosition);
		assertArrayEquals(new int[] { -1, 0, 1, 2 }, segs.get(0).heads);
		// Index 0 of a lower segment is its virtual root and maps to 0; the node where a cut falls
		// ends one segment and starts the next, so 3 appears in segments 0 and 1, and 6 in
		// segments 1 and 2.
		assertArrayEquals(new int[] { 0, 3, 4, 5, 6 }, segs.get(1).originalPosition);
		assertArrayEquals(new int[] { -1, 0, 1, 2, 3 }, segs.get(1).heads);
		assertArrayEquals(new int[] { 0, 6, 7 }, segs.get(2).originalPosition);

		SentenceData09 seg = RandomTreeSegmentation.toSegmentSent(segs.get(1));
		assertArrayEquals(new String[] { "<virtual-root>", "w3", "w4", "w5", "w6" }, seg.forms);
		assertArrayEquals(new int[] { -1, 0, 1, 2, 3 }, seg.heads);
	}
}
