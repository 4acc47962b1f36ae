/*
 * Tests for the parse decoder on a handmade chart of root plus four words: projective decoding,
 * non-projective decoding, label choice, and extra arc weights tied to two label lists. The
 * threshold and the label lists are static fields of Decoder, so the tests set them directly and
 * the @After method restores them. projective() checks a head array for crossing arcs.
 */
package altedor.is2.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import altedor.is2.data.DataFES;
import altedor.is2.data.Parse;

public class DecoderTest {

	/** Root and four words; the arcs 0->1, 1->3, 1->2, 2->4 score 10 (1->3 and 2->4 cross), all else 0. */
	private static DataFES crossingChart() {
		// The chart has 5 nodes and 2 labels, and sl[head][dependent][label] holds each arc score.
		DataFES x = new DataFES(5, (short) 2);
		int[][] arcs = { { 0, 1 }, { 1, 3 }, { 1, 2 }, { 2, 4 } };
		for (int[] a : arcs)
			x.sl[a[0]][a[1]][0] = 10;
		// label 1 beats label 0 on 1->2 only
		x.sl[1][2][1] = 11;
		return x;
	}

	/**
	 * Two arcs cross when the second starts strictly inside the first span and ends outside it;
	 * for example 1->3 spans (1,3) and 2->4 spans (2,4), and 1 < 2 < 3 < 4 returns false. The
	 * loops start at 1 because the root has head -1.
	 */
	private static boolean projective(short[] heads) {
		for (int a = 1; a < heads.length; a++)
			for (int b = 1; b < heads.length; b++) {
				int l1 = Math.min(a, heads[a]), r1 = Math.max(a, heads[a]);
				int l2 = Math.min(b, heads[b]), r2 = Math.max(b, heads[b]);
				if (l1 < l2 && l2 < r1 && r1 < r2) return false;
			}
		return true;
	}

	@After
	public void reset() {
		// The fields are static, so a value changed by one test would otherwise leak into the
		// next.
		Decoder.NON_PROJECTIVITY_THRESHOLD = 0.3f;
		Decoder.labXindexs = null;
		Decoder.labReverseXindexs = null;
	}

	@Test
	public void projectiveGivesAProjectiveTreeAndNonProjectiveMayCross() throws InterruptedException {
		short[] pos = new short[5];
		Parse p = Decoder.decode(pos, crossingChart(), true, false);
		assertEquals(-1, p.heads[0]);
		assertEquals(true, projective(p.heads));

		Parse np = Decoder.decode(pos, crossingChart(), false, false);
		// Taking all four 10-point arcs scores 40, even though 1->3 and 2->4 cross.
		assertArrayEquals(new short[] { -1, 0, 1, 1, 2 }, np.heads);
		assertEquals(false, projective(np.heads));

		// a gain not above the threshold keeps the projective tree
		Decoder.NON_PROJECTIVITY_THRESHOLD = 1000;
		assertArrayEquals(p.heads, Decoder.decode(pos, crossingChart(), false, false).heads);
	}

	@Test
	public void labelsFollowTheBestLabelScore() throws InterruptedException {
		Parse np = Decoder.decode(new short[5], crossingChart(), false, true);
		// Only on arc 1->2 does label 1 score higher (11 against 10), so only word 2 gets label 1;
		// the root keeps -1.
		assertArrayEquals(new short[] { -1, 0, 1, 0, 0 }, np.labels);
	}

	@Test
	public void additionalWeightCountsForTheLabelsTheListsName() throws InterruptedException {
		short[] pos = new short[5];
		double[][] zero = new double[5][5];
		Parse plain = Decoder.decode(pos, crossingChart(), false, false);
		// An all-zero weight matrix must give the same heads and labels as the overload without
		// one.
		Parse p = Decoder.decode(pos, crossingChart(), false, false, zero);
		assertArrayEquals(plain.heads, p.heads);
		assertArrayEquals(plain.labels, p.labels);

		// the same entry aw[4][3] raises the tree arc 3->4 when label 1 is an "X~R" label ...
		double[][] aw = new double[5][5];
		aw[4][3] = 30;
		Decoder.labXindexs = Arrays.asList();
		Decoder.labReverseXindexs = Arrays.asList(1);
		p = Decoder.decode(pos, crossingChart(), false, false, aw);
		// Arc 3->4 under label 1 now scores 0 + 30 = 30, which beats 10 for 2->4.
		assertEquals(3, p.heads[4]);
		assertEquals(1, p.labels[4]);

		// ... and the arc 4->3 when it is an "X" label
		Decoder.labXindexs = Arrays.asList(1);
		Decoder.labReverseXindexs = Arrays.asList();
		p = Decoder.decode(pos, crossingChart(), false, false, aw);
		// Arc 4->3 under label 1 now scores 30, which beats 10 for 1->3, so word 3 moves under
		// word 4.
		assertEquals(4, p.heads[3]);
		assertEquals(1, p.labels[3]);
	}
}
