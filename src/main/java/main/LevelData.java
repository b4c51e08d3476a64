package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.UiHelper;

/**
 * Holds one map's tile and path tables read from a stream, plus the state for a coin-gain popup
 * and a collect action.
 */
public final class LevelData {
    public byte collectStep;
    public boolean collecting;

    public int collectX;
    public int collectY;
    public int collectState;

    private int mapId;

    private int popupY = 0;
    private int popupTimer = 0;

    private int popupX = 0;
    private int coinValue;
    private boolean popupVisible = false;
    private boolean popupLifted = false;

    Image image;
    short[] tileInfo;
    short[][] tileRows;
    int activeIndex;
    short[] groupSizes;
    short[][] pathData;
    short[] groupData;
    short[] tileData;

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
        mapId = -1;
        activeIndex = -1;
    }

    /**
     * The stream order must match exactly: a header short, the tile data block, the tile entries,
     * then the path groups. Every count is a signed short.
     */
    public final void load(DataInputStream in, int mapIndex) throws IOException {
        mapId = in.readShort();
        // The id read from the stream is discarded and replaced with the caller's index.
        mapId = mapIndex;
        int w = in.readShort();
        // Holds 4 shorts per entry; for example w=3 reads 12 shorts.
        tileData = new short[w << 2];
        for (int i = 0; i < tileData.length; i++) {
            tileData[i] = in.readShort();
        }
        short tileCount = in.readShort();
        tileInfo = new short[tileCount * 8];
        tileRows = new short[tileCount][];
        for (int i = 0; i < tileCount; i++) {
            int rows = in.readShort();
            // Each tile entry reads its row block of rows*4 shorts first, then 8 info shorts,
            // which are stored flat at i*8.
            tileRows[i] = new short[rows << 2];
            for (int j = 0; j < tileRows[i].length; j++) {
                tileRows[i][j] = in.readShort();
            }
            for (int j = 0; j < 8; j++) {
                tileInfo[(i << 3) + j] = in.readShort();
            }
        }
        int groupCount = in.readShort();
        groupSizes = new short[groupCount];
        pathData = new short[groupCount][];
        groupData = new short[groupCount << 2];
        for (int i = 0; i < groupCount; i++) {
            int size = in.readShort();
            groupSizes[i] = (short) size;
            // Each group holds size (x,y) pairs, followed by 4 shorts of group data stored at i*4.
            pathData[i] = new short[size << 1];
            for (int j = 0; j < pathData[i].length; j++) {
                pathData[i][j] = in.readShort();
            }
            for (int j = 0; j < 4; j++) {
                groupData[(i << 2) + j] = in.readShort();
            }
        }
    }

    /**
     * Maps 48 and 50 share image 47. mapId must be a valid stageImages index, and load must run
     * first, because -1 would fail.
     */
    final boolean loadImage() {
        if (mapId == 48 || mapId == 50) {
            image = GameScreen.spriteImages[47];
        } else {
            image = GameScreen.spriteImages[mapId];
        }
        return true;
    }

    /**
     * Returns the first short of the given pair, or -1 for any out-of-range group or tile.
     */
    public final int getTileAttr(int groupIndex, int tileIndex) {
        if (groupIndex < 0 || groupIndex >= groupSizes.length) {
            return -1;
        }
        if (tileIndex < 0 || tileIndex >= groupSizes[groupIndex]) {
            return -1;
        }
        return pathData[groupIndex][tileIndex << 1];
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
