/*
 * Exercises SaveStore without starting the game. A saved slot matches the layout that Saves builds
 * and loads back. A bad CRC and a missing file each give null, with different loadStatus values. A
 * headerless slot 1 is read from its second byte, and ByteStream refuses reads and writes past its
 * capacity.
 */
package net.brinevio.everlands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import java.io.File;

import mojo.Platform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SaveStore's slot files and ByteStream's bounds, without a game start. */
@RunWith(RobolectricTestRunner.class)
public class SaveStoreTest {

    private File files;

    @Before
    public void setUp() {
        // Slots land in this activity's files dir, which the tests read and write directly.
        Platform.activity = Robolectric.buildActivity(Activity.class).create().get();
        files = Platform.activity.getFilesDir();
    }

    @Test
    public void savesHeaderAndCrcAndReadsThemBack() throws Exception {
        SaveStore store = new SaveStore(1024);
        store.prepareBuffer().writeString("kept");
        store.save(2);
        // writeString stores a short length and then the bytes, so the payload is 0, 4, 'kept',
        // and the whole 1024-byte buffer is written.
        assertArrayEquals(Saves.slot(0, 4, 'k', 'e', 'p', 't'), java.nio.file.Files.readAllBytes(new File(files, "2").toPath()));
        assertEquals("kept", store.load(2).readString());
        assertEquals(3, store.loadStatus);
    }

    @Test
    public void corruptOrMissingSlotYieldsNull() throws Exception {
        byte[] slot = Saves.slot(7, 7);
        // Changing the first payload byte after the CRC was taken leaves the magic intact but no
        // longer matches the stored CRC.
        slot[9] = 8;
        Saves.write(files, "2", slot);
        SaveStore store = new SaveStore(1024);
        assertNull(store.load(2));
        assertEquals(0, store.loadStatus);
        assertNull(store.load(3));
        assertEquals(-1, store.loadStatus);
    }

    @Test
    public void legacySlotOneIsReadRawAfterItsFirstByte() throws Exception {
        Saves.write(files, "1", new byte[] { 1, 5 });
        SaveStore store = new SaveStore(1024);
        assertEquals(5, store.load(1).readByte());
        assertEquals(0, store.loadStatus);
    }

    @Test
    public void streamRefusesToPassItsLimit() {
        ByteStream s = new ByteStream(4);
        s.writeShort(1);
        assertThrows(RuntimeException.class, () -> s.writeString("abc"));
        // writeString("abc") needs 2 + 3 bytes but only 2 remain, and the refused write leaves the
        // position at 2.
        assertEquals(2, s.getPosition());
        s.reset();
        s.readShort();
        // After reset the short takes 2 of the 4 bytes, so a 4-byte read runs past the limit.
        assertThrows(RuntimeException.class, s::readInt);
    }
}
