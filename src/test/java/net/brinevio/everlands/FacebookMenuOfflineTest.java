package net.brinevio.everlands;

import static org.junit.Assert.assertTrue;

import mojo.Localized;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With no network state to read, the Facebook menu (MainMenu's image-5 button) says the connection failed. */
@RunWith(RobolectricTestRunner.class)
public class FacebookMenuOfflineTest {

    @Test
    public void offlineShowsConnectionFailed() {
        GameHost host = GameHost.start();
        host.waitForScene(MainMenu.class, 60000);
        // Action 7 opens the Facebook menu. Started with no permissions, the game has no network
        // state to read.
        host.tapAction(7);
        MainMenuScreen2 menu = host.waitForScene(MainMenuScreen2.class, 10000);
        assertTrue("message: " + Online.message(menu), host.waitFor(
                () -> Localized.localize("Connection Failed").equals(Online.message(menu)), 10000));
    }
}
