package unnamed;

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

import src.GameMidlet;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host, counts the frames the
 * host paints, and sends keys through the host's display as its window does.
 */
final class Emulator {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static final long TIMEOUT_MS = 30000;

	static GameMidlet midlet;
	static GameScreen game;
	static DisplayAccess display;
	private static int frames;

	private Emulator() {
	}

	static synchronized GameScreen start() throws Exception {
		if (game == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "src.GameMidlet"});
			midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
			game = midlet.core;
			display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
			Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
			context.setAccessible(true);
			((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
					.addDisplayRepaintListener(new DisplayRepaintListener() {
						public void repaintInvoked(MutableImage image) {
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
		int target = frames + n;
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (frames < target) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no frame painted");
			}
			Emulator.class.wait(100);
		}
	}

	interface Condition {
		boolean holds();
	}

	/** Waits, frame by frame, until the condition holds. */
	static void until(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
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
		until("the main menu", new Condition() {
			public boolean holds() {
				return game.screenState == 2;
			}
		});
		return game;
	}

	/** Moves the main menu cursor to an item with the right key. */
	static void menuItem(int index) throws InterruptedException {
		for (int i = 0; i < 6 && game.menuIndex != index; i++) {
			tapAction(Canvas.RIGHT);
		}
	}
}
