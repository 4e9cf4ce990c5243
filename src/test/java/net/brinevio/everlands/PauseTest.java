package net.brinevio.everlands;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pause, opened from a game by the back key or the pause button: Resume keeps the board, Options
 * comes back to the pause menu, Restart clears the board, Quit leaves for the screen the game was
 * started from.
 */
@RunWith(RobolectricTestRunner.class)
public class PauseTest {

    @Test
    public void resumesRestartsAndQuits() throws Exception {
        GameHost host = Play.startMenu();
        host.tapAction(3);
        MapScreen game = host.waitForScene(MapScreen.class, 10000);
        Play.dismiss(host);
        Play.placeFirst(host);
        host.waitFor(Play::myTurn, 20000);
        // Keeps this cell object so its scene can be checked after Resume and after Restart.
        GameStateCopy placed = Play.board().cells[0];
        assertNotNull(placed.scene);
        host.key(KeyEvent.KEYCODE_BACK);
        host.waitForScene(PauseScreen.class, 10000);
        host.tapAction(1);                                         // Resume
        // assertSame requires Resume to return to the very same MapScreen, not a new one.
        assertSame(game, host.waitForScene(MapScreen.class, 10000));
        assertNotNull(placed.scene);
        // The pause button at the top left is the second way into the pause menu.
        host.tap(40, 40);                                          // pause button
        host.waitForScene(PauseScreen.class, 10000);
        host.tapAction(3);                                         // Options
        host.waitForScene(OptionsScreen.class, 10000);
        host.key(KeyEvent.KEYCODE_BACK);
        host.waitForScene(PauseScreen.class, 10000);
        host.tapAction(2);                                         // Restart
        host.waitForScene(MapScreen.class, 10000);
        // Restart must clear the very cell object placed above.
        assertNull(placed.scene);
        host.key(KeyEvent.KEYCODE_BACK);
        host.waitForScene(PauseScreen.class, 10000);
        host.tapAction(4);                                         // Quit
        host.waitForScene(MainMenuScreen.class, 10000);
    }
}
