package net.brinevio.everlands;

import mojo.DataReader;

/**
 * Weights of the computer's board score: a base per unit, per point of health and attack, per
 * arrow onto an empty or any board cell, and a bonus for unit types 19 and 20.
 */
public final class ScoreWeights {
    public int base;
    public int perHealth;
    public int perAttack;
    public int emptyBonus;
    public int neighborBonus;
    public int specialBonus;

    // 6 x s16: base, perHealth, perAttack, emptyBonus, neighborBonus, specialBonus
    public ScoreWeights(DataReader reader) {
        // Read in this fixed order as signed shorts, so any weight may be negative.
        this.base = reader.readShort();
        this.perHealth = reader.readShort();
        this.perAttack = reader.readShort();
        this.emptyBonus = reader.readShort();
        this.neighborBonus = reader.readShort();
        this.specialBonus = reader.readShort();
    }
}
