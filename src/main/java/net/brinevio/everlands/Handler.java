package net.brinevio.everlands;

/**
 * A pool of finished effects kept for reuse.
 */
public final class Handler {
    private final Actor[] free = new Actor[16];
    private int count;

    /**
     * Returns a recycled effect, or null when the pool is empty.
     */
    public final Actor acquire() {
        if (this.count == 0) {
            return null;
        }
        Actor actor = this.free[--this.count];
        // Nulls the slot so the pool keeps no reference to an effect that is back in use.
        this.free[this.count] = null;
        return actor;
    }

    /**
     * Keeps {@code actor} for reuse; a full pool drops it.
     */
    public final void recycle(Actor actor) {
        if (this.count < this.free.length) {
            this.free[this.count++] = actor;
        }
    }
}
