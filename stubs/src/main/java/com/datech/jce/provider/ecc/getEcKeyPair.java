/*
 * Stand-in for the Datech device's library (the real one ships with the hardware and can't be had
 * here): builds an SM2 public key from the coordinates of its point, with BouncyCastle.
 */
package com.datech.jce.provider.ecc;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;

import org.bouncycastle.jce.spec.ECPublicKeySpec;

import com.datech.jce.provider.DatechCryptoProvider;

public class getEcKeyPair {

	public static PublicKey getSM2PublicKey(byte[] x, byte[] y) {
		try {
			ECPublicKeySpec spec = new ECPublicKeySpec(DatechCryptoProvider.SM2_SPEC.getCurve()
					.createPoint(new BigInteger(1, x), new BigInteger(1, y)), DatechCryptoProvider.SM2_SPEC);
			return KeyFactory.getInstance("EC", "BC").generatePublic(spec);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
