/*
 * Creates the GameScreen once in the constructor and makes it the current display. The lifecycle
 * callbacks do nothing except destroyApp, which drops that reference.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;

public class GameMidlet extends MIDlet {

	public Display display;
	public GameScreen core;
	/**
	 * Static, so other classes can read it without a MIDlet reference. It is set to true whenever
	 * the MIDlet is constructed.
	 */
	public static boolean musicOn;

	public GameMidlet() {
		musicOn = true;
		core = new GameScreen(this);
		display = Display.getDisplay(this);
		display.setCurrent(core);
	}
	public final void startApp() throws MIDletStateChangeException {
	}
	public final void pauseApp() {
	}
	public final void destroyApp(boolean unconditional) {
		core = null;
	}
}
