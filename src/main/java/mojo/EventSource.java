/*
 * Holds a lazily created ListenerList and forwards notifications to it with this as the source.
 * Each mutator stores the list that ListenerList returns, which becomes null once the last
 * listener is gone and may come from a shared pool.
 */
package mojo;

public class EventSource extends Localized {
    private ListenerList listeners;
    
    public final boolean hasListeners () {
        return listeners != null;
    }

    /**
     * Keeps the list that ListenerList.add returns, because the list may be replaced, pooled or
     * null.
     */
    public final void addListener (BackupManager listener) {
        listeners = ListenerList.add(listeners, listener);
    }
    
    public final void removeListener (BackupManager listener) {
        listeners = ListenerList.remove(listeners, listener);
    }
    
    public final void clearListeners() {
        listeners = ListenerList.recycle(listeners);
    }
    
    public final void notifyListeners(int type, Object data) {
        if (listeners != null) {
            listeners.dispatch(type, this, data);
        }
    }
}
