import javax.microedition.lcdui.Graphics;

/**
 * One class for everything that moves: the hero (Level.player), the level's actors (entity
 * records of type 10 and up), the six bullets and the five explosion rings. Positions and
 * velocities are world units in 10-bit fixed point, y up.
 */
public final class Actor {
	int x, y, velX, velY;
	/**
	 * A bullet's type counts its frames left, and a ring's type is its life. On a robot, flags 8
	 * marks it awake and hurting to touch, 16 asleep, and 64 kept by Level while it fades. On a
	 * bullet, flags bit 2 draws it red.
	 */
	int state, type, flags;
	/**
	 * The hero's look: 9 once knocked out (CommandHandler then makes smoke of its flames). A
	 * robot keeps the x it patrols around here.
	 */
	int form;
	/**
	 * The hero: time of its last hurt, or of its knock-out. A robot: time of its next shot, and
	 * once killed, the time it explodes.
	 */
	long eventTime;
	/**
	 * [0] scale in 1/32 (ring size for a ring), [1] angle 0..255, [2] 1 = facing left, [3] bit 0 =
	 * hit flash; the bits above it count the flash's frames down.
	 */
	byte[] params;
	short[] spriteData;
	CommandHandler animator;
	/**
	 * Robot: [0] shape, [1] hit points, [2] patrol reach in units. Pickup: [0] kind (4 score, 5
	 * energy, 6 life). Objective: count, text index, difficulty. Timer: seconds. Exit: dialogue
	 * index.
	 */
	int[] extraData;
	// left, bottom, right, top, relative to x, y; null for bullets and rings
	int[] bounds;

	static int shakeStrength = 40 * 1024;
	// index in Level.actors of the exit the arrow points at, -1 when there is none
	static int exitIndex = -1;
	// Level clears these at each level start; no actor queues anything through them.
	static int pendingId = -1;
	static Object pendingData;
	// set while the exit's dialogue is up: robots hold their fire
	static boolean paused;

	// key bits of GameCanvas; each digit counts as its arrow (2, 4, 6, 8) or fire (5)
	final static int keyLeft = 1 | 0x10000,
			keyRight = 2 | 0x40000,
			keyUp = 4 | 0x4000,
			keyDown = 8 | 0x100000,
			keyFire = 0x200 | 0x20000,
			keySpecial = 0x800,
			keySelect = 0x20a00;

	// Hero speeds are per 100 ms reference frame, as moveWithCollision scales them; under
	// Level.gravity a jump rises about one hero height (200 units).
	static int walkSpeed = 28 * 1024,
			flySpeed = 30 * 1024,
			jumpSpeed = 44 * 1024,
			maxFall = 60 * 1024;
	// Player shots move per frame (Level adds velX each update) for type frames, about a screen.
	// They leave low, as the robots stand only 60..100 units tall; enemy shots aim at the hero's
	// middle.
	static int shotSpeed = 48 * 1024,
			shotLife = 12,
			handHeight = 45 * 1024,
			handReach = 30 * 1024,
			aimHeight = 100 * 1024;
	// Touches hurt at most once per hurtPause ms.
	static int specialTime = 13000,
			hurtPause = 800,
			deathDelay = 2000;
	// life taken by a shot or a touch, by difficulty (easy, normal, hard)
	final static int[] hurtTable = { 7, 10, 14 };
	// Robots walk per frame and shoot every firePause / Level.fireDelay ms, plus up to fireJitter
	// so that they do not fire together; fanStep spreads a volley of fireCount shots.
	static int robotSpeed = 6 * 1024,
			sightRange = 600 * 1024,
			firePause = 12000,
			fireJitter = 600,
			firstShot = 1500,
			wakeShot = 500,
			fanStep = 8,
			dyingDelay = 200,
			killEnergy = 25;
	// A ring's radius is params[0] ringUnits; Level grows params[0] by 3 and takes 8 off its life
	// a frame, so it lasts ringLife / 8 frames.
	static int spinStep = 6,
			fadeStep = 4,
			ringLife = 64,
			ringSize = 10,
			ringUnit = 6 * 1024,
			bulletSize = 14 * 1024,
			arrowHeight = 280 * 1024;

	// The game's state is static in FantasticFour; only params are per actor.
	Actor(FantasticFour game) {
		params = new byte[4];
	}

