/*
 * SHA-1 hash. update gathers bytes in a 64-byte buffer and compresses each full block into five
 * state words. finish appends the standard padding and bit length, compresses the last one or two
 * blocks, writes the 20-byte hash and resets the state. copyFrom clones the running state, so a
 * second instance can finish a copy while the original keeps absorbing input.
 */
package net.brinevio.everlands;

import mojo.Platform;

public final class Sha1Digest extends Digest {
	private int wordA;
	private int wordB;
	private int wordC;
	private int wordD;
	private int wordE;
	/**
	 * Total bytes absorbed since reset; its low 6 bits give how full buffer is.
	 */
	private int byteCount;
	/**
	 * Scratch space for the 80-word message schedule of one block.
	 */
	private final int[] schedule = new int[80];
	/**
	 * Sized for two blocks, so finish can spill the padding into a second block when the last one
	 * has no room for the length.
	 */
	private byte[] buffer;
	@Override
	public final String getAlgorithmName()
	{
		return "SHA-1";
	}
	@Override
	public final int getDigestLength()
	{
		return 20;
	}
	public final void copyFrom(Sha1Digest other)
	{
		this.wordA = other.wordA;
		this.wordB = other.wordB;
		this.wordC = other.wordC;
		this.wordD = other.wordD;
		this.wordE = other.wordE;
		this.byteCount = other.byteCount;
		Platform.copyArray(other.schedule, 0, schedule, 0, 80);
		// The pending bytes of the partial block are part of the state too.
		Platform.copyArray(other.buffer, 0, buffer, 0, 64);
	}
	@Override
	public final void reset()
	{
		// These are the SHA-1 initial hash values. buffer is not cleared, because byteCount 0
		// already marks it empty.
		this.wordA = 0x67452301;
		this.wordB = 0xEFCDAB89;
		this.wordC = 0x98BADCFE;
		this.wordD = 0x10325476;
		this.wordE = 0xC3D2E1F0;
		this.byteCount = 0;
	}
	@Override
	public final void update(byte[] src, int offset, int length)
	{
		byte[] buffer = this.buffer;
		// Example: with 10 bytes buffered and 200 arriving, 54 complete the buffer, which is
		// compressed. Then 2 whole blocks are compressed straight from src, and the last 18 bytes
		// are buffered, matching 210 & 63 = 18. A length that exactly fills the buffer takes the
		// second branch and leaves it empty.
		int bufIndex = this.byteCount & 0x3F;
		this.byteCount += length;
		int bufRemain = 64 - bufIndex;
		if (length < bufRemain)
		{
			Platform.copyArray(src, offset, buffer, bufIndex, length);
		} else
		{
			Platform.copyArray(src, offset, buffer, bufIndex, bufRemain);
			offset += bufRemain;
			length -= bufRemain;
			this.processBlock(buffer, 0);
			bufIndex = length / 64;
			for (int i = 0; i < bufIndex; i++)
			{
				this.processBlock(src, offset);
				offset += 64;
				length -= 64;
			}
			Platform.copyArray(src, offset, buffer, 0, length);
		}
	}
	@Override
	public final void finish(byte[] out, int outOffset)
	{
		byte[] buf = this.buffer;
		int bufIndex = this.byteCount % 64;
		int padLen;
		// The 0x80 byte and zeros must end 8 bytes before a block boundary. With 10 buffered
		// bytes, padLen is 46 and one block is compressed. With 60, padLen is 60 and two blocks
		// are compressed, ending at byte 128.
		if (bufIndex < 56)
		{
			padLen = 56 - bufIndex;
		} else
		{
			padLen = 120 - bufIndex;
		}
		buf[bufIndex++] = -128;
		for (int j = 1; j < padLen; j++)
		{
			buf[bufIndex++] = 0;
		}
		// The length field holds the message length in bits, written big-endian.
		long long1 = this.byteCount << 3;
		buf[bufIndex++] = (byte) (long1 >> 56);
		buf[bufIndex++] = (byte) (long1 >> 48);
		buf[bufIndex++] = (byte) (long1 >> 40);
		buf[bufIndex++] = (byte) (long1 >> 32);
		buf[bufIndex++] = (byte) (long1 >> 24);
		buf[bufIndex++] = (byte) (long1 >> 16);
		buf[bufIndex++] = (byte) (long1 >> 8);
		buf[bufIndex++] = (byte) long1;
		int blockCount = bufIndex / 64;
		int offset = 0;
		for (int i = 0; i < blockCount; i++)
		{
			this.processBlock(buf, offset);
			offset += 64;
		}
		// The five state words are written big-endian into out, then the state is reset for the
		// next message.
		Sha1Digest.encodeInt(out, 0, this.wordA);
		Sha1Digest.encodeInt(out, 4, this.wordB);
		Sha1Digest.encodeInt(out, 8, this.wordC);
		Sha1Digest.encodeInt(out, 12, this.wordD);
		Sha1Digest.encodeInt(out, 16, this.wordE);
		this.reset();
	}
	private static void encodeInt(byte[] buf, int offset, int value)
	{
		buf[offset++] = (byte) (value >> 24);
		buf[offset++] = (byte) (value >> 16);
		buf[offset++] = (byte) (value >> 8);
		buf[offset++] = (byte) value;
	}
	private void processBlock(byte[] buf, int offset)
	{
		int i;
		int wordA = this.wordA;
		int wordB = this.wordB;
		int wordC = this.wordC;
		int wordD = this.wordD;
		int wordE = this.wordE;
		int t = 0;
		while (t < 16)
		{
			// Every 4 bytes form one big-endian word. The top byte needs no mask, because the
			// shift by 24 discards its sign extension.
			schedule[t] = (buf[offset++] << 24)
					| ((buf[offset++] & 0xFF) << 16)
					| ((buf[offset++] & 0xFF) << 8)
					| (buf[offset++] & 0xFF);
			t++;
		}
		t = 16;
		while (t < 80)
		{
			// Words 16 to 79 are the XOR of four earlier words, rotated left by 1.
			i = (schedule[t - 3] ^ schedule[t - 8] ^ schedule[t - 14] ^ schedule[t - 16]);
			schedule[t] = (i << 1) | (i >>> 31);
			t++;
		}
		// The four rounds of 20 steps differ only in the mixing function (choose, parity,
		// majority, then parity again) and in the constant added. Each step rotates A left by 5
		// and B left by 30, the same as right by 2.
		i = 0;
		while (i < 20)
		{
			int f = (wordB & wordC) | ((~wordB) & wordD);
			int q = schedule[i];
			int temp = (wordA << 5) | (wordA >>> 27);
			temp += f + wordE + q;
			temp += 0x5A827999;
			wordE = wordD;
			wordD = wordC;
			wordC = (wordB << 30) | (wordB >>> 2);
			wordB = wordA;
			wordA = temp;
			i++;
		}
		i = 20;
		while (i < 40)
		{
			int f = wordB ^ wordC ^ wordD;
			int q = schedule[i];
			int temp = (wordA << 5) | (wordA >>> 27);
			temp += f + wordE + q;
			temp += 0x6ED9EBA1;
			wordE = wordD;
			wordD = wordC;
			wordC = (wordB << 30) | (wordB >>> 2);
			wordB = wordA;
			wordA = temp;
			i++;
		}
		i = 40;
		while (i < 60)
		{
			int f = (wordB & wordC) | (wordB & wordD) | (wordC & wordD);
			int q = schedule[i];
			int temp = (wordA << 5) | (wordA >>> 27);
			temp += f + wordE + q;
			temp += 0x8F1BBCDC;
			wordE = wordD;
			wordD = wordC;
			wordC = (wordB << 30) | (wordB >>> 2);
			wordB = wordA;
			wordA = temp;
			i++;
		}
		i = 60;
		while (i < 80)
		{
			int f = wordB ^ wordC ^ wordD;
			int q = schedule[i];
			int temp = (wordA << 5) | (wordA >>> 27);
			temp += f + wordE + q;
			temp += 0xCA62C1D6;
			wordE = wordD;
			wordD = wordC;
			wordC = (wordB << 30) | (wordB >>> 2);
			wordB = wordA;
			wordA = temp;
			i++;
		}
		// The block's result is added into the running state, with int overflow wrapping as the
		// algorithm requires.
		this.wordA += wordA;
		this.wordB += wordB;
		this.wordC += wordC;
		this.wordD += wordD;
		this.wordE += wordE;
	}
	public Sha1Digest()
	{
		wordA = 0;
		wordB = 0;
		wordC = 0;
		wordD = 0;
		wordE = 0;
		byteCount = 0;
		buffer = new byte[128];
		reset();
	}
}
