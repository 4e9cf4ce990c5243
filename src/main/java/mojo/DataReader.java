/*
 * Decodes a byte buffer in order. Every read advances the one shared position cursor, so fields
 * must be read in the order they were written. Arrays and strings carry a 16-bit length prefix.
 * readObjects creates a table of resources and then lets each one load itself through this reader.
 * During that pass, readBit and readObject use the bit words and the object table that it sets up.
 */
package mojo;

/**
 * Reads big-endian values, modified UTF-8 strings and arrays from a byte
 * array without any synchronization.
 */
public final class DataReader extends Localized {
	
    /**
     * Shared zero-length results for empty arrays, so empty reads allocate nothing and callers get
     * the same instance each time.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final short[] EMPTY_SHORTS = new short[0];
    private static final int[] EMPTY_INTS = new int[0];
    private static final String[] EMPTY_STRINGS = new String[0];
    
    /**
     * Flag bits for the current readObjects pass, taken least significant bit first within each
     * 32-bit word; set only while objects load.
     */
    private int[] bitWords;
    private int bitPosition;
    /**
     * Resources created by the current readObjects call, indexed by readObject; null outside that
     * call.
     */
    private ResourceList[] objectTable;
    private byte[] data;
    private int position;
    
    protected DataReader(byte[] data, int offset, int length) {
        this.data = data;
        // Reading starts at index 0 of data.
        position = 0;
    }

    /**
     * Clears the reference to the byte array.
     */
    public final void release() {
        data = null;
    }
    
    /**
     * Skip the specified number of bytes.
     */
    public final void skip(int byteCount) {
        position += byteCount;
    }
    
    public final boolean readBoolean() {
		return readByte() != 0;
	}

    public final int readByte() {
		// The byte is sign-extended, so 0xFF gives -1; readUnsignedByte masks it to 255 instead.
		return data[position++];
	}

    public final int readUnsignedByte() {
		return data[position++] & 0xFF;
	}

    public final int readShort() {
        int p = position;
        position = p + 2;
        byte[] data = this.data;
        // Big-endian with the high byte sign-extended: bytes 0x80 0x01 give 0xFFFF8001, which is
        // -32767.
        return (data[p] << 8) | (data[p + 1] & 0xFF);
	}

    public final int readInt()  {
        int p = position;
        position = p + 4;
        byte[] data = this.data;
        // Only the top byte keeps its sign; the lower three are masked so their sign bits don't
        // spread into the upper bits.
        return (data[p + 0] << 24)
            | ((data[p + 1] & 0xFF) << 16)
            | ((data[p + 2] & 0xFF) << 8)
            | ((data[p + 3] & 0xFF) << 0);
	}

    public final String readUtf() {
    	
        int lengthHigh = (data[position++] & 0xFF);
        int lengthLow = (data[position++] & 0xFF);
        // The prefix is an unsigned byte count, from 0 to 65535, not a char count.
        int strlen = (lengthHigh << 8) | lengthLow;
        if (strlen == 0)
            return "";

        int start = position;
        int endp = start + strlen;
        byte[] buffer = data;
        int count = 0;
        
        // Count the number of chars
        int n = start;
        // The first pass sizes the char array: one char per lead byte, with 0xC or 0xD lead bytes
        // skipping one continuation byte and 0xE lead bytes skipping two.
        while (n < endp) {

        	count++;
        	
            int ch = buffer[n++] & 0xFF;
            switch (ch >> 4) {
	            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
	                break;
	            case 12: case 13:
	            	n++;
	                break;
	            case 14:
	                n += 2;
	                break;
            }
        }
        
        // Decode the chars
        char[] string = new char[count];
        count = 0;
        int p = start;
        while (p < endp) {
            int ch1 = buffer[p++] & 0xFF;
            switch (ch1 >> 4) {
	            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
	                string[count++] = (char) ch1;
	                break;
	            case 12: case 13:
	                // Two-byte form: lead 0xC3 with 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
	                string[count++] = (char) (((ch1 & 0x1F) << 6) | (buffer[p++] & 0x3F));
	                break;
	            case 14:
	            	int ch2 = buffer[p++];
	            	int ch3 = buffer[p++];
	                string[count++] = (char) (((ch1 & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | ((ch3 & 0x3F) << 0));
	                break;
            }
        }
        
        // Moves the cursor past the encoded bytes.
        position = p;

        return Platform.newString(string, 0, string.length);
    }

	/**
	 * Reads len big-endian shorts into buffer from off.
	 */
	public final void readShorts(short[] buffer, int off, int len) {
		for (int i = 0; i < len; i++)
			buffer[off++] = (short) readShort();
	}

    public final byte[] readBytes() {
        // The prefix counts elements, here bytes, and is read with readShort.
        int length = readShort();
        if (length == 0)
            return EMPTY_BYTES;
        byte[] buffer = new byte[length];
        Platform.copyArray(data, position, buffer, 0, length);
        position += length;
        return buffer;
    }

    public final short[] readShortArray()  {
        int length = readShort();
        if (length == 0)
            return EMPTY_SHORTS;
        short[] buffer = new short[length];
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = (short) readShort();
        return buffer;
    }
    
    public final int[] readIntArray()  {
        int length = readShort();
        if (length == 0)
            return EMPTY_INTS;
        int[] buffer = new int[length];
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = readInt();
        return buffer;
    }
    
    public final String[] readStringArray()  {
        int length = readShort();
        if (length == 0)
            return EMPTY_STRINGS;
        String[] buffer = new String[length];
        // Each element is its own length-prefixed modified UTF-8 string.
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = readUtf();
        return buffer;
    }
    
    public final ResourceList[] readObjects(ResourceItem parent) {
        // Header: an object count, then one 16-bit type per object, which is passed to
        // SceneManager.instance.createResource.
        int count = readShort();
        ResourceList[] objects = new ResourceList[count];
        for (int i = 0; i < count; i++) {
            int type = readShort();
            objects[i] = SceneManager.instance.createResource(type);
        }
        // Bit state and the table are set before any load, so readObject can refer to any object
        // in this batch, even one that has not loaded yet.
        bitPosition = 0;
        bitWords = readIntArray();
        objectTable = objects;
        for (int i = 0; i < count; i++)
            objects[i].load(this);
        // Cleared afterwards, so readBit and readObject work only while load runs.
        objectTable = null;
        bitWords = null;
        return objects;
    }
    
    public final boolean readBit() {
		// For example, bitPosition 33 reads word 1, bit 1, and then advances to 34.
		return ((bitWords[bitPosition / 32] >> (bitPosition++ & 31)) & 1) != 0;
	}

    public final ResourceList readObject() {
        // The index is the object's position in the table that readObjects built.
        return objectTable[readShort()];
    }
}
