package net.brinevio.everlands;

import mojo.AffineMatrix;
import mojo.DataReader;
import mojo.ResourceList;

// The animated menu backdrop: a list of effect nodes drawn in order in one transform
public final class Composition extends ResourceList
{
    private TransformNode[] nodes;
    private boolean started;

    // layout: s16 n; n x obj (TransformNode children)
    @Override
    public final void load (DataReader in)
    {
        int n = in.readShort();

        nodes = new TransformNode[n];

        for (int i = 0; i < n; i++)
        {
            nodes[i] = (TransformNode) in.readObject();
        }
    }

    /**
     * Called once per tick; steps the sprite sequences one frame, starting them on the first call
     * because their sprites are only ready once loading has finished.
     */
    public final void update()
    {
        for (int i = 0; i < nodes.length; i++)
        {
            if (nodes[i] instanceof SpriteSequence)
            {
                SpriteSequence s = (SpriteSequence) nodes[i];

                if (!started)
                {
                    // Runs on the first call only, so each sequence is started once and afterwards
                    // only advanced.
                    s.begin (0);
                }

                s.advance();
            }
        }

        // Set after the loop, so every sequence gets begin in the same pass before later calls
        // skip it.
        started = true;
    }

    public final void draw (AffineMatrix ctx)
    {
        for (int i = 0; i < nodes.length; i++)
        {
            // Drawn in list order, every node with the same transform.
            nodes[i].draw (ctx);
        }
    }
}
