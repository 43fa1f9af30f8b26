/*
 * Plays the game's course through the phone harness: a new game into the intro cutscene, loading
 * each level with its hero, success with its tally and saved progress, failure after the last
 * life, and winning the last level. Cutscenes are followed by comparing Level.cutsceneText with
 * text entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of the game's course: new game, every level, success, failure, the last level. */
public class LevelsTest extends PhoneTestBase {
	void awaitLine(int i) throws Exception {
		phone.await("cutscene line " + i, 15000, () -> text(i).equals(phone.get("Level.cutsceneText")));
	}

	/** Meets the objective of the level being played. */
	void completeObjective() throws Exception {
		// Setting killCount to targetCount meets the objective; the level's end shows as
		// transition type 1.
		phone.set("Level.killCount", phone.num("Level.targetCount"));
		phone.await("the level's end", 3000, () -> phone.num("Level.transitionType") == 1);
	}

	@Test
	public void newGameIntroducesTheHeroThenPlaysTheIntroCutscene() throws Exception {
		phone.start().toMainMenu();
		phone.choose(0).awaitScreen(14).choose(1).awaitScreen(10);
		awaitLine(85);
		assertEquals(text(80), phone.get("Level.cutsceneSpeakerName"));
		assertNotNull(phone.get("Level.cutsceneSpeaker"));
		phone.press(Phone.FIRE);
		awaitLine(86);
		phone.awaitPlay();
		assertEquals(2, phone.heroNum("type"));
		assertNotNull(phone.get("Level.actors"));
	}

	@Test
	public void everyLevelLoadsFromLevelEntryWithItsHero() throws Exception {
		byte[] heroes = {2, 2, 1, 0, 2, 1, 3, 0, 1, 3, 0, 1, 3, 2};
		// ids maps a level number to its level id and heroes gives each id's hero type; level 5,
		// for example, is id 6, a type 3 hero and no objective, as only odd ids have one.
		byte[] ids = {0, 1, 2, 3, 4, 6, 5, 7, 9, 8, 10, 13, 11, 12};
				for (int level = 1; level <= 13; level++) {
			phone.start().toLevel(level);
			assertEquals(heroes[ids[level]], phone.heroNum("type"));
			assertEquals(ids[level] % 2 == 1, phone.get("Level.objectiveActive"));
			int x = phone.heroNum("x");
			phone.hold(Phone.RIGHT, 300);
			assertTrue(phone.heroNum("x") > x);
			phone.quit();
		}
	}

	@Test
	public void successPlaysTheTallyAndSavesTheNextLevelForContinue() throws Exception {
		phone.start().toMainMenu();
		phone.choose(0).awaitScreen(14).choose(1).awaitScreen(10).awaitPlay();
		phone.set("Gui.pieces", 3);
		completeObjective();
		awaitLine(88);
		phone.skipCutscene().awaitScreen(16);
		phone.awaitScreen(10);
		assertEquals(2, phone.num("Level.levelNumber"));
		// Settings 4, 5 and 6 hold the next level, the lives and the score that the continue at
		// the end restores.
		assertEquals(2, setting(4));
		assertEquals(4, setting(5));
		assertEquals(2000, setting(6));
		assertEquals(0, setting(7));
		phone.awaitPlay();
		assertEquals(0, phone.num("Level.killCount"));
		phone.press(Phone.SOFT_RIGHT).awaitScreen(6).choose(3).awaitScreen(9).choose(1).awaitScreen(1);
		phone.choose(0).awaitScreen(14).choose(0).awaitScreen(10);
		assertEquals(2, phone.num("Level.levelNumber"));
		assertEquals(4, phone.num("Gui.lives"));
		assertEquals(2000, phone.num("Gui.score"));
	}

	@Test
	public void losingTheLastLifePlaysTheFailAndLostCutscenes() throws Exception {
		phone.start().toLevel(1);
		phone.set("Gui.lives", 1);
		// One life and 100 ms on the timer make the time-out the game's last failure.
		phone.set("Level.timeRemaining", 100);
		phone.awaitScreen(16);
		awaitLine(90);
		// Cutscene type 2 is the failed level; type 4, after two presses, the lost game.
		assertEquals(2, phone.num("Level.cutsceneType"));
		phone.press(Phone.FIRE, Phone.FIRE);
		awaitLine(95);
		assertEquals(4, phone.num("Level.cutsceneType"));
		phone.skipCutscene().awaitScreen(1);
		assertEquals(false, phone.get("FantasticFour.ready"));
	}

	@Test
	public void finishingTheLastLevelPlaysTheWonCutsceneAndTheVictoryText() throws Exception {
		// Level 13's exit closes its dialogue on FIRE, leading to the won cutscene, type 3.
		phone.start().toLevel(13).walkToExit().press(Phone.FIRE).awaitScreen(16);
		awaitLine(92);
		assertEquals(3, phone.num("Level.cutsceneType"));
		phone.skipCutscene().awaitScreen(21);
		phone.press(Phone.FIRE).awaitScreen(1);
	}
}
