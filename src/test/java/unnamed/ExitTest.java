/*
 * Checks that the main menu's last item destroys the MIDlet, pressing the soft key on the display
 * directly and polling, because a destroyed MIDlet paints no frames to wait on.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Emulator.mainMenu();
		Emulator.menuItem(5);
		// The destroyed MIDlet paints no more frames, so this waits on the MIDlet itself.
		Emulator.display.keyPressed(Emulator.LEFT_SOFT);
		// Polls up to 100 times at 50 ms, about five seconds.
		for (int i = 0; i < 100 && Emulator.midlet.core != null; i++) {
			Thread.sleep(50);
		}
		assertNull(Emulator.midlet.core);
		assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
