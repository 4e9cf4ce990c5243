/*
 * Abstract hash function: subclasses absorb bytes with update and write the result with finish,
 * while updateAll and digest wrap those calls for a whole array and for a new array of
 * getDigestLength bytes.
 */
package net.brinevio.everlands;

public abstract class Digest {
	public abstract String getAlgorithmName();
	public abstract int getDigestLength();
	public abstract void update(byte[] data, int index, int size);
	public abstract void finish(byte[] result, int index);
	public abstract void reset();
	public final void updateAll(byte[] data)
	{
		this.update(data, 0, data.length);
	}
	public final byte[] digest()
	{
		byte[] buf = new byte[this.getDigestLength()];
		this.finish(buf, 0);
		return buf;
	}
}
