package net.brinevio.everlands;

import mojo.DataReader;
import mojo.ResourceList;
import mojo.Sprite;

/**
 * One unit type: its stats, the directions it strikes (arrowMask, one bit per hex direction) and
 * one sprite per owner.
 */
public final class Scene extends ResourceList {
    public String name;
    public int type;
    public int maxHealth;
    public int attack;
    public int arrowMask;
    public boolean removable;
    public final Sprite[] sprites = new Sprite[2];

    // utf name; u8 type; u8 maxHP; u8 attack; u8 arrowMask; u8 removable; s16 spriteP0; s16 spriteP1
    @Override
    public final void load(DataReader reader) {
        this.name = localize(reader.readUtf());
        // The stats are unsigned bytes, so each lies in 0..255.
        this.type = reader.readUnsignedByte();
        this.maxHealth = reader.readUnsignedByte();
        this.attack = reader.readUnsignedByte();
        this.arrowMask = reader.readUnsignedByte();
        this.removable = reader.readBoolean();
        // Index 0 is the sprite for owner 0 and index 1 for owner 1, in the order they are read.
        this.sprites[0] = Sprite.get(reader.readShort());
        this.sprites[1] = Sprite.get(reader.readShort());
    }
}
