/*
 * Builds tiny levels by hand and drives BoardSolver directly, with no game running. Each solver
 * call swaps in a fresh Resources2 holding the units. Reflection reaches DataReader's non-public
 * constructor and BoardSolver's private quiet flag. Each test places a unit or asks for a move,
 * then reads cells or evaluateResult.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import mojo.DataReader;
import mojo.ResourceList;

import org.junit.Test;

/** BoardSolver's rules on small boards built here (no game runs, so the solver is kept quiet). */
public class BoardRulesTest {

    private static Scene unit(int hp, int attack, int arrows, boolean removable) {
        Scene s = new Scene();
        s.maxHealth = hp;
        s.attack = attack;
        s.arrowMask = arrows;
        s.removable = removable;
        return s;
    }

    private static TilePool hand(Scene[] units, int... counts) {
        TilePool p = new TilePool();
        p.scenes = units;
        p.counts = counts;
        return p;
    }

    /** A solver on a board of the given width; a cell is 0 empty, -1 off, else ((unit + 1) << 1) | owner. */
    private static BoardSolver solver(int width, int[] cells, Scene[] units, int[] counts1, int first, int threshold,
            short... bosses) throws Exception {
        // Every solver built here replaces the shared Resources2.instance, so the units of the
        // last call are the ones in effect.
        Resources2.instance = new Resources2();
        Resources2.instance.scenes = units;
        LevelData level = new LevelData();
        level.boardWidth = (short) width;
        // The height is the cell count over the width, e.g. 6 cells at width 2 give 3 rows.
        level.boardHeight = (short) (cells.length / width);
        level.tileData = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) {
            // Casting -1 to a byte keeps it as -1, the off-board marker. A value like (2 << 1) | 1
            // = 5 means unit index 1 owned by player 1.
            level.tileData[i] = (byte) cells[i];
        }
        // Player 0's hand holds none of any unit, and player 1's hand gets counts1.
        level.primaryTiles = hand(units, new int[units.length]);
        level.secondaryTiles = hand(units, counts1);
        level.firstPlayer = (short) first;
        level.winThreshold = (short) threshold;
        level.bossIds = bosses;
        byte[] rules = new byte[37];                  // StrategySet: threshold 0, 3 x (base, per health ... = 0)
        Constructor<DataReader> reader = DataReader.class.getDeclaredConstructor(byte[].class, int.class, int.class);
        reader.setAccessible(true);
        level.primaryRules = level.secondaryRules = new StrategySet();
        // Both players share one StrategySet, loaded from the all-zero rule bytes.
        level.secondaryRules.load(reader.newInstance(rules, 0, rules.length));
        BoardSolver b = new BoardSolver();
        Field quiet = BoardSolver.class.getDeclaredField("quiet");
        quiet.setAccessible(true);
        quiet.set(b, true);
        b.setLevel(level);
        return b;
    }

    @Test
    public void aKillingAttackFlipsTheUnitAtFullHealthOrRemovesIt() throws Exception {
        Scene spear = unit(2, 2, 1 | 8, false), foe = unit(2, 1, 0, false), scout = unit(1, 1, 0, true);
        // One column: foe and scout of player 1 around an empty cell; the spear strikes north and south.
        BoardSolver b = solver(1, new int[] {(2 << 1) | 1, 0, (3 << 1) | 1}, new Scene[] {spear, foe, scout}, new int[3], 0, 50);
        b.beginTurn();
        b.setCell(b.cells[1], spear, 0);
        b.placeTile(b.cells[1], true);
        // Queued effects are resolved until processQueue reports nothing left.
        while (b.processQueue()) {
            b.resolveQueued();
        }
        // The foe has health 2 and takes attack 2, so it changes to player 0 at its full 2. The
        // removable scout has health 1 and is cleared instead.
        assertSame(foe, b.cells[0].scene);
        assertEquals(0, b.cells[0].owner);
        assertEquals(2, b.cells[0].health);
        assertNull(b.cells[2].scene);
    }

    @Test
    public void theGameEndsOnAFullBoardByShareAndBoss() throws Exception {
        Scene guard = unit(3, 1, 0, false), boss = unit(3, 1, 0, false);
        Scene[] units = {guard, boss};
        int[] none = new int[2];
        // {2, 0} is a guard of player 0 beside an empty cell, so the game is still running (0).
        // {2, 3} fills the board with one unit each: 50% wins at threshold 50 but loses at 51.
        assertEquals("running", 0, solver(2, new int[] {2, 0}, units, none, 0, 50).evaluateResult());
        assertEquals("half wins", 1, solver(2, new int[] {2, 3}, units, none, 0, 50).evaluateResult());
        assertEquals("below threshold", 2, solver(2, new int[] {2, 3}, units, none, 0, 51).evaluateResult());
        Field list = ResourceList.class.getDeclaredField("timelines");
        list.setAccessible(true);
        // Pointing the static timelines at the boss lets boss id 0 refer to it.
        list.set(null, new ResourceList[] {boss});
        // {2, 5} leaves the boss with player 1, giving 2. {4, 3} has the boss owned by player 0
        // and the guard by player 1, giving 1.
        assertEquals("boss left", 2, solver(2, new int[] {2, 5}, units, none, 0, 50, (short) 0).evaluateResult());
        assertEquals("boss won over", 1, solver(2, new int[] {4, 3}, units, none, 0, 50, (short) 0).evaluateResult());
    }

    @Test
    public void theComputerPlacesAUnitItHasOnAnEmptyCell() throws Exception {
        Scene spent = unit(3, 3, 63, false), left = unit(2, 1, 63, false);
        for (int n = 1; n <= 3; n++) {
            // 2 x 3 with an off-board cell and a unit of player 0; player 1 (first) has no "spent" left.
            BoardSolver b = solver(2, new int[] {-1, 0, 0, 2, 0, 0}, new Scene[] {spent, left}, new int[] {0, 3}, 1, 50);
            b.beginTurn();
            GameStateCopy move = b.findBestMove(n);
            assertEquals(1, move.owner);
            assertSame(left, move.scene);
            assertTrue("empty cell " + move.index, b.cells[move.index].index != -1 && b.cells[move.index].scene == null);
            int empty = 0;
            for (GameStateCopy c : b.cells) {
                empty += c.index != -1 && c.scene == null ? 1 : 0;
            }
            // Six cells minus one off and one occupied leave 4 empty. This holds only if
            // findBestMove undoes every trial placement, for each depth from 1 to 3.
            assertEquals("board restored", 4, empty);
        }
        // A first-player value above 1 counts by its low bit.
        BoardSolver b = solver(2, new int[] {-1, 0, 0, 2, 0, 0}, new Scene[] {spent, left}, new int[] {0, 3}, 3, 50);
        b.beginTurn();
        assertEquals(1, b.findBestMove(1).owner);
    }
}
