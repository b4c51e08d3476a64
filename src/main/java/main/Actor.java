/*
 * Actor holds one game object in the fixed slot array Settings.actors, where slot 0 is read as the
 * player throughout. load unpacks a row of short definitions and enters the starting state through
 * setState, which restarts the animation and loads that state's velocity and acceleration. draw
 * renders the current frame part by part and then advances the animation with advanceFrame. Each
 * tick, update lets moveStep apply velocity in collision-checked sub-steps, then runs the type's
 * state machine, which mostly waits on animationEnded, isOnFloor or tick counters before calling
 * setState. Hits pass through checkCombat and reduceHealth for non-player actors and takeHit for
 * the player, and a defeated actor becomes a type-46 effect whose state 14 can turn into a type-79
 * pickup.
 */
package main;

import unnamed.Renderer;
import unnamed.Rng;
import unnamed.Screen;
import unnamed.UiHelper;

public class Actor {
	/**
	 * The type's shared animation data, taken from Settings.animations[type] by load and
	 * changeType. setState, advanceFrame, draw and the box methods read its sequences,
	 * stateMotion, frameParts, tileRects and frameBoxes.
	 */
	LevelData animation;
	/**
	 * A per-actor LevelData created fresh by each load for popup text, collect effects and coin
	 * gains. Its activeIndex starts at -1, and update sets it to the type on each tick that gets
	 * past the early returns.
	 */
	LevelData overlay;
	/**
	 * Index of this actor in Settings.actors. Behaviours reach related actors by fixed offsets
	 * from it, such as slot + 1 for a spawned actor and slot - 11 for a type-49 follower. Slots
	 * below 6 always pass the culling test in draw and update.
	 */
	int slot;
	/**
	 * Chooses the animation and the branch taken in update, checkCombat and reduceHealth. The
	 * player is type 0, and takeHit switches it back to 0.
	 */
	int type;
	/**
	 * When set, update skips both the movement switch and the behaviour switch, so only
	 * acceleration, the velocity cap and script triggers act.
	 */
	boolean scripted;
	/**
	 * Loaded from bit value 64 of the definition flags word.
	 */
	boolean visible;

	/**
	 * flags[2] comes from bit value 4 of the definition word and marks which of the first six
	 * actors the type-72 block pushes. cloneTo and spawnAt copy all four flags, so a copy is
	 * active only if its source is.
	 */
	boolean flags[]; //flags[0]	= facing right
						//flags[1]	= vertically flipped
						//flags[3]	= active (0 = non active/false, 1 = active/true)
	int hitBox[];
	/**
	 * hitRect is the attack rectangle and hitBox the body box, each stored as left, top, right and
	 * bottom in whole pixels relative to the position. Facing right mirrors the x values, and when
	 * left equals right, overlaps treats the rectangle as empty.
	 */
	private int[] hitRect;

	/**
	 * Signed by facing: load makes it -baseSpeed when flags[0] is set, and setFacing negates it on
	 * each turn.
	 */
	int speed = 24;
	int baseSpeed = 24;
	int jumpSpeed = -44;
	// positions and velocities are fixed point values with 8 fractional bits
	int posX;
	int posY;
	/**
	 * Per-tick displacement in the same 8-bit fixed point, so 256 is one pixel. setState loads
	 * both values from stateMotion.
	 */
	int velX;
	int velY;
	/**
	 * Added to the velocities once per update, after moveStep has run, so a change in acceleration
	 * shows in position one tick later.
	 */
	int accelX;
	int accelY;
	/**
	 * Whole pixels, unlike posX and posY. Script trigger modes 7 and 8 shift them left by 8 before
	 * comparing.
	 */
	int targetX = 0;
	int targetY = 0;
	/**
	 * Row of Settings.script that waits on this actor, or -1 when there is none. When the wait is
	 * satisfied, update writes 99 to entry 7 of that row and clears this field.
	 */
	int trigger;
	/**
	 * Bounds in fixed point, read as a pair: both 0 means no range. isOutsideRangeY compares posY
	 * against the same two values, and moveStep clamps only when both are above 0.
	 */
	int minX;
	int maxX;
	/**
	 * Index passed to the GameData enemy tables for health, attack, defense and experience.
	 * Several types also test it for 1 or 2 to choose a special behaviour.
	 */
	int variant;
	int health;
	/**
	 * Phase counter for the larger state machines and wave counter for types 37 and 80. checkDeath
	 * overwrites it with the dying type so that giveKillReward can price the later pickup.
	 */
	int subType;
	/**
	 * Hit cooldown in ticks, decremented once per processed update. checkCombat refuses damage
	 * while it is non-zero and then sets 3; takeHit ignores hits while it is positive and then
	 * sets 25.
	 */
	int cooldown;

	/**
	 * When set on an actor that is not fixed, moveStep drops the horizontal step at a ledge, at a
	 * wall or at the isOffScreen limits.
	 */
	private boolean alerted;

	/**
	 * When set, both tile collision methods return false at once, so moveStep moves the actor
	 * through tiles without snapping.
	 */
	boolean fixed;

	/**
	 * Acts like fixed for collision. updateGrounder sets it, and type 79 clears it each tick.
	 */
	private boolean paused;

	/**
	 * Current frame in animation.frameParts. The value -1 marks state -1, and both update and
	 * advanceFrame stop on it.
	 */
	int frameIndex;

	/**
	 * Ticks spent on the current step, reset by setState and on each step change. Being a byte, it
	 * turns negative after 127, and advanceFrame then returns -1.
	 */
	private byte frameTick;

	int state;
	/**
	 * Position in sequences[state], which stores pairs of frame and duration; it is -1 in state
	 * -1.
	 */
	private int stepIndex;

	/**
	 * When true, the last step of the sequence is held instead of wrapping to step 0. setState
	 * clears it.
	 */
	boolean loop;
	/**
	 * Latches once the sequence passes its last step and stays set until setState or reset clears
	 * it. The state machines read it as "this state's animation has finished at least once".
	 */
	boolean animationEnded;

	/**
	 * Tile ids found by the latest probe of each side. moveStep sets all four to -1 first and the
	 * probes then fill them; isOnFloor and isOnCeiling count ids of 3 or more as contact.
	 */
	int upTile;
	int downTile;
	int leftTile;
	int rightTile;

	/**
	 * Two values from the definition. While timers[0] is above 0, checkCombat ignores hits for
	 * every type but 66. updateGrounder counts it down, and type 66 uses timers[0] == 1 to pick
	 * its long-range mode.
	 */
	int[] timers;

	/**
	 * A value of 1 keeps the actor drawn and updated away from the camera, like slots below 6.
	 */
	int alwaysUpdate;

	/**
	 * Shared tick counter for whichever state is running. setState does not clear it, so each
	 * state machine resets it itself when a wait ends.
	 */
	int counter;
	/**
	 * Second counter that several state machines use for decisions and waves, and that type 72 and
	 * the villagers use as a hint flag.
	 */
	int subCounter;
	/**
	 * Set on both the player and a type-42 or type-62 actor while the two are in contact, and on
	 * an enemy grabbed by reaction 6. isAnyCarrying and findActorWithTrigger read it.
	 */
	boolean nearPlayer;
	private boolean ready;

	/**
	 * Position snapshot. Lifts write it while waiting, types 41 and 44 write it into the player,
	 * and draw measures the type-40 columns from savedY.
	 */
	int savedX = 0;
	int savedY = 0;
	/**
	 * Dash velocity saved when types 47, 48, 50, 67 and 69 aim at the player. Types 47, 48 and 50
	 * put it back in state 10.
	 */
	private int savedVelX = 0;
	/**
	 * Damage base used by reduceHealth against the player: attackPower minus the player's defense,
	 * at least 1.
	 */
	private int attackPower = 0;
	/**
	 * Starting health for the types with fixed stats; updateSoldier changes form at 60 percent of
	 * it.
	 */
	int maxHealth = 0;
	/**
	 * Walk timer: resetIdle picks a duration, and idleExpired counts ticks up to it.
	 */
	private int idleTicks = 0;
	private int idleDuration = 0;

	/**
	 * The arrays are allocated once here; reset and load only overwrite their entries.
	 */
	public Actor() {
		flags = new boolean[4];
		hitBox = new int[4];
		hitRect = new int[4];
		timers = new int[2];
	}

	/**
	 * Returns the actor to an inactive, empty state with state -1 and no trigger. health, variant,
	 * subType, slot, minX, maxX, timers, speed and alwaysUpdate keep their values, and animation
	 * and overlay become null, so load must run before the actor is drawn again.
	 */
	public final void reset() {
		attackPower = 0;
		maxHealth = 0;
		savedX = 0;
		savedY = 0;
		animation = null;
		overlay = null;
		posX = 0;
		posY = 0;
		targetX = 0;
		targetY = 0;
		velX = 0;
		savedVelX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		counter = 0;
		for (int i = 0; i < 4; i++) {
			flags[i] = false;
			hitBox[i] = 0;
			hitRect[i] = 0;
		}
		frameIndex = 0;
		frameTick = 0;
		state = -1;
		stepIndex = 0;
		type = 0;
		nearPlayer = false;
		subCounter = 0;
		loop = false;
		animationEnded = false;
		cooldown = 0;
		trigger = -1;
		alerted = false;
		fixed = false;
		paused = false;
		scripted = false;
		visible = false;
		ready = false;
	}

	/**
	 * Reads eleven consecutive shorts starting at index: type, state, flag bits, variant, subType,
	 * two timers, x, y, minX and maxX, shifting the last four into fixed point. For example, a
	 * stored x of 120 becomes posX 30720. The per-type switch and the checks after it then set
	 * health, attack power, variant, alwaysUpdate and fixed.
	 */
	public void load(short[] actorDefs, int index, int slotIndex) {
		overlay = new LevelData();
		overlay.activeIndex = -1;
		slot = slotIndex;
		type = actorDefs[index++];
		animation = Settings.animations[type];
		state = actorDefs[index++];
		short word = actorDefs[index++];
		flags[0] = (word & 1) != 0;
		flags[1] = (word & 2) != 0;
		flags[2] = (word & 4) != 0;
		flags[3] = (word & 8) != 0;
		scripted = (word & 32) != 0;
		visible = (word & 64) != 0;
		// With baseSpeed at its initial 24, speed starts at -24 when flags[0] is set and at 24
		// otherwise.
		speed = flags[0] ? -baseSpeed : baseSpeed;
		variant = actorDefs[index++];
		subType = actorDefs[index++];
		timers[0] = actorDefs[index++];
		timers[1] = actorDefs[index++];
		posX = actorDefs[index++] << 8;
		posY = actorDefs[index++] << 8;
		minX = actorDefs[index++] << 8;
		maxX = actorDefs[index] << 8;
		// setState runs after the flags are decoded, so the state's velocity and acceleration come
		// out mirrored for facing and vertical flip.
		setState(state, 1);
		jumpSpeed = -44;
		trigger = -1;
		counter = 0;
		subCounter = 0;
		switch (type) {
		case 38:
			savedY = posY;
			alwaysUpdate = 1;
			break;

		case 40:
			savedY = posY;
			break;

		case 42:
			alwaysUpdate = 1;
			break;

		case 45:
			// Levels are grouped by hundreds: level 405 gives 4 and so variant 4. Groups without a
			// case keep the loaded variant.
			switch (Settings.level/100) {
			case 3:
				variant = 3;
				break;

			case 4:
				variant = 4;
				break;

			default:
				break;
			}
			break;

		// These types get fixed stats, and maxHealth keeps the starting value for the later
		// percentage check.
		case 47:
		case 48:
		case 50:
			health = 50000;
			attackPower = 150;
			maxHealth = health;
			break;

		case 52:
		case 53:
		case 55:
			variant = 0;
			health = 1;
			attackPower = 0;
			break;

		case 54:
			switch (Settings.level/100) {
			default:
				break;

			case 3:
				variant = 4;
				break;

			case 7:
				variant = 8;
				break;

			case 9:
				variant = 9;
				break;
			}
			break;

		case 65:
		case 66:
			switch (Settings.level/100) {
			default:
				break;

			case 6:
				variant = 7;
				break;

			case 5:
				variant = 5;
				break;

			case 9:
				variant = 10;
				break;
			}
			break;

		case 67:
			health = 1200;
			attackPower = 35;
			maxHealth = health;
			break;

		case 68:
			health = 5000;
			attackPower = 60;
			maxHealth = health;
			break;

		case 69:
			health = 9000;
			attackPower = 100;
			maxHealth = health;
			break;

		case 70:
			health = 5000;
			attackPower = 100;
			maxHealth = health;
			break;

		default:
			break;
		}
		// These types take health and attack power from GameData tables indexed by variant, which
		// overrides the values set in the switch above. A type-65 actor only does so in a slot
		// above ScriptEngine.baseIndex.
		if (type == 45 || type == 54 || type == 66 || (type == 65 && slot > ScriptEngine.baseIndex)) {
			health = GameData.enemyHealth(variant, false);
			attackPower = GameData.enemyAttack(variant, false);
		}
		// These types ignore tiles from the start, because fixed makes both collision methods
		// return false.
		if (type == 38 || type == 59 || type == 39 || type == 73 || type == 74 || type == 75 || type == 76 || type == 77 || type == 78) {
			fixed = true;
		}
		if (type == 65 && ((state >= 0) && (state <= 9))) {
			fixed = true;
		}
	}

	/**
	 * Draws at the actor's pixel position minus the origin x,y; for example, posX 51200 with x 100
	 * gives actorX 100. The culling test matches update: slots below 6, alwaysUpdate actors and
	 * actors that Camera.isNearScreen accepts.
	 */
	public final void draw(int x, int y) {
		if (slot < 6 || alwaysUpdate == 1 || Camera.isNearScreen(this)) {
			int actorX = (posX >> 8) - x;
			int actorY = (posY >> 8) - y;
			overlay.drawPopupText();
			// Flash for type 64: counter runs through 0 to 51 and wraps. It tints white on 0, 1, 4
			// and 5, red on 2, 3, 6 and 7, and with 0 for the rest of the cycle.
			if (type == 64) {
				if (counter++ > 50) {
					counter = 0;
				}
				switch (counter) {
					case 0:
					case 1:
					case 4:
					case 5:
						Renderer.setTint(Settings.graphics, 16777215);
						break;
					case 2:
					case 3:
					case 6:
					case 7:
						Renderer.setTint(Settings.graphics, 0xff0000);
						break;
					default:
						Renderer.setTint(Settings.graphics, 0);
						break;
				}
			}
			// Type 40 draws two columns of pieces between savedY and posY, one piece per 23 pixels
			// plus one; a 100-pixel gap gives 100 / 23 + 1 = 5 pieces. The three state groups only
			// change how far left and right of the actor the columns sit.
			if (type == 40) {
				if (state == 0 || state == 1 || state == 2 || state == 3) {
					for (int i = 0; i < (Math.abs(savedY - posY) >> 8) / 23 + 1; i++) {
						Renderer.drawImageRegion(Settings.graphics, GameScreen.spriteImages[40], actorX - 60, (savedY >> 8) + i * 23 - 40 - Settings.cameraY, 4, 23, 36, 0);
						Renderer.drawImageRegion(Settings.graphics, GameScreen.spriteImages[40], actorX + 60, (savedY >> 8) + i * 23 - 40 - Settings.cameraY, 4, 23, 36, 0);
					}
				}
				if (state == 4 || state == 5 || state == 6 || state == 7) {
					for (int i = 0; i < (Math.abs(savedY - posY) >> 8) / 23 + 1; i++) {
						Renderer.drawImageRegion(Settings.graphics, GameScreen.spriteImages[40], actorX - 44, (savedY >> 8) + i * 23 - 40 - Settings.cameraY, 4, 23, 36, 0);
						Renderer.drawImageRegion(Settings.graphics, GameScreen.spriteImages[40], actorX + 40, (savedY >> 8) + i * 23 - 40 - Settings.cameraY, 4, 23, 36, 0);
					}
				}
				if (state == 8 || state == 9 || state == 10 || state == 11) {
					for (int i = 0; i < (Math.abs(savedY - posY) >> 8) / 23 + 1; i++) {
						Renderer.drawImageRegion(Settings.graphics, GameScreen.spriteImages[40], actorX - 80, (savedY >> 8) + i * 23 - 40 - Settings.cameraY, 4, 23, 36, 0);
						Renderer.drawImageRegion(Settings.graphics, GameScreen.spriteImages[40], actorX + 76, (savedY >> 8) + i * 23 - 40 - Settings.cameraY, 4, 23, 36, 0);
					}
				}
			}
			LevelData anim = animation;
			boolean h = flags[0];
			boolean v = flags[1];
			// Each frame lists its parts as groups of four shorts: tile index, transform bits, x
			// offset and y offset; each tile index selects four entries in tileRects holding source
			// x, y, width and height.
			short parts[] = anim.frameParts[frameIndex];
			int imageWidth = anim.image.getWidth();
			int imageHeight = anim.image.getHeight();
			for (int i = 0; i < parts.length; i += 4) {
				// Each tile index selects four consecutive tileRects entries, hence the shift by
				// 2.
				int tileOffset = parts[i] << 2;
				int transform = parts[i + 1];
				int sX = anim.tileRects[tileOffset];
				int sY = anim.tileRects[tileOffset + 1];
				int sW = anim.tileRects[tileOffset + 2];
				int sH = anim.tileRects[tileOffset + 3];
				// A source rectangle reaching past the image is trimmed, and a part left with no
				// width or height is skipped.
				if (sX + sW > imageWidth) {
					sW = imageWidth - sX;
				}
				if (sY + sH > imageHeight) {
					sH = imageHeight - sY;
				}
				if (sW > 0 && sH > 0) {
					int gsX = actorX;
					int gsY = actorY;
					// Facing right mirrors the part's x offset and toggles transform bit 1;
					// flags[1] does the same for y and bit 2. These flips combine with the part's
					// own transform bits.
					if (h) {
						gsX -= parts[i + 2];
						transform ^= 1;
					} else {
						gsX += parts[i + 2];
					}
					if (v) {
						gsY -= parts[i + 3];
						transform ^= 2;
					} else {
						gsY += parts[i + 3];
					}
					int destW;
					int destH;
					// Transform bit 4 swaps the destination width and height. Bits 1 and 2 move
					// the corner so that a flipped part still extends from its anchor, and with
					// bit 4 set the size used for this is the swapped one.
					if ((transform & 4) != 0) {
						if ((transform & 1) == 0) {
							gsX -= sH;
						}
						if ((transform & 2) != 0) {
							gsY -= sW;
						}
						destW = sH;
						destH = sW;
					} else {
						if ((transform & 1) != 0) {
							gsX -= sW;
						}
						if ((transform & 2) != 0) {
							gsY -= sH;
						}
						destW = sW;
						destH = sH;
					}
					// A transformed draw flips or turns the whole image, so the source corner is
					// remapped into the transformed image's coordinates. For transform 1 with an
					// image 100 wide, sX 10 with sW 20 becomes sX 70. Any value outside 1 to 7 is
					// drawn untransformed.
					switch (transform) {
						case 0:
						default:
							transform = 0;
							break;

						case 1:
							sX = (imageWidth - sX) - sW;
							break;

						case 2:
							sY = (imageHeight - sY) - sH;
							break;

						case 3:
							sX = (imageWidth - sX) - sW;
							sY = (imageHeight - sY) - sH;
							break;

						case 4:
							int oldSX = sX;
							sX = (imageHeight - sY) - sH;
							sY = oldSX;
							break;

						case 5:
							oldSX = sX;
							sX = sY;
							sY = oldSX;
							break;

						case 6:
							oldSX = sX;
							sX = (imageHeight - sY) - sH;
							sY = (imageWidth - oldSX) - sW;
							break;

						case 7:
							oldSX = sX;
							sX = sY;
							sY = (imageWidth - oldSX) - sW;
							break;
					}
					// Only the 320-pixel-tall band is drawn: parts wholly above or below it are
					// skipped, and the clip is cut at its top or bottom edge. A part at gsY -10
					// with height 30 gets a clip 20 high starting at y 0.
					if (gsY + destH >= 0 && gsY < 320) {
						if (gsY < 0) {
							Settings.graphics.setClip(gsX, 0, destW, destH + gsY);
							Settings.graphics.clipRect(gsX, 0, destW, destH + gsY);
						} else if (gsY + destH > 320) {
							Settings.graphics.setClip(gsX, gsY, destW, 320 - gsY);
							Settings.graphics.clipRect(gsX, gsY, destW, 320 - gsY);
						} else {
							Settings.graphics.setClip(gsX, gsY, destW, destH);
							Settings.graphics.clipRect(gsX, gsY, destW, destH);
						}
						// The whole image is drawn shifted so the source corner lands on the
						// destination corner, and the clip exposes only this part.
						if (transform == 0) {
							Settings.graphics.drawImage(anim.image, gsX - sX, gsY - sY, 20);
						} else {
							Renderer.drawTransformed(Settings.graphics, anim.image, gsX - sX, gsY - sY, transform);
						}
					}
				}
			}

			// Type 3 in state 3 draws a bubble and passes counter values 0 to 10 in turn, one per
			// frame.
			if (type == 3 && state == 3) {
				GameScreen.drawBubble(actorX, actorY, counter, flags[0]);
				if (counter++ > 9) {
					counter = 0;
				}
			}
			// Bar for the type-72 game. The multiply and divide by 59 cancel, so the fill width
			// equals bubbleLevel, and update ends the game when the level reaches 59.
			if (type == 72 && subCounter == 1) {
				Renderer.resetClip(Settings.graphics);
				Settings.graphics.setColor(0xffffff);
				Settings.graphics.drawRect(actorX - 30, actorY + hitBox[1] - 50, 60, 5);
				Renderer.fillColorRect(Settings.graphics, 255, actorX + 1 - 30, actorY + 1 + hitBox[1] - 50, (GameScreen.bubbleLevel * 59) / 59, 4);
			}
			// Fixed labels in white, drawn 5 pixels above the top of the body box.
			if (type == 57) {
				UiHelper.drawText(Settings.graphics, "\u6751\u957F", actorX, actorY + hitBox[1] - 5, 0xffffff, 0, 33);
			} else if (type == 56) {
				UiHelper.drawText(Settings.graphics, "\u8D27\u5546", actorX, actorY + hitBox[1] - 5, 0xffffff, 0, 33);
			}
		}
		// Animation only advances during play (gameState 7) while GameScreen.hidden is clear. While a
		// menu is open, only slot 0 keeps animating, and it does so even if it was culled from
		// drawing above.
		if (Settings.state == 7 && !GameScreen.hidden && !GameScreen.gameOver || GameScreen.gameOver && slot == 0) {
			advanceFrame(false);
		}
	}

