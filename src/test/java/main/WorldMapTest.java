/*
 * Drives the running game through a shared harness to check what happens between stages: the
 * world-map hand-off, the stage progress kept in GameData, boss deaths, per-stage weather
 * particles and the ending. play boots to the title and starts a new game only while
 * cMIDlet.gameState is null, then jumps straight into a map with ScriptEngine.enterLevel. Later
 * tests reuse that same running game, so static state such as stageProgress or GameData.active
 * carries over unless a test puts it back. waitPlaying keeps the player alive and presses FIRE
 * through dialogs so that long waits are not ended by death or a modal message.
 */
package main;

import static main.GameHarness.FIRE;
import static main.GameHarness.RIGHT;
import static main.GameHarness.RSK;
import static main.GameHarness.UP;
import static main.GameHarness.press;
import static main.GameHarness.waitFor;
import static main.GameHarness.waitState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The world map between stages, and the stage rules it leads into. */
public class WorldMapTest {

    /** A new game from the title, then a jump past the opening cutscene into the given map. */
    private static void play(int level) {
        // Booting only happens on the first call; later calls skip it and just re-enter a level in
        // the game that is already running.
        if (cMIDlet.gameState == null) {
            GameHarness.bootToTitle();
            press(FIRE);
            waitState(18, 5000);
            press(FIRE);
            waitFor("level 101", 30000, () -> Settings.level == 101 && Settings.state == 7);
        }
        // Both steps run inside paused, so the script flag is cleared and the new level entered
        // together before the game resumes.
        GameHarness.paused(() -> {
            Settings.scriptRunning = false;
            ScriptEngine.enterLevel(level);
        });
        waitState(7, 30000);
    }

    private static void waitForLevel(int level) {
        waitFor("level " + level, 40000, () -> Settings.level == level && Settings.state == 7);
    }

    /** Waits while playing on, kept alive, closing each dialog that opens. */
    private static void waitPlaying(String what, long millis, GameHarness.Cond c) {
        waitFor(what, millis, () -> {
            // Hit points are refilled on every poll, so enemies met during the wait cannot end the
            // run.
            GameData.hp[0] = GameData.maxHp(0);
            if (GameScreen.dialogActive) {
                press(FIRE);
            }
            return c.ok();
        });
    }

    /** The same, walking right meanwhile. */
    private static void walkRight(String what, GameHarness.Cond c) {
        waitPlaying(what, 10000, () -> {
            GameHarness.down(RIGHT);
            return c.ok();
        });
        // RIGHT is released once the condition holds, so the next wait does not keep walking.
        GameHarness.up(RIGHT);
    }

    /** Reads the purchase screen's open flag, and closes the screen. */
    private static boolean closePurchase() throws Exception {
        // menuOpen is a private static field, so it is read and written by reflection with a null
        // target; setting it to false is what closes the screen.
        java.lang.reflect.Field f = PurchaseScreen.class.getDeclaredField("menuOpen");
        f.setAccessible(true);
        boolean open = f.getBoolean(null);
        f.setBoolean(null, false);
        return open;
    }

    @Test
    public void theLastDoorOfAStageOpensTheWorldMapAndTheNextStageStarts() {
        play(202);
        int doorX = 0;
        // Sprites are scanned from index 6, and the last one whose spriteData entry is 51 gives
        // the door's X. That is the same type the door actor holds in the boss test, and the X
        // stays 0 if no such sprite exists.
        for (int i = 6; i < Settings.spriteCount; i++) {
            if (Settings.spriteData[Settings.spriteBase[i]] == 51) {
                doorX = Settings.spriteOrigins[i][0];
            }
        }
        final int x = doorX;
        // Shift binds more loosely than minus, so this is (x - 50) << 8. For x = 1000 that gives
        // 950 * 256 = 243200 in the 8-bit fixed-point units of posX.
        GameHarness.between(() -> Settings.actors[0].posX = x - 50 << 8);
        // Waits for the camera to come within 240 of the door before walking into it.
        waitPlaying("the camera", 10000, () -> Settings.cameraX > x - 240);
        walkRight("the map", () -> Settings.state == 19);
        waitForLevel(301);
        // the marker reached stage 3; the new stage was saved on the way in
        assertEquals(4, GameData.stageProgress[2]);
        assertEquals(-1, GameData.stageProgress[3]);
    }

    @Test
    public void theMapLeadsToTheNextStageUntilAllAreClearedThenTheStageIsPicked() {
        // A copy is kept because the test overwrites every entry with 4 further down.
        int[] codes = (int[]) GameData.stageProgress.clone();
        play(802);
        // Entering level -1 is how these tests leave the current map through its exit.
        GameHarness.paused(() -> ScriptEngine.enterLevel(-1));
        waitForLevel(901);
        assertEquals(4, GameData.stageProgress[8]);
        // every stage cleared: the map waits for a pick; "previous" from stage 2 wraps to stage 9
        for (int i = 0; i < GameData.stageProgress.length; i++) {
            GameData.stageProgress[i] = 4;
        }
        GameHarness.paused(() -> {
            // The exit is made from level 505, so the map opens with stage 5's marker.
            Settings.level = 505;
            ScriptEngine.enterLevel(-1);
        });
        waitState(19, 5000);
        // The map is given half a second before UP and FIRE are pressed.
        GameHarness.sleep(500);
        press(UP);
        press(FIRE);
        waitForLevel(901);
        assertEquals(4, GameData.stageProgress[5]);
        GameData.stageProgress = codes;
    }

