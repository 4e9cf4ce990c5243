package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On the Friends screen, a friend who never played opens the invite post (ShareScreen #168) with
 * ${actor} replaced by the player's first name; Share posts it to that friend's feed and the game
 * returns to the Friends screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

    @Test
    public void invitePostsToFriendsFeed() throws Exception {
        ScoreServer server = ScoreServer.start();
        // Ann has an agent but no score, which makes her a friend who never played.
        server.addFriend("1001", "Ann");
        GameHost host = Online.facebookMenu(server);
        host.tapAction(3);
        FriendsScreen friends = host.waitForScene(FriendsScreen.class, 10000);
        assertTrue("friends: " + Online.texts(friends), host.waitFor(() -> Online.texts(friends).contains("Ann"), 20000));
        host.tapAction(2);
        ShareScreen share = host.waitForScene(ShareScreen.class, 10000);
        // Lines are joined with spaces so that text wrapped across lines still matches.
        String texts = String.join(" ", Online.texts(share)).replace('\n', ' ');
        assertTrue(texts, texts.contains("Tess Tester invites you to Everlands") && texts.contains("Join Tess in Everlands."));
        host.tapAction(1);
        // Both must hold: exactly one post was made, and the game is back on the same Friends
        // screen.
        assertTrue("posts: " + server.posts(), host.waitFor(() -> server.posts().size() == 1 && GameHost.scene() == friends, 20000));
        JSONObject post = server.posts().get(0);
        assertEquals("1001", post.getString("to"));
        // The poster's id is that of the Graph account the access token belongs to.
        assertEquals("9001", post.getString("from"));
        assertEquals("Join Tess in Everlands.", post.getString("caption"));
    }
}
