package net.brinevio.everlands;

import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import org.junit.Test;

public class Crc32Test {

    @Test
    public void matchesZipCrcOverARange() {
        byte[] data = "\u0001\u0002save slot payload\u00ff".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        CRC32 zip = new CRC32();
        zip.update(data, 2, data.length - 2);
        new Crc32();
        assertEquals((int) zip.getValue(), Crc32.compute(data, 2, data.length - 2));
        assertEquals(0, Crc32.compute(data, 0, 0));
    }
}
