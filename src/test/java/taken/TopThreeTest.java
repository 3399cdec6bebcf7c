package taken;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import highscore.HighScoreServer;

/** Jobs 10 and 13: continue a saved game, and the top three on the high-score stand-in. */
public class TopThreeTest {
	private Emulator game;
	private HighScoreServer server;

	@After
	public void stop() throws Exception {
		game.stop();
		if (server != null)
			server.stop();
	}

	/**
	 * Shown when the needed save is missing: the info form, titled with text 0x1C, whose OK
	 * returns to the menu.
	 */
	private void infoFormThenMenu() throws Exception {
		game.waitFor(() -> game.current() == game.get("infoForm"));
		assertEquals(game.text(0x1C), ((Form) game.current()).getTitle());
		game.command("okCommand");
		game.waitFor(() -> game.current() == game.get("mainMenu"));
	}

	@Test
	public void continueResumesTheSavedGame() throws Exception {
		game = Emulator.toMenu();
		game.menu(1);
		infoFormThenMenu();
		// A save in slot 2 alone still leaves Continue on the info form.
		game.call("saveGame", 2);
		game.menu(1);
		infoFormThenMenu();
		game.newGame();
		// The pickups at 3, 4, 6 and 8 come before column 7, which saves, so the save holds them
		// and the position (7,4).
		for (int column : new int[] { 3, 4, 6, 8, 7 }) {
			game.walkTo(column);
			game.key(Emulator.UP);
		}
		int counter = game.player("counter");
		game.key(Emulator.SOFT_LEFT);
		game.key(Emulator.SOFT_LEFT);
		// Moving to level 30 in a new game without saving must not change what Continue restores.
		game.newGame();
		game.walkTo(17);
		game.key(Emulator.UP);
		game.waitFor(() -> game.get("currentLevel").equals(30) && game.state() == Emulator.STATE_PLAY);
		game.key(Emulator.SOFT_LEFT);
		game.key(Emulator.SOFT_LEFT);
		game.menu(1);
		game.waitFor(() -> game.state() == Emulator.STATE_PLAY && game.current() == game.canvas());
		assertEquals(1, game.get("currentLevel"));
		assertEquals(7, game.player("gridX"));
		assertEquals(4, game.player("gridY"));
		assertEquals(counter, game.player("counter"));
		assertEquals(1, game.player("maxScore"));
		assertEquals(1, game.player("flags"));
		assertEquals(7, game.player("total"));
	}

	@Test
	public void topThreeRegistersTheNicknameAndSendsTheScore() throws Exception {
		server = Emulator.highScores();
		// Holding "held" beforehand makes the first nickname clash.
		server.register("held");
		game = Emulator.toMenu();
		game.menu(2);
		infoFormThenMenu();
		game.newGame();
		game.walkTo(6);
		game.key(Emulator.UP);
		game.walkTo(16);
		game.key(Emulator.UP);
		// Reaching the ending saves the score, so Top three goes on to the name form.
		game.waitFor(() -> game.state() == Emulator.STATE_ENDING && game.player("timer") > 120);
		game.key('5');
		game.menu(2);
		Form names = (Form) game.get("nameForm");
		game.waitFor(() -> game.current() == names);
		assertEquals(game.text(0x19), names.get(0).getLabel());
		// The title is cleared so that text 0x0A can only come from the refused "held".
		names.setTitle("");
		((TextField) names.get(0)).setString("held");
		game.command("okCommand");
		assertEquals(game.text(0x0A), names.getTitle());
		((TextField) names.get(0)).setString("bob");
		game.command("okCommand");
		Form score = (Form) game.get("scoreForm");
		game.waitFor(() -> game.current() == score);
		int seconds = game.player("score");
		assertEquals(game.text(0x0D) + seconds + game.text(0x1A), ((StringItem) score.get(0)).getText());
		game.command("nextCommand");
		game.waitFor(() -> game.current() == game.get("infoForm"));
		String table = ((StringItem) ((Form) game.current()).get(0)).getText();
		// The table lists three places with "-" where no one ranks, then text 0x14 and this
		// player's rank.
		assertEquals("1.bob: " + seconds + "\n2.-: -\n3.-: -\n" + game.text(0x14) + ":1", table);
		assertEquals(true, game.call("loadGame", 2));
		assertEquals(seconds, game.player("score"));
	}

	@Test
	public void afterASaveOnlyTheNameFormBackAndTheScoreFormExitLeadToTheMenu() throws Exception {
		server = Emulator.highScores();
		game = Emulator.toMenu().newGame();
		game.walkTo(7);
		game.key(Emulator.UP);
		game.key(Emulator.SOFT_LEFT);
		game.key(Emulator.SOFT_LEFT);
		game.menu(2);
		Form names = (Form) game.get("nameForm");
		game.waitFor(() -> game.current() == names);
		game.command("backCommand");
		game.waitFor(() -> game.current() == game.get("mainMenu"));
		game.menu(2);
		game.waitFor(() -> game.current() == names);
		game.command("okCommand");
		game.waitFor(() -> game.current() == game.get("scoreForm"));
		game.command("exitCommand");
		game.waitFor(() -> game.current() == game.get("mainMenu"));
	}
}
