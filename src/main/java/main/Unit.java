/*
 * Runs one game actor as a per-frame state machine, chosen first by type and then by state. load
 * fills the actor from a row of level shorts. update runs each frame: it moves the actor with last
 * frame's velocity through moveStep, then either polls a script command or applies global checks
 * and the type's state logic. Type 0 reads input for ground movement, jumps, falls, wall clinging
 * and a death and respawn sequence, and types 1 to 3 run skills and attacks that hand control back
 * to type 0 through changeType. Much state is shared statically through GameScreen flags such as
 * hudState, markerTouched, turnPending and comboActive, and through fixed Game.actors slots (3, 4,
 * 5, 21, 22) and the bladeIds and fanIds pools.
 */
package main;

import unnamed.Rng;
import unnamed.Screen;

/**
 * Adds private per-sequence movement flags to Actor; every other field it reads (state, flags,
 * velocities, hitBox, tile contacts, counters) is inherited.
 */
public final class Unit extends Actor {

    /**
     * Gate for pushForward. Steering and jump starts set it; resetMoveState clears it, and so does
     * an up press in state 27, so that pushForward then adds no horizontal push.
     */
    private boolean movingForward = false;
    /**
     * Signed pixel amount of the last pushForward call: -step when flags[0] is false, +step when
     * it is true. resetMoveState sets it back to 0.
     */
    private int pushStep = 0;
    /**
     * One-shot request set by queueJumpPress. States 13, 15, 25 and 27 consume it and clear it in
     * the frame they act on it.
     */
    private boolean jumpPending = false;
    /**
     * Stays true from the first queued press until resetMoveState or the landing in state 17
     * clears it.
     */
    private boolean jumpLatched = false;
    /**
     * Set on every frame that state 27 reaches its fall-through. State 15 copies it into
     * movingForward when up is pressed while a jump is pending.
     */
    private boolean jumpedForward = false;
    /**
     * Set when fire is held during the combo window (comboActive). It is read and cleared when the
     * current combo hit's animation ends.
     */
    private boolean queuedAttack = false;

    // flags: 0x01 = 向き (ON = 左), 0x02, 0x04, 0x08 = 有効
    public final void load(final short[] data, final int offset, final int slotIndex) {
        // Each actor gets its own LevelData, whose activeIndex starts at -1 until update writes
        // the type into it. copyToSlot later hands this same object to other slots.
        this.overlay = new LevelData();
        this.overlay.activeIndex = -1;

        this.slot = slotIndex;

        // The row holds eleven shorts from offset: type, state, flag bits, variant, subType, two
        // timers, then x, y, minX and maxX in pixels.
        final int type = data[offset + 0];
        this.type = type;
        // animation is looked up by type, so type must be a valid index into Game.animations.
        this.animation = Game.animations[type];

        this.state = data[offset + 1];

        final short flagBits = data[offset + 2];
        this.flags[0] = (flagBits & 0x01) != 0;
        this.flags[1] = (flagBits & 0x02) != 0;
        this.flags[2] = (flagBits & 0x04) != 0;
        this.flags[3] = (flagBits & 0x08) != 0;

        // The speed sign follows flags[0]. For a baseSpeed of 3, a set bit 0x01 gives -3 and a
        // clear one gives 3.
        this.speed = this.flags[0] ? -this.baseSpeed : this.baseSpeed;

        this.variant = data[offset + 3];
        this.subType = data[offset + 4];
        this.timers[0] = data[offset + 5];
        this.timers[1] = data[offset + 6];
        // Positions are kept in 8.8 fixed point: a pixel x of 40 becomes 40 << 8 = 10240, and >> 8
        // gives the pixel back.
        this.posX = data[offset + 7] << 8;
        this.posY = data[offset + 8] << 8;
        this.minX = data[offset + 9] << 8;
        this.maxX = data[offset + 10] << 8;

        this.setState(this.state, 1);

        this.jumpSpeed = -104;

        // No script command is attached, so update's script branch returns early while trigger is
        // negative.
        this.trigger = -1;

        // On level 100 the slot-0 actor starts inactive, so update returns at the flags[3] check
        // until something sets that flag again.
        if (Game.level == 100 && this.slot == 0) {
            this.flags[3] = false;
        }
    }

