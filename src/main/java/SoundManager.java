import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MMAPI players for the jar's sounds and tunes. A phone with no audio device throws on these
 * calls; each then does nothing, so the game goes on silent.
 */
public final class SoundManager {
	boolean soundEnabled = true;
	Player[] sounds;
	Player music;

	final void loadSounds(String[] files) {
		sounds = new Player[files.length];
		for (int i = 0; i < files.length; i++) {
			sounds[i] = createPlayer(files[i]);
		}
	}

	static final Player createPlayer(String file) {
		try {
			Player player = Manager.createPlayer(SoundManager.class.getResourceAsStream(file),
					file.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
			// Prefetched at load, so a sound starts without delay when played.
			player.prefetch();
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	// Restarts sound i from its beginning.
	final void playSound(int i) {
		// i must lie inside the loaded list; only a missing player is skipped.
		if (!soundEnabled || sounds == null || sounds[i] == null) {
			return;
		}
		try {
			// Stopping and rewinding first makes a repeat start over, since start alone does
			// nothing on a playing player.
			sounds[i].stop();
			sounds[i].setMediaTime(0);
			sounds[i].start();
		} catch (Exception e) {
		}
	}

	// Stops the current tune and loops the new one.
	final void playMusic(String file) {
		// This runs even with sound off, so the old tune always stops.
		stop();
		if (!soundEnabled) {
			return;
		}
		if ((music = createPlayer(file)) != null) {
			try {
				// -1 loops without end.
				music.setLoopCount(-1);
				music.start();
			} catch (Exception e) {
			}
		}
	}

	// Stops the tune where it is.
	final void pause() {
		if (music != null) {
			try {
				music.stop();
			} catch (Exception e) {
			}
		}
	}

	// Stops and frees the tune.
	final void stop() {
		if (music != null) {
			music.close();
			music = null;
		}
	}
}
