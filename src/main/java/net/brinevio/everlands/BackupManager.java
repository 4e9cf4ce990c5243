package net.brinevio.everlands;

import mojo.DataReader;

/**
 * The duel map: a world map of two-player levels (variant 3), all open from the start. A tile's
 * "go" plays its level in MapScreen, which returns here afterwards. Not mojo.BackupManager.
 */
public final class BackupManager extends GameScreen {
    public static BackupManager instance;

    public BackupManager() {
        // The most recently constructed map becomes instance, replacing any earlier one.
        instance = this;
    }

    // sarr backgroundTextureIds; s16 n; n x { s16 x; s16 y; s16 LevelData index } (x, y: tile centre in map pixels)
    @Override
    public final void load(DataReader ar) {
        this.readBackgroundIds(ar);
        int numLevels = ar.readShort();
        this.tileX = new short[numLevels];
        this.tileY = new short[numLevels];
        this.levelIds = new short[numLevels];
        for (int lvl = 0; lvl < numLevels; ++lvl) {
            this.tileX[lvl] = (short)ar.readShort();
            this.tileY[lvl] = (short)ar.readShort();
            this.levelIds[lvl] = (short)ar.readShort();
        }
        // Every level is open from the start, so the unlocked count is the whole list.
        this.unlockedCount = numLevels;
    }
}
