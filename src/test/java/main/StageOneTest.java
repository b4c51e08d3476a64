package main;

import static main.GameHarness.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** New game: the opening cutscene of 101, a fight, the door to 102 (autosave), the stage's end. */
public class StageOneTest {
    private static Actor player() {
        return Settings.actors[0];
    }

    /**
     * A coin is a live actor of type 79. The search starts at index 6, and null means there is no
     * coin yet.
     */
    private static Actor coin() {
        for (int i = 6; i < Settings.actors.length; i++) {
            if (Settings.actors[i] != null && Settings.actors[i].flags[3] && Settings.actors[i].type == 79) {
                return Settings.actors[i];
            }
        }
        return null;
    }

    /** Presses fire until the script and its dialogs are over and the player is in play. */
    private static void playThroughDialogs() {
        for (int i = 0; i < 120 && (Settings.scriptRunning || Settings.dialogActive || Settings.state != 7); i++) {
            press(FIRE);
        }
        assertEquals(7, Settings.state);
        assertFalse(Settings.scriptRunning || Settings.dialogActive);
    }

    /**
     * Holds right, attacking now and then, until the condition holds; a minute is far more than
     * the game needs. Near 101's pit he only walks, and jumps from the walk, which carries him across.
     */
    private static void fightRightUntil(Cond c) {
        // The deadline bounds the loop. The condition is checked once per quarter-second step.
        long end = System.currentTimeMillis() + 60000;
        for (int i = 0; System.currentTimeMillis() < end && !c.ok(); i++) {
            GameHarness.down(RIGHT);
            sleep(250);
            // posX is 8-bit fixed point, so the shift gives pixels.
            int x = player().posX >> 8;
            boolean nearPit = Settings.level == 101 && x > 560 && x < 660;
            // The jump is taken only from a walk (state 1 or 2) and only between 615 and 652 px,
            // the take-off window for the pit.
            if (nearPit && x > 615 && x < 652 && (player().state == 1 || player().state == 2)) {
                press(UP);
            }
            // Every fourth step, right is released for an attack, but never near the pit, so the
            // jump there starts from a walk.
            if (i % 4 == 0 && !nearPit) {
                GameHarness.up(RIGHT);
                press(FIRE);
            }
            // A dialog halts play, so it is dismissed before walking on.
            if (Settings.dialogActive) {
                GameHarness.up(RIGHT);
                press(FIRE);
            }
        }
        GameHarness.up(RIGHT);
    }

    /**
     * Moves the player to x (fixed point) between two frames, but only while he stands on the
     * ground in play, out of any cutscene such as the village chief's walk or the level-up
     * freeze, which only the game's own moves end. Moved while falling in 101's pit, he would
     * be put inside the floor.
     */
    private static boolean moveIfStanding(final int x) {
        // A one-element array lets the lambda, run between frames, report back.
        final boolean[] moved = {false};
        GameHarness.between(() -> {
            Actor p = player();
            // Type 0 with a state below 3 and a solid tile (3 or more) under the feet counts as
            // standing.
            if (p.type == 0 && p.state < 3 && p.downTile >= 3 && !GameScreen.inCutscene && !GameScreen.cutscene) {
                p.posX = x;
                moved[0] = true;
            }
        });
        return moved[0];
    }

    private static void onHisFeetThenTo(final int x) {
        waitFor("the player on his feet", 10000, () -> moveIfStanding(x << 8));
    }

    @Test
    public void newGamePlaysTheCutsceneThenFightsThroughBothMapsToTheStageEnd() throws Exception {
        bootToTitle();
        press(FIRE);
        waitState(18, 5000);
        press(FIRE);
        waitFor("the opening cutscene", 20000, new Cond() {
            public boolean ok() {
                return Settings.state == 7 && Settings.dialogActive;
            }
        });
        assertEquals(101, Settings.level);
        assertTrue(Settings.scriptRunning);
        playThroughDialogs();

        // the player walks, and the first enemies die for exp and coins
        int x = player().posX;
        fightRightUntil(new Cond() {
            public boolean ok() {
                return GameData.exp[0] > 0;
            }
        });
        assertTrue(player().posX > x);
        assertTrue(GameData.exp[0] > 0);
        // its puff turns into a coin; walking onto the coin gives gold
        waitFor("the coin", 5000, new Cond() {
            public boolean ok() {
                return coin() != null || GameData.gold > 0;
            }
        });
        // Up to 60 tries, 100 ms apart, since the player can only be moved while standing.
        for (int i = 0; i < 60 && GameData.gold == 0; i++) {
            Actor c = coin();
            if (c == null) {
                break;
            }
            moveIfStanding(c.posX);
            sleep(100);
        }
        assertTrue(GameData.gold > 0);

        // pause menu: left soft key, then 返回游戏
        pressUntilLeaving(7, LSK);
        assertEquals(9, Settings.state);
        press(FIRE);
        waitState(7, 3000);

        // the door at the end of 101 leads to 102 and saves into the chosen slot
        onHisFeetThenTo(1520);
        fightRightUntil(new Cond() {
            public boolean ok() {
                return Settings.level == 102;
            }
        });
        // The message reports where the player stopped if the door was not reached.
        assertEquals("x " + (player().posX >> 8) + " state " + player().state + " hp " + GameData.hp[0], 102, Settings.level);
        // The slot's first record begins with the level as an int, so the door save must have
        // written 102.
        RecordStore rs = RecordStore.openRecordStore("RenYuJ_H_ACT" + GameScreen.saveSlot, false);
        assertEquals(102, new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1))).readInt());
        rs.closeRecordStore();
        waitState(7, 10000);

        // the village chief walks the player up and talks; then the last exit ends the stage
        waitFor("the village chief's talk", 20000, () -> GameScreen.stageStates[12] == 1);
        assertTrue("walked up from 102's start, x " + (player().posX >> 8), player().posX >> 8 < 300);
        playThroughDialogs();
        onHisFeetThenTo(1520);
        fightRightUntil(new Cond() {
            public boolean ok() {
                return Settings.state == 19;
            }
        });
        // State 19 is the end of the stage.
        assertEquals(19, Settings.state);
    }
}
