/*
 * Seeds the score server with three friends, two of them with scores, then opens the friends' top
 * ten from the Facebook menu. It waits up to 20 s for the rows, then checks that the friend
 * without a score is absent.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The friends' top ten (LeaderboardScreen), opened from the Facebook menu, lists the friends who scored, best first. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTopTenTest {

    @Test
    public void ranksFriendsWhoScored() throws Exception {
        ScoreServer server = ScoreServer.start();
        long now = System.currentTimeMillis();
        server.addScore(server.addFriend("1001", "Ann"), 0, 420, now - 3600000);
        // Bob is added after Ann but scores 900 against her 420, so only a sort by score puts him
        // first.
        server.addScore(server.addFriend("1002", "Bob"), 0, 900, now - 7200000);
        server.addFriend("1003", "Cid");
        GameHost host = Online.facebookMenu(server);
        host.tapAction(4);
        host.waitForScene(LeaderboardScreen.class, 10000);
        // Joining the row texts with commas gives rank, name and points in order, e.g.
        // "1,Bob,900,2,Ann,420".
        assertTrue("rows: " + Online.texts(LeaderboardScreen.instance), host.waitFor(
                () -> String.join(",", Online.texts(LeaderboardScreen.instance)).contains("1,Bob,900,2,Ann,420"), 20000));
        assertFalse(Online.texts(LeaderboardScreen.instance).contains("Cid"));
    }
}
