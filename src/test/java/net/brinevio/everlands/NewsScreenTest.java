/*
 * Starts the game logged in with one news item on the server and waits until the main menu's root
 * holds a child with action 6. It then pushes LeaderboardScreen2 on the game thread and waits
 * until that screen's TextLabels show both the item's title and its body. hasNewsButton scans only
 * the root's direct children, not nested containers.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main menu fetches the news the stand-in holds, and the News screen shows them. */
@RunWith(RobolectricTestRunner.class)
public class NewsScreenTest {

    @Test
    public void showsNews() throws Exception {
        ScoreServer server = ScoreServer.start();
        server.addNews("New world", "The Frozen Reach is open.", null, null, System.currentTimeMillis() - 7200000);
        ScoreServer.writeSession(RuntimeEnvironment.getApplication().getFilesDir(), server.openSession("Tester"), "Tester", 0);
        GameHost host = Online.start();
        assertTrue("news button on the main menu", host.waitFor(() -> hasNewsButton(MainMenu.instance.rootGroup), 20000));
        // The screen is pushed directly through the game's task queue, not opened by a tap.
        Online.push(LeaderboardScreen2.INSTANCE);
        assertTrue("texts: " + Online.texts(LeaderboardScreen2.INSTANCE), host.waitFor(() -> {
            List<String> texts = Online.texts(LeaderboardScreen2.INSTANCE);
            return texts.contains("New world") && texts.contains("The Frozen Reach is open.");
        }, 20000));
    }

    /** MainMenu adds its news button (action 6) once the news have come. */
    private static boolean hasNewsButton(Container root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChild(i).getActionId() == 6) {
                return true;
            }
        }
        return false;
    }
}
