/*
 * Checks level-up arithmetic, tile collision, the pit respawn, enemy drops, script batching,
 * special-key moves, crouching under a ceiling and the drawing of damage numbers, by stepping
 * frames by hand. All tests share the one map and actor table loaded once. place refills HP and
 * clears the game-over flag each time a test reuses an actor slot, and each test sets its own
 * positions and types.
 */
package main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Screen;

/**
 * Rules that stage 1 rests on, driven frame by frame from the test: the game is booted to the
 * title, its loop halted (pauseGame), then level 101's map and objects are loaded by hand.
 */
public class StageRulesTest {
    @BeforeClass
    public static void loadLevel101() {
        GameHarness.bootToTitle();
        GameScreen.pauseGame();
        GameHarness.sleep(300);
        // Setting state 7 and clearing scriptRunning let frame() run play logic at once. With
        // player level 1, the HP and exp figures start from the first level.
        Settings.level = 101;
        ScriptEngine.loadMapData(101);
        GameScreen.camera.initSprites();
        Settings.state = 7;
        Settings.scriptRunning = false;
        GameData.level[0] = 1;
    }

    /** One play frame as GameScreen runs it: script, actor updates, then the animations. */
    private static void frame() {
        ScriptEngine.runScript();
        GameScreen.camera.updateCamera(true);
        // Actors without flags[3] are skipped, which is why place sets that flag.
        for (int i = 0; i < Settings.actors.length; i++) {
            if (Settings.actors[i] != null && Settings.actors[i].flags[3]) {
                Settings.actors[i].advanceFrame(false);
            }
        }
    }

    private static Actor place(int slot, int x) {
        Actor a = Settings.actors[slot];
        GameData.hp[0] = GameData.maxHp(0);
        GameScreen.gameOver = false;
        a.flags[3] = true;
        // Positions are fixed point with 8 fractional bits; y 271 is the height at which the
        // collision test finds the player standing.
        a.posX = x << 8;
        a.posY = 271 << 8;
        return a;
    }

    @Test
    public void levelUpNeedsLevelSquaredTimes70Plus30AndRefillsHpAndMp() {
        GameData.level[0] = 1;
        GameData.exp[0] = 0;
        GameData.hp[0] = 1;
        // Level 1 needs 1² × 70 + 30 = 100, so 99 stays at level 1. Adding 316 makes 415: 100 buys
        // level 2, then 2² × 70 + 30 = 310 buys level 3, and 5 remain.
        GameData.addExperience(99);
        assertEquals(1, GameData.level[0]);
        GameData.addExperience(1 + 310 + 5);
        assertEquals("100 then 310 are spent, 5 remain", 3, GameData.level[0]);
        assertEquals(5, GameData.exp[0]);
        assertEquals(GameData.maxHp(0), GameData.hp[0]);
        assertEquals(150, GameData.maxHp(0));
        assertEquals(GameData.maxMp(0), GameData.mp[0]);
        // Actor 39 shows the effect; up to 100 frames are run until it switches off.
        assertTrue("the level-up effect starts", Settings.actors[39].flags[3]);
        for (int i = 0; i < 100 && Settings.actors[39].flags[3]; i++) {
            frame();
        }
        assertFalse("it ends and gives the world back", GameScreen.cutscene || GameScreen.inCutscene);
    }

    @Test
    public void mapCollisionHasAFloorAPitAndWallsBeyondTheSides() {
        assertEquals(100, Screen.mapCols);
        // tileAt takes a column and a row: 3 is solid and 0 empty, so row 17 is the floor under
        // row 16; the side of the map reads solid and below it reads empty.
        assertEquals(3, Screen.tileAt(10, 17));
        assertEquals(0, Screen.tileAt(10, 16));
        assertEquals("pit", 0, Screen.tileAt(41, 17));
        assertEquals("platform over the path", 3, Screen.tileAt(27, 11));
        assertEquals("left of the map", 3, Screen.tileAt(-1, 16));
        assertEquals("below the map", 0, Screen.tileAt(10, 20));
        Actor p = place(0, 300);
        p.changeType(0, 0);
        for (int i = 0; i < 10; i++) {
            frame();
        }
        assertEquals("stands on the floor", 271, p.posY >> 8);
        // under a platform the player keeps standing, with room over his head
        p.posX = 440 << 8;
        p.changeType(0, 0);
        for (int i = 0; i < 5; i++) {
            frame();
        }
        assertEquals(0, p.state);
    }

    @Test
    public void aPitCostsFivePercentOfMaxHpAndRespawnsAtTheSavedPoint() {
        // x 664 is column 41, the pit. The player falls and respawns at savedX 560, losing maxHp ×
        // 5 / 100 with integer division, for example 7 when maxHp is 150.
        Actor p = place(0, 664);
        p.changeType(0, 0);
        p.savedX = 560 << 8;
        p.savedY = 271 << 8;
        for (int i = 0; i < 300 && p.posX >> 8 != 560; i++) {
            frame();
        }
        assertEquals(560, p.posX >> 8);
        assertEquals(GameData.maxHp(0) - GameData.maxHp(0) * 5 / 100, GameData.hp[0]);
        assertFalse(GameScreen.gameOver);
    }

