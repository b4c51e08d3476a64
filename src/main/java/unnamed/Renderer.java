package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing helpers for the fixed 240x320 screen. Every draw method except drawTransformed
 * first resets the clip to the whole screen, because sprite drawing leaves small clips behind.
 * Null images are skipped silently, so a missing PNG only loses that picture.
 */
public final class Renderer {
    /** Sprite transforms for Actor's flip bits: 1 = horizontal flip, 2 = vertical, 4 = swap axes. */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
            Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT270};
    /**
     * Up to 8 scaled images are kept; new entries overwrite old ones in turn.
     */
    private static final int CACHE = 8;
    private static final Image[] cacheSrc = new Image[CACHE];
    private static final Image[] cacheImg = new Image[CACHE];
    private static final int[] cacheSize = new int[CACHE];
    private static int cacheNext = 0;
    /**
     * This is a buffer 16 rows tall filled with rgbColor. It is reused while the colour stays the
     * same and it is wide enough.
     */
    private static int[] rgbBuf;
    private static int rgbColor;

    private Renderer() {
    }

    /** Resets the clip to the whole screen. This draws nothing. */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /** Resets the clip and fills the whole screen with color. */
    public static void clear(Graphics g, int color) {
        fillColorRect(g, color, 0, 0, 240, 320);
    }

    /** Sets the current colour only. */
    public static void setTint(Graphics g, int color) {
        g.setColor(color);
    }

    public static void fillColorRect(Graphics g, int color, int x, int y, int w, int h) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    /** Fills (x, y, w, h) with frameColor, then the area 1 px inside it with fillColor. x == -1 centres it. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int frameColor, int fillColor) {
        if (x == -1) {
            // The shift binds after the minus: (240 - w) >> 1. For example, w 100 gives x 70.
            x = 240 - w >> 1;
        }
        fillColorRect(g, frameColor, x, y, w, h);
        // The inner fill is skipped when it would be empty or the same colour, leaving a solid
        // frame-coloured box.
        if (w > 2 && h > 2 && fillColor != frameColor) {
            g.setColor(fillColor);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
        }
    }

    /** Blends argb (alpha in the top byte) over (x, y, w, h), 16 rows per drawRGB call. */
    public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        resetClip(g);
        if (rgbBuf == null || rgbBuf.length < w << 4 || rgbColor != argb) {
            // At least 240 wide, so full-screen widths reuse it. For w 100 that is 240 * 16 = 3840
            // ints, filled from the end.
            rgbBuf = new int[Math.max(w, 240) << 4];
            rgbColor = argb;
            for (int i = rgbBuf.length - 1; i >= 0; i--) {
                rgbBuf[i] = argb;
            }
        }
        // Bands of 16 rows; the last is shorter. For example, h 40 is drawn as 16, 16 and 8 rows.
        for (int row = 0; row < h; row += 16) {
            g.drawRGB(rgbBuf, 0, w, x, y + row, w, Math.min(16, h - row), true);
        }
    }

    /** Draws the whole image with its top-left corner at (x, y). */
    public static void drawImage(Graphics g, Image img, int x, int y) {
        if (img != null) {
            resetClip(g);
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the source region (srcX, srcY, w, h) at (x, y) placed by anchor. */
    public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        region(g, img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    /** Draws the source region (srcX, srcY, w, h) with its top-left corner at (x, y). */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        region(g, img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Like drawImageRegion, but mirrored horizontally. */
    public static void drawFlipped(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        region(g, img, srcX, srcY, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the whole image transformed (t = Actor's flip bits 0..7), top-left at (x, y). Unlike
     * the other methods this keeps the caller's clip, which selects the sprite part.
     */
    public static void drawTransformed(Graphics g, Image img, int x, int y, int t) {
        if (img != null) {
            // t & 7 keeps the index inside the eight-entry table.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[t & 7], x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The region is clamped to the image; MIDP would throw for out-of-image regions. */
    private static void region(Graphics g, Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
        // A negative source offset skips the draw entirely rather than clamping it.
        if (img == null || sx < 0 || sy < 0) {
            return;
        }
        // For example, an image 50 wide with sx 40 and w 20 draws only 10 columns.
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0) {
            resetClip(g);
            // Anchor 0 is mapped to TOP | LEFT.
            g.drawRegion(img, sx, sy, w, h, t, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /**
     * Draws value (negative as 0) with digit d taken from the strip cell (d * digitW, 0, digitW,
     * digitH); y is the top. align: 0 = digits start at x, 1 = digits end at x, 2 = centred on x.
     */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int digitW, int digitH, int align) {
        String s = String.valueOf(Math.max(value, 0));
        int n = s.length();
        if (align == 1) {
            x -= n * digitW;
        } else if (align == 2) {
            // For example, 3 digits 8 wide shift x 12 to the left.
            x -= n * digitW >> 1;
        }
        for (int i = 0; i < n; i++) {
            // Character '7' takes its cell from source x 7 * digitW.
            drawImageRegion(g, digits, x + i * digitW, y, digitW, digitH, (s.charAt(i) - '0') * digitW, 0);
        }
    }

    /**
     * Returns src resized to w x h (nearest neighbour, alpha kept), or null for a null src. The
     * results are cached, since callers ask for the same sizes every frame.
     */
    public static Image scaleImage(Image src, int w, int h) {
        // A null source, or a width or height of zero or less, returns src unscaled.
        if (src == null || w <= 0 || h <= 0) {
            return src;
        }
        // w and h are packed into one int, e.g. 48 x 32 gives 0x300020. A height of 65536 or more
        // would collide.
        int key = w << 16 | h;
        for (int i = 0; i < CACHE; i++) {
            // A cache hit needs the same Image object, not just an equal picture.
            if (cacheSrc[i] == src && cacheSize[i] == key) {
                return cacheImg[i];
            }
        }
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Nearest source row. For example, sh 32 and h 64 map y 5 to source row 2.
            int row = y * sh / h * sw;
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[row + x * sw / w];
            }
        }
        // true keeps the alpha channel of the copied pixels.
        Image img = Image.createRGBImage(out, w, h, true);
        cacheSrc[cacheNext] = src;
        cacheSize[cacheNext] = key;
        cacheImg[cacheNext] = img;
        cacheNext = (cacheNext + 1) % CACHE;
        return img;
    }

    /**
     * Unreachable for now: no script has the steps that set GameScreen.showConfirmA/B. Renderer
     * cannot read keys, so it draws nothing and reports the dialog as answered.
     */
    public static boolean drawTwoButtonDialog(Graphics g, boolean modal, int a, int b) {
        return true;
    }
}
