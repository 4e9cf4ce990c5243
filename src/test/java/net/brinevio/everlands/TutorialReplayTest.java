/*
 * Plays the tutorial to its second level, then places a Recruit on a free cell on each player turn
 * until the game ends. It expects a loss, and checks that "Try again." reloads the same LevelData
 * with only the scout on the board and the hand counts restored.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tutorial: "Taking Over" played with Recruits only (they never strike, so nothing is won over) is
 * lost, and the loss loads the same level again on a fresh board with a full hand.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialReplayTest {

    @Test
    public void aLostTutorialLevelIsPlayedAgain() throws Exception {
        GameHost host = Play.startMenu();
        host.tapAction(3);
        host.waitForScene(MapScreen.class, 10000);
        Play.dismiss(host);
        Play.playOut(host, false);                               // "Placing Units" is won
        Play.dismiss(host);
        LevelData level = (LevelData) Play.get(MapScreen.instance, "level");
        assertEquals("Taking Over", level.name);
        // The two-minute deadline ends the loop if the game never reaches state 13.
        long end = System.currentTimeMillis() + 120000;
        while (Play.state() < 13 && System.currentTimeMillis() < end) {
            if (Play.myTurn()) {
                BoardSolver b = Play.board();
                int cell = 0;
                // Picks the first cell that is on the board (index not -1) and still empty.
                while (b.cells[cell].index == -1 || b.cells[cell].scene != null) {
                    cell++;
                }
                if (Play.get(MapScreen.instance, "selectedNode") != b.currentPool.scenes[3]) {
                    Play.tapSlot(host, 3);                       // the Recruit
                }
                Play.tapCell(host, cell);
                Play.confirm(host);
            }
            // idle(10) lets the game run the computer's turn and its state changes between checks.
            host.idle(10);
        }
        host.waitFor(() -> Play.state() != 14, 10000);
        assertEquals("lost", 2, Play.get(MapScreen.instance, "outcome"));
        Play.closeResult(host, 800, 300);                        // "Try again."
        Play.dismiss(host);
        assertSame(level, Play.get(MapScreen.instance, "level"));
        BoardSolver b = Play.board();
        assertNotNull("the scout", b.cells[1].scene);
        for (int i = 0; i < b.cells.length; i++) {
            if (i != 1) {
                assertNull("cell " + i, b.cells[i].scene);
            }
        }
        // Slot 3, the Recruit, is back at 4 even though Recruits were placed during the lost game.
        assertArrayEquals(new int[] {2, 2, 1, 4}, b.currentPool.counts);
    }
}
