import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet in MicroEmulator without a window, as the phone would: its frame thread, its
 * keys, its record store. The game's classes live in the emulator's own class loader, so their
 * statics are read and written through that loader.
 */
final class Phone {
	/**
	 * These are the negative key codes that MIDP canvases get for the cursor, fire and soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final Common emulator;
	MIDlet midlet;

	Phone() throws Exception {
		Headless headless = new Headless();
		// Headless keeps its emulator in a private field, so reflection is needed to call
		// initParams and initMIDlet.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		emulator = (Common) field.get(headless);
		// The record store stays in memory for as long as this emulator lives, across restarts.
		List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes",
				"--propertiesjad", "target/FantasticFour.jad", "FantasticFour"));
		// The record store is in memory and belongs to this emulator, so each new Phone starts
		// with no saved settings.
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	/** Starts a fresh copy of the MIDlet: new class loader, new statics, the same record store. */
	Phone start() throws Exception {
		// Each call gives a new class loader, so the game's statics start again from their initial
		// values.
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		return this;
	}

	boolean running() {
		// Identity test: the MIDlet no longer counts as running once it is destroyed, cleared or
		// replaced by a new start().
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	Class<?> type(String name) throws Exception {
		// The lookup goes through the current MIDlet's loader, because a class of the same name
		// from the test's loader has separate statics.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	Field field(String name) throws Exception {
		// The name is split at the last dot, e.g. "FantasticFour.appState" gives class
		// FantasticFour and field appState.
		int dot = name.lastIndexOf('.');
		Field field = type(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
		field.setAccessible(true);
		return field;
	}

	/** A static of the game, named Class.field. */
	Object get(String name) throws Exception {
		return field(name).get(null);
	}

	int num(String name) throws Exception {
		// Any numeric field type works here; a Boolean field throws ClassCastException.
		return ((Number) get(name)).intValue();
	}

	/** A field of one of the game's objects. */
	static Object member(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases a key, held long enough for the frame thread to see it. */
	Phone press(int... keys) throws InterruptedException {
		for (int key : keys) {
			// Each key is held 90 ms and followed by a 90 ms gap, so the frame thread sees the
			// press and then the release.
			display().keyPressed(key);
			Thread.sleep(90);
			display().keyReleased(key);
			Thread.sleep(90);
		}
		return this;
	}

	/** Taps digit keys, e.g. "267642", each released before the next frame reads it. */
	Phone dial(String digits) throws InterruptedException {
		for (char c : digits.toCharArray()) {
			// The character code is used as the key code, e.g. '7' is 55, which MIDP defines as
			// KEY_NUM7.
			display().keyPressed(c);
			display().keyReleased(c);
			// The pause comes after the release, so the game has to catch the press between
			// frames.
			Thread.sleep(180);
		}
		return this;
	}

	void hold(int key, long ms) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(ms);
		display().keyReleased(key);
	}

	/** Covers the game with another screen, as a call would, then gives the display back to it. */
	Phone interrupt() throws Exception {
		Display display = Display.getDisplay(midlet);
		Displayable game = display.getCurrent();
		display.setCurrent(new Form("call"));
		// The game is restored only after the cover has really replaced it.
		await("the cover", 2000, () -> display.getCurrent() != game);
		display.setCurrent(game);
		return await("the game back", 2000, () -> display.getCurrent() == game);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits for the condition, failing after the timeout. */
	Phone await(String what, long timeoutMs, Condition condition) throws Exception {
		// The condition is checked before the clock, so one that already holds returns at once.
		// Exceptions it throws pass straight through.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
		return this;
	}

	Phone awaitScreen(int screen) throws Exception {
		// Besides the screen number, this needs state 5 and no running transition, so that the
		// next key press reaches this screen.
		return await("screen " + screen, 30000,
				() -> num("FantasticFour.appState") == 5 && num("Gui.screenState") == screen && num("Gui.transitionTimer") == 0);
	}

	/** Skips the logos and loading, then waits for the language menu. */
	Phone toLanguageMenu() throws Exception {
		await("the logos", 20000, () -> {
			// FIRE is pressed only before state 4, so no key is pressed during loading.
			if (num("FantasticFour.appState") < 4) {
				press(FIRE);
			}
			return num("FantasticFour.appState") == 5;
		});
		return awaitScreen(0);
	}

	/** Chooses English on the language menu and waits for the main menu. */
	Phone toMainMenu() throws Exception {
		toLanguageMenu().press(FIRE);
		return awaitScreen(1);
	}

	/** Moves the highlight to item i and selects it. */
	Phone choose(int item) throws Exception {
		// This only moves down, so it relies on the menu wrapping round to reach items above the
		// highlight.
		while (num("Gui.selection") != item) {
			press(DOWN);
		}
		return press(FIRE);
	}

	/** A field of the hero, Level.player. */
	Object hero(String name) throws Exception {
		return member(get("Level.player"), name);
	}

	int heroNum(String name) throws Exception {
		return ((Number) hero(name)).intValue();
	}

	void setHero(String name, int value) throws Exception {
		Object hero = get("Level.player");
		Field field = hero.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(hero, value);
	}

	/** Presses select until the cutscene ends. */
	Phone skipCutscene() throws Exception {
		return await("the cutscene to end", 20000, () -> {
			if (num("Level.pendingState") != -1) {
				press(FIRE);
			}
			return num("Level.pendingState") == -1;
		});
	}

	/** Waits until the level is up and the hero can move, skipping any cutscene on the way. */
	Phone awaitPlay() throws Exception {
		return await("play", 30000, () -> {
			if (num("Level.pendingState") != -1) {
				press(FIRE);
			}
			return num("FantasticFour.appState") == 6 && (Boolean) get("Level.inLevel")
					&& !(Boolean) get("Level.spawnPending") && heroNum("state") == 1;
		});
	}

	/** Puts the hero a little left of the level's exit and walks it there. */
	Phone walkToExit() throws Exception {
		Object exit = ((Object[]) get("Level.actors"))[num("Actor.exitIndex")];
		// The hero is set 150 * 1024 in x before the exit, and RIGHT is then held for 2 s.
		setHero("x", (Integer) member(exit, "x") - 150 * 1024);
		hold(RIGHT, 2000);
		return this;
	}

	/** Opens level n through the cheat for level entry, then plays it. */
	Phone toLevel(int n) throws Exception {
		toMainMenu().dial("267642").choose(0).awaitScreen(14).choose(2).awaitScreen(20);
		// The level number is always sent as two digits, e.g. 7 becomes "07".
		dial(String.valueOf(n / 10) + n % 10).awaitScreen(10);
		return awaitPlay();
	}

	void quit() throws Exception {
		if (running()) {
			// destroyApp is called only on this Phone's own MIDlet, and clear always runs, so
			// quitting twice does no harm.
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		MIDletBridge.clear();
	}
}
