/*
 * Boots GameMidlet once per JVM inside MicroEmulator's headless host, hands the tests its
 * GameScreen, and drives it only through key events on the host's display while waiting on painted
 * frames. A repaint listener on the host's display component is the one source of timing: each
 * paint may take a snapshot, runs the onFrame hook, then bumps the frame count and wakes waiters
 * under the Emulator class lock. Every helper waits on frames rather than sleeping, with a 30
 * second limit that turns a stuck game into an AssertionError. The MIDlet and its state outlive
 * each test, so toMainMenu and newGame bring it back to a known screen first.
 */
package unnamed;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import src.GameMidlet;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host, counts the frames the
 * host paints, and sends keys through the host's display as its window does.
 */
final class Emulator {

	/**
	 * Raw key codes handed straight to the display, unlike the game actions that tapAction turns
	 * into codes through getKeyCode.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static final long TIMEOUT_MS = 30000;

	static GameMidlet midlet;
	static GameScreen game;
	static DisplayAccess display;
	/**
	 * Guarded by the Emulator class lock; only the host's paint thread increments it.
	 */
	private static int frames;
	/** Runs in the host's event thread right after each frame is painted. */
	static volatile Runnable onFrame;
	/**
	 * Set by the test thread and cleared by the paint thread once it has copied the frame.
	 */
	private static volatile boolean snapshotWanted;
	/**
	 * Written on the paint thread before snapshotWanted is cleared, so a reader that sees the flag
	 * false also sees this image.
	 */
	private static BufferedImage snapshot;

	private Emulator() {
	}

	/**
	 * Only the first call boots the host; the in-memory record store keeps saves within the JVM,
	 * and the system class loader makes the MIDlet share classes with the tests, so the cast and
	 * direct field access work.
	 */
	static synchronized GameScreen start() throws Exception {
		if (game == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "src.GameMidlet"});
			midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
			game = midlet.core;
			display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
			// The display component that fires repaint events sits in a private field of the
			// device display, reached by reflection.
			Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
			context.setAccessible(true);
			((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
					.addDisplayRepaintListener(new DisplayRepaintListener() {
						public void repaintInvoked(MutableImage image) {
							if (snapshotWanted) {
								Image frame = ((J2SEMutableImage) image).getImage();
								// The frame is copied into its own 128 by 128 buffer so later
								// paints cannot change the image a test is reading.
								snapshot = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
								snapshot.getGraphics().drawImage(frame, 0, 0, null);
								snapshotWanted = false;
							}
							// The volatile hook is read once, so a concurrent clear to null
							// between the check and the call cannot fail.
							Runnable hook = onFrame;
							if (hook != null) {
								hook.run();
							}
							// Counting and waking under the class lock pairs with the wait in
							// frames, which holds the same lock.
							synchronized (Emulator.class) {
								frames++;
								Emulator.class.notifyAll();
							}
						}
					});
		}
		return game;
	}

