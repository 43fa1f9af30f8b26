/*
 * Drives the game through the phone harness of PhoneTestBase: each test starts at a level, presses
 * or holds keys, and reads or sets fields of Level, FantasticFour, Gui and the hero by name.
 * Results that take frames to show are waited for with await, a condition and a time limit in
 * milliseconds, because the canvas runs the game on its own frame thread. Level.bullets 0..2 are
 * the hero's shots and 3..5 the robots', as Actor.shoot and Actor.fireAt pick them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The jobs of play: the hero, the robots, the special, hurt and knock-out, the end of a level, the timer, pause and interruptions. */
public class GameTest extends PhoneTestBase {
	Object bullet(int i) throws Exception {
		return ((Object[]) phone.get("Level.bullets"))[i];
	}

	/**
	 * The left soft key text GameCanvas draws; it is empty outside the special's prompts.
	 */
	String leftLabel() throws Exception {
		return (String) Phone.member(phone.get("FantasticFour.canvas"), "leftLabel");
	}

	@Test
	public void heroWalksTurnsJumpsAndFires() throws Exception {
		phone.start().toLevel(1);
		int x = phone.heroNum("x"), y = phone.heroNum("y");
		phone.hold(Phone.RIGHT, 600);
		assertTrue(phone.heroNum("x") > x);
		// params[2] is 0 while facing right, as Actor.advance sets it when the right key is held.
		assertEquals(0, ((byte[]) phone.hero("params"))[2]);
		x = phone.heroNum("x");
		phone.hold(Phone.LEFT, 400);
		assertTrue(phone.heroNum("x") < x);
		assertEquals(1, ((byte[]) phone.hero("params"))[2]);
		// 20 * 1024 is 20 world units in the 10-bit fixed point the game uses.
		phone.press(Phone.UP).await("a jump", 2000, () -> phone.heroNum("y") > y + 20 * 1024);
		phone.await("the landing", 4000, () -> phone.heroNum("y") == y);
		phone.press(Phone.FIRE);
		// The last hold turned the hero left, so the first free player bullet, slot 0, leaves with
		// velX of -shotSpeed.
		Object shot = bullet(0);
		assertEquals(1, Phone.member(shot, "state"));
		assertTrue((Integer) Phone.member(shot, "velX") < 0);
	}

	@Test
	public void heroHFliesWithoutFalling() throws Exception {
		// Level 2's hero is type 1, which Actor.advance moves by flySpeed on up and down without
		// gravity.
		phone.start().toLevel(2);
		assertEquals(1, phone.heroNum("type"));
		int y = phone.heroNum("y");
		phone.hold(Phone.UP, 800);
		int high = phone.heroNum("y");
		assertTrue(high > y + 50 * 1024);
		// With no key held, a type 1 hero gets velY 0, so its height must not change.
		Thread.sleep(600);
		assertEquals(high, phone.heroNum("y"));
	}

	@Test
	public void shotsFlashAndDestroyRobotsTowardTheObjective() throws Exception {
		phone.start().toLevel(1);
		assertTrue((Boolean) phone.get("Level.objectiveActive"));
		String counter = phone.get("Level.targetLabel") + ": " + phone.num("Level.targetCount");
		// The objective's first tick measures scoreLabelWidth from the label plus ": 00".
		assertTrue(phone.num("Level.scoreLabelWidth") > ((Font) phone.get("FantasticFour.smallFont")).stringWidth(counter));
		Object robot = actor(10);
		// A hit sets bit 0 of params[3], which lasts only four frames, so it is checked after each
		// short burst of fire.
		phone.await("a hit", 20000, () -> {
			phone.hold(Phone.FIRE, 100);
			return (((byte[]) Phone.member(robot, "params"))[3] & 1) != 0;
		});
		phone.await("a kill toward the objective", 20000, () -> {
			phone.hold(Phone.FIRE, 100);
			return phone.num("Level.killCount") == 1;
		});
		// A kill adds killEnergy (25) through addEnergy, hence at least 25.
		assertTrue(phone.num("Level.energyPercent") >= 25);
		// dyingDelay (200 ms) after the kill, explode gives a ring whose type is 0 or less a type
		// of ringLife (64).
		phone.await("the ring", 2000, () -> {
			for (Object ring : (Object[]) phone.get("Level.particles")) {
				if ((Integer) Phone.member(ring, "type") > 0) {
					return true;
				}
			}
			return false;
		});
	}

