/*
 * Keyed hash over a 64-byte block, built on any Digest. The constructor prepares the inner and
 * outer key pads and starts the inner hash. update feeds message bytes straight into that hash.
 * doFinal finishes the inner hash, hashes the result under the outer pad, and restarts the inner
 * hash so the same object can handle the next message.
 */
package net.brinevio.everlands;

import mojo.Platform;

public final class Hmac extends Mac {
    private Digest digest;
    /**
     * Digest-sized scratch for the inner result; the constructor also uses it to hold the hash of
     * a long key.
     */
    private byte[] hashedKey;
    private byte[] innerPad;
    private byte[] outerPad;
    @Override
    public final int getMacSize()
    {
        return digest.getDigestLength();
    }
    private void restartInner()
    {
        digest.reset();
        digest.updateAll(innerPad);
    }
    @Override
    public final void update(byte[] src, int offset, int length)
    {
        digest.update(src, offset, length);
    }
    @Override
    public final void doFinal(byte[] dest, int offset)
    {
        // Starting the outer hash right after finish assumes finish leaves the digest reset, as
        // Sha1Digest.finish does.
        digest.finish(hashedKey, 0);
        digest.updateAll(outerPad);
        digest.updateAll(hashedKey);
        digest.finish(hashedKey, 0);
        Platform.copyArray(hashedKey, 0, dest, offset, hashedKey.length);
        restartInner();
    }
    @Override
    public final boolean verifyMac(byte[] mac)
    {
        // computeMac finishes the message fed so far, so verifying also restarts the inner hash
        // for the next message.
        return UrlUtil.arraysEqual(mac, computeMac());
    }
    public Hmac(Digest digest, byte[] key)
    {
        super();
        this.digest = null;
        this.hashedKey = null;
        this.innerPad = null;
        this.outerPad = null;
        this.digest = digest;
        this.hashedKey = new byte[digest.getDigestLength()];
        // Keys longer than 64 bytes are replaced by their hash, so a 100-byte key becomes 20 bytes
        // with SHA-1. Shorter keys end up zero-padded, because the new pad arrays start as zeros.
        if (key.length > 64)
        {
            digest.reset();
            digest.updateAll(key);
            digest.finish(this.hashedKey, 0);
            key = hashedKey;
        }
        this.innerPad = new byte[64];
        this.outerPad = new byte[64];
        Platform.copyArray(key, 0, innerPad, 0, key.length);
        Platform.copyArray(key, 0, outerPad, 0, key.length);
        // XOR with 0x36 and 0x5C produces the inner and outer pads defined by the HMAC standard.
        for (int i = 0; i < 64; i++)
        {
            innerPad[i] ^= 0x36;
            outerPad[i] ^= 0x5C;
        }
        restartInner();
    }
}
