/*
 * Streams level sprites in and out of a fixed actor pool and moves the 240x320 camera view.
 * initSprites sizes the shared Game arrays from spriteData, one record of spriteStride values per
 * sprite. Each frame, updateCamera gives an actor to every record near the view, frees far ones
 * and updates the rest, then moves the camera toward a scroll target or the followed actor.
 * drawSprites then paints actors in passes. Positions are fixed point with 8 fractional bits, so
 * posX >> 8 is in pixels.
 */
package main;

import unnamed.Renderer;
import unnamed.Screen;

public final class Camera extends Game {
	/**
	 * Set by setBounds and cleared by resetBounds; while it is true, scrollToSprite keeps actors 0
	 * and 1 at least 12 pixels inside the horizontal bounds.
	 */
	private static boolean boundsSet = false;
	/**
	 * Camera position after the last change, compared each frame to decide cameraMoved.
	 */
	private static int lastX, lastY;
	/**
	 * Clamp range for cameraX, the view's left edge, so the rightmost visible pixel column is maxX
	 * + 240.
	 */
	static int minX, maxX;
	/**
	 * targetX and targetY are the point startScroll asks to centre; updateCamera subtracts half
	 * the view from them.
	 */
	private static int minY, maxY, targetX, targetY;
	/**
	 * Chosen by startScroll: false jumps to the target in one frame, true moves by clampStep
	 * steps.
	 */
	private static boolean smoothScroll;
	
	 /**
	  * Claims the first free pool slot for sprite i and records i as its owner. If every slot is
	  * taken, a stays null and the load call throws.
	  */
	 private static Actor allocSprite(int i) {
		 Actor a = null;
	
		 // Pool slot numbers need not match sprite indices, so slotOwner records which sprite
		 // holds each slot.
		 for (int slot = 0; slot < Game.spriteCount; slot++) {
			 if (Game.slotUsed[slot]) continue;
			 Game.slotOwner[slot] = (short) i;
			 Game.slotUsed[slot] = true;
			 // Clears whatever the slot's previous owner left behind before the record is loaded.
			 Game.spritePool[slot].reset();
			 a = Game.spritePool[slot];
			 break;
		 } 

		 Game.actors[i] = a;
		 Game.actors[i].load(Game.spriteData, Game.spriteBase[i], i);
		 return a;
	 }
	 
	 /**
	  * Scans downward from just below ScriptEngine.baseIndex and returns the highest-index active
	  * sprite, other than the actor itself, that the actor hits; null if there is none.
	  */
	 static Actor findCollidingSprite(Actor actor) {
		 // Only indices below ScriptEngine.baseIndex are searched, and only actors with flags[3]
		 // set count.
		 for (int i = ScriptEngine.baseIndex - 1; i >= 0; i--) {
			 Actor a;
			 if ((a = Game.actors[i]) == null || !a.flags[3] || a == actor || !actor.isHittingTarget(a)) continue;
			 return a;
		 } 

		 return null;
	 }
	 
	 /**
	  * Drops every actor above the six unit slots whose alwaysUpdate is 0, frees all pool slots it
	  * owned without resetting them, then clears the player's flags[3].
	  */
	 static void recycleSprites() {
		 for (int i = 0; i < Game.spriteCount; i++) {
			 if (Game.actors[i] == null || Game.actors[i].equals(Game.actors) || i < 6 || Game.actors[i].alwaysUpdate != 0) continue;
			 Game.actors[i] = null;
			 for (int k = 0; k < Game.spriteCount; k++) if (Game.slotOwner[k] == i) Game.slotUsed[k] = false;
		 } 

		 if (Game.player != null) Game.player.flags[3] = false;
	 }
	 
	 public static void resetSprites() {
		 // The null checks let this run before effects or actors have been created.
		 if (Game.effects != null) for (int i = 0; i < Game.effects.length; i++) Game.effects[i].target = null; 
		 if (Game.actors != null) for (int i = 0; i < Game.spriteCount; i++) if (Game.actors[i] != null && i >= 6 && Game.actors[i].alwaysUpdate == 0) Game.actors[i] = null; 

		 // Every pool slot ends up free and unowned.
		 for (int i = 0; i < Game.spriteCount; i++) {
			 Game.slotOwner[i] = -1;
			 Game.slotUsed[i] = false;
		 } 
	 }
	 
