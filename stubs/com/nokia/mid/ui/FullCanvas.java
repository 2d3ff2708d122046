/*
 * Stand-in for the Nokia UI API's FullCanvas, a phone maker's device API that no package registry
 * serves. Only what the game calls is here: a Canvas that takes the whole screen, so the soft keys
 * reach keyPressed and keyReleased as -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand works here, while Nokia's FullCanvas throws on it.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
