/*
 * Adds a sprite sheet to TransformNode and walks through clip 0's frames. begin reads the clip's
 * first frame, last frame and repeat count; advance steps an index that wraps within that range.
 * render draws the current frame with the node's tint, alpha and blend mode through baseTransform.
 */
package net.brinevio.everlands;

import mojo.DataReader;
import mojo.Sprite;

// Plays a sprite's frame range from start to end, optionally repeating it
public final class SpriteSequence extends TransformNode
{
    private Sprite sheet;
    private int frameIndex;
    private int startFrame;
    private int lastIndex;
    private int rangeLength;
    private int currentFrame;

    @Override
    public final void load (DataReader in)
    {
        super.load (in);
        sheet = Sprite.get (in.readShort());
    }

    public final void setSheet (Sprite value)
    {
        sheet = value;
    }

    @Override
    public final void render()
    {
        if (!visible || (alpha == 0))
        {
            return;
        }

        // Alpha replaces the top byte of the tint colour, so colour 0xff00ff00 at alpha 128 draws
        // as 0x8000ff00.
        sheet.setColor ( (alpha << 24) | (color & 0xffffff), blendMode);
        sheet.setFrame (currentFrame);
        sheet.draw (baseTransform);
    }

    public final void useLocalTransform()
    {
        // Makes baseTransform the same object as transform, so render draws with the node's own
        // offset, scale and rotation and no parent.
        baseTransform = transform;
    }

    public final void begin (int n)
    {
        int firstFrame = sheet.getClipFirstFrame (0);
        int lastFrame = sheet.getClipLastFrame (0);
        int repeat = sheet.getClipRepeat (0);
        int numFrames = (lastFrame - firstFrame) + 1;
        // With repeat 2 and frames 4 to 7, numFrames is 4 and the last index is 7; a repeat of 0
        // or less gives an index limit of Integer.MAX_VALUE.
        int maxIndex = ( (repeat > 0) ? ((repeat * numFrames) - 1) : (Integer.MAX_VALUE));

        startFrame = firstFrame;
        lastIndex = maxIndex;
        rangeLength = numFrames;
        // Starts at -1 so that the first advance reaches index 0.
        frameIndex = -1;
        currentFrame = startFrame;
    }

    public final boolean hasMore()
    {
        return frameIndex < lastIndex;
    }

    public final void advance()
    {
        ++frameIndex;

        // The clamp holds the final frame once the end has been passed: index 7 gives (7 % 4) + 4
        // = 7.
        int index = Math.min (frameIndex, lastIndex);

        currentFrame = ( (index) % rangeLength) + startFrame;
    }
}
