package net.brinevio.everlands;

/**
 * Base of the screen effects: start and stop hooks, a per-frame step and a draw.
 */
public abstract class Component {
    public abstract void start();

    public abstract void stop();

    /**
     * Empty by default, so effects without per-frame work need not override it.
     */
    public void step() {
    }

    public void draw() {
    }
}
