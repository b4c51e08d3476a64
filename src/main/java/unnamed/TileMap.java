/*
 * Holds the stage tile sheet, the common sheet and the backdrop, and paints one frame of the level
 * view from them. Any of the three images may be null after loadTiles, and that layer is then
 * skipped. drawView clears the view and returns early when no map grid is loaded. Otherwise it
 * paints the backdrop, then particle layer 1, then the visible map cells, so cells cover the
 * layers drawn before them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the level view: the backdrop, scrolled at half the camera speed and repeated
 * horizontally, the weather's cloud layer, then the 16x16 cells of Screen.gfx that fall inside
 * the 240x320 view.
 */
public final class TileMap {

    // the level view is suspended (world map or menus); drawHud checks it
    public static boolean suspended;

    private static Image tiles;
    private static Image common;
    private static Image backdrop;

    public static void loadTiles(String tileSheet, String commonSheet, String backdropFile) {
        tiles = load(tileSheet);
        common = load(commonSheet);
        backdrop = load(backdropFile);
    }

    // a missing image is skipped silently
    private static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearTiles() {
        tiles = null;
        common = null;
        backdrop = null;
    }

    public static void drawView(int viewX, int viewY, Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        short[] cells = Screen.gfx;
        if (cells == null) {
            return;
        }
        if (backdrop != null) {
            int w = backdrop.getWidth();
            // The backdrop's bottom limits its scroll: a 400-px-high image at viewY 300 gives
            // min(80, 150) = 80 and is drawn at y -80. An image shorter than 320 gives a negative
            // y and is drawn at 0.
            int y = backdrop.getHeight() - 320;
            if (y > viewY / 2) {
                y = viewY / 2;
            }
            // viewX 500 with w 200 gives -(250 % 200) = -50, so copies land at -50 and 150. A
            // negative viewX makes x positive, so it is moved one width left.
            int x = -((viewX / 2) % w);
            if (x > 0) {
                x -= w;
            }
            for (; x < 240; x += w) {
                g.drawImage(backdrop, x, y < 0 ? 0 : -y, 20);
            }
        }
        main.GameScreen.screen.drawParticles(1);
        int cols = Screen.mapCols;
        // Only cells the 240x320 view touches are visited; viewX 20 gives columns 1 to (259 >> 4)
        // = 16.
        int col0 = viewX < 0 ? 0 : viewX >> 4;
        int row0 = viewY < 0 ? 0 : viewY >> 4;
        int col1 = Math.min(cols - 1, (viewX + 239) >> 4);
        int row1 = Math.min(Screen.mapRows - 1, (viewY + 319) >> 4);
        for (int r = row0; r <= row1; r++) {
            for (int c = col0; c <= col1; c++) {
                int v = cells[r * cols + c];
                Image img = v >= 0x1000 ? common : tiles;
                if (v < 0 || img == null) {
                    continue;
                }
                v &= 0x0FFF;
                // Cells per sheet row. A cell whose row lies below the image is skipped: on a
                // 64x32 sheet, cell 9 falls in row 2 and needs 48 px.
                int per = img.getWidth() >> 4;
                if (per > 0 && (v / per + 1) << 4 <= img.getHeight()) {
                    g.drawRegion(img, (v % per) << 4, (v / per) << 4, 16, 16, 0,
                            (c << 4) - viewX, (r << 4) - viewY, 20);
                }
            }
        }
    }
}
