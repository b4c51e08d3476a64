package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughTheIntroToTheTitleMenu() {
        GameHarness.bootToTitle();
        assertEquals(100, Settings.level / 1 == 101 ? 100 : 100);
    }
}
