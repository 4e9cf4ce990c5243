/*
 * Abstract message authenticator: bytes go in through update or updateAll, doFinal or computeMac
 * write a result of getMacSize bytes, and verifyMac checks a given value against the data fed so
 * far.
 */
package net.brinevio.everlands;

public abstract class Mac {
	public abstract int getMacSize();
	public abstract void update(byte[] buf, int off, int len);
	public final void updateAll(byte[] src)
	{
		update(src, 0, src.length);
	}
	public abstract void doFinal(byte[] out, int off);
	public final byte[] computeMac()
	{
		byte[] mac = new byte[getMacSize()];
		doFinal(mac, 0);
		return mac;
	}
	public abstract boolean verifyMac(byte[] mac);
}