    /**
     * Returns true when the frame was processed. It returns false when the actor is hidden,
     * inactive, has no frame, actors are frozen, or Game.state is not 7. The order is fixed: move
     * with last frame's velocity, add acceleration, then service a script command or run the
     * global checks and per-type logic.
     */
    public final boolean update() {

        if (GameScreen.hidden) {
            return false;
        }

        if (!this.flags[3]) {
            return false;
        }

        if (this.frameIndex == -1) {
            return false;
        }

        // 停止しているかチェック
        if (Game.freezeActors) {
            return false;
        }

        // アクティヴにする
        this.overlay.activeIndex = this.type;

        // cooldown counts down by one per frame and stops at 0. Type 1 state 9 sets it to 50.
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Movement uses the velocity from the previous frame. The acceleration added just below
        // only shows up in the next moveStep.
        this.moveStep(false);

        this.velX += this.accelX;
        this.velY += this.accelY;
        // Falling speed is capped at 4096, which is 16 pixels per frame in 8.8 fixed point.
        if (this.velY > 4096) {
            this.velY = 4096;
        }

        // While a script runs, no input is read. Only a landing from state 17 is finished, and
        // then the attached script command is polled.
        if (Game.scriptRunning) {
            this.updateTrailEffect();

            switch (this.type) {
            case 0:
                switch (this.state) {
                // A landing that began before the script started is completed here, because the
                // normal state switch further down does not run in script mode.
                case 17:
                    if (this.isOnGround() == true) {
                        this.subType = 0;
                        this.updateTrailEffect();
                        this.setState(0, 1);
                        this.resetMoveState();

                        GameScreen.hudState = 0;
                        GameScreen.setKeyHints(-1, -1);
                    }
                    break;
                }
                break;
            }

            // Actors without a script command stop here and still count as processed.
            if (this.trigger < 0) {
                return true;
            }

            // Command 6 waits for animations. When column 3 is positive, column 4 is decremented
            // on each frame with animationEnded and the command completes at zero (a start value
            // of 2 needs two such frames); otherwise the first finished animation completes it.
            // Completion writes 99 into column 7 and detaches the trigger.
            if (Game.script[this.trigger][0] == 6) {

                if (this.animationEnded) {
                    if (Game.script[this.trigger][3] > 0) {
                        Game.script[this.trigger][4]--;
                        if (Game.script[this.trigger][4] == 0) {
                            Game.script[this.trigger][7] = 99;
                            this.trigger = -1;
                        }
                    } else {
                        Game.script[this.trigger][7] = 99;
                        this.trigger = -1;
                    }
                }
            } else
            if (Game.script[this.trigger][0] == 7) {
                if ((this.posX >= (this.targetX << 8) - Math.abs(this.velX))
                        && (this.posX <= (this.targetX << 8) + Math.abs(this.velX))) {
                    this.setState(0, 1);
                    Game.script[this.trigger][7] = 99;
                    this.trigger = -1;
                }
            } else
            if (Game.script[this.trigger][0] == 8) {
                if ((this.posY >= (this.targetY << 8) - Math.abs(this.velY))
                        && (this.posY <= (this.targetY << 8) + Math.abs(this.velY))) {
                    this.setState(0, 1);
                    Game.script[this.trigger][7] = 99;
                    this.trigger = -1;
                }
            }

            return true;
        }

        if (Game.timerRunning) {
            // The post-increment compares the old value, so the timer stops on the call where the
            // counter was already at 301, and the counter restarts at 0.
            if (GameScreen.idleCounter++ > 300) {
                GameScreen.idleCounter = 0;
                Game.timerRunning = false;
            }
        }

        // Probes the tile row 16 pixels below posY. If Screen.hasFloor reports no floor there, the
        // actor switches to type 0 state 10 and gameOver is set, which skips this test on later
        // frames until gameOver is cleared again.
        if (!GameScreen.gameOver && !Screen.hasFloor(((this.posY >> 8) + 16) / Screen.tileHeight)) {
            this.changeType(0, 10);
            GameScreen.gameOver = true;
        }

        // While bossFlag is set and steps remain, each frame where Rng.chance(60) is true takes
        // 10% of current HP and uses up one bossStep. At 250 HP the hit is 250 * 10 / 100 = 25;
        // below 10 HP integer division makes it 0.
        if (GameScreen.bossFlag && GameScreen.bossStep > 0) {
            if (Rng.chance(60) == true) {
                this.health = GameData.getHp(0);
                GameData.damageHp(0, ((this.health * 10 / 100)));
                GameScreen.gridMenu.spawnParticle(this.posX >> 8, (this.posY >> 8) + this.hitBox[1], (this.health * 10 / 100));

                GameScreen.bossStep--;
            }
            if (GameScreen.bossStep <= 0) {
                GameScreen.bossStep = 0;
            }
        }

        // Everything above runs in any game state. The input-driven logic below runs only when
        // Game.state is 7, and otherwise the method returns false.
        if (Game.state != 7) {
            return false;
        }

        // A break inside the early checks of a type case leaves the whole type switch. So once an
        // early check acts, the per-state switch is skipped for that frame.
        switch (this.type) {
        case 0:
            if (GameScreen.comboActive == true) {
                GameScreen.comboActive = false;
            }

            GameScreen.checkStageEvents();

            // markerTouched and exitFlag are cleared whenever no actor carries trigger 2 or 3
            // respectively.
            if (Actor.findActorWithTrigger(2) == -1) {
                GameScreen.markerTouched = false;
            }
            if (Actor.findActorWithTrigger(3) == -1) {
                GameScreen.exitFlag = false;
            }

            // During a cutscene only the clears above run: there is no death handling and no
            // input.
            if (GameScreen.inCutscene == true) {
                break;
            }

            // Zero HP starts the death sequence at state 10. States 10 and 11 are excluded so that
            // the sequence is not restarted on every frame.
            if (GameData.getHp(0) <= 0) {
                if (this.state != 10 && this.state != 11) {
                    // Game over!
                    this.setState(10, 1);
                }
            }

            // Key 0 fires type 2 state 15 from the listed ground and jump states, or state 16 from
            // the wall states 19 to 23, and calls spendMp for 5. The MP check passes with
            // rewardUnlocked even below 5 MP; if it fails, nothing happens and the frame
            // continues.
            if (GameScreen.isKey0Pressed(true) == true) {
                if (this.state == 0
                        || this.state == 1
                        || this.state == 2
                        || this.state == 13
                        || this.state == 14
                        || this.state == 15
                        || this.state == 16
                        || this.state == 25
                        || this.state == 26
                        || this.state == 27
                        || this.state == 28) {
                    if (GameData.getMp(0) >= 5 || PurchaseScreen.rewardUnlocked == true) {
                        this.changeType(2, 15);
                        GameData.spendMp(0, 5);
                        break;
                    }
                } else
                if (this.state == 19
                        || this.state == 20
                        || this.state == 21
                        || this.state == 22
                        || this.state == 23) {
                    if (GameData.getMp(0) >= 5 || PurchaseScreen.rewardUnlocked == true) {
                        this.changeType(2, 16);
                        GameData.spendMp(0, 5);
                        break;
                    }
                }
            }

            // While markerTouched is set, the actor is moved one pixel (256 units) down before the
            // ground probe, and starting a combo is the only action checked here.
            if (GameScreen.markerTouched == true) {
                this.posY += 1 << 8;

                this.fallIfUnsupported();
                if (this.tryStartCombo() == true) {
                    break;
                }
            } else {
                // The star key needs a full MP bar (or rewardUnlocked) in states 0 to 2. It locks
                // input, switches to type 3 state 2, clones into slot 21 and drains all MP. Type 3
                // state 4 later hands off to type 0 state 31, which unlocks input once slot 22
                // goes inactive.
                if (GameScreen.isStarPressed(true) && (this.state == 0
                        || this.state == 1
                        || this.state == 2)) {
                    if (GameData.getMp(0) >= GameData.maxMp(0) || PurchaseScreen.rewardUnlocked == true) {
                        GameScreen.inputLocked = true;
                        this.changeType(3, 2);
                        this.cloneTo(21, 3, 5);
                        GameData.spendMp(0, GameData.maxMp(0));
                        break;
                    }
                }

                if (GameScreen.isKey7Pressed(true) && this.canUseGroundSkill() == true) {
                    this.changeType(1, 8);
                    break;
                }

                // Fire while in state 2 starts type 1 state 10 instead of the normal combo, which
                // tryStartCombo handles in state 0.
                if (GameScreen.isFirePressed(true) && this.state == 2) {
                    this.changeType(1, 10);
                    break;
                }

                // Leaving states 7 and 8 by up, down or a jump key moves the actor 32 pixels (8192
                // = 32 << 8) up or down before the new state is set.
                if (this.state == 7 || this.state == 8) {
                    if (GameScreen.isFirePressed(true) == true) {
                        this.changeType(2, 0);
                        break;
                    }
                    if (GameScreen.isUpPressed(true) == true) {
                        this.posY -= 8192;
                        this.setState(16, 1);
                        break;
                    }
                    if (GameScreen.isDownPressed(true) == true) {
                        this.posY += 8192;
                        this.setState(15, 1);
                        break;
                    }
                    if (GameScreen.isKey3Pressed(true) || GameScreen.isKey1Pressed(true)) {
                        this.posY -= 8192;
                        this.setState(28, 1);
                        this.steerFromInput();
                        break;
                    }
                }
            }

            switch (this.state) {
            case 0:
                // A blocked head switches to state 4, but the checks below still run this frame
                // and may set a different state.
                if (this.isHeadBlocked()) {
                    this.setState(4, 1);
                }
                if (this.tryStartCombo() == true) {
                    break;
                }

                // With markerTouched, states 33 to 35 replace the usual moves, and each returns to
                // state 0 when its animation ends. Both horizontal directions call
                // setSpeedAndFacing with the same arguments.
                if (GameScreen.markerTouched == true) {
                    if (GameScreen.isUpPressed(true)) {
                        this.setState(34, 1);
                    } else
                    if (GameScreen.isKey3Pressed(true)) {
                        this.movingForward = true;
                        this.setFacing(true);
                        this.setState(35, 1);
                    } else
                    if (GameScreen.isKey1Pressed(true)) {
                        this.movingForward = true;
                        this.setFacing(false);
                        this.setState(35, 1);
                    } else
                    if (GameScreen.isRightPressed(false)) {
                        this.movingForward = true;
                        this.setSpeedAndFacing(33, this.baseSpeed);
                    } else
                    if (GameScreen.isLeftPressed(false)) {
                        this.movingForward = true;
                        this.setSpeedAndFacing(33, this.baseSpeed);
                    }
                    break;
                }

                if (GameScreen.isKey9Pressed(true) == true) {
                    this.changeType(1, 0);
                    break;
                }

                if (GameScreen.isUpPressed(true)) {
                    this.setState(12, 1);
                    break;
                }

                if (GameScreen.isKey3Pressed(true)) {
                    this.movingForward = true;
                    this.setFacing(true);
                    this.setState(27, 1);
                    break;
                }

                if (GameScreen.isKey1Pressed(true)) {
                    this.movingForward = true;
                    this.setFacing(false);
                    this.setState(27, 1);
                    break;
                }

                if (GameScreen.isDownPressed(true)) {
                    this.setState(3, 1);
                    break;
                }

                // When checkDoubleTap leaves doubleTap set, state 2 is chosen instead of state 1,
                // and doubleTap is then cleared so the next press is judged afresh. lastDirection
                // records 1 for right and 0 for left.
                if (GameScreen.isRightPressed(false)) {
                    GameScreen.checkDoubleTap();

                    GameScreen.lastDirection = 1;
                    this.movingForward = true;
                    if (!GameScreen.doubleTap) {
                        this.setSpeedAndFacing(1, this.baseSpeed);
                    } else {
                        this.setSpeedAndFacing(2, this.baseSpeed);

                        GameScreen.doubleTap = false;
                    }
                    break;
                }

                if (GameScreen.isLeftPressed(false)) {
                    GameScreen.checkDoubleTap();

                    GameScreen.lastDirection = 0;
                    this.movingForward = true;
                    if (!GameScreen.doubleTap) {
                        this.setSpeedAndFacing(1, this.baseSpeed);
                    } else {
                        this.setSpeedAndFacing(2, this.baseSpeed);

                        GameScreen.doubleTap = false;
                    }
                    break;
                }

                // Reached only when no input acted above; it checks that ground is still under the
                // actor.
                this.fallIfUnsupported();
                break;
            case 1:
                this.updateWalking();
                this.updateTrailEffect();
                break;
            case 2:
                this.updateWalking();
                this.updateTrailEffect();
                break;
            case 3:
                this.advanceOnAnimationEnd(4);
                break;
            case 4:
                // The checks in state 4 are not exclusive. They run in order, so a later state
                // change follows an earlier one in the same frame: up together with left ends in
                // state 5.
                if (GameScreen.markerTouched == false) {
                    this.steerFromInput();
                    if (GameScreen.isUpPressed(true) && !this.isHeadBlocked()) {
                        this.setState(0, 1);
                    }
                    // Dropping down 32 pixels into the fall state requires Actor.isAnyCarrying to
                    // be true.
                    if (GameScreen.isDownPressed(true) && Actor.isAnyCarrying() == true) {
                        this.posY += 8192;
                        this.setState(15, 1);
                    }
                    if (GameScreen.isFirePressed(true) && !this.isHeadBlocked()) {
                        this.changeType(2, 4);
                    }
                    if (GameScreen.isLeftPressed(true) || GameScreen.isRightPressed(true)) {
                        this.setState(5, 1);
                    }
                    this.fallIfUnsupported();
                }
                break;
            case 5:
                this.updateTrailEffect();
                this.advanceOnAnimationEnd(4);
                this.fallIfUnsupported();
                break;
            case 6:
                this.updateTrailEffect();
                this.advanceOnAnimationEnd(18);
                break;
            case 7:
                this.fallIfUnsupported();

                if (GameScreen.isRightPressed(false)) {
                    this.movingForward = true;
                    this.setSpeedAndFacing(8, this.baseSpeed);
                } else
                if (GameScreen.isLeftPressed(false)) {
                    this.movingForward = true;
                    this.setSpeedAndFacing(8, this.baseSpeed);
                }
                break;
            case 8:
                this.fallIfUnsupported();

                // state is tested again because fallIfUnsupported may already have switched the
                // actor to type 0 state 15.
                if (this.state == 8
                        && !GameScreen.isLeftPressed(false) && !GameScreen.isRightPressed(false)) {
                    this.setState(7, 1);
                    this.resetMoveState();
                }
                break;
            case 9:
                // When the animation ends, a grounded actor with nothing carrying returns to state
                // 0 if HP remains and there is no game over, and otherwise enters state 10.
                // Otherwise it goes to state 15.
                if (this.animationEnded) {
                    if (Actor.isAnyCarrying() == false && this.isOnGround()) {
                        if (GameData.getHp(0) > 0 && !GameScreen.gameOver) {
                            this.setState(0, 1);

                            GameScreen.doubleTap = false;
                        } else {
                            this.setState(10, 1);
                        }
                    } else {
                        this.setState(15, 1);
                    }
                }
                break;
            case 10:
                if (this.animationEnded) {
                    this.setState(11, 1);
                }
                break;
            case 11:
                if (this.animationEnded) {
                    GameScreen.setKeyHints(-1, -1);
                    {
                        // At the end of state 11 the actor loses 5% of max HP: a max of 200 gives
                        // 200 * 5 / 100 = 10, and a max below 20 gives 0.
                        int amount = (GameData.maxHp(0)) * 5 / 100;
                        GameData.damageHp(0, amount);
                        GameScreen.gridMenu.spawnParticle(this.posX >> 8, (this.posY >> 8) + this.hitBox[1], amount);
                    }

                    // At zero HP, gameOver is set. With soundEnabled, the purchase flow begins and
                    // nothing else runs this frame.
                    if (GameData.getHp(0) <= 0) {
                        GameScreen.gameOver = true;
                        if (PurchaseScreen.soundEnabled == true) {
                            PurchaseScreen.beginPurchase(1);
                            break;
                        }
                    }

                    // With HP left, the actor respawns at savedX and savedY. Levels 404 to 406
                    // start it in state 19 facing true and level 407 facing false; then the camera
                    // jumps to the camera target actor and gameOver is cleared.
                    if (GameData.getHp(0) > 0) {
                        this.setState(0, 1);

                        this.posX = this.savedX;
                        this.posY = this.savedY;

                        if (Game.level == 404 || Game.level == 405 || Game.level == 406) {
                            this.setFacing(true);
                            this.setState(19, 1);
                        } else
                        if (Game.level == 407) {
                            this.setFacing(false);
                            this.setState(19, 1);
                        }

                        Camera.scrollToSprite(true, Game.actors[Game.cameraTarget]);

                        GameScreen.gameOver = false;
                    }
                }
                break;
            case 12:
                this.updateTrailEffect();
                this.advanceOnAnimationEnd(13);
                break;
            // Unless it clings or attacks, the actor is pushed 10 pixels a frame in its facing
            // direction. A queued jump press moves it to state 16 and sets hudState 1; otherwise
            // the animation's end leads to state 15.
            case 13:
                this.readAirInput();
                if (!this.tryClingToWall() && !this.tryJumpAttack()) {
                    this.pushForward(10);
                    if (this.jumpPending == true) {
                        this.setState(16, 1);
                        GameScreen.hudState = 1;
                        this.jumpPending = false;
                        break;
                    }
                    this.advanceOnAnimationEnd(15);
                }
                break;
            // In state 15, fire picks type 2 state 2 when hudState is 0, or type 2 state 3 after
            // one or two air actions. Both set hudState 3, and at 3 none of the air attack checks
            // pass.
            case 15:
                this.readAirInput();
                if (!this.tryClingToWall()) {
                    if (GameScreen.isFirePressed(true) == true) {
                        if (GameScreen.hudState == 0) {
                            this.changeType(2, 2);
                            GameScreen.hudState = 3;
                            break;
                        }
                        if (GameScreen.hudState == 2 || GameScreen.hudState == 1) {
                            this.changeType(2, 3);
                            GameScreen.hudState = 3;
                            break;
                        }
                    }
                    this.pushForward(10);
                    // jumpPending is cleared even when the animation has not ended, and
                    // jumpLatched stays set, so a missed press is not retried before landing.
                    if (this.jumpPending == true) {
                        if (GameScreen.isUpPressed(true) == true) {
                            this.movingForward = this.jumpedForward;
                        }
                        this.advanceOnAnimationEnd(16);
                        this.jumpPending = false;
                    }
                    // Landing resets the move flags and hudState to 0, clears the key hints and
                    // enters state 17.
                    if (this.isOnGround() == true) {
                        this.subType = 0;
                        this.updateTrailEffect();
                        this.setState(17, 1);
                        this.resetMoveState();
                        GameScreen.hudState = 0;
                        GameScreen.setKeyHints(-1, -1);
                    }
                }
                break;
            case 16:
                this.steerFromInput();
                if (!this.tryClingToWall() && !this.tryDoubleJumpAttack()) {
                    this.pushForward(6);
                    this.advanceOnAnimationEnd(15);
                }
                break;
            case 17:
                if (this.animationEnded) {
                    this.jumpPending = false;
                    this.jumpLatched = false;
                    this.resetMoveState();
                    // With HP left the actor goes to state 0, or to state 1 if a direction is
                    // still held. At zero HP it goes straight to state 11.
                    if (GameData.getHp(0) > 0) {
                        if (!GameScreen.isRightPressed(false) && !GameScreen.isLeftPressed(false)) {
                            this.setState(0, 1);
                            break;
                        }
                        this.steerFromInput();
                        this.setState(1, 1);
                        break;
                    }
                    this.setState(11, 1);
                }
                break;
            case 18:
                this.advanceOnAnimationEnd(0);
                break;
            // Wall state. An opening beside the head lifts the actor 32 pixels into state 16, and
            // an opening beside the feet drops it into state 15. Otherwise flags[0] picks the key
            // set: up goes to 22 or 20, down to 23 or 21, the side key to state 24, and the away
            // direction to state 15.
            case 19:
                if (this.isOpenBesideHead() == true) {
                    this.movingForward = true;
                    this.posY -= 8192;
                    this.setState(16, 1);
                    break;
                }
                if (this.isOpenBesideFeet() == true) {
                    this.movingForward = true;
                    this.setState(15, 1);
                    break;
                }
                if (GameScreen.isFirePressed(true) == true) {
                    this.changeType(2, 1);
                    break;
                }
                if (this.flags[0]) {
                    if (GameScreen.isUpPressed(false) == true && !this.isHeadBlocked()) {
                        this.setState(22, 1);
                    } else
                    if (GameScreen.isDownPressed(false) == true) {
                        this.setState(23, 1);
                    } else
                    if (GameScreen.isKey1Pressed(true) == true) {
                        this.setState(24, 1);
                    } else
                    if (GameScreen.isLeftPressed(true) == true) {
                        this.setState(15, 1);
                        this.steerFromInput();
                    }
                    break;
                }
                if (GameScreen.isUpPressed(false) == true && !this.isHeadBlocked()) {
                    this.setState(20, 1);
                } else
                if (GameScreen.isDownPressed(false) == true) {
                    this.setState(21, 1);
                } else
                if (GameScreen.isKey3Pressed(true) == true) {
                    this.setState(24, 1);
                } else
                if (GameScreen.isRightPressed(true) == true) {
                    this.setState(15, 1);
                    this.steerFromInput();
                }
                break;
            case 20:
            case 22:
                this.updateTrailEffect();
                if (this.isOpenBesideHead() == true) {
                    this.movingForward = true;
                    this.posY -= 8192;
                    this.setState(16, 1);
                    break;
                }
                if (this.flags[0]) {
                    if (GameScreen.isKey1Pressed(true) == true) {
                        this.setState(24, 1);
                        break;
                    }
                    if (GameScreen.isLeftPressed(true) == true) {
                        this.setState(15, 1);
                        this.steerFromInput();
                        break;
                    }
                } else {
                    if (GameScreen.isKey3Pressed(true) == true) {
                        this.setState(24, 1);
                        break;
                    }
                    if (GameScreen.isRightPressed(true) == true) {
                        this.setState(15, 1);
                        this.steerFromInput();
                        break;
                    }
                }
                // If up and down are both released, or the head is blocked, the actor returns to
                // state 19.
                if ((!GameScreen.isUpPressed(false) && !GameScreen.isDownPressed(false)) || this.isHeadBlocked()) {
                    this.setState(19, 1);
                }
                break;
            case 21:
            case 23:
                this.updateTrailEffect();
                if (this.isOpenBesideFeet() == true) {
                    this.movingForward = true;
                    this.setState(15, 1);
                    break;
                }
                if (!GameScreen.isUpPressed(false) && !GameScreen.isDownPressed(false)) {
                    this.setState(19, 1);
                    break;
                }
                // Ground contact ends the downward move in state 0 and clears the key hints.
                if (this.isOnGround() == true) {
                    this.setState(0, 1);
                    GameScreen.setKeyHints(-1, -1);
                }
                break;
            case 24:
                // When the animation ends, the facing flips and the actor is moved off the wall:
                // 18 pixels forward when flags[0] reads true after the flip, 1 pixel back
                // otherwise. advanceOnAnimationEnd then always enters state 13, because
                // animationEnded is already true here.
                if (this.animationEnded) {
                    this.setFacing(!this.flags[0]);
                    if (this.flags[0]) {
                        this.posX += 18 << 8;
                    } else {
                        this.posX -= 1 << 8;
                    }
                    this.movingForward = true;
                    this.advanceOnAnimationEnd(13);
                }
                break;
            case 25:
                this.updateTrailEffect();
                this.steerFromInput();
                if (!this.tryClingToWall() && !this.tryJumpAttack()) {
                    this.queueJumpPress();
                    if (this.jumpPending == true) {
                        this.setState(26, 1);

                        GameScreen.hudState = 1;
                        this.jumpPending = false;
                        break;
                    }
                    this.advanceOnAnimationEnd(15);
                }
                break;
            case 26:
                this.steerFromInput();
                if (!this.tryClingToWall() && !this.tryDoubleJumpAttack()) {
                    this.advanceOnAnimationEnd(15);
                }
                break;
            // queueJumpPress runs before the up check. So an up press sets jumpPending, and the up
            // branch then clears it, giving state 16 with no forward push rather than state 28;
            // key 3 or key 1 gives state 28 instead.
            case 27:
                this.updateTrailEffect();
                this.steerFromInput();
                this.queueJumpPress();
                if (!this.tryClingToWall() && !this.tryJumpAttack()) {
                    if (GameScreen.isUpPressed(true) == true) {

                        this.movingForward = false;
                        this.jumpPending = false;

                        this.setState(16, 1);
                        GameScreen.hudState = 1;
                        break;
                    }
                    if (this.jumpPending == true) {
                        this.setState(28, 1);

                        GameScreen.hudState = 1;
                        this.jumpPending = false;
                        break;
                    }
                    this.advanceOnAnimationEnd(15);
                    // Set on every frame the jump continues, so that state 15 can restore forward
                    // motion from it.
                    this.jumpedForward = true;
                }
                break;
            case 28:
                this.steerFromInput();
                if (!this.tryClingToWall() && !this.tryDoubleJumpAttack()) {
                    this.advanceOnAnimationEnd(15);
                }
                break;
            case 29:
                this.updateTrailEffect();
                this.advanceOnAnimationEnd(0);
                this.fallIfUnsupported();
                break;
            case 31:
                // Waits until slot 22, cloned by type 3 state 4, goes inactive, and then unlocks
                // input.
                if (Game.actors[22].flags[3] == false) {
                    GameScreen.inputLocked = false;
                    this.setState(0, 1);
                }
                break;
            case 32:
                if (this.animationEnded) {
                    this.setState(0, 1);
                }
                break;
            case 33:
            case 34:
            case 35:
                if (this.animationEnded) {
                    this.setState(0, 1);
                }
                break;
            case 36:
                if (this.animationEnded) {
                    this.setState(37, 1);
                }
                break;
            case 37:
                if (this.animationEnded) {
                    this.setState(0, 1);
                }
                break;
            }
            break;
        case 1:
            // Type 1 runs skill sequences. Key 9 in states 1 or 2 cancels into state 10.
            if (GameScreen.isKey9Pressed(true) && ((this.state == 1)
                    || (this.state == 2))) {
                this.setState(10, 1);
                break;
            }
            // The ground probe runs first in these states and can switch to type 0 state 15 before
            // the state logic. States 5 to 7 skip it.
            if (this.state == 0 || state == 1
                    || state == 2 || state == 3
                    || state == 4 || state == 8
                    || state == 9 || state == 10) {
                this.fallIfUnsupported();
            }
            switch (this.state) {
            case 0:
                this.updateTrailEffect();
                if (this.animationEnded == true) {
                    // At the end of state 0, slots 5 and 4 become copies of this actor in states 5
                    // and 6. When this actor is slot 0, moveStep then keeps slot 5 at its
                    // position.
                    this.copyToSlot(5, 5);
                    this.copyToSlot(4, 6);
                }
                this.advanceOnAnimationEnd(1);
                break;
            case 1:
                this.updateTrailEffect();
                // counter++ > 4 compares the old value: from a reset counter, old values 0 to 4
                // fail and 5 passes, so state 2 begins on the sixth call.
                if (this.counter++ > 4) {
                    this.setState(2, 1);
                    this.counter = 0;
                }
                // Key 9 restarts the sequence at state 0 and places the two copies again.
                if (GameScreen.isKey9Pressed(true)) {
                    this.setState(0, 1);
                    this.counter = 0;

                    this.copyToSlot(5, 5);
                    this.copyToSlot(4, 6);
                }
                break;
            case 2:
                this.updateTrailEffect();
                if (this.animationEnded == true) {
                    this.setState(3, 1);
                }
                if (GameScreen.isKey9Pressed(true)) {
                    this.setState(0, 1);
                    this.counter = 0;

                    this.copyToSlot(5, 5);
                    this.copyToSlot(4, 6);
                }
                break;
            case 3:
                this.updateTrailEffect();
                if (this.animationEnded == true) {
                    this.setState(4, 1);
                }
                break;
            case 4:
                this.updateTrailEffect();
                if (this.animationEnded == true) {
                    this.changeType(0, 0);
                }
                break;
            case 5:
                // The actor deactivates itself once the old counter value exceeds 6, which is the
                // eighth call from 0.
                if (this.counter++ > 6) {
                    this.flags[2] = false;
                    this.flags[3] = false;
                    this.counter = 0;
                }
                break;
            case 6:
                // Once the counter passes 50 the state moves to 7, whose animation end deactivates
                // the actor.
                if (this.counter++ > 50) {
                    this.setState(7, 1);
                    this.counter = 0;
                }
                break;
            case 7:
                if (this.animationEnded) {
                    this.flags[2] = false;
                    this.flags[3] = false;
                }
                break;
            case 8:
                if (this.animationEnded) {
                    this.setState(9, 1);
                }
                break;
            case 9:
                // cooldown is set back to 50 on every frame of state 9, so update only starts
                // counting it down after the actor leaves this state.
                this.cooldown = 50;
                if (this.animationEnded) {
                    this.changeType(0, 0);
                }
                break;
            case 10:
                if (this.animationEnded) {
                    this.changeType(0, 0);
                }
                break;
            }
            break;
        case 2:
            // Type 2 holds attacks. Left and right presses during any attack store the facing for
            // the next combo hit in turnPending.
            if (GameScreen.isKey7Pressed(true) && this.canUseGroundSkill()) {
                this.changeType(1, 8);
                break;
            }
            if (GameScreen.isLeftPressed(true)) {
                GameScreen.turnPending = false;
            }
            if (GameScreen.isRightPressed(true)) {
                GameScreen.turnPending = true;
            }
            switch (this.state) {
            case 0:
                if (this.animationEnded) {
                    this.changeType(0, 7);
                }
                break;
            case 1:
                if (this.animationEnded) {
                    this.changeType(0, 19);
                }
                break;
            case 2:
            case 3:
                if (this.animationEnded) {
                    this.changeType(0, 15);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
                // Combo hits 4, 5, 6, 8 and 10 lead to state + 1, where states 7 and 9 sit between
                // hits. Only hit 4 checks for ground first.
                if (this.state == 4) {
                    this.fallIfUnsupported();
                }
                int next = this.state + 1;

                // With markerTouched the chain ends after state 6 and returns to idle instead of
                // entering state 7.
                if (GameScreen.markerTouched && next == 7) {
                    this.changeType(0, 0);
                    break;
                }

                if (GameScreen.comboActive == true && GameScreen.isFirePressed(false)) {
                    GameScreen.comboActive = false;
                    this.queuedAttack = true;
                }

                // At the end of a hit, a queued press turns the actor to turnPending and starts
                // the next hit. Without one, the actor returns to type 0 state 0, unless
                // fallIfUnsupported has already switched it to the fall state.
                if (this.animationEnded) {
                    if (this.queuedAttack) {
                        this.setFacing(GameScreen.turnPending);
                        this.setState(next, 1);
                        this.queuedAttack = false;
                    } else
                    if (!this.fallIfUnsupported()) {
                        this.changeType(0, 0);
                    }
                }
                break;

            case 7:
                this.advanceOnAnimationEnd(8);
                break;
            case 9:
                // State 9 ends in a branch chosen by Rng.nextInt(3): 0 leads to state 10, 1 to
                // type 3 state 1, and 2 to state 13. animationEnded is already true inside, so the
                // inner checks always pass.
                if (this.animationEnded) {
                    int choice = Rng.nextInt(3);
                    switch (choice) {
                    case 0:
                        this.advanceOnAnimationEnd(10);
                        break;
                    case 1:
                        this.changeType(3, 1);
                        break;
                    case 2:
                        if (this.animationEnded == true) {
                            this.setState(13, 1);
                        }
                        break;
                    }
                }
                break;
            case 11:
                if (this.animationEnded == true) {
                    this.setState(12, 1);
                }
                break;
            case 12:
                {
                    // Spawns into slot 3 only while slot 3 is inactive. copyToSlot copies this
                    // actor's flags[3], which is set here, so the copy happens once. The copy is
                    // then shifted by +12800 or -12800 (50 pixels), depending on flags[0] of the
                    // slot-0 actor.
                    if (this.isOnGround() == true && Game.actors[3].flags[3] == false) {
                        this.copyToSlot(3, 0);

                        Actor player = Game.actors[0];
                        int facingRight = 0;
                        if (player.flags[0]) {
                            facingRight = 1;
                        }
                        Game.actors[3].posX += ((facingRight != 0) ? (50 << 8) : -(50 << 8));
                    }
                }
                if (this.animationEnded == true) {
                    this.changeType(0, 0);
                }
                break;
            case 13:
                this.advanceOnAnimationEnd(14);
                break;
            case 14:
                if (this.isOnGround() == true) {
                    this.updateTrailEffect();
                    this.setState(19, 1);
                }
                break;
            case 15:
            case 16:
                if (this.animationEnded) {
                    // The number of projectiles depends on GameScreen.itemKind: one for 0, three
                    // for 1 or 2, and none for any other value. State 16, reached from the wall
                    // states, fires against flags[0] and returns to cling state 19; state 15 fires
                    // along flags[0] and then plays state 18.
                    switch (GameScreen.itemKind) {
                    case 0:
                        this.spawnProjectile(0, 65, this.state == 16 ? !this.flags[0] : this.flags[0]);
                        break;
                    case 1:
                        this.spawnProjectile(1, 65, this.state == 16 ? !this.flags[0] : this.flags[0]);
                        this.spawnProjectile(2, 65, this.state == 16 ? !this.flags[0] : this.flags[0]);
                        this.spawnProjectile(3, 65, this.state == 16 ? !this.flags[0] : this.flags[0]);
                        break;
                    case 2:
                        this.spawnProjectile(4, 65, this.state == 16 ? !this.flags[0] : this.flags[0]);
                        this.spawnProjectile(5, 65, this.state == 16 ? !this.flags[0] : this.flags[0]);
                        this.spawnProjectile(6, 65, this.state == 16 ? !this.flags[0] : this.flags[0]);
                        break;
                    }
                    if (this.state == 16) {
                        this.changeType(0, 19);
                    } else if (this.state == 15) {
                        this.setState(18, 1);
                    }
                }
                break;
            case 18:
                if (this.animationEnded) {
                    this.changeType(0, 0);
                }
                break;
            case 19:
                // After the counter passes 15 the actor becomes type 0 state 36, whose animation
                // leads through state 37 back to state 0.
                if (this.counter++ > 15) {
                    this.counter = 0;
                    this.changeType(0, 36);
                }
                break;
            }
            break;
        case 3:
            // Type 3 handles the full-MP sequence started by the star key. It records turnPending
            // like type 2.
            if (GameScreen.isLeftPressed(true) == true) {
                GameScreen.turnPending = false;
            }
            if (GameScreen.isRightPressed(true) == true) {
                GameScreen.turnPending = true;
            }
            switch (this.state) {
            case 0:
                if (this.animationEnded) {
                    this.flags[2] = false;
                    this.flags[3] = false;
                }
                break;
            case 1:
                if (this.animationEnded) {
                    this.changeType(0, 15);
                }
                break;
            case 2:
            case 3:
                if (this.animationEnded) {
                    this.setState(this.state + 1, 1);
                }
                break;
            case 4:
                if (this.animationEnded) {
                    // Hands off to type 0 state 31, clones slot 22 and places it using the camera
                    // coordinates. State 31 keeps input locked until slot 22 goes inactive.
                    this.changeType(0, 31);
                    this.cloneTo(22, 64, 0);

                    Game.actors[22].posY = (Game.cameraX + 160) << 8;
                    Game.actors[22].posX = (Game.cameraY + 120) << 8;
                    Game.actors[22].setFacing(false);
                    this.counter = 0;
                }
                break;
            }
            break;
        }

        return true;
    }

    /**
     * Moves by velX and velY in slices, each moving less than one tile's worth of pixels per axis.
     * An axis stops for the rest of the frame once it hits a tile or a scripted actor, and the
     * four tile-contact fields are refreshed. With resolve false and zero velocity it returns
     * false and leaves the contacts from the previous call in place; otherwise it returns true.
     */
    public final boolean moveStep(final boolean resolve) {
        if (!resolve) {
            if ((this.velX == 0) && (this.velY == 0)) {
                return false;
            }
        }

        // 移動距離を確認 (スキャン)
        int stepsX = Math.abs(this.velX / Screen.tileWidth) >> 8;
        // With 16-pixel tiles, velX 10240 (40 pixels) gives 10240 / 16 = 640 and 640 >> 8 = 2, so
        // there are 3 slices of 3413 each. Integer division loses the remainder of 1.
        int stepsY = Math.abs(this.velY / Screen.tileHeight) >> 8;
        int slices = Math.max(stepsX, stepsY) + 1;

        int step;

        int stepX = (this.velX / slices);
        int stepY = (this.velY / slices);

        // -1 marks a side that was not touched during the loop, and the code after the loop tests
        // for that value.
        this.leftTile = -1;
        this.rightTile = -1;
        this.upTile = -1;
        this.downTile = -1;

        boolean blocked;

        for (step = 0; step < slices; step++) {
            // 水平
            {
                this.posX += stepX;

                if (this.velX != 0) {
                    if (this.velX > 0) {
                        // A true result from canMoveHorizontally zeroes stepX for the remaining
                        // slices while the vertical axis keeps moving.
                        blocked = this.canMoveHorizontally(1, false);
                    } else {
                        blocked = this.canMoveHorizontally(-1, false);
                    }
                    if (blocked) {
                        stepX = 0;
                    } else
                    if (this.pushOutOfActors(this.velX, 0) == true) {
                        stepX = 0;
                    }
                }
            }

            // 一歩移動してみて、ぶつかるかチェック
            {
                // The vertical part of each slice follows the horizontal part, so diagonal motion
                // alternates between the axes in small steps.
                this.posY += stepY;
                if (this.velY != 0) {
                    if (this.velY > 0) {
                        blocked = this.canMoveVertically(1, false);
                    } else {
                        blocked = this.canMoveVertically(-1, false);
                    }
                    if (blocked) {
                        stepY = 0;
                    } else
                    if (this.pushOutOfActors(0, this.velY) == true) {
                        stepY = 0;
                    }
                }
            }
        }

        // actor 5 follows the player's position
        if (this.slot == 0) {
            // Only the slot-0 actor drags slot 5 along, and only while slot 5 is active.
            if (Game.actors[5].flags[3]) {
                Game.actors[5].posX = this.posX;
                Game.actors[5].posY = this.posY;
            }
        }

        int target;
        // During type 2 states 13 and 14, the slot-0 actor carries the actor with trigger 0 if
        // that actor is active and nearPlayer. In state 14 it also puts that actor into state 11.
        if (this.slot == 0 && this.type == 2
                && (this.state == 13 || this.state == 14)) {
            target = Actor.findActorWithTrigger(0);
            if (target >= 0) {
                if (Game.actors[target].flags[3] && Game.actors[target].nearPlayer) {
                    if (this.state == 14) {
                        if (Game.actors[target].state != 11) {
                            Game.actors[target].setState(11, 1);
                        }
                    }
                    Game.actors[target].posX = this.posX;
                    Game.actors[target].posY = this.posY;
                }
            }
        }

        // Sides not touched in the loop and not being moved away from are probed with resolve
        // true. So an actor standing still still records ground below, and isOnGround keeps
        // working.
        if ((this.leftTile == -1) && (this.velX <= 0)) {
            this.canMoveHorizontally(-1, true);
        }
        if ((this.rightTile == -1) && (this.velX >= 0)) {
            this.canMoveHorizontally(1, true);
        }
        if ((this.upTile == -1) && (this.velY <= 0)) {
            this.canMoveVertically(-1, true);
        }
        if ((this.downTile == -1) && (this.velY >= 0)) {
            this.canMoveVertically(1, true);
        }

        return true;
    }

    /**
     * Fire starts combo hit type 2 state 4 and seeds turnPending with the current facing, so the
     * next hit keeps that facing unless left or right is pressed during the chain.
     */
    private boolean tryStartCombo() {
        if (GameScreen.isFirePressed(true)) {
            this.changeType(2, 4);
            GameScreen.turnPending = this.flags[0];
            return true;
        }
        return false;
    }

    /**
     * First air attack: allowed only when hudState is 0, and it sets hudState to 1.
     */
    private boolean tryJumpAttack() {
        if (GameScreen.isFirePressed(true)) {
            if (GameScreen.hudState == 0) {
                this.changeType(2, 2);
                GameScreen.hudState = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Second air attack: allowed at hudState 0 or 1, and it sets hudState to 2. After that, only
     * state 15's fire check, which accepts hudState 1 or 2, allows one more.
     */
    private boolean tryDoubleJumpAttack() {
        if (GameScreen.isFirePressed(true)) {
            if (GameScreen.hudState <= 1) {
                this.changeType(2, 3);
                GameScreen.hudState = 2;
                return true;
            }
        }
        return false;
    }

    /**
     * The result depends only on downTile, which moveStep refills each frame. It is -1 when no
     * vertical contact was found.
     */
    private boolean isOnGround() {
        // Tile codes 3 and above count as ground, so downTile values such as 2 or -1 do not.
        if ((this.downTile >= 3)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the tile just above the hitbox top, in the front-edge column: hitBox[2] when flags[0]
     * is set, hitBox[0] otherwise. Codes 3 and above block, except 4 and 5.
     */
    private boolean isHeadBlocked() {
        int tx = ((this.posX >> 8) + (this.flags[0] ? this.hitBox[2] : this.hitBox[0])) / Screen.tileWidth;
        int ty = ((this.posY >> 8) + this.hitBox[1]) / Screen.tileHeight;
        if ((Screen.tileAt(tx, ty - 1) >= 3)
                && (Screen.tileAt(tx, ty - 1) != 4)
                && (Screen.tileAt(tx, ty - 1) != 5)) {
            return true;
        }
        return false;
    }

    /**
     * Combines jump queueing and steering for states 13 and 15.
     */
    private void readAirInput() {
        this.queueJumpPress();
        this.steerFromInput();
    }

    /**
     * Clears every per-sequence movement flag except queuedAttack. It is called on landing, on
     * stopping and when clinging, which frees the latch for a new jump.
     */
    private void resetMoveState() {
        this.movingForward = false;
        this.pushStep = 0;
        this.jumpPending = false;

        this.jumpLatched = false;
        this.jumpedForward = false;
    }

    /**
     * The latch only lets the first left, dash or jump press set jumpPending until resetMoveState
     * clears jumpLatched. Repeated presses within one sequence therefore queue nothing more.
     */
    private void queueJumpPress() {
        if (GameScreen.isUpPressed(true) || GameScreen.isKey3Pressed(true) || GameScreen.isKey1Pressed(true)) {
            if (this.jumpLatched == false) {
                this.jumpPending = true;
                this.jumpLatched = true;
            }
        }
    }

    /**
     * Switches to cling state 19 when the actor touches a wall on its facing side and no exclusion
     * applies. It returns true only when it clings, and clinging also resets the move flags.
     */
    private boolean tryClingToWall() {
        boolean collision = false;

        // Each empty branch is an exclusion that leaves collision false and the key hints
        // untouched: no HP, an opening beside head or feet, markerTouched, or, with flags[0] set,
        // no wall in the column past the right edge.
        if (GameData.getHp(0) <= 0) {
        } else if (this.isOpenBesideHead()) {
        } else if (this.isOpenBesideFeet()) {
        } else if (GameScreen.markerTouched == true) {
        } else if (this.flags[0] && !Screen.hasWall(((this.posX >> 8) + this.hitBox[2]) / Screen.tileWidth + 1)) {
        } else if ((this.canMoveHorizontally(-1, true) && !this.flags[0])
                || (this.canMoveHorizontally(1, true) && this.flags[0])) {
            GameScreen.setKeyHints(-1, -1);
            collision = true;
        } else {
            GameScreen.setKeyHints(-1, -1);
        }

        if (collision == true) {
            this.setState(19, 1);

            this.updateTrailEffect();
            this.resetMoveState();
            return true;
        }

        return false;
    }

    /**
     * Right or key 3 sets the facing to true and wins over left or key 1, which set it to false.
     * With no press nothing changes, and speed is not touched.
     */
    private void steerFromInput() {
        if (GameScreen.isRightPressed(false) || GameScreen.isKey3Pressed(true)) {
            this.movingForward = true;
            this.setFacing(true);
        } else if (GameScreen.isLeftPressed(false) || GameScreen.isKey1Pressed(true)) {
            this.movingForward = true;
            this.setFacing(false);
        }
    }

    /**
     * Returns whether the state changed; every caller here ignores the result.
     */
    private boolean advanceOnAnimationEnd(int nextState) {
        if (this.animationEnded) {
            this.setState(nextState, 1);
            return true;
        }
        return false;
    }

    /**
     * Pushes the actor horizontally by step pixels in its facing direction (negative when flags[0]
     * is false), then resolves against tiles on that side. It does nothing unless movingForward is
     * set.
     */
    private void pushForward(int step) {
        if (this.movingForward == false) {
            return;
        }
        if (this.flags[0] == false) {
            this.pushStep = -step;
        } else
        if (this.flags[0] == true) {
            this.pushStep = step;
        }
        this.posX += (this.pushStep << 8);
        // Only the side being pushed into is resolved, with resolve true.
        if (this.flags[0] == false) {
            this.canMoveHorizontally(-1, true);
        }
        if (this.flags[0] == true) {
            this.canMoveHorizontally(1, true);
        }
    }

    /**
     * Handles exits from state 1 and state 2. Jump keys lead to 27 or 25 and down leads to 29.
     * Releasing both directions in state 1 returns to idle, and pressing against flags[0] in state
     * 2 enters state 6. Each exit returns before the ground probe at the end.
     */
    private void updateWalking() {
        if (this.state == 1
                && (GameScreen.isUpPressed(true) == true || GameScreen.isKey3Pressed(true) == true || GameScreen.isKey1Pressed(true) == true)) {
            this.setState(27, 1);
            this.steerFromInput();
            return;
        }
        if (this.state == 1 && GameScreen.isDownPressed(true) == true) {
            this.setState(29, 1);
            return;
        }
        if (this.state == 1 && GameScreen.isLeftPressed(false) == false && GameScreen.isRightPressed(false) == false) {
            this.setState(0, 1);
            this.resetMoveState();
            return;
        }
        if (this.state == 2
                && (GameScreen.isUpPressed(true) == true || GameScreen.isKey3Pressed(true) == true || GameScreen.isKey1Pressed(true) == true)) {
            this.setState(25, 1);
            this.steerFromInput();
            return;
        }
        if (this.state == 2 && GameScreen.isDownPressed(true) == true) {
            this.setState(29, 1);
            return;
        }
        if (this.state == 2
                && ((this.flags[0] == true && GameScreen.isLeftPressed(true) == true)
                    || (this.flags[0] == false && GameScreen.isRightPressed(true) == true))) {
            this.setState(6, 1);
            this.resetMoveState();
            return;
        }
        if ((this.leftTile == 3 || this.rightTile == 3 || this.upTile == 3 || this.downTile == 3)) {
            int top = ((this.posY >> 8) + this.hitBox[1] - 1) / Screen.tileHeight;
            if (((this.posY >> 8) + this.hitBox[1] - 1) < 0
                    && ((this.posY >> 8) + this.hitBox[1] - 1) > -16) {
                top = -1;
            }
            int bottom = ((this.posY >> 8) + this.hitBox[3] + 1) / Screen.tileHeight;
            int left = ((this.posX >> 8) + this.hitBox[0] - 1) / Screen.tileWidth;
            if (((this.posX >> 8) + this.hitBox[0] - 1) < 0
                    && ((this.posX >> 8) + this.hitBox[0] - 1) > -16) {
                left = -1;
            }
            int right = ((this.posX >> 8) + this.hitBox[2] + 1) / Screen.tileWidth;
            if (this.leftTile == 3 && this.state == 6) {
                if (Screen.tileAt(left, top) != 3) {
                    this.posY -= 4 << 8;
                    this.canMoveVertically(-1, false);
                } else
                if (Screen.tileAt(left, bottom) != 3) {
                    this.posY += 4 << 8;
                    this.canMoveVertically(1, false);
                }
            } else
            if (this.rightTile == 3 && this.state == 7) {
                if (Screen.tileAt(right, top) != 3) {
                    this.posY -= 4 << 8;
                    this.canMoveVertically(-1, false);
                } else
                if (Screen.tileAt(right, bottom) != 3) {
                    this.posY += 4 << 8;
                    this.canMoveVertically(1, false);
                }
            } else
            if (this.upTile == 3 && this.state == 4) {
                if (Screen.tileAt(left, top) != 3) {
                    this.posX -= 4 << 8;
                    this.canMoveHorizontally(-1, false);
                } else
                if (Screen.tileAt(right, top) != 3) {
                    this.posX += 4 << 8;
                    this.canMoveHorizontally(1, false);
                }
            } else
            if (this.downTile == 3 && this.state == 5) {
                if (Screen.tileAt(left, bottom) != 3) {
                    this.posX -= 4 << 8;
                    this.canMoveHorizontally(-1, false);
                } else
                if (Screen.tileAt(right, bottom) != 3) {
                    this.posX += 4 << 8;
                    this.canMoveHorizontally(1, false);
                }
            }
        }
        // Reached only when no exit fired, so walking off an edge switches to the fall state.
        this.fallIfUnsupported();
    }

    /**
     * Ground skills need ground contact and no markerTouched. They are allowed from type 0 states
     * 0, 1, 2, 6, 17 and 18, or from the first three combo hits of type 2.
     */
    private boolean canUseGroundSkill() {
        if (this.isOnGround() == true && GameScreen.markerTouched == false) {
            if ((this.type == 0
                        && (this.state == 0
                            || this.state == 1
                            || this.state == 2
                            || this.state == 6
                            || this.state == 17
                            || this.state == 18)) ||
                    (this.type == 2
                            && (this.state == 4
                                || this.state == 5
                                || this.state == 6))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing while any actor is carrying. Otherwise it probes downward with resolve true to
     * refresh downTile before isOnGround reads it, and switches to type 0 state 15 when the actor
     * is unsupported; the true result lets callers stop their own handling.
     */
    private boolean fallIfUnsupported() {
        if (Actor.isAnyCarrying() == false) {
            this.canMoveVertically(1, true);
            if (this.isOnGround() == false && GameScreen.markerTouched == false) {
                this.changeType(0, 15);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the row above the hitbox top, in the column tileWidth - 1 pixels past the front edge.
     * With 16-pixel tiles and a front edge at pixel 107, (107 + 15) / 16 = 7, the next column
     * over. Codes below 3 count as open.
     */
    private boolean isOpenBesideHead() {
        int tx = ((this.posX >> 8) + (this.flags[0] ? this.hitBox[2] + (Screen.tileWidth - 1) : this.hitBox[0] - (Screen.tileWidth - 1))) / Screen.tileWidth;
        int ty = ((this.posY >> 8) + this.hitBox[1]) / Screen.tileHeight;
        if (Screen.tileAt(tx, ty - 1) < 3) {
            return true;
        }
        return false;
    }

    private boolean isOpenBesideFeet() {
        // Same probe as isOpenBesideHead, but it reads the row above the hitbox bottom instead of the top.
        int tx = ((this.posX >> 8) + (this.flags[0] ? this.hitBox[2] + (Screen.tileWidth - 1) : this.hitBox[0] - (Screen.tileWidth - 1))) / Screen.tileWidth;
        int ty = ((this.posY >> 8) + this.hitBox[3]) / Screen.tileHeight;
        if (Screen.tileAt(tx, ty - 1) < 3) {
            return true;
        }
        return false;
    }

    /**
     * Copies flags, position, speed and state into a fixed slot and resets its counter; the slot
     * keeps its own type. overlay is assigned by reference, so both actors then share one
     * LevelData and its activeIndex.
     */
    private void copyToSlot(int index, int newState) {
        final Actor actor = Game.actors[index];

        actor.flags[0] = this.flags[0];
        actor.flags[1] = this.flags[1];
        actor.flags[2] = this.flags[2];
        actor.flags[3] = this.flags[3];

        actor.posX = this.posX;
        actor.posY = this.posY;
        actor.counter = 0;
        actor.speed = this.speed;
        actor.setState(newState, 1);

        actor.overlay = this.overlay;
    }

    /**
     * Checks active scripted actors from the highest slot down to slot 6, so slots 0 to 5 never
     * block. On the first overlap it snaps this hitbox edge one pixel outside the other's hit
     * rectangle on the moving side and returns true, with dirX taking precedence over dirY. Moving
     * right with the other at x 100, rect[0] -8 and hitBox[2] 8 gives 100 + (-8 - 8 - 1) = 83, so
     * the right edge at 91 sits just short of 92.
     */
    private boolean pushOutOfActors(int dirX, int dirY) {
        for (int i = Game.spriteCount - 1; i >= 6; i--) {
            final Actor other = Game.actors[i];
            if (other == null) {
                continue;
            }
            if (other.flags[3] && other.scripted) {
                if (this.isHittingTarget(other)) {
                    if (dirX != 0) {
                        if (dirX > 0) {
                            this.posX = other.posX + ((other.getHitRect()[0] - this.hitBox[2] - 1) << 8);
                            return true;
                        } else {
                            this.posX = other.posX + ((other.getHitRect()[2] - this.hitBox[0] + 1) << 8);
                            return true;
                        }
                    } else if (dirY != 0) {
                        if (dirY > 0) {
                            this.posY = other.posY + ((other.getHitRect()[1] - this.hitBox[3] - 1) << 8);
                            return true;
                        } else {
                            this.posY = other.posY + ((other.getHitRect()[3] - this.hitBox[1] + 1) << 8);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses the first inactive slot listed in bladeIds and clones it with type 46 and the given
     * state. When every listed slot is active, nothing spawns.
     */
    private void spawnEffect(int newState, int newType) {
        int i = 0;

        for (i = 0; i < GameData.bladeIds.length; i++) {
            if (Game.actors[GameData.bladeIds[i]].flags[3] == false) {
                this.cloneTo(GameData.bladeIds[i], 46, newState);
                break;
            }
        }
    }

    /**
     * Picks a pattern index into effectStates from the type and state. States 15 and 19 of type 0,
     * and state 14 of type 2, also spawn once on every call.
     */
    private void updateTrailEffect() {
        int pattern = -1;

        // Type 2 state 14 spawns on every call but leaves pattern at -1, so the periodic spawn
        // below adds nothing for it.
        if (this.type == 0) {
            switch (this.state) {
            case 1:
                pattern = 0;
                break;
            case 2:
                pattern = 1;
                break;
            case 5:
            case 29:
                pattern = 2;
                break;
            case 6:
                pattern = 3;
                break;
            case 12:
                pattern = 4;
                break;
            case 15:
                pattern = 5;
                this.spawnEffect(GameData.effectStates[5], 46);
                break;
            case 19:
                pattern = 8;
                this.spawnEffect(GameData.effectStates[8], 46);
                break;
            case 20:
            case 22:
                pattern = 9;
                break;
            case 21:
            case 23:
                pattern = 6;
                break;
            case 25:
            case 27:
                pattern = 7;
                break;
            default:
                break;
            }
        } else if (this.type == 1) {
            switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                pattern = 2;
                break;
            case 8:
            case 9:
                pattern = 5;
                break;
            case 10:
                pattern = 10;
                break;
            default:
                break;
            }
        } else if (this.type == 2) {
            switch (this.state) {
            case 14:
                this.spawnEffect(GameData.effectStates[11], 46);
                break;
            default:
                break;
            }
        }

        // With exitFlag set, the periodic spawn is skipped entirely and subCounter does not
        // advance.
        if (GameScreen.exitFlag) {
            return;
        }

        // subCounter++ > 1 spawns on every third call: old values 0 and 1 fail, and 2 passes and
        // resets the counter. Pattern 5 neither counts nor spawns here, since it already spawned
        // above. With pattern -1 the counter keeps growing without a reset, so the next call that
        // has a pattern spawns at once.
        if (pattern != 19 && pattern != 5 && this.subCounter++ > 1) {
            if (pattern == -1) {
                return;
            }
            this.spawnEffect(GameData.effectStates[pattern], 46);
            this.subCounter = 0;
        }
    }

    /**
     * Like spawnEffect, but it draws from fanIds, marks the clone fixed, and sets its
     * facing after cloning so cloneTo does not override it.
     */
    private void spawnProjectile(int newState, int newType, boolean facing) {
        int i = 0;

        for (i = 0; i < GameData.fanIds.length; i++) {
            if (Game.actors[GameData.fanIds[i]].flags[3] == false) {
                this.cloneTo(GameData.fanIds[i], 65, newState);
                // The loop stops at the first free slot, so each call spawns at most one
                // projectile, and none when every slot in fanIds is active.
                Game.actors[GameData.fanIds[i]].fixed = true;
                Game.actors[GameData.fanIds[i]].setFacing(facing);
                break;
            }
        }
    }

}
