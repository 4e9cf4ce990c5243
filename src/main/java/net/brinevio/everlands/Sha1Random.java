/*
 * Deterministic byte generator seeded from a long. 20 seed bytes feed a running SHA-1, and
 * whenever the 20-byte pool is used up, reseed replaces it with the hash of everything fed so far
 * and feeds that hash back in. nextLong reads 8 pool bytes at a time, crossing into a fresh pool
 * when needed.
 */
package net.brinevio.everlands;

import mojo.Platform;

public final class Sha1Random {
	
	public final long nextLong()
	{
		long result = 0L;
		byte[] buf = this.outputBuffer;
		int pos = this.position;
		if (pos >= seedState.length)
		{
			reseed();
			pos = 0;
		}
		for (int i = 0; i < 8;)
		{
			// A long may straddle a reseed: at position 16, 4 bytes come from the old pool and 4
			// from the new one, leaving position 4.
			int j = Math.min(seedState.length - pos, 8 - i);
			Platform.copyArray(seedState, pos, buf, i, j);
			i += j;
			pos += j;
			if (pos >= seedState.length)
			{
				reseed();
				pos = 0;
			}
		}
		this.position = pos;
		// The 8 bytes are combined big-endian.
		for (int i = 0; i < 8; i++)
		{
			result = (result << 8) | (long) (buf[i] & 0xFF);
		}
		return result;
	}
	public Sha1Random(long seed)
	{
		this.outputDigest = new Sha1Digest();
		this.reseedDigest = new Sha1Digest();
		this.outputBuffer = new byte[8];
		this.seedState = new byte[20];
		int offset = 0;
		for (int i = 0; i < 5; i++)
		{
			// A 48-bit linear congruential step; bits 16 to 47 are stored low byte first, filling
			// 4 of the 20 seed bytes per round.
			seed = (seed * 0x5DEECE66DL + 0xB) & 0xFFFFFFFFFFFFL;
			long top32 = seed >> 16;
			this.seedState[offset++] = (byte) (0xFF & (top32 >> 0));
			this.seedState[offset++] = (byte) (0xFF & (top32 >> 8));
			this.seedState[offset++] = (byte) (0xFF & (top32 >> 16));
			this.seedState[offset++] = (byte) (0xFF & (top32 >> 24));
		}
		byte[] buf = this.seedState;
		this.outputDigest.update(buf, 0, buf.length);
		// Marking the pool as used up makes the first nextLong reseed before returning anything,
		// so the raw seed bytes are never output.
		this.position = buf.length;
	}
	private final Sha1Digest outputDigest;
	private final Sha1Digest reseedDigest;
	private final byte[] outputBuffer;
	private final byte[] seedState;
	private int position;
	private void reseed()
	{
		// Finishing a copy keeps outputDigest running, so each new pool hashes the seed and every
		// earlier pool.
		this.reseedDigest.copyFrom(this.outputDigest);
		this.reseedDigest.finish(this.seedState, 0);
		this.outputDigest.update(seedState, 0, seedState.length);
	}
}
