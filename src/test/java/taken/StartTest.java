/*
 * Covers start-up and the screens around play: splash, title, the six-item main menu whose labels
 * are text entries 1 to 6 under the title text 0x4C, the help and about forms, and exit through
 * the credits. The tests play through the emulator, and @After stops the game.
 */
package taken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 14 and 15: start, title, main menu, help, about and exit. */
public class StartTest {
	private Emulator game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	@Test
	public void splashThenTitleThenAnyKeyOpensTheMenu() throws Exception {
		game = Emulator.start();
		game.waitFor(() -> game.state() == Emulator.STATE_TITLE);
		assertEquals(game.canvas(), game.current());
		// Any key on the title opens the menu; 7 is just one of them.
		game.key('7');
		List menu = (List) game.get("mainMenu");
		game.waitFor(() -> game.current() == menu);
		assertEquals(game.text(0x4C), menu.getTitle());
		assertEquals(6, menu.size());
		for (int item = 0; item < 6; item++)
			assertEquals(game.text(0x01 + item), menu.getString(item));
	}

	@Test
	public void theSplashGoesOnWhenStartAppShowsTheCanvasAfterIt() throws Exception {
		game = Emulator.start();
		// Showing the canvas while the splash runs still lets the splash hand over to the title.
		game.display().setCurrent((Displayable) game.canvas());
		game.waitFor(() -> game.state() == Emulator.STATE_TITLE);
	}

	@Test
	public void helpAndAboutShowTheirTextsAndOkReturns() throws Exception {
		game = Emulator.toMenu();
		for (int item = 3; item <= 4; item++) {
			game.menu(item);
			game.waitFor(() -> game.current() instanceof Form);
			String body = ((StringItem) ((Form) game.current()).get(0)).getText();
			// Item 3 shows text 0x00 and item 4 text 0x32, with each bar turned into a line break.
			assertEquals(game.text(item == 3 ? 0x00 : 0x32).replace('|', '\n'), body);
			assertTrue(body.indexOf('\n') > 0);
			game.command("okCommand");
			game.waitFor(() -> game.current() == game.get("mainMenu"));
		}
	}

	@Test
	public void exitScrollsTheCreditsEvenAfterTheIntroAndAKeyEndsTheMidlet() throws Exception {
		game = Emulator.toMenu().newGame();
		game.key(Emulator.SOFT_LEFT);
		game.key(Emulator.SOFT_LEFT);
		// After a game, two SOFT_LEFT presses lead to the menu, so Exit still runs the 18-line
		// credits.
		game.menu(5);
		game.waitFor(() -> game.showing("taken.CreditsCanvas"));
		Class<?> credits = game.loader.loadClass("taken.CreditsCanvas");
		assertEquals(18, ((String[]) Emulator.field(credits, "lines").get(null)).length);
		// Waiting until scrollY drops below 70 makes sure the credits are scrolling before the key
		// that ends the MIDlet.
		game.waitFor(() -> Emulator.field(credits, "scrollY").getInt(null) < 70);
		game.key('1');
		game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game.midlet);
	}
}
