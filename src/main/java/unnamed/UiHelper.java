package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text drawing and the screens built on it. Holds one global paged typewriter text box: callers
 * draw it every frame with drawTextBox, which reveals one more character per call, and drive the
 * pages with nextPage, previousPage and completeText. All draw methods reset the clip first.
 */
public final class UiHelper implements UiConstants {
    /** Lines of the full-screen message shown by drawScrollingMessage (state 16). */
    public static String[] messageText;

    private static final int PANEL_STEPS = 10;
    // Text box state: the wrap of curText for (curW, curH), and the reveal on the current page.
    private static String curText;
    private static int curW;
    private static int curH;
    private static String[] lines = new String[0];
    private static int linesPerPage = 1;
    private static int page;
    private static int pageCount;
    private static int revealed;
    private static boolean complete;
    // drawList scroll, drawScrollingMessage scroll and the game-over panel.
    private static int listTop;
    private static int listMax;
    private static int creditY = 320;
    private static boolean creditClosed;
    private static int panelStep;

    private UiHelper() {
    }

    private static void begin(Graphics g) {
        Renderer.resetClip(g);
        g.setFont(FONT);
    }

    /**
     * Draws s in color with a 1-px outline in outline colour (4 neighbours). x == -1 centres the
     * text horizontally, keeping the vertical part of anchor.
     */
    public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        begin(g);
        if (s == null) {
            return;
        }
        if (x == -1) {
            // Subtraction binds tighter than >>, so this is (240 - width) / 2. Example: a width of
            // 100 gives x = 70.
            x = 240 - FONT.stringWidth(s) >> 1;
            // Only the vertical anchor is kept; x is now the left edge.
            anchor &= Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE;
            anchor = (anchor == 0 ? Graphics.TOP : anchor) | Graphics.LEFT;
        } else if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // -1 means no outline. The outline is drawn first so the main text sits on top.
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Draws s in color without an outline. */
    public static void drawText(Graphics g, String s, int x, int y, int color, int anchor) {
        drawText(g, s, x, y, color, -1, anchor);
    }

