/*
 * Keeps rectangles tagged with target ids in one flat int array, five values per entry (id, x, y,
 * width, height), and finds which target covers a point. findAt scans from the front, so earlier
 * entries win where rectangles overlap. add appends at the back, while addTop shifts every entry
 * up one place to insert at the front.
 */
package net.brinevio.everlands;

import mojo.Platform;

public final class HitRegionList
{
    private int count;

    /**
     * Room for 16 entries of 5 ints each; count must stay at or below 16.
     */
    private int[] data = new int[16 * 5];

    public HitRegionList (int capacity)
    {
    }

    public final void clear()
    {
        count = 0;
    }

    public final void add (int targetID, int x, int y, int width, int height)
    {
        writeEntry (count, targetID, x, y, width, height);

        ++count;
    }

    /**
     * Inserts at the front, so findAt matches this entry first.
     */
    public final void addTop (int targetID, int x, int y, int width, int height)
    {
        moveRange (0, 1, count);
        writeEntry (0, targetID, x, y, width, height);

        ++count;
    }

    /**
     * Only the first entry with the id is removed, and the entries after it shift down one place;
     * an id that is not found changes nothing.
     */
    public final void remove (int targetID)
    {
        int index = -1;

        for (int i = 0, j = 0; i < count; ++i, j += 5)
        {
            if (data[j] == targetID)
            {
                index = i;
                break;
            }
        }

        if (index == -1)
        {
            return;
        }

        --count;
        // count has already been decremented, so count - index is the number of entries after the
        // removed one: removing index 1 of 4 moves entries 2 and 3 down to 1 and 2.
        moveRange (index + 1, index, count - index);
    }

    public final int findAt (int x, int y)
    {
        for (int i = 0, j = 0; i < count; ++i, j += 5)
        {
            int t = j + 1;
            int x0 = data[t++];
            int y0 = data[t++];
            int width = data[t++];
            int height = data[t];
            // Right and bottom edges are exclusive: a region at x 10 with width 5 covers x 10 to
            // 14.
            boolean isSelectable = (x >= x0) && (x < x0 + width) && (y >= y0) && (y < y0 + height);

            if (isSelectable)
            {
                return data[j];
            }
        }

        // -1 means that no region contains the point, so -1 cannot be told apart if it is used as
        // a target id.
        return -1;
    }

    private void moveRange (int start, int dest, int count)
    {
        if ( (count == 0) || (start == dest))
        {
            return;
        }

        // Start, destination and length are counted in entries and scaled by 5 to array indices.
        Platform.copyArray (data, start * 5, data, dest * 5, count * 5);
    }

    private void writeEntry (int index, int targetID, int x, int y, int width, int height)
    {
        int dest = index * 5;
        int src = dest + 1;

        data[dest] = targetID;
        data[src + 0] = x;
        data[src + 1] = y;
        data[src + 2] = width;
        data[src + 3] = height;
    }
}