    @Test
    public void theExitOf306IsAPurchaseUntilPaidThenTheMap() throws Exception {
        play(306);
        GameHarness.paused(() -> ScriptEngine.enterLevel(-1));
        assertEquals(7, Settings.state);
        // While GameData.active is false, the exit leaves the state at 7 and opens the purchase
        // menu instead of the map.
        assertTrue(closePurchase());
        GameData.active = true;
        GameHarness.paused(() -> ScriptEngine.enterLevel(-1));
        assertEquals(19, Settings.state);
        waitForLevel(401);
        // Resetting active here lets later tests meet the unpaid path again.
        GameData.active = false;
    }

    @Test
    public void bossDeathsOpenTheExitOrEndTheStageAndWeatherFollowsTheStage() {
        // 306: the turret's death switches on the door and the heal stone after its shots
        play(306);
        Actor boss = Settings.actors[ScriptEngine.baseIndex];
        Actor door = Settings.actors[ScriptEngine.baseIndex + 10];
        assertEquals(67, boss.type);
        assertFalse(door.flags[3]);
        // 150 << 8 is 38400, placing the player 150 whole units left of the boss.
        GameHarness.between(() -> Settings.actors[0].posX = boss.posX - (150 << 8));
        walkRight("the boss intro", () -> !GameScreen.bossIntro);
        waitPlaying("script 306", 30000, () -> !Settings.scriptRunning);
        boss.health = 0;
        waitPlaying("the door", 10000, () -> door.flags[3]);
        assertEquals(51, door.type);
        assertTrue(Settings.actors[ScriptEngine.baseIndex + 11].flags[3]);
        // The weather particle count differs by stage: 10 here, 5 in stage 4 and none in stage 8.
        assertEquals(10, GameScreen.screen.particles.length);
        // 407: any death there ends the stage, here during the level-up it brings, standing
        // where its dive (Actor.updateGuard, state 4) brings it back up
        play(407);
        assertEquals(5, GameScreen.screen.particles.length);
        // Exp is set one short of the next level, so the experience from this death brings the
        // level-up.
        GameData.exp[0] = GameData.expNeeded(0) - 1;
        int level = GameData.level[0];
        GameHarness.between(() -> {
            // 73472 is 287 << 8, a Y of 287 in whole units.
            Settings.actors[ScriptEngine.baseIndex].posY = 73472;
            Settings.actors[ScriptEngine.baseIndex].health = -1;
        });
        waitPlaying("the map", 10000, () -> Settings.state == 19);
        assertTrue(GameData.level[0] > level);
        waitForLevel(501);
        // the level-up's freeze of all actors but the player ends with the stage
        assertFalse(GameScreen.cutscene);
        // stage 8 has no weather
        play(801);
        assertNull(GameScreen.screen.particles);
    }

    @Test
    public void theLastBossTurnsAtSixtyPercentAndItsDefeatEndsTheGame() {
        play(905);
        Actor boss = Settings.actors[ScriptEngine.baseIndex];
        waitPlaying("script 905", 30000, () -> !Settings.scriptRunning && !GameScreen.bossIntro);
        // Integer arithmetic sets exactly 60 percent; a maxHealth of 500 gives 300.
        boss.health = boss.maxHealth * 60 / 100;
        waitPlaying("the second form", 10000, () -> boss.type == 48);
        boss.health = 0;
        waitPlaying("the ending", 10000, () -> GameScreen.stageStates[4] == 0);
        waitPlaying("the epilogue", 60000, () -> Settings.state == 16);
        assertFalse(Settings.scriptRunning);
        // Only the first character of the shown message is compared with the story text.
        assertEquals(GameData.storyText[1].charAt(0), unnamed.UiHelper.messageText[0].charAt(0));
        press(RSK);
        waitState(5, 5000);
    }

    @Test
    public void theWalkerBossCrossesTheScreenBeforeItComesBackAtTheEdge() {
        play(606);
        Actor boss = Settings.actors[ScriptEngine.baseIndex];
        assertEquals(69, boss.type);
        GameHarness.between(() -> Settings.actors[0].posX = boss.posX - (150 << 8));
        walkRight("the boss intro", () -> !GameScreen.bossIntro);
        waitPlaying("the boss's words", 10000, () -> GameScreen.stageStates[2] == 0 && !GameScreen.dialogActive);
        // State 16 is forced directly; 300 ms later the boss should still be in it and should have
        // moved.
        GameHarness.between(() -> boss.setState(16, 1));
        int x = boss.posX;
        GameHarness.sleep(300);
        assertEquals("still crossing", 16, boss.state);
        assertTrue(boss.posX != x);
        waitPlaying("the edge", 10000, () -> boss.state == 17);
    }
}
