/*
 * Stand-in for the Nokia UI API's DirectUtils, a phone maker's device API that no package registry
 * serves. Only createImage, which the game calls, is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia's createImage keeps the alpha byte for transparency; this one always paints an opaque
 * image.
 */
public class DirectUtils {

	/**
	 * A mutable image of the given size filled with the colour argb. MIDP mutable images are
	 * opaque, so the alpha byte is dropped and 0 gives black.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(argb & 0xFFFFFF);
		g.fillRect(0, 0, width, height);
		return image;
	}
}
