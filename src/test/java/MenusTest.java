/*
 * Drives the game's menus through the Phone helper. Each test starts the MIDlet, presses or dials
 * keys, then polls the game's statics (appState, Gui.screenState, Gui.selection) until the
 * expected screen shows. A screen counts only at appState 5 with no transition running, so each
 * choose follows an awaitScreen. Within one test the emulator and its in-memory record store live
 * on, so quit then start acts as a restart that keeps saved settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of the menus, each driven through the canvas keys of the running MIDlet. */
public class MenusTest extends PhoneTestBase {
	@Test
	public void startShowsBothLogoPairsThenLoadsToTheLanguageMenu() throws Exception {
		phone.start();
		// Boot goes through appState 1, then 2 after FIRE, 4 while loading, and 5 once the menus
		// show.
		phone.await("first logos", 5000, () -> phone.num("FantasticFour.appState") == 1);
		Object[] logos = (Object[]) phone.get("FantasticFour.logoImages");
		assertNotNull(logos[0]);
		assertNotNull(logos[1]);
		phone.press(Phone.FIRE).await("second logos", 5000, () -> phone.num("FantasticFour.appState") == 2);
		assertNotNull(logos[0]);
		assertNotNull(logos[1]);
		phone.press(Phone.FIRE).await("loading", 5000, () -> phone.num("FantasticFour.appState") == 4);
		assertEquals("v1.0.0", phone.get("FantasticFour.versionText"));
		phone.awaitScreen(0);
		assertEquals(256, phone.num("FantasticFour.loadProgress"));
		Object[] images = (Object[]) phone.get("FantasticFour.loadedImages");
		for (Object image : images) {
			assertNotNull(image);
		}
	}

	@Test
	public void eachLanguageLoadsItsStringsAndTheTitleTuneFollows() throws Exception {
		String[] play = {"PLAY", "JOUER", "SPIELEN", "JUGAR"};
				for (int language = 0; language < 4; language++) {
			phone.start().toLanguageMenu();
			phone.choose(language).awaitScreen(1);
			// Text 27 is checked as the PLAY item, and each pass starts afresh so the strings of
			// that language are loaded.
			assertEquals(play[language], text(27));
			assertEquals(217, ((String[]) phone.get("FantasticFour.textStrings")).length);
			Object sound = phone.get("FantasticFour.soundManager");
			phone.await("the title tune", 3000, () -> Phone.member(sound, "music") != null);
			phone.quit();
		}
	}

	@Test
	public void optionsAreSavedAndSurviveARestartUntilTheGameIsReset() throws Exception {
		phone.start().toMainMenu();
		// Options is main item 1 (screen 2) and its first entry is screen 7; item 1 there turns
		// sound off and returns to screen 2.
		phone.choose(1).awaitScreen(2).choose(0).awaitScreen(7).choose(1).awaitScreen(2);
		assertEquals(0, setting(0));
		Object sound = phone.get("FantasticFour.soundManager");
		assertEquals(false, Phone.member(sound, "soundEnabled"));
		assertEquals(null, Phone.member(sound, "music"));
		phone.choose(1).awaitScreen(8).choose(2).awaitScreen(2);
		assertEquals(2, setting(1));
		phone.choose(2).awaitScreen(19).press(Phone.SOFT_RIGHT).awaitScreen(2);
		phone.quit();

		// The second start reuses the same record store, so the saved options must come back.
		phone.start().toMainMenu();
		assertEquals(0, setting(0));
		assertEquals(2, setting(1));
		Object quiet = phone.get("FantasticFour.soundManager");
		assertEquals(false, Phone.member(quiet, "soundEnabled"));
		// This gives the title tune time to begin; with sound saved off, music must stay null.
		Thread.sleep(1500);
		assertEquals(null, Phone.member(quiet, "music"));

		// Options item 3 leads through screens 17 and 18, after which both settings are expected
		// back at 1 and sound on.
		phone.choose(1).awaitScreen(2).choose(3).awaitScreen(17).choose(1).awaitScreen(18);
		assertEquals(1, setting(0));
		assertEquals(1, setting(1));
		assertEquals(true, Phone.member(quiet, "soundEnabled"));
		assertNotNull(Phone.member(quiet, "music"));
		phone.quit();
		phone.start().toMainMenu();
		assertEquals(1, setting(1));
	}

	@Test
	public void helpPagesScrollAndAboutRollsIntoTheCredits() throws Exception {
		phone.start().toMainMenu();
		for (int page = 0; page < 2; page++) {
			phone.choose(2).awaitScreen(3).choose(page).awaitScreen(11 + page);
			Thread.sleep(200);
			phone.press(Phone.DOWN);
			assertTrue(phone.num("Gui.scrollOffset") > 0);
			phone.press(Phone.UP);
			assertEquals(0, phone.num("Gui.scrollOffset"));
			phone.press(Phone.SOFT_RIGHT).awaitScreen(3).press(Phone.SOFT_RIGHT).awaitScreen(1);
		}
		phone.choose(3).awaitScreen(4);
		// About rolls into the credits (screen 5) and back to the main menu without keys, hence
		// the long timeouts.
		phone.await("the credits", 60000, () -> phone.num("Gui.screenState") == 5);
		phone.await("the main menu", 60000, () -> phone.num("Gui.screenState") == 1);
		assertEquals(3, phone.num("Gui.selection"));
	}

	@Test
	public void exitAsksThenShowsTheTitleAndQuits() throws Exception {
		phone.start().toMainMenu();
		phone.choose(4).awaitScreen(13).choose(1).awaitScreen(15);
		// The title screen must stay up for at least two seconds before the MIDlet quits.
		Thread.sleep(2000);
		assertTrue(phone.running());
		phone.await("the MIDlet to quit", 6000, () -> !phone.running());

		phone.start().toLanguageMenu().press(Phone.SOFT_RIGHT).awaitScreen(15);
		phone.await("the MIDlet to quit", 7000, () -> !phone.running());
	}

	@Test
	public void cheatCodesUnlockLevelEntryWhichTakesTwoDigits() throws Exception {
		phone.start().toMainMenu();
		phone.dial("782237");
		// Each code sets its own flag: 782237 gives 16, then 267642 adds 1 for 17.
		assertEquals(16, phone.num("FantasticFour.unlockFlags"));
		phone.dial("267642");
		assertEquals(17, phone.num("FantasticFour.unlockFlags"));
		phone.choose(0).awaitScreen(14);
		assertEquals(3, phone.num("Gui.itemCount"));
		phone.choose(2).awaitScreen(20);
		// Level entry reads two digits per try; 00 and 14 are expected to be refused and leave
		// screen 20, while 07 opens level 7.
		phone.dial("00").dial("14");
		assertEquals(20, phone.num("Gui.screenState"));
		phone.dial("07").awaitScreen(10);
		assertEquals(7, phone.num("Level.levelNumber"));
	}
}
