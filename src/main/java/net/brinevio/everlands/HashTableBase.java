/*
 * Holds sizing state for open-addressing tables with odd capacity; a subclass calls ensureCapacity
 * before inserting, and once size would pass the 30% threshold, capacity grows to 2n+1 until the
 * threshold covers the size, then rehash moves the entries.
 */
package net.brinevio.everlands;

public abstract class HashTableBase {
    
    protected int size;
    protected int capacity;
    protected int halfCapacity;
    private int threshold;
    
    public HashTableBase(int capacity) {
        // Requested capacity 16 becomes 4, is raised to 31 and stays odd, giving threshold 9 and
        // half capacity 15.
        int c = capacity * 30 / 100;
        c = Math.max(c, 31);
        c += (c + 1) % 2; // make capacity odd
        this.capacity = c;
        threshold = this.capacity * 30 / 100;
        halfCapacity = this.capacity / 2;
    }
    
    protected abstract void rehash(int oldCapacity, int newCapacity);
    
    protected final void ensureCapacity(int size) {
        if (size > threshold) {
            int capacity = this.capacity;
            int threshold;
            
            // Grow to 2n+1 until the threshold covers the requested size
            for (threshold = this.threshold; threshold < size; threshold = capacity * 30 / 100) {
                capacity = capacity * 2 + 1;
            }
            // All fields change before rehash so the subclass probes with the new sizes; a size of
            // 10 against threshold 9 grows 31 to 63 with threshold 18.
            int oldCapacity = this.capacity;
            this.capacity = capacity;
            this.threshold = threshold;
            this.halfCapacity = capacity / 2;
            rehash(oldCapacity, capacity);
        }
    }
}