	final void setBounds(int left, int bottom, int right, int top) {
		bounds = new int[] { left, bottom, right, top };
	}

	/**
	 * Robots, pickups and the arrow take their shape from extraData[0] and their box from its
	 * vertices; the exit's box is stretched upward so a jumping hero still reaches it.
	 */
	final void computeBounds() {
		if (type == 14) {
			setBounds(-30 * 1024, -150 * 1024, 30 * 1024, 150 * 1024);
			return;
		}

		// This is read before the type test, so every actor that gets here needs at least one
		// entry in extraData.
		int id = extraData[0];
		if (type != 10 && type != 32 && type != 11 && type != 30)
			return;
		// getShape throws outside 0..18
		if (id < 0 || id > 18 || (spriteData = Level.getShape(id)) == null)
			return;

		// spriteData[0] is where the shape's header starts. The header's word 7 counts the
		// vertices, which follow from word 10 as x, y pairs.
		int at = spriteData[0];
		int count = spriteData[at + 7];
		// With no vertices, high stays below low, so the test at the end keeps the old box.
		int side = 0, low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
		at += 10;
		for (int i = 0; i < count; i++) {
			// 1/128 unit to 10-bit fixed point
			int vx = Math.abs(spriteData[at++] << 3);
			int vy = spriteData[at++] << 3;
			if (vx > side)
				side = vx;
			if (vy < low)
				low = vy;
			if (vy > high)
				high = vy;
		}

		// For example, side 20, low -10 and high 40 give a square box reaching 40 each way.
		if (type == 11) {
			// A pickup spins, so its box must hold it at any angle.
			if (-low > side)
				side = -low;
			if (high > side)
				side = high;
			low = -side;
			high = side;
		}

		// Symmetric in x, so the box fits whichever way the shape faces; a flat shape keeps the
		// default box, as moveWithCollision divides by the box size.
		if (side > 0 && high > low)
			setBounds(-side, low, side, high);
	}

	/**
	 * The hero, before its first level frame: at rest, facing right, unhurt, with a frame to
	 * draw.
	 */
	final void init() {
		velX = 0;
		velY = 0;
		form = 0;
		eventTime = 0;
		params[2] = 0;
		params[3] = 0;
		// The state stays 0 until the first advance switches to play (1).
		setState(0);
	}

	// Animation slot s belongs to state s; time restarts so it stays inside the new animation.
	final void setState(int s) {
		state = s;
		if (animator != null) {
			animator.setFrame(s << 2, true);
			animator.frameTime = 0;
		}
	}

