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
        if (cMIDlet.gameState != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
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
        cMIDlet.gameCanvas.keyPressed(keyCode);
        sleep(200);
        cMIDlet.gameCanvas.keyReleased(keyCode);
        sleep(200);
    }

    /** Presses a key again and again until the game leaves the given state. */
    static void pressUntilLeaving(final int state, int keyCode) {
        for (int i = 0; i < 50 && Settings.state == state; i++) {
            press(keyCode);
        }
        assertTrue("still in state " + state, Settings.state != state);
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
        pressUntilLeaving(8, RSK);
        waitState(7, 30000);
        pressUntilLeaving(7, RSK);
        waitState(5, 20000);
    }

    /** Runs r between two frames, the game loop held meanwhile. */
    static void paused(Runnable r) {
        FollowUp.halted = true;
        sleep(150);
        try {
            r.run();
        } finally {
            FollowUp.halted = false;
        }
    }
}
