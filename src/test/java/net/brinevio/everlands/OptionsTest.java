/*
 * Opens Options and sets both volumes with the min icons, music with the max icon, and sound by
 * dragging its slider. It then opens Profile, pauses the activity controller and reads save slot
 * "1" to check the two stored values. drag turns game coordinates into touch pixels and sends
 * down, move and up events 150 ms apart.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

import mojo.Platform;
import mojo.SceneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Options: the max/min icons and a slider drag set music and sound volume, the pause saves them, Profile opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @Test
    public void volumesFollowIconsAndDragAndAreSavedOnPause() throws Exception {
        GameHost host = GameHost.start();
        host.waitForScene(MainMenu.class, 60000);
        host.tapAction(1);
        host.waitForScene(OptionsScreen.class, 10000);
        host.tapAction(6);
        host.tapAction(8);
        // After actions 6 and 8, volume channels 0 and 1 must both read 0.
        assertTrue("min icons", host.waitFor(() -> Platform.getVolume(0) == 0 && Platform.getVolume(1) == 0, 5000));
        host.tapAction(7);
        assertTrue("music max icon", host.waitFor(() -> Platform.getVolume(0) == 100, 5000));
        // From the sound slider's left end to 35 % of its width: step 4 of 10.
        Widget sound = GameHost.find(3);
        drag(host, sound.posX + 1, sound.posX + sound.width * 35 / 100, sound.posY + sound.height / 2);
        assertTrue("sound " + Platform.getVolume(1), host.waitFor(() -> Platform.getVolume(1) == 40, 5000));

        host.tapAction(2);
        host.waitForScene(ProfileScreen.class, 10000);
        // The pause saves the volumes, so the slot is read only after it.
        host.controller.pause();
        ByteBuffer slot = Saves.read(RuntimeEnvironment.getApplication().getFilesDir(), "1");
        // Byte 9 of the slot holds the music volume and byte 10 the sound volume.
        assertEquals("music", 100, slot.get(9));
        assertEquals("sound", 40, slot.get(10));
    }

    private static void drag(GameHost host, int fromX, int toX, int y) {
        long t = SystemClock.uptimeMillis();
        // The inverse scale is 16.16 fixed point, so dividing by 65536 gives the factor. With an
        // inverseScaleY of 131072, a y of 300 becomes 600 px.
        float py = (float) y * SceneManager.inverseScaleY / 65536;
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        int[] xs = { fromX, toX, toX };
        for (int i = 0; i < 3; i++) {
            float px = (float) xs[i] * SceneManager.inverseScaleX / 65536;
            // Event times step by 150 ms from one down time t, and the host idles 150 ms after
            // each event so the game handles it before the next.
            host.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 150, actions[i], px, py, 0));
            host.idle(150);
        }
    }
}
