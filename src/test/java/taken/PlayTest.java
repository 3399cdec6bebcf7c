/*
 * Plays level 1 through the emulator as a player would, with held direction keys and key presses,
 * then reads GameCanvas fields, text entries and the "Taken" record store by reflection. Each test
 * starts its own MIDlet through the menu, and @After clears the flags that keep the game loop and
 * the credits running. Assertions right after a step rely on Emulator.key pausing 150 ms and on
 * walkTo waiting for phase 4 or 6, so the game has reacted before they run.
 */
package taken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Jobs 3 to 9, 11 and 12, on the shipped levels 1, 13, 30 and 59. */
public class PlayTest {
	private Emulator game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	@Test
	public void newGameScrollsTheIntroThenStartsLevelOne() throws Exception {
		game = Emulator.toMenu();
		game.menu(0);
		game.waitFor(() -> game.showing("taken.CreditsCanvas"));
		String[] lines = (String[]) Emulator.field(game.loader.loadClass("taken.CreditsCanvas"), "lines").get(null);
		// The intro shows one line for each bar-separated piece of text 0x45; split takes a regex,
		// so the bar is escaped.
		assertEquals(game.text(0x45).split("\\|").length, lines.length);
		// With no key pressed the intro runs out on its own, and play begins on level 1 with the
		// player at column 5, row 4.
		game.waitFor(() -> game.state() == Emulator.STATE_PLAY);
		assertEquals(1, game.get("currentLevel"));
		assertEquals(5, game.player("gridX"));
		assertEquals(4, game.player("gridY"));
	}

	@Test
	public void pushClimbFallAndDieByAWalkerThenAKeyOpensTheMenu() throws Exception {
		game = Emulator.toMenu().newGame();
		// Walking into column 20 pushes the overlay-49 block from (20,4) into column 21, where it
		// drops to row 5; waitFor allows for the frames the fall takes.
		game.walkTo(19);
		game.walkTo(20);
		game.waitFor(() -> game.tile(21, 5) >> 16 == 49);
		assertEquals(0, game.tile(20, 4) >> 16);
		game.walkTo(22);
		// Holding UP climbs until the player's row is 1.
		game.walkTo(Emulator.UP, "gridY", 1);
		game.walkTo(24);
		game.waitFor(() -> game.player("gridY") == 4);
		// Walking right from row 4 ends in phase 6; once its timer passes 10, the hint is text
		// 0x15 and a key opens the main menu.
		game.hold(Emulator.RIGHT, () -> game.player("phase") == 6 && game.player("timer") > 10);
		assertEquals(game.text(0x15), game.get("hintMessage"));
		game.key('1');
		game.waitFor(() -> game.current() == game.get("mainMenu"));
	}

	@Test
	public void upKeyOpensChestTakesItemsFlagStarAndSaves() throws Exception {
		game = Emulator.toMenu().newGame();
		game.walkTo(8);
		game.key(Emulator.UP);
		// The chest at column 8 fills counter with a value from 5 to 14, so only the range is
		// checked.
		int counter = game.player("counter");
		assertTrue(counter >= 5 && counter <= 14);
		assertEquals(game.text(0x11), game.get("hintMessage"));
		// A second UP at the same chest leaves counter as it was.
		game.key(Emulator.UP);
		assertEquals(counter, game.player("counter"));
		game.walkTo(13);
		game.key(Emulator.UP);
		// The chest at column 13 sets total to 8 with 5 uses.
		assertEquals(8, game.player("total"));
		assertEquals(5, game.player("uses"));
		game.walkTo(16);
		game.key(Emulator.UP);
		// Column 16 is a gateway, and with no star yet UP only shows text 0x09.
		assertEquals(game.text(0x09), game.get("hintMessage"));
		game.walkTo(7);
		game.key(Emulator.UP);
		assertEquals(game.text(0x0F), game.get("hintMessage"));
		// Column 7 saves the game, and record 1 of the "Taken" store comes to 91 bytes.
		assertEquals(91, RecordStore.openRecordStore("Taken", false).getRecordSize(1));
		game.walkTo(6);
		game.key(Emulator.UP);
		assertEquals(1, game.player("maxScore"));
		game.walkTo(4);
		game.key(Emulator.UP);
		// The flag at column 4 is world flag 1, which sets bit 0.
		assertEquals(1, game.player("flags"));
		game.walkTo(3);
		game.key(Emulator.UP);
		assertEquals(7, game.player("total"));
	}