	 @Override
	 public final void setUpLevel() {
		 for (int i = 0; i < Game.effects.length; i++) Game.effects[i].reset();
	
		 Game.player.reset();
	
		 for (int i = 0; i < 6; i++) Game.actors[i].reset();
	
		 // These stay 0 when no marker matches, which makes the placement step below do nothing.
		 int newX = 0, newY = 0, facing = 0;
		 for (int i = 0; i < Game.spriteCount; i++) {
			 Actor a;
			 if ((a = Game.actors[i]) != null) {
				 a.load(Game.spriteData, Game.spriteBase[i], i);
	
				 // Only the marker whose column matches entryMarkerId is used; entryMarkerId
				 // is then set to -1, so at most one marker places the units per call.
				 if (a.type == 94 && Game.entryMarkerId > 0) {
					 // Both fields hold a small number above the low 8 bits; for example minX
					 // 0x0300 gives column 3.
					 int col = a.minX >> 8, dir = a.maxX >> 8;
					 if (Game.entryMarkerId == col) {
						 // 0x100 is one pixel in fixed point; each direction then shifts 0x1200
						 // (18 pixels). Example: posY 0x5000 with dir 1 gives 0x4F00 + 0x1200 =
						 // 0x6100 and facing 1.
						 newX = a.posX; newY = a.posY - 0x100;
						 switch (dir) {
						 case 1:
							 newY += 0x1200; facing = 1;
							 break;
						 case 2:
							 newY -= 0x1200; facing = 0;
							 break;
						 case 3:
							 newX += 0x1200; facing = 3;
							 break;
						 case 4:
							 newX -= 0x1200; facing = 2;
							 break;
						 }
	
						 Game.entryMarkerId = -1;
					 }
				 }
			 }
		 } 
	
		 // Uses the camera position from before scrollToSprite below, so sprites near the old view
		 // are the ones created.
		 for (int i = 0; i < Game.spriteCount; i++) if (Camera.isNearSprite(Game.cameraX, Game.cameraY, i) && Game.actors[i] == null) allocSprite(i);
	
		 // An entry point with x or y equal to 0 is treated as no entry point; only units with
		 // flags[3] set are moved.
		 if (newX != 0 && newY != 0) for (int i = 0; i < 6; i++) if (Game.actors[i] != null && Game.actors[i].flags[3]) { Game.actors[i].posX = newX; Game.actors[i].posY = newY; Game.actors[i].setState(facing, 1); }
	
		 // Instant snap, so the level opens already centred on the target.
		 Camera.scrollToSprite(true, Game.actors[Game.cameraTarget]);
	
		 Game.actors[0].moveStep(true);
	 }
	 
	 /**
	  * spriteCount rounds down, so a partial trailing record is ignored; for example 100 values
	  * with stride 10 give 10 sprites. The method returns 0 in every case.
	  */
	 public static int initSprites(int dataLength) {
		 Game.spriteCount = dataLength / Game.spriteStride;
		 Game.spriteBase = new int[Game.spriteCount];
		 Game.spriteOrigins = new int[Game.spriteCount][];
		 Game.actors = new Actor[Game.spriteCount];
		 Game.spritePool = new Actor[Game.spriteCount];
		 Game.slotOwner = new short[Game.spriteCount];
		 Game.slotUsed = new boolean[Game.spriteCount];
		 for (int i = 0; i < Game.spriteCount; i++) {
			 Game.spritePool[i] = new Actor();
			 Game.slotOwner[i] = -1;
			 Game.slotUsed[i] = false;
		 } 
	
		 int base = 0;
		 for (int i = 0; i < Game.spriteCount; i++) {
			 Game.spriteBase[i] = base;
			 if (i < 6) {
				 // Slots 0 to 5 hold Unit actors from the start.
				 Game.actors[i] = new Unit();
			 } else {
				 // Records with bit 0x10 in value 2 get a permanent actor with alwaysUpdate 1,
				 // which updateCamera, recycleSprites and resetSprites never drop.
				 if ((Game.spriteData[i * Game.spriteStride + 2] & 0x10) != 0) {
					 Game.actors[i] = new Actor();
					 Game.actors[i].alwaysUpdate = 1;
				 }
			 }
			 
			 // initialize the sprite ranges.
			 Game.spriteOrigins[i] = new int[2];
			 // Values 7 and 8 are the x and y that isNearSprite tests against the view.
			 Game.spriteOrigins[i][0] = Game.spriteData[i * Game.spriteStride + 7];
			 Game.spriteOrigins[i][1] = Game.spriteData[i * Game.spriteStride + 8];
	
			 // base therefore equals i * spriteStride, the same offset used for direct indexing
			 // above.
			 base += Game.spriteStride;
		 } 
	
		 return 0;
	 }
	
