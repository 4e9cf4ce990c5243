/*
 * Starts the score server and the game with network access, then registers a listener on
 * FacebookSession2 and calls login from the game's task queue. Both therefore run on the game
 * thread, in that order. The test waits for event type 1, then checks that the server saw a login,
 * that type 2 never came and that the session is not logged in.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mojo.Localized;
import mojo.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A login through the stand-in is read and answered, and the game refuses the unsigned reply. */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {

    @Test
    public void refusesUnsignedSession() throws Exception {
        ScoreServer server = ScoreServer.start();
        GameHost host = Online.start();
        // Copy-on-write, because notify adds from the game thread while the test thread reads the
        // list.
        final List<Integer> events = new CopyOnWriteArrayList<>();
        Platform.queueTask(new Localized() {
            @Override
            public void run() {
                FacebookSession2.instance.addListener(this);
                FacebookSession2.instance.login();
            }

            @Override
            public void notify(int type, Object src, Object data) {
                events.add(type);
            }
        });
        assertTrue("events: " + events, host.waitFor(() -> events.contains(1), 20000));
        assertTrue(server.logins() > 0);
        assertFalse(events.contains(2));
        assertFalse(FacebookSession2.instance.isLoggedIn());
    }
}
