/*
 * Reads and writes big-endian primitives and length-prefixed strings in a byte array, with one
 * cursor shared by reads and writes and a limit that every operation checks before touching the
 * array. Each method advances the cursor past what it handled and throws a RuntimeException when
 * the data would run past the limit. A string is a two-byte byte count followed by a UTF-8-style
 * body in which U+0000 takes two bytes and no char takes more than three; writeString and
 * readString produce and accept exactly that format.
 */
package net.brinevio.everlands;

import mojo.Platform;

public final class ByteStream {
    
    /**
     * Null until wrap is called when the no-argument constructor was used.
     */
    private byte[] data;
    private int position;
    /**
     * Exclusive bound for both reads and writes; after wrap it may be smaller than the array.
     */
    private int limit;
    
    public ByteStream() {}
    
    public ByteStream(int size) {
        data = new byte[size];
        limit = size;
    }
    
    /**
     * Reads and writes then start at index 0 of the caller's array and stop at size.
     */
    public final void wrap(byte[] data, int offset, int size) {
        this.data = data;
        position = 0;
        limit = size;
    }
    
    public final byte[] getData() {
        return data;
    }
    
    public final int getPosition() {
        return position;
    }
    
    /**
     * Opens the whole array again, even when wrap had set a smaller limit.
     */
    public final void reset() {
        position = 0;
        limit = data.length;
    }
    
    /**
     * The limit check comes first, so a failed skip leaves the position where it was; every reader
     * below works the same way.
     */
    public final void skip(int count) {
        int np = position + count;
        if (np > limit) {
            throw new RuntimeException();
        }
        position = np;
    }
    
    public final int readByte() {
        int np = position + 1;
        if (np > limit) {
            throw new RuntimeException();
        }
        // The byte is sign-extended, so 0xFF reads as -1.
        return data[position++];
    }
    
    public final int readShort() {
        int np = position + 2;
        if (np > limit) {
            throw new RuntimeException();
        }
        int offset = position;
        position = np;
        // The high byte keeps its sign and the low byte is masked, so FF FE reads as -2 and
        // results span -32768 to 32767.
        return (data[offset   ] << 8)
             | (data[offset+1] << 0 & 0x00FF);
    }
    
    public final int readInt() {
        int np = position + 4;
        if (np > limit) {
            throw new RuntimeException();
        }
        int offset = position;
        position = np;
        // Most significant byte first; 00 00 01 02 gives 258.
        return (data[offset+0] << 24 & 0xFFFFFFFF)
             | (data[offset+1] << 16 & 0x00FFFFFF)
             | (data[offset+2] << 8  & 0x0000FFFF)
             | (data[offset+3] << 0  & 0x000000FF);
    }
    
    public final long readLong() {
        int np = position + 8;
        if (np > limit) {
            throw new RuntimeException();
        }
        int offset = position;
        position = np;
        // Each byte is masked before widening so its sign bits cannot spill into the higher bytes.
        return ((long)(data[offset + 0] & 0xFF) << 56)
             | ((long)(data[offset + 1] & 0xFF) << 48)
             | ((long)(data[offset + 2] & 0xFF) << 40)
             | ((long)(data[offset + 3] & 0xFF) << 32)
             | ((long)(data[offset + 4] & 0xFF) << 24)
             | ((long)(data[offset + 5] & 0xFF) << 16)
             | ((long)(data[offset + 6] & 0xFF) << 8)
             | ((long)(data[offset + 7] & 0xFF) << 0);
    }

    public final String readString() {
        int np = position + 2;
        if (np > limit) {
            throw new RuntimeException();
        }
        int offset = position;
        position = np;
        // Unlike readShort, the prefix is read unsigned, 0 to 65535, and counts bytes rather than
        // chars.
        int length = (data[offset] << 8 & 0x0000FFFF) | (data[offset + 1] << 0 & 0x000000FF);
        
        String result;
        if (length == 0) {
            result = "";
        } else {
            int i = position;
            
            // Calculate exact string length in chars
            {
                // The whole encoded body must lie inside the limit before decoding starts.
                int bp = i + length;
                if (bp > limit) {
                    throw new RuntimeException();
                }
                // The first pass counts chars from lead bytes alone so the char array gets its
                // exact size; bytes 41 C3 A9 give two chars.
                int cl = 0;
                byte[] data2 = data;
                int j = i;
                while (j < bp) {
                    cl++;
                    switch ((data2[j++] & 0xFF) >> 4) {
                        
                        // 110x xxxx   10xx xxxx
                        case 0xC: case 0xD:
                            j++;
                            break;
                        
                        // 1110 xxxx  10xx xxxx  10xx xxxx
                        case 0xE:
                            j += 2;
                            break;
                            
                        default:
                            break;
                    }
                }
                
                // Create string
                char[] chars = new char[cl];
                int count = 0;
                // The second pass decodes and validates: a lead byte from 0x80 to 0xBF or from
                // 0xF0 up, a continuation byte without the 10 prefix, or a sequence cut off by the
                // end of the body throws.
                while (i < bp) {
                    int c = data2[i++] & 0xFF;
                    switch (c >> 4) {
                        
                        // 110x xxxx   10xx xxxx
                        case 0xC: case 0xD: {
                            if (i + 1 > bp) {
                                throw new RuntimeException();
                            }
                            int b2 = data2[i++];
                            if ((b2 & 0xC0) != 0x80) {
                                throw new RuntimeException();
                            }
                            // Five payload bits from the lead byte and six from the follower; C3
                            // A9 yields U+00E9.
                            chars[count++] = (char)(((c & 0x1F) << 6) | (b2 & 0x3F));
                            break;
                        }
                            
                        // 1110 xxxx  10xx xxxx  10xx xxxx
                        case 0xE:
                            if (i + 2 > bp) {
                                throw new RuntimeException();
                            }
                            int b2 = data2[i++];
                            int b3 = data2[i++];
                            if (((b2 & 0xC0) != 0x80) || ((b3 & 0xC0) != 0x80)) {
                                throw new RuntimeException();
                            }
                            // Four, six and six payload bits; E2 82 AC yields U+20AC.
                            chars[count++] = (char)(((c & 0x0F) << 12) | ((b2 & 0x3F) << 6) | ((b3 & 0x3F) << 0));
                            break;
                        
                        // 0xxx xxxx
                        case 0x0: case 0x1: case 0x2: case 0x3:
                        case 0x4: case 0x5: case 0x6: case 0x7:
                            chars[count++] = (char)c;
                            break;
                            
                        default:
                            throw new RuntimeException();
                    }
                }
                
                // The cursor passes the body only after a full decode; on malformed data it stays
                // just after the length prefix.
                position = i;
                result = Platform.newString(chars, 0, chars.length);
            }
        }
        return result;
    }
    