	 /**
	  * Four passes, each from the highest index down: moving actors, popups and collect effects,
	  * stationary actors, then health bars on top. Actors are drawn only when flags[3] is set and
	  * visible is false.
	  */
	 public final void drawSprites() {
		 if (Screen.halted) return;
	
		 for (int i = Game.spriteCount - 1; i >= 0; i--) {
			 Actor a;
			 // Scripted actors are skipped only while freezeActors is set.
			 if ((a = Game.actors[i]) != null && a.flags[3] && !Camera.isStationary(a) && (!Game.freezeActors || !a.scripted)) {
				 if (!a.visible) a.draw(Game.cameraX, Game.cameraY);
			 }
		 } 
		 for (int i = Game.spriteCount - 1; i >= 0; i--) { 
			Actor a;
			if ((a = Game.actors[i]) != null && a.flags[3] && !Camera.isStationary(a) && a.overlay.collecting && !a.scripted) {
				if (!a.visible) {
					// Popups show for units, always-updated actors and actors whose hit box
					// overlaps the view.
					if (a.slot < 6 || a.alwaysUpdate == 1 || Camera.isOnScreen(a)) {
						a.overlay.drawPopupText();
					
						// While collectState is 0 the effect image is drawn each frame; once
						// collectStep passes 3 it returns to 0 and collecting ends.
						if (a.overlay.collecting && a.overlay.collectState == 0 && GameScreen.effect0 != null) {
							if (a.overlay.collecting) {
								Renderer.resetClip(Game.graphics);
								Game.graphics.drawImage(GameScreen.effect0, 
										a.overlay.collectX - Game.cameraX, a.overlay.collectY - Game.cameraY, 3);		
							}
							a.overlay.collectStep++;
							if (a.overlay.collectStep > 3) {
								a.overlay.collectStep = 0;
								a.overlay.collecting = false;
							}
						}
					}
					
					// Frame advance here happens only for actors in this collecting pass, in state
					// 7, while the screen is not hidden.
					if (Game.state == 7 && !GameScreen.hidden) 
						a.advanceFrame(false);
				}
			}
		 }
		 for (int i = Game.spriteCount - 1; i >= 0; i--) { 
			 Actor a;
			 if ((a = Game.actors[i]) != null && a.flags[3] && Camera.isStationary(a) && !a.scripted) {
				 if (!a.visible) a.draw(Game.cameraX, Game.cameraY);
			 }
		 } 
	
		 for (int i = Game.spriteCount - 1; i >= 0; i--) {
			 Actor a;
			 // Every matching actor draws into the same bar at (40, 270), so the lowest index is
			 // painted last and shows.
			 if ((a = Game.actors[i]) != null && a.flags[3] && ((a.type == 67 && a.state != 8 && a.state != 9 && a.state != 10) || (a.type == 68 && a.state != 9 && a.state != 10) || (a.type == 70 && a.state != 6 && a.state != 7 && a.state != 8 && a.state != 9 && a.state != 10) || (a.type == 69 && a.state != 21 && a.state != 22 && a.state != 23 && a.state != 24 && a.state != 25) || (a.type == 47 && a.state != 6) || (a.type == 48 && a.state != 6 && a.state != 14 && a.state != 15 && a.state != 16 && a.state != 17 && a.state != 19 && a.state != 18))) {
				 Renderer.resetClip(Game.graphics);
				 Game.graphics.setColor(0xFFFFFF);
				 Game.graphics.drawRect(40, 270, 160, 5);
				 // Fill width is health * 159 / maxHealth, so maxHealth must be nonzero; health 50
				 // of 100 gives 79 pixels.
				 Renderer.fillColorRect(Game.graphics, 0xff0000, 41, 271, (a.health * 159) / a.maxHealth, 4);
			 }
		 } 
	
		 // Restores the full 240x320 clip for later drawing.
		 Game.graphics.setClip(0, 0, 240, 320);
		 return;
	 }
	
