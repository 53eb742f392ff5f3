/*
 * Runs every shared device job against the Datech device, and adds checks of its index mapping,
 * its extra symmetric algorithm IDs and CRL re-signing.
 */
package com.alderel.cryptoDevice;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.cert.X509CRL;

import org.junit.Test;

import com.alderel.safeengine.alderelX509v2CRLBuilder;

/** The Datech device, on its stand-in provider. */
public class DatechStdTest extends DeviceJobsTest {
	protected alderelCryptoDevice device() {
		return alderelDatechStd.getInstance();
	}

	@Test
	public void sm2IndexMapping() {
		// GM index 3 maps to device slot 8 for signing and slot 7 for encryption, while indexes 0
		// and -1 both map to 0.
		assertEquals(8, device().calcDeviceSM2signIndexFromGmSM2Index(3));
		assertEquals(7, device().calcDeviceSM2encryptIndexFromGmSM2Index(3));
		assertEquals(0, device().calcDeviceSM2signIndexFromGmSM2Index(0));
		assertEquals(0, device().calcDeviceSM2encryptIndexFromGmSM2Index(-1));
	}

	@Test
	public void sm1AndSsf33RoundTrip() {
		byte[] key = "1234567890asdfgh".getBytes();
		for (int alg : new int[] { 257, 513 }) {
			byte[] cipher = device().doSymEncryptByDevice(DATA, alg, key);
			// The 4-byte DATA comes back as one 16-byte block under both algorithm IDs.
			assertEquals(16, cipher.length);
			assertArrayEquals(DATA, device().doSymDecryptByDevice(cipher, alg, key));
		}
	}

	@Test
	public void sm2CrlResigned() throws Exception {
		alderelDatechStd datech = alderelDatechStd.getInstance();
		KeyPair first = datech.genSM2KeyPairFromCryptoDevice(1), second = datech.genSM2KeyPairFromCryptoDevice(2);
		byte[] cert = datech.generateSM2CertWithDeviceKeyPair(first, (byte[]) null, PROFILE);
		byte[] crl = datech.generateSM2CrlWithDeviceKeyPair(first, cert, CRL_TEMPLATE);
		// A CRL issued with the first key pair is re-signed with the second, so it must verify
		// under the second public key and still hold its single revoked entry.
		X509CRL resigned = alderelX509v2CRLBuilder.getX509CRLFromBuffer(datech.rebuildSM2CrlWithDeviceKeyPair(second, crl));
		resigned.verify(second.getPublic(), "BC");
		assertEquals(1, resigned.getRevokedCertificates().size());
	}
}
