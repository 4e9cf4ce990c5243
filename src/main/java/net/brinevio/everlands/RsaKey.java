/*
 * Holds an RSA modulus and exponent as public fields; RsaPkcs1Mac verifies signatures with one.
 */
package net.brinevio.everlands;

import java.math.BigInteger;

public final class RsaKey {
	public RsaKey()
	{
	}
	public RsaKey(BigInteger modulus, BigInteger exponent)
	{
		this.modulus = modulus;
		this.exponent = exponent;
	}
	public BigInteger modulus;
	public BigInteger exponent;
}