	 /**
	  * Type 48 counts as stationary in states 6 and 14 to 19, the same states that hide its health
	  * bar.
	  */
	 private static boolean isStationary(Actor a) {
		 return (a.type == 1 && a.state == 5) || (a.type == 3 && (a.state == 0 || a.state == 5)) || (a.type == 46) || (a.type == 63) || (a.type == 64) || (a.type == 71) || (a.type == 76) || (a.type == 77) || (a.type == 78) || ((a.type == 47 || a.type == 48) && (a.state == 6 || a.state == 14 || a.state == 15 || a.state == 16 || a.state == 17 || a.state == 18 || a.state == 19)) || (a.type == 49) || (a.type == 39) || (a.type == 33) || (a.type == 38);
	 }
	
	 /**
	  * Tests whether the view at (x, y) overlaps the sprite's origin widened by 150 pixels each
	  * way. Example: origin x 500 is near for cameraX from 110 to 650.
	  */
	 private static boolean isNearSprite(int x, int y, int sprite) {
		 if (x <= spriteOrigins[sprite][0] + 150 && y <= spriteOrigins[sprite][1] + 150
				 && x + 240 >= spriteOrigins[sprite][0] - 150 &&
				 y + 320 >= spriteOrigins[sprite][1] - 150)
			 return true;
		 else
			 return false;
	 }
	 
	 /**
	  * hitBox holds left, top, right and bottom offsets from the pixel position; edges touching
	  * the view count as overlap.
	  */
	 public static boolean isOnScreen(Actor a) {
		 return ((a.posX >> 8) + a.hitBox[0] <= cameraX + 240 &&
			     (a.posX >> 8) + a.hitBox[2] >= cameraX &&
			     (a.posY >> 8) + a.hitBox[1] <= cameraY + 320 &&
			     (a.posY >> 8) + a.hitBox[3] >= cameraY);
	 }
	
	 /**
	  * Edges count as inside.
	  */
	 public static boolean containsPoint(Actor a, int x, int y) {
		 return (x >= (a.posX >> 8) + a.hitBox[0] &&
			     x <= (a.posX >> 8) + a.hitBox[2] &&
			     y >= (a.posY >> 8) + a.hitBox[1] &&
			     y <= (a.posY >> 8) + a.hitBox[3]);
	 }
	 
	 /**
	  * Same test as isOnScreen with the view widened by half its size: 120 pixels sideways, 160 up
	  * and down.
	  */
	 public static boolean isNearScreen(Actor a) {
		 return ((a.posX >> 8) + a.hitBox[0] <= cameraX + 240 + 120 &&
			     (a.posX >> 8) + a.hitBox[2] >= cameraX - 120 &&
			     (a.posY >> 8) + a.hitBox[1] <= cameraY + 320 + 160 &&
			     (a.posY >> 8) + a.hitBox[3] >= cameraY - 160);
	 }
	 