	/**
	 * Counts ticks on the current step and moves to the next step when the count reaches that
	 * step's duration; it returns the frame to draw, or -1 when hidden. With a duration of 3, a
	 * step is shown for three calls while frameTick goes 1, 2 and then 3. Passing the last step
	 * sets animationEnded and either wraps to step 0 or, when loop is set, stays on the last step.
	 */
	final int advanceFrame(boolean force) {
		if (frameIndex == -1) {
			return -1;
		}
		if (frameTick < 0) {
			return -1;
		}
		frameTick++;
		// duration of the current step, -1 when the step does not exist
		int duration = state >= 0 && state < animation.stepCounts.length
				? (stepIndex >= 0 && stepIndex < animation.stepCounts[state] ? animation.sequences[state][(stepIndex << 1) + 1] : -1)
				: -1;
		// A missing step gives duration -1, which frameTick always exceeds, so the step changes on
		// this call.
		if (frameTick < duration) {
			return frameIndex;
		}
		stepIndex++;
		if (stepIndex >= animation.stepCounts[state]) {
			if (loop) {
				stepIndex--;
			} else {
				stepIndex = 0;
			}
			animationEnded = true;
		}
		frameIndex = animation.getFrame(state, stepIndex);
		frameTick = 0;
		return frameIndex;
	}

	public final boolean isAnimationEnded() {
		return animationEnded;
	}

	/**
	 * Faces left when either bit of 0x1010 is held in Settings.keyState, faces right when either
	 * bit of 0x2040 is held, and otherwise keeps the facing. The requested speed gets the matching
	 * sign before setState loads the new state.
	 */
	public final void setSpeedAndFacing(int newState, int newSpeed) {
		int keys = Settings.keyState;
		if ((keys & 0x1010) != 0) {
			flags[0] = false;
			speed = -newSpeed;
		} else if ((keys & 0x2040) != 0) {
			speed = newSpeed;
			flags[0] = true;
		}
		counter = 0;
		setState(newState, 1);
	}

	/**
	 * True when the actor is at or past the range end in the direction it faces: posX at or below
	 * minX while facing left, or at or above maxX while facing right. With no range set it is
	 * always false.
	 */
	private boolean isOutOfBounds() {
		if (minX == 0 && maxX == 0) {
			return false;
		}
		if ((posX <= minX && !flags[0]) || (posX >= maxX && flags[0])) {
			return true;
		}
		return false;
	}

	/**
	 * Looks 16 pixels ahead in the given direction. It returns true past Camera.maxX + 240 going
	 * right, at or before Camera.minX going left, or when y is on or beyond either edge of the
	 * 320-pixel band from Settings.cameraY. All values are whole pixels.
	 */
	private static boolean isOffScreen(int x, boolean isRight, int y) {
		int aheadX = x + (isRight ? 16 : -16);
		if (aheadX >= Camera.maxX + 240 && isRight || aheadX <= Camera.minX && !isRight || y >= Settings.cameraY + 320 || y <= Settings.cameraY) {
			return true;
		}
		return false;
	}

