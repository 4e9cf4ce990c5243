/*
 * Starts the game logged in, with one news item on the server, and waits for the news button. It
 * then taps each main-menu action in turn, waits for its screen and backs out to the menu. A last
 * back key on the menu must leave the activity finishing. The actions and screens arrays pair by
 * index, so action 6 opens LeaderboardScreen2.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import mojo.Layer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each main-menu button opens its screen, back returns to the menu, and back on the menu quits. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void buttonsOpenTheirScreensAndBackLeaves() throws Exception {
        ScoreServer server = ScoreServer.start();
        // The item is dated 7200000 ms, two hours, before now. Without news the menu has no action
        // 6, and the wait above would fail.
        server.addNews("New world", "The Frozen Reach is open.", null, null, System.currentTimeMillis() - 7200000);
        // The session is written to the files directory before Online.start, so it is already on
        // disk when the game starts.
        ScoreServer.writeSession(RuntimeEnvironment.getApplication().getFilesDir(), server.openSession("Tester"), "Tester", 0);
        GameHost host = Online.start();
        assertTrue("news button", host.waitFor(() -> GameHost.find(6) != null, 20000));
        int[] actions = {0, 1, 2, 4, 5, 6, 7};
        Class<?>[] screens = {MainMenuScreen.class, OptionsScreen.class, ScoreboardScreen.class, ChoiceScreen.class,
                WorldSelectScreen.class, LeaderboardScreen2.class, MainMenuScreen2.class};
        for (int i = 0; i < actions.length; i++) {
            host.tapAction(actions[i]);
            Layer screen = host.waitForScene(screens[i].asSubclass(Layer.class), 10000);
            // A busy message holds back for a while; press again while the screen stays in front.
            assertTrue("back from " + screen, host.waitFor(() -> {
                // Back is pressed only while the opened screen is still in front, so a retry never
                // sends back from the menu, where it would quit.
                if (GameHost.scene() == screen) {
                    host.key(KeyEvent.KEYCODE_BACK);
                }
                // Each try waits up to 2 s for the menu, and the outer wait repeats tries for up
                // to 30 s.
                return host.waitFor(() -> GameHost.scene() instanceof MainMenu, 2000);
            }, 30000));
        }
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue("activity finishing", host.waitFor(host.activity::isFinishing, 10000));
    }
}
