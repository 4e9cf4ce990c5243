/*
 * Drives the game from its main menu and checks its outward links. The help action must show a
 * dialog whose WebView loads the bundled help page. ChoiceScreen's action 2 and its variant 258
 * must each start a VIEW intent, and the WorldSelectScreen carousel must open the page of the item
 * it moves to. openedUrl taps an action and takes the next started activity from the activity's
 * shadow, while webView and find search a dialog's views for a WebView.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Help shows the help page in a web dialog; About and the carousel open their links. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutCarouselTest {

    @Test
    public void helpPageAndLinksOpen() {
        GameHost host = GameHost.start();
        host.waitForScene(MainMenu.class, 60000);

        host.tapAction(3);
        // The dialog counts only once it is showing and holds a WebView, so the URL read below
        // comes from that view.
        assertTrue("help dialog", host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && webView(ShadowDialog.getLatestDialog()) != null, 5000));
        assertEquals("file:///android_asset/help/index.html",
                shadowOf(webView(ShadowDialog.getLatestDialog())).getLastLoadedUrl());

        host.tapAction(4);
        host.waitForScene(ChoiceScreen.class, 10000);
        assertEquals("https://example.com/everlands", openedUrl(host, 2));
        // 2 | 1 << 8 is 2 | 256 = 258, which is action 2 with 1 in the bits above the low byte,
        // and it is expected to open a different page than plain 2.
        assertEquals("https://example.com/everlands/privacy", openedUrl(host, 2 | 1 << 8));
        host.key(KeyEvent.KEYCODE_BACK);
        host.waitForScene(MainMenu.class, 10000);

        host.tapAction(5);
        host.waitForScene(WorldSelectScreen.class, 10000);
        // The right key moves the carousel, and the idle lets the move finish before its link is
        // opened.
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.idle(1000);
        assertEquals("https://example.com/games/3", openedUrl(host, 2));
    }

    /** Taps the widget and returns the URL of the VIEW intent it started. */
    private static String openedUrl(GameHost host, int actionId) {
        host.tapAction(actionId);
        // A one-element array, because the lambda can only assign into an effectively final
        // holder.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous one.
        assertTrue("no activity started", host.waitFor(
                () -> (intent[0] = shadowOf(host.activity).getNextStartedActivity()) != null, 5000));
        assertEquals(Intent.ACTION_VIEW, intent[0].getAction());
        return intent[0].getDataString();
    }

    private static WebView webView(Dialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // For a view that is not a ViewGroup, the instanceof test in the condition skips the loop.
        // The search is depth first and returns the first WebView in child order, or null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
