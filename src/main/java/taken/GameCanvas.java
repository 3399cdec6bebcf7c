/*
 * Runs a tile-based side-view game on a 128x128 MIDP full-screen canvas. A game-loop thread
 * repaints and sleeps 100 ms per pass, and paint both advances and draws the game according to the
 * static state value, while keyPressed, keyReleased and commandAction change that state from the
 * UI thread. Each level is read from a resource file into a grid of packed ints holding tile type,
 * walker index, movable-block overlay and a trigger value; the player, a BoardState, and a list of
 * walking Cell entities move over that grid. Progress goes to a record store, record 1 for the
 * saved game and record 2 for a five-byte nickname with score, and the nickname and score are sent
 * over HTTP to a high-score service. The text table must be loaded before loadResources, and
 * loadResources must finish before any menu, form or drawing reads its strings, images, player or
 * entities.
 */
package taken;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import app.splash.SplashCanvas;
import app.common.text.TextTable;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Nearly all game state sits in static fields, so every method reads and writes the same level,
 * camera and state values. Drawing is incremental: most play frames redraw only the tiles around
 * moving things, and setting state to STATE_MAP_DRAW asks the next paint for a full redraw of the
 * visible map.
 */
public class GameCanvas extends FullCanvas implements CommandListener, Runnable {
	// canvas size and play area in pixels
	public static int screenWidth = 128, screenHeight = 128,
			hudHeight = 34, // height of the top and bottom bars
			playWidth = screenWidth, // playfield width in pixels
			playHeight = screenHeight - 2 * hudHeight; // playfield height in pixels

	/**
	 * STATE_BLANK and STATE_BLACK both equal 1, so paint's STATE_BLANK case serves either name.
	 * State 0, the initial value of the static field, is not listed; run and showNotify treat it
	 * as the first start before loading.
	 */
	public static final int STATE_BLANK = 1,
			KEY_SOFT_LEFT = -6, // left soft key
			KEY_SOFT_RIGHT = -7, // right soft key
			// game states
			STATE_BLACK = 1, // black screen
			STATE_TITLE = 2, // cover screen
			STATE_MENU_DRAW = 3, // draws the world map
			STATE_PLAY = 4, // game loop
			STATE_PAUSE = 5, // pause screen
			STATE_LEVEL_CLEAR = 6,
			STATE_MAP_DRAW = 7, // redraws the whole visible map
			STATE_FLAG_SELECT = 8, // world map shown, waiting for keys
			STATE_WIN_WALK = 9, // walk-out animation on level 59
			STATE_UFO = 10, // UFO departure and stats screen
			STATE_LOADING = 11, // starts a new game
			STATE_ENDING = 12, // ending screens
			STATE_INTRO = 13; // starts the game loop, then shows the cover

	// cell types
	public static final int CELL_KIND_0 = 0, CELL_KIND_1 = 1, CELL_KIND_2 = 2, CELL_KIND_3 = 3, CELL_KIND_4 = 4, CELL_KIND_5 = 5, CELL_KIND_6 = 6, CELL_KIND_7 = 7, CELL_KIND_8 = 8, CELL_KIND_9 = 9;

	// sprite types
	public static final int SPRITE_KIND_0 = 0, SPRITE_KIND_1 = 1, SPRITE_KIND_2 = 2, SPRITE_KIND_3 = 3, SPRITE_KIND_4 = 4, SPRITE_KIND_5 = 5, SPRITE_KIND_6 = 6, SPRITE_KIND_7 = 7, SPRITE_KIND_8 = 8, SPRITE_KIND_9 = 9, SPRITE_KIND_10 = 10, SPRITE_KIND_11 = 11, SPRITE_KIND_12 = 12, SPRITE_KIND_13 = 13, SPRITE_KIND_14 = 14, SPRITE_KIND_15 = 15, SPRITE_KIND_16 = 16;

	// tile types
	public static final int TILE_KIND_20 = 20, TILE_KIND_48 = 48, TILE_KIND_49 = 49, ITEM_KIND_101 = 101, ITEM_KIND_102 = 102, TILE_KIND_103 = 103, TILE_KIND_104 = 104, TILE_KIND_105 = 105, TILE_KIND_5 = 5, TILE_KIND_6 = 6, TILE_KIND_7 = 7, TILE_KIND_8 = 8, TILE_KIND_11 = 11, TILE_KIND_12 = 12, TILE_KIND_13 = 13, TILE_KIND_14 = 14, TILE_KIND_15 = 15, TILE_KIND_16 = 16, TILE_KIND_17 = 17, TILE_KIND_18 = 18;

	// tile size
	public static final int TILE_SIZE = 12, SPRITE_SIZE = 12, TILE_KIND_59 = 59, WORLD_COUNT = 5;
	// selected flag id
	static final int FLAG_1 = 1, FLAG_2 = 2, FLAG_3 = 3, FLAG_4 = 4;

	private Display display; // main display
	private Thread gameThread; // game loop thread
	/**
	 * Non-null only while run shows the splash on first start; showNotify shows it again if the
	 * canvas becomes current during that time.
	 */
	private SplashCanvas loadingScreen; // loading canvas
	private TextTable text; // text resources array
	public static Random random = new Random();
	/**
	 * Opened and closed inside each saveGame or loadGame call; record 1 holds the saved game and
	 * record 2 the nickname with score.
	 */
	public static RecordStore recordStore;
	public static DataInputStream mapStream;
	public static Form roomForm, nameForm;
	/**
	 * Constraint value 2 is TextField.NUMERIC, so this field accepts up to two digits.
	 */
	TextField roomIdField = new TextField("Room ID", "1",
			2, // max characters
			2);
	TextField nameField;

	/**
	 * Holds the player's grid and pixel position, animation phase and frame timer, the selected
	 * item (total), its remaining uses, the counter, world flags, gateway progress and the 59
	 * per-level slots; restartGame replaces it.
	 */
	private BoardState player;
	/**
	 * Walkers of the current level: resetLevel clears the list, loadMap refills it, and each play
	 * frame walks it twice.
	 */
	private EntryList entities;

	/**
	 * worldIndex is 1 to 5 and is set by resetLevel; previousLevel chooses the gateway that
	 * loadMap places the player on when entering currentLevel.
	 */
	public static int state, worldIndex, currentLevel, previousLevel;
	
	Image backgroundImage;
	Image playerImage;
	Image iconImage;
	Image pauseImage;
	Image coverImage;
	Image ufoImage;
	Image winImage;
	
	byte[] buffer;
	
	static int NOTE_F6 = 1397;
	static int NOTE_C6 = 1047;
	static int NOTE_C5 = 523;
	static int NOTE_C7 = 2093;

	/**
	 * Read from the map header by loadMap. tiles is indexed [column][row], so x is bounded by
	 * mapColumns and y by mapRows.
	 */
	public static int mapColumns, mapRows; // current map matrix dimensions

	/**
	 * Set to 20 when an action starts a progress bar. Paint lowers it by one per play frame, and
	 * while it is zero or more, moveTowardTarget returns early and hints stay hidden, so the
	 * player waits about twenty play frames.
	 */
	int messageTimer;

	public static List mainMenu, optionMenu; // game menus
	
	public static Form  infoForm, scoreForm;

	public static Command okCommand, backCommand, nextCommand, exitCommand;

	/**
	 * cameraX and cameraY are the map pixel shown at the playfield's top-left corner. targetX and
	 * targetY are the grid cell the player is heading for, and -1 means no target on that axis.
	 */
	public static int cameraX, cameraY, // current camera position
			targetX, targetY, // target tile position
			frameCount;
	
	/**
	 * Each cell packs four bytes: bits 0-7 tile type, bits 8-15 the index of a walker standing
	 * there (0 for none), bits 16-23 an overlay tile (49 for a movable block), bits 24-31 a
	 * trigger value such as a gateway's target level or a one-shot pickup flag. Change cells
	 * through the get/set helpers so the other bytes survive.
	 */
	public static int[][] tiles;
	
	/**
	 * The loop thread repaints only while animating is true and menuOpen is false. manualScroll
	 * stops the camera from following the player. updatePlayer clears inputEnabled every play
	 * frame and moveTowardTarget sets it again when a step ends, and handleKeyMove acts only while
	 * it is set.
	 */
	public static boolean animating, menuOpen = false,
			manualScroll = false, // using keyboard scrolling mode flag
			inputEnabled; // whether input is currently enabled
	
	/**
	 * Start of the interval that saveGame turns into seconds of play time; it is reset on each
	 * save, load and new game.
	 */
	Date startTime = new Date();

	/**
	 * Clearing loopRunning ends the loop in run. keyDown and lastKeyCode let the loop and
	 * moveTowardTarget repeat the held key's move without new key events.
	 */
	public static boolean loopRunning = false, keyDown = false;
	public static int lastKeyCode = -1;
	
	/**
	 * Drawn in the bottom bar during play when it is non-null and no progress bar is running.
	 */
	public static String hintMessage = null;
	/**
	 * World-map page shown by drawLevelSelect, from 1 to WORLD_COUNT; levelButtons is indexed by
	 * levelPage - 1.
	 */
	public static int levelPage;
	public static boolean unusedFlag = false;

	// UI text
	static String introText, creditLines[] = new String[18], highScores[] = new String[8], menuItems[] = new String[6], optionItems[] = new String[2];
			
	
	// <id, x, y, width, height>
	public static final int levelButtons[][][] = { { { 1, 44, 27, 22, 11 }, { 2, 44, 15, 22, 11 }, { 3, 44, 38, 11, 33 }, { 4, 44, 71, 22, 22 }, { 5, 22, 71, 22, 22 }, { 6, 11, 71, 11, 22 }, { 7, 66, 82, 22, 11 }, { 8, 88, 71, 11, 22 }, { 54, 55, 49, 66, 11 }, { 56, 110, 60, 11, 66 }, { 57, 11, 93, 11, 33 } }, { { 9, 33, 16, 22, 22 }, { 10, 55, 27, 11, 11 }, { 11, 55, 38, 33, 22 }, { 12, 77, 16, 22, 22 }, { 13, 99, 16, 11, 11 }, { 14, 77, 60, 11, 22 }, { 15, 55, 60, 11, 22 }, { 16, 55, 82, 22, 22 }, { 17, 77, 82, 11, 33 }, { 18, 66, 104, 11, 11 }, { 54, 0, 49, 55, 11 }, { 55, 66, 115, 11, 11 } }, { { 19, 44, 37, 22, 22 }, { 20, 66, 48, 11, 11 }, { 21, 66, 59, 22, 11 }, { 22, 88, 37, 11, 22 }, { 23, 99, 37, 11, 11 }, { 24, 88, 59, 11, 33 }, { 25, 77, 70, 11, 11 }, { 26, 66, 81, 22, 11 }, { 27, 66, 92, 11, 11 }, { 28, 55, 92, 11, 22 }, { 29, 33, 103, 22, 22 }, { 30, 88, 81, 22, 22 }, { 31, 88, 103, 11, 11 }, { 56, 88, 15, 11, 22 }, { 57, 0, 37, 44, 11 }, { 58, 88, 114, 11, 11 } }, { { 32, 98, 64, 11, 33 }, { 33, 109, 75, 11, 11 }, { 34, 109, 86, 11, 11 }, { 35, 98, 97, 22, 11 }, { 36, 76, 64, 22, 11 }, { 37, 65, 75, 22, 11 }, { 38, 54, 86, 22, 11 }, { 39, 43, 97, 22, 11 }, { 40, 32, 75, 11, 33 }, { 41, 21, 75, 11, 11 }, { 42, 21, 86, 11, 11 }, { 43, 21, 97, 11, 11 }, { 55, 98, 20, 11, 44 }, { 59, 10, 75, 11, 11 } }, { { 44, 23, 42, 11, 11 }, { 45, 34, 42, 22, 11 }, { 46, 45, 53, 11, 33 }, { 47, 23, 75, 22, 11 }, { 48, 12, 75, 11, 11 }, { 49, 45, 86, 11, 22 }, { 50, 45, 108, 11, 11 }, { 51, 34, 97, 11, 22 }, { 52, 12, 108, 22, 11 }, { 53, 1, 108, 11, 11 }, { 58, 100, 20, 11, 66 }, { 59, 56, 75, 55, 11 } } };

