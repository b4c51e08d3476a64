/*
 * Runs an in-game SMS purchase dialog and a recommended-games menu. beginPurchase picks one of
 * eight table entries and opens the dialog. update is then called each frame: it draws the prompt
 * and steps a state machine through confirm, sending, success, failure and decline. Billing
 * messages go out through SmsSender, and once enough have been sent grantReward applies the
 * reward. saveState and loadState write and read purchase limits, unlock flags, gold and the
 * GameData slot table as one RecordStore record, in the same field order. renderMenu is a separate
 * per-frame screen that lists titles and opens a download link taken from an application property.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.DeviceInfo;
import unnamed.Renderer;
import unnamed.UiHelper;

public final class PurchaseScreen {
    static boolean soundEnabled = true;
    /**
     * Set by the unlimited-magic reward and persisted by saveState and loadState.
     */
    static boolean rewardUnlocked = false;
    private static unnamed.SmsSender smsSender;
    private static boolean menuOpen;
    /**
     * Eight prompts in two halves of four: entries 0-3 serve pay channel 0 and 4-7 serve channel
     * 1. Each half is ordered all levels, revive, unlimited magic, gold, so the kind is always
     * selectedItem % 4.
     */
    private static String[] purchaseTexts =
            { "朝廷为何对封魔刃如此执着？封魔刃隐藏了什么秘密？焱能否救出小蝶？一切只是序幕，精彩刚刚开始。只需支付信息费4元立即开启所有关卡，需发送2条信息，2元/条（不含通信费）。合计4元。确定后将自动发送计费短信，是否支付？" //全部关卡
            , "立即原地复活，满血满法，另赠送5个高级血药，5个高级法药。您只需要支付信息费2元，发送1条信息，2元/条（不含通信费）。合计2元。确定后将自动发送计费短信，是否支付？" //复活
            , "立即开启魔法无限功能，另赠送5个高级血药，5个高级法药。您只需要支付信息费2元，发送1条信息，2元/条（不含通信费）。合计2元。确定后将自动发送计费短信，是否支付？" //无限
            , "立即获得20000金币，另赠送5个高级血药，5个高级法药。您只需要支付信息费2元，发送1条信息，2元/条（不含通信费）。合计2元。确定后将自动发送计费短信，是否支付？" //金币
            , "朝廷为何对封魔刃如此执着？封魔刃隐藏了什么秘密？焱能否救出小蝶？一切只是序幕，精彩刚刚开始。只需支付信息费4元立即开启所有关卡，发送1条信息，4元/条（不含通信费）。合计4元。确定后将自动发送计费短信，是否支付？" //全部关卡
            , "立即原地复活，满血满法，另赠送5个高级血药，5个高级法药。您只需要支付信息费2元，发送1条信息，2元/条（不含通信费）。合计2元。确定后将自动发送计费短信，是否支付？" //复活
            , "立即开启魔法无限功能，另赠送5个高级血药，5个高级法药。您只需要支付信息费2元，发送1条信息，2元/条（不含通信费）。合计2元。确定后将自动发送计费短信，是否支付？" //无限
            , "立即获得20000金币，另赠送5个高级血药，5个高级法药。您只需要支付信息费2元，发送1条信息，2元/条（不含通信费）。合计2元。确定后将自动发送计费短信，是否支付？" //金币
    };
    /**
     * Messages needed per entry, indexed like purchaseTexts.
     */
    private static int[] smsCounts = { 2, 1, 1, 1, 1, 1, 1, 1 };
    /**
     * Total price per entry; costs / smsCounts gives the price of one message, e.g. entry 0: 4 / 2
     * = 2.
     */
    private static int[] costs = { 4, 2, 2, 2, 4, 2, 2, 2 };
    /**
     * Remaining purchases per entry: 1 allows one more and 0 makes update show the already-enabled
     * notice. -1 never changes because grantReward only decrements positive values, so revive and
     * gold can be bought repeatedly.
     */
    private static int[] usageCounts = { 1, -1, 1, -1, 1, -1, 1, -1
    };
    public static int selectedItem;
    /**
     * Dialog state for update: 0 prompt shown, 1 awaiting yes/no, 2 sending, 3 success, 4 failure,
     * 5 declined.
     */
    private static int state;
    private static DeviceInfo platformHelper;
    /**
     * Selects which half of the per-entry tables is used and how the SMS target and payload are
     * built.
     */
    private static int payChannel;
    /**
     * Two code rows appended to the message body, one column per entry, indexed by selectedItem.
     */
    private static String[][] smsCodes =
            { { "01", "03", "10", "06", "01", "03", "10", "06" },
            { "01", "02", "03", "04", "01", "02", "03", "04" } };
    private int cursor;
    private String[] gameTitles;
    /**
     * Makes the success dialog wait at least one more call after its text finishes before the
     * close key is accepted.
     */
    private static boolean confirmPending;

    static
    {
        // The pay channel is read once here and stays fixed for the session.
        smsSender = new unnamed.SmsSender();
        menuOpen = false;
        selectedItem = 0;
        state = 0;
        platformHelper = new DeviceInfo(cMIDlet.midlet);
        payChannel = DeviceInfo.getChannel();
    }

    /**
     * cursor and gameTitles serve only renderMenu; the purchase dialog uses static state alone.
     */
    public PurchaseScreen()
    {
        cursor = 0;
        gameTitles =
                new String[] { "《少林II元火传奇》", "《少林寺III》", "《情剑天涯-时空之恋》",
                "《情剑天涯II魔界情缘》" };
    }

    public static void beginPurchase(int index)
    {
        // Item 0 is refused once GameData.active is set, and item 1 only runs while it is set.
        // grantReward sets busy when an all-levels purchase completes.
        if (GameData.active && index == 0)
            return;
        if (!GameData.active && index == 1)
            return;
        UiHelper.setTextComplete(false);
        // Maps the item kind into the channel's half of the tables, e.g. index 2 on channel 1
        // gives 2 + 1 * 4 = 6.
        selectedItem = index + payChannel * (smsCounts.length / 2);
        state = 0;
        menuOpen = true;
    }

    public static boolean update()
    {
        // Returns false without drawing when no purchase is open, so callers can tell whether the
        // dialog still owns the frame.
        if (!menuOpen)
            return false;
        GameScreen.drawBackPanel(0, 0, 240, 320, 0, 0);
        switch (state)
        {
            case 0:
            case 1:
                // An entry whose one-time purchase is used up shows a notice instead of the offer
                // and closes once its text finishes.
                if (usageCounts[selectedItem] == 0)
                {
                    drawDialog("此功能已经开启，不用再次开启。                    ",
                            240, 200, 60);
                    if (UiHelper.isTextComplete())
                    {
                        state = 0;
                        menuOpen = false;
                        UiHelper.setTextComplete(false);
                    }
                    break;
                }
                StringBuffer buffer = new StringBuffer();
                buffer.append(purchaseTexts[selectedItem]);
                // For entry 0 the sent count is reloaded from storage, because grantReward saves
                // it only for that entry, so a partly paid entry-0 purchase is shown with its
                // remainder.
                if (selectedItem == 0)
                {
                    unnamed.SmsSender.sentCount = unnamed.SmsSender
                            .loadCount();
                }
                // With 2 messages needed and 1 already sent, the prompt reports 1 sent and 2 - 1 =
                // 1 remaining.
                if (unnamed.SmsSender.sentCount > 0)
                {
                    buffer
                            .append(new StringBuffer("您已经成功发送过")
                                    .append(unnamed.SmsSender.sentCount).append("条短信。只需再发送")
                                    .append((smsCounts[selectedItem] - unnamed.SmsSender.sentCount))
                                    .append("条短信便可支付成功。").toString());
                }
                drawDialog(buffer.toString(), 220, 200, 60);
                if (UiHelper.isTextComplete() && !UiHelper.hasNextPage())
                {
                    UiHelper.drawSoftKeys(Settings.graphics, "是", "否");
                    // The first complete frame only moves state 0 to 1, so the yes/no keys are
                    // read no earlier than the next call.
                    if (state == 1)
                    {
                        // Key 32768 accepts the offer and 65536 declines it.
                        if (GameScreen.isKeyHeld(32768))
                        {
                            if (selectedItem == 0)
                            {
                                unnamed.SmsSender.sentCount = unnamed.SmsSender
                                        .loadCount();
                            }
                            // If messages already sent cover the whole price, the reward is
                            // granted without sending more.
                            if (smsCounts[selectedItem]
                                    - unnamed.SmsSender.sentCount <= 0)
                            {
                                grantReward();
                                state = 3;
                            } else
                            {
                                String number = "1066000000";
                                String prefix = "JG";
                                String[] parts = new String[2];
                                // Channel 0 asks for a target by per-message price and channel 1
                                // by item kind plus one, e.g. entry 5 gives 5 - 4 + 1 = 2. The
                                // defaults above stay for any null part, and for any other channel
                                // both parts stay null.
                                if (payChannel == 0)
                                {
                                    parts = unnamed.DeviceInfo.getSmsTarget(costs[selectedItem]
                                            / smsCounts[selectedItem]);
                                } else if (payChannel == 1)
                                {
                                    parts = platformHelper
                                            .requestSmsTarget(
                                                    (selectedItem - smsCounts.length / 2) + 1,
                                                    117);
                                }
                                if (parts[1] != null)
                                {
                                    number = parts[1];
                                }
                                if (parts[0] != null)
                                {
                                    prefix = parts[0];
                                }
                                String payload = null;
                                String body = new StringBuffer(" 117 012 Z600 ")
                                        .append(DeviceInfo.getProviderId()).append(" ")
                                        .append(DeviceInfo.getGameId()).append(" ")
                                        .append(DeviceInfo.getChannelId()).append(" ")
                                        .append(DeviceInfo.getVersion()).append(" ")
                                        .append(DeviceInfo.getHandsetModel()).append(" ")
                                        .append(smsCodes[0][selectedItem])
                                        .append(" ").append(
                                                smsCodes[1][selectedItem])
                                        .append(" ").append("Z600").toString();
                                // Channel 0 sends the prefix followed by the device and code
                                // fields, and channel 1 sends only the prefix. Any other channel
                                // leaves payload null and goes to the failure state.
                                switch (payChannel)
                                {
                                    case 0:
                                        payload = new StringBuffer(String.valueOf(prefix)).append(body)
                                                .toString();
                                        break;
                                    case 1:
                                        payload = prefix;
                                        break;
                                }
                                if (payload == null)
                                {
                                    state = 4;
                                    // This break leaves the state switch, so the text-complete
                                    // flag is not reset on this path.
                                    break;
                                }
                                // Only the messages still outstanding are sent.
                                smsSender.send(smsCounts[selectedItem]
                                        - unnamed.SmsSender.sentCount, number, payload);
                                state = 2;
                            }
                            UiHelper.setTextComplete(false);
                        } else if (GameScreen.isKeyHeld(65536))
                        {
                            // State 5 applies the consequences of refusing on a later call.
                            state = 5;
                        }
                    } else
                    {
                        state = 1;
                    }
                }
                break;
            case 2:
                drawDialog("正在发送请稍候……", 240, 200, 60);
                // Waits until the text has finished and the sender is no longer busy; a result of
                // 0 counts as success.
                if (UiHelper.isTextComplete()&&(!unnamed.SmsSender.isBusy()))
                {
                    UiHelper.setTextComplete(false);
                    if (unnamed.SmsSender.getResult() == 0)
                    {
                        if (unnamed.SmsSender.sentCount >= smsCounts[selectedItem])
                        {
                            grantReward();
                        } else
                        {
                            // Too few messages went out, so the purchase is reopened through
                            // beginPurchase.
                            beginPurchase(selectedItem);
                        }
                    } else
                    {
                        state = 4;
                    }
                }
                break;
            case 3:
                drawDialog("支付成功！请您及时保存游戏，祝您游戏愉快。", 220, 200, 60);
                if (UiHelper.isTextComplete())
                {
                    // Key 49184 closes the dialog only after confirmPending was set on an earlier
                    // call; input is then cleared through resetKeys(0).
                    if (confirmPending && GameScreen.isKeyHeld(49184))
                    {
                        state = 0;
                        menuOpen = false;
                        UiHelper.setTextComplete(false);
                        confirmPending = false;
                        GameScreen.resetKeys(0);
                    } else
                    {
                        confirmPending = true;
                    }
                }
                break;
            case 4:
                drawDialog("支付失败，请重试。          ", 240, 200, 60);
                if (UiHelper.isTextComplete())
                {
                    // Failure returns to the prompt instead of closing, so the player can retry or
                    // decline.
                    state = 0;
                    UiHelper.setTextComplete(false);
                }
                break;
            case 5:
                if (UiHelper.isTextComplete())
                {
                    // Declining all levels sets Settings.state to 7, moves the first actor back by
                    // 12800 on x and resets its type. Declining revive ends the game. Kinds 2 and
                    // 3 just close. The sent count is cleared for kinds 0 and 1.
                    switch (selectedItem % (smsCounts.length / 2))
                    {
                        case 0:
                            Settings.state = 7;
                            Settings.actors[0].posX -= 12800;
                            Settings.actors[0].changeType(0, 0);
                            unnamed.SmsSender.sentCount = 0;
                            break;
                        case 1:
                            cMIDlet.gameState.gameOver();
                            unnamed.SmsSender.sentCount = 0;
                            break;
                    }
                    state = 0;
                    menuOpen = false;
                    UiHelper.setTextComplete(false);
                }
                break;
        }

        return menuOpen;
    }

    static void openDownloadUrl()
    {
        // Any exception from platformRequest is ignored.
        try
        {
            ((MIDlet) cMIDlet.midlet)
                    .platformRequest(unnamed.DeviceInfo.getDownloadUrl());
        } catch (Exception e)
        {
        }
    }

    public final void renderMenu()
    {
        Renderer.clear(Settings.graphics, 0);
        Settings.graphics.setColor(7536798);
        Settings.graphics.fillRect(0, 0, 240, 30);
        // The shift binds after the subtraction, so the heading is centred vertically in the
        // 30-pixel bar at (30 - FONT_HEIGHT) / 2.
        UiHelper.drawText(Settings.graphics, "精品游戏推荐", -1,
                30 - unnamed.UiConstants.FONT_HEIGHT >> 1, 16748040, 16777215, 20);
        // Rows are 30 pixels high starting at y = 35. The cursor row is filled first so its title
        // draws over the highlight.
        for (int i = 0; i < gameTitles.length; i++)
        {
            if (cursor == i)
            {
                Settings.graphics.setColor(5420506);
                Settings.graphics.fillRect(0, 35 + i * 30, 240, 30);
            }
            UiHelper.drawText(Settings.graphics, gameTitles[i], -1, 35 + i
                    * 30 + (30 - unnamed.UiConstants.FONT_HEIGHT >> 1), 16777215,
                    5832748, 20);
        }
        GridMenu
                .drawMessageBar(
                        "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！",
                        240, 120, 180);
        UiHelper.drawSoftKeys(Settings.graphics, "立即下载", "返回菜单");
        // Opens the URL in application property Tj<n>Url with n = cursor + 1, e.g. cursor 2 reads
        // Tj3Url; failures are ignored.
        if (GameScreen.isKeyHeld(49184))
            try
            {
                ((MIDlet) cMIDlet.midlet).platformRequest(((MIDlet) cMIDlet.midlet)
                        .getAppProperty(new StringBuffer("Tj").append(
                                cursor + 1).append("Url").toString()));
            } catch (Exception e1)
            {
            }
        // Key 65536 returns to Settings.state 5. Otherwise 5140 and 10560 move the cursor up and
        // down, wrapping at both ends.
        if (GameScreen.isKeyHeld(65536))
        {
            UiHelper.setTextComplete(false);
            Settings.state = 5;
        } else if (GameScreen.isKeyHeld(5140))
        {
            cursor--;
            if (cursor < 0)
            {
                cursor = gameTitles.length - 1;
                return;
            }
        } else if (GameScreen.isKeyHeld(10560))
        {
            cursor++;
            if (cursor > gameTitles.length - 1)
            {
                cursor = 0;
                return;
            }
        }
    }

    private static void grantReward()
    {
        // The reward depends only on the kind selectedItem % 4, so both channel halves grant the
        // same thing.
        switch (selectedItem % (smsCounts.length / 2))
        {
            case 0:
                GameData.active = true;
                break;
            case 1:
                Settings.actors[0].changeType(0, 0);
                GameData.restoreVitals();
                GameScreen.gameOver = false;
                Settings.revived = true;
                break;
            case 2:
                GameData.restoreMp(0, GameData.maxMp(0));
                rewardUnlocked = true;
                break;
            case 3:
                GameData.addGold(20000);
                break;
        }
        // Every kind also adds 5 each of two items through addItem.
        GameData.addItem(0, 2, 5);
        GameData.addItem(0, 5, 5);
        // Consumes the messages this purchase needed, e.g. 2 sent for entry 0 leaves 0. Only entry
        // 0 saves this count, matching the reload in update.
        unnamed.SmsSender.sentCount -= smsCounts[selectedItem];
        System.out.println(new StringBuffer(" MsgPay.send_OK_like = ").append(
                unnamed.SmsSender.sentCount).toString());
        if (selectedItem == 0)
        {
            unnamed.SmsSender.saveCount(unnamed.SmsSender.sentCount);
        }
        if (usageCounts[selectedItem] > 0)
        {
            usageCounts[selectedItem]--;
        }
        // Saves straight away so the purchase outlives a restart; the success dialog follows.
        saveState();
        state = 3;
    }

    /**
     * Layout is eight usage ints, GameData.active, rewardUnlocked, gold, then the slot table row
     * by row, and loadState must read in the same order. Every row is written with slots[0].length
     * columns.
     */
    public static void saveState()
    {
        byte[] data = null;
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int i = 0; i < usageCounts.length; i++)
            {
                dataStream.writeInt(usageCounts[i]);
            }
            dataStream.writeBoolean(GameData.active);
            dataStream.writeBoolean(rewardUnlocked);
            dataStream.writeInt(GameData.gold);
            for (int i = 0; i < GameData.slots.length; i++)
            {
                for (int j = 0; j < GameData.slots[0].length; j++)
                {
                    dataStream.writeInt(GameData.slots[i][j]);
                }
            }
            data = byteStream.toByteArray();
            byteStream.close();
            dataStream.close();
        } catch (Exception e)
        {
        }
        try
        {
            // Record 1 is overwritten if the store has records, otherwise it is added. Any
            // exception, including a null data array left by a failed serialisation above, is
            // swallowed and the save is dropped.
            RecordStore store = RecordStore.openRecordStore(
                    "buylikexue_yin_jiang_hu", true);
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            } else
            {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e)
        {
        }
    }

    /**
     * Reads fields back in saveState's order into the shared tables and GameData. An empty store
     * leaves every value unchanged. Errors are printed and otherwise ignored, possibly after some
     * fields were already replaced.
     */
    public static void loadState()
    {
        Object result = null;
        try
        {
            RecordStore store = RecordStore.openRecordStore(
                    "buylikexue_yin_jiang_hu", true);
            if (store.getNumRecords() > 0)
            {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(
                        record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                for (int i = 0; i < usageCounts.length; i++)
                {
                    usageCounts[i] = dataStream.readInt();
                }
                GameData.active = dataStream.readBoolean();
                rewardUnlocked = dataStream.readBoolean();
                GameData.gold = dataStream.readInt();
                for (int i = 0; i < GameData.slots.length; i++)
                {
                    for (int j = 0; j < GameData.slots[0].length; j++)
                    {
                        GameData.slots[i][j] = dataStream.readInt();
                    }
                }
                byteStream.close();
                dataStream.close();
            }
            store.closeRecordStore();
        } catch (Exception e)
        {
            System.out.println(e.toString());
        }
    }

    private static void drawDialog(String text, int width, int height,
            int lineHeight)
    {
        // The panel is centred horizontally, e.g. width 220 gives x = (240 - 220) >> 1 = 10, with
        // a fixed height of 200 at y = 60.
        Renderer.fillTranslucentRect(Settings.graphics, (240 - width) >> 1, 60, width, 200, 0x7f000000);
        UiHelper.drawTextBox(Settings.graphics, text, 15597476,
                (240 - (width - 2 - unnamed.UiConstants.TEXT_INSET) + 4) >> 1, 66,
                width - unnamed.UiConstants.TEXT_INSET, 192);
        // Key 51488 finishes typing the text or, once it is complete, moves to the next page; 1028
        // does the same toward the previous page.
        if (GameScreen.isKeyHeld(51488))
        {
            if (UiHelper.isTextComplete())
                UiHelper.nextPage();
            else
                UiHelper.completeText();
        } else if (GameScreen.isKeyHeld(1028))
        {
            if (UiHelper.isTextComplete())
                UiHelper.previousPage();
            else
                UiHelper.completeText();
        }
    }
}