	/**
	 * The hero's frame: controls, moving, shooting, the special, the force field and damage.
	 * States: 1 play, 4 force field, 6 special, 9 knocked out.
	 */
	final void advance() {
		animator.updateFrame();
		// The flash ticks before its colour is read, so the 9 set by flash() shows on the next
		// four frames and clears on the fifth.
		tickFlash();
		animator.colorOverride = (params[3] & 1) != 0 ? 0xFFFF0000 : 0;

		// Level clears spawnEnabled at each level start, so this marks the first advance.
		if (!Level.spawnEnabled) {
			Level.spawnEnabled = true;
			setState(1);
		}

		if (state == 9 || Level.transitionType != 0) {
			// No control: the hero only falls (H hovers unless knocked out).
			velX = 0;
			// Only a knocked-out H falls; otherwise H hangs in place.
			if (type != 1 || state == 9) {
				fall();
			} else {
				velY = 0;
			}
			Level.moveWithCollision(this, true);
			// Transition 2 fails the level, as a time-out does, deathDelay after the knock-out.
			if (state == 9 && Level.transitionType == 0 && FantasticFour.elapsedTime - eventTime > deathDelay) {
				Level.triggerTransition(2, 0);
			}
			return;
		}

		// held includes keys tapped and released within the frame. pressed holds only this frame's
		// new presses, so jump, fire and the special act once per press, while walking and flying
		// follow the held key.
		int held = FantasticFour.pressedKeys;
		int pressed = FantasticFour.keyState;

		// The special: the left soft key when its energy is full, off again on the key or at 0.
		if ((pressed & keySpecial) != 0) {
			// A press during the special ends it early. Otherwise the special starts only at
			// exactly 100 percent.
			if (state == 6) {
				setState(1);
			} else if (Level.energyPercent == 100) {
				setState(6);
				// 13000 ms at 130 ms a percent is the full 100 percent.
				Level.energyTimer = specialTime;
				FantasticFour.soundManager.playSound(6);
			}
		} else if (state == 6 && Level.energyPercent <= 0) {
			setState(1);
		}

		// The force field holds the hero still.
		velX = 0;
		if (state != 4) {
			if ((held & keyLeft) != 0) {
				velX = -walkSpeed;
				params[2] = 1;
			} else if ((held & keyRight) != 0) {
				velX = walkSpeed;
				params[2] = 0;
			}
		}

		if (type == 1) { // H flies
			if ((held & keyUp) != 0) {
				velY = flySpeed;
			} else if ((held & keyDown) != 0) {
				velY = -flySpeed;
			} else {
				velY = 0;
			}
		} else {
			fall();
		}

		// A true result is taken as standing, so the hero jumps only from the ground, once per
		// press.
		boolean standing = Level.moveWithCollision(this, true);
		if (type != 1 && standing && state != 4) {
			if ((pressed & keyUp) != 0) {
				// The jump starts with the next move.
				velY = jumpSpeed;
			} else if (type == 2 && state == 1 && Level.levelNumber > 1 && (held & keyDown) != 0) {
				// I's force field needs level 2 or later and the play state, and it lasts only
				// while down stays held.
				setState(4);
			}
		}
		if (state == 4 && (held & keyDown) == 0) {
			setState(1);
		}

		if ((pressed & keyFire) != 0 && state != 4) {
			// Fire acts only on a new press, so holding it does not repeat, and never under the
			// force field.
			shoot();
		}

		// Enemy shots end on the hero; the force field and the special take them harmlessly.
		for (int i = 3; i < 6; i++) {
			// Slots 3..5 are enemy shots; 0..2 are the hero's.
			Actor bullet;
			if ((bullet = Level.bullets[i]).state == 1 && bullet.collidesWith(this)) {
				bullet.state = 0;
				if (state == 1) {
					hurt();
				}
			}
		}

		// Touching an awake robot hurts, at most once per hurtPause.
		if (state != 6 && FantasticFour.elapsedTime - eventTime > hurtPause) {
			// Shots hurt whenever they land; only touches wait out hurtPause since the last hurt.
			for (int i = 0; i < Level.actorCount; i++) {
				Actor robot = Level.actors[i];
				// Only awake robots in state 1 hurt; sleeping, dying and fading ones are harmless.
				if (matchesType(robot, 1, 8) && collidesWith(robot)) {
					hurt();
					break;
				}
			}
		}
	}

	// gravity, with a cap so a long fall stays within the collision boxes' reach
	private final void fall() {
		// y is up, so gravity lowers velY, and -maxFall is the fastest fall.
		velY += Level.gravity;
		if (velY < -maxFall)
			velY = -maxFall;
	}

	// The first free player bullet leaves the hand the hero faces; the special doubles its range.
	private final void shoot() {
		// At most three player shots fly at once. With none free, a press does nothing, not even a
		// sound.
		for (int i = 0; i < 3; i++) {
			Actor bullet;
			if ((bullet = Level.bullets[i]).state == 0) {
				int side = params[2] == 1 ? -1 : 1;
				bullet.state = 1;
				// For example, a hero facing left at x 1000 units fires from x 970, 45 units up.
				bullet.x = x + side * handReach;
				bullet.y = y + handHeight;
				bullet.velX = side * shotSpeed;
				bullet.velY = 0;
				// type is the shot's life in frames: 12 × 48 = 576 units, or 1152 under the
				// special.
				bullet.type = state == 6 ? shotLife * 2 : shotLife;
				FantasticFour.soundManager.playSound(7);
				return;
			}
		}
	}

	private final void hurt() {
		// savedSettings[1] must be 0..2. On normal, ten hurts from full knock the hero out.
		Level.lifePercent -= hurtTable[FantasticFour.savedSettings[1]];
		eventTime = FantasticFour.elapsedTime;
		flash();
		if (Level.lifePercent <= 0) {
			Level.lifePercent = 0;
			knockOut();
		} else {
			FantasticFour.soundManager.playSound(4);
		}
	}

