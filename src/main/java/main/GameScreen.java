/*
 * Runs every screen of the game from one paint-driven state machine. runLoop repaints at a fixed
 * pace, and paint reads the inherited state value to pick a screen: the splash, the sound prompt,
 * the title menu, the staged level loader, in-level play, pause, shops, the status menu, the save
 * list, the world map or the info pages. Each frame, paint turns the raw keyState bits from mapKey
 * into pressedKeys (newly pressed) and heldKeys, which the input predicates test. Most fields are
 * static and are also read and written by ScriptEngine, Camera and the actor classes. Images load
 * lazily on first draw and are freed together by clearImageCache and releaseAssets. Save slots are
 * written by saveGame and read by loadGame in the same field order.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ImageLoader;
import unnamed.MusicPlayer;
import unnamed.Rng;
import unnamed.Renderer;
import unnamed.TileMap;
import unnamed.UiConstants;
import unnamed.UiHelper;

// GameScreen handles the main gameplay screen.
public final class GameScreen extends ScreenFlow implements UiConstants {

    public static byte pendingAction = -1;
    /**
     * eventStarted, eventFinished and eventDone are cleared at the start of every level load in
     * loadPhase 0, together with tutorialShown and gameOver.
     */
    public static boolean eventStarted = false;
    public static boolean eventFinished = false;
    public static boolean eventPending = false;
    public static short eventX = 0;
    public static short eventY = 0;
    public static short eventValue = 0;
    public static boolean eventShown = false;
    public static short eventTimer = 0;
    /**
     * While set, every input predicate returns false. While the player's HP is also at or below
     * zero, state 7 draws the game-over panel instead of running the level. gameOver() sets it;
     * drawGameOver's two choices and loadPhase 0 clear it.
     */
    public static boolean gameOver = false;
    public static boolean eventDone = false;
    /**
     * Instance used only to draw the purchase menu in state 86. Other purchase calls in this class
     * go through PurchaseScreen's static methods.
     */
    private static PurchaseScreen purchaseScreen = new PurchaseScreen();

    /**
     * Short-lived effects, each a GridMenu started by addSprite. updateSprites drops finished
     * entries, so the Vector holds only effects still running.
     */
    private static Vector sprites = new Vector(1, 1);
    public MusicPlayer music = new MusicPlayer();
    /**
     * Shared camera. Gameplay frames and the load phases call updateCamera(true) before the map
     * and sprites are drawn from cameraX and cameraY.
     */
    public static Camera camera = new Camera();
    /**
     * One GridMenu serves the shop item grid, the two- and three-button dialogs, key hint bars and
     * a particle layer. Its cursor and dialog state therefore carry over between those uses until
     * reset() is called.
     */
    public static GridMenu gridMenu = new GridMenu();
    /**
     * Indexed by sprite id. loadAnims allocates 81 entries, loadStageImages fills those the
     * current level needs, and releaseAssets nulls them all.
     */
    public static Image[] spriteImages;
    /**
     * Frame counter shared by the map marker blink, the map zoom animation and the title logo.
     * Each screen resets or caps it, so only one screen may use it at a time.
     */
    private static int animTick = 0;
    /**
     * Cycles 0..9 in drawMapMarkers. Divided by 3 it picks one of four 19-pixel marker frames.
     */
    private static int blinkTick = 0;
    /**
     * Cursor for free stage selection once every stage is cleared. It wraps between 0 and
     * stageProgress.length - 3.
     */
    private static int mapSelect = 0;

    public static boolean tutorialShown = false;
    static Image backdrop;
    /**
     * Digit strips loaded on first use. drawNumberZero, drawNumberOne and drawNumberTwo each use
     * the slot matching their own name.
     */
    private static Image[] numberImages = new Image[4];
    private static Image dialogPanelImage = null;
    private static Image backPanelImage = null;
    private static Image innerPanelImage = null;
    private static Image[] titleImages = null;
    private static Image[] menuIcons = null;
    public static Image[] tabIcons = null;
    private static Image funcKeyImage = null;
    public static Image effect0 = null;
    private static Image summonBackdrop = null;
    private static Image summonFlash = null;
    private static Image summonFrames = null;
    private static Image labelStrip = null;
    private Image headImage;
    public static Image[] sumImages = null;
    public static Image[] auxImages = null;
    private static Image[] menuImages = null;
    private static Image[] mapImages = null;
    private static Image[] loadBars = null;
    private static Image playerImage = null;
    private static Image[] bloodImages = null;
    private static Image glowImage = null;
    /**
     * Pixel offset of the moving map marker from the current stage's marker position while it
     * slides toward the next stage.
     */
    private int markerOffsetX = 0;
    private int markerOffsetY = 0;
    /**
     * 0 shows the world map and runs the marker sequence. 1 plays the zoom-in animation and then
     * enters pendingLevel.
     */
    private int mapState = 0;
    /**
     * Level number that drawMapScreen enters when the zoom animation ends, for example 301.
     */
    private int pendingLevel = -1;
    /**
     * Splash images, loaded in runLoop while state is 1 and dropped in boot step 1 of state 6.
     */
    private static Image boxImage;
    private static Image spImage;
    private static Image kingImage;
    private static Image dialogImage;
    private static Image keyHelpImage;
    /**
     * Blocks all input predicates while set. loadPhase 0 clears it at each level load.
     */
    static boolean inputLocked = false;
    /** Shared with Actor and Unit: the player's input is ignored and the HUD hidden meanwhile. */
    static boolean inCutscene = false;
    static boolean cutscene = false;
    static boolean bossIntro = false;
    static boolean bossTrigger = false;
    static boolean turnPending = false;
    static boolean markerTouched = false;
    static boolean exitFlag = false;
    static boolean exitFlag2 = false;
    static boolean inFight = false;
    static boolean bossFlag = false;
    static boolean criticalHit = false;
    static boolean hidden = false;
    static int bossStep = 0;
    static int hudState = 0;
    static int bubbleLevel = 0;
    static int bubbleTimer = 0;
    static int idleCounter = 0;
    static byte itemKind = 0;

    /**
     * Save list sub-state: 0 picks a slot, 1 shows the read/save/delete choice, 2 confirms a
     * delete.
     */
    private static int saveMenuState;
    /**
     * The pause menu walks only indices 1 through length - 3, which here are codes 1 to 5, one per
     * pauseMenuItems entry. Index 0 and the last two codes are outside that range. When fewer than
     * two entries are enabled, updatePauseMenu takes the last code (36), which handleMenuAction
     * treats like code 1 (resume).
     */
    private static int[] pauseMenuCodes = {39, 1, 2, 3, 4, 5, 35, 36};
    /**
     * Set elsewhere to start the summon overlay. drawHud advances summonTick and clears
     * summonActive after about 20 frames.
     */
    static boolean summonActive = false;
    private static int summonTick = 0;
    /**
     * addComboHit counts hits into comboCount. comboPhase chooses the large or small ones digit,
     * and comboTimer counts the frames left before the combo resets.
     */
    static boolean comboActive = false;
    private static int comboCount;
    private static int comboPhase = 0;
    private static int comboTimer = 0;

    public static byte keyMode = 0;

    public static boolean allowClick = true;
    /**
     * Code list the pause menu navigates. pendingMenuCode is the code chosen this frame, and
     * enabledMenuCount is how many entries lack the 0x20000 bit.
     */
    private static int[] menuCodes;
    private static int pendingMenuCode;
    private static int enabledMenuCount;
    /**
     * Info screen page: 2 sound toggle, 3 help text, 4 about text. drawMenuFrame uses subMode - 2
     * as the tab index.
     */
    private static byte subMode;
    /**
     * Boot sequence step in state 6. It advances one step per frame.
     */
    private static int bootStep;

    public static boolean keyHintsVisible = false;
    /**
     * Particle layer created in the constructor with this screen. Level load rebuilds its
     * particles in loadPhase 7.
     */
    public static LeafEffect screen = null;

    /**
     * Staged level load driven by state 2, one phase per frame or per fade step: 0 reset, 1
     * loading text, 2 assets, 6 closing stripes, 7 script and particles, 8 opening stripes, 9
     * finish.
     */
    private int loadPhase;
    /**
     * Stripe width for startFade. It runs 0..16 while closing and back down while opening, and its
     * last value carries into the next fade.
     */
    private int transitionStep;
    private static int tickCounter = 0;
    /**
     * Times of the previous and current direction input, compared by checkDoubleTap against a 300
     * ms window.
     */
    private static long prevTime = 0L;
    private static long nowTime = 0L;

    public static boolean doubleTap = false;
    /**
     * Last direction pressed, as checkDoubleTap reads it: 0 left, 1 right, 2 up, 3 down.
     */
    public static byte lastDirection = -1;

    /**
     * Prefix of the record store names. Slot n uses saveName followed by n, so slot 2 uses
     * saveName + "2".
     */
    private static String saveName = "RenYuJ_H_ACT";
    /**
     * Shop sub-state. 1 and 2 are the buy and sell lists. Confirming multiplies by 10 to open the
     * quantity box, and confirming again multiplies by 10 to open the yes/no dialog. Backing out
     * divides by 10 or 100 to return.
     */
    private int subMenuState;
    private int menuCursor;

    private String[] shopMenuItems;
    /**
     * Rows of the item grid shown by the shop. drawShopBuy and drawShopSell rebuild it every
     * frame, and leaving the list nulls it.
     */
    private int[][] itemList;
    /**
     * Quantity in the shop quantity box. It never goes below 1 and is reset to 1 after each
     * confirm or cancel.
     */
    private short shopQuantity;
    private String[] equipMenuItems;

    static boolean messagesPending = false;
    /**
     * Up to ten pending messages. drawMessages shows the first non-null entry and clears it once
     * the player has paged through it.
     */
    private static String[] messageQueue = new String[10];
    /**
     * Status menu page: 0 status, 1 and 3 item grids, 2 upgrade, 4 buy menu. updateStatusTabs
     * keeps it equal to statusTab.
     */
    private int menuIndex;
    /**
     * Top edge of the status menu content area, which every status page lays out below.
     */
    private int menuY;
    /**
     * Set while the player is acting on an item or upgrade, not just browsing. While set,
     * updateStatusTabs ignores tab keys.
     */
    private boolean itemPicked;
    private String[] buyMenuItems;
    /**
     * Item action flow in drawItemGrid: 0 browse, 1 use/discard/cancel choice, 3 confirm use, 4
     * confirm discard. drawUpgrade uses 0 and 1 for its cost dialog.
     */
    private int actionStage;
    /**
     * Selected item index in the 4-wide grid, and the number of rows scrolled off the top.
     */
    private int itemCursor;
    private int itemScroll;
    private int statusTab;
    static String currentText;
    /**
     * Selected save slot, 0 to 2. The game-over screen reuses it to reload the same slot.
     */
    static int saveSlot = 0;
    /**
     * Per-slot flag for whether a record exists. It is filled by isSaveRecord before the save list
     * or a game-over reload.
     */
    private boolean[] saveExists;
    private int soundSubState;
    /**
     * Entry 2 is rewritten every pause frame to show the current sound setting.
     */
    private static String[] pauseMenuItems = {"返回游戏", "回主菜单", "游戏声音", "游戏帮助", "退出游戏"};
    private static boolean mapInitDone;
    /**
     * True while play is in progress. loadPhase 0 sets it. It decides whether the info screen
     * returns to the pause menu or the title, and which music resumes after a pause.
     */
    static boolean inGameMenu;
    /**
     * Raised elsewhere to show a two-button dialog over gameplay. A frame that shows it skips the
     * game update, and the script resumes once the dialog returns true.
     */
    public static boolean showConfirmA = false;
    public static boolean showConfirmB = false;

    private int blinkCounter;
    /**
     * Four decimal digits of the key hint value, ones digit first. A digit of 0 is not drawn, and
     * a negative value hides all hints.
     */
    private static int[] keyHintDigits = new int[4];
    /**
     * Index into actors of the actor whose position anchors the key hints. setKeyHints resets it
     * to 0.
     */
    private static int digitActor = 0;
    /**
     * Per-slot pair: [0] is 1 while the text is shown, [1] is its y. drawHud moves each active
     * text up 2 pixels per frame.
     */
    private static int[][] floatingTexts = new int[10][2];
    private static String[] floatingTextStrings = new String[10];
    /**
     * Set to 3 when a pause menu entry is chosen. The pause frame handles any positive value in
     * the same frame and then zeroes it.
     */
    private static int itemDelay;
    private String[] mainMenuItems;
    /**
     * Cycles 0..11. Divided by 3 and taken mod 3, it moves the title arrows 0 to 2 pixels.
     */
    private int titleAnimFrame;
    /**
     * Identity of the current dialog. showDialog ignores a repeat request for the same id and
     * type, and some dialog endings set both to -1 so the dialog can be shown again.
     */
    private static int dialogId;
    /**
     * Index of the dialog line now shown. It is reset to 0 when the last line is passed.
     */
    private static int textLine;
    private static int dialogType;
    private static String[] dialogLines;

    private boolean headLoaded;
    private boolean headMirrored;

    /**
     * One-shot level event flags: -1 not yet fired, 0 fired. checkStageEvents sets them, saveGame
     * stores them, and resetNewGame puts all 17 back to -1.
     */
    public static byte[] stageStates = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Frames left of the red/white flash in state 7. startFlash sets it to 8.
     */
    private byte fadeCounter;

    /**
     * Each call allocates a fresh GridMenu and starts it as an effect at (x, y) of the given type.
     */
    public static void addSprite(int x, int y, int type) {
        GridMenu effect = new GridMenu();
        effect.startEffect(x, y, type);
        sprites.addElement(effect);
    }

    private static void updateSprites() {
        {
            // After a removal, i-- makes the loop revisit the slot that the next element shifted
            // into, so no effect is skipped. Only effects still active are advanced.
            for (int i = 0; i < sprites.size(); i++) {
                GridMenu effect = (GridMenu) sprites.elementAt(i);
                if (effect.isActive() == 0) {
                    sprites.removeElementAt(i--);
                    continue;
                }
                effect.updateEffect();
            }
        }
    }

    private static void renderSprites() {
        {
            // Draws in insertion order, so later effects appear on top of earlier ones.
            for (int i = 0; i < sprites.size(); i++) {
                ((GridMenu) sprites.elementAt(i)).drawEffect();
            }
        }
    }

    /**
     * Drops the menu panel, title, icon and function-key images, which the menu draw methods
     * reload when next needed. System.gc() asks the VM to reclaim them before level assets load.
     */
    private static void clearImageCache() {
        {
            dialogPanelImage = null;
            backPanelImage = null;
            innerPanelImage = null;
            titleImages = null;
            menuIcons = null;
            tabIcons = null;
            funcKeyImage = null;
            System.gc();
        }
    }

    /**
     * Draws playerImage scaled to one of four sizes picked by size: 0-3 gives 49×59, 4-5 gives
     * 61×73, 6-7 gives 78×92, 8-9 gives 101×118. Larger images are shifted further up and left so
     * they grow from the same point. For example, size 5 unmirrored draws at (x-15, y-70), and
     * mirrored draws flipped at (x-50, y-70). A size outside 0..9 draws nothing.
     */
    public static void drawBubble(int x, int y, int size, boolean mirrored) {
        if (!mirrored) {
            switch (size) {
                case 0:
                case 1:
                case 2:
                case 3:
                    graphics.drawImage(Renderer.scaleImage(playerImage, 49, 59), x - 10, y - 59, 0);
                    return;
                case 4:
                case 5:
                    graphics.drawImage(Renderer.scaleImage(playerImage, 61, 73), x - 15, y - 70, 0);
                    return;
                case 6:
                case 7:
                    graphics.drawImage(Renderer.scaleImage(playerImage, 78, 92), x - 25, y - 80, 0);
                    return;
                case 8:
                case 9:
                    graphics.drawImage(Renderer.scaleImage(playerImage, 101, 118), x - 35, y - 100, 0);
                    break;
                default:
                    break;
            }
            return;
        }
        switch (size) {
            case 0:
            case 1:
            case 2:
            case 3:
                Renderer.drawFlipped(graphics, Renderer.scaleImage(playerImage, 49, 59), x - 40, y - 59, 49, 59, 0, 0);
                return;
            case 4:
            case 5:
                Renderer.drawFlipped(graphics, Renderer.scaleImage(playerImage, 61, 73), x - 50, y - 70, 61, 73, 0, 0);
                return;
            case 6:
            case 7:
                Renderer.drawFlipped(graphics, Renderer.scaleImage(playerImage, 78, 92), x - 60, y - 80, 78, 92, 0, 0);
                return;
            case 8:
            case 9:
                Renderer.drawFlipped(graphics, Renderer.scaleImage(playerImage, 101, 118), x - 70, y - 100, 101, 118, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws value with 6×8-pixel glyphs from num1.png, using the caller's mode. drawStatus also
     * takes the separator glyph at x 60 of the same strip.
     */
    private static void drawNumberOne(int x, int y, int value, int mode) {
        if (numberImages[1] == null) {
            numberImages[1] = ImageLoader.load("/menu/num1.png");
        }
        Renderer.drawNumber(graphics, numberImages[1], value, x, y, 6, 8, mode);
    }

    /**
     * Draws value with 10×10 glyphs from num2.png in mode 2. It is used for gold and item counts.
     */
    public static void drawNumberTwo(int x, int y, int value) {
        if (numberImages[2] == null) {
            numberImages[2] = ImageLoader.load("/menu/num2.png");
        }
        Renderer.drawNumber(graphics, numberImages[2], value, x, y, 10, 10, 2);
    }

    /**
     * Draws value with 9×15 glyphs from num0.png. It is used for upgrade figures and combat stats.
     */
    private static void drawNumberZero(int x, int y, int value) {
        if (numberImages[0] == null) {
            numberImages[0] = ImageLoader.load("/menu/num0.png");
        }
        Renderer.drawNumber(graphics, numberImages[0], value, x, y, 9, 15, 2);
    }

    /**
     * Draws one 108×24 tab header, centred at x 66 (120 minus half the width) and y 19. Set 0 has
     * four regions and set 1 has seven; type indexes into the chosen table. Both sets store their
     * image in funcKeyImage, so a set's image is loaded only when that field is null.
     */
    private static void drawMenuTab(int type, int x, int y, int set) {
        int[][] tabRegions = null;
        switch (set) {
            case 0:
                {
                    // Set 0 is used by the info screen (types 0 to 2 from subMode) and by the save
                    // list (type 3).
                    tabRegions = (new int[][]{{0, 0, 108, 24}, {0, 48, 108, 24}, {0, 72, 108, 24}, {0, 24, 108, 24}});
                    if (funcKeyImage == null) {
                        funcKeyImage = ImageLoader.load("/menu/f1.png");
                    }
                    break;
                }
            case 1:
                {
                    tabRegions = (new int[][]{{0, 0, 108, 24}, {0, 24, 108, 24}, {0, 48, 108, 24}, {0, 72, 108, 24}, {0, 120, 108, 24}, {0, 96, 108, 24}, {0, 144, 108, 24}});
                    if (funcKeyImage == null) {
                        funcKeyImage = ImageLoader.load("/menu/f0.png");
                    }
                    break;
                }
        }
        if (funcKeyImage != null) {
            Renderer.drawImageRegion(graphics, funcKeyImage, 120 - (tabRegions[type][2] >> 1), 19, tabRegions[type][2], tabRegions[type][3], tabRegions[type][0], tabRegions[type][1]);
        }
    }

    private void drawMenuFrame(boolean showGold) {
        // The two title images load together once and stay until clearImageCache.
        if (titleImages == null) {
            titleImages = new Image[2];
            titleImages[0] = ImageLoader.load("/menu/m0.png");
            titleImages[1] = ImageLoader.load("/menu/m1.png");
        }
        {
            // Background first, then the centred title strip, then the tab for the current screen,
            // then the optional gold bar, so later parts draw over earlier ones.
            drawBackPanel(0, 0, 240, 320, 0, 0);
            Renderer.drawRegion(graphics, titleImages[1], 120, 47, 0, 0, 168, 35,
                    33);
            switch (state) {
                case 3:
                    {
                        int mode = 0;
                        // Sub-states 1, 10 and 100 are the buy path and 2, 20 and 200 the sell
                        // path, so the tab stays the same through the quantity box and the confirm
                        // dialog. For example, subMenuState 20 gives mode 2 and tab 5 of set 1.
                        if (subMenuState == 1 || subMenuState == 10 || subMenuState == 100) {
                            mode = 1;
                        } else if (subMenuState == 2 || subMenuState == 20 || subMenuState == 200) {
                            mode = 2;
                        }
                        drawMenuTab(mode + 3,
                                240, 19, 1);
                        break;
                    }
                case 11:
                    {
                        drawMenuTab(subMode - 2, 240,
                                19, 0);
                        break;
                    }
                case 17:
                    {
                        // On the buy menu page the tab follows the shop sub-state like the shop
                        // screen: 4 for buy, 5 for sell, 6 for the menu itself. Other pages use
                        // their own index as the tab.
                        if (menuIndex == 4) {
                            if (subMenuState == 1 || subMenuState == 10 || subMenuState == 100) {
                                drawMenuTab(4, 240, 19, 1);
                            } else if (subMenuState == 2 || subMenuState == 20 || subMenuState == 200) {
                                drawMenuTab(5, 240, 19, 1);
                            } else {
                                drawMenuTab(6, 240, 19, 1);
                            }
                        } else {
                            drawMenuTab(menuIndex,
                                    240, 19, 1);
                        }
                        break;
                    }
                case 18:
                    {
                        drawMenuTab(3, 240, 19, 0);
                        break;
                    }
            }
            // The bottom bar holds the gold figure, drawn at (138, 304).
            if (showGold) {
                Renderer.drawRegion(graphics,
                        titleImages[0], 0, 320, 0, 0, 240, 44, 36);
                drawNumberTwo(138, 304, GameData.gold);
            }
        }
    }

    /**
     * Draws the menu frame and handles page switching for the status menu. It does nothing else
     * while an item or upgrade action is in progress.
     */
    private void updateStatusTabs() {
        {
            drawMenuFrame(true);
            if (itemPicked) {
                return;
            }
            // Mask 65536 is device code -7 in mapKey. It closes the status menu: menu images are
            // freed, every animation image is reloaded and play resumes in state 7.
            if (isKeyHeld(65536)) {
                UiHelper.setTextComplete(false);
                clearImageCache();
                statusTab = 0;
                menuIndex = 0;
                for (int i = 0; i < animations.length; i++) {
                    animations[i].loadImage();
                }

                state = 7;
                return;
            }
            if (isKeyHeld(49184)) {
                switch (statusTab) {
                    case 0:
                        break;
                }
            } else if (isKeyHeld(4112)) {
                if (--statusTab < 0) {
                    statusTab = 4;
                }
                menuIndex = statusTab;
                subMenuState = 0;
                menuCursor = 0;
                UiHelper.setTextComplete(false);
            } else if (isKeyHeld(8256)) {
                statusTab++;
                if (statusTab > 4) {
                    statusTab = 0;
                }
                menuIndex = statusTab;
                UiHelper.setTextComplete(false);
                subMenuState = 0;
                menuCursor = 0;
            }
        }
    }

    /**
     * Always fills and frames the whole 240×320 screen with the g2.png tiles, starting the edge
     * loops at tile 0.
     */
    public static void drawBackPanel(int x, int y, int width, int height, int marginX, int marginY) {
        if (backPanelImage == null) {
            backPanelImage = ImageLoader.load("/menu/g2.png");
        }
        Renderer.fillColorRect(graphics, 16376986, 0, 0, 240, 320);
        drawTiledPanel(backPanelImage, 0, 0, 240, 320, 24, 2, 0,
                0, 0);
    }

    /**
     * Fills the inside of the panel 8 pixels in from each edge, then frames it with g3.png. The
     * edge loops start at tile 1 because the corners cover tile 0.
     */
    public static void drawInnerPanel(int x, int y, int width, int height, int marginX, int marginY) {
        if (innerPanelImage == null) {
            innerPanelImage = ImageLoader.load("/menu/g3.png");
        }
        Renderer.fillColorRect(graphics,
                11489792, x + 8, y + 8, width - 16, height - 16);
        drawTiledPanel(innerPanelImage, x, y, width, height, 24, 2, 1,
                0, 0);
    }

    // Draws a frame from 24x24 tiles: edges first, then the four corners.
    private static void drawTiledPanel(Image image, int x, int y, int width, int height,
            int tileSize, int tileGap, int start, int endX, int endY) {
        // Horizontal edges: each iteration draws one top-edge and one bottom-edge tile 24 pixels
        // apart. For example, a 160-wide panel with start 1 draws tiles 1 to 5.
        for (int i = start; i < width / 24 - endX;
                i++) {
            Renderer.drawRegion(graphics, image, x + i * 24,
                    y + 24, 24, 0, 24, 24, 36);
            Renderer.drawRegion(graphics, image, x + i * 24,
                    y + height, 24, 48, 24, 24, 36);
        }
        // Vertical edges use the left-column and right-column source cells, stepping 24 pixels
        // down from the top row.
        for (int i = start;
                i < height / 24 - endY; i++) {
            Renderer.drawRegion(graphics, image, x, y + 24 + i * 24,
                    0, 24, 24, 24, 36);
            Renderer.drawRegion(graphics, image, x + width - 24,
                    y + 24 + i * 24, 48, 24, 24, 24, 36);
        }
        // Corners are drawn last so they cover the ends of the edge runs.
        Renderer.drawRegion(graphics, image, x,
                y + 24, 0, 0, 24, 24, 36);
        Renderer.drawRegion(graphics, image, x,
                y + height, 0, 48, 24, 24, 36);
        Renderer.drawRegion(graphics, image, x + width - 24,
                y + 24, 48, 0, 24, 24, 36);
        Renderer.drawRegion(graphics, image, x + width - 24,
                y + height, 48, 48, 24, 24, 36);
    }

    /**
     * Leaves a level for the world map. It marks the current stage's map sequence as started if it
     * was untouched, frees level images but keeps animation images, stops music, suspends the tile
     * map and resets the marker offset.
     */
    public final void openWorldMap() {
        {
            if (GameData.stageProgress[level / 100] == -1) {
                GameData.stageProgress[level / 100] = 0;
            }
            releaseAssets(true);
            music.stop();
            TileMap.suspended = true;
            markerOffsetX = markerOffsetY = 0;
            state = 19;
        }
    }

    /**
     * A stage counts as cleared when its stageProgress entry is at least 4, the end of the map
     * arrival sequence. Any stage below 4 switches the map to progression mode instead of free
     * selection.
     */
    private static boolean allStagesCleared() {
        {
            // An empty stageProgress array counts as all cleared.
            for (int i = 0; i < GameData.stageProgress.length; i++) {
                if (GameData.stageProgress[i] < 4) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Draws the world map and its two modes. The map and load-bar images load on the first call
     * and are dropped when the selected level is entered.
     */
    private void drawMapScreen() {
        if (mapImages == null) {
            mapImages = new Image[4];
            mapImages[0] = ImageLoader.load("/menu/map0.png");
            mapImages[1] = ImageLoader.load("/menu/map1.png");
            mapImages[2] = ImageLoader.load("/menu/map2.png");
            mapImages[3] = ImageLoader.load("/menu/map3.png");
        }
        if (loadBars == null) {
            loadBars = new Image[4];
            for (int i = 0; i < loadBars.length; i++) {
                loadBars[i] = ImageLoader.load("/menu/load" + i + ".png");
            }
        }
        if (mapState == 0) {
            Renderer.drawImage(graphics, mapImages[0], 0, 0);
            if (!allStagesCleared()) {
                // The stage is the hundreds part of the level number, so level 305 is stage 3.
                int current = level / 100;
                // Until the marker has started moving (progress 0 or 1) the current stage is
                // highlighted. After that the next stage is highlighted.
                if (GameData.stageProgress[current] <= 1) {
                    drawMapMarkers(current);
                } else {
                    drawMapMarkers(current + 1);
                }
                // The map marker runs a per-stage sequence stored in stageProgress. 0 waits at the
                // current stage until a random roll. 1 slides toward the next stage. 2 waits for
                // another roll. 3 blinks for 33 frames. 4 queues the next stage's first level.
                switch (GameData.stageProgress[current]) {
                    case 0:
                        {
                            graphics.drawImage(mapImages[1],
                                    GameData.stageMarkerPositions[current][0], GameData.stageMarkerPositions[current][1], 3);
                            if (Rng.chance(20)) {
                                GameData.stageProgress[current] = 1;
                            }
                            break;
                        }
                    case 1:
                        {
                            graphics.drawImage(mapImages[1], GameData.stageMarkerPositions[current][0] + markerOffsetX,
                                    GameData.stageMarkerPositions[current][1] + markerOffsetY, 3);
                            // Each axis moves 3 pixels per frame toward the next stage and snaps
                            // exactly onto it once within 3 pixels. For example, going from x 100
                            // to 91 gives offsets -3 and -6; then 100 - 6 - 3 is not above 91, so
                            // the offset snaps to -9.
                            if (GameData.stageMarkerPositions[current][0] > GameData.stageMarkerPositions[current + 1][0]) {
                                if (GameData.stageMarkerPositions[current][0] + markerOffsetX
                                        - 3 > GameData.stageMarkerPositions[current + 1][0]) {
                                    markerOffsetX -= 3;
                                } else {
                                    markerOffsetX = -(GameData.stageMarkerPositions[current][0] - GameData.stageMarkerPositions[current + 1][0]);
                                }
                            } else if (GameData.stageMarkerPositions[current][0] + markerOffsetX
                                    + 3 < GameData.stageMarkerPositions[current + 1][0]) {
                                markerOffsetX += 3;
                            } else {
                                markerOffsetX = GameData.stageMarkerPositions[current + 1][0] - GameData.stageMarkerPositions[current][0];
                            }
                            if (GameData.stageMarkerPositions[current][1] > GameData.stageMarkerPositions[current + 1][1]) {
                                if (GameData.stageMarkerPositions[current][1] + markerOffsetY
                                        - 3 > GameData.stageMarkerPositions[current + 1][1]) {
                                    markerOffsetY -= 3;
                                } else {
                                    markerOffsetY = GameData.stageMarkerPositions[current + 1][1] - GameData.stageMarkerPositions[current][1];
                                }
                            } else if (GameData.stageMarkerPositions[current][1] + markerOffsetY
                                    + 3 < GameData.stageMarkerPositions[current + 1][1]) {
                                markerOffsetY += 3;
                            } else {
                                markerOffsetY = GameData.stageMarkerPositions[current + 1][1] - GameData.stageMarkerPositions[current][1];
                            }
                            // The sequence advances only when both axes have arrived, so a
                            // diagonal path finishes on its slower axis.
                            if (GameData.stageMarkerPositions[current + 1][1] == GameData.stageMarkerPositions[current][1] + markerOffsetY && GameData.stageMarkerPositions[current + 1][0] == GameData.stageMarkerPositions[current][0] + markerOffsetX) {
                                GameData.stageProgress[current] = 2;
                            }
                            break;
                        }
                    case 2:
                        {
                            graphics.drawImage(mapImages[1],
                                    GameData.stageMarkerPositions[current + 1][0], GameData.stageMarkerPositions[current + 1][1], 3);
                            if (Rng.chance(15)) {
                                GameData.stageProgress[current] = 3;
                            }
                            break;
                        }
                    case 3:
                        {
                            // The marker is drawn only when animTick is a multiple of 8, which is
                            // 5 of the 33 frames, so it blinks before the level starts.
                            if (animTick % 8 == 0) {
                                graphics.drawImage(mapImages[1],
                                        GameData.stageMarkerPositions[current + 1][0], GameData.stageMarkerPositions[current + 1][1], 3);
                            }
                            if (++animTick > 32) {
                                animTick = 0;
                                GameData.stageProgress[current] = 4;
                            }
                            break;
                        }
                    case 4:
                        {
                            graphics.drawImage(mapImages[1],
                                    GameData.stageMarkerPositions[current + 1][0], GameData.stageMarkerPositions[current + 1][1], 3);
                            // Entry current - 1 is the first level of the next stage. For example,
                            // current 2 gives 301.
                            int[] levels = (new int[]{201, 301, 401, 501, 601, 701, 801, 901});
                            pendingLevel = levels[current - 1];
                            mapState = 1;
                            animTick = 0;
                            break;
                        }
                }
            } else {
                drawMapMarkers(mapSelect + 2);
                graphics.drawImage(mapImages[1], GameData.stageMarkerPositions[mapSelect + 2][0], GameData.stageMarkerPositions[mapSelect + 2][1], 3);
                // Once all stages are cleared the player picks freely. mapSelect ranges
                // 0..stageProgress.length-3 and maps to spawn point mapSelect + 2 and level
                // (mapSelect + 2) × 100 + 1.
                if (isKeyHeld(5140)) {
                    if (--mapSelect < 0) {
                        mapSelect = GameData.stageProgress.length - 3;
                    }
                } else if (isKeyHeld(10560)) {
                    if (++mapSelect > GameData.stageProgress.length - 3) {
                        mapSelect = 0;
                    }
                } else if (isKeyHeld(49184)) {
                    int[] levels = new int[]{201, 301, 401, 501, 601, 701, 801, 901};
                    pendingLevel = levels[mapSelect];
                    animTick = 0;
                    mapState = 1;
                }
            }
        } else if (mapState == 1) {
            // Zoom animation: each zoomFrames row is held for 6 frames. Rows past 5 keep the last
            // frame.
            Renderer.clear(graphics, 0);
            int row = animTick / 6;
            if (row <= 5) {
                Renderer.drawRegion(graphics,
                        loadBars[0], 120, 160, GameData.zoomFrames[row][0], GameData.zoomFrames[row][1], GameData.zoomFrames[row][2], GameData.zoomFrames[row][3], 3);
            } else {
                Renderer.drawRegion(graphics,
                        loadBars[0], 120, 160, GameData.zoomFrames[5][0], GameData.zoomFrames[5][1], GameData.zoomFrames[5][2], GameData.zoomFrames[5][3], 3);
            }
            switch (row) {
                case 0:
                    // During the first three rows, a strip showing the entered stage is overlaid.
                    // The strip's x is chosen by pendingLevel / 100 - 2, in steps of 24, 16 or 12
                    // pixels. For example, 401 gives index 2 and x 48 in loadBars[1].
                    Renderer.drawRegion(graphics, loadBars[1], 120, 160, (pendingLevel / 100 - 2) * 24, 0, 24, 95, 3);
                    break;
                case 1:
                    Renderer.drawRegion(graphics, loadBars[3], 120, 160, pendingLevel / 100 - 2 << 4, 0, 16, 95, 3);
                    break;
                case 2:
                    Renderer.drawRegion(graphics, loadBars[2], 120, 160, (pendingLevel / 100 - 2) * 12, 0, 13, 95, 3);
                    break;
            }
            // The post-increment compares the old value, so the level is entered on the frame
            // where animTick was 61, about 62 frames after mapState became 1. The map images are
            // then released and the map state reset for the next visit.
            if (animTick++ > 60) {
                ScriptEngine.enterLevel(pendingLevel);
                loadBars = null;
                mapImages = null;
                mapState = 0;
                animTick = 0;
            }
        }
    }

    private static void drawMapMarkers(int index) {
        {
            // Only stages 2 to 9 have markers. The highlighted one plays a 4-frame blink and shows
            // its title region at the top. The others draw frame 0.
            for (int i = 2; i < 10; i++) {
                if (i == index) {
                    Renderer.drawImageRegion(graphics, mapImages[2],
                            GameData.stageMarkerPositions[index][0] - 6, GameData.stageMarkerPositions[index][1], 19, 30, blinkTick / 3 * 19, 0);
                    Renderer.drawRegion(graphics, mapImages[3], 120, 25,
                            GameData.stageTitleRegions[index][0], GameData.stageTitleRegions[index][1], GameData.stageTitleRegions[index][2],
                            GameData.stageTitleRegions[index][3], 33);
                } else {
                    Renderer.drawImageRegion(graphics, mapImages[2],
                            GameData.stageMarkerPositions[i][0] - 6, GameData.stageMarkerPositions[i][1], 19, 30, 0, 0);
                }
            }
            if (++blinkTick > 9) {
                blinkTick = 0;
            }
        }
    }

    /**
     * Each hit increments the count and restarts the display: the large-digit phase and a 20-frame
     * timer that drawHud counts down.
     */
    public static void addComboHit(int stage) {
        comboActive = true;
        comboCount++;
        comboPhase = 0;
        comboTimer = 20;
    }

    public GameScreen() {
        // Menu labels and shop state are set first. The constructor then creates the particle
        // layer and the script engine bound to this screen, restores purchase state, starts the
        // menu music and loads all 81 animations.
        shopMenuItems = new String[]{"购买道具", "卖出道具", "退出商店"};
        shopQuantity = 1;
        equipMenuItems = new String[]{"装备升级", "购买装备", "卖出装备", "退出商店"};
        menuIndex = 0;
        menuY = 53;
        itemPicked = false;
        buyMenuItems = new String[]{"购买道具", "卖出道具", "购买金币", "魔法无限"};
        actionStage = 0;
        itemCursor = 0;
        itemScroll = 0;
        statusTab = 0;
        saveExists = new boolean[3];
        soundSubState = 0;
        blinkCounter = 0;
        mainMenuItems = new String[]{"开始游戏", "游戏设置", "游戏帮助",
            "游戏关于", "QQ游戏中心", "精品游戏推荐", "退出游戏"};
        titleAnimFrame = 0;
        headLoaded = false;
        headMirrored = false;
        fadeCounter = 0;
        screen = new LeafEffect(this);
        new ScriptEngine(this);
        PurchaseScreen.loadState();
        music.play("menu", true, 1);
        loadAnims();
    }

    private static void loadStageImages() {
        // Level 100 uses a fixed set of six sprite images, ids 73 to 78, instead of the level's
        // object list.
        if (level == 100) {
            spriteImages[73] = ImageLoader.load("/m_s_image/73.png");
            spriteImages[74] = ImageLoader.load("/m_s_image/74.png");
            spriteImages[75] = ImageLoader.load("/m_s_image/75.png");
            spriteImages[76] = ImageLoader.load("/m_s_image/76.png");
            spriteImages[77] = ImageLoader.load("/m_s_image/77.png");
            spriteImages[78] = ImageLoader.load("/m_s_image/78.png");
            return;
        }
        // spriteData is a flat array with spriteStride ints per object. Field 0 is the sprite id
        // and field 2 holds flags. Objects with bit 64 set in their flags get no image. Images
        // already loaded are not reloaded.
        for (int i = 0; i < spriteData.length; i += spriteStride) {
            if ((spriteData[i + 2] & 64) == 0 && spriteImages[spriteData[i]] == null) {
                // Ids 47, 48 and 50 all load 47.png into index 47. Indices 48 and 50 stay null, so
                // the test above passes again for them on later calls.
                if (spriteData[i] == 47 || spriteData[i] == 48 || spriteData[i] == 50) {
                    spriteImages[47] = ImageLoader.load("/m_s_image/47.png");
                } else {
                    spriteImages[spriteData[i]] = ImageLoader.load("/m_s_image/" + spriteData[i] + ".png");
                }
            }
        }
    }

    /**
     * Frees level images in bulk. With keepAnimImages true, animation images stay and
     * Camera.resetSprites is called. With false, every animation's image is dropped as well. Tiles
     * are cleared last, and System.gc() runs both before the array loops and at the end.
     */
    private void releaseAssets(boolean keepAnimImages) {
        clearImageCache();
        playerImage = null;
        sumImages = null;
        effect0 = null;
        summonBackdrop = null;
        summonFlash = null;
        summonFrames = null;
        labelStrip = null;
        backdrop = null;
        auxImages = null;
        bloodImages = null;
        glowImage = null;
        System.gc();
        for (int i = 0; i < spriteImages.length; i++) {
            spriteImages[i] = null;
        }
        for (int i = 0; i < numberImages.length; i++) {
            numberImages[i] = null;
        }
        dialogImage = null;
        keyHelpImage = null;
        if (!keepAnimImages) {
            for (int i = 0; i < animations.length; i++) {
                animations[i].image = null;
            }
        } else {
            Camera.resetSprites();
        }
        TileMap.clearTiles();
        System.gc();
    }

    public final void runLoop() {
        Thread.yield();
        // The splash images are created once before the loop. If creation fails the fields stay
        // null; the splash frames check for null and show only the white fill.
        if (state == 1) {
            try {
                boxImage = Image.createImage("/box.png");
                spImage = Image.createImage("/sp.png");
                kingImage = Image.createImage("/king86.png");
            } catch (Exception e) {
            }
        }
        // The loop runs until some screen sets state to 0. While paused it only yields and neither
        // repaints nor counts down inputLock.
        while (state != 0) {
            Thread.yield();
            if (!paused) {
                if (inputLock > 0) {
                    inputLock--;
                }
                startTime = System.currentTimeMillis();
                // serviceRepaints blocks until paint has run, so each iteration is exactly one
                // paint call.
                cMIDlet.gameCanvas.repaint();
                cMIDlet.gameCanvas.serviceRepaints();
                if (!skipDelay) {
                    long elapsed;
                    // Frame pacing spins until at least 60 ms have passed since startTime, which
                    // gives about 16 frames per second. The elapsed >= 0 test ends the wait if the clock
                    // goes backwards. skipDelay (set by pauseGame) bypasses the wait.
                    do {
                        Thread.yield();
                    } while (((elapsed = System.currentTimeMillis() - startTime) < 60L) && (elapsed >= 0L));
                }
            }
        }
        // After the loop, music is stopped and the MIDlet is destroyed.
        ScriptEngine.stopMusic();
        cMIDlet.midlet.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        {
            // pressedKeys keeps only bits set now that were not held last frame. For example,
            // keyState 0x4020 after heldKeys 0 gives pressedKeys 0x4020, and the next frame with
            // the key still down gives 0.
            pressedKeys = ~heldKeys & keyState;
            heldKeys = keyState;
            ScreenFlow.graphics = graphics;
            Renderer.resetClip(graphics);
            try {
                // While the purchase screen claims the frame, no game screen is drawn and input is
                // still cleared as at the end of a normal frame.
                if (PurchaseScreen.update()) {
                    if (pendingKeys != 0) {
                        keyState = 0;
                    }
                    pendingKeys = 0;
                    ScreenFlow.graphics = null;
                    return;
                }
                // The pause screen (state 20) is not recorded, so lastState keeps the screen to
                // return to on resume.
                if (state != 20) {
                    lastState = state;
                }
                switch (state) {
                    case 1:
                        {
                            // Splash: frames 1 to 19 show the first image on white, frames 20 to
                            // 39 the second, then the sound prompt (state 8) opens.
                            if (++tick < 20) {
                                ScreenFlow.graphics.setColor(0xffffff);
                                ScreenFlow.graphics.fillRect(0, 0, 240, 320);
                                if (boxImage != null) {
                                    ScreenFlow.graphics.drawImage(boxImage, 120, 160, 3);
                                }
                                break;
                            }
                            if (tick < 40) {
                                ScreenFlow.graphics.setColor(0xffffff);
                                ScreenFlow.graphics.fillRect(0, 0, 240, 320);
                                if (spImage != null) {
                                    ScreenFlow.graphics.drawImage(kingImage, 120, 160, 3);
                                }
                                break;
                            }
                            state = 8;
                            tick = 0;
                            saveMenuState = 0;
                            break;
                        }
                    case 2:
                        {
                            // Phase 0 resets all per-level play state, frees the previous level's
                            // images and clears key hints before anything new is loaded.
                            if (loadPhase == 0) {
                                music.stop();
                                eventCounter = 0;
                                eventStarted = false;
                                eventFinished = false;
                                tutorialShown = false;
                                gameOver = false;
                                eventDone = false;
                                inputLocked = false;
                                activeTarget = null;
                                targetIndex = 0;
                                // A script cut short (the intro skipped) does not run on into the
                                // next level; the level's own script is loaded at phase 7.
                                scriptRunning = false;
                                inCutscene = false;
                                cutscene = false;
                                stateTimer = 0;
                                dialogId = -1;
                                inGameMenu = true;
                                mapInitDone = false;
                                TileMap.suspended = false;
                                firstEntry = true;
                                comboCount = 0;
                                setKeyHints(-1, -1);
                                UiHelper.setTextComplete(false);
                                Camera.addScrollOffset(0, 0);
                                if (tick == 0) {
                                    tick = 1;
                                }
                                releaseAssets(true);
                                loadPhase = 1;
                                break;
                            } else if (loadPhase == 1) {
                                // Phase 1 only draws a loading screen, so it appears before the
                                // slow loads in phase 2. Ordinary levels show a random tip from
                                // tipText's first nine entries. Level 100 shows the title
                                // background.
                                if (level != 100) {
                                    Renderer.clear(ScreenFlow.graphics, 0);
                                    ScreenFlow.graphics.setClip(0, 0, 240, 320);
                                    UiHelper.drawText(ScreenFlow.graphics, "装载中......", -1, 275, 0xffffff, 0, 20);
                                    UiHelper.drawWrappedText(ScreenFlow.graphics, GameData.tipText[Rng.nextInt(9)], 0xff0000, 10,
                                            320 - UiConstants.FONT_HEIGHT * 3 >> 1, 220, UiConstants.FONT_HEIGHT * 3);
                                    UiHelper.completeText();
                                }
                                if (level == 100 && menuImages[0] != null) {
                                    Renderer.drawImage(ScreenFlow.graphics, menuImages[0], 0, 0);
                                    UiHelper.drawText(ScreenFlow.graphics, "装载中......", -1, 275, 0xffffff, 0, 20);
                                }
                                loadPhase = 2;
                                break;
                            } else if (loadPhase == 2) {
                                // Phase 2 loads the map data, dialog, key help and effect images,
                                // tiles, stage sprites and player image in one frame.
                                ScriptEngine.reset();
                                if (level != 100) {
                                    ScriptEngine.loadMapData(level);
                                }
                                if (dialogImage == null) {
                                    dialogImage = ImageLoader.load("/dalog.png");
                                }
                                if (keyHelpImage == null) {
                                    keyHelpImage = ImageLoader.load("/keyhelp.png");
                                }
                                if (effect0 == null) {
                                    effect0 = ImageLoader.load("/effect/effect0.png");
                                }
                                if (summonBackdrop == null) {
                                    summonBackdrop = ImageLoader.load("/effect/effect1.png");
                                }
                                if (summonFlash == null) {
                                    summonFlash = ImageLoader.load("/effect/effect2.png");
                                }
                                if (summonFrames == null) {
                                    summonFrames = ImageLoader.load("/effect/effect3.png");
                                }
                                if (labelStrip == null) {
                                    labelStrip = ImageLoader.load("/effect/effect4.png");
                                }
                                // Stage 5 never loads the glow image, and drawHud also skips
                                // drawing it there.
                                if (level / 100 != 5 && glowImage == null) {
                                    glowImage = ImageLoader.load("/effect/guang.png");
                                }
                                int tileSet = 0;
                                int mapNumber = 0;
                                // Stages share tile sheets and maps. For example, level 705 is
                                // stage 7 and uses level1_tile.png with map1.png, while stage 5
                                // uses tile set 5 with map6.png. A stage not listed keeps both at
                                // 0.
                                switch (level / 100) {
                                    case 1:
                                    case 3:
                                    case 7:
                                    case 9:
                                        mapNumber = 1;
                                        tileSet = 1;
                                        break;
                                    case 2:
                                    case 8:
                                        mapNumber = 2;
                                        tileSet = 2;
                                        break;
                                    case 4:
                                        mapNumber = 4;
                                        tileSet = 4;
                                        break;
                                    case 5:
                                        mapNumber = 6;
                                        tileSet = 5;
                                        break;
                                    case 6:
                                        mapNumber = 6;
                                        tileSet = 6;
                                        break;
                                }
                                if (level != 100) {
                                    TileMap.loadTiles("/m_image/level" + tileSet + "_tile.png", "/m_image/level1_0_tile.png",
                                            "/m_image/map" + mapNumber + ".png");
                                }
                                loadStageImages();
                                if (playerImage == null) {
                                    playerImage = ImageLoader.load("/eidolon/player3.png");
                                }
                                camera.initSprites();

                                // The phase jumps straight from 2 to 6.
                                loadPhase = 6;
                                break;
                            } else if (loadPhase == 6) {
                                // Phase 6 repeats each frame, widening the stripes, until
                                // startFade moves the load to phase 7.
                                startFade(15, 1);
                                camera.updateCamera(true);
                                break;
                            } else if (loadPhase == 7) {
                                // Only levels 101, 100 and 905 load a script at this point.
                                if (level == 101 || level == 100 || level == 905) {
                                    ScriptEngine.loadScript(level);
                                }
                                screen.particles = null;
                                screen.initParticles();
                                GameData.checkBossLevel();
                                camera.updateCamera(true);
                                loadPhase = 8;
                                break;
                            } else if (loadPhase == 8) {
                                // Phase 8 draws the new level under the stripes while they narrow,
                                // until startFade sets phase 9.
                                TileMap.drawView(cameraX, cameraY, ScreenFlow.graphics);
                                camera.drawSprites();
                                startFade(15, 2);
                            }
                            if (loadPhase != 9) {
                                break;
                            }
                            // Phase 9 ends the load: music matching the level starts if sound is
                            // on, the tile map resumes and play begins in state 7.
                            loadPhase = 0;
                            tick = 0;
                            if (soundOn) {
                                if (level == 100) {
                                    music.switchTo("menu", true, 1);
                                } else {
                                    music.switchTo("gate", true, 1);
                                }
                            }
                            TileMap.suspended = false;
                            state = 7;
                            break;
                        }
                    case 3:
                        {
                            // Shop screen. Sub-state 0 draws the shop menu over the frozen level,
                            // and the others follow the buy/sell encoding kept in subMenuState.
                            switch (subMenuState) {
                                case 0:
                                    {
                                        TileMap.drawView(cameraX, cameraY, ScreenFlow.graphics);
                                        camera.drawSprites();

                                        UiHelper.drawSoftKeys(ScreenFlow.graphics, "菜单", "秘籍");

                                        updateMenuList(shopMenuItems);

                                        break;

                                    }
                                case 1:
                                    {
                                        drawMenuFrame(true);
                                        updateShopBuy(0);
                                        break;
                                    }
                                case 2:
                                    {
                                        drawMenuFrame(true);
                                        updateShopSell(0);
                                        break;
                                    }
                                case 10:
                                    {
                                        drawMenuFrame(true);
                                        drawShopBuy(0);
                                        drawQuantityBox(0);
                                        break;
                                    }
                                case 20:
                                    {
                                        drawMenuFrame(true);
                                        drawShopSell(0);
                                        drawQuantityBox(1);
                                        break;
                                    }
                                case 100:
                                    {
                                        drawMenuFrame(true);
                                        drawShopBuy(0);
                                        confirmShopAction(0);
                                        break;
                                    }
                                case 200:
                                    {
                                        drawMenuFrame(true);
                                        drawShopSell(0);
                                        confirmShopAction(1);
                                        break;
                                    }
                            }

                            break;
                        }
                    case 5:
                        {
                            // Title menu. The four menu images load on entry and are dropped when
                            // a save list or new load starts.
                            if (menuImages == null) {
                                menuImages = new Image[4];
                                for (int i = 0; i < menuImages.length; i++) {
                                    menuImages[i] = ImageLoader.load("/menu/menu" + i + ".png");
                                }
                            }
                            Renderer.clear(ScreenFlow.graphics, 0xff0000);
                            Renderer.resetClip(ScreenFlow.graphics);
                            ScreenFlow.graphics.drawImage(menuImages[0], 0, 0, 20);
                            // The two arrows beside the label move outward by 0 to 2 pixels,
                            // changing every 3 frames.
                            Renderer.drawImageRegion(ScreenFlow.graphics, menuImages[1], 28 - titleAnimFrame / 3 % 3, 267, 13, 20, 0, 0);
                            Renderer.drawImageRegion(ScreenFlow.graphics, menuImages[1], 199 + titleAnimFrame / 3 % 3, 267, 13, 20, 13, 0);
                            titleAnimFrame++;
                            titleAnimFrame %= 12;
                            // animTick stops at 24, so the logo step animTick / 3 ends on case 8
                            // and stays there.
                            if (++animTick >= 24) {
                                animTick = 24;
                            }
                            // Logo intro, 3 frames per step: the first image, then the second,
                            // then a shake of 5 pixels up and down, then rest at 0.
                            switch (animTick / 3) {
                                case 0:
                                    ScreenFlow.graphics.drawImage(menuImages[2], 120, 0, 17);
                                    break;
                                case 1:
                                    ScreenFlow.graphics.drawImage(menuImages[3], 120, 0, 17);
                                    break;
                                case 2:
                                case 4:
                                case 6:
                                    ScreenFlow.graphics.drawImage(menuImages[3], 120, -5, 17);
                                    break;
                                case 3:
                                case 5:
                                case 7:
                                    ScreenFlow.graphics.drawImage(menuImages[3], 120, 5, 17);
                                    break;
                                case 8:
                                    ScreenFlow.graphics.drawImage(menuImages[3], 120, 0, 17);
                                    break;
                            }
                            // cursor is 1-based, so entry cursor - 1 is shown as the single
                            // visible label.
                            UiHelper.drawText(ScreenFlow.graphics, mainMenuItems[cursor - 1],
                                    -1, 267, 0xeda164, 0x673753, 20);

                            // Mask 49184 combines the fire mask 0x4020 (device code -5 or key 5)
                            // with 0x8000 (device code -6). Most confirm actions in this class use
                            // it.
                            if (isKeyHeld(49184)) {
                                switch (cursor) {
                                    case 1:
                                        // Start game first checks which of the three slots hold a
                                        // record, then opens the save list.
                                        for (int i = 0; i < saveExists.length; i++) {
                                            saveExists[i] = isSaveRecord(i);
                                        }
                                        state = 18;
                                        menuImages = null;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                        {
                                            // Options 2, 3 and 4 open the info screen with subMode
                                            // 2 (sound), 3 (help) or 4 (about). This matches the
                                            // tab chosen by drawMenuFrame's state-11 case.
                                            tick = 0;
                                            subMode = (byte) cursor;
                                            state = 11;
                                            break;
                                        }
                                    case 5:
                                        // The game centre entry launches externally, saves
                                        // purchase state and ends the MIDlet.
                                        GameCenter.launch();
                                        PurchaseScreen.saveState();
                                        cMIDlet.midlet.notifyDestroyed();
                                        break;
                                    case 6:
                                        UiHelper.setTextComplete(false);
                                        state = 86;
                                        break;
                                    case 7:
                                        // State 0 ends runLoop, which then destroys the app.
                                        state = 0;
                                        break;
                                }
                                tick = 0;
                                saveMenuState = 0;
                            }
                            // Masks 5140 (up or left) and 10560 (right or down) move the cursor,
                            // wrapping between 1 and the item count.
                            if (isKeyHeld(5140)) {
                                if (--cursor < 1) {
                                    cursor = mainMenuItems.length;
                                }
                            } else if (isKeyHeld(10560)) {
                                if (++cursor > mainMenuItems.length) {
                                    cursor = 1;
                                }
                            }
                            break;
                        }
                    case 6:
                        {
                            // Boot after the sound prompt, one step per frame: step 0 does
                            // nothing, step 1 frees the splash images, step 2 reloads the
                            // animations, step 3 selects level 100, and step 4 calls returnToMenu
                            // and then overrides its state with 2, so level 100 is loaded. The
                            // break at step 4 skips the increment, so bootStep stays at 4.
                            Renderer.clear(ScreenFlow.graphics, 0);
                            ScreenFlow.graphics.drawImage(menuImages[0], 0, 0, 20);
                            UiHelper.drawText(ScreenFlow.graphics, "装载中......", -1, 275, 0xffffff, 0, 20);
                            if (bootStep != 0) {
                                if (bootStep == 1) {
                                    spImage = null;
                                    boxImage = null;
                                    kingImage = null;
                                    System.gc();
                                } else if (bootStep == 2) {
                                    loadAnims();
                                } else {
                                    if (bootStep != 3) {
                                        tick = 1;
                                        returnToMenu();
                                        state = 2;
                                        break;
                                    }
                                    level = 100;
                                }
                            }
                            bootStep++;
                            break;
                        }
                    case 7:
                        {
                            int mode;
                            // While fadeCounter is positive, the frame only clears the screen red
                            // on even counts and white on odd counts. No game update runs.
                            // startFlash's 8 gives four red and four white frames.
                            if (fadeCounter == 0) {
                                mode = 0;
                            } else {
                                if (fadeCounter % 2 == 0) {
                                    Renderer.clear(ScreenFlow.graphics, 16711680);
                                } else if (fadeCounter % 2 == 1) {
                                    Renderer.clear(ScreenFlow.graphics, 16777215);
                                }
                                fadeCounter--;
                                mode = 1;
                            }
                            if (mode == 0) {
                                // A pending confirm dialog replaces the whole game frame until it
                                // returns true.
                                if (showConfirmA) {
                                    if (Renderer.drawTwoButtonDialog(ScreenFlow.graphics, true, 2, 1)) {
                                        showConfirmA = false;
                                        ScriptEngine.runScript();
                                    }
                                    break;
                                }

                                if (showConfirmB) {
                                    if (Renderer.drawTwoButtonDialog(ScreenFlow.graphics, true, 0, 1)) {
                                        showConfirmB = false;
                                        ScriptEngine.runScript();
                                    }
                                    break;
                                }
                                // backToTitle frees level assets and shows the epilogue,
                                // storyText[1]. returnState = 5 is read by state 16 later, which
                                // clears inGameMenu before going to the title menu.
                                if (backToTitle) {
                                    releaseAssets(true);
                                    if (soundOn) {
                                        music.switchTo("menu", true, 1);
                                    }
                                    ScriptEngine.showMessage(GameData.storyText[1]);

                                    returnState = 5;
                                    break;
                                }
                                // While a dialog is open the scene is drawn but not updated: no
                                // script, camera, sprite or event step runs.
                                if (dialogActive) {
                                    TileMap.drawView(cameraX, cameraY, ScreenFlow.graphics);
                                    camera.drawSprites();
                                    screen.drawParticles(0);
                                    drawHud();
                                    if (dialogActive) {
                                        int dialogHeight = dialogImage.getHeight();
                                        int textWidth = dialogImage.getWidth() - 8;
                                        // dialogType / 10 picks the layout: 0 is the bottom box
                                        // with an optional portrait, 1 is a framed panel across
                                        // the screen middle.
                                        if (dialogType / 10 == 0) {
                                            if (!headLoaded) {
                                                loadHeadImage();
                                            }
                                            if (headLoaded) {
                                                // headMirrored puts the portrait at the left edge.
                                                // Otherwise it is right-aligned, and in both cases
                                                // it sits on top of the dialog box.
                                                if (headMirrored) {
                                                    Renderer.drawImage(ScreenFlow.graphics,
                                                            headImage, 0, 320 - dialogHeight - headImage.getHeight());
                                                } else {
                                                    Renderer.drawImage(ScreenFlow.graphics,
                                                            headImage, 240 - headImage.getWidth(), 320 - dialogHeight - headImage.getHeight());
                                                }
                                            }
                                            Renderer.drawImage(ScreenFlow.graphics, dialogImage,
                                                    0, 320 - dialogHeight);
                                            // The text box is two font lines tall, centred
                                            // vertically inside the dialog image and inset 4
                                            // pixels from the centred text width.
                                            UiHelper.drawTextBox(ScreenFlow.graphics, dialogLines[textLine], 0,
                                                    (240 - textWidth >> 1) + 4, (dialogHeight - (UiConstants.FONT_HEIGHT << 1) >> 1) + 320 - dialogHeight, textWidth,
                                                    UiConstants.FONT_HEIGHT << 1);
                                        } else if (dialogType / 10 == 1) {
                                            int centreTop = 320 - dialogHeight >> 1;
                                            if (dialogPanelImage == null) {
                                                dialogPanelImage = ImageLoader.load("/menu/g1.png");
                                            }
                                            Renderer.fillColorRect(ScreenFlow.graphics, 14985061, 24, 148, 192, 24);
                                            drawTiledPanel(dialogPanelImage, 0, 124, 240, 72, 24, 2,
                                                    1, 1, 1);
                                            UiHelper.drawTextBox(ScreenFlow.graphics, dialogLines[textLine], 0xffffff,
                                                    23, (dialogHeight - (UiConstants.FONT_HEIGHT << 1) >> 1) + centreTop, 200,
                                                    UiConstants.FONT_HEIGHT << 1);
                                        }
                                        // A confirm advances only when UiHelper reports the
                                        // current text finished. The portrait is freed each line
                                        // so the next speaker's portrait is loaded.
                                        if (isKeyHeld(49184) && UiHelper.advanceDialog()) {
                                            UiHelper.setTextComplete(false);
                                            textLine++;
                                            headImage = null;
                                            headLoaded = false;
                                            System.gc();
                                            // After the last line, dialogType % 10 and dialogId
                                            // choose the follow-up. For example, dialog 4 of type
                                            // 0 opens the shop (state 3), dialog 3 locks input for
                                            // 25 frames, and dialog 17 opens dialog 7 with type
                                            // 13. Entries that reset dialogId to -1 can be shown
                                            // again.
                                            if (textLine >= dialogLines.length) {
                                                textLine = 0;

                                                dialogActive = false;
                                                dialogLines = null;
                                                switch (dialogType % 10) {
                                                    case 0:
                                                        switch (dialogId) {
                                                            case 3:
                                                                dialogId = -1;
                                                                textLine = -1;
                                                                dialogType = -1;
                                                                resetKeys(25);
                                                                break;
                                                            case 4:
                                                                dialogId = -1;
                                                                textLine = -1;
                                                                dialogType = -1;
                                                                subMenuState = 0;
                                                                menuCursor = 0;
                                                                state = 3;
                                                                break;
                                                            case 6:
                                                            case 18:
                                                                dialogId = -1;
                                                                textLine = -1;
                                                                dialogType = -1;
                                                                break;
                                                            case 11:
                                                                questFlag = 1;
                                                                break;
                                                            case 17:
                                                                showDialog(7, 13);
                                                                break;
                                                        }
                                                        break;
                                                    case 3:
                                                        switch (dialogId) {
                                                            case 0:
                                                            case 1:
                                                            case 7:
                                                            case 8:
                                                                dialogId = -1;
                                                                textLine = -1;
                                                                dialogType = -1;
                                                                break;
                                                        }
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }

                                // The game-over panel needs both the gameOver flag and the
                                // player's HP at or below zero. It keeps the scene drawn behind it
                                // and lets queued messages show first.
                                if (gameOver && GameData.getHp(0) <= 0) {
                                    camera.updateCamera(true);
                                    TileMap.drawView(cameraX, cameraY, ScreenFlow.graphics);
                                    camera.drawSprites();
                                    drawMessages();
                                    drawGameOver(ScreenFlow.graphics);
                                    break;
                                }

                                // Normal frame order: script, camera, effects, stage events and
                                // particles update before anything is drawn. Sprites and the HUD
                                // are drawn only if the state is still 7, because the script,
                                // events or HUD input can switch screens mid-frame.
                                ScriptEngine.runScript();
                                camera.updateCamera(true);
                                updateSprites();
                                checkStageEvents();
                                gridMenu.updateParticles();
                                screen.updateParticles();
                                TileMap.drawView(cameraX, cameraY, ScreenFlow.graphics);

                                if (state == 7) {
                                    // darkScreen blanks the map to black while sprites and the HUD
                                    // are still drawn on top.
                                    if (darkScreen) {
                                        Renderer.clear(ScreenFlow.graphics, 0);
                                    }

                                    camera.drawSprites();
                                    renderSprites();
                                    drawKeyHints();
                                    drawHud();
                                    gridMenu.drawParticles();

                                    screen.drawParticles(0);
                                }
                                ScreenFlow.graphics.setColor(0xff0000);
                            }
                            break;
                        }
                    case 8:
                        {
                            drawSoundPrompt();
                            break;
                        }
                    case 9:
                        {
                            if (tick == 0) {
                                UiHelper.drawSoftKeys(ScreenFlow.graphics, "确定", "返回");
                                tick++;
                            }
                            TileMap.drawView(cameraX, cameraY, ScreenFlow.graphics);
                            camera.drawSprites();

                            UiHelper.drawSoftKeys(ScreenFlow.graphics, "菜单", "秘籍");
                            // The sound label is rebuilt each frame so it always reflects soundOn.
                            pauseMenuItems[2] = soundOn
                                    ? "游戏声音：开启" : "游戏声音：关闭";
                            updateSubMenu(pauseMenuItems, cursor - 1, false, false, -1, 140);
                            updatePauseMenu();
                            // A chosen pause entry is handled in the same frame. tick is zeroed
                            // for whichever screen follows.
                            if (itemDelay > 0) {
                                handleMenuAction(pendingMenuCode);
                                tick = 0;
                                itemDelay = 0;
                            }
                            break;
                        }
                    case 11:
                        {
                            // Bit 0x10000 is device code -7. It returns to the pause menu if a
                            // game is in progress, otherwise to the title menu.
                            if ((pressedKeys & 0x10000) != 0) {
                                if (!inGameMenu) {
                                    state = 5;
                                } else {
                                    tick = 0;
                                    state = 9;
                                    TileMap.suspended = false;
                                }
                                UiHelper.resetListScroll();
                                break;
                            }
                            drawMenuFrame(false);
                            if (subMode == 2) {
                                String soundText = soundOn
                                        ? "游戏声音：开启" : "游戏声音：关闭";
                                UiHelper.drawText(ScreenFlow.graphics, soundText,
                                        240 - UiConstants.FONT.stringWidth(soundText) >> 1, 160, 0, 0xffffff, 20);

                                UiHelper.drawSoftKeys(ScreenFlow.graphics, "更改", "返回");
                                // Confirm toggles sound and starts or stops the menu track
                                // immediately.
                                if (isKeyHeld(49184)) {
                                    soundOn = !soundOn;
                                    if (soundOn) {
                                        music.switchTo("menu", true, 1);
                                        break;
                                    }
                                    music.stop();
                                }
                                break;
                            }

                            // About and help pages draw a scrolling list; up-or-left scrolls up
                            // and right-or-down scrolls down.
                            if (subMode == 4) {
                                UiHelper.drawList(ScreenFlow.graphics, GameData.appInfo, 120, 50, null, null);
                                if (isKeyHeld(5140)) {
                                    UiHelper.scrollUp();
                                }
                                if (isKeyHeld(10560)) {
                                    UiHelper.scrollDown();
                                }
                                break;
                            }
                            if (subMode == 3) {
                                UiHelper.drawList(ScreenFlow.graphics, GameData.introText, 120, 50, null, null);
                                if (isKeyHeld(5140)) {
                                    UiHelper.scrollUp();
                                }
                                if (isKeyHeld(10560)) {
                                    UiHelper.scrollDown();
                                }
                            }
                            break;
                        }
                    case 14:
                        {
                            // Second shop screen. Sub-states 0 to 3 are its menu and lists, 20 and
                            // 30 its confirm dialogs.
                            switch (subMenuState) {
                                case 0:
                                    {
                                        updateMenuList(equipMenuItems);
                                        break;
                                    }
                                case 1:
                                    {
                                        updateShopSell(1);
                                        break;
                                    }
                                case 2:
                                    {
                                        updateShopBuy(1);
                                        break;
                                    }
                                case 3:
                                    {
                                        updateShopSell(1);
                                        break;
                                    }
                                case 20:
                                    {
                                        drawShopBuy(1);
                                        confirmShopAction(2);
                                        break;
                                    }
                                case 30:
                                    {
                                        drawShopSell(1);
                                        confirmShopAction(3);
                                        break;
                                    }
                            }
                            break;
                        }
                    case 16:
                        {
                            // Message screen: when the scrolling message ends, the recorded
                            // returnState takes over, and returning to the title (5) clears
                            // inGameMenu. Device code -7 closes the message early.
                            if (UiHelper.drawScrollingMessage(ScreenFlow.graphics)) {
                                if (returnState == 5) {
                                    inGameMenu = false;
                                }
                                state = returnState;
                            } else if (isKeyHeld(65536)) {
                                UiHelper.closeDialog();
                            }
                            break;
                        }
                    case 17:
                        {
                            drawStatusMenu();
                            break;
                        }
                    case 18:
                        {
                            drawSaveList();
                            break;
                        }
                    case 19:
                        {
                            drawMapScreen();
                            break;
                        }
                    case 20:
                        {
                            // Pause screen, entered by pauseGame. Device code -7 resumes the saved
                            // screen and restarts music: the menu track outside play or on level
                            // 100, otherwise the level track.
                            Renderer.clear(ScreenFlow.graphics, 0);
                            UiHelper.drawText(ScreenFlow.graphics, "暂停", 120, 160,
                                    0xffffff, 0);

                            UiHelper.drawText(ScreenFlow.graphics, "返回", 238, 318, 16777215, 40);
                            if (isKeyHeld(65536)) {
                                state = lastState;

                                if (soundOn) {
                                    if (state != 7 && state != 17 && !inGameMenu || level == 100) {
                                        ScriptEngine.playMusic("menu", true, 1);
                                    } else {
                                        ScriptEngine.playMusic("gate", true, 1);
                                    }
                                }
                            }
                            break;
                        }
                    case 86:
                        {
                            // State 86 is the purchase menu opened from the title screen.
                            purchaseScreen.renderMenu();
                            break;
                        }
                }
                // pendingKeys clears the raw key state only after the frame has handled input,
                // so a press is seen by exactly one frame before it is dropped.
                if (pendingKeys != 0) {
                    keyState = 0;
                }
                pendingKeys = 0;
                ScreenFlow.graphics = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Wipe transition: direction 1 closes the stripes, any other value opens them.
    private void startFade(int width, int direction) {
        // Level 100 skips the stripes and moves to the next load phase at once, drawing only the
        // title background and loading text.
        if (level == 100) {
            if (menuImages[0] != null) {
                Renderer.drawImage(graphics, menuImages[0], 0, 0);
                UiHelper.drawText(graphics, "装载中......", -1, 275, 16777215, 0, 20);
            }
            if (direction == 1) {
                loadPhase = 7;
                return;
            }
            loadPhase = 9;
            return;
        }
        graphics.setColor(0);
        Renderer.resetClip(graphics);
        if (direction == 1) {
            transitionStep++;
            if (transitionStep > 16) {
                loadPhase = 7;
                return;
            }
        } else {
            transitionStep--;
            if (transitionStep < 0) {
                loadPhase = 9;
                return;
            }
        }
        // Fifteen black stripes at a 16-pixel pitch, each transitionStep pixels wide. At width 16
        // they cover the whole 240-pixel screen. Closing stops once the step passes 16, and
        // opening stops once it drops below 0.
        for (int i = 0; i < 15; i++) {
            graphics.fillRect(i << 4, 0, transitionStep, 320);
        }
    }

    /**
     * Pause stops music, skips frame pacing and halts repaints in runLoop. Painting state 20
     * resumes only after resumeGame clears paused.
     */
    public static void pauseGame() {
        ScriptEngine.stopMusic();
        skipDelay = true;
        paused = true;
        state = 20;
    }

    public static void resumeGame() {
        // State stays 20 after this; the pause screen itself waits for a key before returning.
        paused = false;
        skipDelay = false;
    }

    /**
     * Clears all key state and sets inputLock, which runLoop counts down by one each frame.
     */
    public static void resetKeys(int frames) {
        inputLock = frames;
        heldKeys = 0;
        pressedKeys = 0;
        keyState = 0;
    }

    // Translates a device key code into the internal key bit mask.
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 65536;
            case -6:
                return 32768;
            // Several device codes set two bits. Each direction and fire code includes the bit of
            // a number key: -5 gives 0x4020 including key 5 (32), -1 gives 0x404 including key 2
            // (4), -2 gives 0x900 including key 8 (256), -3 gives 0x1010 including key 4 (16), and
            // -4 gives 0x2040 including key 6 (64). The masks tested elsewhere therefore accept
            // either the device key or the number key.
            case -5:
                return 16416;
            case -4:
                return 8256;
            case -3:
                return 4112;
            case -2:
                return 2304;
            case -1:
                return 1028;
            default:
                // Number keys '0' to '9' map to bits 1 << n, '*' to 0x40000 and '#' to 0x80000.
                // Any other code maps to 0 and sets no bit.
                switch (keyCode) {
                    case 35:
                        return 524288;
                    case 42:
                        return 262144;
                    case 48:
                        return 1;
                    case 49:
                        return 2;
                    case 50:
                        return 4;
                    case 51:
                        return 8;
                    case 52:
                        return 16;
                    case 53:
                        return 32;
                    case 54:
                        return 64;
                    case 55:
                        return 128;
                    case 56:
                        return 256;
                    case 57:
                        return 512;
                    default:
                        return 0;
                }
        }
    }

    // A second press of the same direction within 300 ms counts as a double tap.
    public static void checkDoubleTap() {
        // The timestamps shift on every call, so the window is measured from the previous call.
        // Outside the window the double tap is cleared before directions are checked.
        prevTime = nowTime;
        if ((nowTime = System.currentTimeMillis()) - prevTime > 300L) {
            doubleTap = false;
            return;
        }
        // Within the window, a direction pressed again that matches lastDirection sets doubleTap,
        // and a different one clears it. If no direction is held, doubleTap keeps its value.
        if (isLeftPressed(false)) {
            if (lastDirection != 0) {
                doubleTap = false;
            } else {
                doubleTap = true;
            }
        }
        if (isRightPressed(false)) {
            if (lastDirection != 1) {
                doubleTap = false;
            } else {
                doubleTap = true;
            }
        }
        if (isUpPressed(false)) {
            if (lastDirection != 2) {
                doubleTap = false;
            } else {
                doubleTap = true;
            }
        }
        if (isDownPressed(false)) {
            if (lastDirection != 3) {
                doubleTap = false;
                return;
            }
            doubleTap = true;
        }
    }

    /**
     * Despite its name, this tests pressedKeys, so it is true only in the frame a key in mask goes
     * down. Holding the key does not repeat it.
     */
    public static boolean isKeyHeld(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Like the other direction predicates, it returns false while a dialog is open, input is
     * locked or the game is over. justPressed picks pressedKeys for a new press or heldKeys for a
     * key still down.
     */
    static boolean isFirePressed(boolean justPressed) {
        if (!dialogActive && !inputLocked && !gameOver) {
            int keys = justPressed ? pressedKeys : heldKeys;
            if ((keys & 0x4020) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isDownPressed(boolean justPressed) {
        if (!dialogActive && !inputLocked && !gameOver) {
            int keys = justPressed ? pressedKeys : heldKeys;
            if ((keys & 0x900) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isUpPressed(boolean justPressed) {
        if (!dialogActive && !inputLocked && !gameOver) {
            int keys = justPressed ? pressedKeys : heldKeys;
            if ((keys & 0x404) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isLeftPressed(boolean justPressed) {
        if (!dialogActive && !inputLocked && !gameOver) {
            int keys = justPressed ? pressedKeys : heldKeys;
            if ((keys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isRightPressed(boolean justPressed) {
        if (!dialogActive && !inputLocked && !gameOver) {
            int keys = justPressed ? pressedKeys : heldKeys;
            if ((keys & 0x2040) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The number-key predicates always test pressedKeys, whatever justPressed is.
     */
    static boolean isKey1Pressed(boolean justPressed) {
        if (!dialogActive && !inputLocked && !gameOver) {
            if ((pressedKeys & 2) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isKey3Pressed(boolean justPressed) {
        if (!dialogActive && !inputLocked && !gameOver) {
            if ((pressedKeys & 8) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isKey7Pressed(boolean justPressed) {
        if (!dialogActive && !inputLocked && !gameOver) {
            if ((pressedKeys & 0x80) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isKey9Pressed(boolean justPressed) {
        if (!dialogActive && !inputLocked && !gameOver) {
            if ((pressedKeys & 0x200) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isKey0Pressed(boolean justPressed) {
        if (!dialogActive && !inputLocked && !gameOver) {
            if ((pressedKeys & 1) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static boolean isStarPressed(boolean justPressed) {
        if (!dialogActive && !inputLocked && !gameOver) {
            if ((pressedKeys & 0x40000) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Record layout, in order: level; four stat ints; equipGrade; one byte per stageStates entry
     * (17); inventorySlots row by row; one int per stageProgress entry; equipSlots row by row.
     * loadGame reads the same sequence, so any field added or reordered here must change there in
     * step. Array sizes are taken from the live arrays, so changing a size makes older records
     * unreadable.
     */
    public static void saveGame(int slot) {
        byte[] data = null;
        // If serialization throws, data stays null, the store write below fails inside its own
        // try, and nothing is stored.
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(level);
            out.writeInt(GameData.exp[0]);
            out.writeInt(GameData.level[0]);
            out.writeInt(GameData.hp[0]);
            out.writeInt(GameData.mp[0]);
            out.writeInt(GameData.upgradeLevel);
            for (int i = 0; i < stageStates.length; i++) {
                out.writeByte(stageStates[i]);
            }
            for (int i = 0; i < GameData.slots.length; i++) {
                for (int j = 0; j < GameData.slots[0].length; j++) {
                    out.writeInt(GameData.slots[i][j]);
                }
            }
            for (int i = 0; i < GameData.stageProgress.length; i++) {
                out.writeInt(GameData.stageProgress[i]);
            }
            for (int i = 0; i < GameData.bonuses.length; i++) {
                for (int j = 0; j < GameData.bonuses[0].length; j++) {
                    out.writeInt(GameData.bonuses[i][j]);
                }
            }
            data = stream.toByteArray();
            stream.close();
            out.close();
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            // Each slot has its own store holding one record. The first save adds it as record 1,
            // and later saves overwrite record 1.
            store = RecordStore.openRecordStore(saveName + slot, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        // Purchase state is saved on every slot save as well.
        PurchaseScreen.saveState();
    }

    private static boolean isSaveRecord(int slot) {
        try {
            // Opening with create set to true makes an empty store when none exists. Only a store
            // that already has a record reports the slot as used, and any failure reports it as
            // empty.
            RecordStore store = RecordStore.openRecordStore(saveName + slot, true);
            if (store.getNumRecords() > 0) {
                store.closeRecordStore();
                return true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean loadGame(int slot) {
        // Purchase state is restored even if the slot is empty or unreadable.
        PurchaseScreen.loadState();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(saveName + slot, true);
            if (store.getNumRecords() > 0) {
                // Fields are read in the same order saveGame writes them. If reading fails
                // partway, the fields read so far keep their new values and false is returned.
                byte[] record = store.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                level = in.readInt();
                GameData.exp[0] = in.readInt();
                GameData.level[0] = in.readInt();
                GameData.hp[0] = in.readInt();
                GameData.mp[0] = in.readInt();
                GameData.upgradeLevel = in.readInt();
                for (int i = 0; i < stageStates.length; i++) {
                    stageStates[i] = in.readByte();
                }
                for (int i = 0; i < GameData.slots.length; i++) {
                    for (int j = 0; j < GameData.slots[0].length; j++) {
                        GameData.slots[i][j] = in.readInt();
                    }
                }
                for (int i = 0; i < GameData.stageProgress.length; i++) {
                    GameData.stageProgress[i] = in.readInt();
                }
                for (int i = 0; i < GameData.bonuses.length; i++) {
                    for (int j = 0; j < GameData.bonuses[0].length; j++) {
                        GameData.bonuses[i][j] = in.readInt();
                    }
                }
                stream.close();
                in.close();
                return true;
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        return false;
    }

    /**
     * A null store from a failed open throws inside and is ignored, as is any close error.
     */
    private static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadAnims() {
        try {
            // Both arrays are reallocated on every call, which drops any sprite images already
            // loaded. A failure on one file stops the loop, leaves later entries null and prints a
            // short marker.
            animations = new LevelData[81];
            spriteImages = new Image[81];
            for (int i = 0; i < 81; i++) {
                DataInputStream stream = new DataInputStream(getClass()
                        .getResourceAsStream("/anim/" + i + ".anim"));
                LevelData anim = new LevelData();
                animations[i] = anim;
                anim.load(stream, i);
                stream.close();
            }
        } catch (Exception e) {
            System.out.println("Anim_err");
        }
    }

    /**
     * Shop menu list in a fixed 110-pixel panel. Row height is 110 divided by the item count, so
     * three items give 36-pixel rows and four give 27.
     */
    private void updateMenuList(String[] items) {
        drawInnerPanel(40, 125, 160, 110, 0, 0);
        int rowHeight = 110 / items.length;
        for (int i = 0; i < items.length; i++) {
            if (menuCursor == i) {
                UiHelper.drawText(graphics, items[i], -1, 135 + i * rowHeight + (22 - UiConstants.FONT_HEIGHT >> 1), 16711680, 5832748, 20);
            } else {
                UiHelper.drawText(graphics, items[i], -1, 135 + i * rowHeight + (22 - UiConstants.FONT_HEIGHT >> 1), 16777215, 5832748, 20);
            }
        }
        // The last item leaves the shop: menu images are freed, animation images reloaded and play
        // resumes. Any other item opens sub-state cursor + 1.
        if (isKeyHeld(49184)) {
            if (menuCursor == items.length - 1) {
                clearImageCache();
                for (int i = 0; i < animations.length; i++) {
                    animations[i].loadImage();
                }
                state = 7;
                return;
            }
            subMenuState = menuCursor + 1;
            return;
        }
        if (isKeyHeld(5140)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = items.length - 1;
            }
        } else if (isKeyHeld(10560)) {
            menuCursor++;
            if (menuCursor >= items.length) {
                menuCursor = 0;
            }
        }
    }

    /**
     * Item list navigation for buying. Device code -7 backs out to the shop menu and resets the
     * grid; confirm multiplies the sub-state by 10 to open the quantity box.
     */
    private void updateShopBuy(int mode) {
        drawShopBuy(mode);
        if (isKeyHeld(65536)) {
            UiHelper.setTextComplete(false);
            gridMenu.reset();
            TileMap.suspended = false;
            subMenuState = 0;
            if (itemPicked) {
                itemPicked = false;
            }
            itemList = null;
            return;
        }
        if (isKeyHeld(49184)) {
            UiHelper.setTextComplete(false);
            subMenuState *= 10;
            return;
        }
        // Masks 1028, 2304, 4112 and 8256 are up, down, left and right (device code or number
        // key). Only the first one pressed this frame moves the grid cursor.
        if (isKeyHeld(1028)) {
            UiHelper.setTextComplete(false);
            gridMenu.moveUp();
            return;
        }
        if (isKeyHeld(2304)) {
            UiHelper.setTextComplete(false);
            gridMenu.moveDown();
            return;
        }
        if (isKeyHeld(4112)) {
            UiHelper.setTextComplete(false);
            gridMenu.moveLeft();
            return;
        }
        if (isKeyHeld(8256)) {
            UiHelper.setTextComplete(false);
            gridMenu.moveRight();
        }
    }

    private void drawShopBuy(int mode) {
        if (mode == 0) {
            // The buy list is fetched fresh every frame. The item description is shown only while
            // browsing, not over the quantity box or confirm dialog.
            itemList = GameData.getItemTable();
            gridMenu.drawItemGrid(itemList, menuY, true);
            if (itemList.length > 0 && subMenuState < 10) {
                gridMenu.drawKeyHint(GameData.describeItem(itemList[gridMenu.getCursor()][0], 0, 0), 170, 70, menuY + 140 + 15);
                return;
            }
        } else if (mode == 1) {
            gridMenu.drawItemGrid(null, menuY, true);
            gridMenu.drawKeyHint(GameData.describeItem(((int[]) null)[0], 1, 0), 170, 70, menuY + 140 + 15);
        }
    }

    private void updateShopSell(int mode) {
        drawShopSell(mode);
        if (isKeyHeld(65536)) {
            UiHelper.setTextComplete(false);
            gridMenu.reset();
            TileMap.suspended = false;
            subMenuState = 0;
            if (itemPicked) {
                itemPicked = false;
            }
            itemList = null;
            return;
        }
        // Confirm opens the quantity box only when there is something to sell.
        if (isKeyHeld(49184)) {
            if (itemList.length > 0) {
                UiHelper.setTextComplete(false);
                subMenuState *= 10;
                return;
            }
        } else {
            if (isKeyHeld(1028)) {
                UiHelper.setTextComplete(false);
                gridMenu.moveUp();
                return;
            }
            if (isKeyHeld(2304)) {
                UiHelper.setTextComplete(false);
                gridMenu.moveDown();
                return;
            }
            if (isKeyHeld(4112)) {
                UiHelper.setTextComplete(false);
                gridMenu.moveLeft();
                return;
            }
            if (isKeyHeld(8256)) {
                UiHelper.setTextComplete(false);
                gridMenu.moveRight();
            }
        }
    }

    private void drawShopSell(int mode) {
        if (mode == 0) {
            // The sell list copies the first rows of the player's slots, as many as the slot count
            // of kinds 0 and 1 together, four columns each. It is rebuilt each frame so a sale
            // shows at once.
            itemList = new int[GameData.countSlotsByKind(0) + GameData.countSlotsByKind(1)][4];
            for (int i = 0; i < itemList.length; i++) {
                for (int j = 0; j < itemList[0].length; j++) {
                    itemList[i][j] = GameData.getSlots()[i][j];
                }
            }
            gridMenu.drawItemGrid(itemList, menuY, false);
            if (itemList.length > 0 && subMenuState < 10) {
                gridMenu.drawKeyHint(GameData.describeItem(itemList[gridMenu.getCursor()][1], 0, 1), 170, 70, menuY + 140 + 15);
            }
            return;
        }
    }

    private void drawQuantityBox(int mode) {
        // Device code -7 divides the sub-state by 10, returning from the quantity box to its list.
        if (isKeyHeld(65536)) {
            UiHelper.setTextComplete(false);
            shopQuantity = 1;
            subMenuState /= 10;
        }
        if (itemList.length <= 0) {
            return;
        }
        Renderer.drawBox(graphics, 32, 130, 176, 60, 6907220, 15580812);
        Renderer.drawBox(graphics, 34, 132, 172, 56, 15580812, 16707534);
        graphics.setColor(13549230);
        graphics.fillRect(36, 138, 64, 20);
        graphics.fillRect(101, 138, 101, 20);
        UiHelper.drawText(graphics, "数量", 36 + (64 - UiConstants.FONT.stringWidth("数量") >> 1),
                138 + (20 - UiConstants.FONT_HEIGHT >> 1), 15597476, 7366729, 20);
        UiHelper.drawText(graphics, "< " + String.valueOf(shopQuantity) + " >",
                101 + (101 - UiConstants.FONT.stringWidth("< " + String.valueOf(shopQuantity) + " >") >> 1),
                138 + (20 - UiConstants.FONT_HEIGHT >> 1), 15597476, 6895186, 20);
        // The total is unit price times quantity. For example, a price of 30 with quantity 4 shows
        // 120.
        if (mode == 0) {
            UiHelper.drawText(graphics,
                    "总计" + GameData.getItemBuyPrice(itemList[gridMenu.getCursor()][0]) * shopQuantity + "金币",
                    -1, 168, 15597476, 6895186, 20);
        } else if (mode == 1) {
            UiHelper.drawText(graphics,
                    "总计" + GameData.getItemSellPrice(itemList[gridMenu.getCursor()][1]) * shopQuantity + "金币",
                    -1, 168, 15597476, 6895186, 20);
        }
        if (isKeyHeld(49184)) {
            UiHelper.setTextComplete(false);
            subMenuState *= 10;
            return;
        }
        // Mask 6416 (left or down) lowers the quantity to a minimum of 1. Mask 9284 (right or up)
        // raises it, without limit when buying and up to the slot's quantity when selling.
        if (isKeyHeld(6416)) {
            if (shopQuantity > 1) {
                shopQuantity--;
                return;
            }
        } else if (isKeyHeld(9284)) {
            if (mode == 0) {
                shopQuantity++;
                return;
            }
            if (mode == 1 && shopQuantity < GameData.getSlotQuantity(gridMenu.getCursor())) {
                shopQuantity++;
            }
        }
    }

    private void confirmShopAction(int mode) {
        // While a result message is open it stays until dismissed, and dismissing divides the
        // sub-state by 100. For example, 100 returns to the buy list at 1.
        if (dialogActive) {
            if (GridMenu.updateMessageBox(240, 1)) {
                subMenuState /= 100;
            }
            return;
        }
        if (itemList.length <= 0) {
            return;
        }
        if (mode == 0) {
            switch (gridMenu.updateTwoButtonDialog("是否购买？", "是", "否")) {
                case 1:
                    {
                        // Buying checks gold for the full total first. Item ids below 6 go into
                        // slot kind 0 and the others into kind 1. When gold is short and
                        // PurchaseScreen.soundEnabled is set, the purchase screen opens instead of
                        // the failure message.
                        int cost = GameData.getItemBuyPrice(itemList[gridMenu.getCursor()][0]) * shopQuantity;
                        if (GameData.hasGold(cost)) {
                            GameData.spendGold(cost);
                            GameData.addItem(itemList[gridMenu.getCursor()][0] < 6 ? 0 : 1, itemList[gridMenu.getCursor()][0], shopQuantity);
                            GridMenu.showMessage("购买成功。获得" + GameData.getItemName(itemList[gridMenu.getCursor()][0])
                                    + "-" + shopQuantity);
                        } else if (PurchaseScreen.soundEnabled) {
                            PurchaseScreen.beginPurchase(3);
                        } else {
                            GridMenu.showMessage("购买失败，金币不足。");
                        }
                        shopQuantity = 1;
                        return;
                    }
                case 2:
                    subMenuState /= 100;
                    shopQuantity = 1;
                    UiHelper.setTextComplete(false);
                    break;
                default:
                    break;
            }
            return;
        }
        if (mode == 1) {
            switch (gridMenu.updateTwoButtonDialog("是否卖出？", "是", "否")) {
                case 1:
                    {
                        // A sell price of 0 marks an item that cannot be sold. A row whose column
                        // 3 equals 2 gets the in-use message and is kept. Otherwise gold is added,
                        // the quantity removed from that slot and the grid reset.
                        int gain = GameData.getItemSellPrice(itemList[gridMenu.getCursor()][1]) * shopQuantity;
                        if (gain > 0) {
                            if (itemList[gridMenu.getCursor()][3] != 2) {
                                GameData.addGold(gain);
                                GameData.consumeSlot(gridMenu.getCursor(), shopQuantity);
                                gridMenu.reset();
                                GridMenu.showMessage("出售成功，获得" + gain + "金币。");
                            } else {
                                GridMenu.showMessage("此物品正在使用无法出售。");
                            }
                        } else {
                            GridMenu.showMessage("此物品无法出售。");
                        }
                        shopQuantity = 1;
                        return;
                    }
                case 2:
                    subMenuState /= 100;
                    shopQuantity = 1;
                    UiHelper.setTextComplete(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Full release including every animation image, unlike the level-load release that keeps them.
     */
    public final void releaseAnimImages(int unused) {
        releaseAssets(false);
    }

    private static void drawMessages() {
        // Only the first queued message is handled per frame, and later ones wait. When none
        // remain, messagesPending is cleared.
        for (int i = 0; i < messageQueue.length; i++) {
            if (messageQueue[i] != null) {
                Renderer.drawBox(graphics, 0, 145, 240, 30, 16756737, 16354824);
                Renderer.drawBox(graphics, 3, 148, 234, 24, 16354824, 9324073);
                UiHelper.drawTextBox(graphics, messageQueue[i], 16777215, 240 - (238 - UiConstants.TEXT_INSET) + 4 >> 1,
                        150 + (20 - UiConstants.FONT_HEIGHT >> 1), 240 - UiConstants.TEXT_INSET,
                        UiConstants.FONT_HEIGHT * (24 / UiConstants.FONT_HEIGHT));
                // A confirm first completes text still appearing, then turns pages. When no page
                // is left, the message is removed.
                if (isKeyHeld(49184)) {
                    if (UiHelper.isTextComplete()) {
                        if (!UiHelper.nextPage()) {
                            UiHelper.setTextComplete(false);
                            messageQueue[i] = null;
                            return;
                        }
                    } else {
                        UiHelper.completeText();
                    }
                }
                return;
            }
        }
        messagesPending = false;
    }

    private void drawStatusMenu() {
        // Icon slots 0 to 4 load h0.png to h4.png, and slot 5 reuses the menu1.png strip for the
        // side arrows.
        if (menuIcons == null) {
            menuIcons = new Image[6];
            for (int i = 0; i < menuIcons.length; i++) {
                if (i == 5) {
                    menuIcons[i] = ImageLoader.load("/menu/menu1.png");
                } else {
                    menuIcons[i] = ImageLoader.load("/menu/h" + i + ".png");
                }
            }
        }
        if (tabIcons == null) {
            tabIcons = new Image[7];
            for (int i = 0; i < tabIcons.length; i++) {
                tabIcons[i] = ImageLoader.load("/menu/t" + i + ".png");
            }
        }
        // Tab handling runs before drawing and may leave the menu and free its images, so the null
        // test below skips drawing on that frame.
        updateStatusTabs();
        if (menuIcons != null && tabIcons != null) {
            Renderer.drawRegion(graphics, menuIcons[5], 21, 38, 0, 0, 12, 20, 36);
            Renderer.drawRegion(graphics, menuIcons[5], 209, 38, 12, 0, 12, 20, 36);
            // menuIndex picks the page: 0 status, 1 grid of kind 1, 2 upgrade, 3 grid of kind 0, 4
            // buy menu.
            switch (menuIndex) {
                case 0:
                    drawStatus();
                    return;
                case 1:
                    drawItemGrid(1);
                    return;
                case 2:
                    drawUpgrade();
                    return;
                case 3:
                    drawItemGrid(0);
                    return;
                case 4:
                    updateBuyMenu(buyMenuItems);
                    return;
                case 5:
                case 6:
                case 7:
                case 8:
                case 40:
                case 70:
                case 71:
                case 80:
                case 81:
                case 400:
                case 700:
                case 800:
                case 7000:
                    return;
                // Device code -7 divides 8000 down to 8.
                case 8000:
                    if (isKeyHeld(65536)) {
                        menuIndex /= 1000;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateBuyMenu(String[] items) {
        switch (subMenuState) {
            case 0:
                {
                    // Each row is FONT_HEIGHT + 20 tall. Items 2 and 3 (paid options) are drawn in
                    // a different colour and act only when PurchaseScreen.soundEnabled.
                    int panelHeight = (UiConstants.FONT_HEIGHT + 20) * buyMenuItems.length;
                    int top = (320 - panelHeight) / 2;
                    drawInnerPanel(40, top - 10, 160, panelHeight, 0, 0);
                    int rowHeight = panelHeight / items.length;
                    int startY = top < 0 ? 320 - items.length * rowHeight >> 1 : top;
                    for (int i = 0; i < items.length; i++) {
                        if (menuCursor == i) {
                            UiHelper.drawText(graphics, items[i], -1, startY + i * rowHeight + (22 - UiConstants.FONT_HEIGHT >> 1), 16711680, 5832748, 20);
                        } else if (i >= 2) {
                            UiHelper.drawText(graphics, items[i], -1, startY + i * rowHeight + (22 - UiConstants.FONT_HEIGHT >> 1), 65535, 5832748, 20);
                        } else {
                            UiHelper.drawText(graphics, items[i], -1, startY + i * rowHeight + (22 - UiConstants.FONT_HEIGHT >> 1), 16777215, 5832748, 20);
                        }
                    }
                    // Cursor 0 or 1 opens the buy or sell list, as in the shop, and sets
                    // itemPicked so tab keys are ignored. Cursor 2 or 3 opens a paid purchase only
                    // when PurchaseScreen.soundEnabled is set.
                    if (isKeyHeld(49184)) {
                        if (menuCursor <= 1) {
                            subMenuState = menuCursor + 1;
                            if (!itemPicked) {
                                itemPicked = true;
                                return;
                            }
                            break;
                        }
                        if (PurchaseScreen.soundEnabled) {
                            if (menuCursor == 2) {
                                PurchaseScreen.beginPurchase(3);
                                return;
                            }
                            if (menuCursor == 3) {
                                PurchaseScreen.beginPurchase(2);
                                return;
                            }
                        }
                        break;
                    }
                    // Here only the pure up and down masks move the cursor, wrapping at both ends.
                    if (isKeyHeld(1028)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = items.length - 1;
                            return;
                        }
                        break;
                    }
                    if (isKeyHeld(2304)) {
                        menuCursor++;
                        if (menuCursor >= items.length) {
                            menuCursor = 0;
                            return;
                        }
                    }
                    break;
                }
            case 1:
                drawMenuFrame(true);
                updateShopBuy(0);
                return;
            case 2:
                drawMenuFrame(true);
                updateShopSell(0);
                return;
            case 10:
                drawMenuFrame(true);
                drawShopBuy(0);
                drawQuantityBox(0);
                return;
            case 20:
                drawMenuFrame(true);
                drawShopSell(0);
                drawQuantityBox(1);
                return;
            case 100:
                drawMenuFrame(true);
                drawShopBuy(0);
                confirmShopAction(0);
                return;
            case 200:
                drawMenuFrame(true);
                drawShopSell(0);
                confirmShopAction(1);
                break;
            default:
                break;
        }
    }

    private void drawItemGrid(int type) {
        // Background grid of 12 cells, 4 across and 3 down, at a 45-pixel pitch.
        Renderer.fillRoundRect(graphics, 20, menuY, 185, 140, 5, 5, 14134103);
        for (int i = 0; i < 12; i++) {
            Renderer.drawImage(graphics, tabIcons[0], 25 + i % 4 * 45, menuY + 5 + i / 4 * 45);
        }
        // Items are listed by slot kind. Each row scrolls by 45 pixels, and only items within the
        // three visible rows are drawn. For example, item 13 with itemScroll 1 is in row 3 at
        // offset 135 - 45 = 90, the last visible row.
        int[] items = GameData.listSlotsByKind(type, GameData.countSlotsByKind(type));
        for (int i = 0; i < items.length; i++) {
            int y = menuY + 5 + 7 + i / 4 * 45 - itemScroll * 45;
            if (y >= menuY + 5 + 7 && y <= menuY + 5 + 7 + 90) {
                Renderer.drawImageRegion(graphics, tabIcons[3], 32 + i % 4 * 45, y, 26, 26, GameData.getSlotItemId(items[i]) * 26, 0);
                if (type == 0) {
                    drawNumberTwo(32 + i % 4 * 45 + 22, y + 21, GameData.getSlotQuantity(items[i]));
                }
            }
        }
        Renderer.drawImage(graphics, tabIcons[2], 14, menuY + 140 + 5);
        // The first confirm only enters pick mode. An empty list never enters it.
        if (isKeyHeld(49184) && !itemPicked && items.length > 0) {
            itemPicked = true;
            return;
        }
        if (itemPicked) {
            Renderer.drawImage(graphics, tabIcons[1], 22 + itemCursor % 4 * 45, menuY + 5 - 3 + itemCursor / 4 * 45 - itemScroll * 45);
            int itemId = GameData.getSlotItemId(items[itemCursor]);
            if (actionStage == 0) {
                GridMenu.drawSmallBar(GameData.getItemName(itemId) + "，" + GameData.getItemDescription(itemId), 170, 70,
                        menuY + 140 + 5 + 5);
                // Left steps back one item and scrolls up when the cursor's row goes above the
                // window. Right scrolls down when the cursor starts a new row more than two rows
                // below the top, so it stays within three visible rows.
                if (isKeyHeld(4112)) {
                    itemCursor--;
                    if (itemCursor / 4 - itemScroll < 0) {
                        itemScroll--;
                    }
                    if (itemCursor < 0) {
                        itemCursor = 0;
                    }
                    UiHelper.setTextComplete(false);
                } else if (isKeyHeld(8256)) {
                    itemCursor++;
                    if (itemCursor > items.length - 1) {
                        itemCursor = items.length - 1;
                    } else if (itemCursor / 4 > 2 && itemCursor % 4 == 0 && itemCursor / 4 - itemScroll > 2) {
                        itemScroll++;
                    }
                    UiHelper.setTextComplete(false);
                } else if (isKeyHeld(1028)) {
                    // Up and down move a whole row of 4 and do nothing if that would leave the
                    // list.
                    if (itemCursor - 4 >= 0) {
                        itemCursor -= 4;
                        if (itemCursor / 4 - itemScroll < 0) {
                            itemScroll--;
                        }
                    }
                    UiHelper.setTextComplete(false);
                } else if (isKeyHeld(2304)) {
                    if (itemCursor + 4 <= items.length - 1) {
                        itemCursor += 4;
                        if (itemCursor / 4 > 2 && itemCursor / 4 - itemScroll > 2) {
                            itemScroll++;
                        }
                    }
                    UiHelper.setTextComplete(false);
                } else if (isKeyHeld(49184)) {
                    if (actionStage == 0) {
                        actionStage++;
                        return;
                    }
                } else if (isKeyHeld(65536) && (actionStage == 0 || actionStage == 1)) {
                    itemPicked = false;
                    itemCursor = 0;
                    itemScroll = 0;
                    UiHelper.setTextComplete(false);
                    return;
                }
            }
            if (actionStage == 1) {
                // The three-button choice maps 1 to use (stage 3), 2 to discard (stage 4) and 3 to
                // back (stage 0).
                int choice = gridMenu.updateThreeButtonDialog("使用", "丢弃", "取消");
                if (choice == 1) {
                    actionStage = 3;
                    UiHelper.setTextComplete(false);
                    return;
                }
                if (choice == 2) {
                    actionStage = 4;
                    UiHelper.setTextComplete(false);
                    return;
                }
                if (choice == 3) {
                    actionStage = 0;
                    UiHelper.setTextComplete(false);
                    return;
                }
            } else if (actionStage == 3) {
                int answer = gridMenu.updateTwoButtonDialog("是否使用" + GameData.getItemName(itemId) + "？",
                        "是", "否");
                if (answer == 1) {
                    if (type == 0) {
                        // For kind 0, when applySlotEffect returns true the cursor steps back one.
                        // At the first item it stays at 0, and pick mode ends if no items of that
                        // kind remain.
                        if (GameData.applySlotEffect(items[itemCursor], 1)) {
                            if (itemCursor > 0) {
                                itemCursor--;
                            } else {
                                itemCursor = 0;
                                if (GameData.listSlotsByKind(type, GameData.countSlotsByKind(type)).length == 0) {
                                    itemPicked = false;
                                }
                            }
                        }
                    } else if (type == 1) {
                        GameData.applySlotEffect(items[itemCursor], 1);
                    }
                    gridMenu.reset();
                    actionStage = 0;
                    UiHelper.setTextComplete(false);
                    return;
                }
                if (answer == 2) {
                    actionStage = 0;
                    UiHelper.setTextComplete(false);
                    return;
                }
            } else if (actionStage == 4) {
                int answer = gridMenu.updateTwoButtonDialog("是否丢弃" + GameData.getItemName(itemId) + "？",
                        "是", "否");
                if (answer == 1) {
                    // Discarding clears the slot and moves the cursor the same way a used kind-0
                    // item does.
                    GameData.clearSlot(items[itemCursor]);
                    if (itemCursor > 0) {
                        itemCursor--;
                    } else {
                        itemCursor = 0;
                        if (GameData.listSlotsByKind(type, GameData.countSlotsByKind(type)).length == 0) {
                            itemPicked = false;
                        }
                    }
                    actionStage = 0;
                    gridMenu.reset();
                    UiHelper.setTextComplete(false);
                    return;
                }
                if (answer == 2) {
                    actionStage = 0;
                    UiHelper.setTextComplete(false);
                    return;
                }
            }
        } else {
            UiHelper.drawText(graphics, "中/5键选择道具", -1, menuY + 140 + 5 + 15, 16711680, 0, 0);
        }
    }

    private void drawUpgrade() {
        Renderer.drawImage(graphics, tabIcons[5], 43, menuY + 5);
        int top = menuY + 47 + 10;
        int bottom = top + 81;
        Renderer.fillRoundRect(graphics, 20, top, 200, 81, 5, 5, 14134103);
        for (int i = 0; i < 2; i++) {
            Renderer.drawImage(graphics, tabIcons[4], 25, top + 5 + i * 39);
        }
        Renderer.drawImageRegion(graphics, menuIcons[4], 42, top + 5 + 8, 48, 17, 26, 0);
        Renderer.drawImageRegion(graphics, menuIcons[4], 42, top + 5 + 39 + 8, 48, 17, 26, 17);
        for (int i = 0; i < 2; i++) {
            Renderer.drawImage(graphics, tabIcons[6], 149, top + 12 + i * 41);
        }
        // The top row shows the current and next upgrade level. The second row shows
        // compoundValue(20, level) for each, so the gain from upgrading is visible.
        drawNumberZero(129, top + 12, GameData.getUpgradeLevel());
        drawNumberZero(195, top + 12, GameData.getUpgradeLevel() + 1);
        drawNumberZero(129, top + 12 + 41, GameData.compoundValue(20, GameData.getUpgradeLevel()));
        drawNumberZero(195, top + 12 + 41, GameData.compoundValue(20, GameData.getUpgradeLevel() + 1));
        Renderer.drawImage(graphics, tabIcons[2], 14, bottom + 5);
        if (!itemPicked) {
            GridMenu.drawSmallBar("升到下一级需要" + GameData.upgradeCost(GameData.getUpgradeLevel())
                    + "金币 。", 170, 70, bottom + 5 + 5);
        }
        // The same press that sets itemPicked also moves actionStage from 0 to 1 below, so one
        // confirm opens the cost dialog.
        if (isKeyHeld(49184) && !itemPicked) {
            itemPicked = true;
        }
        if (dialogActive) {
            if (GridMenu.updateMessageBox(240, 1)) {
                itemPicked = false;
            }
            return;
        }
        switch (actionStage) {
            case 0:
                if (isKeyHeld(49184)) {
                    actionStage = 1;
                    return;
                }
                break;
            case 1:
                {
                    int answer = gridMenu.updateTwoButtonDialog("升级需要金钱" + GameData.upgradeCost(GameData.getUpgradeLevel())
                            + "。", "是", "否");
                    if (answer == 1) {
                        gridMenu.reset();
                        UiHelper.setTextComplete(false);
                        // The cost is taken again after the dialog, so the upgrade level read just
                        // before spending decides the price.
                        int cost = GameData.upgradeCost(GameData.getUpgradeLevel());
                        if (GameData.hasGold(cost)) {
                            GameData.spendGold(cost);
                            GameData.raiseUpgradeLevel();
                            GridMenu.showMessage("升级成功。");
                            actionStage = 0;
                            return;
                        }
                        if (PurchaseScreen.soundEnabled) {
                            PurchaseScreen.beginPurchase(3);
                            return;
                        }
                        GridMenu.showMessage("升级失败，金币不足。");
                        actionStage = 0;
                        return;
                    }
                    if (answer == 2) {
                        actionStage = 0;
                        itemPicked = false;
                        UiHelper.setTextComplete(false);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Counts decimal digits of a non-negative value up to seven. For example, 345 gives 3. Zero
     * and negative values give 1, and anything at or above 1,000,000 gives 7.
     */
    private static int digitCount(int value) {
        int tens = value / 10 > 0 ? 1 : 0;
        int hundreds = value / 100 > 0 ? 1 : 0;
        int thousands = value / 1000 > 0 ? 1 : 0;
        int tenThousands = value / 10000 > 0 ? 1 : 0;
        int hundredThousands = value / 100000 > 0 ? 1 : 0;
        int millions = value / 1000000 > 0 ? 1 : 0;
        if (millions > 0) {
            return 7;
        }
        if (hundredThousands > 0) {
            return 6;
        }
        if (tenThousands > 0) {
            return 5;
        }
        if (thousands > 0) {
            return 4;
        }
        if (hundreds > 0) {
            return 3;
        }
        if (tens > 0) {
            return 2;
        }
        return 1;
    }

    private void drawStatus() {
        Renderer.drawImage(graphics, menuIcons[0], 14, menuY);
        drawNumberTwo(65, menuY + 102, GameData.getLevel(0));
        Renderer.fillRoundRect(graphics, 129, menuY, 95, 115, 5, 5, 14134103);
        for (int i = 0; i < 3; i++) {
            Renderer.drawImage(graphics, menuIcons[1], 136, menuY + 23 + i * 38);
            switch (i) {
                case 0:
                    {
                        Renderer.drawImageRegion(graphics, menuIcons[4], 136, menuY + 8, 25, 13, 0, 0);
                        // Each stat line draws value, a separator glyph (x 60 of the num1 strip)
                        // and the maximum, placed by the value's digit count. For example, HP 85
                        // of 120 has 2 digits, so the separator sits at 178 and the maximum at
                        // 184. The bar is 85 * 69 / 120 = 48 pixels wide.
                        int digits = digitCount(GameData.getHp(0));
                        drawNumberOne(166, menuY + 11, GameData.getHp(0), 0);
                        Renderer.drawImageRegion(graphics, numberImages[1], 166 + digits * 6, menuY + 11, 6, 8, 60, 0);
                        drawNumberOne(166 + (digits + 1) * 6, menuY + 11, GameData.maxHp(0), 0);
                        Renderer.drawBox(graphics, 142, menuY + 23 + 3, GameData.getHp(0) * 69 / GameData.maxHp(0), 4, 14493009, 14493009);
                        Renderer.drawBox(graphics, 143, menuY + 23 + 4, GameData.getHp(0) * 68 / GameData.maxHp(0), 3, 11537935, 11537935);
                        break;
                    }
                case 1:
                    {
                        Renderer.drawImageRegion(graphics, menuIcons[4], 136, menuY + 8 + 38, 25, 13, 0, 13);
                        int digits = digitCount(GameData.getMp(0));
                        drawNumberOne(166, menuY + 11 + 38, GameData.getMp(0), 0);
                        Renderer.drawImageRegion(graphics, numberImages[1], 166 + digits * 6, menuY + 11 + 38, 6, 8, 60, 0);
                        drawNumberOne(166 + (digits + 1) * 6, menuY + 11 + 38, GameData.maxMp(0), 0);
                        Renderer.drawBox(graphics, 142, menuY + 23 + 38 + 3, GameData.getMp(0) * 69 / GameData.maxMp(0), 4, 2481584, 2481584);
                        Renderer.drawBox(graphics, 143, menuY + 23 + 38 + 4, GameData.getMp(0) * 68 / GameData.maxMp(0), 3, 962734, 962734);
                        break;
                    }
                default:
                    {
                        Renderer.drawImageRegion(graphics, menuIcons[4], 136, menuY + 8 + 76, 25, 13, 0, 26);
                        int digits = digitCount(GameData.getExp(0));
                        drawNumberOne(166, menuY + 11 + 76, GameData.getExp(0), 0);
                        Renderer.drawImageRegion(graphics, numberImages[1], 166 + digits * 6, menuY + 11 + 76, 6, 8, 60, 0);
                        drawNumberOne(166 + (digits + 1) * 6, menuY + 11 + 76, GameData.expNeeded(0), 0);
                        Renderer.drawBox(graphics, 142, menuY + 23 + 76 + 3, GameData.getExp(0) * 69 / GameData.expNeeded(0), 4, 7593253, 7593253);
                        Renderer.drawBox(graphics, 143, menuY + 23 + 76 + 4, GameData.getExp(0) * 68 / GameData.expNeeded(0), 3, 2994190, 2994190);
                        break;
                    }
            }
        }
        // The lower panel shows three columns 72 pixels apart for attack, defense and dodge.
        int top = menuY + 115 + 10;
        Renderer.fillRoundRect(graphics, 14, top, 212, 92, 5, 5, 14134103);
        for (int i = 0; i < 3; i++) {
            Renderer.drawImage(graphics, menuIcons[2], 23 + i * 72, top + 10);
            Renderer.drawImageRegion(graphics, menuIcons[3], 32 + i * 72, top + 20, 33, 30, i * 33, 0);
            switch (i) {
                case 0:
                    drawNumberZero(49, top + 20 + 43, GameData.attackPower(0));
                    break;
                case 1:
                    drawNumberZero(121, top + 20 + 43, GameData.defensePower(0));
                    break;
                default:
                    drawNumberZero(193, top + 20 + 43, GameData.getDodgeRate(0));
                    break;
            }
        }
    }

    private void drawSaveList() {
        Renderer.clear(graphics, 0);
        drawMenuFrame(false);
        for (int i = 0; i < 3; i++) {
            // The selected slot gets a brighter inner box and different text colours. Each slot
            // shows whether it holds a record.
            Renderer.drawBox(graphics, -1, 97 + i * 54, 162, 52, 16777215, 6505252);
            if (saveSlot == i) {
                Renderer.drawBox(graphics, -1, 100 + i * 54, 156, 46, 3217276, 12681269);
                if (saveExists[i]) {
                    UiHelper.drawText(graphics, "存档记录" + (i + 1), -1,
                            83 + (76 - UiConstants.FONT_HEIGHT >> 1) + i * 54, 15597476, 7553536, 20);
                } else {
                    UiHelper.drawText(graphics, "无存档记录", -1, 83 + (76 - UiConstants.FONT_HEIGHT >> 1) + i * 54,
                            15597476, 7553536, 20);
                }
            } else {
                Renderer.drawBox(graphics, -1, 99 + i * 54, 158, 48, 14593146, 13549230);
                if (saveExists[i]) {
                    UiHelper.drawText(graphics, "存档记录" + (i + 1), -1,
                            83 + (76 - UiConstants.FONT_HEIGHT >> 1) + i * 54, 16776960, 6362880, 20);
                } else {
                    UiHelper.drawText(graphics, "无存档记录", -1, 83 + (76 - UiConstants.FONT_HEIGHT >> 1) + i * 54,
                            16776960, 6362880, 20);
                }
            }
        }
        switch (saveMenuState) {
            case 0:
                // Confirm on a used slot opens the read/save/delete choice. On an empty slot it
                // starts a new game at level 101 straight away.
                if (isKeyHeld(49184)) {
                    if (saveExists[saveSlot]) {
                        UiHelper.setTextComplete(false);
                        saveMenuState = 1;
                    } else {
                        resetNewGame();
                        UiHelper.setTextComplete(false);
                        state = 2;
                    }
                } else if (isKeyHeld(65536)) {
                    // Device code -7 returns to the title when the list was opened from it (state
                    // 18). Otherwise it sends the status menu back to its first page.
                    if (state == 18) {
                        state = 5;
                    } else {
                        menuIndex = 0;
                    }
                }
                if (isKeyHeld(5140)) {
                    if (--saveSlot < 0) {
                        saveSlot = 2;
                        return;
                    }
                    break;
                }
                if (isKeyHeld(10560) && ++saveSlot > 2) {
                    saveSlot = 0;
                    return;
                }
                break;
            case 1:
                {
                    int choice = gridMenu.updateThreeButtonDialog("读取", "存储", "删除");
                    if (choice == 1) {
                        // Reading first resets everything to new-game values, then overwrites them
                        // from the slot, so fields the record lacks keep their defaults.
                        resetNewGame();
                        loadGame(saveSlot);
                        PurchaseScreen.loadState();
                        UiHelper.setTextComplete(false);
                        state = 2;
                    } else if (choice == 2) {
                        UiHelper.setTextComplete(false);
                        saveGame(saveSlot);
                        saveMenuState = 0;
                    } else if (choice == 3) {
                        UiHelper.setTextComplete(false);
                        saveMenuState = 2;
                    }
                    if (isKeyHeld(65536)) {
                        saveMenuState = 0;
                        return;
                    }
                    break;
                }
            case 2:
                {
                    int answer = gridMenu.updateTwoButtonDialog("是否删除存档" + (saveSlot + 1)
                            + "数据？", "确定", "返回");
                    if (answer == 1) {
                        try {
                            // A failed delete is ignored, and the slot is still shown as empty
                            // afterwards.
                            RecordStore.deleteRecordStore(saveName + saveSlot);
                        } catch (RecordStoreException e) {
                        }
                        saveExists[saveSlot] = false;
                        UiHelper.setTextComplete(false);
                        saveMenuState = 0;
                    } else if (answer == 2) {
                        saveMenuState = 0;
                        UiHelper.setTextComplete(false);
                    }
                    if (isKeyHeld(65536)) {
                        saveMenuState = 0;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Sound prompt shown after the splash. The first call only loads the menu images and moves to
     * sub-state 1.
     */
    private void drawSoundPrompt() {
        if (menuImages == null) {
            menuImages = new Image[4];
            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = ImageLoader.load("/menu/menu" + i + ".png");
            }
        }
        switch (soundSubState) {
            case 0:
                soundSubState = 1;
                return;
            case 1:
                Renderer.clear(graphics, 0);
                graphics.drawImage(menuImages[0], 0, 0, 20);
                UiHelper.drawText(graphics, "关闭音乐游戏更加流畅", -1,
                        320 - UiConstants.FONT_HEIGHT - 60, 16770143, 0, 20);
                UiHelper.drawText(graphics, "是否开启音乐？", -1, 267 + (26 - UiConstants.FONT_HEIGHT >> 1),
                        16770143, 0, 20);
                UiHelper.drawSoftKeys(graphics, "是", "否");
                // Bit 0x8000 (device code -6) turns music on and bit 0x10000 (device code -7)
                // turns it off. Both continue to the boot steps in state 6.
                if ((pressedKeys & 0x8000) != 0) {
                    state = 6;
                    music.switchTo("menu", false, 1);
                    soundOn = true;
                    soundSubState = 2;
                    return;
                }
                if ((pressedKeys & 0x10000) != 0) {
                    state = 6;
                    soundOn = false;
                    soundSubState = 0;
                    return;
                }
                break;
            case 2:
                Renderer.clear(graphics, 0);
                graphics.drawImage(menuImages[0], 0, 0, 20);
                break;
            default:
                break;
        }
    }

    private void drawHud() {
        // The HUD is hidden while the tile map is suspended, for example on the world map or in
        // shop lists.
        if (TileMap.suspended) {
            return;
        }
        for (int i = 0; i < floatingTexts.length; i++) {
            if (floatingTexts[i][0] == 1) {
                graphics.setClip(0, 0, 240, 60);
                graphics.setColor(16777215);
                graphics.setFont(UiConstants.FONT);
                // Floating texts are clipped to the top 60 pixels and right-aligned. Each rises 2
                // pixels per frame and is freed once it is above -20.
                graphics.drawString(floatingTextStrings[i], 240 - UiConstants.FONT.stringWidth(floatingTextStrings[i]), floatingTexts[i][1], 20);
                floatingTexts[i][1] -= 2;
                if (floatingTexts[i][1] < -20) {
                    floatingTexts[i][0] = 0;
                }
            }
        }
        if (sumImages == null) {
            sumImages = new Image[3];
            sumImages[0] = ImageLoader.load("/effect/sum1.png");
            sumImages[1] = ImageLoader.load("/effect/sum2.png");
            sumImages[2] = ImageLoader.load("/effect/sum3.png");
        }
        if (summonActive) {
            // summonTick runs 1 to 19 and then resets to 0 on the last frame, so the overlay lasts
            // 20 frames. The step is summonTick / 6: step 1 (ticks 6 to 11) shows the flash image
            // instead of the backdrop, and steps 0 and 2 show a different label region from step
            // 1.
            if (summonTick++ > 18) {
                summonTick = 0;
                summonActive = false;
            }
            if (summonTick / 6 == 1) {
                Renderer.drawImage(graphics, summonFlash, 0, 0);
            } else {
                Renderer.drawImage(graphics, summonBackdrop, 0, 0);
            }
            Renderer.drawRegion(graphics, summonFrames, 40, 80, summonTick / 6 * 66, 0, 66, 66, 3);
            switch (summonTick / 6) {
                case 0:
                case 2:
                    Renderer.drawRegion(graphics, labelStrip, 40, 80, 0, 25, 48, 25, 3);
                    break;
                case 1:
                    Renderer.drawRegion(graphics, labelStrip, 40, 80, 0, 0, 48, 25, 3);
                    break;
                default:
                    break;
            }
        }
        // Combo counter: the tens digit is drawn small. The ones digit is drawn large for the
        // first two frames after a hit (comboPhase 0 and 1), then small. comboTimer (set to 20 by
        // addComboHit) counts down each drawn frame and clears the combo at 0.
        if (comboCount >= 1) {
            Renderer.drawImageRegion(graphics, labelStrip, 180, 73, 48, 25, 0, 50);
            if (comboCount / 10 > 0) {
                Renderer.drawNumber(graphics, sumImages[0], comboCount / 10, 160, 80, 13, 17, 1);
            }
            switch (comboPhase) {
                case 0:
                case 1:
                    Renderer.drawNumber(graphics, sumImages[2], comboCount % 10, 160, 76, 17, 26, 0);
                    comboPhase++;
                    break;
                default:
                    Renderer.drawNumber(graphics, sumImages[0], comboCount % 10, 160, 80, 13, 17, 0);
                    break;
            }
            if (--comboTimer == 0) {
                comboCount = 0;
                comboActive = false;
            }
        }
        // On level 100 the right soft label reads as a skip, and device code -7 goes straight to
        // the title menu.
        if (level == 100) {
            UiHelper.drawSoftKeys(graphics, null, "跳过");
            if (isKeyHeld(65536)) {
                returnToMenu();
            }
        }
        if (!dialogActive && level != 100) {
            UiHelper.drawSoftKeys(graphics, "菜单", "秘籍");
            // The gauges appear only during free play, not during cutscenes, locked input or a
            // dark screen. The level gauge fills upward 22 * level / 200 pixels, so level 100
            // gives 11. The experience bar is 71 pixels wide, and the HP and MP bars 113.
            if (!inputLocked && !inCutscene && state == 7 && !darkScreen) {
                if (bloodImages == null) {
                    bloodImages = new Image[1];
                    bloodImages[0] = ImageLoader.load("/menu/blood0.png");
                }
                Renderer.fillColorRect(graphics, 0, 6, 7, 9, 22);
                Renderer.fillColorRect(graphics, 65280, 6, 29 - 22 * GameData.getLevel(0) / 200, 9, 22 * GameData.getLevel(0) / 200);
                Renderer.fillColorRect(graphics, 0, 61, 22, 71, 4);
                Renderer.fillColorRect(graphics, 16776960, 61, 22, 71 * GameData.getExp(0) / GameData.expNeeded(0), 4);
                Renderer.drawImage(graphics, bloodImages[0], 0, 0);
                drawNumberOne(10, 36, GameData.getLevel(0), 2);
                Renderer.fillColorRect(graphics, 16711680, 61, 8, 113 * GameData.getHp(0) / GameData.maxHp(0), 4);
                Renderer.fillColorRect(graphics, 255, 61, 15, 113 * GameData.getMp(0) / GameData.maxMp(0), 4);
                if (glowImage != null && level / 100 != 5) {
                    Renderer.drawImage(graphics, glowImage, 0, 0);
                }
                // Device code -7 opens the status menu (state 17). Device code -6 opens the pause
                // menu (state 9) with music stopped.
                if (isKeyHeld(65536)) {
                    UiHelper.setTextComplete(false);
                    state = 17;
                    return;
                }
                if (isKeyHeld(32768)) {
                    state = 9;
                    cursor = 1;
                    menuCodes = pauseMenuCodes;
                    enabledMenuCount = 0;
                    // Only indices 1 through length - 3 are counted and visited. The cursor then
                    // moves forward past any entry flagged 0x20000.
                    for (int i = 1; i <= menuCodes.length - 3; i++) {
                        if ((menuCodes[i] & 0x20000) == 0) {
                            enabledMenuCount++;
                        }
                    }
                    if (enabledMenuCount > 0) {
                        while ((menuCodes[cursor] & 0x20000) != 0) {
                            if (++cursor > menuCodes.length - 3) {
                                cursor = 1;
                            }
                        }
                    }
                    itemDelay = 0;
                    pendingMenuCode = -1;
                    tick = 0;
                    music.stop();
                    return;
                }
            }
        }
    }

    public static void setKeyHints(int value, int actor) {
        // A negative value hides the hints and marks every digit negative so none is drawn.
        if (value < 0) {
            keyHintDigits[0] = value;
            keyHintDigits[1] = value;
            keyHintDigits[2] = value;
            keyHintDigits[3] = value;
            keyHintsVisible = false;
            return;
        }
        digitActor = 0;
        // The value splits into four decimal digits, ones first. For example, 2014 gives {4, 1, 0,
        // 2}; the 0 is skipped when drawing. Values of 10000 or more leave a number above 9 in the
        // last digit.
        keyHintDigits[0] = value % 10;
        keyHintDigits[1] = value / 10 % 10;
        keyHintDigits[2] = value / 100 % 10;
        keyHintDigits[3] = value / 1000;
        keyHintsVisible = true;
    }

    private void drawKeyHints() {
        if (keyHintsVisible && state == 7 && level != 610) {
            // Actor positions are fixed-point with 8 fractional bits, so >> 8 gives map pixels,
            // which are then made relative to the camera.
            int baseX = (actors[digitActor].posX >> 8) - cameraX - 9;
            int baseY = (actors[digitActor].posY >> 8) - cameraY - 18;
            for (int i = 0; i < keyHintDigits.length; i++) {
                if (keyHintDigits[i] > 0) {
                    int x;
                    int y;
                    // For the player, the digit value picks the hint's place: 1 sits above, 2 to
                    // the left, 4 to the right, and any other value at the base of the hit box.
                    // Hints for other actors all sit at that actor's hit-box base.
                    if (digitActor == 0) {
                        switch (keyHintDigits[i]) {
                            case 1:
                                x = baseX;
                                y = baseY - 18 + actors[0].hitBox[1];
                                break;
                            case 2:
                                x = baseX - 18;
                                y = baseY - 14;
                                break;
                            case 4:
                                x = baseX + 18;
                                y = baseY - 14;
                                break;
                            default:
                                x = baseX;
                                y = baseY + actors[0].hitBox[1];
                                break;
                        }
                    } else {
                        x = baseX;
                        y = baseY + actors[digitActor].hitBox[1];
                    }
                    graphics.setClip(x, y, 18, 18);
                    // blinkCounter alternates two icon frames every 3 frames. The digit glyph is
                    // keyHintDigits[i] - 1, taken from a 12 px strip of keyHelpImage.
                    if (blinkCounter % 6 < 3) {
                        graphics.drawImage(keyHelpImage, x, y - 24, 20);
                        drawKeyDigit(x + 3, y + 3, keyHintDigits[i] - 1);
                    } else {
                        graphics.drawImage(keyHelpImage, x - 18, y - 24, 20);
                        int digit = keyHintDigits[i] - 1;
                        int digitY = y + 3;
                        int digitX = x + 3;
                        graphics.setClip(digitX, digitY, 12, 12);
                        graphics.drawImage(keyHelpImage, digitX - digit * 12, digitY - 12, 20);
                    }
                }
            }
            // Level 304 always shows two extra fixed hints at map coordinates, independent of
            // keyHintDigits.
            if (level == 304) {
                graphics.setClip(2067 - cameraX, 254 - cameraY, 18, 18);
                graphics.drawImage(keyHelpImage, 2067 - cameraX, 230 - cameraY, 20);
                drawKeyDigit(2070 - cameraX, 257 - cameraY, 2);
                graphics.setClip(2067 - cameraX, 234 - cameraY, 18, 18);
                graphics.drawImage(keyHelpImage, 2067 - cameraX, 210 - cameraY, 20);
                drawKeyDigit(2070 - cameraX, 237 - cameraY, 2);
            }
            // blinkCounter advances only while hints are drawn, so the blink restarts where it
            // stopped.
            blinkCounter++;
            return;
        }
    }

    /**
     * Shows one 12-pixel glyph: the clip limits drawing to a 12×12 box and the image is shifted
     * left by digit * 12. For example, digit 2 draws the image 24 pixels to the left of x.
     */
    private static void drawKeyDigit(int x, int y, int digit) {
        graphics.setClip(x, y, 12, 12);
        graphics.drawImage(keyHelpImage, x - digit * 12, y, 20);
    }

    /**
     * Row height is 140 divided by the item count, centred on the screen. Five items give 28-pixel
     * rows starting at y 90.
     */
    private void updateSubMenu(String[] items, int selected, boolean showFrame, boolean showArrows, int x, int listHeight) {
        int rowHeight = 140 / items.length;
        int top = 320 - items.length * rowHeight >> 1;
        for (int i = 0; i < items.length; i++) {
            if (selected == i) {
                UiHelper.drawText(graphics, items[i], -1, top + i * rowHeight + (22 - UiConstants.FONT_HEIGHT >> 1), 16711680, 5832748, 20);
            } else {
                UiHelper.drawText(graphics, items[i], -1, top + i * rowHeight + (22 - UiConstants.FONT_HEIGHT >> 1), 16777215, 5832748, 20);
            }
        }
    }

    private void drawGameOver(Graphics graphics) {
        // The panel is drawn through UiHelper and input is ignored until it reports ready.
        if (UiHelper.drawPanel(graphics)) {
            UiHelper.drawText(graphics, "游戏失败", -1, 160, 6362880, 15597476, 0);
            UiHelper.drawText(graphics, "继续游戏", 0, 320, 6362880, 15597476, 36);
            UiHelper.drawText(graphics, "退出游戏", 240, 320, 6362880, 15597476, 40);
        }
        if (!UiHelper.isPanelReady()) {
            return;
        }
        // Device code -6 continues. With a record in the selected slot, the game restarts from
        // that save. Otherwise it starts a new game at level 101. Both restore full vitals and
        // reload through state 2.
        if (isKeyHeld(32768)) {
            for (int i = 0; i < saveExists.length; i++) {
                saveExists[i] = isSaveRecord(i);
            }
            if (saveExists[saveSlot]) {
                resetNewGame();
                if (loadGame(saveSlot)) {
                    loadGame(saveSlot);
                    UiHelper.setTextComplete(false);
                    mapSelect = 0;
                    UiHelper.resetPanel();
                    UiHelper.setTextComplete(false);
                    GameData.restoreVitals();
                    state = 2;
                    gameOver = false;
                    return;
                }
                return;
            }
            resetNewGame();
            GameData.restoreVitals();
            UiHelper.setTextComplete(false);
            state = 2;
            gameOver = false;
            menuImages = null;
            mapSelect = 0;
            UiHelper.resetPanel();
            UiHelper.setTextComplete(false);
            return;
        }
        // Device code -7 resets to new-game values and returns to the title menu.
        if (isKeyHeld(65536)) {
            resetNewGame();
            returnToMenu();
            UiHelper.setTextComplete(false);
            state = 5;
            gameOver = false;
            menuImages = null;
            mapSelect = 0;
            UiHelper.resetPanel();
            UiHelper.setTextComplete(false);
        }
    }

    /**
     * Returns to the title menu from anywhere. It frees level images, resets the menu cursor and
     * the load phase, and plays or stops the menu track by the sound setting.
     */
    public final void returnToMenu() {
        releaseAssets(true);
        tick = 0;
        cursor = 1;
        inGameMenu = false;
        pendingMenuCode = -1;
        loadPhase = 0;
        if (soundOn) {
            music.switchTo("menu", true, 1);
        } else {
            music.stop();
        }
        state = 5;
    }

    /**
     * New-game defaults: level 101, upgrade level 1, zero gold, empty inventory, and every
     * one-shot stage event pending again.
     */
    private void resetNewGame() {
        level = 101;
        firstEntry = true;
        mapInitDone = false;
        backToTitle = false;
        dialogActive = false;
        questFlag = 0;
        loadPhase = 0;
        messagesPending = false;
        keyHintsVisible = false;
        blinkCounter = 0;
        GameData.resetAll();
        GameData.clearSlots();
        GameData.upgradeLevel = 1;
        GameData.gold = 0;
        for (int i = 0; i < stageStates.length; i++) {
            stageStates[i] = -1;
        }
        GameData.gold = 0;
    }

    private void handleMenuAction(int code) {
        switch (state) {
            case 9:
                // Only the low 16 bits choose the action, so flag bits such as 0x20000 do not
                // change the result. Codes 1 and 36 resume play with animation images reloaded, 2
                // returns to the title, 3 toggles sound, 4 opens the help page and 5 exits.
                switch (code & 0xffff) {
                    case 1:
                    case 36:
                        state = 7;
                        tick = 0;
                        clearImageCache();
                        for (int i = 0; i < animations.length; i++) {
                            animations[i].loadImage();
                        }
                        if (soundOn) {
                            music.switchTo("gate", true, 1);
                            return;
                        }
                        music.stop();
                        return;
                    case 2:
                        returnToMenu();
                        return;
                    case 3:
                        soundOn = !soundOn;
                        return;
                    case 4:
                        state = 11;
                        subMode = 3;
                        return;
                    case 5:
                        state = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // Moves the pause menu cursor, skipping entries flagged with 0x20000.
    private void updatePauseMenu() {
        // With two or more enabled entries, up-or-left moves back and right-or-down moves forward,
        // wrapping within 1 to length - 3. Fire or device code -6 picks the entry. With fewer than
        // two, the last code is picked, and with none it is handled at once.
        if (enabledMenuCount > 1) {
            if ((pressedKeys & 0x1414) != 0) {
                do {
                    if (--cursor <= 0) {
                        cursor = menuCodes.length - 3;
                    }
                } while ((menuCodes[cursor] & 0x20000) != 0);
                tick = 0;
            } else if ((pressedKeys & 0x2940) != 0) {
                do {
                    if (++cursor > menuCodes.length - 3) {
                        cursor = 1;
                    }
                } while ((menuCodes[cursor] & 0x20000) != 0);
                tick = 0;
            }
            if (((pressedKeys & 0x4020) != 0 || (pressedKeys & 0x8000) != 0) && enabledMenuCount > 1) {
                pendingMenuCode = menuCodes[cursor];
                itemDelay = 3;
                return;
            }
        } else {
            pendingMenuCode = menuCodes[menuCodes.length - 1];
            itemDelay = 3;
            if (enabledMenuCount == 0) {
                handleMenuAction(pendingMenuCode);
                return;
            }
        }
    }

    public static void showDialog(int id, int type) {
        // A repeat request for the dialog already set is ignored. A new request while another
        // dialog is open is dropped, not queued.
        if (id == dialogId && dialogType == type) {
            return;
        }
        if (!dialogActive) {
            dialogType = type;
            textLine = 0;
            dialogId = id;
            dialogActive = true;
            UiHelper.setTextComplete(false);
            // dialogType % 10 picks the text source: 0 fixed lines, 1 NPC, 2 task, 3 tips. Other
            // values open a dialog with no new lines assigned.
            switch (dialogType % 10) {
                case 0:
                    dialogLines = Dialogs.lines[dialogId];
                    return;
                case 1:
                    dialogLines = Dialogs.npcLines(dialogId);
                    return;
                case 2:
                    dialogLines = Dialogs.taskLines(dialogId);
                    return;
                case 3:
                    dialogLines = Dialogs.tipLines(dialogId);
                    break;
                default:
                    break;
            }
        }
    }

    // Picks the portrait from the speaker name that precedes the full-width colon.
    private void loadHeadImage() {
        String speaker = "";
        int i = 0;
        do {
            // The speaker is every character up to and including the first full-width colon, or
            // the whole line if none is found. An unknown speaker leaves headLoaded false, so the
            // scan is repeated on later frames of that line.
            speaker = speaker + dialogLines[textLine].charAt(i);
        } while (dialogLines[textLine].charAt(i++) != '：' && i < dialogLines[textLine].length());
        String file = "";
        headLoaded = true;
        headMirrored = false;
        // Only the first speaker's portrait is flagged mirrored, which draws it at the left edge.
        if (speaker.equals("焱：")) {
            file = "head1.png";
            headMirrored = true;
        } else if (speaker.equals("小蝶：")) {
            file = "head2.png";
        } else if (speaker.equals("曹公公：")) {
            file = "head3.png";
        } else if (speaker.equals("服部半藏：")) {
            file = "head4.png";
        } else if (speaker.equals("村长：")) {
            file = "head5.png";
        } else if (speaker.equals("背儿衰：")) {
            file = "head6.png";
        } else {
            headLoaded = false;
        }
        try {
            if (!headLoaded) {
                return;
            }
            headImage = Image.createImage("/h_image/" + file);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void checkStageEvents() {
        // Events are checked only during play. Each fires once, when its stageStates entry is
        // still -1, and marks it 0 so saving and reloading does not repeat it.
        if (state != 7) {
            return;
        }
        Actor player = actors[0];
        switch (level) {
            case 103:
                // Level 103's event also waits until the player is more than 70 map pixels across.
                if (stageStates[0] == -1 && player.posX >> 8 > 70) {
                    Camera.activateSprites(1, 0, 0, 0, false);
                    stageStates[0] = 0;
                    return;
                }
                break;
            case 201:
                return;
            case 301:
                if (stageStates[1] == -1) {
                    showDialog(6, 0);
                    stageStates[1] = 0;
                    return;
                }
                break;
            case 401:
                if (stageStates[11] == -1) {
                    showDialog(17, 0);
                    stageStates[11] = 0;
                    return;
                }
                break;
            case 407:
                if (stageStates[13] == -1) {
                    showDialog(18, 0);
                    stageStates[13] = 0;
                    return;
                }
                break;
            case 501:
                if (stageStates[10] == -1) {
                    showDialog(19, 0);
                    stageStates[10] = 0;
                    return;
                }
                break;
            case 505:
                if (stageStates[16] == -1) {
                    showDialog(9, 13);
                    stageStates[16] = 0;
                }
                break;
            case 601:
                if (stageStates[9] == -1) {
                    showDialog(20, 0);
                    stageStates[9] = 0;
                    return;
                }
                break;
            case 901:
                if (stageStates[3] == -1) {
                    showDialog(8, 0);
                    stageStates[3] = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts an 8-frame red/white flash that replaces gameplay frames in state 7.
     */
    final void startFlash() {
        fadeCounter = 8;
    }

    /**
     * The revive offer was declined: the game-over panel opens, and the dead player is stopped so
     * that the offer is not made again.
     */
    final void gameOver() {
        gameOver = true;
        actors[0].flags[3] = false;
    }
}
