package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class. It creates the canvas and the game, shows the canvas and runs the game loop on
 * its own thread.
 */
public final class cMIDlet extends MIDlet {
    static cMIDlet midlet;
    static GameScreen gameState;
    static GameCanvas gameCanvas;

    protected void startApp() {
        // A second startApp is a resume: showNotify already resumes the game.
        if (midlet != null) {
            return;
        }
        // Set first: PurchaseScreen's static block reads it while GameScreen is created.
        midlet = this;
        gameCanvas = new GameCanvas();
        gameState = new GameScreen();
        // The canvas is made current before its loop thread starts.
        Display.getDisplay(this).setCurrent(gameCanvas);
        // The loop runs on its own thread so that startApp returns to the platform.
        new Thread(gameCanvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Settings.state = 0;
        // This tells the platform the MIDlet has finished.
        notifyDestroyed();
    }
}
