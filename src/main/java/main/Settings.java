package main;

import javax.microedition.lcdui.Graphics;

public class Settings {
	static int keyState = 0;
	static int lastKeyState = 0;
	static int heldKeys = 0;
	static int pendingKeys = 0;
	/**
	 * While this is above zero, GameCanvas drops presses, repeats and drags but still handles
	 * releases.
	 */
	static int inputLock = 0;
	static Graphics graphics;
	long startTime;
	static boolean paused = false;
	static boolean running = false;
	static int screenType = 1;
	static int level = 1;
	static int score;
	static int lives = 0;
	static boolean soundOn = false;
	static int stage = 0;
	static int speed = 1;
	static int timer = 0;
	/**
	 * LeafEffect picks its particle effect from screenWidth / 100. The default 201 gives 2, which
	 * is the falling leaves.
	 */
	public static int screenWidth = 201;
	static int selectedItem = -1;
	static byte state = 0;
	static boolean dirty = false;
	static boolean loaded = false;
	static boolean ready = false;
	static boolean fadeIn;
	static short[] shortBuffer;
	static byte tileSize = 11;
	static int mapX = 0;
	static int mapY = 0;
	static Actor[] sprites;
	static short[] spriteData;
	static boolean[] spriteFlags;
	static Actor[] tiles;
	static Actor player = new Actor();
	static int enemyCount;
	static LevelData[] objects;
	static int[] objectIds;
	static int[][] objectTable;
	static int cameraX;
	static int cameraY;
	static int cameraZoom;
	static boolean debugMode = false;
	static boolean musicOn = true;
	static boolean pauseRequested = false;
	static boolean gameOver = false;
	static short[][] mapData;
	static int mapWidth;
	static boolean mapLoaded = false;
}
