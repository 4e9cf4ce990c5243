package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import mojo.Localized;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Friends screen, opened from the Facebook menu, shows a friend who played with the points and
 * one who never played with an invite; the player's own (linked) entry gets no row.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsScreenTest {

    @Test
    public void showsFriends() throws Exception {
        ScoreServer server = ScoreServer.start();
        // Ann has a score and shows with her points; Bob has none and shows with an invite.
        server.addScore(server.addFriend("1001", "Ann"), 0, 420, System.currentTimeMillis() - 3600000);
        server.addFriend("1002", "Bob");
        GameHost host = Online.facebookMenu(server);
        host.tapAction(3);
        FriendsScreen friends = host.waitForScene(FriendsScreen.class, 10000);
        assertTrue("texts: " + Online.texts(friends), host.waitFor(() -> {
            List<String> texts = Online.texts(friends);
            return texts.contains("Ann") && texts.contains("420") && texts.contains("Bob")
                    && texts.contains(Localized.localize("INVITE"));
        }, 20000));
        // Tester is the player's own linked entry, which gets no row.
        assertFalse(Online.texts(friends).contains("Tester"));
        // A row insets its texts by the 4 px padding that the screen gives it.
        Container row = rowOf(friends.rootGroup, "Ann");
        assertEquals(4, row.getChild(0).posX - row.posX);
    }

    /** The container whose first child is the label with this text, or null. */
    private static Container rowOf(Widget widget, String text) {
        // Depth first: the first matching container in child order wins over deeper matches in
        // later siblings.
        if (widget instanceof Container) {
            Container container = (Container) widget;
            for (int i = 0; i < container.getChildCount(); i++) {
                Widget child = container.getChild(i);
                // Only the first child is checked, so a row holding the name further in is not
                // taken.
                if (i == 0 && child instanceof TextLabel && text.equals(Online.text(TextLabel.class, child))) {
                    return container;
                }
                Container found = rowOf(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
