/*
 * Boots to the title menu and checks that level 100 is set and the cursor starts on item 1. DOWN
 * then walks the cursor to 7 and wraps to 1, and UP from 1 wraps to 7.
 */
package main;

import static main.GameHarness.DOWN;
import static main.GameHarness.UP;
import static main.GameHarness.press;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughTheIntroToTheTitleMenuWhoseSevenItemsCycle() {
        GameHarness.bootToTitle();
        assertEquals(100, Settings.level);
        assertEquals(1, ScreenFlow.cursor);
        for (int i = 2; i <= 7; i++) {
            press(DOWN);
            assertEquals(i, ScreenFlow.cursor);
        }
        press(DOWN);
        assertEquals(1, ScreenFlow.cursor);
        press(UP);
        assertEquals(7, ScreenFlow.cursor);
    }
}
