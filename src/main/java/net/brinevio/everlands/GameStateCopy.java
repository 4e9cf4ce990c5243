package net.brinevio.everlands;

import mojo.Localized;

/**
 * Field-by-field snapshot of one game state; copyFrom shares the scene reference instead of
 * copying it.
 */
public final class GameStateCopy extends Localized {
    Scene scene;
    int state;
    int color;
    int strength;
    int x;
    int y;
    int moves;
    int power;
    int priority;
    boolean locked;
    int timer;
    int phase;
    int score;
    int level;
    int pending;
    int selected;
    int queued;

    public final void copyFrom(GameStateCopy other) {
        this.scene = other.scene;
        this.state = other.state;
        this.color = other.color;
        this.strength = other.strength;
        this.x = other.x;
        this.y = other.y;
        this.moves = other.moves;
        this.power = other.power;
        this.priority = other.priority;
        this.locked = other.locked;
        this.timer = other.timer;
        this.phase = other.phase;
        this.score = other.score;
        this.level = other.level;
        this.pending = other.pending;
        this.selected = other.selected;
        this.queued = other.queued;
    }
}
