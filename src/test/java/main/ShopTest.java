/*
 * Plays the shop and the status menu on map 201 through key taps, and checks the gold, item slots,
 * upgrade level and stats that result. Before each test the game is in play on 201, with item
 * slots emptied and upgrade level 1. The helpers openShop, dismiss and leaveShop walk from play
 * into the shop, through a message box, and back out to state 7. The last test calls GameData
 * directly to check potion caps and cloak swapping.
 */
package main;

import static main.GameHarness.DOWN;
import static main.GameHarness.FIRE;
import static main.GameHarness.LEFT;
import static main.GameHarness.LSK;
import static main.GameHarness.RIGHT;
import static main.GameHarness.RSK;
import static main.GameHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The merchant's shop, the status menu's tabs, and the rules they rest on. */
public class ShopTest {
    @Before
    public void inPlayOnMap201() {
        // The game restarts only when it is on another level, so the tests share the running map.
        // Slots and upgrade level are reset every time because the tests change them.
        if (Settings.level != 201) {
            GameHarness.startAt(201);
        }
        assertEquals(7, Settings.state);
        GameData.clearSlots();
        GameData.upgradeLevel = 1;
    }

    /**
     * Returns the first non-null actor of type 56 and fails the test if there is none.
     */
    private static Actor merchant() {
        for (int i = 0; i < Settings.actors.length; i++) {
            if (Settings.actors[i] != null && Settings.actors[i].type == 56) {
                return Settings.actors[i];
            }
        }
        throw new AssertionError("no merchant on map 201");
    }

    /** Stands by the merchant and presses 5 until his dialog has closed into the shop. */
    private static void openShop() {
        // Moves the player onto the merchant's x between frames, then presses FIRE until the state
        // leaves 7; 3 is the state that the shop tests work in.
        GameHarness.between(() -> Settings.actors[0].posX = merchant().posX);
        GameHarness.pressUntilLeaving(7, FIRE);
        assertEquals(3, Settings.state);
    }

    /** Closes the message box with the left soft key (the first press may only finish its text). */
    private static void dismiss() {
        for (int i = 0; i < 10 && Settings.dialogActive; i++) {
            tap(LSK);
        }
        assertFalse(Settings.dialogActive);
    }

