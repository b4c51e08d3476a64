package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.UiHelper;

/**
 * Holds one animation's tile, frame and sequence tables read from a stream, plus the state for a
 * coin-gain popup and a collect action.
 */
public final class LevelData {
    public byte collectStep;
    public boolean collecting;

    public int collectX;
    public int collectY;
    public int collectState;

    private int animId;

    private int popupY = 0;
    private int popupTimer = 0;

    private int popupX = 0;
    private int coinValue;
    private boolean popupVisible = false;
    private boolean popupLifted = false;

    Image image;
    short[] frameBoxes;
    short[][] frameParts;
    int activeIndex;
    short[] stepCounts;
    short[][] sequences;
    short[] stateMotion;
    short[] tileRects;

    public LevelData() {
        int[][] boxRects = {
                {0, 0, 85, 21},
                {0, 0, 85, 21},
                {0, 0, 85, 8},
                {0, 0, 85, 8}
        };
        collecting = false;
        collectStep = 0;
        collectX = 0;
        collectY = 0;
        collectState = -1;
        animId = -1;
        activeIndex = -1;
    }

    /**
     * The stream order must match exactly: a header short, the tile data block, the tile entries,
     * then the state sequences. Every count is a signed short.
     */
    public final void load(DataInputStream in, int animIndex) throws IOException {
        animId = in.readShort();
        // The id read from the stream is discarded and replaced with the caller's index.
        animId = animIndex;
        int tileCount = in.readShort();
        // Holds 4 shorts per entry; for example tileCount=3 reads 12 shorts.
        tileRects = new short[tileCount << 2];
        for (int i = 0; i < tileRects.length; i++) {
            tileRects[i] = in.readShort();
        }
        short frameCount = in.readShort();
        frameBoxes = new short[frameCount * 8];
        frameParts = new short[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            int partCount = in.readShort();
            // Each frame reads its part block of partCount*4 shorts first, then 8 info shorts,
            // which are stored flat at i*8.
            frameParts[i] = new short[partCount << 2];
            for (int j = 0; j < frameParts[i].length; j++) {
                frameParts[i][j] = in.readShort();
            }
            for (int j = 0; j < 8; j++) {
                frameBoxes[(i << 3) + j] = in.readShort();
            }
        }
        int stateCount = in.readShort();
        stepCounts = new short[stateCount];
        sequences = new short[stateCount][];
        stateMotion = new short[stateCount << 2];
        for (int i = 0; i < stateCount; i++) {
            int stepCount = in.readShort();
            stepCounts[i] = (short) stepCount;
            // Each state holds stepCount (frame, duration) pairs, then 4 shorts of group data at i*4.
            sequences[i] = new short[stepCount << 1];
            for (int j = 0; j < sequences[i].length; j++) {
                sequences[i][j] = in.readShort();
            }
            for (int j = 0; j < 4; j++) {
                stateMotion[(i << 2) + j] = in.readShort();
            }
        }
    }

    /**
     * Animations 48 and 50 share image 47. animId must be a valid spriteImages index, and load
     * must run first, because -1 would fail.
     */
    final boolean loadImage() {
        if (animId == 48 || animId == 50) {
            image = GameScreen.spriteImages[47];
        } else {
            image = GameScreen.spriteImages[animId];
        }
        return true;
    }

    /**
     * Returns the frame of the given step (the first short of its pair), or -1 for any out-of-range
     * state or step.
     */
    public final int getFrame(int state, int step) {
        if (state < 0 || state >= stepCounts.length) {
            return -1;
        }
        if (step < 0 || step >= stepCounts[state]) {
            return -1;
        }
        return sequences[state][step << 1];
    }

    /**
     * The text rises 5 px per frame and hides after 11 frames.
     */
    final void drawPopupText() {
        if (!popupVisible) {
            return;
        }
        UiHelper.drawText(Game.graphics, new StringBuffer("获得金币 ").append(coinValue).toString(),
                popupX - Game.cameraX,
                popupY - (popupTimer * 5) - Game.cameraY,
                16711680, 0, 17);
        popupTimer++;
        if (popupTimer > 10) {
            popupVisible = false;
        }
    }

    public final void showCoinGain(int x, int y, int value, boolean highlight) {
        popupVisible = true;
        popupTimer = 0;
        popupX = x;
        popupY = y;
        coinValue = value;
        // The lift is always applied, so the popup starts 15 px above y whatever highlight is.
        popupLifted = true;
        if (popupLifted) {
            popupY -= 15;
        }
    }

    /**
     * The delay argument is not stored.
     */
    public final void startCollect(int x, int y, int delay) {
        collectX = x;
        collectY = y;
        collecting = true;
        collectStep = 0;
        collectState = 0;
    }
}