	// Level holds the camera on the fall for a second; advance ends the level a second later.
	private final void knockOut() {
		setState(9);
		form = 9;
		velX = 0;
		// advance counts deathDelay from this time.
		eventTime = FantasticFour.elapsedTime;
		Level.deathPending = true;
		FantasticFour.soundManager.playSound(1);
	}

	// bit 0 shows the flash, the bits above it count 4 frames
	private final void flash() {
		params[3] = 9;
	}

	private final void tickFlash() {
		// For example, 9 shows as 7, 5, 3, 1 (odd, so the flash is on), then 0.
		if (params[3] > 1) {
			params[3] -= 2;
		} else {
			params[3] = 0;
		}
	}

	/**
	 * The level actors' frame, whatever their state: Level calls it for every actor each frame,
	 * and once at the level start before applyDifficulty. The first call sets each type up.
	 */
	final void tick() {
		tickFlash();
		switch (type) {
			case 10: // robot
			case 32: // dormant robot
				updateRobot();
				break;

			case 11: { // pickup
				// Set up on the first tick at full scale (32/32).
				if (state == 0) {
					state = 1;
					params[0] = 32;
				}
				if (state != 1)
					break;

				// The byte wraps, which is a whole turn on the 0..255 scale.
				params[1] += spinStep;
				Actor hero = Level.player;
				// A knocked-out hero collects nothing.
				if (hero.state != 9 && collidesWith(hero)) {
					switch (extraData[0]) {
						case 4:
							Gui.score += Level.bonusValue;
							break;
						case 5:
							// Fills the energy bar, or during the special refills its timer
							// instead.
							addEnergy(100);
							break;
						case 6:
							Level.lifePercent = 100;
							break;
					}
					FantasticFour.soundManager.playSound(5);
					// flags 0: Level drops it
					state = -1;
				}
			}
				break;

			case 12: { // objective
				if (state == 0) {
					Level.objectiveActive = true;
					Level.targetCount = extraData[0];
					Level.targetLabel = FantasticFour.textStrings[extraData[1]];
					Level.difficultyLevel = extraData[2];
					// The width is measured once with two digits, so nothing is remeasured as
					// kills count up.
					Level.scoreLabelWidth = Level.measureWidth(FantasticFour.smallFont, Level.targetLabel + ": 00");
					// -1 marks it as set up, since the switch acts only on state 0.
					state = -1;
				}
			}
				break;

			case 13: { // timer
				if (state == 0) {
					Level.timerEnabled = true;
					// For example, 90 becomes 90000 ms.
					Level.timeRemaining = extraData[0] * 1000;
					state = -1;
				}
			}
				break;

			case 14: // exit
				updateExit();
				break;

			case 30: { // arrow
				Actor exit;
				// Hidden (not state 1) until there is an exit to point at.
				if (exitIndex < 0 || (exit = Level.actors[exitIndex]) == null) {
					state = 0;
					break;
				}
				state = 1;
				params[0] = 32;
				x = Level.player.x;
				y = Level.player.y + arrowHeight;
				// computeAngle counts clockwise from -x and drawModelStatic turns the shape
				// clockwise, so half a turn more points the shape's +x at the exit.
				params[1] = (byte) (Level.computeAngle(exit.x - x, exit.y - y) + 128);
			}
				break;
		}
	}

