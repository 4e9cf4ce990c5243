package net.brinevio.everlands;

import mojo.DataReader;
import mojo.ResourceList;
import mojo.Sound;

public final class FrameAnimator extends ResourceList
{
    private int animId;
    private int speed;
    private Sound animation;
    private int lastFrame;

    @Override
    public final void load (DataReader in)
    {
        animId = in.readShort();
        speed = in.readByte();
        animation = Assets.getSound (animId);
        animation.setVolume (speed);
    }

    public final void advanceFrame()
    {
        // Restart the sound at most once every 4 frames
        if (Math.abs (GameApp.frameCount - lastFrame) >= 4)
        {
            lastFrame = GameApp.frameCount;
            animation.stop();
            animation.play();
        }
    }
}