	/** Waits until the host has painted n more frames. */
	static synchronized void frames(int n) throws InterruptedException {
		// The target counts from now, so frames painted before the call do not satisfy it.
		int target = frames + n;
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (frames < target) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no frame painted");
			}
			// Waiting releases the class lock for the paint thread; the 100 ms limit lets the
			// timeout be checked even if no frame ever comes.
			Emulator.class.wait(100);
		}
	}

	interface Condition {
		boolean holds();
	}

	/** Waits, frame by frame, until the condition holds. */
	static void until(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// The condition is checked before any wait, so a condition already true returns without
		// waiting for a frame.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			frames(1);
		}
	}

	static int key(int gameAction) {
		return game.getKeyCode(gameAction);
	}

	static void press(int keyCode) throws InterruptedException {
		display.keyPressed(keyCode);
		// Two frames let the game paint with the key down before the next step runs.
		frames(2);
	}

	static void release(int keyCode) throws InterruptedException {
		display.keyReleased(keyCode);
		frames(2);
	}

	/** Presses and releases a key, with frames painted while it is held. */
	static void tap(int keyCode) throws InterruptedException {
		press(keyCode);
		release(keyCode);
	}

	static void tapAction(int gameAction) throws InterruptedException {
		tap(key(gameAction));
	}

	/** Waits for the splash pictures to end on the main menu. */
	static GameScreen mainMenu() throws Exception {
		start();
		waitForScreen(2);
		return game;
	}

	/** Moves the main menu cursor to an item with the right key. */
	static void menuItem(int index) throws InterruptedException {
		// Six right presses cover the six wrapping items; if the index is never reached the loop
		// simply ends.
		for (int i = 0; i < 6 && game.menuIndex != index; i++) {
			tapAction(Canvas.RIGHT);
		}
	}

	/** Leaves whatever screen is up for the main menu through the game-over screen's key. */
	static GameScreen toMainMenu() throws Exception {
		start();
		until("the splash to end", new Condition() {
			public boolean holds() {
				return game.screenState != 1;
			}
		});
		// Screen state 7 is the fight screen that encounter waits for.
		if (game.screenState == 7) {
			// A fight is left through its loss, which gives the map its pictures back.
			game.faith = 0;
			waitForScreen(5);
		}
		if (game.screenState != 2) {
			// Closing any dialog or in-game menu and forcing the game-over screen (5) lets its key
			// lead to the main menu from any screen; the frame paints that screen before the key
			// is sent.
			game.dialogActive = false;
			game.menuOpen = false;
			game.screenState = 5;
			frames(1);
			tap(LEFT_SOFT);
		}
		return game;
	}

	static GameScreen newGame() throws Exception {
		toMainMenu();
		// Item 0 starts a new game, and screen state 0 is the map it opens on.
		menuItem(0);
		tap(LEFT_SOFT);
		waitForScreen(0);
		return game;
	}

	/** From a game in progress, back to the main menu through the in-game menu and 开始 again. */
	static void startAgainFromTheGameMenu() throws InterruptedException {
		gameMenu(4);
		menuItem(0);
		tap(LEFT_SOFT);
		waitForScreen(0);
	}

	/** Opens the in-game menu and chooses an item, 0 to 4. */
	static void gameMenu(int item) throws InterruptedException {
		tap(LEFT_SOFT);
		// The in-game menu's cursor wraps over five items, so down always reaches an item from 0
		// to 4.
		while (game.menuCursor != item) {
			tapAction(Canvas.DOWN);
		}
		tap(LEFT_SOFT);
	}

	static void place(int tileX, int tileY) throws InterruptedException {
		// Tile coordinates become pixels at 16 per tile; the frame lets the game draw the hero at
		// the new spot before walking starts.
		game.playerX = tileX * 16;
		game.playerY = tileY * 16;
		frames(1);
	}

	/** Holds a direction until the condition holds, then lets it go. */
	static void walk(int gameAction, String what, Condition stop) throws InterruptedException {
		press(key(gameAction));
		try {
			until(what, stop);
		} finally {
			release(key(gameAction));
		}
	}

	/**
	 * Walks in a direction until another map is loaded and returns {map, x, y} as they were right
	 * after the frame that loaded it.
	 */
	static int[] walkOut(int gameAction) throws InterruptedException {
		final int from = game.currentMap;
		final int[] arrival = new int[3];
		// The hook runs on the paint thread at the first frame of the new map, before the
		// still-held key moves the hero further; maps are numbered from 1, so 0 in arrival means
		// none yet and keeps the first capture.
		onFrame = new Runnable() {
			public void run() {
				if (game.currentMap != from && arrival[0] == 0) {
					arrival[0] = game.currentMap;
					arrival[1] = game.playerX;
					arrival[2] = game.playerY;
				}
			}
		};
		try {
			walk(gameAction, "another map", new Condition() {
				public boolean holds() {
					return arrival[0] != 0;
				}
			});
		} finally {
			// Clearing the hook stops it running for later walks.
			onFrame = null;
		}
		return arrival;
	}

	/** From map 1 through its east exit and map 2 to map 6; the way needs the hermit's blessing. */
	static void mapOneToMapSix() throws InterruptedException {
		// The east exit of map 1 from tile (21, 11) leads to map 2, whose east exit from (27, 8)
		// leads to map 6.
		place(21, 11);
		walkOut(Canvas.RIGHT);
		place(27, 8);
		if (walkOut(Canvas.RIGHT)[0] != 6) {
			throw new AssertionError("not on map 6");
		}
	}

	/** Turns the open dialog's pages with the left soft key until it closes. */
	static void readDialog() throws InterruptedException {
		// Forty taps bound the loop so a dialog that never closes fails instead of hanging.
		for (int i = 0; i < 40 && game.dialogActive; i++) {
			tap(LEFT_SOFT);
		}
		if (game.dialogActive) {
			throw new AssertionError("the dialog did not close");
		}
	}

	/** Walks a direction until a dialog opens, then reads it to its end. */
	static void talk(int gameAction) throws InterruptedException {
		walk(gameAction, "a dialog", new Condition() {
			public boolean holds() {
				return game.dialogActive;
			}
		});
		readDialog();
	}

	static void waitForScreen(final int screenState) throws InterruptedException {
		until("screen state " + screenState, new Condition() {
			public boolean holds() {
				return game.screenState == screenState;
			}
		});
	}

	static void waitForState(final int battleState) throws InterruptedException {
		until("battle state " + battleState, new Condition() {
			public boolean holds() {
				return game.battleView.state == battleState;
			}
		});
	}

	/** Attacks the first enemy until the fight is won, then leaves the win screen. */
	static void winFight() throws InterruptedException {
		// Each round sets the cursor to attack, taps twice for attack and target, then waits for
		// either the fight menu (1) or the win screen (52), so the loop ends only when the fight
		// is won.
		while (game.battleView.state != 52) {
			waitForState(1);
			game.battleView.selection = 0;
			tap(LEFT_SOFT);
			tap(LEFT_SOFT);
			until("the attack to end", new Condition() {
				public boolean holds() {
					return game.battleView.state == 1 || game.battleView.state == 52;
				}
			});
		}
		// The key leaves the win screen, and screen state 0 is the map.
		tap(LEFT_SOFT);
		waitForScreen(0);
	}

	/** The game's 128 by 128 screen as the next frame paints it. */
	static BufferedImage screen() throws InterruptedException {
		// The paint thread fulfils the request at its next frame and clears the flag, which ends
		// the wait.
		snapshotWanted = true;
		until("a snapshot", new Condition() {
			public boolean holds() {
				return !snapshotWanted;
			}
		});
		return snapshot;
	}

	/** Counts the pixels near one colour (text is smoothed) in the rows y0 to y1 of the screen. */
	static int pixels(int rgb, int y0, int y1) throws InterruptedException {
		BufferedImage image = screen();
		int n = 0;
		for (int y = y0; y <= y1; y++) {
			for (int x = 0; x < 128; x++) {
				int pixel = image.getRGB(x, y);
				boolean near = true;
				// Shifts 0, 8 and 16 compare blue, green and red, ignoring alpha; each must be
				// within 63. Worked: a pixel 0xC81E1E counts as 0xFF0000, since 255 - 200 = 55, 30
				// and 30 are all under 64.
				for (int shift = 0; shift < 24; shift += 8) {
					near &= Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) < 64;
				}
				if (near) {
					n++;
				}
			}
		}
		return n;
	}
}
