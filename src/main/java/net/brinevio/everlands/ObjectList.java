/*
 * Growable array of objects that appends at the end and reads by index; get flushes the shared
 * pools before each read.
 */
package net.brinevio.everlands;

import mojo.Platform;
import mojo.Pools;

/**
 * Collection of objects.
 */
public final class ObjectList {
    
    private Object[] elements;
    private int size;
    
    public ObjectList() {
        this(16);
    }
    
    public ObjectList(int capacity) {
        // A capacity of 0 still works, since the first add grows the array to 4.
        elements = new Object[capacity];
    }
    
    public final int getSize() {
        return size;
    }
    
    public final Object get(int index) {
        Pools.flush();
        // Only the array length bounds the index, so an index at or above size but inside the
        // array returns null.
        return elements[index];
    }
    
    public final void add(Object element) {
        final int requestSize = size + 1;
        // Grows one element early, when the array would become full: size 15 in 16 slots grows to
        // 34.
        if (requestSize >= elements.length) {
            int newLength = Math.max(requestSize, size * 2 + 4);
            Object[] elements2 = new Object[newLength];
            Platform.copyArray(elements, 0, elements2, 0, size);
            elements = elements2;
        }
        elements[size++] = element;
    }
}
