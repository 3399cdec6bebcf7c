package taken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import highscore.HighScoreServer;

/**
 * Runs taken.MEMIDlet in MicroEmulator's headless emulator, as a player would: keys and commands
 * go through the display, and the game's state is read through the MIDlet's own class loader.
 */
class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STATE_TITLE = 2, STATE_PLAY = 4, STATE_PAUSE = 5, STATE_FLAG_SELECT = 8, STATE_UFO = 10,
			STATE_ENDING = 12;

	final MIDlet midlet;
	final ClassLoader loader;

	private Emulator(MIDlet midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	/** Starts the MIDlet; the splash shows. */
	static Emulator start() throws Exception {
		Headless.main(new String[] { "--quiet", "--resizableDevice", "128", "128", "taken.MEMIDlet" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertEquals("taken.MEMIDlet", midlet.getClass().getName());
		Emulator emulator = new Emulator(midlet);
		emulator.waitFor(() -> emulator.showing("app.splash.SplashCanvas"));
		return emulator;
	}

	/** Starts the MIDlet and goes through the splash and the title to the main menu. */
	static Emulator toMenu() throws Exception {
		Emulator emulator = start();
		emulator.waitFor(() -> {
			emulator.key('0');
			return emulator.state() == STATE_TITLE;
		});
		emulator.key('0');
		emulator.waitFor(() -> emulator.current() == emulator.get("mainMenu"));
		return emulator;
	}

	/** From the main menu: a new game, the intro skipped by a key, on level 1. */
	Emulator newGame() throws Exception {
		menu(0);
		waitFor(() -> showing("taken.CreditsCanvas"));
		key('1');
		waitFor(() -> state() == STATE_PLAY && current() == canvas());
		return this;
	}

	/** Starts the high-score stand-in and points the proxy settings at it. */
	static HighScoreServer highScores() throws Exception {
		HighScoreServer server = new HighScoreServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		return server;
	}

	void stop() throws Exception {
		set("loopRunning", false);
		field(loader.loadClass("taken.CreditsCanvas"), "running").set(null, 0);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Displayable current() {
		return display().getCurrent();
	}

	boolean showing(String className) {
		return current() != null && current().getClass().getName().equals(className);
	}

	void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(150);
	}

	/** Holds a key until the condition holds. */
	void hold(int code, Callable<Boolean> condition) throws Exception {
		display().keyPressed(code);
		waitFor(condition);
		display().keyReleased(code);
	}

	/** Holds a direction key until the player's column (gridX) or row (gridY) is cell. */
	void walkTo(int code, String axis, int cell) throws Exception {
		hold(code, () -> player(axis) == cell);
		waitFor(() -> player("phase") == 4 || player("phase") == 6);
	}

	void walkTo(int column) throws Exception {
		walkTo(column > player("gridX") ? RIGHT : LEFT, "gridX", column);
	}

	/** Picks an item of the main menu. */
	void menu(int index) throws Exception {
		List menu = (List) get("mainMenu");
		waitFor(() -> current() == menu);
		menu.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, menu);
	}

	/** Gives the current screen one of the game's commands, by its field name. */
	void command(String name) throws Exception {
		display().commandAction((Command) get(name), current());
	}

	int state() throws Exception {
		return (Integer) get("state");
	}

	String text(int index) throws Exception {
		Object table = get("text");
		return ((String[]) field(table.getClass(), "entries").get(table))[index];
	}

	int tile(int x, int y) throws Exception {
		return ((int[][]) get("tiles"))[x][y];
	}

	/** A field of the game's player. */
	int player(String name) throws Exception {
		Object player = get("player");
		return ((Number) field(player.getClass(), name).get(player)).intValue();
	}

	void setPlayer(String name, Object value) throws Exception {
		Object player = get("player");
		field(player.getClass(), name).set(player, value);
	}

	/** A field of GameCanvas, static or of the running canvas. */
	Object get(String name) throws Exception {
		return field(loader.loadClass("taken.GameCanvas"), name).get(canvas());
	}

	void set(String name, Object value) throws Exception {
		field(loader.loadClass("taken.GameCanvas"), name).set(canvas(), value);
	}

	/** Calls a method of the running GameCanvas. */
	Object call(String name, Object... arguments) throws Exception {
		for (Method method : loader.loadClass("taken.GameCanvas").getDeclaredMethods())
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(canvas(), arguments);
			}
		throw new NoSuchMethodException(name);
	}

	Object canvas() throws Exception {
		return field(midlet.getClass(), "mainCanvas").get(midlet);
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out in state " + get("state") + " showing " + current(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
