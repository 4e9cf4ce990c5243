/*
 * A save slot "1" and a ".state" file are seeded into the external backup directory, and the game
 * is started with permission to write external storage. The test checks that volumes 20 and 40
 * come back from the restored slot. After pause and stop, it compares files "1", "3" and
 * "settings" byte for byte between the app's files and the backup.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import mojo.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** With the app's files gone, the saves come back from the external backup; on stop the changed saves are copied there. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Test
    public void restoresSavesOnCreateAndBacksThemUpOnStop() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File backup = new File(Environment.getExternalStorageDirectory(), "Android/data/net.brinevio.everlands.backup");
        // The first two values, 20 and 40, are the volumes asserted for channels 0 and 1 below.
        byte[] slot = Saves.slot(20, 40, 0, 1, 0, 0);
        Saves.write(backup, "1", slot);
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(state);
        // The state holds one entry: slot name "1" and the MD5 of the slot bytes as 32 hex digits.
        // %032x restores any leading zeros that BigInteger drops.
        out.writeShort(1);
        out.writeUTF("1");
        out.writeUTF(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(slot))));
        Saves.write(backup, ".state", state.toByteArray());

        GameHost host = GameHost.start(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.waitForScene(MainMenu.class, 60000);
        assertEquals(20, Platform.getVolume(0));
        assertEquals(40, Platform.getVolume(1));

        // Stopping after pause is the step that should copy the changed saves out.
        host.controller.pause().stop();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // "3" and "settings" were not seeded, so they must have been written during the run and
        // then backed up.
        for (String name : new String[] { "1", "3", "settings" }) {
            assertArrayEquals(name, Files.readAllBytes(new File(files, name).toPath()), Files.readAllBytes(new File(backup, name).toPath()));
        }
    }
}
