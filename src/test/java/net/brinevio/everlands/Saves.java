package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * Save files in the form SaveStore keeps them (u16 0xFACE, u16 size, i32 CRC32 of bytes 8..size,
 * u8 version 3, payload in 1024 bytes), built and checked apart from the game's own code.
 */
final class Saves {

    private Saves() {
    }

    /** A slot file holding the given payload bytes. */
    static byte[] slot(int... payload) {
        // Each value keeps only its low byte, e.g. 300 becomes 44.
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        return slot(bytes);
    }

    static byte[] slot(byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(1024);
        // The header is filled last, since its size and CRC depend on the payload.
        b.position(8);
        b.put((byte) 3).put(payload);
        // The size counts the header, the version byte and the payload: 4 payload bytes give 13.
        int size = b.position();
        b.putShort(0, (short) 0xFACE).putShort(2, (short) size).putInt(4, crc(b.array(), size));
        return b.array();
    }

    /** Reads a slot file, checks its header and CRC, and returns it placed at the version byte. */
    static ByteBuffer read(File dir, String name) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(dir, name).toPath()));
        assertEquals("magic of " + name, (short) 0xFACE, b.getShort(0));
        // The size is read unsigned, since a u16 above 32767 reads as a negative short.
        assertEquals("CRC of " + name, crc(b.array(), b.getShort(2) & 0xFFFF), b.getInt(4));
        return b.position(8);
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), data);
    }

    private static int crc(byte[] data, int size) {
        CRC32 crc = new CRC32();
        // The CRC starts at the version byte and leaves out the 8-byte header that holds it.
        crc.update(data, 8, size - 8);
        return (int) crc.getValue();
    }
}
