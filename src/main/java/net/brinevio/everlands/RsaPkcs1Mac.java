/*
 * The supplied Digest hashes the message bytes. doFinal pads that hash with the prefix chosen for
 * the digest's algorithm and runs it through rsaCrypt with the private key's numbers to sign.
 * verifyMac runs a signature through rsaCrypt with the public key and compares the result with the
 * padded hash built the same way. Signing needs privateKey and verifying needs publicKey; the
 * other key may be null, and calling a method whose key is missing throws IllegalStateException.
 */
package net.brinevio.everlands;

import java.math.BigInteger;
import mojo.Platform;

/**
 * Implements the RSASSA-PKCS1-v1_5 variant of RSA signatures.
 */
public final class RsaPkcs1Mac extends Mac {
	
	private RsaKey publicKey;
	private Util privateKey;
	private Digest digest;
	private byte[] digestPrefix;
	@Override
	public final int getMacSize()
	{
		// The public key's modulus is used when both keys are set, and the size is 0 when neither
		// is. A 2048-bit modulus gives (2048 + 7) / 8 = 256 bytes; a 1023-bit one gives 128.
		int keySize = 0;
		if (publicKey != null)
		{
			keySize = publicKey.modulus.bitLength();
		} else if (privateKey != null)
		{
			keySize = privateKey.emptyBigInteger().bitLength();
		}
		return (keySize + 7) / 8;
	}
	@Override
	public final void update(byte[] buf, int off, int len)
	{
		digest.update(buf, off, len);
	}
	@Override
	public final void doFinal(byte[] sig, int sigOff)
	{
		if (privateKey == null)
		{
			throw new IllegalStateException();
		}
		// The padded block must be exactly the modulus length. rsaCrypt takes emptyBigInteger() as
		// the modulus and emptyBigInteger2() as the exponent.
		int keySizeBytes = (privateKey.emptyBigInteger().bitLength() + 7) / 8;
		byte[] dataDigest = digest.digest();
		byte[] padded = padPkcs1(digestPrefix, dataDigest, keySizeBytes);
		Util key = privateKey;
		byte[] signature = rsaCrypt(padded, key.emptyBigInteger(), key.emptyBigInteger2());
		Platform.copyArray(signature, 0, sig, sigOff, signature.length);
	}
	@Override
	public final boolean verifyMac(byte[] sig)
	{
		if (publicKey == null)
		{
			throw new IllegalStateException();
		}
		int keySizeBytes = (publicKey.modulus.bitLength() + 7) / 8;
		// A signature that is not exactly the modulus length is rejected before any arithmetic; the
		// digest is still cleared, so the next message starts afresh.
		if (sig.length != keySizeBytes)
		{
			digest.reset();
			return false;
		}
		// Any exception from the arithmetic or padding, such as a signature not below the modulus,
		// makes the check return false instead of propagating.
		try
		{
			byte[] dataDigest = digest.digest();
			RsaKey key = publicKey;
			byte[] decrypted = rsaCrypt(sig, key.modulus, key.exponent);
			byte[] padded = padPkcs1(digestPrefix, dataDigest, keySizeBytes);
			// The whole recovered block is compared with the expected padded block, byte for byte.
			return UrlUtil.arraysEqual(decrypted, padded);
		} catch (Exception ignored) {}
		return false;
	}
	private static byte[] rsaCrypt(byte[] data, BigInteger modulus, BigInteger exponent)
	{
		// The input is read as an unsigned big-endian number and must be below the modulus,
		// otherwise IllegalStateException is thrown.
		BigInteger dataInt = new BigInteger(1, data);
		if (dataInt.compareTo(modulus) >= 0)
		{
			throw new IllegalStateException();
		}
		dataInt = dataInt.modPow(exponent, modulus);
		// Since + binds tighter than >>, this is (bitLength + 7) >> 3, the modulus length in
		// bytes. toByteArray returns a minimal signed form, so the result is brought to that
		// length. With a 2048-bit modulus, a value whose top bit is set comes back as 257 bytes
		// led by a sign 0, which is dropped. A value below 2^2040 comes back shorter and is
		// right-aligned behind leading zeros.
		int keySize = modulus.bitLength() + 7 >> 3;
		data = dataInt.toByteArray();
		int dataLen = data.length;
		if (dataLen == keySize)
		{
			return data;
		}
		if (dataLen == keySize + 1 && data[0] == 0)
		{
			byte[] newData = new byte[keySize];
			Platform.copyArray(data, 1, newData, 0, keySize);
			return newData;
		}
		byte[] newData = new byte[keySize];
		Platform.copyArray(data, 0, newData, keySize - dataLen, dataLen);
		return newData;
	}
	private static byte[] padPkcs1(byte[] prefix, byte[] hash, int emLen)
	{
		// The block is 00 01, then padLen bytes of FF (-1 as a byte), then 00, the prefix and the
		// hash; at least 8 FF bytes are required. For a 256-byte block with the 19-byte SHA-256
		// prefix and a 32-byte hash, padLen is 256 - 19 - 32 - 3 = 202.
		int padLen = emLen - prefix.length - hash.length - 3;
		if (padLen < 8)
		{
			throw new IllegalArgumentException("emLen too short");
		}
		byte[] padded = new byte[emLen];
		padded[0] = 0;
		padded[1] = 1;
		int i = 2;
		for (int j = 0; j < padLen; j++)
			padded[i++] = -1;
		padded[i++] = 0;
		Platform.copyArray(prefix, 0, padded, i, prefix.length);
		Platform.copyArray(hash, 0, padded, i + prefix.length, hash.length);
		return padded;
	}
	private static final byte[] md2Prefix = new byte[] {
			0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10
	};
	private static final byte[] md5Prefix = new byte[] {
			0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10
	};
	private static final byte[] sha1Prefix = new byte[] {
			0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
	};
	private static final byte[] sha256Prefix = new byte[] {
			0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20
	};
	private static final byte[] sha384Prefix = new byte[] {
			0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30
	};
	private static final byte[] sha512Prefix = new byte[] {
			0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40
	};
	public RsaPkcs1Mac(Digest digest, RsaKey publicKey, Util privateKey)
	{
		super();
		this.publicKey = null;
		this.privateKey = null;
		this.digest = null;
		this.digest = digest;
		String algorithmName = digest.getAlgorithmName();
		// Only these six algorithm names are accepted; any other digest throws
		// IllegalArgumentException before the keys are stored.
		if (algorithmName.equals("MD2"))
		{
			digestPrefix = md2Prefix;
		} else if (algorithmName.equals("MD5"))
		{
			digestPrefix = md5Prefix;
		} else if (algorithmName.equals("SHA-1"))
		{
			digestPrefix = sha1Prefix;
		} else if (algorithmName.equals("SHA-256"))
		{
			digestPrefix = sha256Prefix;
		} else if (algorithmName.equals("SHA-384"))
		{
			digestPrefix = sha384Prefix;
		} else if (algorithmName.equals("SHA-512"))
		{
			digestPrefix = sha512Prefix;
		} else
		{
			throw new IllegalArgumentException();
		}
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}
}