	/**
	 * Robots stand on the level under gravity, patrol extraData[2] units either side of home,
	 * stop and face the hero when it comes near, and shoot at it.
	 */
	private final void updateRobot() {
		long now = FantasticFour.elapsedTime;
		// flags is 0 only before the first tick; afterwards it is 16 or 8 | 64.
		if (state == 0 && flags == 0) { // first tick
			params[0] = 32;
			form = x;
			eventTime = now + firstShot + Level.randomRange(1000);
			if (type == 10) {
				state = 1;
				flags = 8 | 64;
			} else {
				// asleep until a player bullet sets state 1
				flags = 16;
			}
		}
		// A player bullet sets state 1 while flags is still 16. The robot's first shot then comes
		// wakeShot later.
		if (state == 1 && flags == 16) { // just woken
			flags = 8 | 64;
			eventTime = now + wakeShot;
		}
		// Dying (3) and fading (-1) robots are Level's.
		if (state != 0 && state != 1)
			return;

		Actor hero = Level.player;
		int dx = hero.x - x;
		// The sight area is a square, not a circle: 600 units on each axis.
		boolean near = hero.state != 9 && Math.abs(dx) < sightRange && Math.abs(hero.y - y) < sightRange;
		velX = 0;
		// A sleeping robot (state 0) stands still but still falls.
		if (state == 1) {
			if (near) {
				params[2] = (byte) (dx < 0 ? 1 : 0);
			} else {
				int reach = extraData[2] * 1024;
				// For example, with home at 500 and reach 100, it turns at 400 and at 600.
				if (x <= form - reach) {
					params[2] = 0;
				} else if (x >= form + reach) {
					params[2] = 1;
				}
				velX = params[2] == 1 ? -robotSpeed : robotSpeed;
			}
		}

		fall();
		Level.moveWithCollision(this, true);
		// collidedX reports a sideways push: a wall ends this leg of the patrol.
		if (Level.collidedX && !near) {
			params[2] ^= 1;
		}

		// eventTime moves on only when a shot went out, so with no free bullet the robot tries
		// again next frame. Level.fireDelay must not be 0.
		if (state == 1 && near && !paused && now > eventTime && Level.isInsideBounds(x, y) && fireAt(hero)) {
			// A higher fireDelay (harder) shortens the pause.
			eventTime = now + firePause / Level.fireDelay + Level.randomRange(fireJitter);
		}
	}

	/**
	 * Sends fireCount enemy bullets, fanned around the line to the hero's middle, from the free
	 * ones of Level.bullets 3..5. Speed and life grow with fireSpeed and fireRange.
	 */
	private final boolean fireAt(Actor hero) {
		int angle = Level.computeAngle(hero.x - x, hero.y + aimHeight - y);
		// For example, fireSpeed 20 gives 20.
		int speed = 15 + Level.fireSpeed / 4;
		int shots = 0;
		// This sends at most fireCount shots, and at most as many as there are free slots in 3..5.
		for (int i = 3; i < 6 && shots < Level.fireCount; i++) {
			Actor bullet;
			if ((bullet = Level.bullets[i]).state != 0)
				continue;

			// For example, fireCount 3 with fanStep 8 gives offsets -8, 0 and 8; fireCount 2 gives
			// -4 and 4. With fewer slots free, only the first offsets go out.
			int a = angle + (shots * 2 - Level.fireCount + 1) * fanStep / 2;
			// computeAngle counts clockwise from -x, so -x takes the cosine and y the sine.
			bullet.state = 1;
			bullet.x = x;
			bullet.y = y;
			bullet.velX = -Level.cosLookup(a) * speed;
			bullet.velY = Level.sinLookup(a) * speed;
			// This is the shot's life in frames, as for the hero's shots.
			bullet.type = Level.fireRange;
			shots++;
		}
		if (shots == 0)
			return false;

		FantasticFour.soundManager.playSound(3);
		return true;
	}

	/**
	 * The exit opens its dialogue when the hero reaches it; Level then calls only this until
	 * select closes it and ends the level.
	 */
	private final void updateExit() {
		if (state == 0) {
			// With several exits, the arrow points at the one whose first tick came last.
			state = 1;
			for (int i = 0; i < Level.actorCount; i++)
				if (Level.actors[i] == this)
					exitIndex = i;
		}

		if (Level.finishingActor == this) {
			// keySelect takes a new press of fire, 5 or the left soft key.
			if ((FantasticFour.keyState & keySelect) != 0) {
				FantasticFour.soundManager.playSound(0);
				Level.dialogShown = false;
				paused = false;
				Level.finishingActor = null;
				// Transition 1 completes the level with the bonus.
				Level.triggerTransition(1, Level.bonusValue);
			}
			return;
		}

		// Only one dialogue shows at a time, and none during a transition or a knock-out.
		if (Level.finishingActor == null && Level.transitionType == 0 && Level.player.state != 9 && collidesWith(Level.player)) {
			Level.finishingActor = this;
			Level.dialogShown = true;
			Level.dialogIndex = extraData[0];
			paused = true;
		}
	}

	// During the special Level works energyPercent out of energyTimer (130 ms a percent).
	private static final void addEnergy(int percent) {
		// For example, a kill's 25 percent adds 3250 ms, capped at the full 13000.
		if (Level.player.state == 6 || Level.player.state == 7) {
			Level.energyTimer += percent * 130;
			if (Level.energyTimer > specialTime)
				Level.energyTimer = specialTime;
		} else {
			Level.energyPercent += percent;
			if (Level.energyPercent > 100)
				Level.energyPercent = 100;
		}
	}

