/*
 * Drives the purchase screen through real key taps on a running game, reading its private state by
 * reflection. Every test runs on one game booted once on map 201. Each test sees the results of
 * the tests before it, in name order. Sending succeeds only after Connection.setDelivering(true).
 * The helpers wait for each step to be visible before going on, so each assertion sees a settled
 * frame.
 */
package main;

import static main.GameHarness.DOWN;
import static main.GameHarness.FIRE;
import static main.GameHarness.LEFT;
import static main.GameHarness.LSK;
import static main.GameHarness.RSK;
import static main.GameHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import unnamed.SmsSender;
import unnamed.UiHelper;

/**
 * The SMS purchases, refused by the network stand-in unless a test lets it deliver, and
 * death, revive and game over. The map-306 test runs last: paying lets it leave for the world map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    @Before
    public void inPlayOnMap201() {
        // Booting happens once, so startAt runs only when an earlier test left the level. Slots
        // are cleared so that potion counts start from empty.
        if (Settings.level != 201) {
            GameHarness.startAt(201);
        }
        assertEquals(7, Settings.state);
        GameData.clearSlots();
    }

    @After
    public void refuseAgain() {
        // Puts the connection back to refusing, so the next test's first send fails unless it says
        // otherwise.
        Connection.setDelivering(false);
    }

    private static Object peek(String name) {
        try {
            Field f = PurchaseScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean open() {
        return (Boolean) peek("menuOpen");
    }

    /** 是 on the left soft key (the first presses finish the text), until one message is sent. */
    private static String[] sayYes() {
        // The first taps finish the typing, so up to ten are made until exactly one more message
        // appears. The test then waits for state 2. The entry holds the address first and the body
        // second.
        int n = Connection.SENT.size();
        for (int i = 0; i < 10 && Connection.SENT.size() == n; i++) {
            tap(LSK);
        }
        assertEquals(n + 1, Connection.SENT.size());
        GameHarness.waitFor("正在发送请稍候……", 3000, () -> (Integer) peek("state") == 2);
        return Connection.SENT.get(n);
    }

    /** 否 on the right soft key, once the text is shown whole. */
    private static void sayNo() {
        // FIRE is tapped until state 1, which the javadoc calls the whole text, and only then RSK.
        for (int i = 0; i < 10 && (Integer) peek("state") != 1; i++) {
            tap(FIRE);
        }
        tap(RSK);
        GameHarness.waitFor("the purchase screen closes", 3000, () -> !open());
    }

    private static void waitForThePrompt() {
        GameHarness.waitFor("the prompt again", 5000, () -> open() && (Integer) peek("state") <= 1);
    }

    /** Closes 支付成功 with 5. */
    private static void closeSuccess() {
        GameHarness.waitFor("支付成功", 5000, () -> (Integer) peek("state") == 3);
        for (int i = 0; i < 10 && open(); i++) {
            tap(FIRE);
        }
        assertFalse(open());
    }

    /** The status menu's buy tab, down to 购买金币 (2) or 魔法无限 (3). */
    private static void buyTab(int item) {
        // RSK opens the status menu and LEFT reaches the buy tab. item DOWN taps pick the entry,
        // and FIRE must leave the purchase screen open.
        tap(RSK);
        tap(LEFT);
        for (int i = 0; i < item; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        assertTrue(open());
    }

    private static void die() {
        GameData.damageHp(0, 999);
        Settings.actors[0].changeType(0, 10);
    }

    private static void continueGame() {
        // The tap comes only once the panel has finished opening.
        GameHarness.waitFor("the game-over panel", 10000, () -> GameScreen.gameOver && UiHelper.isPanelReady());
        tap(LSK); // 继续游戏: slot 1 again
        GameHarness.waitState(7, 30000);
        assertFalse(GameScreen.gameOver);
    }

    private static void assertPotions(int count) {
        // Expects slot 0 to hold item 2 and slot 1 to hold item 5, count of each.
        assertEquals(2, GameData.getSlotItemId(0));
        assertEquals(count, GameData.getSlotQuantity(0));
        assertEquals(5, GameData.getSlotItemId(1));
        assertEquals(count, GameData.getSlotQuantity(1));
    }

    @Test
    public void buysGoldRefusedByTheNetworkThenDeliveredWhenTheTestLetsIt() {
        GameData.gold = 0;
        buyTab(2);
        String[] sms = sayYes();
        assertEquals("sms://1066000000", sms[0]);
        // Only the fixed start and end of the body are checked; the part between is not.
        assertTrue(sms[1], sms[1].startsWith("JG 117 012 Z600 0 0 0 1.0.0 ") && sms[1].endsWith(" 06 04 Z600"));
        waitForThePrompt();
        // The refused send changed neither gold nor the slots.
        assertEquals(0, GameData.gold);
        assertEquals(0, GameData.countSlotsByKind(0));
        Connection.setDelivering(true);
        sayYes();
        closeSuccess();
        assertEquals(20000, GameData.gold);
        assertPotions(5);
        // Closing the success screen leaves state 17; RSK returns to play in state 7.
        assertEquals(17, Settings.state);
        tap(RSK);
        assertEquals(7, Settings.state);
    }

    @Test
    public void onceOnlyItemsSayTheyAreOnAndUnlimitedMpIsNotSpent() {
        GameData.mp[0] = 0;
        Connection.setDelivering(true);
        buyTab(3);
        sayYes();
        closeSuccess();
        assertTrue(PurchaseScreen.rewardUnlocked);
        assertEquals(GameData.maxMp(0), GameData.getMp(0));
        GameData.spendMp(0, 5);
        // Spending 5 MP leaves it at the maximum once the unlimited item is on.
        assertEquals(GameData.maxMp(0), GameData.getMp(0));
        int sent = Connection.SENT.size();
        tap(FIRE); // 魔法无限 again: 此功能已经开启 closes by itself
        GameHarness.waitFor("the notice closes", 10000, () -> !open());
        // A second buy of the same item sends no message.
        assertEquals(sent, Connection.SENT.size());
        tap(RSK);
        assertEquals(7, Settings.state);
    }

    @Test
    public void revivingIsOfferedOnlyOnceAllLevelsAreBoughtElseDeathEndsTheGame() {
        // With GameData.active false, a death goes straight to game over, and continuing restores
        // full HP.
        die();
        continueGame();
        assertEquals(GameData.maxHp(0), GameData.getHp(0));
        GameData.active = true;
        try {
            die();
            GameHarness.waitFor("the revive offer", 10000, () -> open());
            assertEquals(1, PurchaseScreen.selectedItem);
            sayNo();
            assertTrue(GameScreen.gameOver);
            GameHarness.sleep(1000);
            // After refusing, the offer must not reopen within a second.
            assertFalse("offered again", open());
            continueGame();
            GameData.active = true; // the load read it back from the store
            die();
            GameHarness.waitFor("the revive offer", 10000, () -> open());
            Connection.setDelivering(true);
            sayYes();
            closeSuccess();
            assertFalse(GameScreen.gameOver);
            assertEquals(GameData.maxHp(0), GameData.getHp(0));
            assertEquals(GameData.maxMp(0), GameData.getMp(0));
            // Paying revives in place: no game over, HP and MP full, actor state 0 and five of
            // each potion.
            assertEquals(0, Settings.actors[0].state);
            assertPotions(5);
        } finally {
            // The flag is cleared and stored again even when an assertion fails, so later tests
            // see no revive offer.
            GameData.active = false;
            PurchaseScreen.saveState();
        }
    }

    @Test
    public void theTwoMessagesForAllLevelsResumeAfterARestartAndOpenTheWayOnFrom306() {
        Settings.level = 306;
        int x = Settings.actors[0].posX;
        ScriptEngine.enterLevel(-1);
        assertEquals(0, PurchaseScreen.selectedItem);
        sayNo();
        // Refusing pushes the actor back by 50 << 8 = 12800 position units.
        assertEquals(x - (50 << 8), Settings.actors[0].posX);
        assertEquals(7, Settings.state);
        Connection.setDelivering(true);
        ScriptEngine.enterLevel(-1);
        sayYes();
        waitForThePrompt(); // one of two sent: asked again for the second
        // One of the two messages is counted as sent, and GameData.active stays false.
        assertEquals(1, SmsSender.loadCount());
        assertFalse(GameData.active);
        sayNo();
        SmsSender.sentCount = 0; // as after a restart
        ScriptEngine.enterLevel(-1);
        // With the in-memory count zeroed, entering the level must read the one sent message back
        // before the second send.
        GameHarness.waitFor("the count read back", 3000, () -> SmsSender.sentCount == 1);
        sayYes();
        closeSuccess();
        assertTrue(GameData.active);
        assertEquals(0, SmsSender.loadCount());
        assertPotions(5);
        ScriptEngine.enterLevel(-1);
        assertFalse(open());
        // Once paid, entering the level opens no purchase screen and moves to state 19.
        assertEquals(19, Settings.state);
    }
}
