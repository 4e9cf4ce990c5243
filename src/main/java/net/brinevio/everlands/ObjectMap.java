/*
 * Maps keys to values by open addressing in two parallel arrays, in which a null key marks an
 * empty slot. put lets the base class grow and rehash first, then findSlot returns either the
 * key's slot or an encoded empty slot; probing starts at the hash slot and steps by half the
 * capacity until it reaches a match or an empty slot.
 */
package net.brinevio.everlands;

import mojo.Platform;

/**
 * Map of objects.
 */
public final class ObjectMap extends HashTableBase {
    
    private Object[] keys;
    private Object[] values;
    
    public ObjectMap() {
        this(16);
    }
    
    public ObjectMap(int capacity) {
        super(capacity);
        // Array length equals capacity here and after each rehash, which hashSlot relies on.
        keys = new Object[this.capacity];
        values = new Object[this.capacity];
    }
    
    /**
     * Capacity is kept; only the entries and size are reset.
     */
    public final void clear() {
        for (int i = 0; i < capacity; i++) {
            keys[i] = null;
            values[i] = null;
        }
        size = 0;
    }
    
    public final boolean isEmpty() {
        return (size == 0);
    }
    
    @Override
    protected final void rehash(int oldCapacity, int newCapacity) {
        Object[] keys2 = keys;
        Object[] values2 = values;
        // The base class has already stored the new capacity and half capacity, so nextSlot probes
        // the new arrays.
        keys = new Object[newCapacity];
        values = new Object[newCapacity];
        for (int i = 0; i < oldCapacity; i++) {
            if (keys2[i] != null) {
                final Object key = keys2[i];
                final Object value = values2[i];
                int index = hashSlot(key);
                while (keys[index] != null) {
                    index = nextSlot(index);
                }
                keys[index] = key;
                values[index] = value;
            }
        }
    }
    
    public final Object get(Object key) {
        final int index = findSlot(key);
        return (index >= 0) ? values[index] : null;
    }
    
    public final Object put(Object key, Object value) {
        // Growing before the lookup keeps the slot found below valid for the arrays being written.
        ensureCapacity(size + 1);
        Object result = null;
        int index = findSlot(key);
        if (index >= 0) {
            result = values[index];
            values[index] = value;
        } else {
            size++;
            // Decodes the empty slot: slot 5 was returned as -6.
            index = -index - 1;
            keys[index] = key;
            values[index] = value;
        }
        return result;
    }
    
    private int hashSlot(Object key) {
        final int hash = Platform.hashOf(key) & 0x7FFFFFFF;
        return hash % keys.length;
    }
    
    private int findSlot(Object key) {
        int i = hashSlot(key);
        // Probing ends because the 30% threshold leaves empty slots.
        while (keys[i] != null) {
            if (Platform.equalsSafe(keys[i], key)) {
                return i;
            }
            i = nextSlot(i);
        }
        return (-i - 1);
    }
    
    private int nextSlot(int slot) {
        // Probes step by half the capacity, rounded down; with the odd capacity 2n+1 the step n is
        // always coprime to it, so every slot is reachable.
        return (halfCapacity + slot) % capacity;
    }
    
    public final Object[] compactKeys() {
        // Keys come out in slot order, not insertion order.
        final Object[] result = new Object[size];
        int j = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null) {
                result[j] = keys[i];
                j++;
            }
        }
        return result;
    }
}