    @Test
    public void aKilledEnemyGivesExpThenAPuffThenACoinThatGivesGold() {
        Actor p = place(0, 450);
        p.changeType(0, 0);
        // The enemy in slot baseIndex + 4 stands 30 px to the player's right, and health 1 lets
        // one hit kill it.
        Actor hopper = place(ScriptEngine.baseIndex + 4, 480);
        hopper.setState(0, 1);
        hopper.health = 1;
        int exp = GameData.exp[0] + GameData.level[0] * 1000;
        int gold = GameData.gold;
        p.setFacing(true);
        for (int i = 0; i < 60 && hopper.type == 52; i++) {
            // Each time the player is back in type 0 state 0, the test starts its attack with
            // changeType(2, 4); the loop ends once the enemy's type leaves 52.
            if (p.type == 0 && p.state == 0) {
                p.changeType(2, 4);
            }
            frame();
        }
        assertEquals("a puff", 46, hopper.type);
        assertEquals(exp + 1, GameData.exp[0] + GameData.level[0] * 1000);
        for (int i = 0; i < 100 && hopper.type == 46; i++) {
            frame();
        }
        assertEquals("a coin", 79, hopper.type);
        // The player is kept on the coin's x until gold rises, for at most 100 frames.
        for (int i = 0; i < 100 && GameData.gold == gold; i++) {
            p.posX = hopper.posX;
            frame();
        }
        assertTrue(GameData.gold > gold);
    }

    @Test
    public void scriptStepsThatWaitOnAnActorHoldTheirBatchUntilItIsDone() {
        Actor p = place(0, 300);
        p.changeType(0, 0);
        // op 6: state 13 (a jump) and wait for its end; op 9 in the same batch is done at once
        Settings.script = new short[][] {{6, 0, 13, 0, 0, 0, 2, 0, 1}, {9, 0, 1, 0, 0, 0, 0, 0, 1},
                {7, 0, 340, -41, 0, 0, 1, 0, 1}};
        Settings.scriptIndex = 0;
        Settings.scriptRunning = true;
        frame();
        assertEquals(13, p.state);
        assertEquals(99, Settings.script[1][7]);
        assertEquals(0, Settings.scriptIndex);
        for (int i = 0; i < 200 && Settings.scriptIndex == 0; i++) {
            frame();
        }
        assertEquals("the batch advances once the animation ended", 2, Settings.scriptIndex);
        // op 7: walk to x 340, done when there
        for (int i = 0; i < 300 && Settings.scriptRunning; i++) {
            frame();
        }
        assertFalse(Settings.scriptRunning);
        assertTrue(Math.abs((p.posX >> 8) - 340) < 8);
    }
    /**
     * The mask is set for one frame only, so a key is never seen as held on later frames.
     */
    private static void key(int mask) {
        Settings.pressedKeys = mask;
        frame();
        Settings.pressedKeys = 0;
    }

    @Test
    public void sevenDodgesBackNineTeleportsForwardAndTheStarSkillSpendsAllMpThenUnlocks() {
        Actor p = place(0, 300);
        p.changeType(0, 0);
        p.setFacing(true);
        frame();
        frame();
        // The test calls mask 0x80 key 7 and mask 0x200 key 9. Each move is over when the player's
        // type is back to 0, and cooldown is zeroed between the two moves.
        key(0x80);
        for (int i = 0; i < 30 && p.type != 0; i++) {
            frame();
        }
        assertTrue("7 moves back", p.posX >> 8 < 300);
        int x = p.posX >> 8;
        p.cooldown = 0;
        key(0x200);
        for (int i = 0; i < 30 && p.type != 0; i++) {
            frame();
        }
        assertTrue("9 moves forward", p.posX >> 8 > x);
        GameData.mp[0] = GameData.maxMp(0);
        // With full MP, mask 0x40000 locks input and spends all MP in the same frame; then up to
        // 200 frames are run for the lock to lift.
        key(0x40000);
        assertTrue(GameScreen.inputLocked);
        assertEquals(0, GameData.mp[0]);
        for (int i = 0; i < 200 && GameScreen.inputLocked; i++) {
            frame();
        }
        assertFalse("the skill ends and gives the keys back", GameScreen.inputLocked);
        assertEquals(0, p.type);
    }

    @Test
    public void aCeilingOverTheEdgeThePlayerFacesMakesHimCrouch() {
        Actor p = place(0, 300);
        p.changeType(0, 0);
        p.setFacing(true);
        frame();
        frame();
        // row is the tile row just above the feet and front is the column of the hitbox edge given
        // by hitBox[2]. The assert ensures the other edge is in a different column, so the solid
        // tile sits over one edge only.
        int row = ((p.posY >> 8) + p.hitBox[1]) / 16 - 1;
        int front = ((p.posX >> 8) + p.hitBox[2]) / 16;
        assertNotEquals(front, ((p.posX >> 8) + p.hitBox[0]) / 16);
        byte air = Screen.coll[row * Screen.mapCols + front];
        // A solid tile is written into the shared collision array, and the finally block puts the
        // old byte back.
        Screen.coll[row * Screen.mapCols + front] = 3;
        try {
            frame();
            assertEquals(4, p.state);
        } finally {
            Screen.coll[row * Screen.mapCols + front] = air;
        }
    }

    @Test
    public void aDamageNumberDrawsItsDigitsSideBySide() {
        GridMenu numbers = new GridMenu();
        // Spawns the number 12 at 100,100 from the camera and advances it four steps. It is then
        // drawn into a Graphics stub that records the x of every clip 17 px wide, and two digits
        // give two such clips.
        numbers.spawnParticle(Settings.cameraX + 100, Settings.cameraY + 100, 12);
        for (int i = 0; i < 4; i++) {
            numbers.updateParticles();
        }
        final java.util.Vector<Integer> clips = new java.util.Vector<>();
        Graphics screen = Settings.graphics;
        Settings.graphics = new Graphics() {
            public void setClip(int x, int y, int w, int h) {
                if (w == 17) {
                    clips.addElement(x);
                }
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }
        };
        try {
            numbers.drawParticles();
        } finally {
            Settings.graphics = screen;
        }
        assertEquals(2, clips.size());
        assertEquals("the large digits, 17 px apart", 17, clips.get(1) - clips.get(0));
    }
}