	/** The first of the level's actors of the type. */
	Object actor(int type) throws Exception {
		for (Object actor : (Object[]) phone.get("Level.actors")) {
			if (actor != null && (Integer) Phone.member(actor, "type") == type) {
				return actor;
			}
		}
		return null;
	}

	@Test
	public void aShotWakesTheDormantRobot() throws Exception {
		phone.start().toLevel(1);
		// The dormant robot is type 32 and stays in state 0 until a player bullet wakes it.
		Object robot = actor(32);
		assertEquals(0, Phone.member(robot, "state"));
		phone.setHero("x", (Integer) Phone.member(robot, "x") - 200 * 1024);
		phone.setHero("y", (Integer) Phone.member(robot, "y"));
		// Placed 200 units left at the robot's height and turned right, the hero's shots fly at
		// the robot.
		phone.hold(Phone.RIGHT, 100);
		phone.await("the robot to wake", 10000, () -> {
			phone.press(Phone.FIRE);
			return (Integer) Phone.member(robot, "state") == 1;
		});
		// On the next tick updateRobot turns flags 16 into 8 | 64.
		phone.await("its waking", 1000, () -> ((Integer) Phone.member(robot, "flags") & 8) != 0);
	}

	@Test
	public void pickupsFillLifeEnergyAndScore() throws Exception {
		phone.start().toLevel(1);
		for (Object pickup : (Object[]) phone.get("Level.actors")) {
			if (pickup == null || (Integer) Phone.member(pickup, "type") != 11) {
				continue;
			}
			phone.set("Level.lifePercent", 50);
			phone.set("Level.energyPercent", 0);
			phone.set("Gui.score", 0);
			phone.setHero("x", (Integer) Phone.member(pickup, "x"));
			// Ten units below the pickup still overlaps its box, which spans its shape at any
			// angle.
			phone.setHero("y", (Integer) Phone.member(pickup, "y") - 10 * 1024);
			phone.await("the pickup", 2000, () -> (Integer) Phone.member(pickup, "state") == -1);
			int kind = ((int[]) Phone.member(pickup, "extraData"))[0];
			// Only the matching kind may change a value: 6 fills life, 5 energy (capped at 100), 4
			// adds bonusValue to the score.
			assertEquals(kind == 6 ? 100 : 50, phone.num("Level.lifePercent"));
			assertEquals(kind == 5 ? 100 : 0, phone.num("Level.energyPercent"));
			assertEquals(kind == 4 ? phone.num("Level.bonusValue") : 0, phone.num("Gui.score"));
		}
	}

	@Test
	public void heroIRaisesTheForceFieldFromLevelTwoAndItStopsShots() throws Exception {
		phone.start().toLevel(1);
		// On level 1 the field stays down, as advance raises it only when levelNumber is above 1.
		phone.hold(Phone.DOWN, 300);
		assertEquals(1, phone.heroNum("state"));
		phone.quit();
		phone.start().toLevel(4);
		assertEquals(2, phone.heroNum("type"));
		// keyPressed alone keeps DOWN held; the field drops on any frame without it.
		phone.display().keyPressed(Phone.DOWN);
		phone.await("the force field", 1000, () -> phone.heroNum("state") == 4);
		Object robot = actor(10);
		phone.setHero("x", (Integer) Phone.member(robot, "x") - 300 * 1024);
		phone.setHero("y", (Integer) Phone.member(robot, "y"));
		// An enemy shot ends with life left only on the hero.
		Set<Object> flying = new HashSet<>();
		phone.await("a robot's shot on the field", 20000, () -> {
			for (int i = 3; i < 6; i++) {
				Object shot = bullet(i);
				if ((Integer) Phone.member(shot, "state") == 1) {
					flying.add(shot);
				} else if (flying.contains(shot) && (Integer) Phone.member(shot, "type") > 0) {
					return true;
				}
			}
			return false;
		});
		// In state 4 an enemy bullet ends without hurt, which advance calls only in state 1.
		assertEquals(4, phone.heroNum("state"));
		assertEquals(100, phone.num("Level.lifePercent"));
		phone.display().keyReleased(Phone.DOWN);
	}

