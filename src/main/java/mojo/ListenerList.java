/*
 * A growable array of BackupManager listeners, reused through a static free list linked by
 * nextFree. Removals leave null holes: size counts used slots, count counts live listeners, and
 * compact closes the holes. While dispatch runs, iterating blocks compaction in add and release in
 * remove and recycle, so slot indices stay valid for the loop.
 */
package mojo;

final class ListenerList  {
    private int size;
    private int count;
    private boolean iterating;
    private BackupManager[] items;
    private ListenerList nextFree;

    private static ListenerList pool;

    private ListenerList() {
        items = new BackupManager[8];
    }

    static ListenerList add (ListenerList list, BackupManager listener) {
        if(list == null) {
            list = pool;
            if(list != null) {
                pool = list.nextFree;
                list.nextFree = null;
            }
            else {
                list = new ListenerList();
            }
        }

        if(list.items.length == list.size) {
            // Compacts only when holes exist and no dispatch is running. Otherwise the array
            // doubles, so 8 slots holding 8 live listeners become 16.
            if(list.iterating || list.count == list.size) {
                int length = list.items.length;
                BackupManager[] next = new BackupManager[length << 1];
                Platform.copyArray(list.items, 0, next, 0, length);
                list.items = next;
            }
            else {
                list.compact();
            }
        }
        ++ list.count;
        list.items[list.size ++] = listener;
        return list;
    }

    static ListenerList remove (ListenerList list, BackupManager listener) {
        if(list != null) {
            BackupManager[] items = list.items;
            for(int i = 0, n = list.size; i < n; ++ i) {
                // Only the first matching slot is cleared, so a listener added twice is still
                // registered once.
                if(items[i] == listener) {
                    items[i] = null;
                    -- list.count;
                    break;
                }
            }
            // An emptied list goes back to the pool and the caller receives null in its place.
            if(list.count <= 0 && !list.iterating) {
                list.release();
                list = null;
            }
        }
        return list;
    }

    static ListenerList recycle (ListenerList list) {
        if(list == null) return null;
        BackupManager[] items = list.items;
        for(int i = 0, n = list.size; i < n; ++ i) {
            items[i] = null;
        }
        list.count = list.size = 0;
        if(list.iterating) return list;
        list.release();
        return null;
    }

    final void dispatch (int type, Object src, Object data) {
        iterating = true;
        // n is taken first, so listeners added during dispatch wait for the next call. Removed
        // ones are already null and get skipped.
        for(int i = 0, n = size; i < n; ++ i) {
            BackupManager l = items[i];
            if(l != null) {
                l.notify(type, src, data);
            }
        }
        if(count != size) {
            compact();
        }
        iterating = false;
    }

    private void compact () {
        BackupManager[] items = this.items;
        int size = this.size;
        int i = 0;
        int j = 0;
        for(;i < size; i++) {
            BackupManager item = items[i];
            if(item == null) {
                continue;
            }
            items[j++] = item;
        }
        // Compaction keeps the order of the remaining listeners and clears the trailing slots.
        this.size = count = j;
        while(j < size) items[j++] = null;
    }

    private void release () {
        nextFree = pool;
        pool = this;
    }
}