    /** Soft-key labels in the bottom corners: left for the left soft key; null draws nothing. */
    public static void drawSoftKeys(Graphics g, String left, String right) {
        // The 0 is a black outline.
        drawText(g, left, 2, 318, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
        drawText(g, right, 238, 318, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Splits text into lines at '\n' and wherever a line would exceed max: max pixels of FONT
     * when px, else max characters. Every line gets at least one character.
     */
    private static String[] wrap(String text, int max, boolean px) {
        Vector v = new Vector();
        int n = text.length();
        int start = 0;
        int width = 0;
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                v.addElement(text.substring(start, i));
                start = i + 1;
                width = 0;
                continue;
            }
            int cw = px ? FONT.charWidth(c) : 1;
            // i > start keeps at least one character per line, even when a single character is
            // wider than max.
            if (width + cw > max && i > start) {
                v.addElement(text.substring(start, i));
                start = i;
                width = 0;
            }
            width += cw;
        }
        // The size check makes empty text yield one empty line. A trailing '\n' adds no empty
        // line.
        if (start < n || v.size() == 0) {
            v.addElement(text.substring(start));
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Splits text into lines of at most maxChars characters, honouring '\n'. */
    public static String[] wrapText(String text, int maxChars) {
        return wrap(text == null ? "" : text, maxChars, false);
    }

    /** Draws count lines from first, TOP|LEFT at (x, y + k * FONT_HEIGHT), showing chars characters in all. */
    private static void drawLines(Graphics g, String[] wrapped, int first, int count, int chars, int color, int x, int y) {
        g.setColor(color);
        // chars is the reveal budget for the whole page, spent line by line. Drawing stops once it
        // runs out.
        for (int k = 0; k < count && first + k < wrapped.length && chars > 0; k++) {
            String s = wrapped[first + k];
            g.drawString(s.length() > chars ? s.substring(0, chars) : s, x, y + k * FONT_HEIGHT,
                    Graphics.TOP | Graphics.LEFT);
            // Line breaks were removed by wrap, so they cost nothing from the budget.
            chars -= s.length();
        }
    }

    /**
     * The paged typewriter box: wraps text to width w, shows h / FONT_HEIGHT lines per page and
     * reveals one more character of the current page per call. New text restarts at page 0.
     */
    public static void drawTextBox(Graphics g, String text, int color, int x, int y, int w, int h) {
        begin(g);
        if (text == null) {
            return;
        }
        // The text is rewrapped when the text or the box size changes. Only new text restarts the
        // reveal; a resize keeps the page, clamped below.
        if (!text.equals(curText) || w != curW || h != curH) {
            if (!text.equals(curText)) {
                setTextComplete(false);
            }
            curText = text;
            curW = w;
            curH = h;
            lines = wrap(text, w, true);
            linesPerPage = Math.max(1, h / FONT_HEIGHT);
            // Ceiling division. Example: 7 lines at 3 per page gives 3 pages.
            pageCount = (lines.length + linesPerPage - 1) / linesPerPage;
            // wrap always returns at least one line, so pageCount >= 1 and page stays >= 0.
            page = Math.min(page, pageCount - 1);
        }
        // revealed counts calls, one character each. A page with no characters completes on its
        // first call.
        if (!complete && ++revealed >= pageChars()) {
            complete = true;
        }
        // Integer.MAX_VALUE lets drawLines show every line in full.
        drawLines(g, lines, page * linesPerPage, linesPerPage, complete ? Integer.MAX_VALUE : revealed,
                color, x, y);
    }

    /** Draws the first h / FONT_HEIGHT wrapped lines of text at once, without a typewriter. */
    public static void drawWrappedText(Graphics g, String text, int color, int x, int y, int w, int h) {
        begin(g);
        if (text != null) {
            drawLines(g, wrap(text, w, true), 0, Math.max(1, h / FONT_HEIGHT), Integer.MAX_VALUE, color, x, y);
        }
    }

    private static int pageChars() {
        int n = 0;
        for (int i = page * linesPerPage; i < (page + 1) * linesPerPage && i < lines.length; i++) {
            n += lines[i].length();
        }
        return n;
    }

    /** Restarts the text box at page 0 for the next text; done shows the page fully at once. */
    public static void setTextComplete(boolean done) {
        page = 0;
        revealed = 0;
        complete = done;
    }

    /** True once the current page is fully shown. */
    public static boolean isTextComplete() {
        return complete;
    }

    /** Shows the rest of the current page at once. */
    public static void completeText() {
        complete = true;
    }

    public static boolean hasNextPage() {
        return page < pageCount - 1;
    }

    /** Turns to the next page and returns true; on the last page does nothing and returns false. */
    public static boolean nextPage() {
        if (!hasNextPage()) {
            return false;
        }
        page++;
        // A new page restarts the typewriter from its first character.
        revealed = 0;
        complete = false;
        return true;
    }

    /** Goes back one page, shown fully. */
    public static void previousPage() {
        if (page > 0) {
            page--;
            // revealed is left as it is; the page shows fully because complete is set.
            complete = true;
        }
    }

    /**
     * Advances a dialog on a key press: completes a page still typing, else turns to the next
     * page. Returns true only when the last page was already fully shown.
     */
    public static boolean advanceDialog() {
        // The first press only finishes the typing; a second press is needed to turn the page.
        if (!complete) {
            complete = true;
            return false;
        }
        return !nextPage();
    }

    /**
     * Scrollable list of lines centred on x from top y, above the soft-key row. scrollUp and
     * scrollDown move it; left and right are soft-key labels (null for none).
     */
    public static void drawList(Graphics g, String[] text, int x, int y, String left, String right) {
        begin(g);
        if (text != null) {
            // These are the rows that fit between y and the soft-key row drawn at 318. Example:
            // FONT_HEIGHT 16 and y 40 give (316 - 16 - 40) / 16 = 16 rows.
            int rows = Math.max(1, (316 - FONT_HEIGHT - y) / FONT_HEIGHT);
            listMax = Math.max(0, text.length - rows);
            // Clamped in case the list got shorter since the last scroll.
            listTop = Math.min(listTop, listMax);
            for (int i = 0; i < rows && listTop + i < text.length; i++) {
                drawText(g, text[listTop + i], x, y + i * FONT_HEIGHT, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0xffffff);
            if (listTop > 0) {
                // The up arrow appears only when lines are hidden above; the down arrow below
                // appears only when lines are hidden below.
                g.fillTriangle(228, y, 223, y + 6, 233, y + 6);
            }
            if (listTop < listMax) {
                int b = y + rows * FONT_HEIGHT;
                g.fillTriangle(228, b, 223, b - 6, 233, b - 6);
            }
        }
        drawSoftKeys(g, left, right);
    }

    public static void scrollUp() {
        if (listTop > 0) {
            listTop--;
        }
    }

    public static void scrollDown() {
        if (listTop < listMax) {
            listTop++;
        }
    }

    /** Leaving the list screen: the next visit starts at the top. */
    public static void resetListScroll() {
        listTop = 0;
    }

    /**
     * Full-screen message: messageText scrolls up over black, 2 px per frame, credits style.
     * Returns true (and resets) once the last line has left the top or after closeDialog.
     */
    public static boolean drawScrollingMessage(Graphics g) {
        Renderer.clear(g, 0);
        int n = messageText == null ? 0 : messageText.length;
        // The message ends when the bottom of its last line passes y = 0. State is reset so the
        // next message starts at the bottom. Example: 10 lines of 16 px end after about 240
        // frames.
        if (creditClosed || creditY + n * FONT_HEIGHT < 0) {
            creditY = 320;
            creditClosed = false;
            return true;
        }
        for (int i = 0; i < n; i++) {
            drawText(g, messageText[i], 120, creditY + i * FONT_HEIGHT, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
        }
        creditY -= 2;
        return false;
    }

    /** Skips the message: the next drawScrollingMessage returns true. */
    public static void closeDialog() {
        creditClosed = true;
    }

    /**
     * Game-over panel: the scene darkens and a band opens around y = 160 over PANEL_STEPS calls.
     * Returns true once fully open.
     */
    public static boolean drawPanel(Graphics g) {
        // panelStep stays at PANEL_STEPS until resetPanel.
        if (panelStep < PANEL_STEPS) {
            panelStep++;
        }
        // The band grows linearly to FONT_HEIGHT + 24. Multiplying before dividing keeps the early
        // steps from rounding to 0.
        int h = (FONT_HEIGHT + 24) * panelStep / PANEL_STEPS;
        // * binds before <<, so the alpha rises by 12 per step, up to 120 at step 10.
        Renderer.fillTranslucentRect(g, 0, 0, 240, 320, panelStep * 12 << 24);
        // The band is centred on a text line at y = 160. Example: FONT_HEIGHT 16 at full height 40
        // gives top 148.
        Renderer.fillTranslucentRect(g, 0, 160 + (FONT_HEIGHT - h >> 1), 240, h, 0xa0000000);
        return isPanelReady();
    }

    public static boolean isPanelReady() {
        return panelStep >= PANEL_STEPS;
    }

    public static void resetPanel() {
        panelStep = 0;
    }
}
