/*
 * Runs the shared device jobs on the LocalCrypto device. Also covers the factory lookups and the
 * calls that exist only on alderelLocalStd: key-map export and import, PFX packing, PKCS#7
 * envelopes and SM2 signed data.
 */
package com.alderel.cryptoDevice;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.util.Map;

import org.junit.Test;

import com.alderel.safeengine.alderelEnvelopeStructure;
import com.alderel.safeengine.javasafeengine;

/** The LocalCrypto device, as the factory gives it, and what App calls beyond the interface. */
public class LocalStdTest extends DeviceJobsTest {
	/**
	 * Obtained once through the factory and cast, so a factory returning another type would fail
	 * class initialisation.
	 */
	static final alderelLocalStd local = (alderelLocalStd) alderelCryptoDeviceFactory.getInstance("LocalCrypto");

	protected alderelCryptoDevice device() {
		return local;
	}

	@Test
	public void factoryNamesItsDevices() {
		assertTrue(alderelCryptoDeviceFactory.getInstance("datechcrypto") instanceof alderelDatechStd);
		assertSame(local, alderelCryptoDeviceFactory.getInstance("LocalCrypto"));
		// getInstance returns one cached object per name, while newInstance builds a fresh one.
		assertNotSame(local, alderelCryptoDeviceFactory.newInstance("LocalCrypto"));
		assertNull(alderelCryptoDeviceFactory.getInstance("NoSuchCrypto"));
		// The local device uses GM indexes unchanged.
		assertEquals(3, local.calcDeviceSM2signIndexFromGmSM2Index(3));
		assertEquals(3, local.calcDeviceSM2encryptIndexFromGmSM2Index(3));
	}

	@Test
	public void keyMapsAndPfx() throws Exception {
		KeyPair rsa = local.genRSAKeyPairFromCryptoDevice(0, 2048);
		KeyPair rsaBack = local.getRSAKeyPairFromKeyMap(local.exportRSAKeyPair(rsa));
		assertEquals(rsa.getPublic(), rsaBack.getPublic());
		assertEquals(rsa.getPrivate(), rsaBack.getPrivate());
		KeyPair sm2 = local.genSM2KeyPairFromCryptoDevice(0);
		KeyPair sm2Back = local.getSM2KeyPairFromKeyMap(local.exportSM2KeyPair(sm2));
		// The restored SM2 pair is proven by signing with it and verifying under the original
		// public key.
		byte[] sign = local.doSM2SignWithDeviceKeyPair(sm2Back, DATA);
		assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(sm2.getPublic(), DATA, sign));

		for (KeyPair kp : new KeyPair[] { rsa, sm2 }) {
			byte[] cert = kp == rsa ? local.generateRSACertWithDeviceKeyPair(kp, null, 65540, PROFILE) : local.generateSM2CertWithDeviceKeyPair(kp, null, PROFILE);
			byte[] pfx = local.generatePFX(kp, cert, "12345678");
			// exportRSAKeyPairFromPFX opens SM2 PFX files too; it returns base64 of the private
			// key encoding under prikey and of the certificate under cert, or null for a wrong
			// password.
			Map<String, String> opened = local.exportRSAKeyPairFromPFX(pfx, "12345678");
			assertEquals(javasafeengine.hex2b64(kp.getPrivate().getEncoded()), opened.get("prikey"));
			assertEquals(javasafeengine.hex2b64(cert), opened.get("cert"));
			assertNull(local.exportRSAKeyPairFromPFX(pfx, "wrong"));
		}
	}

	@Test
	public void pkcs7EnvelopeAndSm2SignedData() throws Exception {
		KeyPair rsa = local.genRSAKeyPairFromCryptoDevice(0, 2048);
		byte[] cert = local.generateRSACertWithDeviceKeyPair(rsa, null, 65540, PROFILE);
		// The checks run in an instance initializer of an anonymous javasafeengine subclass, so
		// they execute during construction and call its envelope and decryption methods from
		// within the subclass.
		javasafeengine engine = new javasafeengine() {
			{
				alderelEnvelopeStructure env = parseEnveloper(local.doRSAPKCS7enveloperWithCert(cert, DATA));
				assertArrayEquals(DATA, doSymDecrypt(env.symAlgoID, env.cipherText, decryptByPrivateKey(rsa.getPrivate(), env.symkeyCipher), 0));
			}
		};
		assertNotNull(engine);
		KeyPair sm2 = local.genSM2KeyPairFromCryptoDevice(0);
		byte[] sm2Cert = local.generateSM2CertWithDeviceKeyPair(sm2, null, PROFILE);
		assertEquals(0, javasafeengine.verifyRSAsignWithPKCS7(local.doSM2SM2signWithDeviceKeyPair(sm2, sm2Cert, DATA)));
		KeyPair other = local.genSM2KeyPairFromCryptoDevice(0);
		// A signature made with a key that doesn't match the embedded certificate must fail
		// verification.
		assertEquals(-1, javasafeengine.verifyRSAsignWithPKCS7(local.doSM2SM2signWithDeviceKeyPair(other, sm2Cert, DATA)));
	}
}
