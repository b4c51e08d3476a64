/*
 * Exercises the title menu's settings, help, about, recommended-games and exit items through key
 * presses, in name order, on one booted game. A MicroEmulator message listener collects the last
 * word of each message into urls, and opens waits on that list to confirm that a platform request
 * was made. The final test picks exit and waits until no thread is running runLoop.
 */
package main;

import static main.GameHarness.DOWN;
import static main.GameHarness.FIRE;
import static main.GameHarness.RSK;
import static main.GameHarness.UP;
import static main.GameHarness.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu's items other than 开始游戏. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    /** The addresses handed to the platform (MicroEmulator reports each platformRequest). */
    static final Vector urls = new Vector();

    static {
        // Registered once when the class loads, the listener keeps the text after the last space,
        // so a request is only matched if its message ends with the address.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                urls.addElement(text.substring(text.lastIndexOf(' ') + 1));
            }
        });
    }

    /** Moves the title cursor down to the item (1-based) and picks it. */
    private static void choose(int item) {
        // At most 10 DOWNs are pressed; the assert fails if the cursor never reaches the item.
        for (int i = 0; i < 10 && ScreenFlow.cursor != item; i++) {
            press(DOWN);
        }
        assertEquals(item, ScreenFlow.cursor);
        press(FIRE);
    }

    /** A press of the same key within the slow frame that starts the music is not seen: retry. */
    private static void toggleSoundTo(boolean on) {
        for (int i = 0; i < 5 && Settings.soundOn != on; i++) {
            press(FIRE);
        }
        assertEquals(on, Settings.soundOn);
    }

    private static void opens(final String url) {
        GameHarness.waitFor(url + " requested", 5000, new GameHarness.Cond() {
            public boolean ok() {
                return urls.contains(url);
            }
        });
    }

    @Test
    public void a_settingsTogglesTheSoundAndTheRightSoftKeyGoesBack() {
        // The music prompt is answered no, so sound starts off; after on, off and on, the setting
        // must survive leaving with RSK.
        GameHarness.bootToTitle(); // 否 at the music prompt
        assertFalse(Settings.soundOn);
        choose(2);
        assertEquals(11, Settings.state);
        toggleSoundTo(true);
        toggleSoundTo(false);
        toggleSoundTo(true);
        press(RSK);
        GameHarness.waitState(5, 5000);
        assertTrue(Settings.soundOn);
    }

    @Test
    public void b_helpAndAboutOpenTheirOwnTexts() throws Exception {
        // subMode is private and read by reflection; it must equal the picked item, 3 or 4, which
        // shows each item opens its own text.
        Field subMode = GameScreen.class.getDeclaredField("subMode");
        subMode.setAccessible(true);
        for (int item = 3; item <= 4; item++) {
            choose(item);
            assertEquals(11, Settings.state);
            assertEquals(item, subMode.getByte(null));
            press(RSK);
            assertEquals(5, Settings.state);
        }
    }

    @Test
    public void c_recommendedGamesOpenTheChosenTitlesAddress() {
        choose(6);
        assertEquals(86, Settings.state);
        // One DOWN selects the second title. Two UPs from there pass the first title and wrap to
        // the last.
        press(DOWN);
        press(FIRE);
        opens("http://localhost/games/2");
        press(UP);
        press(UP); // wraps to the last title
        press(FIRE);
        opens("http://localhost/games/4");
        press(RSK);
        assertEquals(5, Settings.state);
    }

    @Test
    public void d_theGameCentreAddressIsTheJads() {
        // Called directly, not from a menu item, and checked only through the address it hands to
        // the platform.
        GameCenter.launch();
        opens("http://localhost/gamecenter");
    }

    @Test
    public void e_exitEndsTheLoop() {
        choose(7);
        GameHarness.waitFor("the game loop ends", 5000, new GameHarness.Cond() {
            public boolean ok() {
                // The condition holds only when no live thread has runLoop anywhere in its stack.
                for (java.util.Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
                    StackTraceElement[] s = (StackTraceElement[]) i.next();
                    for (int j = 0; j < s.length; j++) {
                        if (s[j].getMethodName().equals("runLoop")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }
}
