/*
 * Loads the ordered list of levels and steps through them, handing each one to the map screen. The
 * level array is static, and the most recently constructed list becomes instance.
 */
package net.brinevio.everlands;

import mojo.DataReader;
import mojo.ResourceList;

public final class LevelList extends ResourceList {
    static LevelList instance;
    private static LevelData[] levels;
    private int index;

    public LevelList() {
        instance = this;
    }

    @Override
    public final void load(DataReader ar) {
        int levelCount = ar.readShort();
        // Only the last level has the hint enabled. An empty list makes the index levelCount
        // - 1 throw.
        LevelList.levels = new LevelData[levelCount];
        for (int i = 0; i < levelCount; ++i) {
            LevelData lvl = (LevelData)ar.readObject();
            lvl.hintEnabled = false;
            LevelList.levels[i] = lvl;
        }
        LevelList.levels[levelCount - 1].hintEnabled = true;
    }

    public final void first() {
        this.index = 0;
        MapScreen.instance.load(LevelList.levels[this.index]);
    }

    /**
     * Past the last level the index stays beyond the end and the game returns to the main menu;
     * hasNext is false from the last level on.
     */
    public final void next() {
        ++this.index;
        if (this.index >= LevelList.levels.length) {
            GameApp.app.setScene(MainMenuScreen.instance);
            return;
        }
        MapScreen.instance.load(LevelList.levels[this.index]);
    }

    public final boolean hasNext() {
        return this.index + 1 < LevelList.levels.length;
    }
}
