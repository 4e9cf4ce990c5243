package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mojo.Localized;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A friend who never played opens the invite post (ShareScreen #168) with ${actor} replaced by
 * the player's first name; Share without the Facebook publish permission says the post failed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

    @Test
    public void previewsInviteAndShareFailsWithoutPermission() throws Exception {
        ScoreServer server = ScoreServer.start();
        server.addFriend("1001", "Ann");
        ScoreServer.writeSession(RuntimeEnvironment.getApplication().getFilesDir(), server.openSession("Tester"), "Tester", 0,
                "9001", "Tess Tester", "Tess");
        GameHost host = Online.start();
        Online.push(FriendsScreen.instance);
        assertTrue("friends: " + Online.texts(FriendsScreen.instance),
                host.waitFor(() -> Online.texts(FriendsScreen.instance).contains("Ann"), 20000));
        host.tapAction(2);
        ShareScreen share = host.waitForScene(ShareScreen.class, 10000);
        String texts = String.join(" ", Online.texts(share)).replace('\n', ' ');
        assertTrue(texts, texts.contains("Tess Tester invites you to Everlands") && texts.contains("Join Tess in Everlands."));
        assertEquals("1001", share.target3);
        host.tapAction(1);
        assertTrue("message: " + Online.message(share), host.waitFor(
                () -> Localized.localize("Connection Failed").equals(Online.message(share)), 10000));
    }
}
