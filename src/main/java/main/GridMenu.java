/*
 * Draws a four-column item grid with a scrolling cursor, two- and three-button choice dialogs,
 * text hint and message boxes, floating damage-style number popups, and one pickup effect that
 * flies to actor 0 and then restores MP and HP. The move methods only set flags; the next
 * drawItemGrid call applies one of them, so drawing and input handling share cursor and scrollRow.
 * Both dialogs share choiceIndex. The particle methods share a 20-slot pool, and startEffect must
 * run before updateEffect and drawEffect use the effect fields. Images are loaded on first use
 * into static arrays on GameScreen and reused afterwards.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.UiConstants;
import unnamed.ImageLoader;
import unnamed.Renderer;
import unnamed.Rng;
import unnamed.Screen;
import unnamed.UiHelper;

public final class GridMenu {
    /**
     * Passed to Rng.chance once per drawKeyHint call to decide whether the key icon toggles on
     * that frame.
     */
    private static final int KEY_BLINK_CHANCE = 3;

    /**
     * Index into the items array given to drawItemGrid; it moves only inside drawItemGrid, never
     * below 0, and next and down never move it past the last item.
     */
    private int cursor = 0;
    private int touchOffset = 0;
    /**
     * These four flags are set by moveUp, moveDown, moveLeft and moveRight. drawItemGrid handles
     * at most one per call, in the order prev, next, up, down, and any others stay pending for
     * later calls.
     */
    private boolean upPressed = false;
    private boolean downPressed = false;
    private boolean prevPressed = false;
    private boolean nextPressed = false;
    /**
     * First grid row shown; drawItemGrid draws three rows starting here and shifts both the items
     * and the cursor up by scrollRow*45 pixels.
     */
    private int scrollRow = 0;
    /**
     * Selected button, shared by both dialog methods; each confirm sets it back to 0, so the next
     * dialog opens on its first button.
     */
    private int choiceIndex = 0;
    /**
     * Chooses which 13-pixel-wide frame of the key image drawKeyHint draws.
     */
    private boolean keyBlink = false;
    private int unusedCounter = 0;

    // Column indices into each particles row; column 0 holds x.
    private final int yIndex = 1;
    private final int vxIndex = 2;
    private final int vyIndex = 3;
    private final int stateIndex = 4;
    private final int timerIndex = 5;
    private final int activeIndex = 6;
    private final int valueIndex = 7;
    /**
     * Twenty particle slots of eight ints each, laid out by the index fields above; a slot is free
     * when its active column is 0, and spawnParticle drops the request if no slot is free.
     */
    private final int[][] particles = new int[20][8];

    /**
     * World-pixel position of the single pickup effect; drawEffect subtracts the camera offset.
     */
    private int posX = 0;
    private int posY = 0;
    private int velX = 0;
    private int velY = 0;
    /**
     * 0 or 1. It picks the source cell of the icon and the homing speed (15 or 10) in
     * updateEffect.
     */
    private int effectType = 0;
    private int frameCounter = 0;
    /**
     * 0 drifts, 1 homes on actor 0, 2 plays the burst frames, and then the effect ends.
     */
    private int effectState = 0;
    /**
     * 1 while the effect runs and 0 once it ends; returned as an int by isActive.
     */
    private int effectActive = 0;

    static {
        // Constructing a GameData here forces GameData's class initialization to run when GridMenu
        // is first initialized.
        new GameData();
    }

    /**
     * Column 0 of each items row is the icon index when firstField is true. Otherwise column 1 is
     * the icon and column 2 the count shown. Movement is applied after drawing, so a move is seen
     * on the next call.
     */
    final void drawItemGrid(int[][] items, int baseY, boolean firstField) {
        // Loads /menu/t0.png to /menu/t6.png once into the shared static array; later calls reuse
        // them.
        if (GameScreen.tabIcons == null) {
            GameScreen.tabIcons = new Image[7];
            for (int i = 0; i < GameScreen.tabIcons.length; i++) {
                GameScreen.tabIcons[i] = ImageLoader.load(new StringBuffer("/menu/t").append(i).append(".png").toString());
            }
        }

        Renderer.fillRoundRect(Game.graphics, 20, baseY, 185, 140, 5, 5, 14134103);
        // Twelve slot frames in a 4x3 block at a 45-pixel pitch; for example i=5 gives column 1,
        // row 1, drawn at x 70 and y baseY+50.
        for (int i = 0; i < 12; i++) {
            Renderer.drawImage(Game.graphics, GameScreen.tabIcons[0], 25 + (i % 4) * 45, baseY + 5 + (i / 4) * 45);
        }
        // Drawn below the 140-pixel panel, at baseY+145.
        Renderer.drawImage(Game.graphics, GameScreen.tabIcons[2], 14, baseY + 140 + 5);

        // An empty list returns before any move is handled, so pending move flags stay set and the
        // cursor is not clamped.
        if (items.length <= 0) {
            return;
        }

        for (int i = 0; i < items.length; i++) {
            // Row i/4 minus scrollRow, times 45; for example i=9 with scrollRow=1 lands one row
            // down, at baseY+12+45.
            int drawY = baseY + 5 + 7 + (i / 4) * 45 - scrollRow * 45;
            // Keeps only rows 0 to 90 pixels below the first row's top, which are the three rows
            // scrollRow to scrollRow+2.
            if (drawY >= baseY + 5 + 7 && drawY <= baseY + 5 + 7 + 90) {
                if (firstField) {
                    // tabIcons[3] is a strip of 26-pixel cells, so icon n is read from source x
                    // n*26.
                    Renderer.drawImageRegion(Game.graphics, GameScreen.tabIcons[3], 32 + (i % 4) * 45, drawY, 26, 26, items[i][0] * 26, 0);
                } else {
                    Renderer.drawImageRegion(Game.graphics, GameScreen.tabIcons[3], 32 + (i % 4) * 45, drawY, 26, 26, items[i][1] * 26, 0);
                    // Icons above 5 always show a count of 1 in place of column 2.
                    if (items[i][1] > 5) {
                        GameScreen.drawNumberTwo(32 + (i % 4) * 45 + 22, drawY + 21, 1);
                    } else {
                        GameScreen.drawNumberTwo(32 + (i % 4) * 45 + 22, drawY + 21, items[i][2]);
                    }
                }
            }
        }

        // The cursor frame sits 3 pixels above its cell and takes the same scrollRow shift as the
        // items.
        Renderer.drawImage(Game.graphics, GameScreen.tabIcons[1], 22 + (cursor % 4) * 45, baseY + 5 - 3 + (cursor / 4) * 45 - scrollRow * 45);

        // Each branch clears its own flag and returns, which keeps to one move per call.
        if (prevPressed) {
            cursor--;
            // Stepping left from the first cell of the top visible row scrolls up one row; for
            // example cursor 8 with scrollRow 2 becomes 7, row 1 minus 2 is below 0, so scrollRow
            // becomes 1. From cursor 0, -1/4 is 0 in Java, so scrollRow is left alone before the
            // clamp.
            if (cursor / 4 - scrollRow < 0) {
                scrollRow--;
            }
            if (cursor < 0) {
                cursor = 0;
            }
            UiHelper.setTextComplete(false);
            prevPressed = false;
            return;
        }

        if (nextPressed) {
            cursor++;
            // Clamps at the last item. Otherwise it scrolls only when the cursor enters a new row
            // (cursor%4==0) that is more than two rows below scrollRow; for example 11 to 12 with
            // scrollRow 0 gives row 3, so scrollRow becomes 1.
            if (cursor > items.length - 1) {
                cursor = items.length - 1;
            } else if (cursor / 4 > 2 && cursor % 4 == 0 && cursor / 4 - scrollRow > 2) {
                scrollRow++;
            }
            UiHelper.setTextComplete(false);
            nextPressed = false;
            return;
        }

        if (upPressed) {
            // Does nothing on the top row, but the flag is still cleared below.
            if (cursor - 4 >= 0) {
                cursor -= 4;
                if (cursor / 4 - scrollRow < 0) {
                    scrollRow--;
                }
            }
            UiHelper.setTextComplete(false);
            upPressed = false;
            return;
        }

        if (downPressed) {
            // Moves only if an item exists four places ahead; for example with 10 items, cursor 6
            // would reach 10, past index 9, so it stays.
            if (cursor + 4 <= items.length - 1) {
                cursor += 4;
                // For example cursor 8 to 12 with scrollRow 0 is row 3, more than two rows below,
                // so scrollRow becomes 1.
                if (cursor / 4 > 2 && cursor / 4 - scrollRow > 2) {
                    scrollRow++;
                }
            }
            UiHelper.setTextComplete(false);
            downPressed = false;
        }
    }

    /**
     * Only records the request; drawItemGrid applies it on its next call.
     */
    final void moveUp() { upPressed = true; }
    final void moveDown() { downPressed = true; }
    final void moveLeft() { prevPressed = true; }
    final void moveRight() { nextPressed = true; }

    /**
     * Pending move flags are not cleared here, so a move requested before reset still applies
     * afterwards.
     */
    final void reset() {
        cursor = 0;
        touchOffset = 0;
        scrollRow = 0;
    }

    final int getCursor() {
        return cursor;
    }

    /**
     * Meant to be called each frame. It returns 0 while undecided, 1 if confirmed on the left
     * button and 2 if on the right. Key mask 16416 confirms, 4112 selects left and 8256 selects
     * right.
     */
    public final int updateTwoButtonDialog(String text, String leftLabel, String rightLabel) {
        GameScreen.drawInnerPanel(20, 114, 200, 92, 0, 0);
        // Since + binds tighter than >>, the whole sum is halved, which centres a box
        // 178-TEXT_INSET wide on the 240-pixel screen with a 2-pixel nudge.
        UiHelper.drawTextBox(Game.graphics, text, 0, 240 - (178 - UiConstants.TEXT_INSET) + 4 >> 1,
                119 + (24 - UiConstants.FONT_HEIGHT >> 1), 180 - UiConstants.TEXT_INSET, UiConstants.FONT_HEIGHT);

        // The highlight box is 54x25 and sits behind the selected label at x 38 or 149.
        if (choiceIndex == 0) {
            Renderer.drawBox(Game.graphics, 38, 174, 54, 25, 16354824, 9710356);
        } else if (choiceIndex == 1) {
            Renderer.drawBox(Game.graphics, 149, 174, 54, 25, 16354824, 9710356);
        }

        // Each label is centred in its 54-pixel box: (54 - text width) >> 1.
        UiHelper.drawText(Game.graphics, leftLabel, 38 + (54 - UiConstants.FONT.stringWidth(leftLabel) >> 1),
                174 + (25 - UiConstants.FONT_HEIGHT >> 1), 16777215, 0, 20);
        UiHelper.drawText(Game.graphics, rightLabel, 149 + (54 - UiConstants.FONT.stringWidth(rightLabel) >> 1),
                174 + (25 - UiConstants.FONT_HEIGHT >> 1), 16777215, 0, 20);

        // Once the page is fully shown, the next page is turned on a random frame only, according
        // to Rng.chance(10).
        if (UiHelper.isTextComplete() && Rng.chance(10)) {
            UiHelper.nextPage();
        }

        // Confirm is checked before left and right, so a frame with both held returns a result
        // without moving the selection.
        if (GameScreen.isKeyHeld(16416)) {
            UiHelper.setTextComplete(false);
            if (choiceIndex == 0) {
                choiceIndex = 0;
                return 1;
            }
            choiceIndex = 0;
            return 2;
        }

        // Left is tested first, so if both are held, left wins.
        if (GameScreen.isKeyHeld(4112)) {
            choiceIndex = 0;
        } else if (GameScreen.isKeyHeld(8256)) {
            choiceIndex = 1;
        }
        return 0;
    }

    /**
     * Returns 0 while undecided, or 1, 2 or 3 for the chosen 46-pixel button at x 46, 92 or 138.
     * Mask 65536 returns 3 at once whatever is selected.
     */
    public final int updateThreeButtonDialog(String labelA, String labelB, String labelC) {
        GameScreen.drawInnerPanel(20, 130, 200, 60, 0, 0);

        if (choiceIndex == 0) {
            Renderer.drawBox(Game.graphics, 46, 148, 46, 25, 16707534, 6826508);
        } else if (choiceIndex == 1) {
            Renderer.drawBox(Game.graphics, 92, 148, 46, 25, 16707534, 6826508);
        } else if (choiceIndex == 2) {
            Renderer.drawBox(Game.graphics, 138, 148, 46, 25, 16707534, 6826508);
        }

        UiHelper.drawText(Game.graphics, labelA, 46 + (46 - UiConstants.FONT.stringWidth(labelA) >> 1),
                148 + (25 - UiConstants.FONT_HEIGHT >> 1), 15728550, 6566736, 20);
        UiHelper.drawText(Game.graphics, labelB, 92 + (46 - UiConstants.FONT.stringWidth(labelB) >> 1),
                148 + (25 - UiConstants.FONT_HEIGHT >> 1), 15728550, 6566736, 20);
        UiHelper.drawText(Game.graphics, labelC, 138 + (46 - UiConstants.FONT.stringWidth(labelC) >> 1),
                148 + (25 - UiConstants.FONT_HEIGHT >> 1), 15728550, 6566736, 20);

        // choiceIndex 2, or any other value, falls through to result 3.
        if (GameScreen.isKeyHeld(49184)) {
            UiHelper.setTextComplete(false);
            if (choiceIndex == 0) {
                choiceIndex = 0;
                return 1;
            } else if (choiceIndex == 1) {
                choiceIndex = 0;
                return 2;
            }
            choiceIndex = 0;
            return 3;
        }

        if (GameScreen.isKeyHeld(65536)) {
            choiceIndex = 0;
            return 3;
        }

        // Moves one step per frame while held, clamped to 0 to 2.
        if (GameScreen.isKeyHeld(4112)) {
            if (choiceIndex > 0) {
                choiceIndex--;
            }
        } else if (GameScreen.isKeyHeld(8256) && choiceIndex < 2) {
            choiceIndex++;
        }
        return 0;
    }

    public final void drawKeyHint(String text, int x, int y, int top) {
        // Loaded once into the shared static field and reused afterwards.
        if (GameScreen.backdrop == null) {
            GameScreen.backdrop = ImageLoader.load("/menu/key.png");
        }

        UiHelper.drawTextBox(Game.graphics, text, 3160905, 35, top, 170, 70);
        // The icon is a 13x15 cell read from source x 0 or 13, drawn 10 pixels above the bottom of
        // the 70-pixel text box.
        if (keyBlink) {
            Renderer.drawImageRegion(Game.graphics, GameScreen.backdrop, 192, top + 70 - 10, 13, 15, 0, 0);
        } else {
            Renderer.drawImageRegion(Game.graphics, GameScreen.backdrop, 192, top + 70 - 10, 13, 15, 13, 0);
        }

        // The icon toggles on random frames according to Rng.chance, not on a fixed period.
        if (Rng.chance(KEY_BLINK_CHANCE)) {
            keyBlink = !keyBlink;
        }

        // When mask 1 is held with the page fully shown, the hint closes only if nextPage returns
        // false. Before that, the rest of the page is shown at once instead.
        if (GameScreen.isKeyHeld(1)) {
            if (UiHelper.isTextComplete()) {
                if (!UiHelper.nextPage()) {
                    UiHelper.setTextComplete(false);
                    // Runs only on the frame the hint closes, after the last page.
                    GameScreen.resetKeys(0);
                }
            } else {
                UiHelper.completeText();
            }
        }
    }

    /**
     * Returns true only on the frame the message is dismissed; it also clears Game.dialogActive
     * and resets input.
     */
    public static boolean updateMessageBox(int x, int y) {
        // One text line plus 12 pixels; for example FONT_HEIGHT 16 gives 28, so the outer box
        // starts at y (320-28)>>1 = 146.
        int height = 1 * UiConstants.FONT_HEIGHT + 12;
        Renderer.drawBox(Game.graphics, 0, 320 - height >> 1, 240, height, 16777024, 5115393);
        // The inner box is inset 1 pixel on every side, giving a 1-pixel border.
        Renderer.drawBox(Game.graphics, 1, 320 - (height - 2) >> 1, 238, height - 2, 5115393, 12670208);

        UiHelper.drawTextBox(Game.graphics, GameScreen.currentText, 16777215, 240 - (238 - UiConstants.TEXT_INSET) + 4 >> 1,
                320 - (height - 8) + 4 >> 1, 240 - UiConstants.TEXT_INSET, height - 8);

        // The first press shows the rest of the page and later presses turn pages. The box closes
        // only when nextPage returns false, which is the only case that returns true.
        if (GameScreen.isKeyHeld(98305)) {
            if (UiHelper.isTextComplete()) {
                if (!UiHelper.nextPage()) {
                    UiHelper.setTextComplete(false);
                    Game.dialogActive = false;
                    GameScreen.resetKeys(0);
                    return true;
                }
            } else {
                UiHelper.completeText();
            }
        }
        return false;
    }

    /**
     * Must be called before updateMessageBox, which reads currentText and clears dialogActive when
     * done.
     */
    public static void showMessage(String text) {
        UiHelper.setTextComplete(false);
        Game.dialogActive = true;
        GameScreen.currentText = text;
    }

    public static void drawMessageBar(String text, int x, int y, int w) {
        // A 240x120 box at the bottom of a 320-pixel screen, with a 1-pixel inner border.
        Renderer.drawBox(Game.graphics, 0, 180, 240, 120, 16756737, 16354824);
        Renderer.drawBox(Game.graphics, 1, 181, 238, 118, 16354824, 9324073);

        // The text height is rounded down to whole lines; for example FONT_HEIGHT 16 gives 7
        // lines, 112 pixels, starting at 180+(8>>1) = 184. The width is reduced by the width of
        // the one-character literal.
        UiHelper.drawTextBox(Game.graphics, text, 15597476, 240 - (238 - UiConstants.FONT.stringWidth("\u8fdb")) + 4 >> 1,
                180 + (120 - UiConstants.FONT_HEIGHT * (114 / UiConstants.FONT_HEIGHT) >> 1),
                240 - UiConstants.FONT.stringWidth("\u8fdb"), UiConstants.FONT_HEIGHT * (114 / UiConstants.FONT_HEIGHT));

        // No key input is read, so the bar turns pages only at random once each page is complete.
        if (UiHelper.isTextComplete() && Rng.chance(16)) {
            UiHelper.nextPage();
        }
    }

    public static void drawSmallBar(String text, int x, int y, int top) {
        // Same layout as drawMessageBar in a 70-pixel area at top; for example FONT_HEIGHT 16
        // gives 4 lines, 64 pixels, starting at top+3.
        UiHelper.drawTextBox(Game.graphics, text, 0, 240 - (168 - UiConstants.FONT.stringWidth("\u8fdb")) + 4 >> 1,
                top + (70 - UiConstants.FONT_HEIGHT * (64 / UiConstants.FONT_HEIGHT) >> 1),
                170 - UiConstants.FONT.stringWidth("\u8fdb"), UiConstants.FONT_HEIGHT * (64 / UiConstants.FONT_HEIGHT));

        if (UiHelper.isTextComplete() && Rng.chance(16)) {
            UiHelper.nextPage();
        }
    }

    /**
     * Takes the lowest free slot and launches it up and to the right, with vx = nextInt(10)+5 and
     * vy = -(nextInt(10)+10).
     */
    public final void spawnParticle(int x, int y, int value) {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][activeIndex] == 0) {
                particles[i][activeIndex] = 1;
                particles[i][0] = x;
                particles[i][yIndex] = y;
                particles[i][vxIndex] = Rng.nextInt(10) + 5;
                particles[i][vyIndex] = -(Rng.nextInt(10) + 10);
                particles[i][stateIndex] = 0;
                particles[i][timerIndex] = 0;
                particles[i][valueIndex] = value;
                return;
            }
        }
    }

    /**
     * Each active slot runs three states: 0 rises, 1 falls until the tile 20 pixels below the next
     * position reads 3 or more, and 2 hops in place until it frees its slot.
     */
    public final void updateParticles() {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][activeIndex] == 1) {
                switch (particles[i][stateIndex]) {
                    case 0:
                        // Post-increment makes the test true on the fourth call (timer 3 > 2). The
                        // new fall velocities are then used for that same frame's move.
                        if (particles[i][timerIndex]++ > 2) {
                            particles[i][timerIndex] = 0;
                            particles[i][stateIndex] = 1;
                            particles[i][vyIndex] = 10;
                            if (particles[i][vxIndex] > 0) {
                                particles[i][vxIndex] = 2;
                            } else {
                                particles[i][vxIndex] = -2;
                            }
                        }
                        particles[i][0] += particles[i][vxIndex];
                        particles[i][yIndex] += particles[i][vyIndex];
                        break;
                    case 1:
                        particles[i][0] += particles[i][vxIndex];
                        // Tile values below 3 let the particle keep falling.
                        if (Screen.tileAt(particles[i][0] / Screen.tileSize,
                                (particles[i][yIndex] + particles[i][vyIndex] + 20) / Screen.tileSize) < 3) {
                            particles[i][yIndex] += particles[i][vyIndex];
                        } else {
                            particles[i][stateIndex] = 2;
                            particles[i][vxIndex] = Rng.nextInt(3) + 3;
                            // Snaps to 16 pixels above the top of the blocking tile; for example
                            // tileSize 16 and probe y 100 gives 96-16 = 80.
                            particles[i][yIndex] = (particles[i][yIndex] + particles[i][vyIndex] + 20) / Screen.tileSize * Screen.tileSize - 16;
                            particles[i][vyIndex] = 0;
                        }
                        break;
                    case 2:
                        // Ends on the tenth call in this state (timer 9 > 8), but the slot still
                        // moves once more this frame.
                        if (particles[i][timerIndex]++ > 8) {
                            particles[i][timerIndex] = 0;
                            particles[i][stateIndex] = 0;
                            particles[i][valueIndex] = 0;
                            particles[i][activeIndex] = 0;
                        }
                        // timer/2%2 flips every two calls, so vy runs -5,-5,+5,+5 and gives a
                        // small bounce.
                        if (particles[i][timerIndex] / 2 % 2 == 0) {
                            particles[i][vyIndex] = -5;
                        } else {
                            particles[i][vyIndex] = 5;
                        }
                        particles[i][0] += particles[i][vxIndex];
                        particles[i][yIndex] += particles[i][vyIndex];
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void drawParticles() {
        if (GameScreen.sumImages == null) {
            GameScreen.sumImages = new Image[3];
            GameScreen.sumImages[0] = ImageLoader.load("/effect/sum1.png");
            GameScreen.sumImages[1] = ImageLoader.load("/effect/sum2.png");
            GameScreen.sumImages[2] = ImageLoader.load("/effect/sum3.png");
        }

        for (int i = 0; i < particles.length; i++) {
            if (particles[i][activeIndex] == 1) {
                int shiftX = 0;
                int value = particles[i][valueIndex];
                int sx = particles[i][0] - Game.cameraX;
                int sy = particles[i][yIndex] - Game.cameraY;

                // Values above eight digits, or negative ones, are drawn as 0.
                if (value > 99999999 || value < 0) {
                    value = 0;
                }

                // digits[0] is the units digit and digits[7] the ten-millions digit.
                int[] digits = new int[8];
                digits[7] = value / 10000000 % 10;
                digits[6] = value / 1000000 % 10;
                digits[5] = value / 100000 % 10;
                digits[4] = value / 10000 % 10;
                digits[3] = value / 1000 % 10;
                digits[2] = value / 100 % 10;
                digits[1] = value / 10 % 10;
                digits[0] = value % 10;

                int digitCount = 8;
                // Drops leading zeros but keeps at least one digit; for example 305 gives 3 digits
                // and 0 gives 1.
                while (digitCount > 1 && digits[digitCount - 1] <= 0) {
                    digitCount--;
                }

                int width = 0;
                int height = 0;

                switch (particles[i][stateIndex]) {
                    case 0:
                        width = 13;
                        height = 17;
                        // Drifts right 5 pixels per timer step, starting at 5 for timer 0.
                        shiftX = (particles[i][timerIndex] + 1) * 5;
                        for (int j = 0; j < digitCount; j++) {
                            // Centres the number on sx: the left edge is half the total width left
                            // of sx, plus the drift.
                            int x = sx - digitCount * width / 2 + shiftX;
                            // Each digit jumps 5 pixels up or down at random every frame.
                            int offsetY = (Rng.nextInt(2) == 0) ? 5 : -5;
                            // The clip exposes one cell and the digit strip is offset so that
                            // digit d's cell falls inside it; for example d=3, width 13, j=0 draws
                            // the strip 39 pixels left. Anchor 20 is TOP|LEFT in MIDP Graphics.
                            Game.graphics.setClip(x + j * width, sy + offsetY, width, height);
                            Game.graphics.drawImage(GameScreen.sumImages[0], x + (j - digits[digitCount - 1 - j]) * width, sy + offsetY, 20);
                        }
                        break;
                    case 1:
                        width = 17;
                        height = 26;
                        shiftX = 20;
                        for (int j = 0; j < digitCount; j++) {
                            int x = sx - digitCount * width / 2 + shiftX;
                            int offsetY = (Rng.nextInt(2) == 0) ? 5 : -5;
                            Game.graphics.setClip(x + j * width, sy + offsetY, width, height);
                            Game.graphics.drawImage(GameScreen.sumImages[2], x + (j - digits[digitCount - 1 - j]) * width, sy + offsetY, 20);
                        }
                        break;
                    case 2:
                        shiftX = 20;
                        for (int j = 0; j < digitCount; j++) {
                            // Each digit randomly picks the small sheet 1 or the large sheet 2.
                            // Centring uses that digit's chosen width.
                            switch (Rng.nextInt(2)) {
                                case 0: {
                                    width = 13;
                                    height = 17;
                                    int x = sx - digitCount * width / 2 + shiftX;
                                    int offsetY = (Rng.nextInt(2) == 0) ? 5 : -5;
                                    Game.graphics.setClip(x + j * width, sy + offsetY, width, height);
                                    Game.graphics.drawImage(GameScreen.sumImages[1], x + (j - digits[digitCount - 1 - j]) * width, sy + offsetY, 20);
                                    break;
                                }
                                case 1: {
                                    width = 17;
                                    height = 26;
                                    int x = sx - digitCount * width / 2 + shiftX;
                                    int offsetY = (Rng.nextInt(2) == 0) ? 5 : -5;
                                    Game.graphics.setClip(x + j * width, sy + offsetY, width, height);
                                    Game.graphics.drawImage(GameScreen.sumImages[2], x + (j - digits[digitCount - 1 - j]) * width, sy + offsetY, 20);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // The per-digit setClip calls leave a narrow clip, so it is reset for later drawing.
        Renderer.resetClip(Game.graphics);
    }

    public final int isActive() {
        return effectActive;
    }

    /**
     * Types 0 and 1 set effectType and offset the start by 0 to 9 pixels on each axis. Other types
     * keep the previous type and position but still restart the effect below.
     */
    public final void startEffect(int type, int x, int y) {
        switch (type) {
            case 0:
                effectType = 0;
                posX = x + Rng.nextInt(10);
                posY = y + Rng.nextInt(10);
                break;
            case 1:
                effectType = 1;
                posX = x + Rng.nextInt(10);
                posY = y + Rng.nextInt(10);
                break;
            default:
                break;
        }
        // Initial drift velocity of 0 to 4 per axis, used only in state 0.
        velX = Rng.nextInt(5);
        velY = Rng.nextInt(5);
        frameCounter = 0;
        effectState = 0;
        effectActive = 1;
    }

    public final void updateEffect() {
        Actor player = Game.actors[0];
        switch (effectState) {
            case 0:
                // The test is true on the twelfth call (counter 11 > 10), and the drift move still
                // runs that frame.
                if (frameCounter++ > 10) {
                    frameCounter = 0;
                    effectState = 1;
                }
                posY += velY;
                posX += velX;
                return;
            case 1:
                // Actor positions and velocities are fixed-point values shifted right by 8 to get
                // pixels. Each axis speed is the base speed plus the actor's speed on that axis.
                int speed = (effectType == 0) ? 15 : 10;
                // Aims at the actor's vertical centre. The else-if is reached only when posY is
                // strictly below the centre.
                if (posY <= (player.posY >> 8) + player.hitBox[1] / 2) {
                    velY = speed + ((player.velY > 0) ? (player.velY >> 8) : -(player.velY >> 8));
                } else if (posY >= (player.posY >> 8) + player.hitBox[1] / 2) {
                    velY = -speed + ((player.velY > 0) ? (-player.velY >> 8) : (player.velY >> 8));
                }
                // Below hitBox[0] it heads right, past hitBox[2] it heads left, and in between it
                // keeps the old velX.
                if (posX <= (player.posX >> 8) + player.hitBox[0]) {
                    velX = speed + ((player.velX > 0) ? (player.velX >> 8) : -(player.velX >> 8));
                } else if (posX >= (player.posX >> 8) + player.hitBox[2]) {
                    velX = -speed + ((player.velX > 0) ? (-player.velX >> 8) : (player.velX >> 8));
                }
                posY += velY;
                posX += velX;
                // Captured once the point lies in actor 0 as tested by Camera.containsPoint.
                // frameCounter is still 0 from the state-0 exit.
                if (Camera.containsPoint(Game.actors[0], posX, posY)) {
                    effectState = 2;
                    return;
                }
                return;
            case 2:
                frameCounter++;
                // Ends on the third call in this state and restores 1 MP and heals 1 HP for index
                // 0.
                if (frameCounter > 2) {
                    frameCounter = 0;
                    effectActive = 0;
                    GameData.restoreMp(0, 1);
                    GameData.healHp(0, 1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws nothing new after the effect ends only if the caller checks isActive; effectState
     * stays 2 after the effect ends.
     */
    public final void drawEffect() {
        if (GameScreen.auxImages == null) {
            GameScreen.auxImages = new Image[2];
            GameScreen.auxImages[0] = ImageLoader.load("/effect/fetch0.png");
            GameScreen.auxImages[1] = ImageLoader.load("/effect/fetch1.png");
        }
        switch (effectState) {
            case 0:
            case 1:
                switch (effectType) {
                    case 0:
                        // States 0 and 1 draw an 11x11 icon from source x 11 for type 0 or 0 for
                        // type 1.
                        Renderer.drawImageRegion(Game.graphics, GameScreen.auxImages[0], posX - Game.cameraX, posY - Game.cameraY, 11, 11, 11, 0);
                        return;
                    case 1:
                        Renderer.drawImageRegion(Game.graphics, GameScreen.auxImages[0], posX - Game.cameraX, posY - Game.cameraY, 11, 11, 0, 0);
                        return;
                    default:
                        return;
                }
            case 2:
                // The burst strip has 43x39 frames, and frameCounter selects the frame.
                Renderer.drawRegion(Game.graphics, GameScreen.auxImages[1], posX - Game.cameraX, posY - Game.cameraY, 43 * frameCounter, 0, 43, 39, 3);
                return;
            default:
                return;
        }
    }

}