	@Test
	public void downKeyUsesItemsAndBreaksTileSixteen() throws Exception {
		game = Emulator.toMenu().newGame();
		game.walkTo(18);
		game.key(Emulator.DOWN);
		assertEquals(game.text(0x12), game.get("hintMessage"));
		// These six chests and the one at column 12 give the player items, so the DOWN at column
		// 11 has something to use.
		for (int column : new int[] { 8, 9, 10, 11, 14, 15 }) {
			game.walkTo(column);
			game.key(Emulator.UP);
		}
		game.walkTo(12);
		game.key(Emulator.UP);
		game.walkTo(11);
		int full = game.player("counter");
		game.key(Emulator.DOWN);
		// The first DOWN starts using the item and counter falls; the second stops it, so counter
		// stays put over 300 ms.
		game.waitFor(() -> game.player("counter") < full);
		game.key(Emulator.DOWN);
		int counter = game.player("counter");
		Thread.sleep(300);
		assertEquals(counter, game.player("counter"));
		game.walkTo(13);
		game.key(Emulator.UP);
		game.walkTo(18);
		game.key(Emulator.DOWN);
		// With total 8 from column 13, DOWN at column 18 turns the cell above, type 16 at first,
		// into type 41, costing 20 from counter and one of the 5 uses.
		assertEquals(41, game.tile(18, 3) & 0xFF);
		assertEquals(counter - 20, game.player("counter"));
		assertEquals(4, game.player("uses"));
	}

	@Test
	public void keysTwoFourSixEightScrollTheViewAndAMoveKeyFollowsAgain() throws Exception {
		game = Emulator.toMenu().newGame();
		int cameraY = (Integer) game.get("cameraY");
		// Keys 6 and 8 move the camera right and down, and the manual scroll stays on until the
		// player moves again.
		game.hold('6', () -> (Integer) game.get("cameraX") > 0);
		game.hold('8', () -> (Integer) game.get("cameraY") > cameraY);
		assertEquals(true, game.get("manualScroll"));
		int cameraX = (Integer) game.get("cameraX");
		game.hold('4', () -> (Integer) game.get("cameraX") < cameraX);
		game.hold('2', () -> (Integer) game.get("cameraY") <= cameraY);
		game.walkTo(6);
		assertEquals(false, game.get("manualScroll"));
	}

	@Test
	public void keyFiveShowsTheWorldMapOnceTheFlagIsTaken() throws Exception {
		game = Emulator.toMenu().newGame();
		game.key('5');
		assertEquals(game.text(0x13), game.get("hintMessage"));
		game.walkTo(4);
		game.key(Emulator.UP);
		game.key('5');
		game.waitFor(() -> game.state() == Emulator.STATE_FLAG_SELECT);
		assertEquals(1, game.get("levelPage"));
		// Pages run 1 to 5 and wrap, so RIGHT from 1 gives 2, and LEFT twice from 2 goes 1 then 5.
		game.key(Emulator.RIGHT);
		assertEquals(2, game.get("levelPage"));
		game.key(Emulator.LEFT);
		game.key(Emulator.LEFT);
		assertEquals(5, game.get("levelPage"));
		game.key('5');
		game.waitFor(() -> game.state() == Emulator.STATE_PLAY);
	}

	@Test
	public void softKeysPauseResumeAndLeaveToTheMenu() throws Exception {
		game = Emulator.toMenu().newGame();
		// SOFT_RIGHT pauses and resumes; SOFT_LEFT pauses, and pressed again in the pause it
		// leaves to the menu.
		game.key(Emulator.SOFT_RIGHT);
		assertEquals(Emulator.STATE_PAUSE, game.state());
		game.key(Emulator.SOFT_RIGHT);
		game.waitFor(() -> game.state() == Emulator.STATE_PLAY);
		game.key(Emulator.SOFT_LEFT);
		assertEquals(Emulator.STATE_PAUSE, game.state());
		game.key(Emulator.SOFT_LEFT);
		game.waitFor(() -> game.current() == game.get("mainMenu"));
	}

	@Test
	public void levelThirteenFliesTheUfoOverTheStatsToTheEndingAndSavesTheScore() throws Exception {
		// The star at column 6 meets the gateway at column 16, which leads to level 13, where the
		// UFO flies and the score is saved as the 9-byte record 2.
		game = Emulator.toMenu().newGame();
		game.walkTo(6);
		game.key(Emulator.UP);
		game.walkTo(16);
		game.key(Emulator.UP);
		game.waitFor(() -> game.state() == Emulator.STATE_UFO);
		assertEquals(13, game.get("currentLevel"));
		assertEquals(9, RecordStore.openRecordStore("Taken", false).getRecordSize(2));
		game.waitFor(() -> game.state() == Emulator.STATE_ENDING);
		assertEquals(7, game.player("gridX"));
		game.waitFor(() -> game.player("phase") == 6 && game.player("timer") > 120);
		// Key 1 does nothing on the ending; only 5 returns to the menu.
		game.key('1');
		assertEquals(Emulator.STATE_ENDING, game.state());
		game.key('5');
		game.waitFor(() -> game.current() == game.get("mainMenu"));
	}

	@Test
	public void firstArrivalOnLevelFiftyNineWalksOutToLevelThirty() throws Exception {
		game = Emulator.toMenu().newGame();
		game.walkTo(17);
		game.key(Emulator.UP);
		game.waitFor(() -> game.get("currentLevel").equals(30) && game.state() == Emulator.STATE_PLAY);
		assertEquals(7, game.player("gridX"));
		assertEquals(5, game.player("gridY"));
		Object player = game.get("player");
		// Slots are indexed from zero, so slot 58 is level 59's, and it holds 1 after the first
		// arrival there.
		assertEquals(1, ((int[]) Emulator.field(player.getClass(), "slots").get(player))[58]);
	}
}
