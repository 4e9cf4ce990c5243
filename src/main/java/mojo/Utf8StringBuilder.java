/*
 * A growable char buffer whose chars and length fields package code reads directly, as TextBuilder
 * does. Appends grow the array when needed, and toUtf8Bytes encodes the used part. Encoding works
 * one char at a time, so NUL takes two bytes and each surrogate half gets its own three bytes.
 */
package mojo;

public final class Utf8StringBuilder extends Localized {

    /**
     * Spare room beyond the initial String, so the first 16 appends do not reallocate.
     */
    final static int CAPACITY_INCREMENT = 16;

    char[] chars;
    int length;

    public Utf8StringBuilder() {
        this(16);
    }

    public Utf8StringBuilder(int initialCapacity) {
        chars = new char[initialCapacity];
    }

    public Utf8StringBuilder(String initial) {
        length = initial.length();
        chars = new char[length + CAPACITY_INCREMENT];
        initial.getChars(0, length, chars, 0);
    }

    @Override
    public final String toString() {
        return new String(chars, 0, length);
    }

    private void ensureCapacity(int newLength) {
        if (newLength > chars.length) {
            // Grows to twice the old size plus 2, or to newLength if that is larger: 16 chars
            // needing 17 grow to 34. Only the first length chars are copied.
            char[] bigger = new char[Math.max(newLength, chars.length * 2 + 2)];
            Platform.copyArray(chars, 0, bigger, 0, length);
            chars = bigger;
        }
    }

    /**
     * Extending the length exposes chars left past the old length, or zeros in newly grown space.
     */
    public final void setLength(int newLength) {
        ensureCapacity(newLength);
        length = newLength;
    }

    /**
     * The array is kept, so its capacity is reused.
     */
    public final void clear() {
        length = 0;
    }

    public final int getLength() {
        return length;
    }

    public final Utf8StringBuilder append(char character) {
        ensureCapacity(length + 1);
        chars[length++] = character;
        return this;
    }

    public final Utf8StringBuilder appendObject(Object o) {
        String str = Platform.toStringSafe(o);
        return appendRange(str, 0, str.length());
    }

    public final Utf8StringBuilder appendRange(String s, int begin, int end) {
        ensureCapacity(length + end - begin);
        s.getChars(begin, end, chars, length);
        length += end - begin;
        return this;
    }

    public final Utf8StringBuilder appendBoolean(boolean b) {
        return appendObject(b ? "true" : "false");
    }

    public final Utf8StringBuilder appendChar(char c) {
        ensureCapacity(length + 1);
        chars[length++] = c;
        return this;
    }

    public final Utf8StringBuilder appendHex(int i) {
        NumberUtils.appendHex(this, i, 16);
        return this;
    }

    // Pads with c to at least minLength digits.
    public final Utf8StringBuilder appendHexPadded(int i, char c, int minLength) {
        // For 0xab with '0' and minLength 4, two digits are inserted, two pad chars are needed and
        // the result is "00ab".
        int start = length;
        NumberUtils.appendHex(this, i, 16);
        int inserted = length - start;
        int numPadded = minLength - inserted;
        if (numPadded > 0) {
            ensureCapacity(length + numPadded);
            int fillPos = length - inserted;
            // Moves the digits right, then fills the gap with c.
            Platform.copyArray(chars, fillPos, chars, fillPos + numPadded, inserted);
            length += numPadded;
            while (numPadded-- > 0) {
                chars[fillPos++] = c;
            }
        }
        return this;
    }

    public final byte[] toUtf8Bytes() {
        return encodeUtf8(chars, 0, length);
    }

    // Encodes length chars from offset.
    public static byte[] encodeUtf8(char[] chars, int offset, int length) {
        // The first pass sizes the array exactly: 1 byte for 0x01 to 0x7f, 2 for NUL and 0x80 to
        // 0x7ff, and 3 for everything else.
        int numBytes = 0;
        int end = offset + length;
        for (int i = offset; i < end; ++i) {
            char character = chars[i];
            if (character > 0x0000 && character <= 0x007f) {
                numBytes += 1;
            } else if (character == 0x0000 || (character >= 0x0080 && character <= 0x07ff)) {
                numBytes += 2;
            } else {
                numBytes += 3;
            }
        }
        byte[] bytes = new byte[numBytes];
        int j = 0;
        for (int i = offset; i < end; ++i) {
            char character = chars[i];
            if (character > 0x0000 && character <= 0x007f) {
                bytes[j++] = (byte) character;
            } else if (character == 0x0000 || (character >= 0x0080 && character <= 0x07ff)) {
                // 0xe9 becomes 0xc3 0xa9, and NUL becomes 0xc0 0x80.
                bytes[j++] = (byte) (0xc0 | ((character >> 6) & 0x1f));
                bytes[j++] = (byte) (0x80 | (character & 0x3f));
            } else {
                // Chars from 0x800 up take three bytes: 0x20ac becomes 0xe2 0x82 0xac.
                bytes[j++] = (byte) (0xe0 | ((character >> 12) & 0xf));
                bytes[j++] = (byte) (0x80 | ((character >> 6) & 0x3f));
                bytes[j++] = (byte) (0x80 | (character & 0x3f));
            }
        }
        return bytes;
    }

}
