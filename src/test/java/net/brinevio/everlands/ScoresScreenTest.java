/*
 * Runs the game against a local score server that holds a rival's 900 and a saved Tester session
 * with 470 pending, then waits for the scoreboard to list both in rank order.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Scores screen submits the pending score to the stand-in and lists it, ranked. */
@RunWith(RobolectricTestRunner.class)
public class ScoresScreenTest {

    @Test
    public void showsSubmittedScore() throws Exception {
        ScoreServer server = ScoreServer.start();
        server.addScore(server.openSession("Rival"), 0, 900, System.currentTimeMillis() - 60000);
        ScoreServer.writeSession(RuntimeEnvironment.getApplication().getFilesDir(), server.openSession("Tester"), "Tester", 470);
        GameHost host = Online.start();
        Online.push(ScoreboardScreen.instance);
        // Rival's score is one minute old, inside even the one-day period, so it ranks in any
        // scope; 900 above 470 puts Tester second.
        assertTrue("rows: " + Online.texts(ScoreboardScreen.instance), host.waitFor(
                () -> String.join(",", Online.texts(ScoreboardScreen.instance)).contains("1,Rival,900,2,Tester,470"), 20000));
    }
}
