/*
 * Reads a sound index and volume from resource data and applies the volume once, at load. play
 * stops and restarts that sound, and the frame-gap check keeps repeated triggers from restarting
 * it every frame.
 */
package net.brinevio.everlands;

import mojo.DataReader;
import mojo.ResourceList;
import mojo.Sound;

public final class FrameAnimator extends ResourceList
{
    private int soundIndex;
    private int volume;
    private Sound sound;
    /**
     * Frame of the last restart, 0 until the first one; Math.abs lets the check pass whichever
     * side of it the current frame is on.
     */
    private int lastFrame;

    @Override
    public final void load (DataReader in)
    {
        soundIndex = in.readShort();
        volume = in.readByte();
        sound = Assets.getSound (soundIndex);
        sound.setVolume (volume);
    }

    public final void play()
    {
        // Restart the sound at most once every 4 frames
        if (Math.abs (GameApp.frameCount - lastFrame) >= 4)
        {
            lastFrame = GameApp.frameCount;
            sound.stop();
            sound.play();
        }
    }
}