	 public final void updateCamera(boolean onScreen) {
		 for (int i = Game.spriteCount - 1; i >= 0; i--) {
			 Actor a;
			 // Near records get an actor from the pool if they lack one and are then updated
			 // below.
			 if (Camera.isNearSprite(Game.cameraX, Game.cameraY, i)) {
				 if ((a = Game.actors[i]) == null) a = allocSprite(i);
			 } else {
				 a = Game.actors[i];
				 
				 // A far actor is kept if it is a unit, always-updated, has flags[2] set or is the
				 // player; otherwise only the first pool slot it owns is freed and reset.
				 if (a != null && a.alwaysUpdate == 0) if (i >= 6 && !a.flags[2] && !a.equals(Game.player)) {
					 Game.actors[i] = null;
					 for (int k = 0; k < Game.spriteCount; k++) {
						 if (Game.slotOwner[k] == i)  {
							 Game.slotUsed[k] = false;
							 Game.spritePool[k].reset();
							 break;
						 }
					 }
					 
					 // The freed sprite is not updated this frame.
					 continue;
				 } 
			 } 
			 // Far actors that were kept still update every frame.
			 if (a != null) a.update();
		 } 
	
		 if (Game.scrolling) {
			 int x = 0, y = 0;
			 int newX = targetX - 120, newY = targetY - 160;
			 int dx = newX - Game.cameraX, dy = newY - Game.cameraY;
			 
			 if (!smoothScroll) {
				 Game.cameraX += dx; Game.cameraY += dy;
			 } else {
				 // With velocity 0, clampStep picks a step of 1 to 32 from the distance band.
				 x = clampStep(dx, x); y = clampStep(dy, y);
				
				 Game.cameraX += x; Game.cameraY += y;
				 
				 // Shake: odd counters add scrollStep, even ones subtract it. Example: counter 4,
				 // step 3 gives -3, +3, -3, +3, a net of 0.
				 if (Game.scrollStepsY > 0) { 
					 Game.cameraY += ((Game.scrollStepsY % 2 != 1) ? -Game.scrollStep : Game.scrollStep);
					 Game.scrollStepsY--;
				 }
				 
				 if (Game.scrollStepsX > 0) { 
					Game.cameraX += ((Game.scrollStepsX % 2 != 1) ? -Game.scrollStep : Game.scrollStep);
					Game.scrollStepsX--;
				 }
			}

			 // The vertical clamp uses 0 as its lower limit.
			 if (Game.cameraX < minX) Game.cameraX = minX; if (Game.cameraX > maxX) Game.cameraX = maxX;
			 if (Game.cameraY < 0) Game.cameraY = 0; if (Game.cameraY > maxY) Game.cameraY = maxY;

			 // The early return leaves lastX and lastY unchanged.
			 if (lastX == Game.cameraX && lastY == Game.cameraY) {
				 Game.cameraMoved = false;
				 return;
			 }

			 lastX = Game.cameraX; lastY = Game.cameraY;
			 Game.cameraMoved = true;
		 } else {
			 // Without a scroll target the camera eases toward the actor at cameraTarget.
			 scrollToSprite(false, Game.actors[Game.cameraTarget]);
		 }
	 }
	 
	 /**
	  * On-screen pickup actors with flags[2] and flags[3] set spawn an effect, start the collect
	  * animation and are consumed by type. The method returns false on every path.
	  */
	 public static boolean updateEffects() {
		 for (int i = Game.spriteCount - 1; i >= 0; i--) {
			 Actor a;
			 if ((a = Game.actors[i]) != null && i >= 6) {
				 if (a.flags[2] && a.flags[3] && Camera.isOnScreen(a) && Camera.isPickup(a)) {
					 a.spawnNearby(2, 63);
					 a.overlay.startCollect(a.posX >> 8, (a.posY >> 8) + a.hitBox[1] / 2, 0);
					 switch (a.type) {
					 case 52:
						 a.setState(8, 1);
						 GameScreen.gridMenu.spawnParticle(a.posX >> 8, (a.posY >> 8) + a.hitBox[1], a.health + 10);
						 a.health = -1;
						 break;
					 case 53:
						 a.setState(0, 1);
						 GameScreen.gridMenu.spawnParticle(a.posX >> 8, (a.posY >> 8) + a.hitBox[1], a.health + 10);
						 a.health = -1;
						 break;
					 case 55:
						 a.setState(3, 1);
						 GameScreen.gridMenu.spawnParticle(a.posX >> 8, (a.posY >> 8) + a.hitBox[1], a.health + 10);
						 a.health = -1;
						 break;
					 case 45:
					 case 54:
					 case 66:
						 a.setState(4, 1);
						 GameScreen.gridMenu.spawnParticle(a.posX >> 8, (a.posY >> 8) + a.hitBox[1], a.health + 10);
						 a.health = -1;
						 break;
					 case 67:
					 case 68:
					 case 69:
					 case 70:
					 case 47:
					 case 48:
					 case 50:
						 // These types lose a fifth of their health, or 10 when a fifth rounds to
						 // 0. Example: health 42 loses 8; health 4 loses 10 and ends at -6.
						 GameScreen.gridMenu.spawnParticle(a.posX >> 8, (a.posY >> 8) + a.hitBox[1], ((a.health / 5) > 0) ? a.health / 5 : 10);
						 a.health -= ((a.health / 5) > 0) ? a.health / 5 : 10;
						 break;
					 }
				 }
			 }
		 }
		 
		 return false;
	 }
	