	/**
	 * Loads the texts and the cover image and starts the loader thread.
	 */
	public GameCanvas(Display display) {
		// Keeps the display, loads the text table and cover image, then starts the loader thread;
		// failures here are only printed.
		try {
			this.display = display;
			text = new TextTable();
			text.load("/res/language/taken.txt", 77, 1);
			coverImage = Image.createImage("/res/cover.png");
			
			// This thread sees state still 0 and takes the first-start branch of run: splash,
			// loadResources, intro. Its loop then ends because loopRunning is false, and paint in
			// STATE_INTRO starts the thread that drives the game.
			gameThread = new Thread(this);
			gameThread.start();
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}
	
	/**
	 * Reads menu labels, credits and command names from fixed positions in the text table, then
	 * builds the menus, forms, player, walker list and images. run calls it once after the splash,
	 * and paint and commandAction rely on everything it creates.
	 */
	public void loadResources()
	{
		try {
			// load localized UI strings
			introText = text.entries[0x45];
			// Credits take 18 consecutive entries from 0x33, menu items six from 0x01 and option
			// items two from 0x07, matching the array sizes declared with the fields.
			for (int i = 0; i < creditLines.length; i++)
				creditLines[i] = text.entries[0x33 + i];
			for (int i = 0; i < menuItems.length; i++)
				menuItems[i] = text.entries[0x01 + i];
			for (int i = 0; i < optionItems.length; i++)
				optionItems[i] = text.entries[0x07 + i];
			
			// main menu
			mainMenu = new List(text.entries[0x4C], List.IMPLICIT, menuItems, null);
			optionMenu = new List(text.entries[0x4C], List.IMPLICIT, optionItems, null);
			
			// At most five characters, the size of the nickname buffer that saveGame stores and
			// the network calls send.
			nameField = new TextField(text.entries[0x19], "magus", 5, TextField.ANY);
			okCommand = new Command(text.entries[0x46], Command.OK, 1);
			backCommand = new Command(text.entries[0x47], Command.CANCEL, 1);
			nextCommand = new Command(text.entries[0x4a], Command.OK, 1);
			exitCommand = new Command(text.entries[0x4b], Command.BACK, 1);

			// build forms
			roomForm = new Form("");
			roomForm.append(roomIdField);
			roomForm.addCommand(okCommand);
			
			nameForm = new Form("");
			nameForm.append(nameField);
			nameForm.addCommand(okCommand);
			nameForm.addCommand(backCommand);
	
			// Build main objects
			player = new BoardState();
			entities = new EntryList();
	
			// load tiles
			backgroundImage = Image.createImage("/res/background.png");
			playerImage = Image.createImage("/res/player.png");
			iconImage = Image.createImage("/res/icon.png");
			ufoImage = Image.createImage("/res/ufo.png");
			winImage = Image.createImage("/res/win.png");

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}
	
	/**
	 * load map
	 */
	public void loadMap() {
		// Reads the current level into tiles, converting each 16-bit cell into the packed form,
		// creating walkers and placing the player. If no cell matches the placement rules below,
		// the player keeps the position it had before the call.
		try {
			int index = 0;
			String path = "/res/map/" + currentLevel + ".lin";
			// Calling getResourceAsStream on String's class resolves the absolute path against the
			// application's resources.
			mapStream = new DataInputStream(path.getClass()
					.getResourceAsStream(path)); // read current level map
													// matrix

			mapRows = mapStream.readChar();
			mapColumns = mapStream.readChar();

			tiles = new int[mapColumns][mapRows]; // initialize tiles matrix
			for (int y = 0; y < mapRows; y++) {
				for (int x = 0; x < mapColumns; x++) {
					// each cell is stored as a little-endian 16 bit value
					tiles[x][y] = mapStream.readChar();
					// Example: file bytes 0x0C 0x05 read as 0x0C05 and swap to 0x050C, giving type
					// 12 and parameter 5.
					int lsb0xFF = tiles[x][y] & 0xFF;
					int msb0xFF = (tiles[x][y] & 0xFF00) >> 8;
					tiles[x][y] = (lsb0xFF << 8) | msb0xFF;

					// tile type and its parameter
					int type = (tiles[x][y] & 0x00FF);
					int parameter = (tiles[x][y] & 0xFF00) >> 8;

					// TILE_KIND_12 - TILE_KIND_15 are gateways
					if (type >= 12 && type <= 15 && parameter != 0) {
						setTileItem(x, y, 0);
						setTileTrigger(x, y, parameter);
					} else if (type >= 5 && type < 10) {
						setTileTrigger(x, y, 1);
					} else if (type == 10) {
						setTileItem(x, y, 0);
						setTileTrigger(x, y, parameter);
					} else if (parameter == 100) {
						setTileItem(x, y, 0);
						setTileOverlay(x, y, 49); // movable block overlay
					}

					// build sprite
					if (parameter == 102) {
						entities.add(new Cell(x, y, -1, ++index));
						setTileItem(x, y, index);
					} else if (parameter == 101) {
						entities.add(new Cell(x, y, 1, ++index));
						setTileItem(x, y, index);
					}

					// place the player at the gateway leading back to the previous level
					if (type >= 12 && type <= 15 && parameter == previousLevel) {
						player.gridX = x;
						player.gridY = y;
						player.setPosition(x, y);
					}
				}
			}
			mapStream.close();

			// start position on a new game
			if (currentLevel == 1 && player.slots[0] == 0) {
				player.gridX = 5;
				player.gridY = 4;
				player.setPosition(player.gridX, player.gridY);
			} else if (currentLevel == 30 && previousLevel == 59) {
				player.gridX = 2;
				player.gridY = 3;
				player.setPosition(player.gridX, player.gridY);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Init and load tiles.
	 */
	public void resetLevel() {
		// Levels 1-8 map to world 1, 9-18 to 2, 19-31 to 3, 32-43 to 4 and 44 upward to 5; for
		// example level 20 gives world 3.
		worldIndex = 1;
		if (currentLevel > 43)
			worldIndex = WORLD_COUNT;
		else if (currentLevel > 31)
			worldIndex = 4;
		else if (currentLevel > 18)
			worldIndex = 3;
		else if (currentLevel > 8)
			worldIndex = 2;

		// Cleared before loadMap so that the new level's walkers replace the old ones.
		entities.clear();

		loadMap();
		// The next paint redraws the whole visible map.
		state = STATE_MAP_DRAW;

		// Clearing the target stops a move carried over from the previous level.
		targetX = -1;
		targetY = -1;

		manualScroll = false;
		inputEnabled = true;

		hintMessage = null;
		levelPage = 1;
		// The camera starts centred on the player, and paint clamps it to the map on the next
		// frame.
		cameraX = player.pixelX - playWidth / 2;
		cameraY = player.pixelY - playHeight / 2;
	}
	
	/**
	 * when resume the app
	 */
	protected void showNotify() {
		// Runs when the canvas becomes visible again. During play it returns to the main menu if
		// that was open, and otherwise forces a full redraw and drops the walking target, because
		// the screen was covered while hidden.
		if (state == STATE_PLAY) {
			if (menuOpen) {
				display.setCurrent(mainMenu);
				mainMenu.setCommandListener(this);
				mainMenu.setSelectedIndex(0, true);
			} else {
				state = STATE_MAP_DRAW;
				targetX = -1;
				targetY = -1;
			}
		} else if (state == 0 && loadingScreen != null) {
			// startApp can show this canvas after the loader thread has shown the splash.
			display.setCurrent(loadingScreen);
		} else if (state == STATE_ENDING) {
			
		}
	}

	public void paint(Graphics g) {
		// playLeftPx and playTopPx are the camera's pixel origin, and right and bottom are
		// exclusive tile bounds; only STATE_MAP_DRAW uses them.
		int playLeftPx = 0, playTopPx = 0, right = 0, bottom = 0;
		if (state == STATE_MAP_DRAW || state == STATE_PLAY || state == STATE_WIN_WALK) {
			// follow the player unless the camera is scrolled by hand
			if (!manualScroll) {
				// Once the player passes within two tiles of the right edge (pixelX > cameraX +
				// 104), the camera jumps so the player sits 12 pixels from the left. For example
				// pixelX 120 with cameraX 0 gives cameraX 108. Every jump sets STATE_MAP_DRAW so
				// the whole view is redrawn.
				if (player.pixelX > cameraX + playWidth - 2 * 12
						&& player.gridX < mapColumns - 1) {
					cameraX = player.pixelX - 12;
					state = STATE_MAP_DRAW;
				} else if (player.pixelX < cameraX + 12
						&& player.gridX > 0) {
					// Near the left edge the camera jumps the other way, leaving the player 104
					// pixels from the left edge of the view: cameraX = pixelX + 24 - 128.
					cameraX = player.pixelX + 2 * 12 - playWidth;
					state = STATE_MAP_DRAW;
				}

				if (player.pixelY > cameraY + playHeight - 2 * 12
						&& player.gridY < mapRows - 1) {
					cameraY = player.pixelY - 12;
					state = STATE_MAP_DRAW;
				} else if (player.pixelY < cameraY + 12) {
					cameraY = player.pixelY + 2 * 12 - playHeight;
					state = STATE_MAP_DRAW;
				}
			} else
				state = STATE_MAP_DRAW;

			// the camera must stay inside the current map
			if (cameraX < 0)
				cameraX = 0;
			else if (cameraX > (mapColumns * 12 - playWidth))
				cameraX = (mapColumns * 12 - playWidth);
			// Example: a map 20 columns wide allows cameraX from 0 up to 240 - 128 = 112.
			if (cameraY < 0)
				cameraY = 0;
			else if (cameraY > (mapRows * 12 - playHeight))
				cameraY = (mapRows * 12 - playHeight);

			playLeftPx = cameraX;
			playTopPx = cameraY;
			// With cameraX 30, columns 2 through 13 are drawn: 30 / 12 = 2, and (30 + 128) / 12 +
			// 1 = 14 is exclusive; the +1 covers a partly visible last tile.
			right = (cameraX + playWidth) / 12 + 1;
			bottom = (cameraY + playHeight) / 12 + 1;
		}

		switch (state) {
		case STATE_BLANK:
			// blank screen
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			break;
		case STATE_TITLE:
			// game cover
			frameCount++;
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawImage(coverImage, screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			
			if (frameCount % 8 < 4)
				g.drawString(text.entries[0x17], screenWidth / 2, 100,
						Graphics.TOP | Graphics.HCENTER);
			break;
			
		case STATE_MENU_DRAW:
			// The world map is drawn once and the state moves to STATE_FLAG_SELECT, so nothing
			// redraws it until a key sets STATE_MENU_DRAW again.
			drawLevelSelect(g);
			state = STATE_FLAG_SELECT;
			break;
		case STATE_PLAY:
			// Order of a play frame: check for death, erase walkers by redrawing their background
			// tiles, advance the player and erase around it, draw the player, then draw and
			// advance the walkers and draw the HUD, so walkers are drawn over the player.
			updateFallState();
			for (ListNode node = entities.head; node != null; node = node.next)
				drawEntityIfVisible(g, node.entry);
			updatePlayer(g);
			drawPlayer(g);
			for (ListNode node = entities.head; node != null; node = node.next)
				drawEntity(g, node.entry);
			drawHud(g);
			
			if (hintMessage != null && messageTimer < 0) {
				g.setColor(0xffffff);
				g.drawString(hintMessage, 0, hudHeight + playHeight,
						Graphics.TOP | Graphics.LEFT);
			}
			// progress bar while the timer runs
			messageTimer--;
			// The bar fills as the timer falls: at 19 it is 2 pixels wide and at 0 it is 40, the
			// full width of the white frame.
			if (messageTimer >= 0) {
				g.setColor(0xffffff);
				g.fillRect(40, 115, 40, 6);
				g.setColor(0, 255, 0);
				g.fillRect(40, 115, 2 * (20 - messageTimer), 6);
			}
			break;
		case STATE_PAUSE: // paused game
			drawPauseScreen(g);
			break;
		case STATE_MAP_DRAW:
			// redraw all visible tiles
			for (int y = playTopPx / 12; y < bottom && y < mapRows; y++) {
				for (int x = playLeftPx / 12; x < right && x < mapColumns; x++)
					drawTile(g, x, y, false);
			}

			// If level 59 is not yet marked finished, the walk-out scene starts instead of play.
			if (currentLevel == 59 && player.slots[58] == 0) {
				drawHud(g);
				state = STATE_WIN_WALK;
				break;
			}
			// Level 13 starts the UFO scene and saves slot 2, which copies the play time into the
			// score.
			if (currentLevel == 13) {
				state = STATE_UFO;
				saveGame(2);
				break;
			}
			updateFallState();
			// A dead player skips player and walker drawing here and goes straight to play, where
			// the death frames run.
			if (player.phase == 6) {
				manualScroll = false;
				state = STATE_PLAY;
				break;
			}
			drawPlayer(g);
			for (ListNode node = entities.head; node != null; node = node.next)
				drawEntity(g, node.entry);
			drawHud(g);
			state = STATE_PLAY;
			break;
		case STATE_WIN_WALK:
			// Win walk: the player moves 4 pixels per frame toward column 14 from either side, and
			// when timer reaches 3 the grid column follows.
			player.timer++;
			player.phase = 7;
			if (player.gridX >= 14)
				player.pixelX -= 4;
			else
				player.pixelX += 4;
			drawPlayer(g); // draw the player

			if (player.timer == 3) {
				player.setPhase(7);
				if (player.gridX >= 14)
					player.gridX--;
				else
					player.gridX++;
			}
			// At column 14, level 59 is marked finished and play continues on level 30. The fixed
			// cell 7,5 replaces the one loadMap chose, and the pixel position is set directly from
			// it.
			if (player.gridX == 14) {
				// finished, continue on level 30
				player.slots[currentLevel - 1] = 1;
				previousLevel = currentLevel;
				currentLevel = 30;
				resetLevel();
				player.gridX = 7;
				player.gridY = 5;
				player.pixelX = player.gridX * TILE_SIZE;
				player.pixelY = player.gridY * TILE_SIZE;
				state = STATE_MAP_DRAW;
				repaint();
				serviceRepaints();

				// Same text as the up and down keys show when the counter is under 20.
				if (player.counter < 20)
					hintMessage = text.entries[0x12];
			}
			drawHud(g);
			break;
		case STATE_UFO:
			g.setColor(0x000000);
			// Only the top and bottom bars are blanked, so the map drawn earlier stays in the
			// playfield behind the UFO.
			g.fillRect(0, 0, playWidth, hudHeight);
			g.fillRect(0, playHeight + hudHeight, playWidth, hudHeight);
			player.timer++;
			// First part: the player walks right 3 pixels per frame and gains a column every 4
			// frames (12 pixels). Reaching column 7 sets timer to 100, which ends this part, and
			// reuses pixelX and pixelY as the UFO's screen position, starting at 0,15.
			if (player.timer < 100) {
				// the player walks into the UFO
				g.drawImage(ufoImage, 84 - cameraX, 36 - cameraY + hudHeight,
						Graphics.TOP | Graphics.LEFT);
				player.phase = 8;
				player.pixelX += 3;
				drawPlayer(g); // draw the player
				if (player.timer % 4 == 0)
					player.gridX++;
				if (player.gridX == 7) {
					player.setPhase(6);
					player.timer = 100;
					player.pixelX = 0;
					player.pixelY = 15;
				}
				break;
			}
			// the UFO flies away over the stats screen
			drawStatsScreen(g);
			player.pixelX += 8;
			g.drawImage(ufoImage, player.pixelX, player.pixelY,
					Graphics.TOP | Graphics.LEFT);
			if (player.pixelX > playWidth) {
				player.timer = 0;
				state = STATE_ENDING;
			}
			break;
		case STATE_LOADING:
			restartGame();
			break;
		case STATE_ENDING: // game end
			// Light 0 at level 100 keeps the backlight on while the ending plays without input.
			DeviceControl.setLights(0, 100);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			player.timer++;
			g.setColor(0xffffff);
			// Ending timeline in frames: 1-20 and 21-40 show two text pages beside the image,
			// 41-120 slide the image left under three more pages, and after 120 the final message
			// stays on screen.
			if (player.timer <= 40) {
				g.drawImage(winImage, 0, screenHeight / 2, Graphics.BOTTOM
						| Graphics.LEFT);
				if (player.timer <= 20) {
					g.drawString(text.entries[0x22], 0, screenHeight / 2,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(text.entries[0x23], 0, screenHeight / 2 + 15,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(text.entries[0x24], 0, screenHeight / 2 + 30,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(text.entries[0x25], 0, screenHeight / 2 + 45,
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(text.entries[0x26], 0, screenHeight / 2,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(text.entries[0x27], 0, screenHeight / 2 + 15,
							Graphics.TOP | Graphics.LEFT);
				}
			} else if (player.timer <= 120) {
				// The image slides one pixel per frame, up to 72 pixels: at timer 100 it is
				// shifted min(60, 72) = 60.
				g.drawImage(winImage, 0 - min(player.timer - 40, 72),
						screenHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
				if (player.timer <= 60) {
					g.drawString(text.entries[0x28], 0, screenHeight / 2,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(text.entries[0x29], 0, screenHeight / 2 + 15,
							Graphics.TOP | Graphics.LEFT);
				} else if (player.timer <= 80) {
					g.drawString(text.entries[0x2a], 0, screenHeight / 2,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(text.entries[0x2b], 0, screenHeight / 2 + 15,
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(text.entries[0x2c], 0, screenHeight / 2,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(text.entries[0x2d], 0, screenHeight / 2 + 15,
							Graphics.TOP | Graphics.LEFT);
					g.drawString(text.entries[0x2e], 0, screenHeight / 2 + 30,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Phase 6 with a timer above 10 lets keyPressed return to the menu on key 5.
				player.phase = 6;
				hintMessage = null;
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString(text.entries[0x15], screenWidth / 2,
						screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case STATE_INTRO:
			frameCount++;
			// The first intro frame starts the game-loop thread, whose next repaint moves the
			// state to STATE_TITLE.
			if (frameCount == 1) {
				animating = true;
				menuOpen = false;
				loopRunning = true;
				gameThread = null;
				gameThread = new Thread(this);
				gameThread.start();
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
			} else if (frameCount > 1) {
				frameCount = 0;
				state = STATE_TITLE;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Restart the game
	 */
	public void restartGame() {
		// Builds a fresh player and walker list, loads level 1 with previousLevel 0, and starts a
		// new loop thread.
		player = null;
		entities = null;
		player = new BoardState();
		entities = new EntryList();
		previousLevel = 0;
		currentLevel = 1;
		// resetLevel needs the new player and entities in place, because loadMap writes into both.
		resetLevel();
		keyDown = false;
		manualScroll = false;
		state = STATE_MAP_DRAW;
		display.setCurrent(this);
		repaint();
		serviceRepaints();
		// Play time counts from the start of this game.
		startTime = new Date();
		animating = true;
		menuOpen = false;
		loopRunning = true;
		gameThread = null;
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void commandAction(Command com, Displayable disp) {
		try {
			// Any EXIT-type command closes the application before the displayable is examined.
			if (com.getCommandType() == Command.EXIT) {
				MEMIDlet.exitApp();
			}
			if (disp == mainMenu) {
				switch (mainMenu.getSelectedIndex()) {
				case 0: // new game, shows the intro text first
					// STATE_LOADING makes the next paint of this canvas call restartGame, so the
					// game starts when this canvas is shown again.
					state = STATE_LOADING;
					// The intro text is split at each '|', so the array needs one more slot than
					// the number of separators.
					String introLines[] = new String[countOccurrences(
							introText, "|") + 1];
					splitString(introText, '|', introLines);
					CreditsCanvas.lines = introLines;
					display.setCurrent(new CreditsCanvas(display, this, 1));
					break;
				case 1: // load slot 1
					if (loadGame(0x01)) {
						// loadMap moves the player to the gateway from previousLevel, or to the
						// new-game start cell on level 1, so the saved cell is set again after it.
						int column = player.gridX, row = player.gridY;
						player.setPosition(player.gridX, player.gridY);
						resetLevel();
						player.setPosition(column, row);
						keyDown = false;
						manualScroll = false;
						animating = true;
						menuOpen = false;
						state = STATE_MAP_DRAW;
						display.setCurrent(this);
						repaint();
						serviceRepaints();
						// Play time for saveGame is counted again from this moment.
						startTime = new Date();
						loopRunning = true;
						gameThread = new Thread(this);
						gameThread.start();
					} else {
						// A missing or empty save shows a form with text 0x1c, and its OK returns
						// to the main menu.
						if (infoForm != null)
							infoForm = null;
						infoForm = new Form(text.entries[0x1c]);
						infoForm.addCommand(okCommand);
						infoForm.append(text.entries[0x1C]);
						infoForm.setCommandListener(this);
						display.setCurrent(infoForm);
					}
					break;
				case 2: // top 3
					try {
						// Reads the nickname into BoardState.byteBuffer and the score into player.
						// If no buffer exists afterwards, building the String throws
						// NullPointerException, which is handled below with the same notice as a
						// missing save.
						loadGame(0x02); // load the saved nickname and score
						String nickName = new String(BoardState.byteBuffer).trim();
						if (scoreForm != null)
							scoreForm = null;
						scoreForm = new Form(text.entries[0x03]);
						scoreForm.addCommand(nextCommand);
						scoreForm.addCommand(exitCommand);
						scoreForm.append(text.entries[0x0d] + player.score
								+ text.entries[0x1a]);
						// An empty trimmed nickname opens the name form first; otherwise the score
						// form opens only when the saved score is above zero.
						if (nickName.length() <= 0) { // register
							nameForm.setTitle("");
							display.setCurrent(nameForm);
							nameForm.setCommandListener(this);
						} else if (player.score > 0) { // ranking
							scoreForm.setCommandListener(this);
							display.setCurrent(scoreForm);
						}
					} catch (NullPointerException ex) {
						if (infoForm != null)
							infoForm = null;
						infoForm = new Form(text.entries[0x1c]);
						infoForm.addCommand(okCommand);
						infoForm.append(text.entries[0x1c]);
						infoForm.setCommandListener(this);
						display.setCurrent(infoForm);
					}
					break;
				case 3:
					if (infoForm != null)
						infoForm = null;
					infoForm = new Form(menuItems[3]);
					infoForm.addCommand(okCommand);
					infoForm.append(text.entries[0x0].replace('|', '\n'));
					infoForm.setCommandListener(this);
					display.setCurrent(infoForm);
					break;
				case 4:
					if (infoForm != null)
						infoForm = null;
					infoForm = new Form(menuItems[4]);
					infoForm.addCommand(okCommand);
					infoForm.append(text.entries[0x32].replace('|', '\n'));
					infoForm.setCommandListener(this);
					display.setCurrent(infoForm);
					break;
				case 5:
					// Stops and hides the game loop before the display goes to the credits.
					loopRunning = false;
					menuOpen = true;
					animating = false;
					SplashCanvas.sleepMs(100);
					CreditsCanvas.lines = creditLines;
					display.setCurrent(new CreditsCanvas(display, this, 0));
					break;
				default:
					break;
				}
			} else if (disp == optionMenu) {
				// Any choice on the option menu leads straight back to the main menu with its
				// first entry selected.
				switch (mainMenu.getSelectedIndex()) {
				}

				// back to main menu
				display.setCurrent(mainMenu);
				mainMenu.setCommandListener(this);
				mainMenu.setSelectedIndex(0, true);
			} else if (disp == infoForm) {
				if (com.getCommandType() == Command.OK) { // back to main menu
					display.setCurrent(mainMenu);
					mainMenu.setCommandListener(this);
				}
			} else if (disp == roomForm) {
				// OK on the room form starts a new game.
				if (com.getCommandType() == Command.OK) {
					restartGame();
				}
			} else if (disp == nameForm) {
				if (com.getCommandType() == Command.OK) { // continue registry
					try {
						// The nickname is copied into a new five-byte buffer: longer input is cut
						// to five bytes, and shorter input leaves zero bytes that trim removes
						// later.
						String input = nameField.getString();
						int len = input.length();

						BoardState.byteBuffer = new byte[5];
						for (int i = 0; i < len && i < 5; i++) {
							BoardState.byteBuffer[i] = input.getBytes()[i];
						}

						// register nickname
						if (registerNickname() == 0) { // fail
							nameForm.setTitle(text.entries[0x0A]);
							display.setCurrent(nameForm);
							nameForm.setCommandListener(this);
						} else { // continue
							display.setCurrent(scoreForm);
							scoreForm.setCommandListener(this);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (com.getCommandType() == Command.CANCEL) { // back to menu
					display.setCurrent(mainMenu);
					mainMenu.setCommandListener(this);
				}
			} else if (disp == scoreForm) { // show updated ranking
				if (com.getCommandType() == Command.OK) {
					// Slot 2 is saved first so the stored score matches the one sent: the score
					// the form shows, with no time added.
					player.playTime = player.score;
					startTime = new Date();
					saveGame(0x02);
					// The response is split at ':' into highScores. Index 1 follows label 0x14,
					// and indices 2/3, 4/5 and 6/7 form the three ranking lines as score then
					// name, displayed name first.
					splitString(fetchScores(), ':', highScores);
					String update = "1." + highScores[3] + ": " + highScores[2] + "\n2."
							+ highScores[5] + ": " + highScores[4] + "\n3." + highScores[7]
							+ ": " + highScores[6] + "\n" + text.entries[0x14]
							+ ":" + highScores[1];
					if (infoForm != null)
						infoForm = null;
					infoForm = new Form(text.entries[0x03]);
					infoForm.addCommand(okCommand);
					infoForm.append(update);
					infoForm.setCommandListener(this);
					display.setCurrent(infoForm);
				} else { // back to main menu
					display.setCurrent(mainMenu);
					mainMenu.setCommandListener(this);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void keyPressed(int keyCode) {
		// keyDown and lastKeyCode are recorded in every state so the loop thread can repeat a held
		// move.
		keyDown = true; // set key status
		lastKeyCode = keyCode;
		switch (state) {
		// Any key on the cover stops the loop and opens the main menu.
		case STATE_TITLE:
			loopRunning = false;
			gameThread = null;
			display.setCurrent(mainMenu);
			mainMenu.setCommandListener(this);
			break;
		case STATE_PLAY:
			// back to the menu once the death animation has played
			if (player.phase == 6 && player.timer > 0x0A) {
				menuOpen = true;
				animating = false;
				loopRunning = false;
				display.setCurrent(mainMenu);
				mainMenu.setCommandListener(this);
				mainMenu.setSelectedIndex(0, true);
			}
			switch (keyCode) {
			// Either soft key pauses the game.
			case KEY_SOFT_RIGHT:
			case KEY_SOFT_LEFT:
				state = STATE_PAUSE;
				break;
			// for camera scrolling
			case KEY_NUM2:
			case KEY_NUM4:
			case KEY_NUM6:
			case KEY_NUM8:
				handleKeyMove(keyCode);
				break;
			// Key 5 opens the world map at the current world once any world flag has been
			// collected; otherwise text 0x13 is shown.
			case KEY_NUM5:
				if (player.flags > 0) {
					levelPage = worldIndex;
					state = STATE_MENU_DRAW;
					break;
				}
				hintMessage = text.entries[0x13];
				break;
			default:
				// arrow keys
				switch (keyCode) {
				// Raw codes -3 and -4 are sideways moves; handleKeyMove maps them through
				// getGameAction.
				case -4:
				case -3:
					hintMessage = null;
					handleKeyMove(keyCode);
					break;
				case -2:
					// Down while standing (phase 4): a ready item is put away. Otherwise, unless
					// the cell below is a ladder (type 4), the tile above decides: type 16 tries
					// item 8, and in other cases items 6 and 7 become ready and start draining the
					// counter.
					if (!manualScroll && player.phase == 4) {
						if (player.ready) {
							player.ready = false;
						} else if (getTile(player.gridX,
								player.gridY + 1) != 4) {
							if (getTile(player.gridX, player.gridY - 1) == 16) {
								player.setPhase(0);
								// Using item 8 costs 20 counter points and one use, and the tile
								// above becomes type 41.
								if (player.total == 8 && player.uses > 0
										&& player.counter >= 20) {
									player.uses--;
									player.counter -= 20;
									player.setPhase(0);
									setTileType(player.gridX,
											player.gridY - 1, 41);
									messageTimer = 20;
								} else if (player.counter < 20) {
									hintMessage = text.entries[0x12];
								} else if (player.uses <= 0) {
									hintMessage = text.entries[0x14];
								} else {
									hintMessage = text.entries[0x0a];
								}
							} else if (player.total == 6 || player.total == 7)
								player.ready = true;
						}
					}
					handleKeyMove(keyCode);
					break;
				case -1:
					// Up while standing runs the first matching interaction: tile type 5 above,
					// types 6-8 above, or the cell's own type 9, 10, 11, or a gateway 12-15
					// without type 16 above. A gateway opens only when no bar is running and
					// getMaxScore() is at least type - 12: type 12 needs 0 and type 15 needs 3;
					// otherwise text 9 is shown.
					if (!manualScroll && player.phase == 4) {
						if (player.ready)
							player.ready = false;
						else if (getTile(player.gridX,
								player.gridY - 1) == 5) {
							player.setPhase(0);
							if (getTileTrigger(player.gridX,
									player.gridY - 1) != 0) {
								// A type 5 tile above whose trigger is still set pays 5 +
								// randomInt(10), that is 5 to 14 points, and clears the trigger so
								// it pays only once.
								player.counter += 5 + randomInt(10);
								setTileTrigger(player.gridX,
										player.gridY - 1, 0);
								hintMessage = text.entries[0x11];
							}
						} else if (getTile(player.gridX,
								player.gridY - 1) >= 6
								&& getTile(player.gridX,
										player.gridY - 1) <= 8) {
							player.setPhase(0);
							// Types 6, 7 and 8 above select that item and show text 11, 12 or 13;
							// item 8 comes with 5 uses.
							hintMessage = text.entries[11
									+ getTile(player.gridX,
											player.gridY - 1) - 6];
							player.total = getTile(player.gridX,
									player.gridY - 1);
							if (player.total == 8)
								player.uses = 5;
						} else if (getTile(player.gridX,
								player.gridY) == 9) {
							// Type 9 underfoot sets this world's flag once, which enables its page
							// on the world map.
							player.setPhase(0);
							if (getTileTrigger(player.gridX,
									player.gridY) != 0) {
								player.setFlag(worldIndex);
								setTileTrigger(player.gridX,
										player.gridY, 0);
								hintMessage = text.entries[0x0e];
								messageTimer = 20;
							}
						} else if (getTile(player.gridX,
								player.gridY) == 10) {
							// Type 10 underfoot records progress from its trigger: 103 gives 1 and
							// 105 gives 3.
							player.setPhase(0);
							int trigger = getTileTrigger(player.gridX,
									player.gridY);
							if (trigger != 0) {
								player.recordMax(trigger - 103 + 1);
								setTileTrigger(player.gridX,
										player.gridY, 0);
								hintMessage = text.entries[0x10];
							}
						} else if (getTile(player.gridX,
								player.gridY) == 11) { // save point
							// A save point writes slot 1 and starts the progress bar.
							player.setPhase(0);
							hintMessage = text.entries[0x0f];
							saveGame(0x01);
							messageTimer = 20;
						} else if (getTile(player.gridX,
								player.gridY) >= 12
								&& getTile(player.gridX,
										player.gridY) <= 15
								&& getTile(player.gridX,
										player.gridY - 1) != 16) {
							// enter the gateway
							if (messageTimer < 0
									&& player.getMaxScore() >= getTile(
											player.gridX,
											player.gridY) - 13 + 1)
								advanceLevel();
							else if (messageTimer < 0)
								hintMessage = text.entries[9];
						}
					}
					// The key still goes to handleKeyMove, so up also sets a target one cell
					// above.
					handleKeyMove(keyCode);
					break;
				default:
					break;
				}
				break;
			}
			break;
		case STATE_PAUSE:
			// While paused, the right soft key resumes with a full redraw and the left soft key
			// leaves to the main menu.
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				state = STATE_MAP_DRAW;
				break;
			case KEY_SOFT_LEFT:
				menuOpen = true;
				animating = false;
				loopRunning = false;
				display.setCurrent(mainMenu);
				mainMenu.setCommandListener(this);
				mainMenu.setSelectedIndex(0, true);
				break;
			default:
				break;
			}
			break;
		case STATE_LEVEL_CLEAR:
			// Only key 5 or the right soft key continue: on level 19 they return to the menu, and
			// on other levels the level is reloaded.
			if (keyCode != KEY_NUM5 && keyCode != KEY_SOFT_RIGHT)
				break;
			if (currentLevel == 19) { // back to menu
				loopRunning = false;
				menuOpen = false;
				display.setCurrent(mainMenu);
				mainMenu.setCommandListener(this);
				break;
			}
			resetLevel();
			state = STATE_MAP_DRAW;
			repaint();
			serviceRepaints();
			animating = true;
			menuOpen = false;
			break;
		case STATE_FLAG_SELECT:
			switch (keyCode) {
			// Right and left page through the five worlds with wrap-around, so pressing right on
			// page 5 shows page 1.
			case -4:
				levelPage++;
				state = STATE_MENU_DRAW;
				if (levelPage > WORLD_COUNT)
					levelPage = 1;
				repaint();
				serviceRepaints();
				break;
			case -3:
				levelPage--;
				if (levelPage < 1)
					levelPage = WORLD_COUNT;
				state = STATE_MENU_DRAW;
				repaint();
				serviceRepaints();
				break;
			default:
				// Key 5 closes the map with a full redraw of the level and resets levelPage to 1.
				if (keyCode == KEY_NUM5) {
					levelPage = 1;
					state = STATE_MAP_DRAW;
				}
				break;
			}
			break;
		case STATE_ENDING:
			// Only key 5 after the final message (phase 6, timer above 10) returns to the menu.
			if (player.phase == 6 && player.timer > 0x0A
					&& (keyCode == KEY_NUM5 || state == STATE_FLAG_SELECT)) {
				menuOpen = true;
				animating = false;
				loopRunning = false;
				display.setCurrent(mainMenu);
				mainMenu.setCommandListener(this);
				mainMenu.setSelectedIndex(0, true);
			}
			break;
		case STATE_INTRO: // skip to the cover screen
			// Any key skips the intro straight to the cover.
			frameCount = 0;
			state = STATE_TITLE;
			repaint();
			serviceRepaints();
			break;
		default:
			break;
		}
	}

	public void keyReleased(int keyCode) {
		// Releases stop movement only during play. Number keys end scroll repetition and enable
		// input again, and arrow game actions clear the walking target, each only while keyDown is
		// still set.
		int keyState = getGameAction(keyCode);

		if (state == STATE_PLAY) {
			switch (keyCode) {
			case KEY_NUM2:
			case KEY_NUM4:
			case KEY_NUM6:
			case KEY_NUM8:
				if (keyDown)
				{
					// stop scrolling
					targetX = -1;
					targetY = -1;
					keyDown = false;
					inputEnabled = true;
				}
				break;
			default:
				break;
			}
			switch (keyState) {
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
				if (keyDown)
				{
					// stop navigation
					targetX = -1;
					targetY = -1;
					keyDown = false;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Game Loop
	 */
	public void run() {
		try {
			// show loading screen on the first start
			if (state == 0) {
				try {
					loadingScreen = new SplashCanvas();
					DeviceControl.setLights(0, 100); // keep backlight on
					display.setCurrent(loadingScreen);
					// run is called directly, so this thread waits for the splash to finish before
					// loading resources.
					loadingScreen.run();
					loadingScreen = null;
					state = STATE_BLANK;
					display.setCurrent(this);

					// read data
					loadResources();
					// A one-second pause on the blank screen before the intro.
					SplashCanvas.sleepMs(1000);
					frameCount = 0;
					state = STATE_INTRO;
					repaint();
					serviceRepaints();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Each pass repaints and then sleeps 100 ms; serviceRepaints makes paint finish before
			// the sleep.
			while (loopRunning) {
				if (animating && !menuOpen) {
					// In manual scroll mode, a held number key scrolls the camera again on every
					// pass.
					if (keyDown && manualScroll)
						handleKeyMove(lastKeyCode);
					repaint(); // trigger repaint
					serviceRepaints();
					SplashCanvas.sleepMs(100);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int randomInt(int limit) {
		// Folds the sign of nextInt and takes the remainder, so randomInt(10) gives 0 to 9 once
		// the sign is folded.
		int value = random.nextInt();
		if (value < 0)
			value = -value;
		return value % limit;
	}

	public int min(int a, int b) {
		return (a > b) ? b : a;
	}
	
	public void handleKeyMove(int keyCode) {
		int keyCodeState = getGameAction(keyCode);
		// Moves happen only while input is enabled and the player is not falling (phase 5).
		if (inputEnabled && player.phase != 5) {
			// camera movement
			switch (keyCode) {
			// Number keys scroll the camera 4 pixels and switch to manual scrolling, which stops
			// the camera from following the player.
			case KEY_NUM2:
				cameraY -= 4;
				if (!manualScroll)
					manualScroll = true;
				break;
			case KEY_NUM8:
				cameraY += 4;
				if (!manualScroll)
					manualScroll = true;
				break;
			case KEY_NUM4:
				cameraX -= 4;
				if (!manualScroll)
					manualScroll = true;
				break;
			case KEY_NUM6:
				cameraX += 4;
				if (!manualScroll)
					manualScroll = true;
				break;
			default:
				// Arrow game actions set a target one cell away on a single axis and hand the
				// camera back to following the player.
				switch (keyCodeState) {
				case UP:
					targetY = player.gridY - 1;
					targetX = player.gridX;
					if (manualScroll)
						manualScroll = false;
					break;
				case DOWN:
					targetY = player.gridY + 1;
					targetX = player.gridX;
					if (manualScroll)
						manualScroll = false;
					break;
				case LEFT:
					targetY = player.gridY;
					targetX = player.gridX - 1;
					if (manualScroll)
						manualScroll = false;
					break;
				case RIGHT:
					targetY = player.gridY;
					targetX = player.gridX + 1;
					if (manualScroll)
						manualScroll = false;
					break;
				default:
					break;
				}
				break;
			}
		}
	}

	// draws one map cell; stretch skips the movable block overlay
	public void drawTile(Graphics g, int x, int y, boolean stretch) {
		// Cells outside the map are skipped, so callers can redraw neighbours at the map edges
		// without checking bounds; the clip is reset in either case.
		if (x >= 0 && x < mapColumns && y >= 0 && y < mapRows) {
			int xScreen = x * 12 - cameraX;
			int yScreen = y * 12 - cameraY + hudHeight;
			int up = getTile(x, y);
			int down = getTileOverlay(x, y);
			// The clip limits the shifted sheet to this one 12x12 cell.
			g.setClip(xScreen, yScreen, 12, 12);
			// Example: type 23 draws the sheet shifted 36 pixels left and 24 up, which shows
			// column 3, row 2.
			g.drawImage(backgroundImage, xScreen - up % 10 * 12, yScreen - up / 10
					* 12, Graphics.TOP | Graphics.LEFT);
			// stretch true skips the block overlay; the push animation uses this while drawPlayer
			// draws the moving block.
			if (!stretch && down == 49) { // movable block overlay
				g.drawImage(backgroundImage, xScreen - down % 10 * 12, yScreen
						- down / 10 * 12, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	public void drawPlayer(Graphics g) {
		int xScreen = player.pixelX - cameraX;
		// The player sprite is one tile wide and two tiles high, so its top is drawn one tile
		// above the grid cell's pixel row.
		int yScreen = player.pixelY - cameraY - 12 + hudHeight;
		// The two cells under the sprite are redrawn first to erase the previous frame.
		drawTile(g, player.gridX, player.gridY - 1, false);
		drawTile(g, player.gridX, player.gridY, false);
		// Each phase selects a 12x24 cell of the player sheet by shifting the image under a clip:
		// 0 action pose, 1 vertical move, 2 pushing, 3 and 8 walking, 4 standing (ladder pose on
		// two ladder tiles), 5 falling, 6 dying, 7 win walk.
		switch (player.phase) {
		case 0:
			g.setClip(xScreen, yScreen, 12, 24);
			g.drawImage(playerImage, xScreen - 48 - player.timer / 2 % 2 * 12,
					yScreen - 48, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			g.setClip(xScreen, yScreen, 12, 24);
			g.drawImage(playerImage, xScreen - player.timer / 2 % 2 * 12,
					yScreen - 72, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			// the pushed block
			g.setClip(xScreen + player.directionX * 12, yScreen + 12, 12, 12);
			g.drawImage(backgroundImage, xScreen + player.directionX * 12 - 108,
					yScreen + 12 - 48, Graphics.TOP | Graphics.LEFT);
			g.setClip(xScreen, yScreen, 12, 24);
			g.drawImage(playerImage, xScreen - player.timer % 6 * 12, yScreen
					- 2 * (player.directionX < 0 ? 0 : 1) * 12, Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
		case 8:
			// With item 7 ready, a one-tile sprite from sheet row 8 is drawn in the lower cell
			// only, after the upper cell is redrawn, so the player appears one tile high.
			if (player.ready && player.total == 7) {
				drawTile(g, player.gridX, player.gridY - 1, false);
				g.setClip(xScreen, yScreen + 12, 12, 12);
				g.drawImage(playerImage, xScreen - (player.directionX > 0 ? 0 : 1) * 2 * 12
						- player.timer % 2 * 12, yScreen + 12 - 96,
						Graphics.TOP | Graphics.LEFT);
				break;
			}
			if (player.ready && player.total == 6) {
				g.setClip(xScreen, yScreen, 12, 24);
				g.drawImage(playerImage, xScreen - (player.directionX < 0 ? 0 : 1) * 12,
						yScreen - 48, Graphics.TOP | Graphics.LEFT);
				break;
			}
			g.setClip(xScreen, yScreen, 12, 24);
			g.drawImage(playerImage, xScreen - player.timer % 6 * 12, yScreen
					- 2 * (player.directionX < 0 ? 0 : 1) * 12, Graphics.TOP | Graphics.LEFT);
			break;
		case 4:
			// on a ladder
			if (getTile(player.gridX, player.gridY) == 4
					&& getTile(player.gridX, player.gridY + 1) == 4
					&& (!player.ready || player.total != 7)) {
				g.setClip(xScreen, yScreen, 12, 24);
				g.drawImage(playerImage, xScreen - 12, yScreen - 72, Graphics.TOP
						| Graphics.LEFT);
				break;
			}
			if (player.ready && player.total == 7) {
				drawTile(g, player.gridX, player.gridY - 1, false);
				g.setClip(xScreen, yScreen + 12, 12, 12);
				g.drawImage(playerImage, xScreen - (player.directionX > 0 ? 0 : 1) * 2 * 12,
						yScreen + 12 - 96, Graphics.TOP | Graphics.LEFT);
				break;
			}
			g.setClip(xScreen, yScreen, 12, 24);
			g.drawImage(playerImage, xScreen - (player.directionX < 0 ? 0 : 1) * 12,
					yScreen - 48, Graphics.TOP | Graphics.LEFT);
			break;
		case 5:
			if (player.ready && player.total == 7) {
				drawTile(g, player.gridX, player.gridY - 1, false);
				g.setClip(xScreen, yScreen + 12, 12, 12);
				g.drawImage(playerImage, xScreen - (player.directionX > 0 ? 0 : 1) * 2 * 12,
						yScreen + 12 - 96, Graphics.TOP | Graphics.LEFT);
				break;
			}
			g.setClip(xScreen, yScreen, 12, 24);
			g.drawImage(playerImage, xScreen - 24 - (player.directionX < 0 ? 0 : 1) * 12,
					yScreen - 48, Graphics.TOP | Graphics.LEFT);
			break;
		case 6:
			// dying: blink, then show the message
			drawTile(g, player.gridX, player.gridY - 2, false);
			drawTile(g, player.gridX - 1, player.gridY, false);
			drawTile(g, player.gridX - 1, player.gridY - 1, false);
			drawTile(g, player.gridX + 1, player.gridY, false);
			drawTile(g, player.gridX + 1, player.gridY - 1, false);

			// While timer is at most 10 the sprite alternates between two poses on even and odd
			// frames; after that the death text takes its place in the bottom bar.
			if (player.timer <= 0x0A) {
				g.setClip(xScreen, yScreen, 12, 24);
				if (player.timer % 2 == 0) {
					g.drawImage(playerImage, xScreen, yScreen - 2
							* (player.directionX < 0 ? 0 : 1) * 12, Graphics.TOP | Graphics.LEFT);
					break;
				}
				g.drawImage(playerImage, xScreen - 24
						- (player.directionX < 0 ? 0 : 1) * 12, yScreen - 72,
						Graphics.TOP | Graphics.LEFT);
				break;
			}
			hintMessage = text.entries[0x15];
			break;
		case 7:
			// The 3x3 block of cells around the player is redrawn, then the player and one row-8
			// sprite on each side, animated by timer parity.
			for (int dx = -1; dx < 2; dx++) {
				for (int dy = -1; dy < 2; dy++) {
					drawTile(g, player.gridX + dx, player.gridY + dy, false);
				}
			}
			g.setClip(xScreen, yScreen, 12, 24);
			g.drawImage(playerImage, xScreen, yScreen - 48, Graphics.TOP | Graphics.LEFT);
			g.setClip(xScreen + 12, yScreen + 12, 12, 12);
			g.drawImage(playerImage, xScreen + 12 - 24 - player.timer % 2 * 12,
					yScreen + 12 - 96, Graphics.TOP | Graphics.LEFT);
			g.setClip(xScreen - 12, yScreen + 12, 12, 12);
			g.drawImage(playerImage, xScreen - 12 - 24 - player.timer % 2 * 12,
					yScreen + 12 - 96, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draw level button
	 */
	public void drawLevelSelect(Graphics g) {
		g.setColor(12, 34, 52);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		// The page title is text entry 29 + levelPage - 1.
		g.drawString(text.entries[29 + levelPage - 1], screenWidth / 2, 0x00,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("<<", 0, 15, Graphics.TOP | Graphics.LEFT);
		g.drawString(">>", screenWidth, 15, Graphics.TOP | Graphics.RIGHT);

		// Buttons appear only for worlds whose flag is set; each levelButtons row gives the level
		// id, x, y, width and height.
		if (this.player.isFlagSet(levelPage)) {
			// draw buttons for levels in this world
			for (int i = 0; i < levelButtons[levelPage - 1].length; i++) {
				// Red marks the current level, blue the levels whose slot is 1, and white the
				// rest.
				if (levelButtons[levelPage - 1][i][0] == currentLevel) // current level
					g.setColor(0xFF0000);
				else if (this.player.slots[levelButtons[levelPage - 1][i][0] - 1] == 1)
					g.setColor(0x0000FF);
				else
					g.setColor(0xFFFFFF);
				g.fillRect(levelButtons[levelPage - 1][i][1],
						levelButtons[levelPage - 1][i][2],
						levelButtons[levelPage - 1][i][3],
						levelButtons[levelPage - 1][i][4]);
				g.setColor(0x000000);
				g.drawRect(levelButtons[levelPage - 1][i][1],
						levelButtons[levelPage - 1][i][2],
						levelButtons[levelPage - 1][i][3],
						levelButtons[levelPage - 1][i][4]);
			}
		}
	}

	public void drawStatsScreen(Graphics g) {
		int finished = 0;
		for (int i = 0; i < 59; i++) {
			if (player.slots[i] > 0)
				finished++;
		}
		// Completion in whole percent of 59 levels: 30 finished levels give 3000 / 59 = 50.
		finished = 100 * finished / 59;
		// tiled background
		for (int x = 0; x <= screenWidth / 12; x++) {
			for (int y = 0; y <= screenHeight / 12; y++) {
				g.setClip(x * 12, y * 12, 12, 12);
				// Screen column x shows sheet tile x of row 3, because the image is placed 36
				// pixels above the clipped cell.
				g.drawImage(backgroundImage, x * 12, (y - 3) * 12, Graphics.TOP
						| Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		g.setColor(0);
		g.fillRect(0, hudHeight, playWidth, playHeight);

		g.setColor(0xffffff);
		g.drawString(text.entries[0x18], playWidth / 2 + 0x0a, 0x28,
				Graphics.TOP | Graphics.HCENTER);
		// play time and completion
		g.drawString(text.entries[0x0d] + ":" + player.playTime + text.entries[0x49],
				playWidth / 2, 0x3c, Graphics.TOP | Graphics.HCENTER);
		g.drawString(text.entries[0x1b] + ":" + finished + "%", playWidth / 2,
				0x4b, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draw HUD
	 */
	public void drawHud(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, playWidth, hudHeight);

		g.setClip(66, 11, 12, 12);
		// Item icons are indexed from item 3: item 6 shows icon column 3 and item 8 icon column 5.
		g.drawImage(iconImage, 66 - (player.total - 3) * 12, 11,
				Graphics.TOP | Graphics.LEFT); // current item icon
		// Icon column 6 marks that the current world's flag is set.
		if (player.isFlagSet(worldIndex)) {
			g.setClip(4, 11, 12, 12);
			g.drawImage(iconImage, 4 - 12 * 6, 11, Graphics.TOP | Graphics.LEFT);
		}
		// Up to three progress icons, one per getMaxScore point, at x 20, 36 and 52, using icon
		// columns 0 to 2.
		for (int i = 1; i <= 3 && player.getMaxScore() >= i; i++) {
			g.setClip(4 + 16 * i, 11, 12, 12);
			g.drawImage(iconImage, 4 + 16 * i - (i - 1) * 12, 11, Graphics.TOP
					| Graphics.LEFT);
		}

		g.setClip(80, 11, 12, 12);
		// Drawing at x -4 under a clip that starts at 80 shows sheet pixels 84 to 95, icon column
		// 7, beside the counter.
		g.drawImage(iconImage, -4, 11, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		// level number
		g.setColor(0xffffff);
		g.drawString(currentLevel + " ", screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		// counter
		g.drawString("" + player.counter, 95, 11, Graphics.TOP | Graphics.LEFT);
		// bottom bar
		g.setColor(0);
		g.fillRect(0, hudHeight + playHeight, playWidth, hudHeight);
	}
	
	public void drawPauseScreen(Graphics g) {
		// layout for the pause screen
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		// Texts 6 and 0x48 sit in the bottom corners, over the soft keys that keyPressed reads
		// while paused: left leaves to the menu and right resumes.
		g.drawString(text.entries[6], 0, screenWidth, Graphics.BOTTOM
				| Graphics.LEFT);
		g.drawString(text.entries[0x48], screenWidth, screenWidth, Graphics.BOTTOM
				| Graphics.RIGHT);
		// Icon columns 3 and 4 are drawn beside texts 0x2f and 0x30, with text 0x31 below each.
		g.setClip(0, 0, 12, 12);
		g.drawImage(iconImage, 0 - 3 * 12, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 35, 12, 12);
		g.drawImage(iconImage, 0 - 4 * 12, 35, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawString(text.entries[0x2f], 20, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(text.entries[0x31], 0, 15, Graphics.TOP | Graphics.LEFT);
		g.drawString(text.entries[0x30], 20, 35, Graphics.TOP | Graphics.LEFT);
		g.drawString(text.entries[0x31], 0, 50, Graphics.TOP | Graphics.LEFT);
	}

	public void drawEntityIfVisible(Graphics g, Cell cell) {
		// A walker within two tiles horizontally or one tile vertically of the view gets its own
		// cell and both side cells redrawn, which erases its last frame before drawEntity draws it
		// again.
		if (cell.pixelX > cameraX - 2 * 12
				&& cell.pixelX < cameraX + playWidth + 2 * 12
				&& cell.pixelY > cameraY - 12
				&& cell.pixelY < cameraY + playHeight + 12) {
			drawTile(g, cell.gridX - cell.kind, cell.gridY, false);
			drawTile(g, cell.gridX + cell.kind, cell.gridY, false);
			drawTile(g, cell.gridX, cell.gridY, false);
		}
	}

	public void drawEntity(Graphics g, Cell cell) {
		int xScreen = cell.pixelX - cameraX;
		int yScreen = cell.pixelY - cameraY + hudHeight;

		g.setClip(xScreen, yScreen, 12, 12);
		// Sprites come from row 8 of the player sheet: columns 0-1 for kind +1 and 2-3 for kind
		// -1, with walking alternating between the two.
		switch (cell.state) {
		case 3: // walking
			g.drawImage(playerImage, xScreen
					- (cell.kind > 0 ? 0 : 1) * 2 * 12
					- cell.frame % 2 * 12, yScreen - 96, Graphics.TOP
					| Graphics.LEFT);
			break;
		case 4:
		case 6:
			g.drawImage(playerImage, xScreen - (cell.kind > 0 ? 0 : 1) * 2 * 12,
					yScreen - 96, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// frame rises once per draw, and the state rules below test it, so drawing a walker also
		// advances it.
		cell.frame++;

		// Deciding: the walker steps only if the next cell has no block, is not type 1 or 2, and
		// has ground below (type up to 4, or a block); otherwise it turns around.
		if (cell.state == 4) {
			// step on if the next cell is free and has ground below, else turn around
			if (getTileOverlay(cell.gridX + cell.kind, cell.gridY) == 0
					&& getTile(cell.gridX + cell.kind, cell.gridY) != 1
					&& getTile(cell.gridX + cell.kind, cell.gridY) != 2
					&& (getTile(cell.gridX + cell.kind, cell.gridY + 1) <= 4
							|| getTileOverlay(cell.gridX + cell.kind, cell.gridY + 1) == 49)) {
				// The walker claims the next cell's item byte before its pixels move, so contact
				// is checked against the cell it is walking into; the old cell is cleared only if
				// it still holds this walker's index, which leaves another walker's claim intact.
				cell.setState(3);
				setTileItem(cell.gridX + cell.kind, cell.gridY, cell.value);
				if (getTileItem(cell.gridX, cell.gridY) == cell.value) {
					setTileItem(cell.gridX, cell.gridY, 0);
				}
				cell.gridX += cell.kind;
			} else {
				cell.kind *= -1;
			}
		} else if (cell.state == 3) {
			// Walking moves 4 pixels per frame. At frame 3, after 12 pixels or one tile, the
			// walker decides again, with a 2-in-10 chance to pause and a separate 2-in-10 chance
			// to turn.
			cell.pixelX += 4 * cell.kind;
			if (cell.frame == 3) {
				cell.setState(4);
				if (randomInt(10) < 0x02)
					cell.setState(6);
				if (randomInt(10) < 0x02)
					cell.kind *= -1;
			}
		} else if (cell.state == 6 && cell.frame == 8) {
			// A pause ends at frame 8.
			cell.setState(4);
		}
	}

	/**
	 * update game states
	 */
	public void updatePlayer(Graphics g) {
		// inputEnabled is cleared every frame and set again only by moveTowardTarget, when a step
		// ends with nothing falling and a key held, so keys start no moves in the middle of a
		// step.
		inputEnabled = false;
		player.timer++;
		// holding an item uses up the counter
		if (player.ready && player.counter > 0) {
			// With a ready item the counter drops by one per frame; once it reaches 0 the item is
			// no longer ready.
			player.counter--;
		} else
			player.ready = false;

		switch (player.phase) {
		case 4:
			drawTile(g, player.gridX - 1, player.gridY, false);
			drawTile(g, player.gridX - 1, player.gridY - 1, false);
			drawTile(g, player.gridX + 1, player.gridY, false);
			drawTile(g, player.gridX + 1, player.gridY - 1, false);
			// falls through
		case 0:
			// Standing resets the timer and tries the next step at once; phase 4 first erases the
			// side cells left by the previous step.
			player.timer = 0;
			moveTowardTarget(g);
			break;
		case 1:
			// climbing
			drawTile(g, player.gridX, player.gridY + 1, false);
			drawTile(g, player.gridX, player.gridY - 1, false);
			drawTile(g, player.gridX, player.gridY - 2, false);
			// directionY is set by moveVertical.
			player.pixelY += 4 * (player.directionY);
			// Three frames of 4 pixels make one 12-pixel tile, after which the player stands and
			// may continue; timer % 3 keeps the count within 0 to 2.
			if (player.timer == 3) {
				player.setPhase(4);
				moveTowardTarget(g);
			}
			player.timer = player.timer % 3;
			break;
		case 2:
			// pushing a block
			drawTile(g, player.gridX, player.gridY, false);
			// Cells beside the push are redrawn with stretch true so the block overlay is not
			// drawn at its new cell while drawPlayer draws it moving.
			drawTile(g, player.gridX - player.directionX, player.gridY, true);
			drawTile(g, player.gridX - player.directionX, player.gridY - 1, true);
			drawTile(g, player.gridX + player.directionX, player.gridY, true);
			drawTile(g, player.gridX + player.directionX, player.gridY - 1, true);
			player.pixelX += 4 * (player.directionX);
			if (player.timer == 6) {
				player.setPhase(4);
				drawTile(g, player.gridX + player.directionX, player.gridY, false);
				moveTowardTarget(g);
			}
			if (player.timer == 3) {
				player.setPhase(4);
				drawTile(g, player.gridX + player.directionX, player.gridY, false);
				moveTowardTarget(g);
				if (inputEnabled)
					player.timer = 3;
			}
			break;
		case 3:
			// walking
			drawTile(g, player.gridX - 1, player.gridY, false);
			drawTile(g, player.gridX - 1, player.gridY - 1, false);
			drawTile(g, player.gridX + 1, player.gridY, false);
			drawTile(g, player.gridX + 1, player.gridY - 1, false);
			drawTile(g, player.gridX - 2, player.gridY, false);
			drawTile(g, player.gridX - 2, player.gridY - 1, false);
			drawTile(g, player.gridX + 2, player.gridY, false);
			drawTile(g, player.gridX + 2, player.gridY - 1, false);
			player.pixelX += 4 * (player.directionX);
			if (player.timer >= 6) {
				player.setPhase(4);
			}
			// At timer 3 one tile has been covered: the player stands and moveTowardTarget may
			// start the next step.
			if (player.timer == 3) {
				player.setPhase(4);
				drawTile(g, player.gridX, player.gridY, false);
				moveTowardTarget(g);
				if (inputEnabled)
					player.timer = 3;
			}
			break;
		case 5:
			// falling
			drawTile(g, player.gridX, player.gridY - 1, false);
			drawTile(g, player.gridX, player.gridY - 2, false);
			// Falling moves 4 pixels per frame, so one row takes three frames.
			player.pixelY += 4;
			if (player.timer == 3) {
				player.setPhase(4);
				moveTowardTarget(g);
			}
			player.timer = player.timer % 3;
			break;
		default:
			break;
		}
	}

	public void advanceLevel() {
		// The level being left is marked finished before the target loads, so drawLevelSelect
		// shows it in blue.
		player.slots[currentLevel - 1] = 1;
		previousLevel = currentLevel;
		// the gateway's trigger holds the target level
		currentLevel = getTileTrigger(player.gridX,
				player.gridY);
		resetLevel();
		state = STATE_MAP_DRAW;
		repaint();
		serviceRepaints();
	}

	/**
	 * tile type
	 */
	public int getTile(int x, int y) {
		// Type byte, bits 0-7.
		return tiles[x][y] & 0x00FF;
	}

	public void setTileType(int x, int y, int value) {
		// value must fit in 0-255, or it spills into the item byte.
		tiles[x][y] = (tiles[x][y] & ~0x00FF) | value;
	}

	public int getTileItem(int x, int y) {
		return (tiles[x][y] & 0xFF00) >> 8;
	}

	public void setTileItem(int x, int y, int sprite) {
		// sprite must fit in 0-255, or it spills into the overlay byte.
		tiles[x][y] = (tiles[x][y] & ~0xFF00) | (sprite << 8);
	}

	public int getTileOverlay(int x, int y) {
		return (tiles[x][y] & 0xFF0000) >> 16;
	}

	public void setTileOverlay(int x, int y, int tile) {
		tiles[x][y] = (tiles[x][y] & ~0xFF0000) | (tile << 16);
	}

	public int getTileTrigger(int x, int y) {
		// Bits 24-31 shifted down with sign extension, so trigger values 0-127 come back
		// unchanged; level numbers up to 59 fit.
		return (tiles[x][y] & ~0xFFFFFF) >> 24;
	}

	public void setTileTrigger(int x, int y, int value) {
		tiles[x][y] = (tiles[x][y] & 0x00FFFFFF) | (value << 24);
	}

	/**
	 * Starts the death phase when the player is at the bottom row, has tile
	 * 1 or 2 at head height, or shares a cell with an entity.
	 */
	public void updateFallState() {
		if (player.phase != 6)
		{
			// Because && binds tighter than ||, the bottom row kills in every case, while a type 1
			// or 2 tile at head height kills only when item 7 is not ready.
			if ((player.gridY >= mapRows - 1) || (getTile(player.gridX,
					player.gridY - 1) == 1 || getTile(player.gridX,
					player.gridY - 1) == 2)
					&& (!player.ready || player.total != 7))
			{
				player.phase = 6;
				player.ready = false;
				// In a play frame, updatePlayer raises this to 11 before drawPlayer runs, so the
				// death message shows without the blink.
				player.timer = 10;
			}

			// A walker in the player's cell or head cell kills the player unless item 7 is ready.
			if (getTileItem(player.gridX, player.gridY) != 0
					|| getTileItem(player.gridX, player.gridY - 1) != 0) {
				if (!player.ready || player.total != 7) {
					player.setPhase(6);
					player.ready = false;
				}
			}
		}
	}

	/**
	 * Lets blocks and the player fall, then steps toward the target cell.
	 */
	public void moveTowardTarget(Graphics g) {
		// Except during a vertical move, gravity runs first; a held key repeats only when nothing
		// fell and the player is not falling.
		if (player.phase != 1) {
			if (updateFallingBlocks(g) <= 0 && keyDown && player.phase != 5) {
				inputEnabled = true;
				handleKeyMove(lastKeyCode);
			}
		}
		// While the progress bar runs, no step is taken.
		if (messageTimer >= 0) // message is being displayed
			return;

		// The horizontal target is tried first; if no horizontal step is taken the vertical target
		// is tried, and an axis that fails is reset to -1 so it is not tried again.
		if (targetX != player.gridX || targetY != player.gridY) {
			int allowed = 0;
			if (targetX != -1 && (targetX - player.gridX) > 0)
				allowed = moveHorizontal(g, 1);
			else if (targetX != -1 && (targetX - player.gridX) < 0)
				allowed = moveHorizontal(g, -1);
			if (allowed == 0) {
				targetX = -1; // no horizontal move, try vertical
				if (targetY != -1 && (targetY - player.gridY) > 0)
					allowed = moveVertical(g, 1);
				else if (targetY != -1 && (targetY - player.gridY) < 0)
					allowed = moveVertical(g, -1);
				if (allowed == 0)
					targetY = -1;
			}
		}
	}

	/**
	 * Moves the player and the blocks one cell down where nothing holds them.
	 * Returns 1 if anything fell.
	 */
	public int updateFallingBlocks(Graphics g) {
		int count = 0;
		try {
			// Scans bottom-up so anything moved down lands in a row already scanned, and each call
			// moves it at most one row.
			for (int y = mapRows - 1; y >= 0; y--) {
				for (int x = 0; x < mapColumns; x++) {
					// The player falls unless item 6 is ready and the counter is above zero.
					if ((player.gridX == x && player.gridY == y)
							&& !(player.counter > 0 && player.ready && player.total == 6)) {
						int offset = 1;
						// The player falls into the cell below if it has no block, the current
						// cell is not a ladder, and the cell below is type 0 or 5-48; for example
						// type 3 below holds the player and type 7 does not.
						if ((player.gridY < mapRows - 1)
								&& (getTileOverlay(x, y + offset) == 0)
								&& (getTile(x, y) != 4) // not on a ladder
								&& ((getTile(x, y + offset) >= 5 && getTile(x, y
										+ offset) <= 48) || (getTile(x, y
										+ offset) == 0))) {
							offset++;
							count = 1;
							player.gridY++;
							player.setPhase(5);
							targetX = -1;
						}

					}
					// A block falls into a cell below of type 0 or 5-48 that holds no block,
					// walker or player.
					if ((getTileOverlay(x, y) == 49) && (y < mapRows - 1)) {
						int offset = 1;
						if (((getTile(x, y + offset) >= 5 && getTile(x, y
								+ offset) <= 48) || (getTile(x, y
								+ offset) == 0))
								&& getTileOverlay(x, y + offset) == 0
								&& getTileItem(x, y + offset) == 0
								&& !(player.gridX == x && player.gridY == y
										+ offset))
						{
							setTileOverlay(x, y + offset, 49);
							setTileOverlay(x, y, 0);
							drawTile(g, x, y, false);
							drawTile(g, x, y + offset, false);
							count = 1;
							offset++;
						}
					}

				}
			}
			return count;
		}
		catch (Exception ex) {
			// Any exception shows an error alert over this canvas and returns the count reached so
			// far.
			Alert alert = new Alert("异常", ex.toString(), null,
					AlertType.ERROR);
			display.setCurrent(alert, this);
			ex.printStackTrace();
		}
		return count;
	}

	int moveHorizontal(Graphics g, int leftRight) {
		player.directionX = leftRight; // move left or right
		// A normal step needs a next cell that is in the map, not type 1 or 2 and without a block,
		// with no type 1 or 2 at head height unless item 7 is ready.
		int allowed = 0;
		// normal step
		if (getTile(player.gridX + leftRight, player.gridY) != 1
				&& getTile(player.gridX + leftRight, player.gridY) != 2
				&& getTileOverlay(player.gridX + leftRight, player.gridY) != 49
				&& player.gridX + leftRight >= 0 && player.gridX + leftRight <= mapColumns
				&& ((!player.ready || player.total != 7)
						&& getTile(player.gridX + leftRight, player.gridY - 1) != 1
						&& getTile(player.gridX + leftRight, player.gridY - 1) != 2
						|| player.ready && player.total == 7))
		{
			// After a normal step the player stands on the target cell, so the push test below
			// cannot also fire in the same call.
			player.gridX += leftRight;
			player.setPhase(3);
			allowed = 1;
		}

		// push a block if the cell behind it is free
		if ((getTileOverlay(player.gridX + leftRight, player.gridY) == 49)
				&& !player.ready
				&& targetX == player.gridX + leftRight
				&& targetY == player.gridY
				&& getTileItem(player.gridX + leftRight + leftRight,
						player.gridY) == 0
				&& getTile(player.gridX + leftRight, player.gridY - 1) != 1
				&& getTile(player.gridX + leftRight, player.gridY - 1) != 2
				&& getTileOverlay(player.gridX + leftRight,
						player.gridY - 1) != 49
				&& getTile(player.gridX + leftRight + leftRight,
						player.gridY) != 1
				&& getTile(player.gridX + leftRight + leftRight,
						player.gridY) != 2
				&& getTileOverlay(player.gridX + leftRight + leftRight,
						player.gridY) == 0
				&& player.gridX + leftRight + leftRight >= 0
				&& player.gridX + leftRight + leftRight <= mapColumns) {
			player.gridX += leftRight;
			// directionX equals leftRight, so the block lands two cells from the old position. The
			// player steps into the cell it leaves.
			setTileOverlay(player.gridX + player.directionX, player.gridY, 49);
			setTileOverlay(player.gridX, player.gridY, 0);
			// Push example: player at column 3, block at 4, moving right: overlay 49 moves to 5
			// and the player to 4. The push needs the target on the block, no ready item, an empty
			// cell beyond it and free head room.
			player.setPhase(2);
			allowed = 1;
		}

		// A refused move clears the horizontal target so moveTowardTarget tries the vertical axis.
		if (allowed == 1)
			drawTile(g, player.gridX, player.gridY, false);
		else
			targetX = -1; // prohibit left/right navigation
		return allowed;
	}

	int moveVertical(Graphics g, int upDown) {
		player.directionY = upDown; // move up or down
		int allowed = 0;

		// The target cell must hold no block and be type 0, 4 or 5-48. Down needs only this test;
		// up also needs the current cell's whole packed value to equal 4, a ladder with no item,
		// overlay or trigger.
		if ((getTileOverlay(player.gridX, player.gridY + upDown) != 49)
				&& (((getTile(player.gridX, player.gridY + upDown) >= 5) && (getTile(
						player.gridX, player.gridY + upDown) <= 48))
						|| (getTile(player.gridX, player.gridY
								+ upDown) == 0) || (getTile(player.gridX,
						player.gridY + upDown) == 4))
				&& (upDown > 0 || upDown < 0
						&& tiles[player.gridX][player.gridY] == 4
						&& player.gridY < mapRows)) {
			// Both directions use phase 1, which updatePlayer animates along directionY.
			player.gridY += upDown; // move on
			player.setPhase(1);
			allowed = 1;
		}
		if (allowed == 1)
			drawTile(g, player.gridX, player.gridY, false);
		else
			targetY = -1; // prohibit up/down navigation
		return allowed;
	}

	protected boolean saveGame(int slot) {
		// add the play time since start
		Date now = new Date();
		// Seconds since startTime are added to the stored play time, and the next save counts
		// from now.
		int last = (int) (now.getTime() - startTime.getTime());
		// Example: 95,400 ms since startTime adds 95 seconds, and the fraction is dropped.
		last /= 1000;
		player.playTime += last;
		startTime = now;
		byte[] data;
		// Record 1 layout: eight little-endian ints in bytes 0-31 (level, column, row, counter,
		// maxScore, flags, item, play time), then one byte per level in bytes 32-90.
		if (slot == 1) {
			int dossier[] = new int[8];
			dossier[0] = currentLevel;
			dossier[1] = player.gridX;
			dossier[2] = player.gridY;
			dossier[3] = player.counter;
			dossier[4] = player.maxScore;
			dossier[5] = player.flags;
			dossier[6] = player.total;
			dossier[7] = player.playTime; // time passed so far

			data = new byte[4 * dossier.length + 59];

			for (int i = 0; i < dossier.length; i++)
				writeInt(dossier[i], data, 4 * i);

			for (int i = 0; i < 59; i++) // save player.slots from 59 levels
				data[4 * dossier.length + i] = (byte) (player.slots[i] & 0xFF);
		} else {
			// Record 2: the play time becomes the score, stored in bytes 5-8 after the five
			// nickname bytes; without a buffer the name bytes stay zero.
			player.score = player.playTime;
			data = new byte[4 + 5];
			// copy the nickname to data buffer
			if (BoardState.byteBuffer != null)
				for (int i = 0; i < 5; i++)
					data[i] = BoardState.byteBuffer[i];
			writeInt(player.score, data, 5);
		}

		// --- Write data in slot:
		try {
			// setRecord needs the store and the record to exist; a missing store is handled below.
			recordStore = RecordStore.openRecordStore("Taken", false);
			recordStore.setRecord(slot, data, 0, data.length);
			recordStore.closeRecordStore();
			return true;
		} catch (RecordStoreNotFoundException ex) {
			try {
				if (recordStore != null) {
					try {
						recordStore.closeRecordStore();
					} catch (RecordStoreException e) {
					}
					recordStore = null;
				}
				// A new store gets record 1 and then record 2, so slot numbers match record IDs,
				// with an empty record of the right size in the other slot. This path returns
				// false after writing.
				recordStore = RecordStore.openRecordStore("Taken", true);

				// create both records, the other one empty
				if (slot == 1) {
					recordStore.addRecord(data, 0, data.length);
					byte[] empty = new byte[4 + 5];
					recordStore.addRecord(empty, 0, empty.length);
				} else {
					byte[] empty = new byte[4 * 8 + 59];
					recordStore.addRecord(empty, 0, empty.length);
					recordStore.addRecord(data, 0, data.length);
				}
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	protected boolean loadGame(int slot) {
		try {
			// A RecordStoreException, including a missing store, returns false; other failures
			// reach the caller.
			recordStore = RecordStore.openRecordStore("Taken", false);
			byte[] data = recordStore.getRecord(slot);
			recordStore.closeRecordStore();
			if (slot == 1) {
				int dossier[] = new int[8];
				for (int i = 0; i < dossier.length; i++)
					dossier[i] = readInt(data, 4 * i);
				// A slot-2 save before any slot-1 save leaves record 1 empty, level 0: no game.
				if (dossier[0] == 0)
					return false;

				// Only the fields written by saveGame are restored; commandAction then reloads the
				// level and puts the player back on the saved cell.
				currentLevel = dossier[0];
				player.gridX = dossier[1];
				player.gridY = dossier[2];
				player.counter = dossier[3];
				player.maxScore = dossier[4];
				player.flags = dossier[5];
				player.total = dossier[6];
				player.playTime = dossier[7]; // time passed

				// load all visited slots
				for (int i = 0; i < 59; i++)
					player.slots[i] = data[4 * dossier.length + i];
				return true;
			}
			// Slot 2: five nickname bytes into BoardState.byteBuffer and the score from bytes 5-8.
			byte[] byteBuffer = new byte[5];
			for (int i = 0; i < byteBuffer.length; i++)
				byteBuffer[i] = data[i]; // read bytes for the nickname
			BoardState.byteBuffer = byteBuffer;
			player.score = readInt(data, 5);
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	public static void writeInt(int value, byte[] data, int off) {
		int i;
		// Little-endian: 0x01020304 at off writes 04 03 02 01.
		for (i = 0; i < 0x04;) {
			data[off] = (byte) (value & 0xff);
			value >>= 0x08;
			i++;
			off++;
		}
	}

	public static int readInt(byte[] data, int off) {
		// little-endian
		int i;
		int value = 0;
		// Starts at the last byte and shifts each earlier byte in, so 04 03 02 01 reads back as
		// 0x01020304.
		off += 0x03;
		for (i = 0; i < 0x04;) {
			value <<= 0x08;
			value |= data[off] & 0xff;
			i++;
			off--;
		}
		return value;
	}

	public int registerNickname() {
		int registered = 0;
		try {
			HttpConnection connection;
			InputStream inputStream;
			int length;
			// The trimmed, percent-encoded nickname goes into the query; with no buffer the
			// NullPointerException is caught and 0 is returned.
			String nickName = urlEncode(new String(BoardState.byteBuffer).trim());
			connection = (HttpConnection) Connector
					.open("http://highscores.example/hs/register.php?pass=0&nick="
							+ nickName + "&phone=0");
			inputStream = connection.openInputStream();
			length = (int) connection.getLength();

			// Only a body with a declared positive length is read; an unknown length leaves the
			// result at 0.
			if (length > 0) {
				byte[] buffer = new byte[length];
				inputStream.read(buffer);
				String response = new String(buffer);
				if (response.equals("0"))
					registered = 1;
				else
					registered = 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return registered;
	}

	public String fetchScores() {
		String update = null;
		try {
			HttpConnection connection;
			InputStream inputStream;
			int length;
			String nickName = urlEncode(new String(BoardState.byteBuffer).trim());
			connection = (HttpConnection) Connector
					.open("http://highscores.example/hs/hs.php?appid=YOUR_APP_ID&nick="
							+ nickName + "&score=" + player.score);

			inputStream = connection.openInputStream();
			length = (int) connection.getLength();

			// Returns null when the length is unknown or the request fails, and splitString then
			// leaves highScores as it was.
			if (length > 0) {
				byte[] buffer = new byte[length];
				inputStream.read(buffer);
				update = new String(buffer);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return update;
	}

	// percent-encodes a query parameter value
	private static String urlEncode(String value) {
		StringBuffer out = new StringBuffer();
		byte[] bytes = value.getBytes();
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.' || c == '*') {
				out.append((char) c);
			} else {
				out.append('%');
				// Two hex digits per byte: 0x20 becomes 0x120, hex "120", substring "20", giving
				// %20; the 0x100 keeps the leading zero for small values.
				out.append(Integer.toHexString(0x100 | c).substring(1)
						.toUpperCase());
			}
		}
		return out.toString();
	}

	public void splitString(String line, char delimiter, String[] tokens) {
		if (tokens == null || line == null)
			return;
		// Fills tokens in order, and the for loop's i++ skips each delimiter. "a|bc|" gives a and
		// bc with no empty token after the last delimiter, while "a||b" gives a, an empty token
		// and b. tokens must have room for every field.
		int current = 0;

		int length = line.length();
		char buffer[] = new char[length];
		line.getChars(0, length, buffer, 0);
		for (int i = 0; i < length; i++) {
			int start = i;
			while (i < length && buffer[i] != delimiter)
				i++;
			tokens[current++] = new String(buffer, start, i - start);
		}
	}

	public int countOccurrences(String fullstring, String substring) {
		if (fullstring == null || substring == null)
			return 0;
		int returnCount = 0;
		int length = fullstring.length();

		// Compares single characters, so only a one-character substring can match; commandAction
		// uses it to count '|' separators.
		for (int i = 0; i < length; i++) {
			String temp = fullstring.substring(i, i + 1);
			if (temp.equals(substring))
				returnCount++;
		}
		return returnCount;
	}
} // end of GameCanvas
