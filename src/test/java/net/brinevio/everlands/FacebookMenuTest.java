package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * By taps from the main menu: the Facebook menu signs in, reads the profile from Graph, links it on
 * the score server and shows its buttons; Friends shows a friend, Leaderboard the friends who
 * scored, Share posts the player's texts to the player's feed and returns to the menu, and Sign out
 * ends the link.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookMenuTest {

    @Test
    public void menuJobsRunFromTaps() throws Exception {
        ScoreServer server = ScoreServer.start();
        // Ann's 420 points are dated an hour back (3,600,000 ms).
        server.addScore(server.addFriend("1001", "Ann"), 0, 420, System.currentTimeMillis() - 3600000);
        GameHost host = Online.facebookMenu(server);
        // Kept so the test can check that Share returns to this very menu.
        MainMenuScreen2 menu = (MainMenuScreen2) GameHost.scene();

        host.tapAction(3);
        FriendsScreen friends = host.waitForScene(FriendsScreen.class, 10000);
        assertTrue("friends: " + Online.texts(friends), host.waitFor(() -> Online.texts(friends).contains("Ann"), 20000));
        // Back returns to the Facebook menu, so the next tap finds its buttons.
        host.key(KeyEvent.KEYCODE_BACK);
        host.waitForScene(MainMenuScreen2.class, 10000);

        host.tapAction(4);
        LeaderboardScreen top = host.waitForScene(LeaderboardScreen.class, 10000);
        // Each row reads rank, name and points: "1,Ann,420".
        assertTrue("rows: " + Online.texts(top), host.waitFor(() -> String.join(",", Online.texts(top)).contains("1,Ann,420"), 20000));
        host.key(KeyEvent.KEYCODE_BACK);
        host.waitForScene(MainMenuScreen2.class, 10000);

        host.tapAction(2);
        ShareScreen share = host.waitForScene(ShareScreen.class, 10000);
        host.tapAction(1);
        assertTrue("posts: " + server.posts(), host.waitFor(() -> server.posts().size() == 1 && GameHost.scene() == menu, 20000));
        JSONObject post = server.posts().get(0);
        // The post goes to the player's own feed, id 9001.
        assertEquals("9001", post.getString("to"));
        // The post takes the screen's description as its caption and the screen's caption as its
        // description.
        assertEquals(share.description, post.getString("caption"));
        assertEquals(share.caption, post.getString("description"));

        host.tapAction(6);
        host.waitForScene(MainMenu.class, 10000);
        // After sign-out, the publish permission is no longer held.
        assertFalse(FacebookSession2.instance.hasPublishPermission());
    }
}
