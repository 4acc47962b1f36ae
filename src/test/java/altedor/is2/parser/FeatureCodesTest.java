/*
 * Tests for the feature table MFO and for the packed feature codes of D5 and D6. MFO numbers the
 * values of each type densely from 0. Its tables are static, so a second instance continues the
 * first one's count. assertDistinct sets six range sizes, enumerates every tuple below them and
 * checks that every code is non-negative and none repeats. It also checks that a negative value
 * packs to -1.
 */
package altedor.is2.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import altedor.is2.data.D6;
import altedor.is2.data.DX;

public class FeatureCodesTest {

	@Test
	public void mfoGivesDenseIdsPerTypeSharedByEveryInstance() {
		MFO a = new MFO(), b = new MFO();
		assertEquals(0, a.register("TEST-A", "x"));
		assertEquals(1, a.register("TEST-A", "y"));
		// Each type counts on its own, so "y" under TEST-B starts again at 0; b then reuses a's id
		// for "x" and gives "z" the next free id, 2.
		assertEquals(0, a.register("TEST-B", "y"));
		assertEquals(0, b.register("TEST-A", "x"));
		assertEquals(2, b.register("TEST-A", "z"));
		assertEquals(3, (int) a.getFeatureCounter().get("TEST-A"));
		assertEquals(2, a.getValue("TEST-A", "z"));
		assertEquals(-1, a.getValue("TEST-A", "unseen"));
		assertEquals(-1, a.getValue("TEST-UNSEEN", "x"));
		assertEquals(Integer.valueOf(1), MFO.getFeatureSet().get("TEST-A").get("y"));
	}

	/** Packs every tuple of six values below the sizes 3, 5, 2, 4, 7, 3 and counts the codes. */
	private static void assertDistinct(DX d) {
		long[] a = { 3, 5, 2, 4, 7, 3 };
		d.a0 = a[0]; d.a1 = a[1]; d.a2 = a[2]; d.a3 = a[3]; d.a4 = a[4]; d.a5 = a[5];
		// The sizes are set and fix() is called before any tuple is packed with cz6.
		d.fix();
		Set<Long> codes = new HashSet<>();
		int tuples = 0;
		for (int v0 = 0; v0 < a[0]; v0++) for (int v1 = 0; v1 < a[1]; v1++) for (int v2 = 0; v2 < a[2]; v2++)
			for (int v3 = 0; v3 < a[3]; v3++) for (int v4 = 0; v4 < a[4]; v4++) for (int v5 = 0; v5 < a[5]; v5++) {
				d.v0 = v0; d.v1 = v1; d.v2 = v2; d.v3 = v3; d.v4 = v4; d.v5 = v5;
				d.cz6();
				assertTrue(d.getVal() >= 0);
				codes.add(d.getVal());
				tuples++;
			}
		// There are 3*5*2*4*7*3 = 2520 tuples, and they must give 2520 different codes.
		assertEquals(tuples, codes.size());
		// A -1 in slot v2 makes the whole packed code -1.
		d.v2 = -1;
		d.cz6();
		assertEquals(-1, d.getVal());
	}

	@Test
	public void d5AndD6GiveDistinctCodesForDistinctTuples() {
		assertDistinct(new D6(null));
		assertDistinct(new D5(null));
	}
}