	@Test
	public void theSpecialRunsWithItsSoftKeyAndDrains() throws Exception {
		phone.start().toLevel(1);
		assertEquals("", leftLabel());
		// The POWER label is text entry 44 and shows once energy is full.
		phone.set("Level.energyPercent", 100);
		phone.await("the POWER label", 1000, () -> text(44).equals(leftLabel()));
		phone.press(Phone.SOFT_LEFT);
		assertEquals(6, phone.heroNum("state"));
		assertEquals(text(216), leftLabel());
		// The special sets energyTimer to 13000 ms and energy is derived at 130 ms a percent, so 5
		// percent goes in about 650 ms.
		phone.await("the drain", 2000, () -> phone.num("Level.energyPercent") < 95);
		phone.press(Phone.SOFT_LEFT);
		assertEquals(1, phone.heroNum("state"));
		assertEquals("", leftLabel());
	}

	@Test
	public void enemyFireHurtsAndAKnockOutCostsALife() throws Exception {
		phone.start().toLevel(1);
		phone.await("a hurt", 30000, () -> phone.num("Level.lifePercent") < 100);
		// At 1 percent, any hurt (7, 10 or 14 by difficulty) knocks the hero out.
		phone.set("Level.lifePercent", 1);
		phone.await("the knock-out", 30000, () -> phone.heroNum("state") == 9);
		assertEquals(9, phone.heroNum("form"));
		// deathDelay (2000 ms) after the knock-out, advance starts transition 2, which leads to
		// screen 16.
		phone.awaitScreen(16);
		assertEquals(2, phone.await("the life to go", 5000, () -> phone.num("Gui.lives") == 2).num("Gui.lives"));
		phone.awaitPlay();
		// A lost life restarts the same level with full life.
		assertEquals(1, phone.num("Level.levelNumber"));
		assertEquals(100, phone.num("Level.lifePercent"));
	}

	@Test
	public void reachingTheExitShowsItsDialogueThenCompletesTheLevel() throws Exception {
		phone.start().toLevel(4).walkToExit();
		assertTrue((Boolean) phone.get("Level.dialogShown"));
		// dialogIndex comes from extraData[0] of the level 4 exit.
		assertEquals(79, phone.num("Level.dialogIndex"));
		// FIRE counts as select, as keySelect includes its bit, so it closes the dialogue and
		// starts transition 1.
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("Level.transitionType"));
		phone.awaitScreen(16);
	}

	@Test
	public void theTimerCountsDownAndRunningOutFailsTheLevel() throws Exception {
		phone.start().toLevel(1);
		// The timer actor's first tick sets timeRemaining to extraData[0] seconds.
		assertTrue((Boolean) phone.get("Level.timerEnabled"));
		int time = phone.num("Level.timeRemaining");
		Thread.sleep(500);
		assertTrue(phone.num("Level.timeRemaining") < time);
		// With 300 ms left, the countdown ends well within the wait and fails the level as
		// transition 2.
		phone.set("Level.timeRemaining", 300);
		phone.await("the time out", 3000, () -> phone.num("Level.transitionType") == 2);
		phone.awaitScreen(16);
	}

	@Test
	public void pauseOpensTheMenuAndContinueResumes() throws Exception {
		phone.start().toLevel(1);
		phone.press(Phone.SOFT_RIGHT).awaitScreen(6);
		int x = phone.heroNum("x");
		phone.choose(0).await("play", 2000, () -> phone.num("FantasticFour.appState") == 6);
		assertTrue((Boolean) phone.get("Level.inLevel"));
		// An unchanged x shows the level stood still while the menu was up.
		assertEquals(x, phone.heroNum("x"));
	}

	@Test
	public void anInterruptionPausesALevelButLeavesAMenuWhereItWas() throws Exception {
		phone.start().toLevel(3);
		phone.interrupt().awaitScreen(6);
		phone.choose(0).await("play", 2000, () -> phone.num("FantasticFour.appState") == 6);
		assertEquals(3, phone.num("Level.levelNumber"));
		// From the pause menu, items 3 then 1 lead back to screen 1 outside any level.
		phone.press(Phone.SOFT_RIGHT).awaitScreen(6).choose(3).awaitScreen(9).choose(1).awaitScreen(1);
		phone.interrupt();
		// Outside a level an interruption leaves the state and screen as they were.
		assertEquals(5, phone.num("FantasticFour.appState"));
		assertEquals(1, phone.num("Gui.screenState"));
	}
}
