package taken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** Jobs 1, 2, 14 and 15: start, title, main menu, help, about and exit. */
public class StartTest {
	private Emulator emulator;

	@After
	public void stop() throws Exception {
		emulator.stop();
	}

	@Test
	public void splashThenTitleThenMenu() throws Exception {
		emulator = Emulator.start();
		emulator.waitFor(() -> emulator.state() == 2);
		assertEquals("taken.GameCanvas", emulator.current().getClass().getName());
		emulator.key('7');
		List menu = (List) emulator.get("mainMenu");
		emulator.waitFor(() -> emulator.current() == menu);
		assertEquals("Menu", menu.getTitle());
		assertEquals(6, menu.size());
		assertEquals("New game", menu.getString(0));
		assertEquals("Quit", menu.getString(5));
	}

	@Test
	public void helpAndAboutShowTheirTextsAndOkReturns() throws Exception {
		emulator = Emulator.toMenu();
		for (int item = 3; item <= 4; item++) {
			emulator.menu(item);
			emulator.waitFor(() -> emulator.current() instanceof Form);
			Form form = (Form) emulator.current();
			String body = ((StringItem) form.get(0)).getText();
			assertTrue(body.indexOf('|') < 0 && body.indexOf('\n') > 0);
			emulator.command(Command.OK);
			emulator.waitFor(() -> emulator.current() == emulator.get("mainMenu"));
		}
	}

	@Test
	public void exitScrollsTheCreditsThenEnds() throws Exception {
		emulator = Emulator.toMenu();
		emulator.menu(5);
		emulator.waitFor(() -> emulator.current().getClass().getName().equals("taken.CreditsCanvas"));
		String[] lines = (String[]) Emulator.field(emulator.loader.loadClass("taken.CreditsCanvas"), "lines").get(null);
		assertEquals(18, lines.length);
		emulator.key('1');
		emulator.waitFor(() -> !emulator.midlet.getClass().getName().equals(
				org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName()));
	}
}
