/*
 * Holds all level, camera, HUD and cutscene state as static fields and runs one frame at a time.
 * update() and render() pick a branch from pendingState: while it is not -1 a cutscene script runs
 * and is drawn, otherwise the level plays. Play starts lazily in startLevel, which loads the level
 * tables, spawns actors, builds the player, bullets and particles and places the camera.
 * updateGame then runs exactly one of the transition, spawn-intro, dialog, death or play branches.
 * updateCamera produces worldScale and the view and clip rectangles that toScreenX/toScreenY,
 * shape culling and bullet tests read. World coordinates use 10-bit fixed point, and the small
 * helpers at the end do that arithmetic.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Level {
	/**
	 * Reset at the start of the first drawLevelShapes pass and counted up for each visible group
	 * and drawn part.
	 */
	static int drawnGroupCount;
	static int drawnShapeCount;
	/**
	 * Shift that turns raw shape values from levelData into 10-bit fixed point, so a stored 40
	 * becomes 40960.
	 */
	static int fixedShift = 10;
	static FantasticFour game;
	static Graphics graphics;
	/**
	 * The constructor fills randomTable once with 256 random bytes; nextRandomByte and randomRange
	 * step through it with a wrapping index, so the sequence repeats every 256 draws.
	 */
	static Random random = new Random();
	static byte[] randomTable = new byte[256];
	static int randomIndex;
	/**
	 * The view rectangle is the visible world area. The clip rectangle is zoomFactor times wider
	 * and taller. updateCamera sets both each frame, and drawing and bullet hits use them for
	 * culling.
	 */
	static int screenHeight, screenWidth, centerX, centerY;
	static int clipRight, clipLeft, clipBottom, clipTop;
	static int viewRight, viewLeft, viewBottom, viewTop;
	static int zoomFactor = 2;
	static int levelNumber = 1;
	/**
	 * -1 means no cutscene is running. Any other value is a level number used to pick the cutscene
	 * file from Gui.levelIds.
	 */
	static int pendingState = -1;
	/**
	 * Indexes cutsceneSuffixes for values 0 to 2, picks a fixed file for 3 and 4, and selects what
	 * endCutscene does next.
	 */
	static int cutsceneType = 0;
	static boolean needsRedraw,
			showFullEnergy = true,
			inLevel,
			timerEnabled;
	/**
	 * drawHud and updateSpawns treat timeRemaining / 1000 as whole seconds.
	 */
	static int timeRemaining;
	static boolean objectiveActive;
	static int difficultyLevel,
			targetCount,
			killCount,
			spawnCounter;
	static long lastSpawnTime;
	static int frameTick;
	static boolean spawnEnabled;
	static int arrowIndex;
	static int fireDelay,
			fireRange,
			fireCount,
			fireSpeed;
	static int transitionType,
			levelBonus,
			bonusValue,
			tickCount;
	static Actor player, secondaryActor;
	/**
	 * While the player is in state 6 or 7 this counts down by frame time, and energyPercent is
	 * energyTimer / 130, so 13000 shows as 100.
	 */
	static long energyTimer;
	static int startX,
			startY,
			startHero,
			cheatHero,
			timeShift = 1;
	static short[]
			playerFrames,
			playerSoundData;
	static int
			outlineColor,
			dialogColorB;
	static boolean
			finishedFlag,
			unusedFlagA,
			unusedFlagB;
	static int animPhase;
	static boolean collidedX,
			unusedFlagC,
			unusedFlagD;
	static int scoreA, scoreB, scoreC;
	static boolean collided;
	static int gravity;
	/**
	 * One lazily filled slot per getShape id, 0 to 18; it exists only between startLevel and
	 * unloadLevel.
	 */
	static short[][] levelShapeCache;
	/**
	 * Six bullets: slots 0 to 2 belong to the player and 3 to 5 to enemies. State 1 means active,
	 * and type is the remaining lifetime in frames.
	 */
	static Actor[] bullets;
	final static int[]
			sizeTableA = { 15360, 15360, 15360, 15360 },
			sizeTableB = { 8192, 4096, 8192, 8192 };
	/**
	 * Five particle actors; a particle is drawn and moved while its type, used as a lifetime,
	 * stays above 0.
	 */
	static Actor[] particles,
			actors;
	static int actorCount;
	static int backgroundColor;
	/**
	 * cameraX, cameraY and cameraDistance are world fixed-point values. worldScale, derived from
	 * cameraDistance, is screen pixels per world unit with 1024 meaning 1.0.
	 */
	static int shakeDecay = 3,
			cameraX = 0,
			cameraY = 0,
			cameraDistance = 1024,
			worldScale,
			lookAhead,
			scaleFactor;
	static int shakeAmount = 0;
	/**
	 * 1024 means 1.0. updateCamera moves zoomCurrent 40% of the way toward zoomTarget on each
	 * call, and zoomBase is the level's configured value.
	 */
	static int zoomCurrent,
			zoomBase,
			zoomTarget;
	static boolean isFlying;
	/**
	 * Two (x, y) pairs: point 0 sits above the player and point 1 sits at the look-ahead. The
	 * camera aims at their midpoint.
	 */
	static int[] cameraPoints = new int[4];
	/**
	 * Shape definitions loaded from the "ent_" resource; records in levelTable point into it.
	 */
	static short[] levelData;
	/**
	 * Layout: entries 0 to 4 hold the counts of shapes, lines, entities and boxes plus the entity
	 * entry size. Then come shape and line records of 3 values each, entity records of stride
	 * values, and collision boxes of 4 values each.
	 */
	static int[] levelTable;
	static int shapeStart, lineStart, entityStart, shapeDataStart;
	static byte[] cutsceneScript;
	static int scriptPos;
	static CommandHandler[] cutsceneSprites;
	static String[] cutsceneSpriteNames = {
			"f_head_a", "h_head_a", "i_head_a", "t_head_a", "d_head_a",
			"j_head_a", "bax", "ship", "group" };
	static CommandHandler cutsceneSpeaker;
	static String cutsceneText;
	static String cutsceneSpeakerName;
	static int speakerSide;
	static String hudTimeText;
	static int timeLabelWidth, timeLabelHeight;
	static String targetLabel;
	static int scoreLabelWidth, scoreLabelHeight;
	static boolean dialogShown;
	static Actor finishingActor;
	static boolean deathPending;
	static boolean spawnPending;
	static long stateStartTime;
	static int dialogIndex;
	static boolean stopLabelShown = false;
	static int lifePercent,
			initialHealth = 50;
	static int energyPercent = 0;
	static int cycleIndex = 0;
	static int hudWidth = 120;
	/**
	 * Largest upward push, 50 units in fixed point, that moveWithCollision accepts as a step-up
	 * when the overlap is larger than the move itself.
	 */
	static int bounceLimit = 51200;
	static int cutsceneScale = 1024;
	/**
	 * Argument byte count for each cutscene opcode 0 to 5. Script scans advance by this count plus
	 * one for the opcode.
	 */
	final static byte[] commandArgLengths = { 1, 2, 2, 1, 0, 0 };
	static int cutsceneSlideX = 31,
			cutsceneSlideY = -22,
			cutsceneCenterX = 51200,
			cutsceneCenterY = 10240,
			cameraBaseOffset = 184320,
			cameraLeadY = 204800,
			cameraLeadY2 = 204800,
			zoomLimit = 51200;
	/**
	 * speedFactor 3072 means 3.0. The camera distance is clamped between 75 and 2500 world units.
	 */
	static int speedFactor = 3072,
			minDistance = 76800,
			maxDistance = 2560000;
	static String[]
			cutsceneSuffixes = { "i", "s", "f" };
	/**
	 * Size of the arc drawn around a type 2 player in state 4, in fixed-point world units.
	 */
	static int fieldWidth = 174080,
			fieldHeight = 215040;
	static int arcAngle = 100;
	static int fieldOffsetX = -fieldWidth,
			fieldOffsetY = 0;
	/**
	 * Quarter-wave table of 64 entries rising to 1024; sinLookup and cosLookup mirror and negate
	 * it to cover a full turn of 256 steps.
	 */
	private final static short[]
			sinTable = {
					0, 25, 50, 76, 101, 126, 151, 176, 201, 225,
					250, 274, 299, 323, 346, 370, 394, 417, 440, 462,
					485, 507, 529, 550, 571, 592, 612, 632, 652, 671,
					690, 709, 727, 744, 761, 778, 794, 810, 825, 840,
					854, 868, 881, 893, 905, 917, 928, 938, 948, 957,
					966, 974, 982, 989, 995, 1000, 1006, 1010, 1014, 1017,
					1020, 1022, 1023, 1024 };

	/**
	 * Leaves every static untouched; game and the screen metrics are set only by the owner
	 * constructor.
	 */
	public Level() {
	}

	/**
	 * Must run before any other member, because nearly every method reads game and the copied
	 * screen sizes.
	 */
	Level(FantasticFour owner) {
		game = owner;

		screenHeight = game.screenHeight;
		screenWidth = game.screenWidth;

		centerX = game.centerX;
		centerY = game.centerY;

		for (int i = 0; i < 256; i++)
			randomTable[i] = (byte) random.nextInt();

		randomIndex = 0;
	}

	/**
	 * One logic frame: tickCount counts frames, and the key bit 1024 is checked after the state
	 * update so the frame still completes before screen 6 opens.
	 */
	static final void update() {
		tickCount++;
		if (pendingState != -1) {
			advanceCutscene();
		} else {
			updateGame();
		}

		if ((game.keyState & 1024) != 0) {
			game.soundManager.playSound(0);
			Gui.setScreen(6, 0);
			game.appState = 5;
		}
	}

	static final void render() {
		if (pendingState != -1) {
			drawCutscene();
		} else {
			renderGame();

			// renderGame draws nothing when no level is loaded, so this banner shows alone until
			// the next updateGame call starts the level.
			if (!inLevel) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xFFFFFFFF);
				graphics.fillRect(0, centerY - 20, game.screenWidth, 40);
				graphics.setColor(0xFF202020);
				graphics.fillRect(0, centerY - 17, game.screenWidth, 34);
				graphics.setColor(0xFFFFFFFF);
				graphics.setFont(game.smallFont);
				graphics.drawString(game.textStrings[213], centerX, centerY - 10, 0x11);
			}

		}
	}

	/**
	 * Runs every game frame, so each unlock bit keeps acting while it is set. Bits 8 and 0x10 both
	 * choose cheatHero and set bit 2; when both are set, 0x10 runs second and its 0 wins. Bit 2
	 * holds energy at 100, and bit 4 holds life at 100.
	 */
	static final void applyFlags() {
		if ((game.unlockFlags & 8) != 0) {
			cheatHero = 1;
			game.unlockFlags |= 2;
		}

		if ((game.unlockFlags & 0x10) != 0) {
			cheatHero = 0;
			game.unlockFlags |= 2;
		}

		if ((game.unlockFlags & 2) != 0) {
			energyPercent = 100;
			energyTimer = game.elapsedTime;
		}

		if ((game.unlockFlags & 4) != 0) {
			lifePercent = 100;
		}
	}

	/**
	 * Starts the level if needed, drains energy, keeps the soft keys in step, then runs exactly
	 * one branch in priority order: transition, spawn intro, dialog, death, then normal play.
	 */
	static final void updateGame() {
		if (!inLevel) {
			startLevel();
		}

		if (player.state == 6 || player.state == 7) {
			// Example: with energyTimer at 6500 and a frameTimeDelta of 50, energyTimer becomes
			// 6450 and energyPercent becomes 49.
			energyTimer = energyTimer - game.frameTimeDelta;
			energyPercent = (int) (energyTimer / 130);
			if (energyPercent < 0)
				energyPercent = 0;
		}

		applyFlags();
		boolean wasFull = showFullEnergy;
		if (energyPercent == 100) {
			showFullEnergy = true;
		} else {
			showFullEnergy = false;
		}

		// The soft keys are changed only when the full-energy state flips, not on every frame.
		if (wasFull != showFullEnergy) {
			if (showFullEnergy) {
				game.canvas.setSoftKeys(game.textStrings[44], game.textStrings[20], -1);
			} else {
				game.canvas.setSoftKeys("", game.textStrings[20], -1);
			}
		}

		if (player.state == 6 || player.state == 7) {
			if (!stopLabelShown) {
				game.canvas.setSoftKeys(game.textStrings[216], game.textStrings[20], -1);
				stopLabelShown = true;
			}
		} else {
			// Clearing showFullEnergy here makes the next frame see a flip again if energy is
			// still full, so the full-energy soft key label comes back.
			if (stopLabelShown) {
				game.canvas.setSoftKeys("", game.textStrings[20], -1);

				stopLabelShown = false;
				showFullEnergy = false;
			}
		}

		// Shows text 181 + type - 1 for the transition and waits 2000 from stateStartTime. Until
		// then only the camera follows, and on time over the player also keeps advancing.
		if (transitionType != 0) {
			dialogShown = true;
			dialogIndex = 181 + transitionType - 1;
			if (game.elapsedTime - stateStartTime > 2000) {
				unloadLevel();
				switch (transitionType) {
					case 1: { // level complete
						pendingState = levelNumber;
						cutsceneType = 1;
						startCutscene();
					}
						break;

					case 2: { // time over
						Gui.setScreen(16, 0);
						game.appState = 5;
					}
						break;
				}
				// Return at once, because unloadLevel has just nulled the player and the level
				// tables that the rest of this method reads.
				return;
			}

			if (transitionType == 2) {
				player.advance();
			}

			updateCamera();
			return;
		}

		if (spawnPending) {
			// The intro lasts 1 second; during it the player only falls under gravity and
			// collides.
			if (game.elapsedTime - stateStartTime > 1000) {
				spawnPending = false;
			}

			// A type 1 player is not pulled by gravity; moveWithCollision makes the same exception
			// for its extra gravity lead.
			if (player.type != 1) {
				player.velY += gravity;
			}

			moveWithCollision(player, true);
			updateCamera();
			return;
		}

		// While a dialog is up, only the camera and any finishingActor are updated; actors,
		// bullets and timers stay frozen.
		if (dialogShown) {
			updateCamera();
			if (finishingActor != null) {
				finishingActor.tick();
				return;
			}
		} else if (deathPending) {
			// One second after the player's eventTime, the death pause ends and the zoom target
			// moves halfway from zoomBase toward 1.0, so a zoomBase of 512 gives 768.
			if (game.elapsedTime - player.eventTime > 1000) {
				deathPending = false;
				zoomTarget = (zoomBase + 1024) >> 1;
			}

			player.advance();
			updateCamera();
			return;
		} else {
			// The player moves before the camera so the camera tracks the new position.
			// updateSpawns runs last, so any transition it triggers takes effect on the next
			// frame.
			updatePlay();
			updateCamera();
			updateSpawns();
		}
	}

	/**
	 * Draws back to front: background, first shape pass, actors, particles, player, optional field
	 * arc, bullets, second shape pass, deferred arrow actor and HUD.
	 */
	static final void renderGame() {
		if (!inLevel) {
			return;
		}

		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		drawLevelShapes(graphics, true);

		drawActors();

		for (int i = 0; i < 5; i++)
			if (particles[i].type > 0)
				particles[i].draw(graphics, i);

		switch (player.type) {
			case 1:
			case 2: {
				// Precedence gives (sin + 1024) >> 1, a blend factor from 0 to 1024. A sine of 0
				// gives 512, the midpoint between the two colors.
				int labelX = sinLookup((int) (game.elapsedTime >> timeShift)) + 1024 >> 1;
				if (player.type == 2) {
					outlineColor = packColor(labelX, 0, 0, 0, 255, 255, 255);
				} else {
					outlineColor = packColor(labelX, 83, 10, 10, 195, 22, 22);
				}
			}
		}

		// Uses elapsedTime without timeShift, so with the default timeShift of 1 this color cycles
		// twice as fast as the outline.
		int labelX = sinLookup((int) game.elapsedTime) + 1024 >> 1;
		dialogColorB = packColor(labelX, 48, 255, 32, 208, 255, 144);

		if (player != null) {
			player.animator.paint(graphics);

			if (levelNumber > 1 && player.type == 2 && player.state == 4) {
				// toScreenX and toScreenY return fixed-point pixels, so the >> 10 gives whole
				// pixels. The vertical centre is lifted by 102400, that is 100 units.
				int arcX = toScreenX(player.x + (fieldWidth / 2) + fieldOffsetX) >> 10;
				int arcY = toScreenY(player.y + (fieldHeight / 2) + 102400 + fieldOffsetY) >> 10;
				// World size times worldScale needs >> 20: 10 bits for the world fixed point and
				// 10 for the scale.
				int arcW = fieldWidth * worldScale >> 20;
				int arcH = fieldHeight * worldScale >> 20;

				graphics.setColor(0xFFFFFFFF);

				int startAngle;
				// The facing in params[2] picks which side the 100-degree arc opens toward.
				if (player.params[2] == 1) {
					startAngle = 130;
				} else {
					startAngle = 310;
				}
				graphics.drawArc(arcX, arcY, arcW, arcH, startAngle, arcAngle);
			}
		}

		for (int i = 0; i < 6; i++)
			if (bullets[i].state == 1)
				bullets[i].draw(graphics, i);

		drawLevelShapes(graphics, false);

		// arrowIndex was set by drawActors earlier in this frame. The arrow is drawn after the
		// second shape pass so it lies on top of it.
		if (arrowIndex != -1) {
			Actor arrow;
			int arrowScale = divFixed(
					(arrow = actors[arrowIndex]).params[0] << 5, worldScale) >> 2;

			CommandHandler.drawModelStatic(
					graphics,
					arrowScale,
					arrow.params[2] == 1,
					arrow.spriteData,
					arrow.x,
					arrow.y,
					arrow.params[1],
					1,
					0
			);
		}

		drawHud();
	}

	/**
	 * Order matters. loadLevel reads the level resource path, spawnActors runs applyLevelEntry,
	 * which sets the start position, hero and zoom, and createPlayer reads those values. inLevel
	 * is set last, so updateGame stops calling this method.
	 */
	static final void startLevel() {
		applyFlags();
		lastSpawnTime = game.elapsedTime;
		showFullEnergy = true;
		// The zoom is reset to 1.0 before loadLevel and spawnActors so a level config entry can
		// override it.
		zoomCurrent = 1024;
		zoomTarget = 1024;
		zoomBase = 1024;
		isFlying = true;
		dialogShown = false;
		deathPending = false;
		spawnPending = true;
		stateStartTime = game.elapsedTime;
		finishedFlag = false;
		objectiveActive = false;
		killCount = 0;
		timerEnabled = false;

		CommandHandler.particlesReady = false;
		CommandHandler.initParticles();
		levelShapeCache = new short[19][];
		CommandHandler.setResourcePath("/XmenLvl.cat");

		loadLevel();
		CommandHandler.setResourcePath("/Xmen.cat");
		spawnActors();
		CommandHandler.setResourcePath("/Xmen.cat");
		createPlayer();
		player.setState(0 + player.type);
		bullets = new Actor[6];

		for (int i = 0; i < 6; i++) {
			Actor bullet;
			(bullets[i] = bullet = new Actor(game)).state = 0;
			// Player bullet slots 0 to 2 get flags 0, and enemy slots 3 to 5 get flags 2.
			if (i < 3)
				bullet.flags = 0;
			else
				bullet.flags = 2;
		}

		particles = new Actor[5];
		for (int i = 0; i < 5; i++) {
			Actor particle;
			(particles[i] = particle = new Actor(game)).params = new byte[4];
		}

		initHud();
		gravity = -3072;
		tickCount = 0;
		transitionType = 0;

		cameraX = player.x;
		cameraY = player.y + 150 * 1024;
		// A zero distance is clamped to minDistance by the first updateCamera call.
		cameraDistance = 0;

		// Screen width divided by 176 in fixed point; a 240-pixel screen gives 1396, about 1.36.
		scaleFactor = divFixed(game.screenWidth << 10, 176 * 1024);
		updateCamera();
		// Clears key state so a press from the previous screen does not act in the first play
		// frame.
		game.pressedKeys = 0;
		game.keyState = 0;

		tickActors();
		applyDifficulty();
		game.canvas.setSoftKeys(game.textStrings[44], game.textStrings[20], -1);

		spawnEnabled = false;
		frameTick = 0;
		inLevel = true;
	}

	/**
	 * Needs startLevel to have run, because it walks bullets, particles and levelShapeCache
	 * without null checks on the arrays themselves.
	 */
	static final void unloadLevel() {
		releaseLevelData();
		releasePlayer();

		for (int i = 0; i < 6; i++)
			bullets[i] = null;

		bullets = null;

		for (int i = 0; i < 5; i++) {
			particles[i].params = null;
			particles[i] = null;
		}
		particles = null;

		for (int i = 0; i < 19; i++) {
			if (levelShapeCache[i] != null) {
				levelShapeCache[i] = null;
			}
		}
		levelShapeCache = null;

		CommandHandler.unloadFrames();
	}

	static final void triggerTransition(int type, int bonus) {
		transitionType = type;
		// levelBonus comes from levelNumber alone, so level 3 gives 1500. Later frames take the
		// transition branch, so stateStartTime is set only once.
		levelBonus = levelNumber * 500;
		stateStartTime = game.elapsedTime;
	}

	static final void loadLevel() {
		String levelSuffix;
		byte levelId = Gui.levelIds[levelNumber];
		// Ids below 10 get a leading zero, so id 7 loads "ent_07" and "lev_07", while id 12 loads
		// "ent_12".
		if (levelId < 10) {
			levelSuffix = new StringBuffer().append("0").append(levelId).toString();
		} else {
			levelSuffix = new StringBuffer().append(levelId).toString();
		}
		levelData = CommandHandler.loadShorts(
				new StringBuffer().append("ent_").append(levelSuffix).toString());
		short[] header;

		levelTable = new int[(header = CommandHandler.loadShorts(
				new StringBuffer().append("lev_").append(levelSuffix).toString())).length];

		shapeStart = 5;
		// Example: with 10 shapes, 4 lines, 6 entities and an entry size of 20, lineStart is 35,
		// entityStart is 47, the stride is 5 and shapeDataStart is 77.
		lineStart = shapeStart + header[0] * 3;
		entityStart = 5 + (header[0] + header[1]) * 3;
		shapeDataStart = entityStart + header[2] * (header[4] / 4);

		int headerIndex = shapeStart;
		for (int i = 0; i < header[0] + header[1]; i++) {
			// The left index is evaluated before the right side increments, so each line copies
			// one element to the same position, three per record.
			levelTable[headerIndex] = header[headerIndex++];
			levelTable[headerIndex] = header[headerIndex++];
			levelTable[headerIndex] = header[headerIndex++];
		}

		// Collision boxes are converted to fixed point here. Shape records stay raw because
		// drawLevelShapes shifts their coordinates itself.
		for (int i = 0; i < header[3]; i++) {
			levelTable[shapeDataStart + i * 4 + 0] = header[shapeDataStart + i * 4 + 0];
			levelTable[shapeDataStart + i * 4 + 0] <<= 10;
			levelTable[shapeDataStart + i * 4 + 1] = header[shapeDataStart + i * 4 + 1];
			levelTable[shapeDataStart + i * 4 + 1] <<= 10;
			levelTable[shapeDataStart + i * 4 + 2] = header[shapeDataStart + i * 4 + 2];
			levelTable[shapeDataStart + i * 4 + 2] <<= 10;
			levelTable[shapeDataStart + i * 4 + 3] = header[shapeDataStart + i * 4 + 3];
			levelTable[shapeDataStart + i * 4 + 3] <<= 10;
		}

		int entryStride = header[4] / 4;
		// For each entity, the type and extra fields are copied raw, and only the x and y fields
		// at offsets 1 and 2 are shifted into fixed point.
		for (int i = 0; i < header[2]; i++) {
			levelTable[entityStart + i * entryStride + 0] = header[entityStart + i * entryStride + 0];

			for (int j = 0; j < entryStride - 3; j++) {
				levelTable[entityStart + i * entryStride + 3 + j] = header[entityStart + i * entryStride + 3 + j];
			}

			levelTable[entityStart + i * entryStride + 1] = header[entityStart + i * entryStride + 1];
			levelTable[entityStart + i * entryStride + 1] <<= 10;
			levelTable[entityStart + i * entryStride + 2] = header[entityStart + i * entryStride + 2];
			levelTable[entityStart + i * entryStride + 2] <<= 10;
		}

		levelTable[0] = header[0];
		levelTable[1] = header[1];
		levelTable[2] = header[2];
		levelTable[3] = header[3];
		levelTable[4] = header[4];

		// Recomputed from the copied counts, which gives the same offsets as above.
		shapeStart = 5;
		lineStart = shapeStart + levelTable[0] * 3;
		entityStart = 5 + (levelTable[0] + levelTable[1]) * 3;
		shapeDataStart = entityStart + levelTable[2] * (levelTable[4] / 4);
	}

	static final void releaseLevelData() {
		levelData = null;
		levelTable = null;

		destroyActors();
	}

	static final void spawnActors() {
		int entryStride = levelTable[4] / 4;
		// Reset to opaque black so the color entries in applyLevelEntry can add their channel bits
		// onto it.
		backgroundColor = 0xFF000000;
		actorCount = levelTable[2];
		actors = new Actor[actorCount];
		for (int i = 0; i < actorCount; i++) {
			int entryType;
			// Entries of type 9 or below are config records and leave their actors slot null, so
			// every loop over actors must null-check.
			if ((entryType = levelTable[entityStart + i * entryStride + 0]) <= 9) {
				applyLevelEntry(i, entryStride);
			} else {
				actors[i] = new Actor(game);
				actors[i].type = entryType;
				actors[i].x = levelTable[entityStart + i * entryStride + 1];
				actors[i].y = levelTable[entityStart + i * entryStride + 2];
				// Entity actors get a 60 by 60 unit box centred on their position.
				actors[i].setBounds(- 30 * 1024, - 30 * 1024, 30 * 1024, 30 * 1024);
				actors[i].extraData = new int[entryStride - 3];

				for (int j = 0; j < entryStride - 3; j++)
					actors[i].extraData[j] = levelTable[entityStart + i * entryStride + 3 + j];

				actors[i].computeBounds();
			}
		}
	}

	static final void applyLevelEntry(int index, int stride) {
		switch (levelTable[entityStart + index * stride + 0]) {
			case 0: {
				startX = levelTable[entityStart + index * stride + 1];
				startY = levelTable[entityStart + index * stride + 2];
				startHero = levelTable[entityStart + index * stride + 3];
				if ((game.unlockFlags & 8) != 0 || (game.unlockFlags & 0x10) != 0) {
					startHero = cheatHero;
				}
			}
				break;

			case 1: { // level config
				// The level stores the zoom as a percentage, with 0 meaning 100. zoomBase and
				// zoomTarget become percent * 1024 / 100, so 150 gives 1536.
				zoomCurrent = levelTable[entityStart + index * stride + 3 + 0];
				isFlying = levelTable[entityStart + index * stride + 3 + 1] == 1;
				// zoom
				if (zoomCurrent == 0) {
					zoomCurrent = 100;
				}

				zoomBase = zoomTarget = (zoomCurrent << 10) / 100;
			}
				break;

			case 2: {
				bonusValue = levelTable[entityStart + index * stride + 3];
			}
				break;

			case 3: { // rgb color red
				// & 0xF8 keeps the top 5 bits of each channel, so a red value of 255 adds
				// 0xF80000.
				backgroundColor += (levelTable[entityStart + index * stride + 3] & 0xF8) << 16;
			}
				break;

			case 4: { // rgb color green
				backgroundColor += (levelTable[entityStart + index * stride + 3] & 0xF8) << 8;
			}
				break;

			case 5: { // rgb color blue
				backgroundColor += levelTable[entityStart + index * stride + 3] & 0xF8;
			}
				break;
		}
	}

	static final void tickActors() {
		// Reset to 0 before each pass over the actors.
		spawnCounter = 0;
		for (int i = 0; i < actorCount; i++) {
			Actor actor;
			if ((actor = actors[i]) != null) {
				actor.tick();
			}
		}
	}

	static final void destroyActors() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null) {
				actors[i].extraData = null;
				actors[i].bounds = null;

				if (actors[i].animator != null) {
					actors[i].animator.release();
				}
				if (actors[i].spriteData != null) {
					actors[i].spriteData = null;
				}
				actors[i] = null;
			}
		}
		actors = null;
	}

	/**
	 * Actors in state -1 fade out if flag 64 is set, otherwise they are dropped from the array;
	 * actors in state 3 explode once their event time has passed.
	 */
	static final void updateActors() {
		for (int i = 0; i < actorCount; i++) {
			Actor actor;
			if ((actor = actors[i]) != null) {
				if (actor.state == -1) {
					if ((actor.flags & 64) != 0) {
						actor.fade();
					} else {
						// Clearing the slot makes every later loop skip this actor.
						actors[i].animator = null;
						actors[i].params = null;
						actors[i] = null;
					}
				} else if (actor.state == 3) {
					if (game.elapsedTime > actor.eventTime) {
						actor.explode();
					}
				}
			}
		}
	}

	static final void drawActors() {
		Actor actor;

		if (actors == null) {
			return;
		}

		arrowIndex = -1;
		for (int i = 0; i < actorCount; i++) {
			// Only actors in state 1, or of type 32, are drawn. Their animation frame updates
			// before the visibility check, so animations advance while off screen too.
			if ((actor = actors[i]) != null && (actor.state == 1 || actor.type == 32)) {
				if (actor.animator != null && actor.animator.currentFrame != null) {
					actor.animator.updateFrame();
				}

				if (!actor.isVisible()) {
					continue;
				}

				if (actor.animator == null) { // no animation
					if (actor.spriteData != null) {
						int flashBit = actor.params[3] & 1;
						// An actor with extraData[0] of -2 is drawn only while bit 0 of params[3]
						// is set.
						if (actor.extraData[0] == -2 && flashBit == 0) {
							continue;
						}
						int spriteScale = actor.params[0] << 5;

						if (actor.type == 30) {
							// drawn later, on top of the level shapes
							arrowIndex = i;
						} else {
							CommandHandler.drawModelStatic(graphics, spriteScale, actor.params[2] == 1, actor.spriteData, actor.x, actor.y, actor.params[1], 1, flashBit);
						}
					}
				} else { // has animation
					actor.animator.renderModel(graphics, 0, actor.animator.frameTime, actor.x, actor.y, false, false);
				}
			}
		}
	}

	/**
	 * Rescans the entity records for the start entry, applies the cheat hero override again and
	 * loads that hero's frames. A later start entry overrides an earlier one.
	 */
	static final void loadStartAnim() {
		int entryStride = levelTable[4] / 4;
		for (int i = 0; i < levelTable[2]; i++) {
			if (levelTable[entityStart + i * entryStride + 0] == 0) {
				startHero = levelTable[entityStart + i * entryStride + 3];
			}
		}
		if ((game.unlockFlags & 8) != 0 || (game.unlockFlags & 0x10) != 0) {
			startHero = cheatHero;
		}

		CommandHandler.loadFrames("animlist", startHero);
	}

	static final void createPlayer() {
		String animName;
		int animFlags;
		// Hero ids 0 to 2 get their own model; any other id falls to the default. Only hero 1 uses
		// animator flags 9.
		switch (startHero) {
			case 0:
				animName = "F";
				animFlags = 1;
				break;

			case 1:
				animName = "H";
				animFlags = 9;
				break;

			case 2:
				animName = "I";
				animFlags = 1;
				break;
			default:
				animName = "T";
				animFlags = 1;
				break;
		}

		Actor created;
		(player = created = new Actor(game)).type = startHero;
		(created.animator = new CommandHandler(game)).actor = created;

		created.animator.loadModel(animName, "animlist", created.type);
		// A type 2 hero also keeps its model data in playerFrames plus extra short data, which
		// releasePlayer frees again when startHero is 2.
		if (created.type == 2) {
			playerFrames = created.animator.modelData;
			playerSoundData = CommandHandler.loadShorts("Isp");
		}

		loadStartAnim();
		created.x = startX;
		created.y = startY;
		created.animator.scale = 1024;
		created.params = new byte[4];
		created.flags = 0;
		created.animator.flags = animFlags;
		created.init();

		// Type 3 gets a 54-unit-wide box and the others 40. Each box is 200 units tall and starts
		// at the actor's y.
		if (created.type == 3) {
			created.setBounds(- 27 * 1024, 0, 27 * 1024, 200 * 1024);
		} else {
			created.setBounds(- 20 * 1024, 0, 20 * 1024, 200 * 1024);
		}

		created.animator.updateFrame();
		Actor.exitIndex = -1;
		Actor.paused = false;
		Actor.pendingId = -1;
		Actor.pendingData = null;

		lifePercent = 100;
		cycleIndex = 0;
		energyPercent = 0;
	}

	/**
	 * Must run before player is reused, because startLevel builds a new player without releasing
	 * the old one.
	 */
	static final void releasePlayer() {
		player.animator.release();
		if (startHero == 2) {
			playerSoundData = null;
		}

		player.animator = null;
		player.params = null;
		player = null;
	}

	/**
	 * Moves an actor by its velocity against the collision boxes and returns true only when a
	 * vertical push moved it upward, which means it landed. collided and collidedX report any
	 * overlap and any horizontal push. Bounds must have nonzero width and height, because they are
	 * used as divisors.
	 */
	static final boolean moveWithCollision(Actor actor, boolean stopOnHit) {
		int leadOffset = 0;
		collided = false;
		collidedX = false;
		boolean result = false;
		int scale;
		int moveX, moveY;

		if (actor == player) {
			if (actor.type != 1) {
				leadOffset = gravity;
			}

			// For the player, the move scales with frame time over 100. A delta of 50 gives 512,
			// which halves the move, and 150 gives 1536. The cap below stops at 2048.
			scale = divFixed(game.frameTimeDelta << 10, 100 * 1024) * 1024 >> 10;
		} else {
			scale = 1024;
		}

		if (scale > 2048) {
			scale = 2048;
		}

		moveX = actor.velX * scale >> 10;
		moveY = actor.velY * scale >> 10;
		// When a long frame stretches the move, the extra time also gets gravity. At scale 1536
		// with gravity -3072, the extra is -1536.
		if (scale > 1024 && leadOffset != 0) {
			moveY += leadOffset * (scale - 1024) >> 10;
		}

		int baseX = actor.x;
		int baseY = actor.y;

		int boxW = actor.bounds[2] - actor.bounds[0];
		int boxH = actor.bounds[3] - actor.bounds[1];
		// Splits the player's move into sub-steps no longer than about one box size. A move of
		// 100000 with a box width of 40960 gives 3 steps. Integer division drops the remainder of
		// each step.
		int steps = Math.abs(moveX / boxW) + 1;

		int stepsY;
		if ((stepsY = Math.abs(moveY / boxH) + 1) > steps) {
			steps = stepsY;
		}

		if (actor != player) {
			steps = 1;
		}

		int stepY = moveY / steps;
		int stepX = moveX / steps;
		int accumX = 0;
		int accumY = 0;

		while (steps > 0) {
			accumX += stepX;
			accumY += stepY;
			actor.y = baseY + accumY;
			actor.x = baseX + accumX;

			int left = actor.x + actor.bounds[0];
			int top = actor.y + actor.bounds[1];
			int right = actor.x + actor.bounds[2];
			int bottom = actor.y + actor.bounds[3];

			for (int k1 = 0; k1 < levelTable[3]; k1++) {
				int shapeBase = shapeDataStart + k1 * 4;
				int sLeft = levelTable[shapeBase + 0];
				int sTop = levelTable[shapeBase + 1];
				int sRight = levelTable[shapeBase + 2];
				int sBottom = levelTable[shapeBase + 3];

				// Touching edges count as overlap, since only strict comparisons reject a box.
				if (left > sRight || right < sLeft || top > sBottom || bottom < sTop) {
					continue;
				}

				// In test mode the first overlap restores the starting position and returns
				// without changing velocity.
				if (!stopOnHit) {
					collided = true;
					actor.x = baseX;
					actor.y = baseY;
					return false;
				}

				// World y points up, so top and bottom hold the lower and upper world edges.
				// Moving up pushes the upper edge under the box; otherwise the lower edge sits on
				// the box.
				if (left < sRight && right > sLeft && top < sBottom && bottom > sTop) {
					int adjY;
					if (accumY > 0) {
						adjY = sTop - bottom;
					} else {
						adjY = sBottom - top;
					}

					// The push is accepted only if it is no larger than the distance moved so far.
					// A positive push means the actor landed.
					if (Math.abs(adjY) <= Math.abs(accumY)) {
						accumY += adjY;
						actor.y = baseY + accumY;
						left = actor.x + actor.bounds[0];
						top = actor.y + actor.bounds[1];
						right = actor.x + actor.bounds[2];
						bottom = actor.y + actor.bounds[3];
						if (adjY > 0) {
							result = true;
						}
					} else if (adjY > 0 && adjY < bounceLimit) {
						actor.y = (actor.y - stepY) + adjY;
						accumY -= stepY - adjY;
						left = actor.x + actor.bounds[0];
						top = actor.y + actor.bounds[1];
						right = actor.x + actor.bounds[2];
						bottom = actor.y + actor.bounds[3];

						int stillBlocked = 1;
						for (int k2 = 0; k2 < levelTable[3] && stillBlocked != 0; k2++) {
							int otherBase = shapeDataStart + k2 * 4;
							sLeft = levelTable[otherBase + 0];
							sTop = levelTable[otherBase + 1];
							sRight = levelTable[otherBase + 2];
							sBottom = levelTable[otherBase + 3];
							if (left <= sRight && right >= sLeft && top <= sBottom && bottom >= sTop) {
								actor.x = actor.x - stepX;
								actor.y = actor.y - stepY;
								left = actor.x + actor.bounds[0];
								top = actor.y + actor.bounds[1];
								right = actor.x + actor.bounds[2];
								bottom = actor.y + actor.bounds[3];
								stillBlocked = 0;
							}
						}
					}
				}

				// A horizontal overlap that remains is pushed out against the direction of travel,
				// using the same rule as the vertical case.
				if (left < sRight && right > sLeft && top < sBottom && bottom > sTop) {
					int adjX;
					if (accumX > 0) {
						adjX = sLeft - right;
					} else {
						adjX = sRight - left;
					}
					if (Math.abs(adjX) <= Math.abs(accumX)) {
						accumX += adjX;
						actor.x = baseX + accumX;
						left = actor.x + actor.bounds[0];
						top = actor.y + actor.bounds[1];
						right = actor.x + actor.bounds[2];
						bottom = actor.y + actor.bounds[3];
						collidedX = true;
					}
				}
				collided = true;
			}
			steps--;
		}

		// Velocity becomes the actual displacement divided by the time scale, so a blocked axis
		// ends with near-zero velocity.
		actor.velX = divFixed(accumX, scale);
		actor.velY = divFixed(accumY, scale);
		return result;
	}

	static final void updateBullets() {
		Actor bullet;

		for (int i = 0; i < 3; i++) { // player
			if ((bullet = bullets[i]).state == 1) {
				bullet.x += bullet.velX;
				bullet.y += bullet.velY;

				for (int j = 0; j < actorCount; j++) {
					Actor target;
					// Targets that match type test 1 and 8 take the hit through hit(). Those
					// matching 0 and 16 are set to state 1. In both cases the bullet must be
					// inside the clip rectangle and overlap the target.
					if (Actor.matchesType((target = actors[j]), 1, 8)) {
						if (isInsideBounds(target.x, target.y) &&
								bullet.collidesWith(target)) {
							if (target.hit(bullet)) {
								bullet.state = 0;
								// A spent player bullet advances cycleIndex through 0, 1 and 2,
								// whether it hit something or expired.
								cycleIndex = (cycleIndex + 1) % 3;
							}
						}
					} else if (Actor.matchesType(target, 0, 16) &&
							isInsideBounds(target.x, target.y) &&
							bullet.collidesWith(target)) {
						bullet.state = 0;
						target.state = 1;
					}
				}

				bullet.type--;
				if (bullet.type <= 0) {
					bullet.state = 0;
					cycleIndex = (cycleIndex + 1) % 3;
				}
			}
		}

		// Enemy bullets only move and age here.
		for (int i = 3; i < 6; i++) { // enemy
			if ((bullet = bullets[i]).state == 1) {
				bullet.x += bullet.velX;
				bullet.y += bullet.velY;
				bullet.type--;
				if (bullet.type <= 0)
					bullet.state = 0;
			}
		}
	}

	/**
	 * The first pass draws the shape records from shapeStart, and the second draws the line
	 * records from lineStart. Each record holds a levelData offset times 4 plus whole-unit x and
	 * y.
	 */
	static final void drawLevelShapes(Graphics graphics, boolean firstPass) {
		// Starts outside the short range, so the first part always sets the color.
		int lastColor = 0xF0000000;
		int lastStroke = -1;
		int[] coords = new int[4];

		if (levelTable == null)
			return;

		if (levelData == null)
			return;

		int shapeCount;
		int shapeIndex;
		if (firstPass) {
			drawnShapeCount = 0;
			drawnGroupCount = 0;
			shapeCount = levelTable[0];
			shapeIndex = shapeStart;
		} else {
			shapeCount = levelTable[1];
			shapeIndex = lineStart;
		}

		for (int s = 0; s < shapeCount; s++) {
			int shapeOffset = levelTable[shapeIndex++] / 4;
			int shapeX = levelTable[shapeIndex++] << 10;
			int shapeY = levelTable[shapeIndex++] << 10;

			// A group is skipped when its origin is outside the clip rectangle, then again when
			// its 4-value bounding box misses the view.
			if (shapeX > clipRight || shapeX < clipLeft || shapeY < clipTop || shapeY > clipBottom)
				continue;

			short partCount = levelData[shapeOffset++];

			for (int c = 0; c < 4; c++)
				coords[c] = levelData[shapeOffset++] << fixedShift;

			if (coords[0] + shapeX <= viewRight && coords[2] + shapeX >= viewLeft && coords[3] + shapeY >= viewTop && coords[1] + shapeY <= viewBottom) {
				drawnGroupCount++;

				for (int p = 0; p < partCount; p++) {
					int px, py;
					short partFlags;
					// Bit 0 of the part flags selects fill, and the whole value selects the shape
					// kind. Each kind reads a different number of values, so the flags must stay
					// within 0 to 11 to keep later parts aligned.
					int filled = (partFlags = levelData[shapeOffset++]) & 1;

					drawnShapeCount++;

					px = toScreenX(shapeX + (levelData[shapeOffset++] << fixedShift)) >> 10;
					py = toScreenY(shapeY + (levelData[shapeOffset++] << fixedShift)) >> 10;

					short colorWord;
					if ((colorWord = levelData[shapeOffset++]) != lastColor) {
						// The color word holds 5 bits per channel. The shifts place each channel
						// in the top of its byte, and subtracting 16777216 adds opaque alpha, so
						// 0x7FFF becomes 0xFFF8F8F8.
						int r5 = (colorWord & 31744);
						int g5 = (colorWord & 992);
						int b5 = (colorWord & 31);

						lastColor = colorWord;

						// SET COLOR
						graphics.setColor(
								(r5 << 9)
										+ (g5 << 6)
										+ (b5 << 3)
										- 16777216
						);
					}

					switch (partFlags) {
						case 0: // rect
						case 1: {
							int w = (levelData[shapeOffset++] << fixedShift) * worldScale >> 20;
							int h = (levelData[shapeOffset++] << fixedShift) * worldScale >> 20;
							// A size that scales to 0 pixels is raised to 1 so thin rectangles
							// still appear.
							if (w == 0) {
								w = 1;
							}
							if (h == 0) {
								h = 1;
							}
							if (filled != 0) {
								graphics.fillRect(px, py, w, h);
							} else {
								graphics.drawRect(px, py, w, h);
							}
						}
							break;

						case 2: // arc
						case 3: {
							int radius = (levelData[shapeOffset++] << fixedShift) * worldScale >> 20;
							int startA = (levelData[shapeOffset++] << fixedShift) >> 10;
							int sweep;
							// Angles are whole degrees; a negative sweep wraps, so -90 becomes
							// 270.
							if ((sweep = ((levelData[shapeOffset++]) << fixedShift) >> 10) < 0) {
								sweep = 360 + sweep;
							}
							if (filled != 0) {
								graphics.fillArc(px, py, radius, radius, startA, sweep);
							} else {
								graphics.drawArc(px, py, radius, radius, startA, sweep);
							}
						}
							break;

						case 4: // circle
						case 5: {
							int radius = (levelData[shapeOffset++] << fixedShift) * worldScale >> 20;
							if (filled != 0) {
								graphics.fillArc(px, py, radius, radius, 0, 360);
							} else {
								graphics.drawArc(px, py, radius, radius, 0, 360);
							}
						}
							break;

						case 6: // oval
						case 7: {
							int arcW = (levelData[shapeOffset++] << fixedShift) * worldScale >> 20;
							int arcH = (levelData[shapeOffset++] << fixedShift) * worldScale >> 20;
							if (filled != 0) {
								graphics.fillArc(px, py, arcW, arcH, 0, 360);
							} else {
								graphics.drawArc(px, py, arcW, arcH, 0, 360);
							}
						}
							break;

						case 8: { // line
						}
						case 9: {
							int x2 = toScreenX(shapeX + (levelData[shapeOffset++] << fixedShift)) >> 10;
							int y2 = toScreenY(shapeY + (levelData[shapeOffset++] << fixedShift)) >> 10;

							int stroke;
							// Per the MIDP constants, filled lines use the solid stroke (0) and
							// the others the dotted stroke (1). The style is set only when it
							// changes.
							if (filled != 0) {
								stroke = 0;
							} else {
								stroke = 1;
							}

							if (stroke != lastStroke) {
								lastStroke = stroke;
								graphics.setStrokeStyle(stroke);
							}

							graphics.drawLine(px, py, x2, y2);
						}
							break;

						case 10: // rounded rect
						case 11: {
							int rw = (levelData[shapeOffset++] << fixedShift) * worldScale >> 20;
							int rh = (levelData[shapeOffset++] << fixedShift) * worldScale >> 20;

							// The corner size is the stored value over 4 in pixels and is not
							// scaled by the zoom.
							int corner = ((levelData[shapeOffset++] << fixedShift) >> 10) >> 2;

							if (filled != 0) {
								graphics.fillRoundRect(px, py, rw, rh, corner, corner);
							} else {
								graphics.drawRoundRect(px, py, rw, rh, corner, corner);
							}
						}
							break;
					}
				}
			}
		}
	}

	static final void updatePlay() {
		player.advance();
		updateBullets();

		for (int i = 0; i < 5; i++) {
			Actor particle;
			if ((particle = particles[i]).type > 0) {
				particle.x += particle.velX;
				particle.y += particle.velY;
				// The type lifetime drops by 8 per frame, so a particle with type 20 lives three
				// frames, while params[0] grows by 3.
				particle.type -= 8;
				particle.params[0] += 3;
			}
		}

		tickActors();
		updateActors();
	}

	/**
	 * Loads a shape on first use and caches it. For example, id 12 loads "bot2_2". Unknown ids
	 * return null and cache nothing.
	 */
	static final short[] getShape(int id) {
		if (levelShapeCache[id] == null) {
			String shapeName;
			switch (id) {
				case 0:
					shapeName = "marvellogo";
					break;
				case 1:
				case 2:
				case 3:
					shapeName = new StringBuffer().append("bot").append(id).toString();
					break;
				case 4:
					shapeName = "pickup4";
					break;
				case 5:
					shapeName = "powermax";
					break;
				case 6:
					shapeName = "health";
					break;
				case 7:
					shapeName = "arrow";
					break;
				case 8:
				case 9:
				case 10:
					shapeName = new StringBuffer().append("bot1_").append(id - 8 + 1).toString();
					break;
				case 11:
				case 12:
				case 13:
					shapeName = new StringBuffer().append("bot2_").append(id - 11 + 1).toString();
					break;
				case 14:
				case 15:
				case 16:
					shapeName = new StringBuffer().append("bot3_").append(id - 14 + 1).toString();
					break;
				case 17:
					shapeName = "doom";
					break;
				case 18:
					shapeName = "debris";
					break;
				default:
					return null;
			}
			levelShapeCache[id] = CommandHandler.loadShorts(shapeName);
		}
		return levelShapeCache[id];
	}

	/**
	 * Both edges are inclusive; isInsideBounds applies the same test to the wider clip rectangle.
	 */
	static final boolean isInView(int x, int y) {
		if (x > viewRight) {
			return false;
		}
		if (x < viewLeft) {
			return false;
		}
		if (y < viewTop) {
			return false;
		}
		if (y > viewBottom) {
			return false;
		}
		return true;
	}

	static final boolean isInsideBounds(int x, int y) {
		if (x > clipRight) {
			return false;
		}
		if (x < clipLeft) {
			return false;
		}
		if (y < clipTop) {
			return false;
		}
		if (y > clipBottom) {
			return false;
		}
		return true;
	}

	// world x to screen x, both 10-bit fixed point
	static final int toScreenX(int worldX) {
		// A point at cameraX maps to the screen centre. At a worldScale of 2048, a point 10 units
		// right maps 20 pixels right.
		return ((worldX - cameraX) * worldScale >> 10) + (centerX << 10);
	}

	// world y (pointing up) to screen y, both 10-bit fixed point
	static final int toScreenY(int worldY) {
		// Negating y turns world up into screen down.
		return ((-worldY + cameraY) * worldScale >> 10) + (centerY << 10);
	}

	static final void setCameraPoint(int x, int y, int index) {
		cameraPoints[0 + index * 2] = x;
		cameraPoints[1 + index * 2] = y;
	}

	static final void updateCamera() {
		int leadY;
		// ratioFixed(4, 10) is 409, so each call closes about 40% of the remaining zoom gap.
		zoomCurrent += mulFixed(zoomTarget - zoomCurrent, ratioFixed(4, 10));
		if (player.state != 9) {
			leadY = cameraBaseOffset;
		} else {
			leadY = - 100 * 1024;
		}

		if (isFlying) {
			int absX = Math.abs(player.velX);
			int absY;

			if ((absY = Math.abs(player.velY)) > absX) {
				absX = absY;
			}

			// When flying, the look-ahead grows by three times the larger of the two velocity
			// magnitudes.
			leadY += absX * speedFactor >> 10;
		}

		// The horizontal look-ahead: its magnitude is eased and its sign follows
		// the facing direction in params[2].
		lookAhead = Math.abs(lookAhead);
		// Eases the magnitude 20% of the way to its target on each call.
		lookAhead += mulFixed(leadY - lookAhead, ratioFixed(2, 10));

		if (player.params[2] == 1) {
			lookAhead = - lookAhead;
		}

		if (player.state == 9) {
			cameraLeadY2 = 30 * 1024;
			cameraLeadY = 30 * 1024;
		} else if (Gui.levelIds[levelNumber] == 5 || Gui.levelIds[levelNumber] == 7) {
			cameraLeadY = 200 * 1024;
			cameraLeadY2 = - (player.y / 5);
		} else {
			cameraLeadY2 = 100 * 1024;
			cameraLeadY = 100 * 1024;
		}

		setCameraPoint(player.x, player.y + cameraLeadY, 0);
		setCameraPoint(lookAhead + player.x, player.y + cameraLeadY2, 1);

		int px0 = cameraPoints[0];
		int py0 = cameraPoints[1];
		int px1 = cameraPoints[2];
		int py1 = cameraPoints[3];

		// The camera aims at the midpoint of the two points, so a look-ahead of 180 units settles
		// 90 units ahead of the player.
		int midX = (px0 + px1) / 2;
		cameraX += mulFixed(midX - cameraX, ratioFixed(3, 10));
		int midY = (py0 + py1) / 2;
		cameraY += mulFixed(midY - cameraY, ratioFixed(4, 10));

		// Shake adds a sine bob to y and random x jitter from -16 to +16 units, and loses an
		// eighth of its strength per call until it falls to 1024 or below.
		if (shakeAmount > 1024) {
			cameraY += shakeAmount * sinLookup((int) game.elapsedTime) >> 10;
			shakeAmount -= shakeAmount >> shakeDecay;
			cameraX += ((nextRandomByte() - 128) << 10) >> 3;
		}

		int dx = px1 - px0;
		int dy = py1 - py0;
		int spanMax = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
		// The distance follows the larger axis gap between the points times zoomCurrent, is
		// clamped to 75 to 2500 units, and eases 60% per call.
		int targetDistance = clamp(zoomCurrent * spanMax >> 10, minDistance, maxDistance);
		cameraDistance += mulFixed(targetDistance - cameraDistance, ratioFixed(6, 10));
		cameraDistance = clamp(cameraDistance, minDistance, maxDistance);
		// zoomLimit/cameraDistance gives the pixel scale, so at the minimum distance the scale is
		// 50/75, about 0.67, before the screen-width correction.
		worldScale = ratioFixed(zoomLimit, cameraDistance);
		// Corrects for the screen width with scaleFactor, so the same world area spans any screen
		// width.
		worldScale = worldScale * scaleFactor >> 10;
		zoomFactor = player.state == 9 ? 3 : 2;

		// Half the screen width in world units. With centerX 120 and worldScale 1024 this is 120
		// units, and the clip extends 240 units at a zoomFactor of 2.
		int halfW = divFixed(game.centerX << 10, worldScale);

		viewRight =
				viewLeft =
						clipRight =
								clipLeft = halfW;

		viewLeft = cameraX - viewLeft;
		viewRight = cameraX + viewRight;
		clipLeft = cameraX - clipLeft * zoomFactor;
		clipRight = cameraX + clipRight * zoomFactor;

		int halfH = divFixed(game.centerY << 10, worldScale);

		viewTop =
				viewBottom =
						clipTop =
								clipBottom = halfH;

		viewTop = cameraY - viewTop;
		viewBottom = cameraY + viewBottom;
		clipTop = cameraY - clipTop * zoomFactor;
		clipBottom = cameraY + clipBottom * zoomFactor;
	}

	static final void initHud() {
		// Measured with a " 00:00" sample so the box fits any displayed time.
		timeLabelWidth = measureWidth(game.smallFont, new StringBuffer().append(game.textStrings[209]).append(" 00:00").toString());
		timeLabelHeight = game.smallFont.getHeight();
		scoreLabelHeight = game.smallFont.getHeight();
	}

	static final void applyDifficulty() {
		// hard is true only when an objective is active on difficulty 2. Setting 0 then cuts the
		// target by a fifth (25 to 20), and setting 2 raises it (25 to 30).
		boolean hard = objectiveActive && difficultyLevel == 2;
		switch (game.savedSettings[1]) {
			case 0: {
				fireDelay = 4;
				fireRange = 17;
				fireCount = 1;
				fireSpeed = 40;
				if (hard) {
					targetCount -= targetCount / 5;
				}
			}
				break;

			case 1: {
				fireDelay = 7;
				fireRange = 21;
				fireCount = 1;
				fireSpeed = 80;
			}
				break;

			case 2: {
				fireDelay = 10;
				fireRange = 34;
				fireCount = 1;
				fireSpeed = 100;
				if (hard) {
					targetCount += targetCount / 5;
				}
			}
				break;

			default:
				break;
		}
	}

	static final void updateSpawns() {
		if (timerEnabled) {
			int timerBase = game.frameTimeDelta;
			if (timeRemaining / 1000 < 10) {
				timerBase >>= 1;
			}
			// The timer runs at 0.4 of frame time, halved again under 10 seconds: a delta of 50
			// takes 20, then 10.
			int timerDelta = timerBase * 10 / 25;

			timeRemaining -= timerDelta;
			if (timeRemaining < 0) {
				triggerTransition(2, 0);
			}
		}

		// If both checks fire in one frame, this later call leaves transitionType at 1.
		if (objectiveActive && killCount >= targetCount) {
			triggerTransition(1, bonusValue);
		}

		if (levelNumber != 1 || !spawnEnabled)
			return;

		if (game.elapsedTime - lastSpawnTime > 10000) {
			// The next shake is set 0 to 4000 ahead, so shakes come 10000 to 14000 apart.
			lastSpawnTime = game.elapsedTime + randomRange(4000);
			shakeAmount = Actor.shakeStrength;
		}

		frameTick++;
		// A trail is spawned only every fourth frame.
		if ((frameTick & 3) != 0)
			return;

		int offX = (randomRange(800) - 400) << 10;
		int offY = (randomRange(800) - 400) << 10;
		int stepY, stepX;
		// Unary minus binds before the shift, so stepY is -25 to -34 units and stepX its positive
		// mirror.
		stepX = -(stepY = -(randomRange(10) + 25) << 10);
		int s1 = CommandHandler.spawnParticle(0, player.x + offX, player.y + offY);
		int spriteDelay = 8 + randomRange(4);
		// 33 or 34, chosen by the parity of a random draw.
		int spriteTint = 33 + ((randomRange(99) & 1) == 0 ? 1 : 0);
		CommandHandler.particleArray[s1 + 5] = spriteTint;
		CommandHandler.particleArray[s1 + 6] = 25;
		CommandHandler.particleArray[s1 + 7] = spriteDelay;
		CommandHandler.particleArray[s1 + 3] = stepX;
		CommandHandler.particleArray[s1 + 4] = stepY;
		// Each further particle starts half a step further back along the same path, with growing
		// values in slot 7 and shrinking values in slot 6.
		int s2 = CommandHandler.spawnParticle(0, player.x + offX - (stepX / 2) * 1, player.y + offY - (stepY / 2) * 1);
		CommandHandler.particleArray[s2 + 5] = spriteTint;
		CommandHandler.particleArray[s2 + 6] = 25;
		CommandHandler.particleArray[s2 + 7] = spriteDelay + 3;
		CommandHandler.particleArray[s2 + 3] = stepX;
		CommandHandler.particleArray[s2 + 4] = stepY;
		int s3 = CommandHandler.spawnParticle(0, player.x + offX - (stepX / 2) * 2, player.y + offY - (stepY / 2) * 2);
		CommandHandler.particleArray[s3 + 5] = spriteTint;
		CommandHandler.particleArray[s3 + 6] = 20;
		CommandHandler.particleArray[s3 + 7] = spriteDelay + 6;
		CommandHandler.particleArray[s3 + 3] = stepX;
		CommandHandler.particleArray[s3 + 4] = stepY;
		int s4 = CommandHandler.spawnParticle(0, player.x + offX - (stepX / 2) * 3, player.y + offY - (stepY / 2) * 3);
		CommandHandler.particleArray[s4 + 5] = spriteTint;
		CommandHandler.particleArray[s4 + 6] = 20;
		CommandHandler.particleArray[s4 + 7] = spriteDelay + 9;
		CommandHandler.particleArray[s4 + 3] = stepX;
		CommandHandler.particleArray[s4 + 4] = stepY;
		int s5 = CommandHandler.spawnParticle(0, player.x + offX - (stepX / 2) * 4, player.y + offY - (stepY / 2) * 4);
		CommandHandler.particleArray[s5 + 5] = spriteTint;
		CommandHandler.particleArray[s5 + 6] = 15;
		CommandHandler.particleArray[s5 + 7] = spriteDelay + 11;
		CommandHandler.particleArray[s5 + 3] = stepX;
		CommandHandler.particleArray[s5 + 4] = stepY;
		int s6 = CommandHandler.spawnParticle(0, player.x + offX - (stepX / 2) * 5, player.y + offY - (stepY / 2) * 5);
		CommandHandler.particleArray[s6 + 5] = spriteTint;
		CommandHandler.particleArray[s6 + 6] = 15;
		CommandHandler.particleArray[s6 + 7] = spriteDelay + 11;
		CommandHandler.particleArray[s6 + 3] = stepX;
		CommandHandler.particleArray[s6 + 4] = stepY;
		int s7 = CommandHandler.spawnParticle(0, player.x + offX - (stepX / 2) * 6, player.y + offY - (stepY / 2) * 6);
		CommandHandler.particleArray[s7 + 5] = spriteTint;
		CommandHandler.particleArray[s7 + 6] = 10;
		CommandHandler.particleArray[s7 + 7] = spriteDelay + 13;
		CommandHandler.particleArray[s7 + 3] = stepX;
		CommandHandler.particleArray[s7 + 4] = stepY;
		int s8 = CommandHandler.spawnParticle(0, player.x + offX - (stepX / 2) * 7, player.y + offY - (stepY / 2) * 7);
		CommandHandler.particleArray[s8 + 5] = spriteTint;
		CommandHandler.particleArray[s8 + 6] = 10;
		CommandHandler.particleArray[s8 + 7] = spriteDelay + 13;
		CommandHandler.particleArray[s8 + 3] = stepX;
		CommandHandler.particleArray[s8 + 4] = stepY;
	}

	/**
	 * A 4-pixel black border, a 2-pixel white inset, and text anchored top-left (TOP|LEFT, 0x14).
	 */
	static final void drawTextBox(Font font, String text, int x, int y, int w, int h) {
		graphics.setFont(font);

		// Outer border
		graphics.setColor(0xFF000000);
		graphics.fillRect(x - 4, y - 4, w + 8, h + 8);

		// Inner background
		graphics.setColor(0xFFFFFFFF);
		graphics.fillRect(x - 2, y - 2, w + 4, h + 4);

		// Text
		graphics.setColor(0xFF000000);
		graphics.drawString(text, x + 1, y + 1, 0x14);
	}

	static final void drawAlignedText(Font font, String text, int x, int y, int align) {
		// The same wrap call with a last argument of 3 only counts lines, which sizes the box
		// before drawing.
		int lineCount = Gui.drawWrappedText(text, font, 0, 0, 125, 999, 0, font.getHeight(), 3);
		int textHeight = font.getHeight() * lineCount;

		// Align 0 puts the box on the right, 1 on the left and 2 in the centre; other values keep
		// the given x and y.
		switch (align) {
			case 0:
				x = (screenWidth - 127) - 9;
				y = 9;
				break;
			case 1:
				x = 9;
				y = 9;
				break;
			case 2:
				x = (screenWidth - 127) >> 1;
				y = 9;
				break;
		}

		graphics.setFont(font);
		int scrollUp = 0;

		// A box that would run past the bottom is lifted so its text still fits on screen.
		if (y + textHeight > screenHeight) {
			scrollUp = (y + textHeight) - screenHeight - 2;
		}

		// Outer border
		graphics.setColor(0xFF000000);
		graphics.fillRect(x - 4, (y - 4 - scrollUp) - 6, 135, textHeight + 8);

		// Inner background
		graphics.setColor(0xFFFFFFFF);
		graphics.fillRect(x - 2, (y - 2 - scrollUp) - 6, 131, textHeight + 4);

		// Text
		graphics.setColor(0xFF000000);
		Gui.drawWrappedText(text, font, x + 1, (y + 1 - scrollUp) - 6, 125, 999, 0, font.getHeight(), 0);
	}

	/**
	 * Counts the lines a string wraps to within the HUD width.
	 *
	 * @param text the string to measure
	 * @param font the font used for measurement
	 * @return the resulting line count
	 */
	static final int measureText(String text, Font font) {
		return Gui.drawWrappedText(text, font, 0, 0, hudWidth - 10, 999, 0, font.getHeight(), 3);
	}

	static final void drawDialog(String text, int x, int y, int align, int lines) {
		// The box sits centred on x with its bottom edge at y. Its height is the line count times
		// the font height plus 12.
		int boxH = (lines * Gui.smallBoldFont.getHeight()) + 12;

		int boxX = x - (hudWidth >> 1);
		int boxY = y - boxH;

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Outer border
		graphics.setColor(0);
		graphics.fillRoundRect(boxX - 2, boxY - 2, hudWidth + 4, boxH + 4, 30, 30);

		// Inner background
		graphics.setColor(0xFFFFFF);
		graphics.fillRoundRect(boxX, boxY, hudWidth, boxH, 30, 30);

		// Pointer bubble
		graphics.setColor(0xFFFFFF);

		// A pointer arc is drawn to the lower left for side 0 and to the lower right for side 1.
		switch (align) {
			case 0:
				graphics.fillArc(boxX - (hudWidth >> 1) - 15, (boxY + boxH - 20) - 25, hudWidth, 40, -70, 40);
				break;

			case 1:
				graphics.fillArc(boxX + (hudWidth >> 1) + 15, (boxY + boxH - 20) - 25, hudWidth, 40, 210, 40);
				break;
		}

		graphics.setColor(0);

		Gui.drawWrappedText(text, Gui.smallBoldFont, boxX + 4, boxY + 8, hudWidth - 8, 999, 0, Gui.smallBoldFont.getHeight(), 1);
	}

	static final int measureWidth(Font font, String text) {
		int width = 0;

		for (int i = 0; i < text.length(); i++) {
			width += font.charWidth(text.charAt(i));
		}

		// The sum of the character widths plus one pixel.
		return ++width;
	}

	/**
	 * Draws cell (frameX, frameY) of a sprite sheet by clipping to the cell and offsetting the
	 * whole image. A cell entirely off screen is skipped.
	 */
	static final void drawSpriteClipped(int spriteId, int frameW, int frameH, int x, int y, int frameX, int frameY) {
		if (x < -frameW || x > screenWidth || y < -frameH || y > screenHeight)
			return;

		int srcX = frameX * frameW;
		int srcY = frameY * frameH;

		// clip
		if (y < 0) {
			// A cell that starts above the screen gets a clip from y 0 with its height reduced by
			// the overhang.
			graphics.setClip(x, 0, frameW, frameH + y);
		} else {
			graphics.setClip(x, y, frameW, frameH);
		}

		// draw image
		graphics.drawImage(game.loadedImages[spriteId], x - srcX, y - srcY, 20);

		// reset
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	static final void drawHud() {
		int showHud = 1;
		graphics.setColor(33, 43, 94);
		graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
		graphics.drawImage(
				game.loadedImages[4],
				centerX,
				screenHeight,
				33);

		// time
		if (timerEnabled) {
			// Under 10 seconds the timer blinks; it is hidden when timeRemaining modulo 300 is
			// below 100.
			if (timeRemaining / 1000 < 10 && (timeRemaining % 300) < 100) {
				showHud = 0; // blink
			}

			if (showHud != 0) {
				int totalSec;
				int minutes = (totalSec = timeRemaining / 1000) / 60;
				int restSec;
				// Example: 75000 gives 1 minute and 15 seconds, shown as " 01:15" after the label.
				int secOnes = (restSec = totalSec - (minutes * 60)) % 10;
				int secTens = (restSec - secOnes) / 10;

				hudTimeText = game.textStrings[209];
				hudTimeText = new StringBuffer().append(hudTimeText).append(" 0").append(minutes).append(":").append(secTens).append(secOnes).toString();
				drawTextBox(game.smallFont, hudTimeText, 88, 30, timeLabelWidth, timeLabelHeight);
			}
		}

		// level target
		if (objectiveActive) {
			String targetText = new StringBuffer().append(targetLabel).append(": ").append(targetCount - killCount).toString();
			drawTextBox(game.smallFont, targetText, 10, 160, scoreLabelWidth, scoreLabelHeight);
		}

		// energy bar and life bar with the hero icon
		showHud = 1;
		// The energy bar flashes while energy is full, or while the player is in state 6 or 7 with
		// less than 20%.
		if ((game.elapsedTime & 0xFF) < 127 && (energyPercent == 100 || (player.state == 6 || player.state == 7) && energyPercent < 20)) {
			showHud = 0;
		}

		drawSpriteClipped(3, 82, 26, 7, 0, 0, 0);
		graphics.setColor(87, 87, 87);

		if (showHud == 0) { // blinking energy bar
			if (energyPercent == 100) {
				graphics.setColor(0xFFA0AAEC);
			} else {
				graphics.setColor(0xFFFF0000);
			}


			graphics.fillRect(27, 9, 56, 9);
			graphics.setColor(87, 87, 87);
		} else { // regular gray energy bar
			// The grey overlay covers the missing energy from the right end: 75% gives 14 pixels,
			// from x 69 to 83.
			int barW = (100 - energyPercent) * 56 / 100;
			graphics.fillRect(83 - barW, 9, barW, 9);
		}

		// Row player.type + 1 of the sheet gives the hero's icon. The life overlay then covers the
		// missing life from the left end.
		drawSpriteClipped(3, 82, 26, 91, 0, 0, player.type + 1);
		int lifeW = (100 - lifePercent) * 56 / 100; // life bar
		graphics.fillRect(93, 9, lifeW, 9);
		if (dialogShown) {
			String dialogText = game.textStrings[dialogIndex];
			drawAlignedText(game.smallFont, dialogText, 12, 55, 3);
		}
	}

	/**
	 * Types 3 and 4 use fixed files. Other types use "cut", a two-digit level id and a suffix, so
	 * id 3 with type 1 loads "cut03s". A missing file ends the cutscene at once.
	 */
	static final void startCutscene() {
		int index;
		String cutName = "cut";
		needsRedraw = true;

		String cutFile;
		switch (cutsceneType) {
			case 3: // win
				cutFile = "cutwon";
				break;

			case 4: // lose
				cutFile = "cutlost";
				break;

			default:
				if (Gui.levelIds[pendingState] < 10) {
					cutName = new StringBuffer().append(cutName).append("0").toString();
				}

				cutFile = new StringBuffer().append(cutName).append(Gui.levelIds[pendingState]).append(cutsceneSuffixes[cutsceneType]).toString();
				break;
		}

		CommandHandler.setResourcePath("/Xmen.cat");
		cutsceneScript = CommandHandler.loadBytes(cutFile);
		if (cutsceneScript == null) {
			endCutscene();
			return;
		}

		cutsceneSprites = new CommandHandler[16];

		// Preloads each sprite that opcode 0 names. The scan needs the script to end with opcode
		// 5.
		for (int i = 0; cutsceneScript[i] != 5; i += commandArgLengths[cutsceneScript[i]] + 1) {
			if (cutsceneScript[i] == 0) {

				index = cutsceneScript[i + 1];
				if (cutsceneSprites[index] == null) {
					(cutsceneSprites[index] = new CommandHandler(game))
							.loadModel(cutsceneSpriteNames[index], null, -1);

					cutsceneSprites[index].scale = 1024;
					cutsceneSprites[index].flags = 1;
				}
			}
		}

		scriptPos = 0;
		// Runs the script up to its first wait, so the first screen is ready before drawing.
		advanceCutscene();
		game.canvas.setSoftKeys(game.textStrings[7], game.textStrings[20], -1);
	}

	static final void endCutscene() {
		cutsceneScript = null;

		if (cutsceneSprites != null) {

			for (int i = 0; i < 16; i++) {
				if (cutsceneSprites[i] != null) {
					cutsceneSprites[i] = null;
				}
			}
		}

		cutsceneSpeaker = null;
		cutsceneSpeakerName = null;
		cutsceneText = null;

		// Clearing pendingState sends update and render back to the level. Type 2 sets it again to
		// chain into the lose cutscene, whose file name does not use it.
		pendingState = -1;
		switch (cutsceneType) {
			case 0: // intro
				// The next updateGame call sees inLevel false and starts the level.
				inLevel = false;
				break;

			case 1: { // outro
				Gui.setScreen(16, 0);
				game.appState = 5;
			}
				break;

			case 2: {
				pendingState = 1;
				cutsceneType = 4;
				startCutscene();
			}
				break;

			case 3: { // win
				game.ready = false;
				Gui.setScreen(21, 0);
				game.appState = 5;
				game.musicDelay = 15;
			}
				break;

			case 4: { // lose
				game.ready = false;
				Gui.setScreen(1, 0);
				game.appState = 5;
				game.musicDelay = 15;
			}
				break;
		}
	}

	// runs script commands up to the next wait (4) or end (5) marker
	static final void advanceCutscene() {
		if (cutsceneScript[scriptPos] == 4 || cutsceneScript[scriptPos] == 5) {
			// At a marker, only a press in key mask 0x20a00 moves on: past a wait into the next
			// batch, or out through endCutscene at the end.
			if ((game.keyState & 0x20a00) != 0) {
				game.soundManager.playSound(0);
				if (cutsceneScript[scriptPos] == 5) {
					endCutscene();
				} else {
					scriptPos++;
				}
				needsRedraw = true;
			}
			return;
		}

		needsRedraw = true;
		// Text and name are cleared for each batch so they do not carry over, while the speaker
		// sprite stays until changed.
		cutsceneText = null;
		cutsceneSpeakerName = null;
		speakerSide = 0;

		int nextPos;
		for (nextPos = scriptPos; cutsceneScript[nextPos] != 5 && cutsceneScript[nextPos] != 4; nextPos += commandArgLengths[cutsceneScript[nextPos]] + 1) {

			switch (cutsceneScript[nextPos]) {
				case 0: {
					cutsceneSpeaker = cutsceneSprites[(cutsceneScript[nextPos + 1])];
				}
					break;

				case 1: {
					// Opcodes 1 and 2 carry a 16-bit text index; opcode 3 sets the speaker side.
					cutsceneText = game.textStrings[combineBytes((cutsceneScript[nextPos + 1]), (cutsceneScript[nextPos + 2]))];
				}
					break;

				case 2: {
					cutsceneSpeakerName = game.textStrings[combineBytes((cutsceneScript[nextPos + 1]), (cutsceneScript[nextPos + 2]))];
				}
					break;

				case 3:
					speakerSide = cutsceneScript[nextPos + 1];
			}
		}

		scriptPos = nextPos;
	}

	static final void drawCutscene() {
		// Drawn only when something changed, so the same screen stays up while the script waits.
		if (!needsRedraw)
			return;

		needsRedraw = false;
		graphics.setColor(0x103058);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		// inner
		graphics.setColor(0);
		graphics.fillRect(2, 2, screenWidth - 4, screenHeight - 18);
		graphics.setClip(4, 4, screenWidth - 8, screenHeight - 22);

		// Overwrites worldScale and the camera position that level drawing also uses; updateCamera
		// sets them again on the next play frame.
		worldScale = cutsceneScale;

		int speakerX;

		if (speakerSide == 0) {
			speakerX = cutsceneSlideX;
			cameraX = cutsceneCenterX;
			cameraY = cutsceneCenterY;
		} else {
			speakerX = - cutsceneSlideX;
			cameraX = - cutsceneCenterX;
			cameraY = cutsceneCenterY;
		}

		CommandHandler.graphics = graphics;

		if (cutsceneSpeaker != null) {
			CommandHandler.drawModelStatic(graphics, 1024, false, cutsceneSpeaker.modelData, 0, 0, 0, 1, 0);
		}

		if (cutsceneSpeakerName != null) {
			drawDialog(cutsceneSpeakerName, centerX + speakerX, screenHeight + cutsceneSlideY, speakerSide, measureText(cutsceneSpeakerName, game.smallFont));
		}

		if (cutsceneText != null) {
			drawAlignedText(game.smallFont, cutsceneText, 5, 5, speakerSide);
		}
	}

	/**
	 * Returns a direction from 0 to 254 over a full turn, built from an octant and the ratio of
	 * the smaller to the larger component. The -x axis gives 0, +y gives 63, +x gives 127 and -y
	 * gives 191, and (0, 0) gives 0.
	 */
	static final int computeAngle(int dx, int dy) {
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);

		if (dx == 0 && dy == 0) {
			return 0;
		}

		int sector;
		int offset;
		if (dx < 0) {
			if (dy > 0) {
				if (absX < absY) {
					sector = 1 << 10;
					offset = (1 << 10) - divFixed(absX, absY);
				} else {
					sector = 0;
					offset = divFixed(absY, absX);
				}
			} else {
				if (absX < absY) {
					sector = 6 << 10;
					offset = divFixed(absX, absY);
				} else {
					sector = 7 << 10;
					offset = (1 << 10) - divFixed(absY, absX);
				}
			}
		} else {
			if (dy > 0) {
				if (absX < absY) {
					sector = 2 << 10;
					offset = divFixed(absX, absY);
				} else {
					sector = 3 << 10;
					offset = (1 << 10) - divFixed(absY, absX);
				}
			} else {
				if (absX < absY) {
					sector = 5 << 10;
					offset = (1 << 10) - divFixed(absX, absY);
				} else {
					sector = 4 << 10;
					offset = divFixed(absY, absX);
				}
			}
		}

		// Example: dx 1, dy 1 gives sector 3 with offset 0, so 135 degrees, then 45, then 135
		// again, which scales to 95.
		int angle = (offset + sector) * 45 >> 10;
		angle -= 90;
		if (angle < 0)
			angle += 360;

		angle = (angle + 90) % 360;

		return angle * 255 / 360;
	}

	protected final static int sinLookup(int angle) {
		int index;
		// Adding 192 shifts the cosine lookup a quarter turn, so sinLookup(0) is 0, sinLookup(64)
		// is 1024 and sinLookup(192) is -1024.
		if ((index = angle + 192 & 255) < 64) {
			return sinTable[63 - index];
		} else if (index < 128) {
			return -sinTable[index - 64];
		} else if (index < 192) {
			return -sinTable[191 - index];
		} else {
			return sinTable[index - 192];
		}
	}

	protected final static int cosLookup(int angle) {
		int index;
		// With 256 steps per turn, cosLookup(0) reads sinTable[63], which is 1024.
		if ((index = angle & 255) < 64) {
			return sinTable[63 - index];
		} else if (index < 128) {
			return -sinTable[index - 64];
		} else if (index < 192) {
			return -sinTable[191 - index];
		} else {
			return sinTable[index - 192];
		}
	}

	/**
	 * Rebuilds a 16-bit value from two script bytes and adds 256 back when the low byte is
	 * negative: hi 1 with lo -56 gives 456.
	 */
	static final short combineBytes(byte hi, byte lo) {
		if ((lo & 128) != 0) {
			return (short) ((hi << 8) + lo + 256);
		} else {
			return (short) ((hi << 8) + lo);
		}
	}

	static final int nextRandomByte() {
		// Maps the stored byte to 0 through 255.
		return randomTable[randomIndex++ & 0xFF] + 128;
	}

	static final int randomRange(int max) {
		// Returns 0 through max - 1 for positive max: 800 with a table value of 255 gives 796. max
		// << 10 times 255 stays within int only while max is below about 8200.
		return ((max << 10) * (randomTable[randomIndex++ & 0xFF] + 128) >> 8) >> 10;
	}

	static final int clamp(int value, int lo, int hi) {
		// Expects lo not to exceed hi; lo is tested first.
		if (value < lo) {
			return lo;
		} else if (value > hi) {
			return hi;
		} else {
			return value;
		}
	}

	// multiply in 10-bit fixed point
	static final int mulFixed(int a, int b) {
		// The long product keeps large fixed-point values from overflowing before the shift:
		// mulFixed(2048, 512) is 1024.
		return (int) ((long) a * b >> 10);
	}

	// divide in 10-bit fixed point
	static final int divFixed(int a, int b) {
		if (b == 0) {
			b = 1; // prevents errors
		}
		// Truncates toward zero: divFixed(1024, 2048) is 512.
		return (int) (((long) a << 10) / b);
	}

	static final int ratioFixed(int a, int b) {
		// Fixed-point ratio of two whole numbers: ratioFixed(4, 10) is 409.
		return divFixed(a << 10, b << 10);
	}

	/**
	 * Blends two RGB colors by t from 0 to 1024 and adds opaque alpha. With t 512, a red channel
	 * blended from 0 to 255 comes out as 127.
	 */
	static final int packColor(int t, int r0, int g0, int b0, int r1, int g1, int b1) {
		return ((r0 + (((r1 - r0) * t) >> 10))
				<< 16)
				+ ((g0 + (((g1 - g0) * t) >> 10))
						<< 8)
				+ (b0 + (((b1 - b0) * t)
						>> 10))
				- 16777216;
	}
}
