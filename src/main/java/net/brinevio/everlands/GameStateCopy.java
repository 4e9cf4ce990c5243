package net.brinevio.everlands;

import mojo.Localized;

/**
 * One board cell and the unit on it; copyFrom copies every field but shares the scene reference.
 */
public final class GameStateCopy extends Localized {
    Scene scene;
    int index;
    int owner;
    int pendingDelta;
    int x;
    int y;
    int lastTurn;
    int power;
    int bonus;
    boolean locked;
    int flags;
    int lastTouch;
    int score;
    int uses;
    int pendingPower;
    int lastFlags;
    int prevFlags;

    public final void copyFrom(GameStateCopy other) {
        this.scene = other.scene;
        this.index = other.index;
        this.owner = other.owner;
        this.pendingDelta = other.pendingDelta;
        this.x = other.x;
        this.y = other.y;
        this.lastTurn = other.lastTurn;
        this.power = other.power;
        this.bonus = other.bonus;
        this.locked = other.locked;
        this.flags = other.flags;
        this.lastTouch = other.lastTouch;
        this.score = other.score;
        this.uses = other.uses;
        this.pendingPower = other.pendingPower;
        this.lastFlags = other.lastFlags;
        this.prevFlags = other.prevFlags;
    }
}
