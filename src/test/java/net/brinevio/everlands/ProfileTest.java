/*
 * Starts the game logged in as Tester, goes through Options to Profile and waits for the name to
 * show. It then submits the username dialog twice, first unchanged and then with a new name. The
 * server's rename log must end up holding only the new name, so an OK on an unchanged name sends
 * no request.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile: the username typed in the text dialog goes to the server; an unchanged name sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void renameIsSentOnlyWhenTheNameChanges() throws Exception {
        ScoreServer server = ScoreServer.start();
        ScoreServer.writeSession(RuntimeEnvironment.getApplication().getFilesDir(), server.openSession("Tester"), "Tester", 0);
        GameHost host = Online.start();
        host.tapAction(1);
        host.waitForScene(OptionsScreen.class, 10000);
        host.tapAction(2);
        host.waitForScene(ProfileScreen.class, 10000);
        assertTrue("name shown", host.waitFor(() -> Online.texts(ProfileScreen.INSTANCE).contains("Tester"), 20000));

        enterName(host, null);
        enterName(host, "Voyager");
        assertTrue("renames: " + server.renames(), host.waitFor(() -> !server.renames().isEmpty(), 20000));
        // The extra second lets any later rename arrive, so the exact list check below also
        // catches a second send.
        host.idle(1000);
        assertEquals(List.of("Voyager"), server.renames());
    }

    /** Taps the username row, types the name (null keeps the one shown) and presses OK. */
    private static void enterName(GameHost host, String name) {
        // The dialog shown before the tap is kept, so the wait can tell when a new one has opened.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        host.tapAction(0);
        assertTrue("text dialog", host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // The dialog must open prefilled with the current name, which is still Tester on the
        // second call, since that call comes before the rename is made.
        assertEquals("Tester", input.getText().toString());
        if (name != null) {
            input.setText(name);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The half-second idle lets the game handle the OK before the next dialog or check.
        host.idle(500);
    }
}
