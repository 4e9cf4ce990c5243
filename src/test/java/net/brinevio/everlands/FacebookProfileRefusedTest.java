package net.brinevio.everlands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mojo.Localized;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Logged in to the score server but not linked to Facebook, the Facebook menu asks for the publish
 * permission and then the profile (/me); Graph knows no account for the token that sign-in gave,
 * answers with its error, and the menu says the connection failed.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookProfileRefusedTest {

    @Test
    public void refusedProfileShowsConnectionFailed() throws Exception {
        ScoreServer server = ScoreServer.start();
        // A stored score-server session logs the player in with no Facebook link.
        ScoreServer.writeSession(RuntimeEnvironment.getApplication().getFilesDir(), server.openSession("Tester"), "Tester", 0);
        GameHost host = Online.start();
        host.tapAction(7);
        MainMenuScreen2 menu = host.waitForScene(MainMenuScreen2.class, 10000);
        // The permission request and the profile call both run before the message appears.
        assertTrue("message: " + Online.message(menu), host.waitFor(
                () -> Localized.localize("Connection Failed").equals(Online.message(menu)), 20000));
        // The failure is the refused profile, not the score-server session.
        assertTrue(FacebookSession2.instance.isLoggedIn());
        // The publish permission is not held once the profile is refused.
        assertFalse(FacebookSession2.instance.hasPublishPermission());
    }
}
