/*
 * Checks that EventSource, after listeners have been removed and new ones added, calls notify
 * exactly once on each listener still registered and never on a removed one.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventSourceTest {

    /**
     * Listener stub that counts the notify calls it gets and ignores the type, source and data.
     */
    static final class Counter extends BackupManager {
        int calls;

        @Override
        public void notify (int type, Object src, Object data) {
            ++ calls;
        }
    }

    @Test
    public void listenersAddedAfterRemovalsFillTheHolesAndEachIsNotifiedOnce() {
        EventSource source = new EventSource();
        Counter[] listeners = new Counter[12];
        for(int i = 0; i < listeners.length; i++) listeners[i] = new Counter();
        for(int i = 0; i < 8; i++) source.addListener(listeners[i]);
        // Removing indexes 1, 4 and 6 leaves three gaps among the eight registered listeners. The
        // four added next are one more than the gaps.
        source.removeListener(listeners[1]);
        source.removeListener(listeners[4]);
        source.removeListener(listeners[6]);
        for(int i = 8; i < 12; i++) source.addListener(listeners[i]);

        // Nine listeners should be reached: 0, 2, 3, 5 and 7 from the first batch, plus 8 to 11.
        source.notifyListeners(1, null);

        for(int i = 0; i < listeners.length; i++) {
            boolean removed = i == 1 || i == 4 || i == 6;
            assertEquals("listener " + i, removed ? 0 : 1, listeners[i].calls);
        }
    }
}