	/**
	 * Probes one pixel beyond a side. Each probe also records leftTile or rightTile and can snap
	 * posX against a wall it finds. The left probe is evaluated first on every call, and the right
	 * one only when needed. A fixed or paused actor never reports an obstacle.
	 */
	private boolean hasObstacle(boolean isRight) {
		if ((canMoveHorizontally(-1, true) && !isRight) || (canMoveHorizontally(1, true) && isRight)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when the point lies strictly inside the 240 by 320 view, and true when it
	 * lies on or beyond an edge.
	 */
	private static boolean isOutOfView(int x, int y) {
		if (x < Settings.cameraX + 240 && x > Settings.cameraX && y < Settings.cameraY + 320 && y > Settings.cameraY) {
			return false;
		}
		return true;
	}

	/**
	 * Turns when there is no solid tile below the front corner, when a wall is one pixel ahead, or
	 * when the point 16 pixels ahead leaves the isOffScreen area. The wall and screen tests use
	 * flags[0], and every caller passes flags[0] as well.
	 */
	private boolean shouldTurn(boolean isRight) {
		if (hasGroundAhead(isRight) && !hasObstacle(flags[0]) && !isOffScreen(posX >> 8, flags[0], (posY >> 8))) {
			return false;
		}
		return true;
	}

	/**
	 * Chooses the next walk length as Rng.nextInt(5) * 20 + 20 ticks; for example, a draw of 3
	 * gives 80.
	 */
	private void resetIdle() {
		idleTicks = 0;
		idleDuration = Rng.nextInt(5) * 20 + 20;
	}

	/**
	 * Counts one tick per call and returns true when the count reaches idleDuration. It then
	 * restarts the count, so the next timeout comes after the same duration.
	 */
	private boolean idleExpired() {
		if (++idleTicks >= idleDuration) {
			idleTicks = 0;
			return true;
		}
		return false;
	}

	/**
	 * Only a real type change swaps the animation, and both paths restart newState through
	 * setState. Health, attack and the other load-time values stay as they were.
	 */
	public final void changeType(int newType, int newState) {
		if (type == newType) {
			setState(newState, 1);
			return;
		}
		type = newType;
		animation = Settings.animations[type];
		setState(newState, 1);
	}

	/**
	 * Copies the four flags, a position two pixels lower (512), subType and subCounter into the
	 * actor at index, then gives that actor the new type and state. An already active target is
	 * left untouched, so this method never overwrites a live actor.
	 */
	final void cloneTo(int index, int newType, int newState) {
		if (Settings.actors[index].flags[3]) {
			return;
		}
		Settings.actors[index].flags[0] = flags[0];
		Settings.actors[index].flags[1] = flags[1];
		Settings.actors[index].flags[2] = flags[2];
		Settings.actors[index].flags[3] = flags[3];
		Settings.actors[index].posX = posX;
		Settings.actors[index].posY = posY + 512;
		Settings.actors[index].subType = subType;
		Settings.actors[index].subCounter = subCounter;
		Settings.actors[index].changeType(newType, newState);
	}

	/**
	 * Like cloneTo, but at an explicit fixed-point position and without copying subType. The new
	 * actor is marked fixed, so it passes through tiles.
	 */
	private void spawnAt(int index, int newType, int newState, int x, int y) {
		if (Settings.actors[index].flags[3]) {
			return;
		}
		Settings.actors[index].flags[0] = flags[0];
		Settings.actors[index].flags[1] = flags[1];
		Settings.actors[index].flags[2] = flags[2];
		Settings.actors[index].flags[3] = flags[3];
		Settings.actors[index].posX = x;
		Settings.actors[index].posY = y;
		Settings.actors[index].fixed = true;
		Settings.actors[index].changeType(newType, newState);
	}

	/**
	 * Moves the actor in slotIndex by offset whole pixels; an offset of 40 adds 10240 to posX.
	 */
	private static void shiftActor(int offset, int slotIndex) {
		Settings.actors[slotIndex].posX += offset << 8;
	}

	/**
	 * Type 63 in states 0 to 3 deactivates once its animation has finished.
	 */
	private void updateGuardian() {
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (animationEnded) {
				flags[3] = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Type 71 in state 0 clears the cutscene flags when its animation finishes, deactivates itself
	 * and restarts state 0 for its next activation.
	 */
	private void handleTimedEvent() {
		switch (state) {
		case 0:
			if (animationEnded) {
				flags[3] = false;
				GameScreen.cutscene = false;
				GameScreen.inCutscene = false;
				setState(0, 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Picks a GameData.slotIndexes entry from the attacker's type and state, for attacker types 1
	 * and 2 only; moves with no entry drop nothing. For example, a type-2 attacker in state 7 uses
	 * entry 1.
	 */
	private void dropItem(Actor attacker) {
		int dropSlot = -1;
		if (attacker.type == 2) {
			switch (attacker.state) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 9:
				dropSlot = 0;
				break;
			case 3:
			case 4:
			case 6:
			case 10:
				dropSlot = 2;
				break;
			case 7:
				dropSlot = 1;
				break;
			case 11:
			case 12:
				dropSlot = 3;
				break;
			default:
				break;
			}
		} else if (attacker.type == 1) {
			switch (attacker.state) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				dropSlot = 2;
				break;
			default:
				break;
			}
		}
		if (dropSlot == -1) {
			return;
		}
		spawnNearby(GameData.slotIndexes[dropSlot], 63);
	}

	/**
	 * Uses the first inactive slot listed in GameData.staffIds: it clones this actor there as type
	 * 63 in newState, then moves the copy vertically by half of this actor's box top. A box top of
	 * -40 moves it up 20 pixels. Nothing is spawned when every listed slot is active.
	 */
	public final void spawnNearby(int newState, int extra) {
		for (int i = 0; i < GameData.staffIds.length; i++) {
			if (!Settings.actors[GameData.staffIds[i]].flags[3]) {
				cloneTo(GameData.staffIds[i], 63, newState);
				int half = updateHitBox(false)[1] / 2;
				int cloneSlot = GameData.staffIds[i];
				Settings.actors[cloneSlot].posY += half << 8;
				return;
			}
		}
	}

	/**
	 * Clones this actor as type 46 in state 12 into the first inactive slot of GameData.dodgeIds,
	 * or does nothing when all of those slots are active.
	 */
	private void spawnReinforcement(int newState, int extra) {
		for (int i = 0; i < GameData.dodgeIds.length; i++) {
			if (!Settings.actors[GameData.dodgeIds[i]].flags[3]) {
				cloneTo(GameData.dodgeIds[i], 46, 12);
				return;
			}
		}
	}

	/**
	 * Runs one tick and returns whether the actor was processed. moveStep runs before the
	 * behaviour, so the floor, ceiling and wall tiles that the state machines read come from this
	 * tick's movement. A velocity loaded by a behaviour's setState moves the actor only in the
	 * next tick's moveStep.
	 */
	public boolean update() {
		if (!flags[3]) {
			return false;
		}
		if (frameIndex == -1) {
			return false;
		}
		// Same culling test as draw, so an off-screen actor in a high slot is frozen unless
		// alwaysUpdate is 1.
		if (!(slot < 6 || alwaysUpdate == 1 || Camera.isNearScreen(this))) {
			return false;
		}
		if (GameScreen.hidden) {
			return false;
		}
		overlay.activeIndex = type;
		if (cooldown > 0) {
			cooldown--;
		}
		// Only the listed types move through moveStep here; for any other type the velocity is
		// kept, and position changes only by direct assignment. Settings.freezeActors stops the
		// movement while the rest of the tick still runs.
		if (!scripted) {
			switch (type) {
			case 0:
			case 38:
			case 40:
			case 41:
			case 58:
			case 59:
			case 62:
			case 65:
			case 74:
			case 75:
			case 79:
				if (!Settings.freezeActors) {
					moveStep(false);
				}
				break;
			case 45:
			case 52:
			case 53:
			case 54:
			case 55:
			case 66:
				if (!Settings.freezeActors) {
					moveStep(false);
				}
				break;

			case 47:
			case 48:
			case 50:
				// At the end of state 9 the actor aims a dash at the player: the horizontal gap
				// divided by the vertical gap in 16-pixel units (at least 1), signed by facing.
				// For a player 160 pixels away across and 64 pixels away vertically, 64 / 16 = 4,
				// so velX becomes 40 pixels a tick, which is 10240.
				if (state == 9) {
					if (isAnimationEnded()) {
						int distance = Math.abs((posY - Settings.actors[0].posY) >> 8);
						int divisor = distance / 16;
						if (divisor == 0) {
							divisor = 1;
						}
						if (flags[0]) {
							velX = (Math.abs((posX - Settings.actors[0].posX) >> 8) / divisor) << 8;
						} else {
							velX = -(Math.abs((posX - Settings.actors[0].posX) >> 8) / divisor) << 8;
						}
						savedVelX = velX;
					}
				} else if (state == 10) {
					// setState loads state 10's own velocity on entry, so the saved dash is put
					// back each tick.
					velX = savedVelX;
				}
				if (!Settings.freezeActors) {
					moveStep(false);
				}
				break;

			case 67:
				// Types 67 and 69 compute the same dash but enter the next state first, so the
				// aimed velocity replaces the one setState just loaded.
				if (state == 11 && isAnimationEnded()) {
					setState(state + 1, 1);
					int distance = Math.abs((posY - Settings.actors[0].posY) >> 8);
					int divisor = distance / 16;
					if (divisor == 0) {
						divisor = 1;
					}
					if (flags[0]) {
						velX = (Math.abs((posX - Settings.actors[0].posX) >> 8) / divisor) << 8;
					} else {
						velX = -(Math.abs((posX - Settings.actors[0].posX) >> 8) / divisor) << 8;
					}
					savedVelX = velX;
				}
				if (!Settings.freezeActors) {
					moveStep(false);
				}
				break;

			case 68:
				if (!Settings.freezeActors) {
					moveStep(false);
				}
				break;

			case 69:
				if (state == 9 && isAnimationEnded()) {
					setState(state + 1, 1);
					int distance = Math.abs((posY - Settings.actors[0].posY) >> 8);
					int divisor = distance / 16;
					if (divisor == 0) {
						divisor = 1;
					}
					if (flags[0]) {
						velX = (Math.abs((posX - Settings.actors[0].posX) >> 8) / divisor) << 8;
					} else {
						velX = -(Math.abs((posX - Settings.actors[0].posX) >> 8) / divisor) << 8;
					}
					savedVelX = velX;
				}
				if (!Settings.freezeActors) {
					moveStep(false);
				}
				break;

			case 70:
				if (!Settings.freezeActors) {
					moveStep(false);
				}
				break;

			default:
				break;
			}
		}
		velX += accelX;
		velY += accelY;
		// Downward speed is capped at 16 pixels a tick (4096) for every type except 65.
		if (type != 65 && velY > 4096) {
			velY = 4096;
		}
		// While a script runs, only these types run behaviour before the trigger waits are
		// checked. The block always returns, so the normal behaviour switch below does not run.
		if (Settings.scriptRunning) {
			switch (type) {
			case 46:
				updateHazard();
				break;

			case 50:
				switch (state) {
				// Type 50 in these states only registers hits. In states 6 and 15 to 19 it goes to
				// state 20 on leaving the view or being hit, and state 20 deactivates it once the
				// overlay has stopped collecting.
				case 0:
				case 21:
				case 22:
				case 23:
				case 24:
					checkCombat();
					break;

				case 6:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					if (isOutOfView(posX >> 8, posY >> 8) || isOffScreen(posX >> 8, flags[0], (posY >> 8))
							|| checkCombat()) {
						setState(20, 1);
						alerted = false;
						fixed = false;
					}
					break;

				case 10:
					if (isOnFloor()) {
						setState(11, 1);
					}
					break;

				case 20:
					if (!overlay.collecting) {
						flags[3] = false;
					}
					break;

				default:
					break;
				}
				break;

			case 63:
				updateGuardian();
				break;

			case 64:
				updateTimer();
				break;

			case 71:
				handleTimedEvent();
				break;

			default:
				break;
			}
			// Command 6 waits for the animation to end, counting entry 4 down when entry 3 is
			// positive. Commands 7 and 8 wait until posX or posY comes within one tick's velocity
			// of the target. Completion writes 99 to entry 7 and drops the trigger.
			if (trigger < 0) {
				return true;
			}
			if (Settings.script[trigger][0] == 6) {
				if (isAnimationEnded()) {
					if (Settings.script[trigger][3] > 0) {
						Settings.script[trigger][4]--;
						if (Settings.script[trigger][4] == 0) {
							Settings.script[trigger][7] = 99;
							trigger = -1;
						}
					} else {
						Settings.script[trigger][7] = 99;
						trigger = -1;
					}
				}
			} else if ((Settings.script[trigger][0]) == 7) {
				// With targetX 200 and velX 512 the window runs from 50688 to 51712, twice the
				// speed wide, so a move of at most velX per tick cannot jump over it.
				if (posX >= (targetX << 8) - Math.abs(velX)
						&& posX <= (targetX << 8) + Math.abs(velX)) {
					// On arrival the state number drops by four.
					setState(state - 4, 1);
					Settings.script[trigger][7] = 99;
					trigger = -1;
				}
			} else if ((Settings.script[trigger][0]) == 8
					&& posY >= (targetY << 8) - Math.abs(velY)
					&& posY <= (targetY << 8) + Math.abs(velY)) {
				setState(state - 4, 1);
				Settings.script[trigger][7] = 99;
				trigger = -1;
			}
			return true;
		}
		if (!scripted) {
			switch (type) {
			default:
				break;

			case 3:
				// Type 3 records the last horizontal press in GameScreen.turnPending: left clears
				// it and right sets it.
				if (GameScreen.isLeftPressed(true)) {
					GameScreen.turnPending = false;
				}
				if (GameScreen.isRightPressed(true)) {
					GameScreen.turnPending = true;
				}
				switch (state) {
				default:
					break;

				case 5:
					if (isAnimationEnded()) {
						flags[3] = false;
						counter = 0;
					}
					break;
				}
				break;

			case 33:
				if (isTouchingPlayer()) {
					GameScreen.exitFlag = true;
				}
				break;

			case 37:
				// the later cases of this switch reuse this player variable
				Actor player = Settings.actors[0];
				// player.isHittingTarget(this) tests this actor's attack rectangle against the
				// player's body. takeHit then turns the player toward this actor. The same pair
				// opens many of the branches below.
				if (player.isHittingTarget(this)
						&& isTargetable(player)) {
					player.takeHit(this, player.posX < posX);
				}
				switch (state) {
				default:
					break;

				// A hit in state 0 turns this actor into a type-46 state-14 effect, spawns six
				// effect sprites and adds 10 gold.
				case 0:
					if (checkCombat()) {
						changeType(46, 14);
						GameScreen.addSprite(0, posX >> 8,
								(posY >> 8) + hitBox[1]);
						GameScreen.addSprite(0, posX >> 8,
								(posY >> 8) + hitBox[1]);
						GameScreen.addSprite(0, posX >> 8,
								(posY >> 8) + hitBox[1]);
						GameScreen.addSprite(1, posX >> 8,
								(posY >> 8) + hitBox[1]);
						GameScreen.addSprite(1, posX >> 8,
								(posY >> 8) + hitBox[1]);
						GameScreen.addSprite(1, posX >> 8,
								(posY >> 8) + hitBox[1]);
						GameData.addGold(10);
					}
					break;

				case 1:
					// Each tick with no nearby trigger activates the next four actors, slot + 3 +
					// 4 * subType to slot + 6 + 4 * subType, so subType 2 wakes slot + 11 to slot
					// + 14. Once subType reaches 6, a tick without a nearby trigger activates slot
					// + 1 and slot + 2 and resets the camera bounds.
					if (variant == 1) {
						if (subType < 6 || Camera.hasNearbyTrigger()) {
							Camera.setBounds(0, 360);
							if (!Camera.hasNearbyTrigger()) {
								Settings.actors[slot + 3 + (subType << 2)].flags[3] = true;
								Settings.actors[slot + 4 + (subType << 2)].flags[3] = true;
								Settings.actors[slot + 5 + (subType << 2)].flags[3] = true;
								Settings.actors[slot + 6 + (subType << 2)].flags[3] = true;
								subType++;
							}
						} else {
							Settings.actors[slot + 1].flags[3] = true;
							Settings.actors[slot + 2].flags[3] = true;
							Camera.resetBounds();
						}
					}
					break;
				}
				break;

			case 38:
				// Moves the player down so that its box top stays at least 40 pixels below the
				// view top, counting this tick's vertical speed.
				player = Settings.actors[0];
				if ((player.posY >> 8)
						+ player.hitBox[1] - 40
						+ (player.velY >> 8) < Settings.cameraY) {
					player.posY = (Settings.cameraY - player.hitBox[1] + 40 - (player.velY >> 8)) << 8;
				}
				boolean targetable = isTargetable(player);
				// Touching this actor while targetable, or the player's position 80 pixels up
				// leaving the view, ends the game once. The player goes to state 10 and takes
				// damage equal to its maximum plus 10, and four actors from ScriptEngine.baseIndex
				// are moved to one fixed height.
				if (!GameScreen.gameOver
						&& (targetable && isTouchingPlayer() || isOutOfView(
								player.posX >> 8, (player.posY >> 8) - 80))) {
					player.changeType(0, 10);
					GameScreen.gameOver = true;
					GameData.damageHp(0, GameData.maxHp(0) + 10);
					Settings.actors[ScriptEngine.baseIndex].posY = 820480;
					Settings.actors[ScriptEngine.baseIndex + 1].posY = 820480;
					Settings.actors[ScriptEngine.baseIndex + 2].posY = 820480;
					Settings.actors[ScriptEngine.baseIndex + 3].posY = 820480;
					// For variant 1, subType records Settings.cameraY on every tick, so game over
					// can put the camera back at the last recorded height.
					if (variant == 1) {
						Settings.cameraY = subType;
					}
				}
				if (variant == 1) {
					alwaysUpdate = 1;
					GameScreen.bossTrigger = true;
					subType = Settings.cameraY;
				}
				// The body bottom is moved down to y 320 whenever it is at or above that line.
				if ((posY >> 8) + hitBox[3] <= 320) {
					posY = (320 - hitBox[3]) << 8;
				}
				break;

			case 39:
				if (isTouchingPlayer()) {
					GameScreen.markerTouched = true;
				}
				// falls through to the lift logic
			case 40:
				player = Settings.actors[0];
				if (player.isHittingTarget(this)
						&& isTargetable(player)) {
					player.takeHit(this, player.posX < posX);
				}
				// Three groups of four states share one cycle and differ only in where draw places
				// the columns. The moving state ends on floor contact with a camera shake and a
				// spawnReinforcement clone. A 22-tick pause follows, then movement until ceiling
				// contact, then a 42-tick wait that records the rest position.
				switch (state) {
				default:
					break;

				case 0:
					if (isOnFloor()) {
						setState(3, 1);
						Camera.addScrollOffset(3, 2);
						spawnReinforcement(12, 46);
					}
					break;

				case 1:
					if (isOnCeiling()) {
						setState(2, 1);
					}
					break;

				case 2:
					if (counter++ > 40) {
						counter = 0;
						setState(0, 1);
					}
					savedX = posX;
					savedY = posY;
					break;

				case 3:
					if (counter++ > 20) {
						counter = 0;
						setState(1, 1);
					}
					break;

				case 4:
					if (isOnFloor()) {
						setState(7, 1);
						Camera.addScrollOffset(3, 2);
						spawnReinforcement(12, 46);
					}
					break;

				case 5:
					if (isOnCeiling()) {
						setState(6, 1);
					}
					break;

				case 6:
					if (counter++ > 40) {
						counter = 0;
						setState(4, 1);
					}
					savedX = posX;
					savedY = posY;
					break;

				case 7:
					if (counter++ > 20) {
						counter = 0;
						setState(5, 1);
					}
					break;

				case 8:
					if (isOnFloor()) {
						setState(11, 1);
						Camera.addScrollOffset(3, 2);
						spawnReinforcement(12, 46);
					}
					break;

				case 9:
					if (isOnCeiling()) {
						setState(10, 1);
					}
					break;

				case 10:
					if (counter++ > 40) {
						counter = 0;
						setState(8, 1);
					}
					savedX = posX;
					savedY = posY;
					break;

				case 11:
					if (counter++ > 20) {
						counter = 0;
						setState(9, 1);
					}
					break;
				}
				break;

			case 41:
				// Touching type 41 in state 1 shows dialog 3 once, as stageStates[7] goes from -1
				// to 0, and stores this position in the player's savedX and savedY. State 2
				// returns to state 1 only on the first touch, because counter stays 1 afterwards.
				player = Settings.actors[0];
				fixed = true;
				switch (state) {
				default:
					break;

				case 1:
					if (isAnimationEnded()) {
						setState(2, 1);
					}
					if (isTouchingPlayer()) {
						if (GameScreen.stageStates[7] == -1) {
							GameScreen.showDialog(3, 13);
							GameScreen.stageStates[7] = 0;
						}
						player.savedX = posX;
						player.savedY = posY;
					}
					break;

				case 2:
					if (counter == 0) {
						if (isTouchingPlayer()) {
							counter = 1;
							setState(1, 1);
						}
					}
					break;
				}
				break;

			case 42:
				switch (state) {
				default:
					break;

				case 0:
					// tryStomp is tried first and tryPickUp only when it fails, so the first
					// contact test that matches wins.
					if (!tryStomp()) {
						tryPickUp();
					}
					break;
				}
				break;

			case 44:
				player = Settings.actors[0];
				switch (state) {
				default:
					break;

				// Type 44 hands over to the player once. It copies its position and facing into
				// the player, starts player state 19 on levels 404, 405 and 407 and state 0
				// elsewhere, activates the player, deactivates itself and scrolls the camera to
				// the camera target.
				case 0:
					player.posX = posX;
					player.posY = posY;
					player.savedX = posX;
					player.savedY = posY;
					player.setFacing(flags[0]);
					if (Settings.level == 404 || Settings.level == 405
							|| Settings.level == 407) {
						player.setState(19, 1);
					} else {
						player.setState(0, 1);
					}
					player.flags[3] = true;
					flags[3] = false;
					Camera.scrollToSprite(true,
							Settings.actors[Settings.cameraTarget]);
					break;
				}
				break;

			case 45:
			case 54:
				updateRunner();
				break;

			case 46:
				updateHazard();
				break;

			case 47:
				updateSoldier();
				break;

			case 48:
				updatePatrol();
				break;

			case 49:
				// Type 49 tracks the actor eleven slots below, which is the one updatePatrol
				// clones it from, offset by the player's velocity.
				posX = Settings.actors[slot - 11].posX
						+ Settings.actors[0].velX;
				posY = Settings.actors[slot - 11].posY
						+ Settings.actors[0].velY;
				break;

			case 51:
				// Type 51, when on screen and touched, enters level variant and sets
				// Settings.entryMarkerId to subType.
				if (Camera.isOnScreen(this) && isTouchingPlayer()) {
					ScriptEngine.enterLevel(variant);
					Settings.entryMarkerId = subType;
				}
				break;

			case 52:
				player = Settings.actors[0];
				if (player.isHittingTarget(this)
						&& isTargetable(player)) {
					player.takeHit(this, player.posX < posX);
				}
				// The row 16 pixels below the origin is tested; once it is outside the map, the
				// actor becomes a type-46 effect.
				if (!Screen
						.isRowInMap(((posY >> 8) + 16) / Screen.tileHeight)) {
					changeType(46, 14);
				}
				// Each state returns directly, except state 7 on a floor and state 8 after
				// surviving, which break out to the setState(0) below the switch.
				switch (state) {
				default:
					return true;

				case 0:
					// In state 0 the actor turns to the player when within 100 pixels across and
					// 16 vertically. At most every second qualifying tick it picks a random
					// attack: states 4 to 6 when the player is moving, turning toward the player,
					// or states 1 to 3 when the player stands still.
					if (!GameScreen.inCutscene && isNearPlayer()
							&& !checkCombat() && Settings.aiEnabled) {
						if (isWithinX(25600) && isWithinY(4096)
								&& isTargetable(player)
								&& !isFacingTarget(player)) {
							setFacing(!flags[0]);
						}
						subCounter++;
						if (subCounter > 1) {
							if (player.velX != 0) {
								switch (Rng.nextInt(3)) {
								case 0:
									setState(4, 1);
									break;

								case 1:
									setState(5, 1);
									break;

								case 2:
									setState(6, 1);
									break;

								default:
									break;
								}
								if (posX < player.posX) {
									if (!flags[0]) {
										flags[0] = true;
									}
								} else if (posX > player.posX
										&& flags[0]) {
									flags[0] = false;
								}
							} else {
								switch (Rng.nextInt(3)) {
								case 0:
									setState(1, 1);
									break;

								case 1:
									setState(2, 1);
									break;

								case 2:
									setState(3, 1);
									break;

								default:
									break;
								}
								if (!isFacingTarget(player)) {
									setFacing(!flags[0]);
									return true;
								}
							}
							subCounter = 0;
							resetIdle();
						}
					}
					return true;

				// Attack states end in state 7 once their animation finishes without a new hit.
				case 1:
				case 2:
				case 3:
					if (!checkCombat() && isAnimationEnded()) {
						setState(7, 1);
					}
					return true;

				case 4:
				case 5:
				case 6:
					if (!checkCombat() && isAnimationEnded()) {
						setState(7, 1);
					}
					return true;

				case 7:
					if (!checkCombat() && isOnFloor()) {
						break;
					}
					return true;

				// State 8 is the state checkCombat sets for type 52. If health is gone when its
				// animation ends, the actor becomes an effect; otherwise it returns to state 0.
				case 8:
					if (isAnimationEnded()) {
						if (checkDeath()) {
							changeType(46, 14);
							return true;
						}
						break;
					}
					return true;
				}
				setState(0, 1);
				break;

			case 53:
				updateFlyer();
				break;

			case 55:
				updateGrounder();
				break;

			case 56:
			case 57:
				updateVillager();
				break;

			case 59:
				// Type 59 shuttles. States 0/1 and 2/3 swap at the vertical range ends once their
				// animation has finished, state 4 turns at the horizontal ends, and state 5
				// restarts and turns. The vertical test reuses minX and maxX.
				player = Settings.actors[0];
				if (player.isHittingTarget(this)
						&& isTargetable(player)) {
					player.takeHit(this, player.posX < posX);
				}
				fixed = true;
				switch (state) {
				default:
					break;

				case 0:
					if (isOutsideRangeY() && isAnimationEnded()) {
						setState(1, 1);
					}
					break;

				case 1:
					if (isOutsideRangeY() && isAnimationEnded()) {
						setState(0, 1);
					}
					break;

				case 2:
					if (isOutsideRangeY() && isAnimationEnded()) {
						setState(3, 1);
					}
					break;

				case 3:
					if (isOutsideRangeY() && isAnimationEnded()) {
						setState(2, 1);
					}
					break;

				case 4:
					if (isOutsideRangeX() && isAnimationEnded()) {
						setFacing(!flags[0]);
					}
					break;

				case 5:
					if (isOutsideRangeX() && isAnimationEnded()) {
						setState(5, 1);
						setFacing(!flags[0]);
					}
					break;
				}
				break;

			case 60:
				player = Settings.actors[0];
				if (player.isHittingTarget(this) && isTargetable(player)) {
					player.takeHit(this, player.posX < posX);
				}
				// Variant 1 sets GameScreen.exitFlag2 on every tick it runs.
				if (variant == 1) {
					GameScreen.exitFlag2 = true;
				}
				break;

			case 61:
				player = Settings.actors[0];
				if (player.isHittingTarget(this)
						&& isTargetable(player)) {
					player.takeHit(this, player.posX < posX);
				}
				switch (state) {
				default:
					break;

				// Type 61 stays in state 0 for 122 ticks, then plays state 1 once and starts over.
				case 0:
					if (counter++ > 120) {
						counter = 0;
						setState(1, 1);
					}
					break;

				case 1:
					if (isAnimationEnded()) {
						setState(0, 1);
					}
					break;
				}
				break;

			case 62:
				// Type 62 combines the contact tests with a patrol. State 1 stops at an x range
				// end, state 4 waits 52 ticks outside the range then turns and walks again, and
				// states 5 and 6 pause 52 ticks each between the vertical moves 2 and 3.
				fixed = true;
				if (!tryStomp()) {
					tryPickUp();
				}
				// Variant 1 holds still until both box edges are on screen. It then shows dialog 4
				// once through stageStates[8] and starts moving as variant 0.
				if (variant == 1) {
					velX = 0;
					if (!isOutOfView((posX >> 8) + hitBox[0],
							posY >> 8)
							&& !isOutOfView(
									(posX >> 8) + hitBox[2],
									posY >> 8)
							&& GameScreen.stageStates[8] == -1) {
						GameScreen.stageStates[8] = 0;
						GameScreen.showDialog(4, 13);
						setState(1, 1);
						variant = 0;
					}
				}
				switch (state) {
				default:
					break;

				case 1:
					if (isOutsideRangeX()) {
						setState(4, 1);
					}
					break;

				case 2:
					if (isOutsideRangeY()) {
						setState(5, 1);
					}
					break;

				case 3:
					if (isOutsideRangeY()) {
						setState(6, 1);
					}
					break;

				case 4:
					// The counter only advances while the actor is outside the range, because &&
					// stops evaluating before the increment otherwise.
					if (isOutsideRangeX() && counter++ > 50) {
						counter = 0;
						setFacing(!flags[0]);
						setState(1, 1);
					}
					break;

				case 5:
					if (counter++ > 50) {
						counter = 0;
						setState(3, 1);
					}
					break;

				case 6:
					if (counter++ > 50) {
						counter = 0;
						setState(2, 1);
					}
					break;
				}
				break;

			case 63:
				updateGuardian();
				break;

			case 64:
				updateTimer();
				break;

			case 65:
				// Type 65 states 0 to 6 move fixed and vanish on leaving the view; 7 to 9 wait for
				// a hit and then become 10 to 12. A floor contact makes them 13 to 15, which the
				// player collects as item kind 0 to 2, with dialog 1 shown only the first time.
				player = Settings.actors[0];
				if (player.isHittingTarget(this)
						&& isTargetable(player)) {
					player.takeHit(this, player.posX < posX);
				}
				switch (state) {
				default:
					break;

				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					fixed = true;
					if (isOutOfView(posX >> 8, posY >> 8)
							|| isOffScreen(posX >> 8, flags[0], (posY >> 8))) {
						flags[3] = false;
						fixed = false;
					}
					break;

				case 7:
				case 8:
				case 9:
					if (checkCombat()) {
						fixed = false;
						setState(state + 3, 1);
					}
					break;

				case 10:
				case 11:
				case 12:
					if (isOnFloor()) {
						setState(state + 3, 1);
					}
					break;

				case 13:
				case 14:
				case 15:
					if (isTouchingPlayer()) {
						flags[3] = false;
						GameScreen.itemKind = (byte) (state - 13);
						if (GameScreen.stageStates[5] == -1) {
							GameScreen.showDialog(1, 13);
							GameScreen.stageStates[5] = 0;
						}
					}
					break;
				}
				break;

			case 66:
				player = Settings.actors[0];
				if (player.isHittingTarget(this)
						&& isTargetable(player)) {
					player.takeHit(this, player.posX < posX);
				}
				if (!Screen
						.isRowInMap(((posY >> 8) + 16) / Screen.tileHeight)) {
					changeType(46, 14);
				}
				switch (state) {
				default:
					break;

				case 0:
					// Type 66 decides only after its animation has ended. In long-range mode
					// (timers[0] == 1) it moves to state 13 after seven ticks aimed within 200 by
					// 100 pixels. Otherwise it strikes (state 3) within 30 by 16 pixels, or goes
					// to state 13 within 200 by 16, while the player is on the floor. Each choice
					// goes ahead when Rng.nextInt(5) returns 3 or less and otherwise restarts
					// state 0. With no target in range it walks after seven ticks.
					if (!GameScreen.inCutscene && isNearPlayer()
							&& !checkCombat() && Settings.aiEnabled
							&& isAnimationEnded()) {
						if (timers[0] == 1) {
							if (isAimedAt(200, 100)) {
								counter++;
								if (counter > 6) {
									if (Rng.nextInt(5) <= 3) {
										setState(13, 1);
									} else {
										setState(0, 1);
										counter = 0;
									}
								}
							}
						} else if (isAimedAt(30, 16)
								&& player.isOnFloor()) {
							counter++;
							if (counter > 6) {
								if (Rng.nextInt(5) <= 3) {
									setState(3, 1);
								} else {
									setState(0, 1);
									counter = 0;
								}
							}
						} else if (isAimedAt(200, 16)
								&& player.isOnFloor()) {
							counter++;
							if (counter > 6) {
								if (Rng.nextInt(5) <= 3) {
									setState(13, 1);
									counter = 0;
								} else {
									setState(0, 1);
									counter = 0;
								}
							}
						} else {
							subCounter++;
							if (subCounter > 6) {
								setState(1, 1);
								subCounter = 0;
								resetIdle();
							}
						}
					}
					break;

				// State 1 walks until the player is within 50 by 16 pixels on the floor, or until
				// shouldTurn, the idle timer or the range end makes it turn and stand.
				case 1:
					if (GameScreen.inCutscene) {
						setState(0, 1);
						break;
					}
					if (!isNearPlayer() || checkCombat()) {
						break;
					}
					if (!Settings.aiEnabled) {
						setState(0, 1);
						break;
					}
					if (isAimedAt(50, 16) && player.isOnFloor()) {
						setState(0, 1);
						break;
					}
					if (shouldTurn(flags[0])
							|| idleExpired()
							|| isOutOfBounds()) {
						setFacing(!flags[0]);
						setState(0, 1);
					}
					break;

				case 2:
					if (isAnimationEnded()) {
						if (checkDeath()) {
							changeType(46, 14);
						} else {
							setState(0, 1);
						}
					}
					break;

				case 3:
					if (!checkCombat() && isAnimationEnded()) {
						setState(0, 1);
					}
					break;

				case 4:
					if (!checkCombat() && isAnimationEnded()) {
						// The direct probe refreshes downTile, which moveStep leaves unchanged
						// when the actor has no velocity.
						canMoveVertically(1, true);
						if (!isOnFloor()) {
							setState(7, 1);
						} else if (checkDeath()) {
							changeType(46, 14);
						} else {
							setState(0, 1);
						}
					}
					break;

				case 5:
					if (isAnimationEnded()) {
						setState(6, 1);
					}
					break;

				case 6:
				case 12:
					if (!checkCombat() && isAnimationEnded()) {
						setState(7, 1);
					}
					break;

				// After eight ticks on a floor the actor moves on to state 8.
				case 7:
					if (!checkCombat() && isOnFloor()) {
						if (counter++ > 6) {
							setState(8, 1);
							counter = 0;
						}
					}
					break;

				// A ledge, wall, timeout or range end stops the horizontal motion of state 8.
				case 8:
					if (shouldTurn(flags[0])
							|| idleExpired()
							|| isOutOfBounds()) {
						velX = 0;
					}
					if (isAnimationEnded()) {
						setState(9, 1);
					}
					break;

				case 9:
					if (isAnimationEnded()) {
						if (checkDeath()) {
							changeType(46, 14);
						} else {
							setState(2, 1);
						}
					}
					break;

				case 10:
					if (isAnimationEnded()) {
						setState(11, 1);
					}
					break;

				// A landing after the grab shakes the camera and spawns a type-63 copy through
				// spawnNearby. Once the counter in state 15 passes 15, the actor takes computeHit
				// minus its defense (at least 1) and goes to state 8.
				case 11:
					if (isAnimationEnded() && isOnFloor()) {
						setState(15, 1);
						Camera.addScrollOffset(4, 12);
						spawnNearby(GameData.slotIndexes[3], 63);
					}
					break;

				// State 13 activates the actor in slot + 1 in state 0 with this facing when its
				// animation ends. In long-range mode that actor is placed 30 pixels (7680) to the
				// right, and otherwise at this position.
				case 13:
					if (!isNearPlayer() || checkCombat()) {
						break;
					}
					if (!Settings.aiEnabled) {
						setState(0, 1);
						break;
					}
					if (isAnimationEnded()) {
						setState(14, 1);
						Settings.actors[slot + 1].flags[3] = true;
						Settings.actors[slot + 1].setState(0, 1);
						Settings.actors[slot + 1]
								.setFacing(flags[0]);
						if (timers[0] == 1) {
							Settings.actors[slot + 1].posX = posX + 7680;
							Settings.actors[slot + 1].posY = posY;
						} else {
							Settings.actors[slot + 1].posX = posX;
							Settings.actors[slot + 1].posY = posY;
						}
					}
					break;

				case 14:
					if (!checkCombat() && isAnimationEnded()) {
						setState(0, 1);
					}
					break;

				case 15:
					if (counter++ > 15) {
						counter = 0;
						setState(8, 1);
						nearPlayer = false;
						int damage = GameData.computeHit(0) - GameData.enemyDefense(variant, false);
						if (damage <= 0) {
							damage = 1;
						}
						health -= damage;
						GameScreen.gridMenu.spawnParticle(posX >> 8,
								(posY >> 8) + hitBox[1], damage);
					}
					break;
				}
				break;

			case 67:
				updateTurret();
				break;

			case 68:
				updateGuard();
				break;

			case 69:
				updateWalker();
				break;

			case 70:
				updateSummoner();
				break;

			case 71:
				handleTimedEvent();
				break;

			case 72:
				player = Settings.actors[0];
				// Clears the key hint once when the player is still close but no longer touching;
				// setting subCounter to -1 stops this from repeating.
				if (isNearPlayer() && !isTouchingPlayer()
						&& subCounter == 1) {
					GameScreen.setKeyHints(-1, -1);
					subCounter = -1;
				}
				if (!Settings.freezeActors) {
					// push actors that walk into the box back out of it
					if (posY + (hitBox[1] << 8) <= player.posY
							+ (player.hitBox[3] << 8)
							&& posY + (hitBox[3] << 8) >= player.posY
									+ (player.hitBox[1] << 8)) {
						// boxEdge is the player posX at which the player's right edge meets this
						// box's left edge, so a player past it is inside. Each active flags[2]
						// actor in the first six slots moves back 8 pixels plus its own velocity,
						// or to the edge when closer than 8 pixels, and then collides with tiles
						// again.
						if (posX > player.posX) {
							int boxEdge = posX
									+ ((hitBox[0] - player.updateHitBox(false)[2]) << 8);
							if (player.posX > boxEdge) {
								for (int i = 0; i < 6; i++) {
									Actor other = Settings.actors[i];
									if (other != null
											&& other.flags[2]
											&& other.flags[3]) {
										if (other.posX - boxEdge > 2048) {
											other.posX = other.posX - 2048
													- other.velX;
										} else {
											other.posX = boxEdge;
										}
										other.canMoveHorizontally(-1, false);
										other.canMoveVertically(1, false);
									}
								}
							}
						} else {
							// Mirror case for a player on the right, using this box's right edge
							// and the player's left edge.
							int boxEdge = posX
									+ ((hitBox[2] - player.updateHitBox(false)[0]) << 8);
							if (player.posX < boxEdge) {
								for (int i = 0; i < 6; i++) {
									Actor other = Settings.actors[i];
									if (other != null
											&& other.flags[2]
											&& other.flags[3]) {
										if (boxEdge - other.posX > 2048) {
											other.posX = other.posX + 2048
													- other.velX;
										} else {
											other.posX = boxEdge;
										}
										other.canMoveHorizontally(1, false);
										other.canMoveVertically(1, false);
									}
								}
							}
						}
					}
					switch (state) {
					default:
						break;

					// Starting needs a type-0 player in state 0, 1 or 2 touching the box; dialog 2
					// appears on the first such contact. Fire turns the player toward the box,
					// puts the player in state 30 and moves this actor to state 1.
					case 0:
						if (!GameScreen.inCutscene && isNearPlayer()
								&& isTouchingPlayer()
								&& player.type == 0
								&& (player.state == 0 || player.state == 1 || player.state == 2)) {
							GameScreen.setKeyHints(5, -1);
							subCounter = 1;
							if (GameScreen.stageStates[6] == -1) {
								GameScreen.showDialog(2, 13);
								GameScreen.stageStates[6] = 0;
							}
							if (GameScreen.isFirePressed(true)) {
								if (posX < player.posX) {
									player.setFacing(false);
								} else {
									player.setFacing(true);
								}
								player.setState(30, 1);
								setState(1, 1);
							}
						}
						break;

					// Each fire press adds 5 and restarts the decay timer. Without presses the
					// level drops by 5 every seven ticks, never below 0, so twelve quick presses
					// reach 60 and pass the goal of 59.
					case 1:
						if (GameScreen.isFirePressed(true)) {
							GameScreen.bubbleLevel += 5;
							GameScreen.bubbleTimer = 0;
						}
						if (GameScreen.bubbleTimer++ > 5) {
							GameScreen.bubbleLevel -= 5;
							if (GameScreen.bubbleLevel <= 0) {
								GameScreen.bubbleLevel = 0;
							}
							GameScreen.bubbleTimer = 0;
						}
						// Success puts the player in state 32, spawns eighteen effect sprites and
						// restores vitals. For variant 1 or 2 it also resets the level and moves
						// to state 2 or 3, both of which lead to state 4.
						if (GameScreen.bubbleLevel >= 59) {
							player.setState(32, 1);
							GameScreen.addSprite(0, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(0, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(0, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(0, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(0, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(0, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(0, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(0, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(0, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(1, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(1, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(1, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(1, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(1, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(1, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(1, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(1, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameScreen.addSprite(1, posX >> 8,
									(posY >> 8) + hitBox[1] / 2);
							GameData.restoreVitals();
							if (variant == 1) {
								setState(2, 1);
								GameScreen.bubbleLevel = 0;
							} else if (variant == 2) {
								setState(3, 1);
								GameScreen.bubbleLevel = 0;
							}
						}
						break;

					case 2:
					case 3:
						if (isAnimationEnded()) {
							setState(4, 1);
						}
						break;
					}
				}
				break;

			case 79:
				// Type 79 is the pickup left by a type-46 effect. It collides with tiles normally,
				// disappears below the map and pays giveKillReward on touch. The second touch test
				// cannot pay again in the same tick, because isTouchingPlayer returns false once
				// flags[3] is cleared.
				player = Settings.actors[0];
				fixed = false;
				paused = false;
				if (!Screen
						.isRowInMap(((posY >> 8) + 16) / Screen.tileHeight)) {
					flags[3] = false;
				}
				if (isTouchingPlayer()) {
					flags[3] = false;
					alwaysUpdate = 0;
					giveKillReward(player);
				}
				switch (state) {
				default:
					break;

				case 0:
					if (isOnFloor()) {
						setState(1, 1);
					}
					break;

				case 1:
					if (isAnimationEnded()) {
						setState(2, 1);
					}
					break;

				case 2:
					if (isTouchingPlayer()) {
						flags[3] = false;
						alwaysUpdate = 0;
						giveKillReward(player);
					}
					break;
				}
				break;

			case 80:
				updateSpawnGroup();
				break;

			case 99:
				updateDying();
				break;
			}
		}
		return true;
	}

	/**
	 * Checks for a wall tile (id 3) along one vertical edge of the hitbox and snaps posX against
	 * any wall it finds. A fixed or paused actor always returns false. With probe true it probes
	 * one pixel past the edge and records the tile found in leftTile or rightTile.
	 */
	public final boolean canMoveHorizontally(int direction, boolean probe) {
		if (fixed || paused) {
			return false;
		}
		// collX is the box edge on the tested side, one pixel further out when probing.
		int collX = posX >> 8;
		if (direction == -1) {
			collX += hitBox[0];
			if (probe) {
				collX--;
			}
		} else {
			collX += hitBox[2];
			if (probe) {
				collX++;
			}
		}
		int tileCol;
		// Negative x maps to column -1 because integer division truncates toward zero, and -5 / 16
		// would give column 0.
		if (collX < 0) {
			tileCol = -1;
		} else {
			tileCol = collX / Screen.tileWidth;
		}
		// Rows from one pixel below the box top down to the bottom are scanned from the bottom up,
		// stopping at the first wall tile (id 3).
		int collYTop = ((posY >> 8) + hitBox[1] + 1) / Screen.tileHeight;
		int collYBottom = ((posY >> 8) + hitBox[3]) / Screen.tileHeight;
		byte tile = 0;
		for (int tileRow = collYBottom; tileRow >= collYTop; tileRow--) {
			if ((tile = Screen.tileAt(tileCol, tileRow)) != 3) {
				continue;
			}
			// Direction 1, or 0 while not facing right, puts the right edge one pixel before the
			// wall column; otherwise the left edge goes to the column's right side. With 16-pixel
			// tiles, column 10 and a right edge of 8, posX becomes 151 pixels.
			if (direction != -1 && (direction != 0 || !flags[0])) {
				posX = (tileCol * Screen.tileWidth - 1 - hitBox[2]) << 8;
			} else {
				posX = ((tileCol + 1) * Screen.tileWidth - hitBox[0]) << 8;
			}
			// Hitting a wall forces the tile to be recorded even when probe was false.
			probe = true;
			break;
		}

		// the probe flag doubles as the "record tile" flag
		if (probe) {
			if (direction == -1) {
				leftTile = tile;
			} else if (direction == 1) {
				rightTile = tile;
			}
		}
		// tile holds the last row checked, so true means a wall was found. Without a wall, a probe
		// records the tile of the topmost row.
		if (tile == 3) {
			return true;
		}
		return false;
	}

	public final boolean canMoveVertically(int direction, boolean probe) {
		if (fixed || paused) {
			return false;
		}
		// Type 68 never collides vertically.
		if (type == 68) {
			return false;
		}
		// Every column under the box from left edge to right edge is checked. The row is taken at
		// the top or bottom edge, one pixel further out when probing.
		int collXLeft = ((posX >> 8) + hitBox[0]) / Screen.tileWidth;
		int collXRight = ((posX >> 8) + hitBox[2]) / Screen.tileWidth;
		int collY = posY >> 8;
		if (direction < 0) {
			collY += hitBox[1];
			if (probe) {
				collY--;
			}
		} else if (direction > 0) {
			collY += hitBox[3];
			if (probe) {
				collY++;
			}
		}
		int tileRow = collY / Screen.tileHeight;
		// Edges from -15 to -1 pixels would truncate to row 0, so they are mapped to row -1.
		if (collY < 0 && collY > -16) {
			tileRow = -1;
		}
		byte tile = 0;
		for (int collCol = collXLeft; collCol <= collXRight; collCol++) {
			tile = Screen.tileAt(collCol, tileRow);
			// Moving up stops only at tile 3, moving down stops at any tile of 3 or higher, and
			// the type-0 player passes through tiles 4 and 5.
			if ((direction < 0 && tile != 3) || (direction > 0 && tile < 3)
					|| (type == 0 && (tile == 4 || tile == 5))) {
				continue;
			}
			// Moving up places the box top at the lower edge of the row; moving down places the
			// box bottom one pixel above the row.
			if (direction == -1) {
				posY = ((tileRow + 1) * Screen.tileHeight - hitBox[1]) << 8;
			} else if (direction == 1) {
				posY = (tileRow * Screen.tileHeight - 1 - hitBox[3]) << 8;
			}
			probe = true;
			break;
		}

		if (probe) {
			if (direction < 0) {
				upTile = tile;
			} else if (direction > 0) {
				downTile = tile;
			}
		}
		// The result is true for tile 3 upward, and for 3 or 4 downward. A downward stop on a
		// higher id still snaps posY but returns false, so moveStep keeps the vertical step.
		if (direction == -1) {
			if (tile == 3) {
				return true;
			}
			return false;
		}
		if (tile >= 3 && tile <= 4) {
			return true;
		}
		return false;
	}

	/**
	 * Moves by velX and velY in equal sub-steps, each shorter than one tile, checking walls after
	 * each horizontal part and floors or ceilings after each vertical part. It returns false
	 * outside play (state 7), during a cutscene or game over, or when there is nothing to move and
	 * canExit is false. Afterwards each side not hit during the move is probed, so the tile fields
	 * describe current contact.
	 */
	public boolean moveStep(boolean canExit) {
		if (Settings.state != 7) {
			return false;
		}
		if (GameScreen.cutscene || GameScreen.gameOver) {
			return false;
		}
		if (!canExit && velX == 0 && velY == 0) {
			return false;
		}
		// For velX 10240 (40 pixels) and 16-pixel tiles, 10240 / 16 = 640, which shifts down to 2,
		// so three sub-steps of 3413 (about 13 pixels) are taken.
		int stepCount = Math.max(
				Math.abs(velX / Screen.tileWidth) >> 8,
				Math.abs(velY / Screen.tileHeight) >> 8) + 1;
		int velXStep = velX / stepCount;
		int velYStep = velY / stepCount;
		// Cleared so that the probes after the loop fill only the sides that were not touched
		// during movement.
		leftTile = -1;
		rightTile = -1;
		upTile = -1;
		downTile = -1;
		// An alerted actor stops at a ledge unless it is also moving vertically, at a wall, or at
		// the isOffScreen limits.
		if (alerted && !fixed) {
			if ((!hasGroundAhead(velXStep > 0) && velYStep == 0) ||
				hasObstacle(velXStep > 0) ||
				isOffScreen(posX >> 8, velXStep > 0, (posY >> 8))) {
				velXStep = 0;
			}
		}
		// Both bounds must be above 0 for the range to block outward movement.
		if (minX > 0 && maxX > 0) {
			if (posX < minX && velXStep < 0) {
				velXStep = 0;
			}
			if (posX > maxX && velXStep > 0) {
				velXStep = 0;
			}
		}
		// X then Y in each sub-step; a blocked axis gets a zero step for the rest of the loop.
		for (int i = 0; i < stepCount; i++) {
			posX += velXStep;
			if (velX != 0) {
				boolean stuck;
				if (velX > 0) {
					stuck = canMoveHorizontally(1, false);
				} else {
					stuck = canMoveHorizontally(-1, false);
				}
				if (stuck) {
					velXStep = 0;
				}
			}
			posY += velYStep;
			if (velY != 0) {
				boolean stuck;
				if (velY > 0) {
					stuck = canMoveVertically(1, false);
				} else {
					stuck = canMoveVertically(-1, false);
				}
				if (stuck) {
					velYStep = 0;
				}
			}
		}

		// a carrying platform moves the player along with it
		if (type == 62 && nearPlayer) {
			Settings.actors[0].posX += velXStep;
			Settings.actors[0].posY += velYStep;
		}
		// A zero vertical step means the move was blocked or too small to divide: with velY 2 and
		// three sub-steps, 2 / 3 is 0. In both cases velY is cleared, and accelY is cleared only
		// when velY was positive.
		if (velYStep == 0) {
			if (velY > 0) {
				accelY = 0;
			}
			velY = 0;
		}
		// Probes run only toward sides the actor was not moving away from, and like any collision
		// check they can snap the position.
		if (leftTile == -1 && velX <= 0) {
			canMoveHorizontally(-1, true);
		}
		if (rightTile == -1 && velX >= 0) {
			canMoveHorizontally(1, true);
		}
		if (upTile == -1 && velY <= 0) {
			canMoveVertically(-1, true);
		}
		if (downTile == -1 && velY >= 0) {
			canMoveVertically(1, true);
		}
		return true;
	}

	/**
	 * Turning mirrors velocity, acceleration and speed. updateHitBox(false) returns the cached box
	 * unchanged, so the mirrored x extents arrive with the next setState.
	 */
	public final void setFacing(boolean faceRight) {
		if (flags[0] == faceRight) {
			return;
		}
		flags[0] = faceRight;
		velX = -velX;
		accelX = -accelX;
		speed = -speed;
		updateHitBox(false);
	}

	/**
	 * Starts a state's animation from its first step and loads the state's initial velocity and
	 * acceleration from stateMotion, four values per state. They are mirrored by flags[0] and
	 * flags[1]. State -1 hides the actor and clears its hitbox. The second argument is not read.
	 */
	final void setState(int newState, int ignored) {
		animationEnded = false;
		this.state = newState;
		// State -1 hides the actor: with frameIndex -1 the box is cleared, and update and
		// advanceFrame stop.
		if (state == -1) {
			frameIndex = -1;
			stepIndex = -1;
			updateHitBox(true);
			return;
		}
		stepIndex = 0;
		frameTick = 0;
		frameIndex = animation.getFrame(state, stepIndex);
		loop = false;
		updateHitBox(true);
		// Motion for state s sits at stateMotion[4s] to stateMotion[4s + 3]; state 3 reads entries
		// 12 to 15.
		velX = animation.stateMotion[state << 2];
		if (flags[0]) {
			velX = -velX;
		}
		velY = animation.stateMotion[(state << 2) + 1];
		if (flags[1]) {
			velY = -velY;
		}
		accelX = animation.stateMotion[(state << 2) + 2];
		if (flags[0]) {
			accelX = -accelX;
		}
		accelY = animation.stateMotion[(state << 2) + 3];
		if (flags[1]) {
			accelY = -accelY;
		}
	}

	/**
	 * Without recompute it returns the cached box. With it, the box is read from entries 0 to 3 of
	 * the frame's 8-entry frameBoxes record. When facing right, x is mirrored: left = -right and
	 * right = -left.
	 */
	private int[] updateHitBox(boolean recompute) {
		if (!recompute) {
			return hitBox;
		}
		for (int i = 0; i < 4; i++) {
			hitBox[i] = 0;
		}

		short frameBoxes[] = animation.frameBoxes;
		if (frameIndex != -1 && frameBoxes != null) {
			hitBox[1] = frameBoxes[(frameIndex << 3) + 1];
			hitBox[3] = frameBoxes[(frameIndex << 3) + 3];
			if (flags[0]) {
				// Mirrored x extents pass through a byte cast, so they are exact only within -128
				// to 127; a mirrored value of 130 becomes -126.
				hitBox[0] = (byte) -frameBoxes[(frameIndex << 3) + 2];
				hitBox[2] = (byte) -frameBoxes[frameIndex << 3];
			} else {
				hitBox[0] = frameBoxes[frameIndex << 3];
				hitBox[2] = frameBoxes[(frameIndex << 3) + 2];
			}
		}
		return hitBox;
	}

	final int[] getHitRect() {
		// Builds the attack rectangle from entries 4 to 7 of the frame's 8-entry frameBoxes
		// record, mirrored for facing right without a byte cast. It is all zeros when hidden or
		// without boxes, which overlaps treats as no attack.
		short frameBoxes[] = animation.frameBoxes;
		for (int i = 0; i < 4; i++) {
			hitRect[i] = 0;
		}

		if (frameIndex != -1 && frameBoxes != null) {
			if (flags[0]) {
				hitRect[0] = -frameBoxes[(frameIndex << 3) + 4 + 2];
				hitRect[2] = -frameBoxes[(frameIndex << 3) + 4];
			} else {
				hitRect[0] = frameBoxes[(frameIndex << 3) + 4];
				hitRect[2] = frameBoxes[(frameIndex << 3) + 4 + 2];
			}
			hitRect[1] = frameBoxes[(frameIndex << 3) + 4 + 1];
			hitRect[3] = frameBoxes[(frameIndex << 3) + 4 + 3];
		}
		return hitRect;
	}

	private boolean isNearPlayer() {
		// Horizontal only: true within 360 pixels of the player, whatever the vertical gap.
		if ((Math.abs(posX - Settings.actors[0].posX) >> 8) < 360) {
			return true;
		}
		return false;
	}

	private boolean isWithinX(int limit) {
		// Inclusive and in fixed point: a limit of 25600 is 100 pixels.
		if (Math.abs(posX - Settings.actors[0].posX) <= limit) {
			return true;
		}
		return false;
	}

	private boolean isWithinY(int limit) {
		if (Math.abs(posY - Settings.actors[0].posY) <= limit) {
			return true;
		}
		return false;
	}

	private boolean hasGroundAhead(boolean isRight) {
		// Checks the single tile one pixel below the box bottom and one pixel beyond the front
		// side; ids below 3 count as no ground.
		int collY = posY >> 8;
		int tileRow = (collY + hitBox[3] + 1) / Screen.tileHeight;
		int tileCol;
		if (!isRight) {
			tileCol = ((posX >> 8) + hitBox[0] - 1) / Screen.tileWidth;
		} else {
			tileCol = ((posX >> 8) + hitBox[2] + 1) / Screen.tileWidth;
		}
		if (Screen.tileAt(tileCol, tileRow) < 3) {
			return false;
		}
		return true;
	}

	private boolean isAimedAt(int xRange, int yRange) {
		// Ranges are given in whole pixels and shifted into fixed point for isWithinX and
		// isWithinY; all four tests must pass.
		Actor player = Settings.actors[0];
		if (isWithinX(xRange << 8) && isWithinY(yRange << 8)
				&& isFacingTarget(player)
				&& isTargetable(player)) {
			return true;
		}
		return false;
	}

	private boolean isFacingTarget(Actor target) {
		// Counts as facing when facing right with the target to the right, or facing left with the
		// target at the same x or to the left.
		if (posX - target.posX < 0 ? (flags[0]) : !(flags[0])) {
			return true;
		}
		return false;
	}

	private static boolean isTargetable(Actor actor) {
		// Settings.noTargets blocks every target. A type-0 actor is targetable except in states 9,
		// 10, 11, 17, 24, 29, 30, 31 and 32; takeHit sets state 9, so a hurt player cannot be hit
		// again through this test until it leaves that state. A type-1 actor is targetable in
		// states 0 to 4, and every other type never is.
		if (Settings.noTargets) {
			return false;
		}
		if (actor.type == 0) {
			if (actor.state != 31 && actor.state != 30 && actor.state != 32
					&& (actor.state > 29 || actor.state < 24) && (actor.state > 17 || actor.state < 9)
					|| actor.state >= 12 && actor.state <= 16
					|| actor.state >= 25 && actor.state <= 28
					|| actor.state >= 33 && actor.state <= 35) {
				return true;
			}
		} else if (actor.type == 1 && actor.state >= 0 && actor.state <= 4) {
			return true;
		}
		return false;
	}

	private boolean checkCombat() {
		// Handles at most one hit per call, from the actor Camera.findCollidingSprite reports, and
		// returns true when a hit counts. Type 80 only reports contact. Otherwise timers[0], an
		// active actor 39 or the cooldown blocks the hit, though GameScreen.inFight is still set
		// when only the cooldown blocks. A counted hit adds to the combo, sets a 3-tick cooldown,
		// deals damage, may drop an item and picks a reaction state.
		Actor attacker = Camera.findCollidingSprite(this);
		if (attacker == null) {
			return false;
		}
		if (type == 80) {
			return true;
		}
		if (timers[0] > 0 && type != 66) {
			return false;
		}
		if (Settings.actors[39].flags[3]) {
			return false;
		}
		GameScreen.inFight = true;
		if (cooldown != 0) {
			return false;
		}
		GameScreen.addComboHit(1);
		// Attacker types 1 to 3 turn this actor toward them, except when this actor is type 67 or
		// 70.
		if ((attacker.type == 1 || attacker.type == 2 || attacker.type == 3)
				&& type != 70 && type != 67) {
			if (posX < attacker.posX) {
				setFacing(true);
			} else {
				setFacing(false);
			}
		}
		cooldown = 3;
		// reaction groups the attacker's move into a kind: 4 light, 1 or 2 strong
		// with shake, 5 heavy, 6 grab, 7 other. Each enemy type below maps it to its own states.
		int reaction = 0;
		switch (attacker.type) {
		case 1:
			// Passing this actor's type as the mode sends the damage through the default branch of
			// reduceHealth; modes 0 to 2 are the player's.
			reduceHealth(attacker, type);
			switch (attacker.state) {
			case 10:
				reaction = 4;
				break;
			default:
				break;
			}
			dropItem(attacker);
			break;

		case 2:
			reduceHealth(attacker, type);
			switch (attacker.state) {
			case 0:
			case 1:
			case 2:
				reaction = 4;
				break;

			case 3:
				reaction = 1;
				break;

			case 4:
			case 5:
			case 6:
				reaction = 4;
				break;

			case 7:
				reaction = 1;
				break;

			case 8:
				reaction = 1;
				break;

			case 9:
				reaction = 2;
				break;

			case 10:
				reaction = 2;
				break;

			case 12:
				reaction = 5;
				break;

			case 13:
				reaction = 6;
				break;

			default:
				break;
			}
			dropItem(attacker);
			break;

		case 3:
			reduceHealth(attacker, type);
			switch (attacker.state) {
			case 1:
				reaction = 7;
				break;
			default:
				break;
			}
			dropItem(attacker);
			break;

		case 65:
			reduceHealth(attacker, type);
			reaction = 4;
			dropItem(attacker);
			break;

		default:
			break;
		}
		// Types 52, 53 and 55 get no collect effect.
		if (type != 52 && type != 53 && type != 55) {
			overlay.startCollect(posX >> 8, (posY >> 8) + hitBox[1] / 2, 0);
		}
		// For types 45, 54 and 66, reaction 1 gives state 5, 2 gives 6, 4 gives 4, 5 gives 7, 6 a
		// grab into 10, and 7 gives 12. Type 50 maps 1 to 23, 2 to 24, 4 to 22, 5 to 26 and 6 to
		// 10. Types 52, 53 and 55 go to one fixed state whatever the reaction.
		switch (type) {
		case 45:
		case 50:
		case 54:
		case 66:
			switch (type) {
			case 66:
			case 54:
			case 45:
				switch (reaction) {
				case 1:
					setState(5, 1);
					Camera.addScrollOffset(2, 2);
					break;

				case 2:
					Camera.addScrollOffset(2, 2);
					setState(6, 1);
					break;

				case 3:
					setState(7, 1);
					break;

				case 4:
					setState(4, 1);
					break;

				case 5:
					Camera.addScrollOffset(4, 12);
					setState(7, 1);
					break;

				// Reaction 6 places the actor at the attacker's x, facing the same way, and marks
				// it nearPlayer, which findActorWithTrigger mode 0 looks for.
				case 6:
					nearPlayer = true;
					setState(10, 1);
					setFacing(attacker.flags[0]);
					posX = attacker.posX;
					break;

				case 7:
					Camera.addScrollOffset(2, 2);
					setState(12, 1);
					break;

				default:
					break;
				}
				break;

			case 50:
				switch (reaction) {
				default:
					break;

				case 1:
					setState(23, 1);
					Camera.addScrollOffset(2, 2);
					break;

				case 2:
					Camera.addScrollOffset(2, 2);
					setState(24, 1);
					break;

				case 3:
					setState(25, 1);
					break;

				case 4:
					setState(22, 1);
					break;

				case 5:
					Camera.addScrollOffset(4, 12);
					setState(26, 1);
					break;

				case 6:
					nearPlayer = true;
					setState(10, 1);
					setFacing(attacker.flags[0]);
					posX = attacker.posX;
					break;
				}
				break;

			default:
				break;
			}
			break;

		case 52:
			setState(8, 1);
			break;

		case 53:
			setState(0, 1);
			break;

		case 55:
			setState(3, 1);
			break;

		default:
			break;
		}
		return true;
	}

	private void reduceHealth(Actor source, int mode) {
		// Modes 0 to 2 damage the player through GameData slot 0 and copy the result into health;
		// any other mode damages this actor. A damage of 0 or less becomes 1 in both branches.
		switch (mode) {
		case 0:
		case 1:
		case 2:
		{
			health = GameData.getHp(0);
			int damage;
			switch (source.type) {
			case 37:
				GameScreen.bossFlag = true;
				GameScreen.bossStep = 3;
				// falls through
			case 40:
			case 59:
			case 60:
			case 61:
				// Percentage hits use the current hit points: with 200 points, these types take 10
				// and types 52, 53 and 55 take 40, while type 38 deals more than the remaining
				// points.
				damage = health * 5 / 100;
				break;

			case 38:
				damage = health + 100;
				break;

			case 52:
			case 53:
			case 55:
				damage = health * 20 / 100;
				break;

			default:
				damage = source.attackPower - GameData.defensePower(0);
				break;
			}
			GameData.damageHp(0, damage > 0 ? damage : 1);
			health = GameData.getHp(0);
			GameScreen.gridMenu.spawnParticle(posX >> 8, (posY >> 8) + hitBox[1],
					damage > 0 ? damage : 1);
			return;
		}
		default:
		{
			// A type-1 attacker triples the hit. Types 47, 48, 50 and 67 to 70 take it without the
			// defense subtraction.
			int hit = source.type == 1 ? GameData.computeHit(0) * 3 : GameData.computeHit(0);
			int damage;
			switch (type) {
			case 47:
			case 48:
			case 50:
				damage = hit;
				break;

			case 67:
				// Type 67 enters state 4 when a hit arrives with health already at 0 or below.
				if (health <= 0) {
					setState(4, 1);
				}
				// falls through
			case 68:
			case 69:
			case 70:
				damage = hit;
				break;

			default:
				damage = hit - GameData.enemyDefense(variant, false);
				break;
			}
			if (damage <= 0) {
				damage = 1;
			}
			health -= damage;
			GameScreen.gridMenu.spawnParticle(posX >> 8, (posY >> 8) + hitBox[1], damage);
			return;
		}
		}
	}

	private boolean isTouchingPlayer() {
		// Overlap with the player's cached box: the vertical ranges first, then the horizontal
		// edge on the side the player is on. For posX 100 pixels, a box left of -10 and a player
		// box right of 8, the edge is at 82, so a player at 85 touches. An inactive actor never
		// touches.
		if (!flags[3]) {
			return false;
		}
		Actor player = Settings.actors[0];
		if (posY + (hitBox[1] << 8) > player.posY
				+ (player.hitBox[3] << 8)) {
			return false;
		}
		if (posY + (hitBox[3] << 8) < player.posY + (player.hitBox[1] << 8)) {
			return false;
		}
		if (posX > player.posX) {
			int boxEdge = posX
					+ ((hitBox[0] - player.updateHitBox(false)[2]) << 8);
			if (player.posX >= boxEdge) {
				return true;
			}
		} else {
			int boxEdge = posX
					+ ((hitBox[2] - player.updateHitBox(false)[0]) << 8);
			if (player.posX <= boxEdge) {
				return true;
			}
		}
		return false;
	}

	final boolean isHittingTarget(Actor other) {
		// Called on the victim, with the attacker as other. Type 70 in states 2 to 5 and 12 first
		// tries each rectangle HitTables lists for its current step, writing each into
		// other.hitRect. When none overlaps, the frame's attack rectangle from getHitRect decides.
		if (other.type == 70 && ((other.state >= 2 && other.state <= 5) || other.state == 12)) {
			for (int index = 0; index < HitTables.selectTable(other.type, other.state)[other.stepIndex].length; index++) {
				short part[] = HitTables.selectTable(other.type, other.state)[other.stepIndex][index];
				for (int i = 0; i < 4; i++) {
					other.hitRect[i] = 0;
				}

				if (other.frameIndex != -1 && part != null) {
					if (other.flags[0]) {
						other.hitRect[0] = -HitTables.selectTable(other.type, other.state)[other.stepIndex][index][0];
						other.hitRect[2] = -HitTables.selectTable(other.type, other.state)[other.stepIndex][index][2];
					} else {
						other.hitRect[0] = HitTables.selectTable(other.type, other.state)[other.stepIndex][index][0];
						other.hitRect[2] = HitTables.selectTable(other.type, other.state)[other.stepIndex][index][2];
					}
					other.hitRect[1] = HitTables.selectTable(other.type, other.state)[other.stepIndex][index][1];
					other.hitRect[3] = HitTables.selectTable(other.type, other.state)[other.stepIndex][index][3];
				}
				if (overlaps(other.posX, other.posY, other.hitRect, 0)) {
					return true;
				}
			}
		}
		int attackRect[] = other.getHitRect();
		return overlaps(other.posX, other.posY, attackRect, 0);
	}

	private boolean overlaps(int x, int y, int rect[], int ignored) {
		// rect is relative to x and y and the body box to this actor, both inclusive. dx and dy
		// are whole pixels because the subtraction binds before the shift. Type 70 in states up to
		// 5 uses a fixed body box.
		if (rect[0] == rect[2]) {
			return false;
		}
		int body[] = updateHitBox(false);
		if (type == 70 && state <= 5) {
			body = (new int[] { -54, -104, -12, -70 });
		}
		int dx = x - posX >> 8;
		int dy = y - posY >> 8;
		if (dx + rect[0] > body[2] || dy + rect[1] > body[3]) {
			return false;
		}
		if (dx + rect[2] < body[0] || dy + rect[3] < body[1]) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Puts the player into the hurt animation (type 0, state 9), facing right when faceRight is
	 * set. The 25-tick cooldown keeps the player from being hit again each tick. The player's own
	 * type is passed as the damage mode.
	 */
	private void takeHit(Actor source, boolean faceRight) {
		if (cooldown > 0) {
			return;
		}
		if (Settings.actors[39].flags[3]) {
			return;
		}
		setFacing(faceRight);
		changeType(0, 9);
		cooldown = 25;
		reduceHealth(source, type);
	}

	private boolean isOutsideRangeX() {
		// Only the strict interior counts as inside, so an actor exactly on minX or maxX is
		// outside; with no range set it is never outside.
		if (minX == 0 && maxX == 0) {
			return false;
		}
		if (posX > minX && posX < maxX) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isOutsideRangeY() {
		// Vertical version, reusing minX and maxX as the vertical limits.
		if (minX == 0 && maxX == 0) {
			return false;
		}
		if (posY > minX && posY < maxX) {
			return false;
		} else {
			return true;
		}
	}

	private boolean tryStomp() {
		// The boxes must overlap vertically down to a sixth of the player's box top and
		// horizontally within 12 pixels (3072) either side, and this actor's bottom must reach the
		// player's origin. On success both actors are marked nearPlayer, a player in state 15
		// moves to state 17, and the player is set 22 pixels above a type-42 actor or 16 pixels
		// above a type-62 actor. A miss clears both flags.
		if (!flags[3]) {
			return false;
		}
		Actor player = Settings.actors[0];
		if (player.type != 0 && player.type != 1) {
			return false;
		}
		if (posY + (hitBox[1] << 8) <= player.posY + (player.hitBox[3] << 8)
				&& posY + (hitBox[3] << 8) >= player.posY + ((player.hitBox[1] / 6) << 8)
				&& posX + (hitBox[0] << 8) <= player.posX + 3072
				&& posX + (hitBox[2] << 8) >= player.posX - 3072) {
			if (posY + (hitBox[3] << 8) >= player.posY) {
				player.nearPlayer = true;
				nearPlayer = true;
				if (player.state == 15 && player.type == 0) {
					player.setState(17, 1);
					player.subType = 0;
					GameScreen.hudState = 0;
					GameScreen.setKeyHints(-1, -1);
				}
				if (type == 42) {
					player.posY = posY - 5632;
				} else if (type == 62) {
					player.posY = posY - 4096;
				}
				return true;
			}
			return false;
		}
		player.nearPlayer = false;
		nearPlayer = false;
		return false;
	}

	private boolean tryPickUp() {
		// The vertical band lies around the player's box top, and the actor must sit within 12
		// pixels on the side the player faces. On success both actors are marked nearPlayer, and a
		// type-0 player moves to state 7 unless already in 7 or 8, with subType and the HUD state
		// reset for some states. The player's box top is then aligned with this actor's.
		if (!flags[3]) {
			return false;
		}
		Actor player = Settings.actors[0];
		if (player.type != 0 && player.type != 1) {
			return false;
		}
		if (posY + (hitBox[1] << 8) <= player.posY + (player.hitBox[1] << 8)
				- ((player.hitBox[1] / 6) << 8)
				&& posY + (hitBox[3] << 8) >= player.posY + (player.hitBox[1] << 8)) {
			if ((!player.flags[0] && (posX + (hitBox[0] << 8) > player.posX
					|| posX + (hitBox[2] << 8) < player.posX - 3072))
					|| (player.flags[0]
							&& (posX + (hitBox[0] << 8) > player.posX + 3072 || posX
									+ (hitBox[2] << 8) < player.posX))) {
				player.nearPlayer = false;
				nearPlayer = false;
				return false;
			}
			if (posY + (hitBox[3] << 8) >= player.posY
					+ (player.hitBox[1] << 8) - ((player.hitBox[1] / 6) << 8)) {
				player.nearPlayer = true;
				nearPlayer = true;
				if (player.type == 0) {
					if (player.state == 13 || player.state == 14
							|| player.state == 15 || player.state == 16
							|| player.state == 25 || player.state == 26
							|| player.state == 27 || player.state == 28) {
						player.subType = 0;
						GameScreen.hudState = 1;
					}
					if (player.state != 7 && player.state != 8) {
						player.setState(7, 1);
					}
				}
				if (type == 42) {
					player.posY = posY + ((hitBox[1] - player.hitBox[1]) << 8);
				} else if (type == 62) {
					player.posY = posY + ((hitBox[1] - player.hitBox[1]) << 8);
				}
				return true;
			}
			return false;
		}
		player.nearPlayer = false;
		nearPlayer = false;
		return false;
	}

	public static boolean isAnyCarrying() {
		// Scans from the last sprite down to ScriptEngine.baseIndex for an active type-42 or
		// type-62 actor in contact with the player.
		for (int index = Settings.spriteCount - 1; index >= ScriptEngine.baseIndex; index--) {
			Actor actor = Settings.actors[index];
			if (actor == null) {
				continue;
			}
			if (actor.flags[3]
					&& (actor.type == 42 || actor.type == 62) && actor.nearPlayer) {
				return true;
			}
		}

		return false;
	}

	public static int findActorWithTrigger(int mode) {
		// Scans active actors from the end. Mode 0 returns the slot of a type-45, 54 or 66 actor
		// marked nearPlayer. Modes 2 and 3 return the fixed values 39 and 33 when a touching actor
		// of that type exists. No match, or any other mode, gives -1.
		for (int index = Settings.spriteCount - 1; index >= 0; index--) {
			Actor actor = Settings.actors[index];
			if (actor == null) {
				continue;
			}
			if (!actor.flags[3]) {
				continue;
			}
			switch (mode) {

			case 0:
				if ((actor.type == 45 || actor.type == 66 || actor.type == 54)
						&& actor.nearPlayer) {
					return index;
				}
				break;

			case 2:
				if (actor.type == 39 && actor.isTouchingPlayer()) {
					return 39;
				}
				break;

			case 3:
				if (actor.type == 33 && actor.isTouchingPlayer()) {
					return 33;
				}
				break;

			default:
				break;
			}
		}

		return -1;
	}

	private void updateHazard() {
		// Type-46 states other than 7 and 14 vanish after one animation. State 14 waits for its
		// animation and then either vanishes inside a solid tile or becomes a pickup.
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 15:
		case 16:
			if (animationEnded) {
				flags[3] = false;
				return;
			}
			break;
		case 14:
			if (animationEnded) {
				if (Screen.tileAt((posX >> 8) / Screen.tileHeight,
						((posY >> 8) + hitBox[1] / 2)
								/ Screen.tileHeight) >= 3) {
					flags[3] = false;
					return;
				}
				// When the hazard ends outside a wall it becomes a pickup (type 79). subType still
				// holds the type it came from, and giveKillReward reads that to choose the
				// reward.
				changeType(79, 0);
				// On level 407 the new pickup also triggers ScriptEngine.enterLevel(-1).
				if (Settings.level == 407) {
					ScriptEngine.enterLevel(-1);
				}
			}
			break;

		default:
			break;
		}
	}

	private void giveKillReward(Actor player) {
		// Pays gold according to the type stored in subType and shows it near the player: 10 for
		// 45 and 54, 5 for 52, 53 and 55, 15 for 66, 100 for 67 to 69, and 150 for 70. Any other
		// value pays nothing.
		switch (subType) {
		case 45:
		case 54:
			GameData.addGold(10);
			player.overlay.showCoinGain(player.posX >> 8, (player.posY >> 8)
					+ player.hitBox[1] - 20, 10, true);
			return;

		case 52:
		case 53:
		case 55:
			GameData.addGold(5);
			player.overlay.showCoinGain(player.posX >> 8,
					(player.posY >> 8) + player.hitBox[1] - 5, 5, true);
			return;

		case 66:
			GameData.addGold(15);
			player.overlay.showCoinGain(player.posX >> 8, (player.posY >> 8)
					+ player.hitBox[1] - 20, 15, true);
			return;

		case 67:
			GameData.addGold(100);
			player.overlay.showCoinGain(player.posX >> 8,
					(player.posY >> 8) + player.hitBox[1] - 5, 100, true);
			return;

		case 68:
			GameData.addGold(100);
			player.overlay.showCoinGain(player.posX >> 8,
					(player.posY >> 8) + player.hitBox[1] - 5, 100, true);
			return;

		case 69:
			GameData.addGold(100);
			player.overlay.showCoinGain(player.posX >> 8,
					(player.posY >> 8) + player.hitBox[1] - 5, 100, true);
			return;

		case 70:
			GameData.addGold(150);
			player.overlay.showCoinGain(player.posX >> 8,
					(player.posY >> 8) + player.hitBox[1] - 5, 150, true);
			break;

		default:
			break;
		}
	}

	private boolean checkDeath() {
		// On health at or below 0 it stores the type in subType for the reward, spawns six effect
		// sprites and adds experience by type. Every call that finds health at or below 0 repeats
		// these side effects.
		if (health <= 0) {
			subType = type;
			GameScreen.addSprite(0, posX >> 8, (posY >> 8) + hitBox[1]);
			GameScreen.addSprite(0, posX >> 8, (posY >> 8) + hitBox[1]);
			GameScreen.addSprite(0, posX >> 8, (posY >> 8) + hitBox[1]);
			GameScreen.addSprite(1, posX >> 8, (posY >> 8) + hitBox[1]);
			GameScreen.addSprite(1, posX >> 8, (posY >> 8) + hitBox[1]);
			GameScreen.addSprite(1, posX >> 8, (posY >> 8) + hitBox[1]);
			switch (type) {
			case 45:
			case 54:
				GameData.gainExperience(variant, false);
				break;

			case 52:
			case 53:
			case 55:
				GameData.addExperience(1);
				break;

			case 66:
				GameData.gainExperience(variant, false);
				break;

			case 67:
				GameData.addExperience(1000);
				break;

			case 68:
				GameData.addExperience(1500);
				break;

			case 69:
				GameData.addExperience(3000);
				break;

			case 70:
				GameData.addExperience(5000);
				break;

			default:
				break;
			}
			return true;
		}
		return false;
	}

	private void updateTimer() {
		// Type 64 in state 0 deactivates when its animation ends and calls Camera.updateEffects.
		switch (state) {
		case 0:
			if (animationEnded) {
				flags[3] = false;
				counter = 0;
				Camera.updateEffects();
			}
			break;

		default:
			break;
		}
	}

	private void updateRunner() {
		// Types 45 and 54. checkCombat sends hits here: 4 for a light hit, 5 and 6 for strong
		// hits, and 10 and 11 for a grab. Airborne reactions end in state 7, which lands into 8
		// and then 9, the death check. Idle state 0 and walk state 1 lead to the attack state 3.
		Actor player = Settings.actors[0];
		if (player.isHittingTarget(this) && isTargetable(player)) {
			player.takeHit(this, player.posX < posX);
		}
		if (!Screen.isRowInMap(((posY >> 8) + 16) / Screen.tileHeight)) {
			changeType(46, 14);
		}
		switch (state) {
		// Idle state 0 decides once its animation has ended. Aimed within 50 by 16 pixels at a
		// player on the floor, it attacks (state 3) after seven ticks when Rng.nextInt(5) returns
		// 3 or less; otherwise it starts walking after seven ticks.
		case 0:
			if (!GameScreen.inCutscene && isNearPlayer() && !checkCombat()
					&& Settings.aiEnabled) {
				if (animationEnded) {
					if (isAimedAt(50, 16) && player.isOnFloor()) {
						counter++;
						if (counter > 6) {
							if (Rng.nextInt(5) <= 3) {
								setState(3, 1);
								return;
							}
							setState(0, 1);
							counter = 0;
							return;
						}
						break;
					}
					subCounter++;
					if (subCounter > 6) {
						setState(1, 1);
						subCounter = 0;
						resetIdle();
						return;
					}
				}
			}
			break;
		case 1:
			if (GameScreen.inCutscene) {
				setState(0, 1);
				return;
			}
			if (isNearPlayer() && !checkCombat()) {
				if (!Settings.aiEnabled) {
					setState(0, 1);
					return;
				}
				if (isAimedAt(50, 16) && player.isOnFloor()) {
					setState(0, 1);
					return;
				}
				// A walker keeps walking only while shouldTurn is false, the idle time remains and
				// it is inside its range. Otherwise it turns and stands.
				if (!shouldTurn(flags[0]) && !idleExpired() && !isOutOfBounds()) {
					break;
				}
				setFacing(!flags[0]);
				setState(0, 1);
				return;
			}
			break;
		case 2:
			if (animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 3:
			// After an attack, types 45 and 66 return to idle and type 54 goes on to state 13.
			if (!checkCombat() && animationEnded) {
				if (type != 45 && type != 66) {
					if (type == 54) {
						setState(13, 1);
						return;
					}
					break;
				}
				setState(0, 1);
				return;
			}
			break;
		case 4:
			if (!checkCombat() && animationEnded) {
				canMoveVertically(1, true);
				if (!isOnFloor()) {
					setState(7, 1);
					return;
				}
				if (checkDeath()) {
					changeType(46, 14);
					return;
				}
				setState(0, 1);
				return;
			}
			break;
		case 5:
			if (animationEnded) {
				setState(6, 1);
				return;
			}
			break;
		case 6:
		case 12:
			if (!checkCombat() && animationEnded) {
				setState(7, 1);
				return;
			}
			break;
		case 7:
			// Eight ticks on the floor before moving to state 8.
			if (!checkCombat() && isOnFloor() && counter++ > 6) {
				setState(8, 1);
				counter = 0;
				return;
			}
			break;
		case 8:
			if (shouldTurn(flags[0]) || idleExpired() || isOutOfBounds()) {
				velX = 0;
			}
			if (animationEnded) {
				setState(9, 1);
				return;
			}
			break;
		case 9:
			if (animationEnded) {
				if (checkDeath()) {
					changeType(46, 14);
					return;
				}
				setState(2, 1);
				return;
			}
			break;
		case 10:
			if (animationEnded) {
				setState(11, 1);
				return;
			}
			break;
		case 11:
			if (animationEnded && isOnFloor()) {
				setState(15, 1);
				Camera.addScrollOffset(4, 12);
				spawnNearby(GameData.slotIndexes[3], 63);
				return;
			}
			break;
		// Type 54 keeps moving in state 13 until shouldTurn, the idle timer or the range end sends
		// it back to 0. Its animation ending starts state 14.
		case 13:
			if (isNearPlayer() && !checkCombat()) {
				if (!Settings.aiEnabled) {
					setState(0, 1);
					return;
				}
				if (animationEnded) {
					setState(14, 1);
				}
				if (!shouldTurn(flags[0]) && !idleExpired() && !isOutOfBounds()) {
					break;
				}
				setState(0, 1);
				return;
			}
			break;
		case 14:
			if (!checkCombat() && animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 15:
			// Same delayed grab damage as type 66: computeHit minus defense, at least 1.
			if (counter++ > 15) {
				counter = 0;
				setState(8, 1);
				nearPlayer = false;
				int damage = GameData.computeHit(0) - GameData.enemyDefense(variant, false);
				if (damage <= 0) {
					damage = 1;
				}
				health -= damage;
				GameScreen.gridMenu.spawnParticle(posX >> 8, (posY >> 8) + hitBox[1], damage);
			}
			break;
		default:
			break;
		}
	}

	private void updateFlyer() {
		// Type 53: when the player's body meets its attack rectangle, takeHit is called and this
		// actor is removed at once, adding 20 experience and becoming an effect with its type
		// stored for the pickup. alerted is cleared each tick, so moveStep never stops it at
		// ledges.
		Actor player = Settings.actors[0];
		if (player.isHittingTarget(this) && isTargetable(player)) {
			player.takeHit(this, player.posX < posX);
			GameScreen.addSprite(0, posX >> 8, (posY >> 8) + hitBox[1]);
			GameScreen.addSprite(0, posX >> 8, (posY >> 8) + hitBox[1]);
			GameScreen.addSprite(0, posX >> 8, (posY >> 8) + hitBox[1]);
			GameScreen.addSprite(1, posX >> 8, (posY >> 8) + hitBox[1]);
			GameScreen.addSprite(1, posX >> 8, (posY >> 8) + hitBox[1]);
			GameScreen.addSprite(1, posX >> 8, (posY >> 8) + hitBox[1]);
			GameData.addExperience(20);
			subType = type;
			changeType(46, 14);
		}
		if (!Screen.isRowInMap(((posY >> 8) + 16) / Screen.tileHeight)) {
			changeType(46, 14);
		}
		alerted = false;
		switch (state) {
		case 0:
			if (GameScreen.inCutscene) {
				setState(0, 1);
				return;
			}
			if (checkDeath()) {
				changeType(46, 14);
			}
			if (isNearPlayer() && !checkCombat()) {
				if (!Settings.aiEnabled) {
					setState(0, 1);
					return;
				}
				// While moving, it enters state 2 at a ledge and turns at a wall. Leaving the
				// camera's horizontal limits deactivates it.
				if (velX != 0) {
					if (!hasGroundAhead(flags[0])) {
						setState(2, 1);
					} else if (hasObstacle(flags[0])) {
						setFacing(!flags[0]);
					}
				}
				boolean isRight = flags[0];
				int aheadX = (posX >> 8) + (isRight ? 16 : -16);
				if (aheadX >= Camera.maxX + 240 && isRight || aheadX <= Camera.minX && !isRight) {
					flags[3] = false;
					fixed = false;
					return;
				}
			}
			break;
		case 1:
			if (!checkCombat() && animationEnded) {
				setState(0, 1);
			}
			break;
		case 2:
			if (!checkCombat() && animationEnded) {
				setState(3, 1);
				return;
			}
			break;
		case 3:
			if (!checkCombat() && isOnFloor()) {
				setState(1, 1);
				return;
			}
			break;
		default:
			break;
		}
	}

	private void updateGrounder() {
		// Type 55. timers[0] counts down to 0, and checkCombat ignores hits while it is positive,
		// so the value 10 that updateSpawnGroup gives revived actors blocks hits for nine ticks.
		Actor player = Settings.actors[0];
		if (player.isHittingTarget(this) && isTargetable(player)) {
			player.takeHit(this, player.posX < posX);
		}
		if (timers[0] > 0) {
			timers[0]--;
		} else {
			timers[0] = 0;
		}
		if (!Screen.isRowInMap(((posY >> 8) + 16) / Screen.tileHeight)) {
			changeType(46, 14);
		}
		switch (state) {
		case 0:
			if (GameScreen.inCutscene) {
				setState(0, 1);
				return;
			}
			// Near the player it attacks after seven ticks aimed within 50 by 80 pixels. Otherwise
			// it takes state 2 when more than 30 pixels above the player's box top, state 1 when
			// below half of that top offset, and otherwise turns toward the player. paused is then
			// set, and nothing here clears it, so tile collision stays off.
			if (isNearPlayer() && !checkCombat()) {
				if (!Settings.aiEnabled) {
					setState(0, 1);
					return;
				}
				if (isAimedAt(50, 80)) {
					counter++;
					if (counter > 6) {
						if (Rng.nextInt(5) <= 3) {
							setState(4, 1);
						} else {
							setState(0, 1);
						}
						counter = 0;
					}
				} else if (posY < player.posY + ((player.hitBox[1] - 30) << 8)) {
					setState(2, 1);
				} else if (posY > player.posY + ((player.hitBox[1] / 2) << 8)) {
					setState(1, 1);
				} else {
					setState(0, 1);
					if (!isFacingTarget(player)) {
						setFacing(!flags[0]);
						if (Rng.nextInt(2) == 0) {
							setState(1, 1);
							return;
						}
						setState(2, 1);
						return;
					}
				}
				paused = true;
				return;
			}
			break;

		case 1:
		case 2:
			if (!checkCombat() && animationEnded) {
				setState(0, 1);
				return;
			}
			break;

		case 3:
			if (!checkCombat() && animationEnded) {
				if (checkDeath()) {
					changeType(46, 14);
					return;
				}
				setState(0, 1);
				return;
			}
			break;

		case 4:
			if (!checkCombat() && animationEnded) {
				setState(5, 1);
				return;
			}
			break;

		case 5:
			if (!checkCombat() && animationEnded) {
				setState(0, 1);
			}
			break;

		default:
			break;
		}
	}

	private void updateSpawnGroup() {
		// Type 80: checkCombat reports contact without damage for this type, so every contact
		// restarts state 1 and releases a wave.
		switch (state) {
		case 1:
			if (checkCombat()) {
				setState(1, 1);
				// Up to 24 waves; subType advances only when two inactive actors were found.
				if (subType < 24) {
					int spawned = 0;
					for (int j = 0; j < 48; j++) {
						// Revives up to two inactive actors per hit, searching downward from slot
						// - 5 - 2 * subType, and places them within Rng.nextSigned(20) of this
						// actor. After 24 waves the two actors at slot - 3 and slot - 4 are
						// activated instead.
						if (!Settings.actors[(slot - 5 - j) - (subType << 1)].flags[3]) {
							Settings.actors[(slot - 5 - j) - (subType << 1)].timers[0] = 10;
							Settings.actors[(slot - 5 - j) - (subType << 1)].flags[3] = true;
							Settings.actors[(slot - 5 - j)
									- (subType << 1)].posX = posX
									+ Rng.nextSigned(20);
							Settings.actors[(slot - 5 - j)
									- (subType << 1)].posY = posY
									+ Rng.nextSigned(20);
							spawned++;
						}
						if (spawned >= 2) {
							subType++;
							return;
						}
					}
					// Finding fewer than two inactive actors in the 48 searched leaves subType
					// unchanged, so the next contact searches the same range.
					return;
				}
				// After the last wave, each further contact activates slot - 3 and slot - 4.
				Settings.actors[slot - 3].flags[3] = true;
				Settings.actors[slot - 4].flags[3] = true;
			}
			break;
		default:
			break;
		}
	}

	private void updateVillager() {
		// Types 56 and 57 act only during play (Settings.state 7). Touching them while the player
		// is in state 0, 1 or 2 shows the key hint; fire opens dialog 3 for type 57, turning it
		// toward the player, or dialog 4 for type 56.
		Actor player = Settings.actors[0];
		if (Settings.state != 7) {
			return;
		}
		if (isNearPlayer() && !isTouchingPlayer() && subCounter == 1) {
			GameScreen.setKeyHints(-1, -1);
			subCounter = -1;
		}
		if (type == 57) {
			// stageStates[12] moves from -1 to 0 to 1 to run the approach cutscene only once.
			// The player is released within 40 pixels (10240).
			if (GameScreen.stageStates[12] == -1 && player.type == 0) {
				player.changeType(0, 1);
				GameScreen.stageStates[12] = 0;
				GameScreen.inCutscene = true;
			} else if (GameScreen.stageStates[12] == 0 && isWithinX(10240)) {
				player.changeType(0, 0);
				GameScreen.showDialog(3, 0);
				GameScreen.stageStates[12] = 1;
				GameScreen.inCutscene = false;
				return;
			}
		}
		switch (state) {
		case 0:
			if (!GameScreen.inCutscene && isNearPlayer()
					&& isTouchingPlayer()
					&& (player.state == 0 || player.state == 1 || player.state == 2)) {
				GameScreen.setKeyHints(5, -1);
				subCounter = 1;
				if (type == 57 && GameScreen.isFirePressed(true)) {
					GameScreen.showDialog(3, 0);
					if (!isFacingTarget(player)) {
						setFacing(!flags[0]);
					}
				}
				if (type == 56 && GameScreen.isFirePressed(true)) {
					GameScreen.showDialog(4, 0);
				}
			}
			break;

		default:
			break;
		}
	}

	private void updateSummoner() {
		// Type 70. During GameScreen.bossIntro it only waits for itself and the player to be on
		// screen, then frees the camera and shows dialog 8. Phase 0 spawns five type-70 copies,
		// one every 32 on-screen ticks, in slots slot + 1 to slot + 5, 16 pixels right and 72
		// pixels up. Phase 1 waits 52 ticks and starts the cycle 2, 12, 5, 3, 1, which returns to
		// phase 0 once it passes the right limit.
		Actor player = Settings.actors[0];
		if (player.isHittingTarget(this) && isTargetable(player)) {
			// The player is always turned to face left by this actor's hits.
			player.takeHit(this, false);
		}
		// boss intro: wait until the player and the boss are both on screen
		if (GameScreen.bossIntro) {
			if (!isOutOfView(player.posX >> 8, player.posY >> 8)
					&& !isOutOfView((posX >> 8) + hitBox[2], posY >> 8)) {
				Camera.setBounds(-1, -1);
				GameScreen.bossIntro = false;
				GameScreen.showDialog(8, 13);
			}
			return;
		}
		// A boss with health below zero goes to state 11 once; it is ignored at exactly 0 until
		// checkDeath runs in state 11.
		if (health < 0 && state != 11) {
			setState(11, 1);
		}
		switch (state) {
		case 0:
			alerted = true;
			if (GameScreen.inCutscene) {
				setState(0, 1);
				return;
			}
			if (isNearPlayer()) {
				checkCombat();
				if (!Settings.aiEnabled) {
					setState(0, 1);
					return;
				}
				switch (subType) {
				case 0:
					// The counter only runs while this actor's right edge is in view.
					if (!isOutOfView((posX >> 8) + hitBox[2], posY >> 8) && counter++ > 30) {
						subCounter++;
						counter = 0;
						spawnAt(slot + subCounter, 70, 9, posX + 4096, posY - 18432);
						if (subCounter >= 5) {
							subCounter = 0;
							subType++;
							return;
						}
					}
					return;
				case 1:
					if (counter++ > 50) {
						setState(2, 1);
						counter = 0;
						subType++;
					}
					return;
				default:
					break;
				}
				return;
			}
			break;
		case 1:
			checkCombat();
			if (isOffScreen((posX >> 8) + hitBox[2] - 8, true, posY >> 8)) {
				setState(0, 1);
				subType = 0;
				return;
			}
			break;
		case 2:
			if (animationEnded) {
				setState(12, 1);
				return;
			}
			break;
		case 3:
			if (animationEnded) {
				setState(1, 1);
				return;
			}
			break;
		case 5:
			if (isOffScreen((posX >> 8) + hitBox[0] - 24, false, posY >> 8)) {
				setState(3, 1);
				return;
			}
			break;
		case 6:
			if (animationEnded && counter++ > 20) {
				setState(8, 1);
				counter = 0;
				return;
			}
			break;
		case 7:
			if (animationEnded) {
				setState(6, 1);
				return;
			}
			break;
		case 8:
			if (animationEnded) {
				setState(9, 1);
				flags[3] = false;
				return;
			}
			break;
		// Spawned copies cycle as follows. State 9 waits to leave the view and moves to the
		// player's x in state 10, which ends at the height of the actor at ScriptEngine.baseIndex
		// and lands in 7. State 6 waits 22 ticks after its animation, and state 8 deactivates the
		// copy in state 9, ready for its next spawn.
		case 9:
			if (isOutOfView(posX >> 8, posY >> 8)) {
				setState(10, 1);
				posX = player.posX;
				return;
			}
			break;
		case 10:
			Actor boss = Settings.actors[ScriptEngine.baseIndex];
			if (boss.flags[3] && posY >= boss.posY) {
				posY = boss.posY;
				setState(7, 1);
				return;
			}
			break;
		case 11:
			if (animationEnded && checkDeath()) {
				changeType(46, 14);
				Camera.resetBounds();
				// Defeat activates the actors at slot + 7 and slot + 8 and resets the camera
				// bounds.
				Settings.actors[slot + 7].flags[3] = true;
				Settings.actors[slot + 8].flags[3] = true;
			}
			break;
		case 12:
			counter++;
			if (animationEnded && counter > 80) {
				setState(5, 1);
				counter = 0;
				return;
			}
			break;
		default:
			break;
		}
	}

	private void updateWalker() {
		// Type 69. Phase 0 waits seven aimed ticks within 200 pixels and starts state 12, which
		// spawns five actors. Phase 1 attacks (state 3) when aimed, or else walks. Phase 2 moves
		// to state 6 after the animation. Phase 3 waits 52 ticks and starts state 9 facing the
		// player. Phase 4 starts state 16, which leaves the view, is placed at that view edge 160
		// pixels below the view top, turns around and spawns again. Phase 5 returns to phase 0.
		Actor player = Settings.actors[0];
		if (player.isHittingTarget(this) && isTargetable(player)) {
			player.takeHit(this, player.posX < posX);
		}
		if (GameScreen.bossIntro) {
			if (!isOutOfView(player.posX >> 8, player.posY >> 8)
					&& !isOutOfView((posX >> 8) + hitBox[2], posY >> 8)) {
				Camera.setBounds(-1, -1);
				GameScreen.bossIntro = false;
				if (GameScreen.stageStates[2] == -1) {
					GameScreen.showDialog(7, 0);
					GameScreen.stageStates[2] = 0;
				}
			}
			return;
		}
		// Health below 0 starts the dying states 4 and 5, after which the actor becomes an effect
		// and activates slot + 7 and slot + 8.
		if (health < 0 && state != 4 && state != 5) {
			setState(4, 1);
		}
		switch (state) {
		case 0:
			alerted = true;
			if (GameScreen.inCutscene) {
				setState(0, 1);
				return;
			}
			if (isNearPlayer() && !checkCombat()) {
				if (!Settings.aiEnabled) {
					setState(0, 1);
					return;
				}
				switch (subType) {
				case 0:
					if (isAimedAt(200, 200)) {
						counter++;
						if (counter > 6) {
							setState(12, 1);
							counter = 0;
							subType = 1;
						}
						return;
					}
					// The turn-to-face window is 200 pixels across in phase 0 and 100 pixels
					// (25600) in phase 1.
					if (isWithinX(200 << 8) && isWithinY(51200) && isTargetable(player) && !isFacingTarget(player)) {
						setFacing(!flags[0]);
						setState(0, 1);
					}
					return;
				case 1:
					if (isAimedAt(200, 200)) {
						counter++;
						if (counter > 6) {
							setState(3, 1);
							counter = 0;
							subType = 2;
						}
						return;
					}
					if (isWithinX(25600) && isWithinY(51200) && isTargetable(player) && !isFacingTarget(player)) {
						setFacing(!flags[0]);
						setState(0, 1);
						return;
					}
					subCounter++;
					if (subCounter > 6) {
						setState(1, 1);
						subCounter = 0;
						resetIdle();
					}
					return;
				case 2:
					if (animationEnded) {
						setState(6, 1);
						subType = 3;
					}
					return;
				case 3:
					if (counter++ > 50) {
						setState(9, 1);
						flags[0] = posX < player.posX;
						counter = 0;
						subType = 4;
					}
					return;
				case 4:
					setState(16, 1);
					subType = 5;
					return;
				case 5:
					subType = 0;
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 1:
			if (GameScreen.inCutscene) {
				setState(0, 1);
				return;
			}
			if (isNearPlayer() && !checkCombat()) {
				if (!Settings.aiEnabled) {
					setState(0, 1);
					return;
				}
				if (isAimedAt(50, 200)) {
					setState(0, 1);
					return;
				}
				if (isWithinX(25600) && isWithinY(51200) && isTargetable(player)) {
					if (!isFacingTarget(player)) {
						setFacing(!flags[0]);
						setState(0, 1);
						return;
					}
					break;
				}
				if (!shouldTurn(flags[0]) && !idleExpired() && !isOutOfBounds()) {
					break;
				}
				setFacing(!flags[0]);
				setState(0, 1);
				return;
			}
			break;
		case 3:
			if (!checkCombat() && animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 4:
			if (animationEnded) {
				setState(5, 1);
				return;
			}
			break;
		case 5:
			if (!checkCombat() && animationEnded) {
				changeType(46, 14);
				Camera.resetBounds();
				Settings.actors[slot + 7].flags[3] = true;
				Settings.actors[slot + 8].flags[3] = true;
				return;
			}
			break;
		case 6:
			if (!checkCombat() && animationEnded) {
				setState(7, 1);
				return;
			}
			break;
		case 7:
			if (!checkCombat() && isOnFloor()) {
				setState(8, 1);
				return;
			}
			break;
		case 8:
			if (!checkCombat() && animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 9:
			if (!checkCombat() && animationEnded) {
				setState(10, 1);
				return;
			}
			break;
		case 10:
			if (!checkCombat() && isOnFloor()) {
				setState(11, 1);
				return;
			}
			break;
		case 11:
			if (!checkCombat() && animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 12:
			if (!checkCombat() && animationEnded) {
				setState(7, 1);
				// The spawned actors take slots slot + 1 to slot + 5 in states 21 to 25, starting
				// 30 pixels above this actor; spawnAt skips any that are still active.
				spawnAt(slot + 1, 69, 21, posX, posY - 7680);
				spawnAt(slot + 2, 69, 22, posX, posY - 7680);
				spawnAt(slot + 3, 69, 23, posX, posY - 7680);
				spawnAt(slot + 4, 69, 24, posX, posY - 7680);
				spawnAt(slot + 5, 69, 25, posX, posY - 7680);
				return;
			}
			break;
		case 13:
			if (!checkCombat() && isOnFloor()) {
				setState(8, 1);
				return;
			}
			break;
		case 14:
			if (!checkCombat() && animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 16:
			if (!flags[0]) {
				if (isOutOfView((posX >> 8) + hitBox[0], posY >> 8)) {
					posX = Settings.cameraX << 8;
					posY = (Settings.cameraY + 160) << 8;
					setState(17, 1);
					return;
				}
				break;
			}
			if (isOutOfView((posX >> 8) + hitBox[2], posY >> 8)) {
				posX = (Settings.cameraX + 240) << 8;
				posY = (Settings.cameraY + 160) << 8;
				setState(17, 1);
				return;
			}
			break;
		case 17:
			if (!checkCombat() && animationEnded) {
				setState(18, 1);
				flags[0] = !flags[0];
				return;
			}
			break;
		case 18:
			if (!checkCombat() && counter++ > 60) {
				counter = 0;
				setState(19, 1);
				return;
			}
			break;
		case 19:
			if (!checkCombat() && animationEnded) {
				setState(20, 1);
				spawnAt(slot + 1, 69, 21, posX, posY - 7680);
				spawnAt(slot + 2, 69, 22, posX, posY - 7680);
				spawnAt(slot + 3, 69, 23, posX, posY - 7680);
				spawnAt(slot + 4, 69, 24, posX, posY - 7680);
				spawnAt(slot + 5, 69, 25, posX, posY - 7680);
				return;
			}
			break;
		case 20:
			if (!checkCombat() && counter++ > 120) {
				counter = 0;
				setState(7, 1);
				return;
			}
			break;
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			// States 21 to 25 vanish once they leave the view or reach the isOffScreen limits.
			if (!isOutOfView(posX >> 8, posY >> 8) && !isOffScreen(posX >> 8, flags[0], posY >> 8)) {
				break;
			}
			flags[3] = false;
			fixed = false;
			break;
		default:
			break;
		}
	}

	private void updateGuard() {
		// Type 68. Phase 0 waits seven aimed ticks and starts state 6, which spawns an actor in
		// slot + 1, 56 pixels up. Phase 1 strikes (state 2) within 50 pixels, or else walks. Phase
		// 2 moves to state 3 after the animation. Phase 3 waits 152 ticks and moves to the
		// player's x in state 5, and phase 4 does the same after 62 ticks in state 4. Phase 5
		// returns to phase 0 once the counter passes 120.
		Actor player = Settings.actors[0];
		if (player.isHittingTarget(this) && isTargetable(player)) {
			player.takeHit(this, player.posX < posX);
		}
		if (health < 0 && state != 8) {
			setState(8, 1);
		}
		switch (state) {
		case 0:
			if (GameScreen.inCutscene) {
				setState(0, 1);
				return;
			}
			if (isNearPlayer()) {
				// A hit counted by the first call sets the cooldown to 3, so the second call
				// returns false and the phase logic still runs on that tick.
				checkCombat();
				if (!checkCombat()) {
					if (!Settings.aiEnabled) {
						setState(0, 1);
						return;
					}
					switch (subType) {
					case 0:
						if (isAimedAt(200, 200)) {
							counter++;
							if (counter > 6) {
								setState(6, 1);
								counter = 0;
								subType = 1;
							}
							return;
						}
						if (isWithinX(200 << 8) && isWithinY(51200) && isTargetable(player) && !isFacingTarget(player)) {
							setFacing(!flags[0]);
							setState(0, 1);
						}
						return;
					case 1:
						if (animationEnded) {
							if (isAimedAt(50, 200)) {
								counter++;
								if (counter > 6) {
									setState(2, 1);
									counter = 0;
									subType = 2;
									return;
								}
							} else {
								if (isWithinX(25600) && isWithinY(51200) && isTargetable(player) && !isFacingTarget(player)) {
									setFacing(!flags[0]);
									setState(0, 1);
									return;
								}
								subCounter++;
								if (subCounter > 6) {
									setState(1, 1);
									subCounter = 0;
									resetIdle();
									return;
								}
							}
						}
						return;
					case 2:
						if (animationEnded) {
							setState(3, 1);
							subType = 3;
						}
						return;
					case 3:
						if (counter++ > 150) {
							setState(5, 1);
							posX = player.posX;
							counter = 0;
							subType = 4;
						}
						return;
					case 4:
						if (counter++ > 60) {
							setState(4, 1);
							posX = player.posX;
							counter = 0;
							subType = 5;
						}
						return;
					case 5:
						if (counter++ > 120) {
							subType = 0;
						}
						return;
					default:
						break;
					}
					return;
				}
			}
			break;
		case 1:
			if (GameScreen.inCutscene) {
				setState(0, 1);
				return;
			}
			if (isNearPlayer() && !checkCombat()) {
				if (!Settings.aiEnabled) {
					setState(0, 1);
					return;
				}
				if (isAimedAt(50, 200)) {
					setState(0, 1);
					return;
				}
				if (isWithinX(25600) && isWithinY(51200) && isTargetable(player)) {
					if (!isFacingTarget(player)) {
						setFacing(!flags[0]);
						setState(0, 1);
						return;
					}
					break;
				}
				if (!shouldTurn(flags[0]) && !idleExpired() && !isOutOfBounds()) {
					break;
				}
				setFacing(!flags[0]);
				setState(0, 1);
				return;
			}
			break;
		case 2:
			if (animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 3:
			if (animationEnded) {
				setState(0, 1);
				// States 3 and 4 put the actor at fixed heights when they end.
				posY = 93440;
				return;
			}
			break;
		case 4:
			if (animationEnded) {
				setState(0, 1);
				posY = 73472;
				return;
			}
			break;
		case 5:
			if (animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 6:
			if (animationEnded) {
				setState(7, 1);
				spawnAt(slot + 1, 68, 9, posX, posY - 14336);
				return;
			}
			break;
		case 7:
			if (!checkCombat() && animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 8:
			if (animationEnded && checkDeath()) {
				changeType(46, 14);
				return;
			}
			break;
		// State 9 vanishes outside the view, and state 10 when its animation ends.
		case 9:
			if (!isOutOfView(posX >> 8, posY >> 8) && !isOffScreen(posX >> 8, flags[0], posY >> 8)) {
				break;
			}
			flags[3] = false;
			fixed = false;
			return;
		case 10:
			if (animationEnded) {
				flags[3] = false;
				fixed = false;
			}
			break;
		default:
			break;
		}
	}

	private void updateTurret() {
		// Type 67. During GameScreen.bossIntro it only waits, then loads the level's script.
		// Afterwards it stays updated off screen. No health left sends it to state 4 and, on the
		// floor, to state 5, where defeat activates slot + 10 and slot + 11. Phases 0 and 1 start
		// states 6 and 7 after 31 ticks aimed within 240 by 200 pixels. Phase 2 waits 122 ticks
		// while turning, phase 3 moves to state 11 when aimed, and phases 4 and 5 send it out of
		// view in state 13.
		Actor player = Settings.actors[0];
		if (player.isHittingTarget(this) && isTargetable(player)) {
			player.takeHit(this, player.posX < posX);
		}
		if (GameScreen.bossIntro) {
			if (!isOutOfView(player.posX >> 8, player.posY >> 8)
					&& !isOutOfView((posX >> 8) + hitBox[2], posY >> 8)) {
				Camera.setBounds(-1, -1);
				GameScreen.bossIntro = false;
				ScriptEngine.loadScript(Settings.level);
			}
			return;
		}
		if (health <= 0 && state != 4 && state != 5) {
			setState(4, 1);
		}
		alwaysUpdate = 1;
		switch (state) {
		case 0:
			if (GameScreen.inCutscene) {
				setState(0, 1);
				return;
			}
			if (isNearPlayer() && !checkCombat()) {
				if (!Settings.aiEnabled) {
					setState(0, 1);
					return;
				}
				switch (subType) {
				case 0:
				case 1:
					counter++;
					if (counter > 30 && isAimedAt(240, 200)) {
						setState(6, 1);
						subCounter = 0;
						counter = 0;
						subType++;
						return;
					}
					if (!isFacingTarget(player)) {
						if (Rng.nextInt(2) == 0) {
							setState(1, 1);
							setFacing(!flags[0]);
							return;
						}
						if (animationEnded) {
							setFacing(!flags[0]);
							setState(0, 1);
							return;
						}
					}
					return;
				case 2:
					if (counter++ > 120) {
						counter = 0;
						subType++;
					}
					if (!isFacingTarget(player)) {
						if (subCounter++ > 10) {
							setFacing(!flags[0]);
							subCounter = 0;
							setState(0, 1);
						}
						// A random move in phase 2 also needs the last ceiling tile id to be 1.
						if (Rng.nextInt(2) == 0 && upTile == 1) {
							setState(1, 1);
							return;
						}
					}
					return;
				case 3:
					if (isAimedAt(240, 200)) {
						setState(11, 1);
						counter = 0;
						return;
					}
					if (!isFacingTarget(player) && subCounter++ > 10) {
						setFacing(!flags[0]);
						subCounter = 0;
						setState(0, 1);
						return;
					}
					return;
				case 4:
					setState(13, 1);
					fixed = true;
					subType++;
					return;
				case 5:
					setState(13, 1);
					fixed = true;
					counter = 0;
					subType++;
					return;
				case 7:
					subType++;
					return;
				case 8:
					subType = 0;
					fixed = false;
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 1:
		case 2:
			if (!GameScreen.inCutscene && !checkCombat() && animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 3:
			if (GameScreen.inCutscene) {
				return;
			}
			break;
		case 4:
			if (isOnFloor()) {
				setState(5, 1);
				return;
			}
			break;
		case 5:
			if (animationEnded && checkDeath()) {
				changeType(46, 14);
				Camera.resetBounds();
				Settings.actors[slot + 10].flags[3] = true;
				Settings.actors[slot + 11].flags[3] = true;
				return;
			}
			break;
		case 6:
			if (!checkCombat() && animationEnded) {
				setState(7, 1);
				return;
			}
			break;
		case 7:
			if (!checkCombat() && animationEnded) {
				// Each tick in state 7 after the animation runs three chances. Each Rng.chance(5)
				// that succeeds spawns three actors, in states 9, 8 and 10, 20 pixels apart
				// diagonally, in slots i + 1, i + 4 and i + 7 above this one. Once subCounter
				// passes 2, the actor returns to state 0.
				if (subCounter <= 2) {
					for (int i = 0; i < 3; i++) {
						if (Rng.chance(5)) {
							if (!flags[0]) {
								spawnAt(slot + i + 1, 67, 9, posX - 5120, posY - 5120);
								spawnAt(slot + i + 4, 67, 8, posX, posY);
								spawnAt(slot + i + 7, 67, 10, posX + 5120, posY + 5120);
							} else {
								spawnAt(slot + i + 1, 67, 9, posX + 5120, posY - 5120);
								spawnAt(slot + i + 4, 67, 8, posX, posY);
								spawnAt(slot + i + 7, 67, 10, posX - 5120, posY + 5120);
							}
							subCounter++;
						}
					}
					return;
				}
				subCounter = 0;
				setState(0, 1);
				return;
			}
			break;
		case 8:
		case 9:
		case 10:
			if (!isOutOfView(posX >> 8, posY >> 8) && !isOffScreen(posX >> 8, flags[0], posY >> 8)) {
				break;
			}
			flags[3] = false;
			fixed = false;
			return;
		case 11:
			if (GameScreen.inCutscene) {
				return;
			}
			break;
		case 12:
			// && binds tighter than ||, so a floor contact alone also ends state 12.
			if (isTouchingPlayer() && posY > player.posY + ((player.hitBox[1] / 2) << 8) || isOnFloor()) {
				setState(0, 1);
				subType++;
				return;
			}
			break;
		case 13:
			// State 13 runs until this actor is 60 pixels beyond the view edge on its side, then
			// parks it there in state 15. State 15 waits 102 ticks, turns the actor and sends it
			// back in state 14.
			if (flags[0]) {
				if ((posX >> 8) - 60 >= Settings.cameraX + 240) {
					posX = (Settings.cameraX + 240 + 60) << 8;
					setState(15, 1);
					if (subType == 6) {
						subType = 7;
						return;
					}
				}
				break;
			}
			if ((posX >> 8) + 60 <= Settings.cameraX) {
				posX = (Settings.cameraX - 60) << 8;
				setState(15, 1);
				if (subType == 6) {
					subType = 7;
					return;
				}
			}
			break;
		case 14:
			if (isOutOfView(posX >> 8, posY >> 8)) {
				setState(0, 1);
				return;
			}
			break;
		case 15:
			if (counter++ > 100) {
				setFacing(!flags[0]);
				setState(14, 1);
				counter = 0;
			}
			break;
		default:
			break;
		}
	}

	private void updateSoldier() {
		// Type 47. Below 60 percent of maxHealth it shows dialog 16 and becomes type 48 at phase
		// 0; with 50000 health that happens at 30000. Phases 0 to 2 start the chain 1, 8, 9, 10,
		// 11, whose dash update aims. Phase 3 goes through states 4 and 5 and places a type-47
		// copy in state 6 40 pixels ahead in slot + 1.
		Actor player = Settings.actors[0];
		boolean activeHit = player.isHittingTarget(this);
		if (activeHit && isTargetable(player)) {
			player.takeHit(this, player.posX < posX);
		}
		if (GameScreen.bossIntro) {
			if (!isOutOfView(player.posX >> 8, player.posY >> 8)
					&& !isOutOfView((posX >> 8) + hitBox[2], posY >> 8)) {
				Camera.setBounds(-1, -1);
				GameScreen.bossIntro = false;
			}
			return;
		}
		if (checkDeath() && state != 7) {
			setState(7, 1);
		}
		switch (state) {
		case 0:
			if (!GameScreen.inCutscene) {
				alwaysUpdate = 1;
				// below 60% health the boss switches to its second form
				if (health <= maxHealth * 60 / 100) {
					GameScreen.showDialog(16, 0);
					changeType(48, 0);
					subType = 0;
				}
				if (isNearPlayer() && !checkCombat() && Settings.aiEnabled && animationEnded) {
					switch (subType) {
					case 0:
					case 1:
					case 2:
						if (!isFacingTarget(player)) {
							setFacing(!flags[0]);
						}
						setState(1, 1);
						subType++;
						return;
					case 3:
						if (!isFacingTarget(player)) {
							setFacing(!flags[0]);
						}
						setState(4, 1);
						subType = 0;
						break;
					default:
						break;
					}
					return;
				}
			}
			break;
		case 1:
			if (GameScreen.inCutscene) {
				setState(0, 1);
				return;
			}
			if (isNearPlayer() && !checkCombat() && animationEnded) {
				if (!isFacingTarget(player)) {
					setFacing(!flags[0]);
				}
				setState(8, 1);
				return;
			}
			break;
		case 4:
			if (!checkCombat() && animationEnded) {
				setState(5, 1);
				cloneTo(slot + 1, 47, 6);
				if (flags[0]) {
					shiftActor(40, slot + 1);
					return;
				}
				shiftActor(-40, slot + 1);
				return;
			}
			break;
		case 5:
			if (!checkCombat() && animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 6:
			// The state-6 copy vanishes at the isOffScreen limits.
			if (isOffScreen(posX >> 8, flags[0], posY >> 8)) {
				flags[3] = false;
				alerted = false;
				return;
			}
			break;
		case 8:
			if (animationEnded) {
				setState(state + 1, 1);
				return;
			}
			break;
		case 9:
			if (animationEnded) {
				setState(state + 1, 1);
				return;
			}
			break;
		case 10:
			if (isOnFloor()) {
				setState(11, 1);
				return;
			}
			break;
		case 11:
			if (animationEnded) {
				setState(0, 1);
			}
			break;
		default:
			break;
		}
	}

	private void updatePatrol() {
		// Type 48. subType cycles 0 to 7. Phase 0 starts state 20 and creates the type-49 follower
		// eleven slots up. Odd phases run the chain 8 to 11, and phases 2, 4 and 6 place forward
		// copies. Phase 7 starts state 12, which spreads six fixed copies in states 14 to 19;
		// state 13 then removes the follower, and state 3 waits 102 ticks.
		Actor player = Settings.actors[0];
		if (player.isHittingTarget(this) && isTargetable(player)) {
			player.takeHit(this, player.posX < posX);
		}
		if (checkDeath() && state != 7) {
			setState(7, 1);
		}
		switch (state) {
		case 0:
			if (!GameScreen.inCutscene) {
				alwaysUpdate = 1;
				alerted = true;
				if (isNearPlayer() && !checkCombat() && Settings.aiEnabled && animationEnded) {
					switch (subType) {
					case 0:
						if (!isFacingTarget(player)) {
							setFacing(!flags[0]);
						}
						setState(20, 1);
						cloneTo(slot + 11, 49, 0);
						subType++;
						return;
					case 1:
					case 3:
					case 5:
						if (!isFacingTarget(player)) {
							setFacing(!flags[0]);
						}
						setState(8, 1);
						subType++;
						return;
					case 2:
					case 4:
					case 6:
						if (!isFacingTarget(player)) {
							setFacing(!flags[0]);
						}
						setState(4, 1);
						subType++;
						return;
					case 7:
						if (!isFacingTarget(player)) {
							setFacing(!flags[0]);
						}
						setState(12, 1);
						subType = 0;
						break;
					default:
						break;
					}
					return;
				}
			}
			break;
		case 1:
			if (GameScreen.inCutscene) {
				setState(0, 1);
				return;
			}
			if (isNearPlayer() && !checkCombat() && animationEnded) {
				if (!isFacingTarget(player)) {
					setFacing(!flags[0]);
				}
				setState(8, 1);
				return;
			}
			break;
		case 3:
			if (!checkCombat()) {
				if (checkDeath()) {
					setState(7, 1);
					return;
				}
				if (counter++ > 100) {
					counter = 0;
					setState(0, 1);
					return;
				}
			}
			break;
		case 4:
			if (!checkCombat() && animationEnded) {
				setState(5, 1);
				cloneTo(slot + 1, 48, 6);
				if (flags[0]) {
					shiftActor(40, slot + 1);
					return;
				}
				shiftActor(-40, slot + 1);
				return;
			}
			break;
		case 5:
			if (!checkCombat() && animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 6:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			if (isOffScreen(posX >> 8, flags[0], posY >> 8)) {
				flags[3] = false;
				alerted = false;
				fixed = false;
				return;
			}
			break;
		case 7:
			// Defeat resets the camera bounds and clears flags[2], so the type-72 push loop skips
			// this actor.
			if (animationEnded) {
				setState(0, 1);
				Camera.resetBounds();
				// stageStates[4] makes the script run only once, at the first defeat.
				if (GameScreen.stageStates[4] == -1) {
					ScriptEngine.loadScript(9051);
					GameScreen.stageStates[4] = 0;
				}
				flags[3] = false;
				flags[2] = false;
				return;
			}
			break;
		case 8:
			if (animationEnded) {
				setState(state + 1, 1);
				return;
			}
			break;
		case 9:
			if (animationEnded) {
				setState(state + 1, 1);
				return;
			}
			break;
		case 10:
			if (isOnFloor()) {
				setState(11, 1);
				return;
			}
			break;
		case 11:
		case 20:
			if (animationEnded) {
				setState(0, 1);
				return;
			}
			break;
		case 12:
			if (animationEnded) {
				setState(13, 1);
				cloneTo(slot + 1, 48, 14);
				cloneTo(slot + 2, 48, 15);
				cloneTo(slot + 3, 48, 16);
				cloneTo(slot + 4, 48, 17);
				cloneTo(slot + 5, 48, 18);
				cloneTo(slot + 6, 48, 19);
				Settings.actors[slot + 1].fixed = true;
				Settings.actors[slot + 2].fixed = true;
				Settings.actors[slot + 3].fixed = true;
				Settings.actors[slot + 4].fixed = true;
				Settings.actors[slot + 5].fixed = true;
				Settings.actors[slot + 6].fixed = true;
				return;
			}
			break;
		case 13:
			if (animationEnded) {
				Settings.actors[slot + 11].flags[3] = false;
				setState(3, 1);
				return;
			}
			break;
		case 14:
			if (animationEnded) {
				flags[3] = false;
			}
			break;
		default:
			break;
		}
	}

	private boolean isOnFloor() {
		// downTile is refreshed only by a moving moveStep or a direct probe, so an actor that has
		// not moved reads the result of its last move.
		if (downTile >= 3) {
			return true;
		}
		return false;
	}

	private boolean isOnCeiling() {
		if (upTile >= 3) {
			return true;
		}
		return false;
	}

	private void updateDying() {
		// Type 99 in states 0 and 1 deactivates after one animation.
		switch (state) {
		case 0:
		case 1:
			if (animationEnded) {
				flags[3] = false;
			}
			break;
		default:
			break;
		}
	}
}