	// Robots fade out after their explosion; flags 0 then lets Level drop them.
	final void fade() {
		// From full size 32, a robot fades in 8 frames.
		params[0] -= fadeStep;
		if (params[0] <= 0) {
			params[0] = 0;
			flags &= ~64;
		}
	}

	final void explode() {
		// Nine particles, three each of kinds 1, 2 and 3.
		for (int i = 0; i < 9; i++)
			CommandHandler.spawnParticle(1 + i % 3, x, y);

		for (int i = 0; i < 5; i++) {
			Actor ring;
			// Level takes 8 off a ring's life each frame, so a spent one may be below 0.
			if ((ring = Level.particles[i]).type <= 0) {
				ring.type = ringLife;
				// The radius starts at 60 units and grows 18 a frame.
				ring.params[0] = (byte) ringSize;
				ring.x = x;
				ring.y = y;
				ring.velX = 0;
				ring.velY = 0;
				break;
			}
		}

		Level.shakeAmount = shakeStrength;
		// keeps flag 64, so Level fades it
		state = -1;
	}

	final boolean isVisible() {
		if (bounds == null)
			return Level.isInView(x, y);

		// A box that overlaps the view counts even when the actor's point is off screen.
		return x + bounds[0] <= Level.viewRight && x + bounds[2] >= Level.viewLeft
				&& y + bounds[1] <= Level.viewBottom && y + bounds[3] >= Level.viewTop;
	}

	/**
	 * Draws bullet index (state 1) as a dot, enemy ones red, or ring index (a Level.particles
	 * entry) as a circle growing with params[0].
	 */
	final void draw(Graphics g, int index) {
		// >> 10 takes fixed point to whole pixels.
		int px = Level.toScreenX(x) >> 10;
		int py = Level.toScreenY(y) >> 10;
		int r;
		if (state == 1) {
			g.setColor((flags & 2) != 0 ? 0xFF0000 : 0xFFFF00);
			// At least 2 pixels, so a shot stays visible at any worldScale.
			if ((r = bulletSize * Level.worldScale >> 20) < 2)
				r = 2;
			g.fillArc(px - r, py - r, r * 2, r * 2, 0, 360);
		} else {
			g.setColor(0xFFD040);
			r = params[0] * ringUnit * Level.worldScale >> 20;
			g.drawArc(px - r, py - r, r * 2, r * 2, 0, 360);
		}
	}

	/**
	 * A robot shot: one hit point off, a flash. At none left it dies, and Level explodes it
	 * dyingDelay ms later.
	 */
	final boolean hit(Actor bullet) {
		extraData[1]--;
		flash();
		FantasticFour.soundManager.playSound(4);
		if (extraData[1] <= 0) {
			// A kill counts toward the objective and fills a quarter of the energy bar.
			Level.killCount++;
			addEnergy(killEnergy);
			state = 3;
			eventTime = FantasticFour.elapsedTime + dyingDelay;
		}
		return true;
	}

	/**
	 * Boxes overlap. A bullet has no box: it is the path of its last step, so a fast shot cannot
	 * pass through a narrow box between two frames.
	 */
	final boolean collidesWith(Actor other) {
		int left = x, bottom = y, right = x, top = y;
		if (bounds == null) {
			// For example, a shot at x 500 moving +48 covers 452..500.
			if (velX > 0) {
				left -= velX;
			} else {
				right -= velX;
			}
			if (velY > 0) {
				bottom -= velY;
			} else {
				top -= velY;
			}
		} else {
			left += bounds[0];
			bottom += bounds[1];
			right += bounds[2];
			top += bounds[3];
		}

		int[] box;
		if ((box = other.bounds) == null)
			return other.x >= left && other.x <= right && other.y >= bottom && other.y <= top;

		return left <= other.x + box[2] && right >= other.x + box[0]
				&& bottom <= other.y + box[3] && top >= other.y + box[1];
	}

	static final boolean matchesType(Actor actor, int state, int flag) {
		// A null slot never matches.
		return actor != null && actor.state == state && (actor.flags & flag) != 0;
	}
}