    /** Back from a grid to the shop's list, down to 退出商店 and out. */
    private static void leaveShop(int downs) {
        // The exit is the third entry of the list: 2 DOWNs from the buy entry and 1 from the sell
        // entry, which is why callers pass 2 after buying and 1 after selling.
        tap(RSK);
        for (int i = 0; i < downs; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        assertEquals(7, Settings.state);
    }

    @Test
    public void buysAPotionFromTheMerchantAndDrinksItFromTheStatusMenu() {
        GameData.gold = 1000;
        GameData.mp[0] = 0;
        final Actor player = Settings.actors[0];
        final Actor merchant = merchant();
        GameHarness.down(RIGHT);
        // Walks for real instead of moving the player directly, and stops within 8 pixels (8 << 8
        // in fixed point) left of the merchant.
        GameHarness.waitFor("the player reaches the merchant", 10000, () -> player.posX >= merchant.posX - (8 << 8));
        GameHarness.up(RIGHT);
        GameHarness.pressUntilLeaving(7, FIRE);
        assertEquals(3, Settings.state);
        tap(FIRE); // 购买道具: the grid, on 初级回体膏
        tap(FIRE); // quantity 1
        tap(FIRE); // 是否购买？
        tap(FIRE); // 是
        // 1000 − 930 = 70, the price of the first grid item, which lands in slot 0 as item id 0.
        assertEquals(930, GameData.gold);
        assertEquals(0, GameData.getSlotItemId(0));
        assertEquals(1, GameData.getSlotQuantity(0));
        dismiss(); // 购买成功
        leaveShop(2);
        tap(RSK); // the status menu
        assertEquals(17, Settings.state);
        tap(LEFT);
        tap(LEFT); // tab 3, the items
        tap(FIRE); // picks the potion
        tap(FIRE); // 使用
        tap(FIRE); // 是否使用初级回体膏？
        tap(FIRE); // 是
        // MP started at 0, so 15 is what the potion gives; its only unit is used, leaving no slot
        // of kind 0.
        assertEquals(15, GameData.getMp(0));
        assertEquals(0, GameData.countSlotsByKind(0));
        tap(RSK);
        assertEquals(7, Settings.state);
    }

    @Test
    public void theQuantityBoxMultipliesTheBuyPriceAndSellingPaysTheSellPrice() {
        GameData.gold = 1000;
        openShop();
        tap(FIRE);
        tap(RIGHT);
        tap(RIGHT);
        tap(RIGHT); // 初级回血露, 40 gold
        tap(FIRE);
        tap(RIGHT);
        tap(RIGHT); // 3 of them
        tap(FIRE);
        tap(FIRE);
        // Three RIGHTs reach the fourth item at 40 gold, and two RIGHTs raise the quantity from 1
        // to 3: 1000 − 3 × 40 = 880.
        assertEquals(1000 - 3 * 40, GameData.gold);
        assertEquals(3, GameData.getSlotQuantity(0));
        dismiss();
        tap(RSK);
        tap(DOWN); // 卖出道具
        tap(FIRE);
        tap(FIRE);
        tap(RIGHT); // 2 of them, at 20 each
        tap(FIRE);
        tap(FIRE);
        // One RIGHT sets the sale quantity to 2 at 20 each, half the buy price: 880 + 40 = 920,
        // and 1 of the 3 is left.
        assertEquals(880 + 2 * 20, GameData.gold);
        assertEquals(1, GameData.getSlotQuantity(0));
        dismiss();
        leaveShop(1);
    }

    @Test
    public void aShortfallOffersTheGoldPurchaseOrFailsWhenPaymentIsOff() {
        GameData.gold = 60;
        openShop();
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        tap(FIRE); // 初级回体膏 costs 70
        // With 60 gold against a price of 70, the shortfall sets PurchaseScreen.selectedItem to 3
        // instead of failing at once.
        assertEquals(3, PurchaseScreen.selectedItem);
        tap(FIRE); // the whole text
        tap(RSK); // 否
        // With soundEnabled off, the same shortfall ends in the failure text. The finally block
        // turns it back on so that later tests still get the purchase offer.
        PurchaseScreen.soundEnabled = false;
        try {
            tap(FIRE); // 是 on 是否购买？ again
            assertEquals("购买失败，金币不足。", GameScreen.currentText);
            assertEquals(60, GameData.gold);
            assertEquals(0, GameData.countSlotsByKind(0));
            dismiss();
            leaveShop(2);
            tap(RSK);
            tap(RIGHT);
            tap(RIGHT); // tab 2, the upgrade
            tap(FIRE);
            // Upgrading from level 1 costs 500, more than the 60 held, so the level stays at 1.
            tap(FIRE); // 是: 500 gold needed
            assertEquals("升级失败，金币不足。", GameScreen.currentText);
            assertEquals(1, GameData.getUpgradeLevel());
            dismiss();
            tap(RSK);
            assertEquals(7, Settings.state);
        } finally {
            PurchaseScreen.soundEnabled = true;
        }
    }

    @Test
    public void theCloakInUseIsNotSoldAndTheUpgradeCostsFiveHundredPerGrade() {
        GameData.gold = 1500;
        // The kind-1 item 6 is put in slot 0 and applied, so it is in use; the sale is refused and
        // both gold and the slot are unchanged.
        GameData.addItem(1, 6, 1);
        GameData.applySlotEffect(0, 1);
        openShop();
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        assertEquals("此物品正在使用无法出售。", GameScreen.currentText);
        assertEquals(1500, GameData.gold);
        assertEquals(6, GameData.getSlotItemId(0));
        dismiss();
        leaveShop(1);
        tap(RSK);
        tap(RIGHT);
        tap(RIGHT);
        // The upgrade costs 500 per grade: 500 at level 1 and 1000 at level 2, so 1500 − 500
        // leaves 1000.
        assertEquals(500, GameData.upgradeCost(GameData.getUpgradeLevel()));
        tap(FIRE);
        tap(FIRE);
        assertEquals(1000, GameData.gold);
        assertEquals(2, GameData.getUpgradeLevel());
        assertEquals(1000, GameData.upgradeCost(GameData.getUpgradeLevel()));
        assertEquals(6 + 9 + 22, GameData.attackPower(0));
        dismiss();
        tap(RSK);
        assertEquals(7, Settings.state);
    }

    @Test
    public void potionsRestoreUpToTheMaximumAndOneCloakIsWornAtATime() {
        // Starting from resetAll gives the level-1 caps seen below: MP 25 and HP 50.
        GameData.resetAll();
        GameData.addItem(0, 1, 2);
        GameData.addItem(0, 5, 1);
        GameData.addItem(1, 6, 1);
        GameData.addItem(1, 8, 1);
        // Slot 0 still holds one of its two units, so false means the slot survives; 5 + 30 MP is
        // held at 25.
        assertFalse(GameData.applySlotEffect(0, 1));
        assertEquals(25, GameData.getMp(0)); // +30, held at the maximum 25
        // 50 − 45 leaves 5 HP. The potion in slot 1 heals back to 50 and empties its slot, so the
        // two cloaks shift from slots 2 and 3 to slots 1 and 2.
        GameData.damageHp(0, 45);
        assertTrue(GameData.applySlotEffect(1, 1)); // the last unit empties the slot
        assertEquals(50, GameData.getHp(0));
        assertEquals(6, GameData.getSlotItemId(1)); // the cloaks moved up
        GameData.applySlotEffect(1, 1);
        assertEquals(5 + 10, GameData.defensePower(0));
        GameData.applySlotEffect(2, 1);
        assertEquals(5 + 50, GameData.defensePower(0));
        // Wearing the second cloak sets the fourth int of the first cloak's slot to 0, so only one
        // cloak counts toward defense.
        assertEquals(0, GameData.getSlots()[1][3]);
    }
}
