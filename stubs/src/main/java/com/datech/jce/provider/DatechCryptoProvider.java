/*
 * Stand-in for the Datech device's library (the real one ships with the hardware and can't be had
 * here): the "DatechCrypto" JCE provider, with every service done in software by BouncyCastle.
 * Key indexes ("RsaKey<n>", "EccKey<n>") select no stored key: they name the device's random source.
 * SM1 and SSF33 are secret algorithms that exist only inside the device: this stand-in runs SM4
 * under those names, so its results are not those of the real device.
 */
package com.datech.jce.provider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.util.Arrays;

public class DatechCryptoProvider extends Provider {

	private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
	public static final ECParameterSpec SM2_SPEC = new ECParameterSpec(SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN());
	private static final String BC = "org.bouncycastle.jcajce.provider.";

	public DatechCryptoProvider() {
		super("DatechCrypto", 1.0, "DatechCrypto stand-in on BouncyCastle");
		put("SecureRandom.DevRandom", BC + "drbg.DRBG$Default");
		put("KeyPairGenerator.RSA", BC + "asymmetric.rsa.KeyPairGeneratorSpi");
		put("KeyPairGenerator.Ecc", EccKeyPairGenerator.class.getName());
		String[][] rsaSignatures = { { "SHA1", "SHA1/RSA" }, { "SHA256", "SHA-256/RSA/PKCS#1" }, { "SHA384", "SHA-384/RSA/PKCS#1" },
				{ "SHA512", "SHA-512/RSA/PKCS#1" } };
		for (String[] names : rsaSignatures) {
			put("Signature." + names[1], BC + "asymmetric.rsa.DigestSignatureSpi$" + names[0]);
			put("Signature." + names[0] + "WITHRSA", BC + "asymmetric.rsa.DigestSignatureSpi$" + names[0]);
		}
		put("Signature.SM3/ECC", BC + "asymmetric.ec.GMSignatureSpi$sm3WithSM2");
		put("Signature.SM3WITHSM2", BC + "asymmetric.ec.GMSignatureSpi$sm3WithSM2");
		put("Signature.1.2.156.10197.1.501", BC + "asymmetric.ec.GMSignatureSpi$sm3WithSM2");
		put("Cipher.RSA/ECB/PKCS1Padding", BC + "asymmetric.rsa.CipherSpi$PKCS1v1_5Padding");
		put("Cipher.ECC/ECB/PKCS1Padding", Sm2Decipher.class.getName());
		put("Cipher.SM1", BC + "symmetric.SM4$ECB");
		put("Cipher.SSF33", BC + "symmetric.SM4$ECB");
	}

	@Override
	public Service getService(String type, String algorithm) {
		if ("SecureRandom".equals(type) && algorithm.matches("(RsaKey|EccKey)\\d+")) {
			return super.getService(type, "DevRandom");
		}
		return super.getService(type, algorithm);
	}

	/** SM2 key pairs on sm2p256v1, whatever key size initialize is given. */
	public static class EccKeyPairGenerator extends org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi.EC {
		@Override
		public void initialize(int strength, SecureRandom random) {
			try {
				initialize(SM2_SPEC, random);
			} catch (InvalidAlgorithmParameterException e) {
				throw new InvalidParameterException(e.toString());
			}
		}
	}

	/** SM2 decryption of SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING cipherText }. */
	public static class Sm2Decipher extends CipherSpi {
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private BCECPrivateKey key;

		protected void engineInit(int opmode, Key key, SecureRandom random) {
			if (opmode != javax.crypto.Cipher.DECRYPT_MODE) {
				throw new UnsupportedOperationException("the device stand-in only decrypts with SM2");
			}
			this.key = (BCECPrivateKey) key;
			buffer.reset();
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) {
			engineInit(opmode, key, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) {
			engineInit(opmode, key, random);
		}

		protected byte[] engineUpdate(byte[] input, int offset, int len) {
			buffer.write(input, offset, len);
			return new byte[0];
		}

		protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) {
			buffer.write(input, offset, len);
			return 0;
		}

		protected byte[] engineDoFinal(byte[] input, int offset, int len) throws BadPaddingException {
			if (input != null) {
				buffer.write(input, offset, len);
			}
			try {
				ASN1Sequence seq = ASN1Sequence.getInstance(buffer.toByteArray());
				BigInteger x = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
				BigInteger y = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
				byte[] c1 = SM2_CURVE.getCurve().createPoint(x, y).getEncoded(false);
				byte[] c3 = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
				byte[] c2 = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
				SM2Engine engine = new SM2Engine();
				engine.init(false, new ECPrivateKeyParameters(key.getD(),
						new ECDomainParameters(SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN())));
				byte[] c1c2c3 = Arrays.concatenate(c1, c2, c3);
				return engine.processBlock(c1c2c3, 0, c1c2c3.length);
			} catch (Exception e) {
				throw new BadPaddingException(e.toString());
			} finally {
				buffer.reset();
			}
		}

		protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset) throws BadPaddingException {
			byte[] plain = engineDoFinal(input, offset, len);
			System.arraycopy(plain, 0, output, outOffset, plain.length);
			return plain.length;
		}

		protected void engineSetMode(String mode) {
		}

		protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		}

		protected int engineGetBlockSize() {
			return 0;
		}

		protected int engineGetOutputSize(int inputLen) {
			return buffer.size() + inputLen;
		}

		protected byte[] engineGetIV() {
			return null;
		}

		protected AlgorithmParameters engineGetParameters() {
			return null;
		}
	}
}
