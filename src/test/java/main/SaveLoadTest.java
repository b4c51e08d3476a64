/*
 * Checks that saving into a slot and loading it back restores the player's stats, items and stage
 * flags, by driving the running game with key presses and direct writes to its statics. The tests
 * run in name order and share one booted game. a_ leaves the game in play on 102 with slot 1
 * holding a save, b_ depends on that save, and c_ starts from the title that b_ returns to. d_ and
 * e_ call the save and load methods directly, and they delete record stores by name to produce
 * empty and missing slots.
 */
package main;

import static main.GameHarness.DOWN;
import static main.GameHarness.FIRE;
import static main.GameHarness.LSK;
import static main.GameHarness.RIGHT;
import static main.GameHarness.RSK;
import static main.GameHarness.UP;
import static main.GameHarness.press;
import static main.GameHarness.waitState;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.SmsSender;

/** The save list, door saves, the game-over reload and the records behind them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    /**
     * Invokes a private static GameScreen method that takes one int, using reflection, and unboxes
     * its result, so the named method must exist with exactly that signature and must return a
     * Boolean.
     */
    private static boolean call(String name, int slot) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return ((Boolean) m.invoke(null, slot)).booleanValue();
    }

    /**
     * The level parameter is final because the anonymous condition reads it; both statics must
     * match in the same check.
     */
    private static void inPlayAt(final int level) {
        GameHarness.waitFor("play at " + level, 30000, new GameHarness.Cond() {
            public boolean ok() {
                return Settings.state == 7 && Settings.level == level;
            }
        });
    }

    /**
     * Halts the loop between frames (as when the phone takes the screen away), optionally puts
     * the saved statics back to their power-on values, and resumes at the title menu.
     */
    private static void toTitle(boolean powerOn) {
        // Halting first and waiting 300 ms keeps the writes below from overlapping a running
        // frame.
        GameScreen.pauseGame();
        GameHarness.sleep(300);
        if (powerOn) {
            // After this reset, any stat, gold or slot value seen later can only have come from
            // the record store.
            GameData.resetAll();
            GameData.clearSlots();
            GameData.gold = 10000;
            Settings.level = 100;
            GameScreen.saveSlot = 0;
        }
        // The title is requested while the loop is halted; it only appears after resuming, which
        // waitState checks as state 5.
        cMIDlet.gameState.returnToMenu();
        GameScreen.resumeGame();
        waitState(5, 5000);
    }

    @Test
    public void a_aDoorSavesToTheChosenSlotWhichLoadsAfterARestart() {
        GameHarness.bootToTitle();
        press(FIRE);
        assertEquals(18, Settings.state);
        press(DOWN);
        assertEquals(1, GameScreen.saveSlot);
        press(FIRE); // slot 2 is empty: a new game
        inPlayAt(101);
        Settings.scriptRunning = false; // the opening cutscene is over
        GameScreen.dialogActive = false;
        // Each value is distinct (exp 36, level 2, HP 47, MP 12, gold 25, two of item 4), so every
        // assert after the reload must come from the save.
        GameData.exp[0] = 36;
        GameData.level[0] = 2;
        GameData.hp[0] = 47;
        GameData.mp[0] = 12;
        GameData.gold = 25;
        GameData.addItem(0, 4, 2);
        ScriptEngine.enterLevel(102); // what a type-51 door does
        inPlayAt(102);
        toTitle(true); // the restart
        press(FIRE);
        press(DOWN);
        assertEquals(1, GameScreen.saveSlot);
        press(FIRE); // slot 2 holds a save: 读取 / 存储 / 删除
        press(FIRE); // 读取
        inPlayAt(102);
        // The loaded game keeps slot index 1, so later door saves in this class overwrite the same
        // record.
        assertEquals(1, GameScreen.saveSlot);
        assertArrayEquals(new int[] {36, 2, 47, 12, 25},
                new int[] {GameData.exp[0], GameData.level[0], GameData.hp[0], GameData.mp[0], GameData.gold});
        assertEquals(2, GameData.getSlotQuantity(0));
        assertEquals(4, GameData.getSlotItemId(0));
    }

    /** In 102 the village chief walks the player up once per entry and talks; then HP runs out. */
    private static void die() {
        GameHarness.waitFor("the chief's talk", 20000, new GameHarness.Cond() {
            public boolean ok() {
                return Settings.dialogActive;
            }
        });
        // At most 20 presses close the chief's dialog; HP is then zeroed between frames so the
        // game finds it on its own.
        for (int i = 0; i < 20 && Settings.dialogActive; i++) {
            press(FIRE);
        }
        GameHarness.between(() -> GameData.hp[0] = 0);
        GameHarness.waitFor("the game-over panel", 10000, new GameHarness.Cond() {
            public boolean ok() {
                return GameScreen.gameOver && GameData.getHp(0) <= 0;
            }
        });
        for (int i = 0; i < 20 && GameScreen.gameOver; i++) {
            press(LSK); // 继续游戏
        }
        assertFalse(GameScreen.gameOver);
    }

    @Test
    public void b_continueAfterGameOverReloadsTheSlotOrElseRestartsAt101() throws Exception {
        // The first death reloads a_'s save from slot 1. Deleting that slot's store (names end in
        // the slot index) makes the second continue find nothing and restart at 101 with exp 0.
        die();
        inPlayAt(102);
        // HP is at the maximum rather than the 47 stored by a_, so continuing refills HP on top of
        // the load.
        assertEquals(GameData.maxHp(0), GameData.getHp(0));
        assertEquals(36, GameData.exp[0]);
        RecordStore.deleteRecordStore("RenYuJ_H_ACT1");
        die();
        inPlayAt(101);
        assertEquals(0, GameData.exp[0]);
        toTitle(false);
    }

    @Test
    public void c_deleteAsksAndEmptiesAUsedSlot() throws Exception {
        // This guarantees that slot 0 has a record to delete, then moves the cursor up to it,
        // giving up after 5 presses.
        GameScreen.saveGame(0);
        press(FIRE);
        for (int i = 0; i < 5 && GameScreen.saveSlot != 0; i++) {
            press(UP);
        }
        press(FIRE); // 读取 / 存储 / 删除
        // Two RIGHTs move from the first of the three options to the delete option.
        press(RIGHT);
        press(RIGHT);
        press(FIRE); // 是否删除存档1数据？
        // The record still exists while the question is shown; only the confirming press removes
        // it.
        assertTrue(call("isSaveRecord", 0));
        press(FIRE); // 确定
        assertFalse(call("isSaveRecord", 0));
        press(RSK);
        assertEquals(5, Settings.state);
    }

    @Test
    public void d_theSlotRecordRoundTripsAndAnEmptyOrMissingSlotLoadsNothing() throws Exception {
        // Each field set here is then overwritten with another value, so each assert can only pass
        // if loadGame restored it.
        Settings.level = 304;
        GameData.exp[0] = 7;
        GameData.level[0] = 3;
        GameData.hp[0] = 120;
        GameData.mp[0] = 33;
        GameData.upgradeLevel = 4;
        GameScreen.stageStates[16] = 2;
        GameData.slots[99] = new int[] {0, 6, 1, 2};
        GameData.stageProgress[9] = 4;
        GameData.bonuses[2][5] = 9;
        GameScreen.saveGame(2);
        Settings.level = 101;
        GameData.resetAll();
        GameData.upgradeLevel = 1;
        GameScreen.stageStates[16] = -1;
        GameData.clearSlots();
        GameData.stageProgress[9] = -1;
        GameData.bonuses[2][5] = 0;
        assertTrue(call("loadGame", 2));
        assertArrayEquals(new int[] {304, 7, 3, 120, 33, 4, 2, 4, 9},
                new int[] {Settings.level, GameData.exp[0], GameData.level[0], GameData.hp[0], GameData.mp[0],
                    GameData.upgradeLevel, GameScreen.stageStates[16], GameData.stageProgress[9], GameData.bonuses[2][5]});
        assertArrayEquals(new int[] {0, 6, 1, 2}, GameData.slots[99]);
        // The probe below turns the missing store into an empty one, so the loadGame after it
        // covers the empty case and must leave the level at 304.
        RecordStore.deleteRecordStore("RenYuJ_H_ACT2");
        assertFalse(call("isSaveRecord", 2)); // the probe leaves an empty store behind
        assertFalse(call("loadGame", 2));
        assertEquals(304, Settings.level);
    }

    @Test
    public void e_goldItemsPurchasesAndTheSmsCountAreSharedByAllSlots() throws Exception {
        GameData.clearSlots();
        GameData.addItem(0, 5, 3);
        GameData.gold = 25;
        GameScreen.saveGame(0);
        // Gold, the active flag and rewardUnlocked change after the save and are stored through
        // PurchaseScreen. The load returns 900 rather than the slot's 25, which shows these values
        // are not taken from the slot.
        GameData.gold = 900;
        GameData.active = true;
        PurchaseScreen.rewardUnlocked = true;
        PurchaseScreen.saveState(); // a purchase after the save
        GameData.gold = 0;
        GameData.active = false;
        PurchaseScreen.rewardUnlocked = false;
        GameData.clearSlots();
        assertTrue(call("loadGame", 0));
        assertEquals(900, GameData.gold);
        assertTrue(GameData.active && PurchaseScreen.rewardUnlocked);
        assertEquals(3, GameData.getSlotQuantity(0));
        // The SMS count lives in its own store; once that store is deleted, loadCount gives 0.
        SmsSender.saveCount(1);
        assertEquals(1, SmsSender.loadCount());
        RecordStore.deleteRecordStore("xue_yin_jiang_huBank");
        assertEquals(0, SmsSender.loadCount());
    }
}