    /**
     * No count prefix is read here, so data from writeShorts needs its count read with readShort
     * first.
     */
    public final void readShorts(short[] dst, int offset, int count) {
        for (int i = 0; i < count; i++) {
            dst[offset++] = (short)readShort();
        }
    }
    
    /**
     * Like readShorts, the caller supplies the count; writeInts' prefix must be read separately.
     */
    public final void readInts(int[] dst, int offset, int count) {
        for (int i = 0; i < count; i++) {
            dst[offset++] = readInt();
        }
    }
    
    public final void writeByte(int value) {
        if (position >= limit) {
            throw new RuntimeException();
        }
        data[position++] = (byte)value;
    }
    
    public final void writeShort(int value) {
        int np = position + 2;
        if (np > limit) {
            throw new RuntimeException();
        }
        int offset = position;
        position = np;
        // Only the low 16 bits are stored, high byte first, so 65535 and -1 both write FF FF.
        data[offset+0] = (byte)((value >> 8) & 0xFF);
        data[offset+1] = (byte)((value >> 0) & 0xFF);
    }
    
    public final void writeInt(int value) {
        int np = position + 4;
        if (np > limit) {
            throw new RuntimeException();
        }
        int offset = position;
        position = np;
        // Most significant byte first, the order readInt expects.
        data[offset+0] = (byte)((value >> 24) & 0xFF);
        data[offset+1] = (byte)((value >> 16) & 0xFF);
        data[offset+2] = (byte)((value >> 8)  & 0xFF);
        data[offset+3] = (byte)((value >> 0)  & 0xFF);
    }
    
    public final void writeLong(long value) {
        int np = position + 8;
        if (np > limit) {
            throw new RuntimeException();
        }
        int offset = position;
        position = np;
        data[offset + 0] = (byte)((value >> 56) & 0xFF);
        data[offset + 1] = (byte)((value >> 48) & 0xFF);
        data[offset + 2] = (byte)((value >> 40) & 0xFF);
        data[offset + 3] = (byte)((value >> 32) & 0xFF);
        data[offset + 4] = (byte)((value >> 24) & 0xFF);
        data[offset + 5] = (byte)((value >> 16) & 0xFF);
        data[offset + 6] = (byte)((value >> 8)  & 0xFF);
        data[offset + 7] = (byte)((value >> 0)  & 0xFF);
    }
    
    public final void writeString(String s) {
        // A null string is written as length 0, which readString returns as an empty string.
        if (s == null) {
            writeShort(0);
        } else {
            int length = s.length();
            // The encoded size is summed first so both the 65535 cap and the limit are checked
            // before any byte is written.
            int size = 0;
            for (int i = 0; i < length; i++) {
                char c = s.charAt(i);
                if ((c > 0x0000) && (c <= 0x007F)) {
                    size++;
                } else if ((c == 0x0000) || ((c >= 0x0080) && (c <= 0x07FF))) {
                    size += 2;
                } else {
                    // Every other char, surrogates included, takes three bytes, so a supplementary
                    // character costs six.
                    size += 3;
                }
                if (size > 65535) {
                    throw new RuntimeException();
                }
            }
            if (position + 2 + size > limit) {
                throw new RuntimeException();
            }
            // The prefix holds the byte count; writing it also moves position, where the copy loop
            // begins.
            writeShort(size);
            byte[] data2 = data;
            // Bytes go straight into the array through a local index; the earlier bound check
            // already covers them all.
            int i = position;
            for (int j = 0; j < length; j++) {
                char ch = s.charAt(j);
                if (ch > 0x0000 && ch <= 0x007F) {
                    data2[i++] = (byte)ch;
                } else if (ch == 0x0000 || (ch >= 0x0080 && ch <= 0x07FF)) {
                    data2[i++] = (byte)(0xC0 | ((ch >> 6) & 0x1F));
                    data2[i++] = (byte)(0x80 | ((ch)      & 0x3F));
                } else {
                    data2[i++] = (byte)(0xE0 | ((ch >> 12) & 0x0F));
                    data2[i++] = (byte)(0x80 | ((ch >> 6)  & 0x3F));
                    data2[i++] = (byte)(0x80 | ((ch)       & 0x3F));
                }
            }
            position = i;
        }
    }
    
    public final void writeShorts(short[] a) {
        final int length = a.length;
        // Only the low 16 bits of the element count reach the prefix.
        writeShort(length);
        for (int i = 0; i < length; i++) {
            writeShort(a[i]);
        }
    }
    
    public final void writeInts(int[] a) {
        int length = a.length;
        writeShort(length);
        for (int i = 0; i < length; i++) {
            writeInt(a[i]);
        }
    }
}
