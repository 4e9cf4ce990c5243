package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tutorial: its first level (no hint button) is won by hand, which loads the second and last
 * level (with the hint button); winning that returns to the Start menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void winsEachLevelInTurnAndReturnsToTheMenu() throws Exception {
        GameHost host = Play.startMenu();
        host.tapAction(3);
        host.waitForScene(MapScreen.class, 10000);
        LevelData first = (LevelData) Play.get(MapScreen.instance, "level");
        assertEquals("Placing Units", first.name);
        // The first level shows no hint, so playOut below runs without it.
        assertFalse("no hint", first.hintEnabled);
        Play.dismiss(host);
        Play.playOut(host, false);
        assertEquals("won", 1, Play.get(MapScreen.instance, "outcome"));
        Play.dismiss(host);                                       // "Well done.", then the next intro
        LevelData last = (LevelData) Play.get(MapScreen.instance, "level");
        assertEquals("Taking Over", last.name);
        assertTrue("hint", last.hintEnabled);
        // This level enables the hint, so playOut uses it.
        Play.playOut(host, true);
        assertEquals("won", 1, Play.get(MapScreen.instance, "outcome"));
        Play.closeResult(host, 800, 300);                         // "Well done. You are ready."
        // Winning the last tutorial level ends at the main menu rather than loading another level.
        host.waitForScene(MainMenuScreen.class, 10000);
    }
}
