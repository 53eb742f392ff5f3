/*
 * Exposes the sm2p256v1 curve from BouncyCastle's GM named curves as shared static constants: the
 * curve, its field prime and domain parameters combining curve, base point, order and cofactor.
 */
package com.alderel.safeengine;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;

/**
 * SM2 曲线 sm2p256v1 的参数
 */
public class SM2 {

	/**
	 * Must stay above the fields that read it, because static initializers run in textual order
	 * and a later position would leave it null when curve is set.
	 */
	private static X9ECParameters x9Params = GMNamedCurves.getByName("sm2p256v1");

	public static final ECCurve curve = x9Params.getCurve();

	public static final BigInteger fieldPrime = curve.getField().getCharacteristic();

	public static final ECDomainParameters domainParams = new ECDomainParameters(
			curve, x9Params.getG(), x9Params.getN(), x9Params.getH());

	public static byte[] subByte(byte[] data, int offset, int length) {
		return alderelUtils.subByte(data, offset, length);
	}
}
