/*
 * Queues a listener notification on the platform task queue, so target.notifyListeners runs later
 * with the event and argument captured by post.
 */
package net.brinevio.everlands;

import mojo.EventSource;
import mojo.Localized;
import mojo.Platform;

public final class DeferredCall extends Localized {
    
    private EventSource target;
    private int event;
    private Object argument;
    
    public static void post(EventSource target, int event, Object argument) {
        DeferredCall dc = new DeferredCall();
        dc.target = target;
        dc.event = event;
        dc.argument = argument;
        Platform.queueTask(dc);
    }
    
    @Override
    public final void run() {
        target.notifyListeners(event, argument);
    }
}
