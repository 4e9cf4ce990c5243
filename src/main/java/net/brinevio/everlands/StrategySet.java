package net.brinevio.everlands;

import mojo.DataReader;
import mojo.ResourceList;

/**
 * The computer's score weights for one side: lowFill while the board is filled less than
 * threshold percent, then leading or trailing by who owns more cells.
 */
public final class StrategySet extends ResourceList {
    public int threshold;
    public ScoreWeights lowFill;
    public ScoreWeights leading;
    public ScoreWeights trailing;

    // u8 threshold; lowFill, leading, trailing: 6 x s16 each (base, perHealth, perAttack, emptyBonus, neighborBonus, specialBonus)
    @Override
    public final void load(DataReader reader) {
        // Read as an unsigned byte, so the data can hold values from 0 to 255.
        this.threshold = reader.readUnsignedByte();
        this.lowFill = new ScoreWeights(reader);
        this.leading = new ScoreWeights(reader);
        this.trailing = new ScoreWeights(reader);
    }
}
