package taken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Date;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import highscore.HighScoreServer;

/** The save records, the strings the top three rests on, and the nickname as the server gets it. */
public class SaveTest {
	private Emulator game;
	private HighScoreServer server;

	@After
	public void stop() throws Exception {
		if (game != null)
			game.stop();
		if (server != null)
			server.stop();
	}

	@Test
	public void intsAreWrittenAndReadLittleEndian() {
		byte[] data = new byte[6];
		// Ints are little-endian, so 0x01020304 at offset 1 becomes 4, 3, 2, 1 and leaves the
		// bytes on either side as they were; -2 shows the sign comes back too.
		GameCanvas.writeInt(0x01020304, data, 1);
		assertArrayEquals(new byte[] { 0, 4, 3, 2, 1, 0 }, data);
		assertEquals(0x01020304, GameCanvas.readInt(data, 1));
		GameCanvas.writeInt(-2, data, 2);
		assertEquals(-2, GameCanvas.readInt(data, 2));
	}

	@Test
	public void slotOneKeepsTheGameAndSlotTwoTheNicknameAndScore() throws Exception {
		game = Emulator.toMenu().newGame();
		// Before any save both loads return false, and saving slot 1 also writes record 2.
		assertEquals(false, game.call("loadGame", 1));
		assertEquals(false, game.call("loadGame", 2));
		game.call("saveGame", 1);
		assertEquals(9, RecordStore.openRecordStore("Taken", false).getRecordSize(2));
		assertEquals(true, game.call("loadGame", 2));
		Field nickname = Emulator.field(game.loader.loadClass("taken.BoardState"), "byteBuffer");
		assertArrayEquals(new byte[5], (byte[]) nickname.get(null));
		assertEquals(0, game.player("score"));

		game.setPlayer("counter", 33);
		game.setPlayer("flags", 5);
		int[] slots = (int[]) Emulator.field(game.get("player").getClass(), "slots").get(game.get("player"));
		slots[29] = 1;
		assertEquals(true, game.call("saveGame", 1));
		assertEquals(91, RecordStore.openRecordStore("Taken", false).getRecordSize(1));
		game.setPlayer("counter", 0);
		game.setPlayer("flags", 0);
		slots[29] = 0;
		// The array fetched before the load shows 1 afterwards only if loadGame writes into the
		// player's existing slots array.
		assertEquals(true, game.call("loadGame", 1));
		assertEquals(33, game.player("counter"));
		assertEquals(5, game.player("flags"));
		assertEquals(1, slots[29]);

		// The nickname takes five bytes, so "bob" is padded, and slot 2 saves playTime, which
		// comes back as score.
		nickname.set(null, "bob  ".getBytes());
		game.setPlayer("playTime", 77);
		game.call("saveGame", 2);
		nickname.set(null, null);
		game.setPlayer("score", 0);
		assertEquals(true, game.call("loadGame", 2));
		assertEquals("bob", new String((byte[]) nickname.get(null)).trim());
		assertEquals(77, game.player("score"));
	}

	@Test
	public void eachSecondOfPlayIsCountedOnce() throws Exception {
		game = Emulator.toMenu().newGame();
		// Play started 10 s ago, and a second save at once adds nothing.
		game.set("startTime", new Date(System.currentTimeMillis() - 10000));
		game.call("saveGame", 1);
		game.call("saveGame", 1);
		assertEquals(10, game.player("playTime"));
		game.key(Emulator.SOFT_LEFT);
		game.key(Emulator.SOFT_LEFT);
		// Continuing from the menu restarts the clock, so the 30 s set before it is not counted
		// and playTime stays 10.
		game.set("startTime", new Date(System.currentTimeMillis() - 30000));
		game.menu(1);
		game.waitFor(() -> game.state() == Emulator.STATE_PLAY && game.current() == game.canvas());
		game.call("saveGame", 1);
		assertEquals(10, game.player("playTime"));
	}

	@Test
	public void splitStringAndCountOccurrences() throws Exception {
		game = Emulator.toMenu();
		String[] tokens = new String[4];
		game.call("splitString", "3:1::bob:", ':', tokens);
		// An empty field between separators becomes an empty token, and the trailing separator
		// adds no fifth one.
		assertArrayEquals(new String[] { "3", "1", "", "bob" }, tokens);
		assertEquals(3, game.call("countOccurrences", "a|b||c", "|"));
		assertEquals(0, game.call("countOccurrences", "a||b", "||"));
		// A null text counts as 0.
		assertEquals(0, game.call("countOccurrences", null, "|"));
	}

	@Test
	public void theServerGetsTheNicknameAsTyped() throws Exception {
		server = Emulator.highScores();
		game = Emulator.toMenu();
		Emulator.field(game.loader.loadClass("taken.BoardState"), "byteBuffer").set(null, "a b&%".getBytes());
		assertEquals(1, game.call("registerNickname"));
		// The server answers "1" for a name already held, which shows that "a b&%" reached it
		// decoded.
		assertEquals("1", server.register("a b&%"));
		// The answer reads: one player, this player ranked 1st with score 0, and "-" for the two
		// empty places.
		assertEquals("1:1:0:a b&%:-:-:-:-", game.call("fetchScores"));
	}
}
