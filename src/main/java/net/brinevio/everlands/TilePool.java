package net.brinevio.everlands;

import mojo.DataReader;
import mojo.ResourceList;

/**
 * A hand of units: each slot is a unit type and how many of it are left to place.
 */
public final class TilePool extends ResourceList {
    public Scene[] scenes;
    public int[] counts;

    // s16 n; n x { obj Scene; u8 count }
    @Override
    public final void load(DataReader reader) {
        int n = reader.readShort();
        this.scenes = new Scene[n];
        this.counts = new int[n];
        for (int i = 0; i < n; ++i) {
            this.scenes[i] = (Scene)reader.readObject();
            // Each count is an unsigned byte, 0..255 per slot.
            this.counts[i] = reader.readUnsignedByte();
        }
    }

    /**
     * Returns the slot of {@code scene}, or -1 when the hand does not hold it.
     */
    public final int indexOf(Scene scene) {
        for (int i = 0; i < this.scenes.length; ++i) {
            // Matched by identity: only the same loaded Scene object counts, not an equal one.
            if (this.scenes[i] == scene) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns how many of {@code scene} are left, 0 when the hand does not hold it.
     */
    public final int countOf(Scene scene) {
        int index = this.indexOf(scene);
        return index == -1 ? 0 : this.counts[index];
    }

    /**
     * Shares the unit types but copies the counts, so the source hand stays full for the next game.
     */
    public final void copyFrom(TilePool other) {
        this.scenes = other.scenes;
        // Placing units here never changes other's counts, but the scenes array itself is shared
        // with other.
        this.counts = other.counts.clone();
    }
}
