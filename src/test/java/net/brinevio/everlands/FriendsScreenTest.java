package net.brinevio.everlands;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Friends screen lists the friends the stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class FriendsScreenTest {

    @Test
    public void showsFriends() throws Exception {
        ScoreServer server = ScoreServer.start();
        server.addScore(server.addFriend("1001", "Ann"), 0, 420, System.currentTimeMillis() - 3600000);
        server.addFriend("1002", "Bob");
        ScoreServer.writeSession(RuntimeEnvironment.getApplication().getFilesDir(), server.openSession("Tester"), "Tester", 0);
        GameHost host = Online.start();
        Online.push(FriendsScreen.instance);
        assertTrue("texts: " + Online.texts(FriendsScreen.instance), host.waitFor(() -> {
            List<String> texts = Online.texts(FriendsScreen.instance);
            return texts.contains("Ann") && texts.contains("420") && texts.contains("Bob");
        }, 20000));
    }
}
