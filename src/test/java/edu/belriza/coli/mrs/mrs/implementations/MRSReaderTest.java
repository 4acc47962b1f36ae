/*
 * Reads the three .mrs files under DIR with MRSReader. Each readNext call returns one MRS, in
 * file-name order, and null after the last one; startReading rewinds to the first file. The third
 * file is checked for its relations, arguments, character spans and handle constraints.
 */
package edu.belriza.coli.mrs.mrs.implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import edu.belriza.coli.mrs.mrs.utils.Span;

public class MRSReaderTest {

	static final String DIR = "src/test/resources/mrs/three";

	@Test
	public void readsConstantsSpansAndHandleConstraints() {
		MRSReader reader = new MRSReader(DIR);
		reader.readNext();
		reader.readNext();
		MRS mrs = reader.readNext(); // 03.mrs: "Kim sees the cat."
		assertEquals("Kim sees the cat.", mrs.sent.sent);

		assertEquals(5, mrs.rels.size());
		// The second relation's third argument is CARG, and its value keeps the surrounding
		// quotes.
		Relation named = mrs.rels.get(1);
		assertEquals("named", named.name);
		assertEquals("CARG", named.labels.get(2).name);
		assertEquals("\"Kim\"", named.labels.get(2).var);

		// proper_q and named both lie on "Kim" (0..2), _see_v_1 does not
		Span kim = new Span(0, 2);
		assertTrue(mrs.rels.get(0).span.contains(kim));
		assertTrue(named.span.contains(kim));
		// Relation 2 is _see_v_1, whose span does not contain "Kim".
		assertFalse(mrs.rels.get(2).span.contains(kim));

		// <13:17> ends before 17: "cat." is 13..16
		Span cat = mrs.rels.get(4).span;
		assertTrue(cat.contains(new Span(13, 16)));
		assertFalse(cat.contains(new Span(17, 17)));

		assertEquals(3, mrs.hcons.size());
		// The third handle constraint links h10 above h12.
		assertEquals("h10", mrs.hcons.get(2).hArg);
		assertEquals("h12", mrs.hcons.get(2).lArg);
	}

	@Test
	public void readsFilesInNameOrderAndRestarts() {
		MRSReader reader = new MRSReader(DIR);
		assertEquals("Kim sleeps.", reader.readNext().sent.sent);
		assertEquals("The cat sleeps.", reader.readNext().sent.sent);
		assertEquals("Kim sees the cat.", reader.readNext().sent.sent);
		assertNull(reader.readNext());
		// After the reader returns null, startReading begins again at the first file.
		reader.startReading();
		assertEquals("Kim sleeps.", reader.readNext().sent.sent);
	}

	@Test
	public void missingDirectoryFailsOnlyWhenRead() {
		// Construction with a null directory does not throw; the failure appears at the first
		// readNext.
		MRSReader reader = new MRSReader(null);
		assertThrows(RuntimeException.class, reader::readNext);
	}
}
