/*
 * Checks TextTable.load on the resource /texts.txt: which lines land in entries, and that slots
 * past the resource's end stay null.
 */
package app.common.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextTableTest {

	@Test
	public void readsCountLinesFromTheFirstLineOnAsUtf8WithoutCarriageReturns() throws Exception {
		TextTable table = new TextTable();
		table.load("/texts.txt", 3, 2);
		assertArrayEquals(new String[] { "first", "", "  spaced|\u00e9" }, table.entries);
	}

	@Test
	public void linesPastTheEndStayNull() throws Exception {
		TextTable table = new TextTable();
		table.load("/texts.txt", 6, 1);
		assertEquals("last", table.entries[4]);
		// This holds only because the resource has no newline after "last", since load stores one
		// more empty entry after a trailing newline.
		assertEquals(null, table.entries[5]);
	}
}
