package net.brinevio.everlands;

import mojo.DataReader;
import mojo.ResourceList;

// A list of tip lines, one of which is picked at random
public final class TipList extends ResourceList
{
    public String[] lines;

    @Override
    public final void load (DataReader in)
    {
        // Tip lines are translated once at load time.
        lines = localizeAll (in.readStringArray());
    }

    public final String pickRandom()
    {
        // Any line may be picked; an empty list divides by zero.
        return lines[MathUtil.nextUpTo (lines.length - 1)];
    }
}