	 // tells if any active sprite past the player slots is a pickup.
	 public static boolean hasNearbyTrigger() {
		 // 101 is the state scrollToSprite queues when transitionPhase reaches 2.
		 if (Game.nextState == 101) return false;
		 for (int i = Game.spriteCount - 1; i >= 0; i--) {
			 Actor a;
			 if ((a = Game.actors[i]) != null && i >= 6) {
				 if (!a.flags[3]) continue;
				 if (Camera.isPickup(a)) return true;
			 }
		 }
		 return false;
	}
	 
	private static boolean isPickup(Actor a) {
		return (a.type == 45 || a.type == 52 || a.type == 53 || a.type == 54 ||
				a.type == 55 || a.type == 66 || a.type == 47 || a.type == 50 ||
				a.type == 48 || a.type == 67 || a.type == 68 || a.type == 69 || a.type == 70);
	}
	 
	/**
	 * Wakes inactive non-unit actors of variant 1 whose hit box overlaps the view, setting
	 * flags[3] and state 0.
	 */
	public static void activateSprites(int x, int y, int width, int height, boolean flag) {
		for (int i = Game.spriteCount - 1; i >= 0; i--) {
			 Actor a;
			 if ((a = Game.actors[i]) != null && i >= 6 && !a.flags[3] && isOnScreen(a)) {
				 if (a.variant != 1) continue;
				 a.flags[3] = true;
				 a.setState(0, 1);
			 }
		}
	}
	
	/**
	 * Turns a remaining distance into one frame's step. If the velocity has the distance's sign,
	 * it is taken off, the rest is banded to a power of two, and it is added back. Example: delta
	 * 50, velocity 10 gives 40, then 8, then 18. When |delta| is not above |velocity|, delta is
	 * returned as is, so the camera lands exactly.
	 */
	private static int clampStep(int delta, int velocity) {
		 if (Math.abs(delta) > Math.abs(velocity)) {
			 if (velocity != 0 && delta / velocity > 0) {
				 delta -= velocity;
			 }

			 if (delta > 0) {
				 if (delta < 8) delta = 1;
				 else if (delta < 16) delta = 2;
				 else if (delta < 32) delta = 4;
				 else if (delta < 64) delta = 8;
				 else if (delta < 128) delta = 16;
				 else delta = 32;

				 if (velocity > 0) delta += velocity;
			 } else {
				 if (delta > -8) delta = -1;
				 else if (delta > -16) delta = -2;
				 else if (delta > -32) delta = -4;
				 else if (delta > -64) delta = -8;
				 else if (delta > -128) delta = -16;
				 else delta = -32;

				 if (velocity < 0) delta += velocity;
			 }
		}
		
		return delta;
	}
	 
	/**
	 * Each count adds two frames per axis, one each way, so a full run cancels out, clamping
	 * aside.
	 */
	static void addScrollOffset(int count, int step) {
		 // Keeping only the parity of the old counters keeps the shake's current sign, so the new
		 // run continues the alternation. The count is added to both counters.
		 scrollStepsX %= 2; scrollStepsY %= 2;
		 scrollStepsX += (count << 1); scrollStepsY += (count << 1);
		 scrollStep = step;
	}
	
	/**
	 * Enters a cutscene and follows spriteIndex; returns true only on a later call with the same
	 * index once the camera stopped moving.
	 */
	static boolean selectTarget(int spriteIndex) {
		scrolling = false;
		GameScreen.inCutscene = true;
		if (cameraTarget != spriteIndex) 
				cameraTarget = spriteIndex;
			else {
				if (!cameraMoved) return true;
			}
		
		return false;
	}
	
	/**
	 * Returns the follow to actor 0 and ends the cutscene once the camera has settled there,
	 * returning true.
	 */
	static boolean resetTarget() {
		if (cameraTarget != 0) 
				cameraTarget = 0;
			else {
				if (!cameraMoved) {
					GameScreen.inCutscene = false;
					return true;
				}
			}
		
		return false;
	}
	
