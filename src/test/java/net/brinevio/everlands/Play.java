package net.brinevio.everlands;

import java.lang.reflect.Field;

/**
 * What the gameplay tests share: the game started at the Start menu (Story / Tutorial / Duel), the
 * battle screen's private state, and a player's taps on it: hand-bar slots, board cells (at their
 * hex centres, through the map's offsets and scroll), the hint and the confirm buttons.
 */
final class Play {

    private Play() {
    }

    /** Starts the game, waits for the main menu and taps Start. */
    static GameHost startMenu() {
        GameHost host = GameHost.start();
        host.waitForScene(MainMenu.class, 60000);
        host.tapAction(0);
        host.waitForScene(MainMenuScreen.class, 10000);
        return host;
    }

    /** A private field of the object (MapScreen keeps its state private). */
    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int state() {
        return (Integer) get(MapScreen.instance, "state");
    }

    static BoardSolver board() {
        return (BoardSolver) get(MapScreen.instance, "actionStack");
    }

    static int viewWidth() {
        return (Integer) get(MapScreen.instance, "viewWidth");
    }

    /** True while the side to move may place a unit (no message, no animation, not the computer). */
    static boolean myTurn() {
        MapScreen m = MapScreen.instance;
        // In a single-player game only side 0 may move. Otherwise either side's turn counts.
        return state() == 1 && (Boolean) get(m, "turnReady") && (Integer) get(m, "overlayState") == 0
                && (!(Boolean) get(m, "singlePlayer") || board().turn == 0);
    }

    /** Closes the result message (if it has not closed by itself) by tapping at x, y. */
    static void closeResult(GameHost host, int x, int y) {
        host.waitFor(() -> {
            // Taps only while the result message is up. The wait ends when state leaves 13,
            // whether by the tap or by itself.
            if (state() == 13 && (Integer) get(MapScreen.instance, "overlayState") != 0) {
                host.tap(x, y);
            }
            return state() != 13;
        }, 10000);
    }

    /** Taps through the message shown (intro lines) until the first turn is up. */
    static void dismiss(GameHost host) {
        host.waitFor(() -> {
            if (myTurn()) {
                return true;
            }
            if ((Integer) get(MapScreen.instance, "overlayState") != 0) {
                host.tap(viewWidth() / 2, 300);
            }
            return false;
        }, 20000);
    }

    /** Taps the centre of the board cell with the given index. */
    static void tapCell(GameHost host, int index) {
        MapScreen m = MapScreen.instance;
        GameStateCopy cell = board().cells[index];
        // Screen point is map origin minus scroll plus cell centre. Origin x 100, scroll 30 and
        // cell x 50 give x 120.
        host.tap((Integer) get(m, "mapOriginX") - (Integer) get(m, "scrollX") + cell.x,
                (Integer) get(m, "mapOriginY") - (Integer) get(m, "scrollYPos") + cell.y);
    }

    /** Taps slot i of the hand bar (143 px slots from x 20, bar at the bottom). */
    static void tapSlot(GameHost host, int i) {
        // Slot i is centred at 20 + 143 i + 71, so slot 2 is at x 377, 60 px above the bottom.
        host.tap(20 + 143 * i + 71, (Integer) get(MapScreen.instance, "viewHeight") - 60);
    }

    /** Taps the confirm button (top right) and waits until the move is taken (no cell in focus). */
    static void confirm(GameHost host) {
        host.tap(viewWidth() - 40, 40);
        host.waitFor(() -> (Integer) get(MapScreen.instance, "focusedIndex") == -1, 3000);
    }

    /** Places the first unit left in the hand on the first empty cell, and confirms. */
    static void placeFirst(GameHost host) {
        MapScreen m = MapScreen.instance;
        if ((Boolean) get(m, "infoVisible")) {
            host.tap(viewWidth() / 2, 100);                      // closes the unit panel
        }
        BoardSolver b = board();
        int slot = 0;
        // Precondition: some slot still has units. Otherwise the index runs past counts.
        while (b.currentPool.counts[slot] == 0) {
            slot++;
        }
        int cell = 0;
        // Cells with index -1 are skipped along with cells already taken.
        while (b.cells[cell].index == -1 || b.cells[cell].scene != null) {
            cell++;
        }
        if (get(m, "selectedNode") != b.currentPool.scenes[slot]) {
            tapSlot(host, slot);                                 // a second tap would open the unit panel
        }
        tapCell(host, cell);
        confirm(host);
    }

    /** Waits for the hint button to wake, taps it (top centre) and confirms the suggested move. */
    static void hintAndConfirm(GameHost host) {
        host.waitFor(() -> MapScreen.frameCount > (Integer) get(MapScreen.instance, "warnStartTick"), 10000);
        host.tap(viewWidth() / 2, 40);
        host.waitFor(() -> (Boolean) get(MapScreen.instance, "showUndo"), 3000);
        confirm(host);
    }

    /**
     * Plays every move left (with the hint, or placeFirst) until the end count is over and the result
     * shows (state 13); returns the moves made. The host runs the game's frames fast, so the
     * result may soon close by itself.
     */
    static int playOut(GameHost host, boolean hint) {
        int moves = 0;
        // A wall-clock cap of 120 s on the whole game, apart from each waitFor's own timeout.
        long end = System.currentTimeMillis() + 120000;
        while (state() < 13) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("game not over, state " + state() + ", moves " + moves);
            }
            // When the side to move is not the player, or a message or animation is up, the loop
            // only idles.
            if (myTurn()) {
                if (hint) {
                    hintAndConfirm(host);
                } else {
                    placeFirst(host);
                }
                moves++;
            }
            host.idle(10);
        }
        // Once state reaches 13 or more, waits up to 10 s for it to leave 14.
        host.waitFor(() -> state() != 14, 10000);
        return moves;
    }
}
