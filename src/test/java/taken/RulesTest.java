/*
 * Checks level 1's rules by setting the board and the player directly: tiles are changed through
 * GameCanvas methods called by reflection, the player is placed while the game is paused, then
 * play resumes and the test waits for the result. Each test starts a fresh game in @Before and
 * stops it in @After.
 */
package taken;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on, on level 1: cells, falling, pushing, deaths and gateways. */
public class RulesTest {
	private Emulator game;

	@Before
	public void start() throws Exception {
		game = Emulator.toMenu().newGame();
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/** Stands the player on a cell while the game is paused, and sets the player's fields. */
	private void place(int x, int y, Object... fields) throws Exception {
		// Waiting for play first makes SOFT_LEFT a pause, so the game loop does not move the
		// player while he is placed.
		game.waitFor(() -> game.state() == Emulator.STATE_PLAY);
		game.key(Emulator.SOFT_LEFT);
		game.waitFor(() -> game.state() == Emulator.STATE_PAUSE);
		Object player = game.get("player");
		player.getClass().getMethod("setPosition", int.class, int.class).invoke(player, x, y);
		// fields holds name and value pairs, so an odd count reads past its end and throws.
		for (int i = 0; i < fields.length; i += 2)
			game.setPlayer((String) fields[i], fields[i + 1]);
		game.key(Emulator.SOFT_RIGHT);
		Thread.sleep(300);
		game.waitFor(() -> game.state() == Emulator.STATE_PLAY);
	}

	@Test
	public void loadMapPacksTypeItemOverlayAndTriggerIntoEachCell() throws Exception {
		game.key(Emulator.SOFT_LEFT);
		game.waitFor(() -> game.state() == Emulator.STATE_PAUSE);
		// Each cell packs trigger, overlay, item and type into one int, from the top byte down:
		// 0x0D00000D is trigger 13 and type 13.
		assertEquals(0x0D00000D, game.tile(16, 4));
		assertEquals(0x6700000A, game.tile(6, 4));
		assertEquals(0x01000005, game.tile(8, 3));
		assertEquals(0x00310000, game.tile(20, 4));
		assertEquals(0x00000010, game.tile(18, 3));
		Object walker = Emulator.field(game.get("entities").getClass(), "head").get(game.get("entities"));
		Object entry = Emulator.field(walker.getClass(), "entry").get(walker);
		int x = Emulator.field(entry.getClass(), "gridX").getInt(entry);
		assertEquals(1, Emulator.field(entry.getClass(), "value").getInt(entry));
		// The first entity on the list carries value 1, which matches the item byte of its cell in
		// row 4.
		assertEquals(1, game.call("getTileItem", x, 4));
		game.call("setTileOverlay", 16, 4, 49);
		game.call("setTileItem", 16, 4, 2);
		assertEquals(13, game.call("getTile", 16, 4));
		assertEquals(13, game.call("getTileTrigger", 16, 4));
		// Overlay 49 (0x31) lands in bits 16 to 23 and item 2 in bits 8 to 15, while type and
		// trigger stay 13.
		assertEquals(0x0D31020D, game.tile(16, 4));
	}

	@Test
	public void thePlayerFallsThroughAirAndItemsUnlessItemSixHoldsHim() throws Exception {
		game.call("setTileType", 21, 4, 8);
		// Total 6 with ready and a counter of 20 is item six in use, which holds the player at row
		// 3 over the type-8 cell; after that he falls to row 5 and stands there.
		place(21, 3, "total", 6, "ready", true, "counter", 20);
		Thread.sleep(500);
		assertEquals(3, game.player("gridY"));
		game.waitFor(() -> game.player("gridY") == 5 && game.player("phase") == 4);
		Thread.sleep(300);
		assertEquals(5, game.player("gridY"));
	}

	@Test
	public void aBlockMovesOnlyWhenTheCellBehindIsFreeAndNoItemIsInUse() throws Exception {
		game.call("setTileType", 21, 4, 1);
		place(19, 4);
		// Holding RIGHT until the player faces right is a push attempt against the block at column
		// 20.
		game.hold(Emulator.RIGHT, () -> game.player("directionX") == 1);
		Thread.sleep(300);
		assertEquals(0x31, game.tile(20, 4) >> 16);
		game.call("setTileType", 21, 4, 0);
		// With the cell behind made free again, item seven in use still keeps the block at column
		// 20 and the player at column 19.
		place(19, 4, "total", 7, "ready", true, "counter", 50);
		game.hold(Emulator.RIGHT, () -> game.player("directionX") == 1);
		Thread.sleep(300);
		assertEquals(0x31, game.tile(20, 4) >> 16);
		assertEquals(19, game.player("gridX"));
	}

	@Test
	public void theBottomRowKills() throws Exception {
		// From (1,4) the player falls to row 7, the bottom row, and dies there in phase 6.
		place(1, 4);
		game.waitFor(() -> game.player("phase") == 6);
		assertEquals(7, game.player("gridY"));
	}

	@Test
	public void aWallAtHeadHeightKillsUnlessItemSevenIsInUse() throws Exception {
		// Item seven with a counter of 5 keeps the player alive only until counter reaches 0; then
		// he dies in place at column 2.
		place(2, 4, "total", 7, "ready", true, "counter", 5);
		game.waitFor(() -> game.player("counter") == 0);
		game.waitFor(() -> game.player("phase") == 6);
		assertEquals(2, game.player("gridX"));
	}

	@Test
	public void gatewaysAskForAsManyStarsAsTheirTypeAboveTwelve() throws Exception {
		// Type 15 asks for 15 - 12 = 3 stars, so 2 shows text 0x09 and 3 leads to level 13.
		game.call("setTileType", 16, 4, 15);
		place(16, 4, "maxScore", 2);
		game.key(Emulator.UP);
		assertEquals(game.text(0x09), game.get("hintMessage"));
		game.setPlayer("maxScore", 3);
		game.key(Emulator.UP);
		game.waitFor(() -> game.get("currentLevel").equals(13));
	}

	@Test
	public void tileSixteenAboveAGatewayKeepsItShutAndNeedsItemEightWithUsesLeft() throws Exception {
		// Type 16 above the gateway at (18,4) keeps UP on level 1; DOWN with item eight but no
		// uses left shows text 0x14.
		place(18, 4, "counter", 40, "total", 8, "uses", 0);
		game.key(Emulator.UP);
		assertEquals(1, game.get("currentLevel"));
		game.key(Emulator.DOWN);
		assertEquals(game.text(0x14), game.get("hintMessage"));
		place(18, 4, "total", 6, "uses", 3);
		game.key(Emulator.DOWN);
		// Without item eight DOWN shows text 0x0A and leaves the cell above at type 16.
		assertEquals(game.text(0x0A), game.get("hintMessage"));
		assertEquals(16, game.tile(18, 3));
	}
}
