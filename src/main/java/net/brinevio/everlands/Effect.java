package net.brinevio.everlands;

/**
 * Scratch modifiers of one side of an attack: extra damage, damage reduction, and the directions
 * a block covers with how many blocks it allows.
 */
public final class Effect {
    int extraDamage;
    int reduction;
    int cap;
    int mask;
}
