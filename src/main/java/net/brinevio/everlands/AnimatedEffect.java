/*
 * Wraps a SpriteSequence as an actor. playAt sets tint, additive blending, sheet and position, and
 * must come before reset, whose begin reads the sheet. step then advances one frame until isAlive
 * reports that the last index has been reached.
 */
package net.brinevio.everlands;

import mojo.Sprite;

// A one-shot sprite animation effect
public final class AnimatedEffect extends Actor
{
    private SpriteSequence frames = new SpriteSequence();

    public final void playAt (int x, int y, int spriteId, int color)
    {
        frames.useLocalTransform();
        frames.setAdditive (1);
        frames.setColor (color);
        frames.setSheet (Sprite.get (spriteId));
        frames.setOffset (x << 16, y << 16);
    }

    @Override
    public final void reset()
    {
        frames.begin (0);
    }

    @Override
    public final boolean isAlive()
    {
        return frames.hasMore();
    }

    @Override
    public final void step()
    {
        frames.advance();
    }

    @Override
    public final void draw()
    {
        frames.render();
    }
}
