/*
 * Seeds slot 1 and the raw settings file, starts the game and checks what it read from them, then
 * deletes slot 1 and pauses, so the slot found afterwards can only be the one the pause wrote.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import mojo.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Slot 1 and the device id of an earlier run are read on start, and slot 1 is written again on pause. */
@RunWith(RobolectricTestRunner.class)
public class SaveSlotsTest {

    @Test
    public void readsSavesOnStartAndWritesThemOnPause() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // music 30, sounds 60, flags 6, 2 levels unlocked, 2 scores: 70 and 80
        Saves.write(files, "1", Saves.slot(30, 60, 6, 2, 0, 2, 0, 70, 0, 80));
        ByteArrayOutputStream settings = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(settings);
        // Settings are written raw, with no slot header: a short 1, then one writeUTF key and its
        // value.
        out.writeShort(1);
        out.writeUTF("net.brinevio.udid");
        out.writeUTF("device-7");
        Saves.write(files, "settings", settings.toByteArray());

        GameHost host = GameHost.start();
        host.waitForScene(MainMenu.class, 60000);
        assertEquals(30, Platform.getVolume(0));
        assertEquals(60, Platform.getVolume(1));
        assertEquals(6, GameApp.flags);
        assertEquals(2, HighScores.instance.unlockedCount);
        assertEquals("device-7", Platform.getUdid());

        // Removing the seeded file means any slot 1 present after pause() came from the pause, and
        // Saves.read also asserts its magic and CRC.
        new File(files, "1").delete();
        host.controller.pause();
        ByteBuffer slot = Saves.read(files, "1");
        // Offset 8 is the version byte that Saves.slot places first, so these five bytes are
        // version 3, then the volumes, flags and unlocked count in seeded order; the scores are
        // big-endian shorts at 15 and 17.
        assertEquals("version, volumes, flags, unlocked", ByteBuffer.wrap(new byte[] { 3, 30, 60, 6, 2 }), slot.slice(8, 5));
        assertEquals(70, slot.getShort(15));
        assertEquals(80, slot.getShort(17));
    }
}
