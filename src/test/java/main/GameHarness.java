package main;

import static org.junit.Assert.assertTrue;

/**
 * Boots the MIDlet through cMIDlet in MicroEmulator's headless host, with the MIDlet's classes on
 * the system class loader so that a test reads the same statics the game writes. Keys go through
 * GameCanvas as the device delivers them.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private GameHarness() {
    }

    static void boot() {
        // The game boots once per JVM. Later tests reuse the running MIDlet and its statics, so
        // each test starts where the previous one left off.
        if (cMIDlet.gameState != null) {
            return;
        }
        // The device size matches the 240x320 view the game draws.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
                System.getProperty("user.dir") + "/game.jad", "main.cMIDlet"});
        waitFor("the game starts", 20000, new Cond() {
            public boolean ok() {
                return cMIDlet.gameState != null;
            }
        });
    }

    interface Cond {
        boolean ok();
    }

    static void waitFor(String what, long millis, Cond c) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. On timeout it fails and reports the current state.
        while (!c.ok()) {
            assertTrue("timed out waiting until " + what + " (state " + Settings.state + ")",
                    System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void waitState(final int state, long millis) {
        waitFor("state " + state, millis, new Cond() {
            public boolean ok() {
                return Settings.state == state;
            }
        });
    }

    /** Holds a key for a few frames, then lets it go. */
    static void press(int keyCode) {
        // The 200 ms hold spans several frames, so the game loop sees the key down.
        down(keyCode);
        sleep(200);
        up(keyCode);
        sleep(200);
    }

    /** Presses a key again and again until the game leaves the given state. */
    static void pressUntilLeaving(final int state, int keyCode) {
        // At most 50 presses, then the assertion below fails.
        for (int i = 0; i < 50 && Settings.state == state; i++) {
            press(keyCode);
        }
        assertTrue("still in state " + state, Settings.state != state);
    }

    /**
     * A key goes down or up through MicroEmulator's event queue, as the device delivers it: the
     * queue runs key events and paints one at a time, so a frame never sees half an event.
     */
    static void down(int keyCode) {
        if (display() != null) {
            display().keyPressed(keyCode);
            // Returns only after the queue has handled the key event.
            handled();
        }
    }

    static void up(int keyCode) {
        if (display() != null) {
            display().keyReleased(keyCode);
            handled();
        }
    }

    /** The MIDlet's display, or null once the MIDlet has ended. */
    private static org.microemu.DisplayAccess display() {
        org.microemu.MIDletContext c = org.microemu.MIDletBridge.getMIDletContext(cMIDlet.midlet);
        return c == null ? null : c.getMIDletAccess().getDisplayAccess();
    }

    /** Runs a change between two frames, on the event queue that also paints them. */
    static void between(Runnable change) {
        javax.microedition.lcdui.Display.getDisplay(cMIDlet.midlet).callSerially(change);
        handled();
    }

    /** Waits until the event queue has handled what was put on it before. */
    private static void handled() {
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs the countdown after everything queued before it.
        javax.microedition.lcdui.Display.getDisplay(cMIDlet.midlet).callSerially(latch::countDown);
        try {
            // A stuck queue fails within 10 s instead of hanging the test.
            assertTrue("the event queue is stuck", latch.await(10, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** From power-on to the title menu: splash, music prompt (no music), the intro skipped. */
    static void bootToTitle() {
        boot();
        waitState(8, 20000);
        // RSK answers the music prompt with no music, then skips the intro in state 7.
        pressUntilLeaving(8, RSK);
        waitState(7, 30000);
        pressUntilLeaving(7, RSK);
        waitState(5, 20000);
    }

    /** From power-on to play on the given level: a save made at the title, loaded from its list. */
    static void startAt(int level) {
        bootToTitle();
        // Slot 0 is saved with the wanted level. Then level 100 is restored so the title stays as
        // booted.
        GameData.resetAll();
        GameData.clearSlots();
        Settings.level = level;
        GameScreen.saveGame(0);
        Settings.level = 100;
        // FIRE opens the load list and picks slot 0. Leaving state 18 starts the load, ending in
        // play (state 7).
        press(FIRE);
        press(FIRE);
        pressUntilLeaving(18, FIRE);
        waitState(7, 30000);
    }

    /** Like press, but waits for a frame that takes the key down, then for one that sees it up. */
    static void tap(int keyCode) {
        final int mask = GameScreen.mapKey(keyCode);
        down(keyCode);
        waitFor("a frame with the key down", 5000,
                () -> (Settings.heldKeys & mask) != 0 || (Settings.keyState & mask) == 0);
        up(keyCode);
        waitFor("a frame with the key up", 5000, () -> (Settings.heldKeys & mask) == 0);
    }

    /** Runs r between two frames, the game loop held meanwhile. */
    static void paused(Runnable r) {
        // The 150 ms lets a frame already running finish. finally resumes the loop even if r
        // throws.
        Settings.paused = true;
        sleep(150);
        try {
            r.run();
        } finally {
            Settings.paused = false;
        }
    }
}
