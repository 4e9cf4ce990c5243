package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Story: on the world map only the first level opens; it is played against the computer (a unit
 * placed by hand, the rest with the hint) and won, and the map then keeps its score, the total
 * points and the next level, in the save slots too.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {

    @Test
    public void winsTheFirstLevelAndKeepsItsScore() throws Exception {
        GameHost host = Play.startMenu();
        host.tapAction(2);
        HighScores map = host.waitForScene(HighScores.class, 10000);
        // Tile 1 is locked, so this tap must leave nothing selected.
        host.tap(map.tileX[1], map.tileY[1]);                     // locked
        host.idle(300);
        assertEquals(-1, map.selectedIndex);
        host.tap(map.tileX[0], map.tileY[0]);                     // banner: name and first line
        assertTrue(host.waitFor(() -> map.textIndex == 1, 3000));
        assertEquals("First Steps", map.selectedLevel.name);
        host.tap(1560, 40);                                        // go
        host.waitForScene(MapScreen.class, 10000);
        Play.dismiss(host);
        // This is the first unit of the node graph's pool, compared by identity below.
        Scene first = ((TilePool) Play.get(MapScreen.instance, "nodeGraph")).scenes[0];
        Play.tapSlot(host, 0);
        Play.tapCell(host, 5);
        assertTrue(host.waitFor(() -> Play.board().cells[5].scene == first, 3000));
        Play.confirm(host);
        // This counts the one unit placed by hand plus those placed while playing out with the
        // hint.
        int placed = 1 + Play.playOut(host, true);
        MapScreen game = MapScreen.instance;
        assertEquals("won", 1, Play.get(game, "outcome"));
        assertTrue("units won over", game.unitsCounted > placed);
        // This is the share won over in whole percent, e.g. 12 of 16 units gives 75.
        int pct = game.unitsCounted * 100 / game.unitsOnBoard;
        Play.closeResult(host, 1560, 40);                          // "Victory"
        assertSame(map, host.waitForScene(HighScores.class, 10000));
        assertEquals(1, map.unlockedCount);
        ByteBuffer slot1 = slot("1"), slot3 = slot("3");
        assertEquals(1, slot1.get(12));                            // unlocked count
        assertEquals(pct, slot1.getShort(15));                     // best % of level 1
        // Points are ten per percent: 75 gives 750, stored as an int at offset 12.
        assertEquals(pct * 10, slot3.getInt(12));                  // total points for the leaderboard
        host.tap(map.tileX[1], map.tileY[1]);                      // now open
        assertTrue(host.waitFor(() -> map.selectedIndex == 1, 3000));
    }

    /**
     * The file is read raw, with no magic or CRC check, unlike Saves.read.
     */
    private static ByteBuffer slot(String name) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()));
    }
}
