/*
 * Starts the game under Robolectric and waits up to 30 s of real time for MainMenu to be in front.
 * It then checks that the latest AlertDialog exists and is showing, and that a MediaPlayerSound
 * becomes current within 5 s.
 */
package mojo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import net.brinevio.everlands.GameHost;
import net.brinevio.everlands.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashLoadsTheGameAndShowsTheMainMenuBehindTheRefusedLicence() {
        GameHost host = GameHost.start();
        host.waitForScene(MainMenu.class, 30000);

        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(licence);
        assertTrue(licence.isShowing());
        // waitFor returns false on timeout rather than throwing, so its result must be asserted.
        assertTrue("menu music plays", host.waitFor(() -> MediaPlayerSound.current != null, 5000));
    }
}
