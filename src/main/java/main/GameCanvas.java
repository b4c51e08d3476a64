/*
 * A full-screen canvas that passes painting and its run loop to cMIDlet.gameState and turns key
 * and touch events into masks in Settings. Presses, repeats and drags overwrite Settings.keyState
 * with the GameScreen.mapKey result unless Settings.inputLock is above zero, while releases are
 * never blocked by the lock. Touches are first turned into key codes by mapPointerToKey, and
 * hiding or showing the canvas calls GameScreen.pauseGame or GameScreen.resumeGame.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        cMIDlet.gameState.paint(g);
    }

    public final void run() {
        cMIDlet.gameState.runLoop();
    }

    public static void exitApp() {
        Display.getDisplay(cMIDlet.midlet).setCurrent(null);
    }

    public final void keyPressed(int keyCode) {
        if (Settings.inputLock > 0)
            return;
        int mapped = GameScreen.mapKey(keyCode);
        // A press replaces the whole mask rather than adding to it, so only the most recent key
        // counts as down.
        Settings.keyState = mapped;
    }

    public final void keyReleased(int keyCode) {
        int mapped = GameScreen.mapKey(keyCode);
        // The test reads heldKeys, not keyState: a key counted as held loses its bit on release,
        // and any other release is recorded in pendingKeys instead.
        if ((Settings.heldKeys & mapped) != 0) {
            Settings.keyState &= ~mapped;
        } else {
            Settings.pendingKeys |= mapped;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (Settings.inputLock > 0)
            return;
        int mapped = GameScreen.mapKey(keyCode);
        Settings.keyState = mapped;
    }

    protected final void pointerPressed(int x, int y) {
        if (Settings.inputLock > 0)
            return;
        // A tap at (20, 310) falls in the bottom-left corner and gives -6, which then passes
        // through the same mapKey call as a real key code.
        int mapped = GameScreen.mapKey(mapPointerToKey(x, y));
        Settings.keyState = mapped;
    }

    protected final void pointerReleased(int x, int y) {
        // The release point is mapped on its own, so a finger lifted outside the area it pressed
        // acts on a different mask from the one the press set.
        int mapped = GameScreen.mapKey(mapPointerToKey(x, y));
        if ((Settings.heldKeys & mapped) != 0) {
            Settings.keyState &= ~mapped;
        } else {
            Settings.pendingKeys |= mapped;
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (Settings.inputLock > 0)
            return;
        int mapped = GameScreen.mapKey(mapPointerToKey(x, y));
        Settings.keyState = mapped;
    }

    /**
     * Maps a touch on a 240x320 layout to a key code. The two bottom corners give -6 and -7, and
     * in state 7 (in play) the on-screen pad gives the '*', '0', '#', '1', '3', '7' and '9' codes.
     * Anything else gives 0, and all bounds are exclusive.
     */
    private static int mapPointerToKey(int x, int y) {
        if (x > 0 && y > 300 && x < 40 && y < 320)
            return -6;
        if (x > 200 && y > 300 && x < 240 && y < 320)
            return -7;
        switch (Settings.state) {
            case 7: {
                // Numpad
                if (x > 58 && y > 270 && x < 83 && y < 295)
                    return KEY_STAR;
                if (x > 108 && y > 270 && x < 133 && y < 295)
                    return KEY_NUM0;
                if (x > 158 && y > 270 && x < 183 && y < 295)
                    return KEY_POUND;
                if (x > 41 && y > 295 && x < 65 && y < 320)
                    return KEY_NUM1;
                if (x > 75 && y > 295 && x < 100 && y < 320)
                    return KEY_NUM3;
                if (x > 141 && y > 295 && x < 166 && y < 320)
                    return KEY_NUM7;
                if (x > 176 && y > 295 && x < 200 && y < 320)
                    return KEY_NUM9;
                break;
            }
            default:
                break;
        }
        return 0;
    }

    protected final void hideNotify() {
        GameScreen.pauseGame();
    }

    protected final void showNotify() {
        GameScreen.resumeGame();
    }
}
