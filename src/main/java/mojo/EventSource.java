package mojo;

/**
 * The listeners field is null whenever there are none, as ListenerList returns null once a list
 * empties.
 */
public class EventSource extends Localized {
    private ListenerList listeners;
    
    public final boolean hasListeners () {
        return listeners != null;
    }

    /**
     * The returned list must be stored back, because the list may be replaced, pooled or null.
     */
    public final void addListener (BackupManager list) {
        listeners = ListenerList.add(listeners, list);
    }
    
    public final void removeListener (BackupManager list) {
        listeners = ListenerList.remove(listeners, list);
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
