package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API, which no registry serves: only the member the game calls.
 * It wraps the MIDP Graphics so the game's triangles are drawn by MIDP 2.0 itself.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
