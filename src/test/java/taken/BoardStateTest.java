/*
 * Checks BoardState's world flags, its star record and its cell-to-pixel placement, and
 * EntryList's linked list, on plain objects without the emulator.
 */
package taken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world flags and stars of BoardState, and the entity list. */
public class BoardStateTest {

	@Test
	public void worldFlagsOneToFiveMapToBitsAndOthersAreIgnored() {
		BoardState board = new BoardState();
		// World flag n sets bit n-1, so flag 3 leaves flags at 4, while 0 and 6 fall outside 1 to
		// 5 and change nothing.
		board.setFlag(3);
		board.setFlag(0);
		board.setFlag(6);
		assertEquals(4, board.flags);
		assertTrue(board.isFlagSet(3));
		assertFalse(board.isFlagSet(1));
		assertFalse(board.isFlagSet(0));
		board.setFlag(5);
		assertTrue(board.isFlagSet(5));
	}

	@Test
	public void starsKeepTheHighestAndSetPositionStandsThePlayerOnACell() {
		BoardState board = new BoardState();
		// recordMax keeps the larger value, so a later 1 does not lower the 2.
		board.recordMax(2);
		board.recordMax(1);
		assertEquals(2, board.getMaxScore());
		board.setPhase(6);
		board.ready = true;
		// Cells are 12 pixels, so column 3 and row 4 give 36 and 48, and placing also turns phase
		// 6 into 4 and clears ready.
		board.setPosition(3, 4);
		assertEquals(36, board.pixelX);
		assertEquals(48, board.pixelY);
		assertEquals(4, board.phase);
		assertFalse(board.ready);
	}

	@Test
	public void entryListAppendsInOrderKeepsDuplicatesAndClears() {
		EntryList list = new EntryList();
		Cell first = new Cell(1, 2, 1, 1), second = new Cell(3, 2, -1, 2);
		list.add(first);
		list.add(second);
		// add appends at the tail and keeps a second link to an entry it already holds.
		list.add(first);
		assertSame(first, list.head.entry);
		assertSame(second, list.head.next.entry);
		assertSame(first, list.head.next.next.entry);
		assertNull(list.head.next.next.next);
		list.clear();
		assertNull(list.head);
	}
}
