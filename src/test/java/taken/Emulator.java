package taken;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs taken.MEMIDlet in MicroEmulator's headless emulator, as a player would: keys go through the
 * display, and the game's state is read through the MIDlet's own class loader.
 */
class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final MIDlet midlet;
	final ClassLoader loader;

	private Emulator(MIDlet midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	/** Starts the MIDlet and skips the splash to the title screen. */
	static Emulator start() throws Exception {
		Headless.main(new String[] { "--quiet", "--resizableDevice", "128", "128", "taken.MEMIDlet" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertTrue(midlet.getClass().getName().equals("taken.MEMIDlet"));
		Emulator emulator = new Emulator(midlet);
		emulator.waitFor(() -> emulator.current() != null
				&& emulator.current().getClass().getName().equals("app.splash.SplashCanvas"));
		return emulator;
	}

	/** Starts the MIDlet and goes through the splash and the title to the main menu. */
	static Emulator toMenu() throws Exception {
		Emulator emulator = start();
		emulator.waitFor(() -> {
			emulator.key('0');
			return emulator.state() == 2;
		});
		emulator.key('0');
		emulator.waitFor(() -> emulator.current() == emulator.get("mainMenu"));
		return emulator;
	}

	void stop() throws Exception {
		set("loopRunning", false);
		Class<?> credits = loader.loadClass("taken.CreditsCanvas");
		field(credits, "running").set(null, 0);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Displayable current() {
		return display().getCurrent();
	}

	void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(50);
	}

	/** Picks an item of the main menu. */
	void menu(int index) throws Exception {
		List menu = (List) get("mainMenu");
		waitFor(() -> current() == menu);
		menu.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, menu);
	}

	/** Gives the current screen the command of the given type. */
	void command(int type) throws Exception {
		Displayable screen = current();
		for (String name : new String[] { "okCommand", "backCommand", "nextCommand", "exitCommand" }) {
			Command command = (Command) get(name);
			if (command.getCommandType() == type) {
				display().commandAction(command, screen);
				return;
			}
		}
	}

	int state() throws Exception {
		return (Integer) get("state");
	}

	/** Static fields of GameCanvas, or the field of the running GameCanvas. */
	Object get(String name) throws Exception {
		Class<?> game = loader.loadClass("taken.GameCanvas");
		return field(game, name).get(field(midlet.getClass(), "mainCanvas").get(midlet));
	}

	void set(String name, Object value) throws Exception {
		Class<?> game = loader.loadClass("taken.GameCanvas");
		field(game, name).set(field(midlet.getClass(), "mainCanvas").get(midlet), value);
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