	/**
	 * (-1, -1) locks X at the current view. Otherwise newMax is the right edge, so 240 is
	 * subtracted and the result capped by map width. Example: map 800 wide and newMax 400 give
	 * maxX 160.
	 */
	public static void setBounds(int newMin, int newMax) {
		if (newMin == -1 && newMax == -1) {
			minX = cameraX;
			maxX = cameraX;
			} else {
			minX = newMin; if (newMin < 0) minX = 0;
			maxX = newMax - 240; if (maxX > (Screen.mapCols * Screen.tileSize) - 240)
				maxX = (Screen.mapCols * Screen.tileSize) - 240;
		}
		boundsSet = true;
	}
	
	 public static void resetBounds() {
		minX = 0; maxX = (Screen.mapCols * Screen.tileSize) - 240;
		minY = 0; maxY = (Screen.mapRows * Screen.tileSize) - 320;
		boundsSet = false;
	}
	 
	 /**
	  * A call while a scroll runs is ignored, so stopScroll must come first to change the target.
	  */
	 static void startScroll(int targetX, int targetY, boolean smooth) {
		 if (!scrolling) {
			 scrolling = true;
			 cameraMoved = true;
			 Camera.targetX = targetX;
			 Camera.targetY = targetY;
			 smoothScroll = smooth;
		 }
	 }
	 
	 static void stopScroll() {
		 if (scrolling) {
			 scrolling = false;
			 cameraMoved = true; 
		 }
	 }
	 
	 /**
	  * Units shift the target by speed and jumpSpeed; bossTrigger puts the Y of the actor at
	  * baseIndex + 3 at the view's bottom. Smooth steps use the actor's velocity in pixels, so the
	  * camera keeps pace.
	  */
	 static void scrollToSprite(boolean instant, Actor actor) {
		 int x = 0, y = 0;
		 int dx, dy;
	
		 if (GameScreen.bossTrigger) {
			 int newX = (actor.posX >> 8) - 120;
			 int newY = (actors[ScriptEngine.baseIndex + 3].posY >> 8) - 320;
			 dx = newX + (actor.speed - cameraX);
			 dy = newY - cameraY;
		 } else { 
			 int newX = (actor.posX >> 8) - 120;
			 int newY = (actor.posY >> 8) - 160;
			 
			 if (actor.slot < 6) {
				 dx = newX + (actor.speed - cameraX);
				 dy = newY + (actor.jumpSpeed - cameraY);
			 } else {
				 dx = newX - cameraX;
				 dy = newY - cameraY;
			}
		 }
		 
		 if (instant) {
			 cameraX += dx; cameraY += dy;
		 } else {
			 x = clampStep(dx, actor.velX >> 8); y = clampStep(dy, actor.velY >> 8);
			
			 cameraX += x; cameraY += y;
			 
			 if (scrollStepsY > 0) { 
				 cameraY += ((scrollStepsY % 2 != 1) ? -scrollStep : scrollStep);
				 scrollStepsY--;
			 }
			 if (scrollStepsX > 0) { 
				 cameraX += ((scrollStepsX % 2 != 1) ? -scrollStep : scrollStep);
				 scrollStepsX--;
			}
		}
		
		 if (cameraX < minX) cameraX = minX; if (cameraX > maxX) cameraX = maxX;
		 if (cameraY < 0) cameraY = 0; if (cameraY > maxY) cameraY = maxY;
		 
		 if (boundsSet) for (int i = 0; i < 2; i++) {
			 if (Game.actors[i] != null) { 
			 	// Clamping rewrites posX from whole pixels, so its fractional part is dropped.
			 	if (Game.actors[i].posX >> 8 < minX + 12) Game.actors[i].posX = (minX + 12) << 8;
			 	else if (Game.actors[i].posX >> 8 >= (maxX + 240) - 12) Game.actors[i].posX = ((maxX + 240) - 12) << 8;
			 }
		 }
		 
	 	 if (lastX == cameraX && lastY == cameraY) {
			 cameraMoved = false; 
		 } 
		 else {
			 lastX = cameraX; lastY = cameraY; 
			 cameraMoved = true;
		 }
	
		 // Phase 2 queues state 101 and halts the screen, which also makes drawSprites return at
		 // once.
		 if (Game.transitionPhase == 2) {
			Game.nextState = 101;
			stateTimer = 0;
			Screen.halted = true;
			Game.transitionPhase = 0;
			Game.state = 2;
		}
	}
}
