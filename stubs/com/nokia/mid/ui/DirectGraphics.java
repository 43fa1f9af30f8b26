package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API, which no registry serves: only the member the game calls,
 * drawn through MIDP 2.0 Graphics.fillTriangle. The alpha byte of the colour is ignored.
 */
public class DirectGraphics {

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
		graphics.setColor(argbColor & 0xFFFFFF);
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
}
