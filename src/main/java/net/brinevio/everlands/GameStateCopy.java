/*
 * Carries position, ownership, health, attack and flag values as a plain mutable record that
 * copyFrom overwrites from another instance.
 */
package net.brinevio.everlands;

import mojo.Localized;

/**
 * One board cell and the unit on it; copyFrom copies every field but shares the scene reference.
 */
public final class GameStateCopy extends Localized {
    Scene scene;
    int index;
    int owner;
    int healthBonus;
    int x;
    int y;
    int lastTurn;
    int health;
    int attackBonus;
    boolean instant;
    int flags;
    int lastTouch;
    int pendingDamage;
    int uses;
    int combatFlags;
    int lastFlags;
    int prevFlags;

    /**
     * There are no checks and no field depends on another, so the order is free and copying a
     * record onto itself changes nothing; a null other throws NullPointerException.
     */
    public final void copyFrom(GameStateCopy other) {
        this.scene = other.scene;
        this.index = other.index;
        this.owner = other.owner;
        this.healthBonus = other.healthBonus;
        this.x = other.x;
        this.y = other.y;
        this.lastTurn = other.lastTurn;
        this.health = other.health;
        this.attackBonus = other.attackBonus;
        this.instant = other.instant;
        this.flags = other.flags;
        this.lastTouch = other.lastTouch;
        this.pendingDamage = other.pendingDamage;
        this.uses = other.uses;
        this.combatFlags = other.combatFlags;
        this.lastFlags = other.lastFlags;
        this.prevFlags = other.prevFlags;
    }
}
