/*
 * Keeps the game's shared state in static fields that other classes in the package read and write
 * directly, with no methods of its own.
 */
package main;

import javax.microedition.lcdui.Graphics;

public class Settings {
	/**
	 * Mask of the latest key or touch; a press replaces it, and releasing a held key clears its
	 * bits.
	 */
	static int keyState = 0;
	static int pressedKeys = 0;
	static int heldKeys = 0;
	static int pendingKeys = 0;
	/**
	 * Above zero, GameCanvas drops presses, repeats and drags but still handles releases.
	 */
	static int inputLock = 0;
	static Graphics graphics;
	long startTime;
	static boolean paused = false;
	static boolean running = false;
	/**
	 * LeafEffect uses level / 100, so 412 picks clouds and the default 1 gives 0 and no effect.
	 */
	static int level = 1;
	static int score;
	static int lives = 0;
	static boolean soundOn = false;
	static int stage = 0;
	static int speed = 1;
	static int timer = 0;
	static int selectedItem = -1;
	/**
	 * The touch pad in GameCanvas answers only while this is 7.
	 */
	static int state = 1;
	static boolean dirty = false;
	static boolean loaded = false;
	static boolean ready = false;
	static boolean fadeIn;
	static short[] slotOwner;
	static int spriteStride = 11;
	static int mapX = 0;
	static int mapY = 0;
	static Actor[] actors;
	static short[] spriteData;
	static boolean[] slotUsed;
	static Actor[] spritePool;
	static Actor player = new Actor();
	static int spriteCount;
	static LevelData[] animations;
	static int[] spriteBase;
	static int[][] spriteOrigins;
	static int cameraX;
	static int cameraY;
	static int cameraTarget;
	static boolean debugMode = false;
	static boolean musicOn = true;
	static boolean pauseRequested = false;
	static boolean gameOver = false;
	static short[][] script;
	static int scriptIndex;
	static boolean scriptRunning = false;
	/** Enemies attack only while this is set. */
	static boolean aiEnabled = true;
	static boolean freezeActors = false;
	static boolean noTargets = false;
	static boolean stopRequested = false;
	static boolean revived = false;
	/** A dialog or message box is open; key queries answer false meanwhile. */
	static boolean dialogActive = false;
	static boolean cameraMoved = false;
	static boolean scrolling = false;
	static boolean timerRunning = false;
	/** Entry-marker id in the next map; the units are placed at it, then it goes back to -1. */
	static int entryMarkerId = -1;
	static int stateTimer;
	static int nextState;
	static int transitionPhase;
	static int scrollStep;
	static int scrollStepsX;
	static int scrollStepsY;
}
