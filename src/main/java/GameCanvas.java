import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas: runs the frame thread, turns key events into the bit masks the game
 * reads, and draws the two soft key labels over each frame.
 */
public final class GameCanvas extends Canvas implements Runnable {
	// One animation frame is 66 units, so a frame every 66 ms plays animations at their speed.
	static final int frameTime = 66;
	static Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	// Key events arrive on another thread, so they collect here until updateInput takes them.
	int heldKeys, tappedKeys, tappedDigit = -1;
	String leftLabel = "", rightLabel = "";
	int labelColor = 0xFFFFFF;
	/**
	 * volatile, so stop() from another thread is seen at the loop's next check.
	 */
	volatile Thread thread;

	GameCanvas(MIDlet midlet) {
		setFullScreenMode(true);
	}

	final void start() {
		thread = new Thread(this);
		thread.start();
	}

	final void stop() {
		thread = null;
	}

	public final void run() {
		// stop() or a fresh start() ends this loop, as the field no longer names this thread.
		while (thread == Thread.currentThread()) {
			long frameStart = System.currentTimeMillis();
			FantasticFour.update();
			repaint();
			serviceRepaints();
			long wait = frameTime - (System.currentTimeMillis() - frameStart);
			try {
				// The sleep is at least 1 ms even after a slow frame, so other threads still get a
				// turn.
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Called first thing each frame. A key pressed and released since the last frame still counts
	 * as held once, so a quick tap is not lost.
	 */
	final synchronized void updateInput() {
		// keyState holds only the new presses; pressedKeys adds what is still held.
		FantasticFour.keyState = tappedKeys;
		FantasticFour.pressedKeys = heldKeys | tappedKeys;
		FantasticFour.keyCode = tappedDigit;
		tappedKeys = 0;
		tappedDigit = -1;
	}

	final synchronized void reset() {
		heldKeys = tappedKeys = 0;
		tappedDigit = -1;
	}

	// -1 draws the labels white.
	final void setSoftKeys(String left, String right, int color) {
		leftLabel = left;
		rightLabel = right;
		labelColor = color == -1 ? 0xFFFFFF : color;
	}

	// The phone covered the game (a call, an alert): a running level goes to the pause menu.
	protected final void hideNotify() {
		FantasticFour.pauseGame();
	}

	protected final void paint(Graphics g) {
		FantasticFour.drawFrame(g);
		// Resets the clip so the labels reach the bottom corners whatever clip drawFrame left.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setFont(labelFont);
		g.setColor(labelColor);
		g.drawString(leftLabel, 2, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(rightLabel, getWidth() - 2, getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
	}

	protected final synchronized void keyPressed(int code) {
		int bit = keyBit(code);
		heldKeys |= bit;
		tappedKeys |= bit;
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			tappedDigit = code - KEY_NUM0;
		}
	}

	protected final synchronized void keyReleased(int code) {
		heldKeys &= ~keyBit(code);
	}

	// Digits d are bit 12 + d; soft keys are -6 (left) and -7 (right) on the emulator's phone.
	private int keyBit(int code) {
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			// For example, KEY_NUM5 gives 1 << 17 = 0x20000, the digit half of Actor.keyFire.
			return 1 << (12 + code - KEY_NUM0);
		}
		switch (code) {
			case -6:
				// 0x800 is Actor.keySpecial.
				return 0x800;
			case -7:
				return 0x400;
		}
		int action;
		try {
			// getGameAction throws on a code that is no key, and that code then maps to no bit.
			action = getGameAction(code);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
			case LEFT:
				return 1;
			case RIGHT:
				return 2;
			case UP:
				return 4;
			case DOWN:
				return 8;
			case FIRE:
				return 0x200;
		}
		return 0;
	}
}
