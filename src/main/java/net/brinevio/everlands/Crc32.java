/*
 * Computes the standard reflected CRC-32 with polynomial 0xEDB88320 from a 256-entry table that
 * all instances share; the first constructor call fills the table.
 */
package net.brinevio.everlands;

public final class Crc32 {
    
    private static int[] crcTable;
    
    public Crc32() {
        if (crcTable == null) {
            crcTable = buildTable();
        }
    }
    
    private static int[] buildTable()
    {
        int[] table = new int[256];
        int c;
        for (int n = 0; n < 256; n++)
        {
            c = n;
            // One shift step for each of the 8 bits in the table index.
            for (int k = 8; --k >= 0; )
            {
                if ((c & 1) != 0)
                    c = (int)(0xEDB88320L ^ (c >>> 1));
                else
                    c = c >>> 1;
            }
            table[n] = c;
        }
        return table;
    }
    
    public static int compute(byte[] data, int offset, int len) {
        // The register starts as all ones and is inverted on return.
        int crc = 0xFFFFFFFF;
        int[] table = crcTable;
        while (--len >= 0) {
            crc = table[((crc ^ data[offset++]) & 0xFF)] ^ (crc >>> 8);
        }
        return (crc ^ 0xFFFFFFFF);
    }
}
