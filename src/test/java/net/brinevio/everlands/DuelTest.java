package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Duel: from the duel map, two players take turns on one device, each with its own hand; both
 * always place their first unit left on the first empty cell, which fills the board half and
 * half: a tie. The result leads back to the duel map.
 */
@RunWith(RobolectricTestRunner.class)
public class DuelTest {

    @Test
    public void twoPlayersTakeTurnsToATie() throws Exception {
        GameHost host = Play.startMenu();
        host.tapAction(4);
        BackupManager map = host.waitForScene(BackupManager.class, 10000);
        // Selects the first map tile, and waits for selectedIndex to show the selection before
        // pressing go.
        host.tap(map.tileX[0], map.tileY[0]);
        assertTrue(host.waitFor(() -> map.selectedIndex == 0, 3000));
        host.tap(1560, 40);                                        // go
        host.waitForScene(MapScreen.class, 10000);
        assertEquals(3, ((LevelData) Play.get(MapScreen.instance, "level")).variant);
        Play.dismiss(host);
        Play.placeFirst(host);                                     // player 1
        BoardSolver board = Play.board();
        // Turn index 1 marks the second player's move.
        assertTrue("second player's turn", host.waitFor(() -> Play.myTurn() && board.turn == 1, 20000));
        // The bar must show pool 1, the second player's hand, rather than the first player's.
        assertSame("second hand on the bar", ((TilePool[]) Play.get(board, "pools"))[1], Play.get(MapScreen.instance, "nodeGraph"));
        Play.tapSlot(host, 0);                                     // player 2, by hand
        Play.tapCell(host, 1);
        assertTrue(host.waitFor(() -> board.cells[1].scene != null, 3000));
        // Owner 1: the unit placed by hand belongs to the second player.
        assertEquals(1, board.cells[1].owner);
        Play.confirm(host);
        Play.playOut(host, false);
        MapScreen game = MapScreen.instance;
        assertEquals(1, Play.get(game, "outcome"));
        // A tie means the units on the board are twice those counted for one side.
        assertEquals("tie", game.unitsOnBoard, 2 * game.unitsCounted);
        Play.closeResult(host, 1560, 40);
        // The result must lead back to the same map object that started the duel.
        assertSame(map, host.waitForScene(BackupManager.class, 10000));
    }
}
