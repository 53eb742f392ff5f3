/*
 * Declares an abstract JUnit suite of the jobs each crypto device must do; a subclass supplies the
 * device through device() and inherits every test. Each test makes keys on the device and has the
 * device sign, issue certificates, CRLs and OCSP responses, or encrypt. The output is then checked
 * with javasafeengine and BouncyCastle rather than with the device. The profile and the CRL
 * template are read once from files in the working directory and shared by all tests.
 */
package com.alderel.cryptoDevice;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.alderelX509v2CRLBuilder;
import com.alderel.safeengine.javasafeengine;

/** The jobs every crypto device does, run on each device by its subclass. */
public abstract class DeviceJobsTest {
	/**
	 * makeCert.txt and makeCRL.txt must be readable from the working directory: otherwise
	 * readBufferFromFilePath returns null, new String(null) throws, and the class can't be
	 * initialised.
	 */
	public static final String PROFILE = new String(alderelUtils.readBufferFromFilePath("makeCert.txt"));
	public static final String CRL_TEMPLATE = new String(alderelUtils.readBufferFromFilePath("makeCRL.txt"));
	/**
	 * A base64 DER OCSP request, turned into bytes with b64tohex before the OCSP test uses it.
	 */
	public static final String OCSP_REQUEST = "MFYwVKADAgECME0wSzBJMAkGBSsOAwIaBQAEFKDV+4Avs0Myv/wjbT107ykUf2f7BBRWiN7jGEOCt3KkJutEqWLQh8SsJgIQV6Lck8IPZKq7qXdrH6K92A==";
	static final byte[] DATA = "ACME".getBytes();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected abstract alderelCryptoDevice device();

	/**
	 * Copies the shared profile with only basic.serialnumber replaced; the serial is read as hex,
	 * so "01", "02" and "03" become certificate serials 1, 2 and 3, which check() looks up in the
	 * CRLs.
	 */
	public static String profile(String serial) {
		JSONObject json = new JSONObject(PROFILE);
		json.getJSONObject("basic").put("serialnumber", serial);
		return json.toString();
	}

	static X509Certificate x509(byte[] der) {
		return (X509Certificate) javasafeengine.getCertificateFromBuffer(der);
	}

	@Test
	public void keyPairsAndSignatures() throws Exception {
		KeyPair rsa = device().genRSAKeyPairFromCryptoDevice(1, 2048);
		KeyPair sm2 = device().genSM2KeyPairFromCryptoDevice(1);
		assertEquals("RSA", rsa.getPublic().getAlgorithm());
		// A device SM2 public key exports as the 65-byte uncompressed point: the 0x04 prefix, then
		// 32-byte x and y.
		assertEquals(65, javasafeengine.getSM2PublicKey(sm2.getPublic()).length);
		byte[] rsaSign = device().doRSASignWithDeviceKeyPair(rsa, DATA, 65540);
		// The verify helpers return 0 on a match and -1 on a mismatch; signing with ID 65540 must
		// give a SHA256withRSA signature, and the stream variant with 65538 must give SHA1withRSA.
		assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(rsa.getPublic(), DATA, rsaSign, "SHA256withRSA"));
		byte[] rsaStream = device().doRSASignWithDeviceKeyPairByStream(rsa, new ByteArrayInputStream(DATA), 65538);
		assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(rsa.getPublic(), DATA, rsaStream, "SHA1withRSA"));
		byte[] sm2Sign = device().doSM2SignWithDeviceKeyPair(sm2, DATA);
		assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(sm2.getPublic(), DATA, sm2Sign));
		byte[] sm2Stream = device().doSM2SignWithDeviceKeyPairByStream(sm2, new ByteArrayInputStream(DATA));
		// Verification accepts the SM2 key either as a PublicKey or as the raw point bytes.
		assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(javasafeengine.getSM2PublicKey(sm2.getPublic()), DATA, sm2Stream));
		assertEquals(-1, javasafeengine.verifySignWithSM2PublicKey(sm2.getPublic(), "ACMF".getBytes(), sm2Stream));
	}

	@Test
	public void pkcs7SignatureAttachedAndDetached() throws Exception {
		KeyPair rsa = device().genRSAKeyPairFromCryptoDevice(1, 2048);
		// A null second argument issues the certificate for the signing pair's own key.
		byte[] cert = device().generateRSACertWithDeviceKeyPair(rsa, null, 65540, PROFILE);
		// The last argument selects attached content (true) or detached content (false); a
		// detached signature verifies only when the same data is passed in.
		assertEquals(0, javasafeengine.verifyRSAsignWithPKCS7(device().doRSAPKCS7signWithDeviceKeyPair(rsa, cert, DATA, 65540, true)));
		byte[] detached = device().doRSAPKCS7signWithDeviceKeyPair(rsa, cert, DATA, 65540, false);
		assertEquals(0, javasafeengine.verifyRSAsignWithPKCS7(detached, DATA));
		assertEquals(-1, javasafeengine.verifyRSAsignWithPKCS7(detached, "ACMF".getBytes()));
	}

	@Test
	public void csrs() throws Exception {
		KeyPair rsa = device().genRSAKeyPairFromCryptoDevice(1, 2048);
		JSONObject rsaCsr = new JSONObject(javasafeengine.getJSONStringOfP10FromCSR(device().generateRSACsrWithDeviceKeyPair(rsa, 65538, "C=CN,CN=acmeTest")));
		assertEquals("acmeTest", rsaCsr.getString("CN"));
		assertEquals(javasafeengine.hex2b64(rsa.getPublic().getEncoded()), rsaCsr.getString("PUBKEY"));
		KeyPair sm2 = device().genSM2KeyPairFromCryptoDevice(1);
		JSONObject sm2Csr = new JSONObject(javasafeengine.getJSONStringOfP10FromCSR(device().generateSM2CsrWithDeviceKeyPair(sm2, "C=CN,CN=acmeTest")));
		assertEquals(131328, sm2Csr.getInt("ASYM_ALG_ID"));
		assertEquals(javasafeengine.hex2b64(javasafeengine.getSM2PublicKey(sm2.getPublic())), sm2Csr.getString("PUBKEY"));
	}

	@Test
	public void certificatesForAnotherKeyAndSelfSigned() throws Exception {
		KeyPair rsa = device().genRSAKeyPairFromCryptoDevice(1, 2048), other = device().genRSAKeyPairFromCryptoDevice(2, 2048);
		// Passing another key's encoding issues the certificate for that key, while the device
		// pair still signs it.
		X509Certificate rsaCert = x509(device().generateRSACertWithDeviceKeyPair(rsa, other.getPublic().getEncoded(), 65540, PROFILE));
		assertEquals(other.getPublic(), rsaCert.getPublicKey());
		rsaCert.verify(rsa.getPublic());
		assertEquals(rsa.getPublic(), x509(device().generateRSACertWithDeviceKeyPair(rsa, null, 65541, PROFILE)).getPublicKey());

		KeyPair sm2 = device().genSM2KeyPairFromCryptoDevice(1), sm2Other = device().genSM2KeyPairFromCryptoDevice(2);
		X509Certificate sm2Cert = x509(device().generateSM2CertWithDeviceKeyPair(sm2, javasafeengine.getSM2PublicKey(sm2Other.getPublic()), PROFILE));
		assertArrayEquals(javasafeengine.getSM2PublicKey(sm2Other.getPublic()), javasafeengine.getSM2PublicKey(sm2Cert.getPublicKey()));
		sm2Cert.verify(sm2.getPublic(), "BC");
		X509Certificate self = x509(device().generateSM2CertWithDeviceKeyPair(sm2, null, PROFILE));
		self.verify(sm2.getPublic(), "BC");
		// Self-signed SM2 certificates must carry this fixed signature algorithm OID.
		assertEquals("1.2.156.10197.1.501", self.getSigAlgOID());
	}

	@Test
	public void crlsFreshFromPreviousFileAndFromFolder() throws Exception {
		KeyPair rsa = device().genRSAKeyPairFromCryptoDevice(1, 2048);
		KeyPair sm2 = device().genSM2KeyPairFromCryptoDevice(1);
		// The three certificates differ only in serial, so each CRL below can be told apart by
		// which of serials 1 to 3 it lists.
		byte[] cert1 = device().generateRSACertWithDeviceKeyPair(rsa, null, 65540, profile("01"));
		byte[] cert2 = device().generateRSACertWithDeviceKeyPair(rsa, null, 65540, profile("02"));
		byte[] cert3 = device().generateRSACertWithDeviceKeyPair(rsa, null, 65540, profile("03"));
		File folder = tmp.newFolder();
		File first = new File(folder, "first.crl");
		write(first, check(device().generateRSACrlWithDeviceKeyPair(rsa, cert1, 65540, CRL_TEMPLATE), rsa, 1));
		// The previous-CRL variant keeps the entries of first.crl and adds serial 2.
		write(new File(folder, "second.crl"), check(device().generateRSACrlWithDeviceKeyPairByPreviousCrlPath(rsa, cert2, 65540, CRL_TEMPLATE, first.getPath()), rsa, 1, 2));
		// The folder holds first.crl and second.crl, so serial 1 appears twice on input, yet the
		// result must list exactly three entries.
		check(device().generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(rsa, cert3, 65540, CRL_TEMPLATE, folder.getPath()), rsa, 1, 2, 3);
		// A previous-CRL path that doesn't exist yields null, not a CRL holding only the new
		// entry.
		assertNull(device().generateRSACrlWithDeviceKeyPairByPreviousCrlPath(rsa, cert2, 65540, CRL_TEMPLATE, new File(folder, "none.crl").getPath()));

		folder = tmp.newFolder();
		first = new File(folder, "first.crl");
		// The SM2 run reuses the RSA certificates as revoked certificates, since only their
		// serials go into the CRL.
		write(first, check(device().generateSM2CrlWithDeviceKeyPair(sm2, cert1, CRL_TEMPLATE), sm2, 1));
		write(new File(folder, "second.crl"), check(device().generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(sm2, cert2, CRL_TEMPLATE, first.getPath()), sm2, 1, 2));
		check(device().generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(sm2, cert3, CRL_TEMPLATE, folder.getPath()), sm2, 1, 2, 3);
	}

	/**
	 * Verifies the CRL with the signer's public key through the BC provider, then checks the
	 * issuer, the entry count and each expected serial; it returns the input so a write can chain
	 * on it.
	 */
	static byte[] check(byte[] crlData, KeyPair signer, int... serials) throws Exception {
		X509CRL crl = alderelX509v2CRLBuilder.getX509CRLFromBuffer(crlData);
		crl.verify(signer.getPublic(), "BC");
		// The issuer is printed in RFC 2253 order, last RDN first.
		assertEquals("OU=SafeEngine,O=ACME,CN=ACME Test CA,C=CN", crl.getIssuerX500Principal().getName());
		assertEquals(serials.length, crl.getRevokedCertificates().size());
		for (int serial : serials) {
			assertNotNull(crl.getRevokedCertificate(BigInteger.valueOf(serial)));
		}
		return crlData;
	}

	static void write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	@Test
	public void ocspResponsesGoodAndRevoked() throws Exception {
		KeyPair rsa = device().genRSAKeyPairFromCryptoDevice(1, 2048);
		byte[] issuer = device().generateRSACertWithDeviceKeyPair(rsa, null, 65540, PROFILE);
		byte[] request = javasafeengine.b64tohex(OCSP_REQUEST);
		BasicOCSPResp good = basic(device().generateRSAocspWithDeviceKeyPair(rsa, issuer, request, 65540, "{\"response\":{\"certStatus\":\"good\"}}"), rsa);
		// BouncyCastle represents a good status as null, so a null status is the good case.
		assertNull(good.getResponses()[0].getCertStatus());
		assertEquals(new BigInteger("57a2dc93c20f64aabba9776b1fa2bdd8", 16), good.getResponses()[0].getCertID().getSerialNumber());

		KeyPair sm2 = device().genSM2KeyPairFromCryptoDevice(1);
		byte[] sm2Issuer = device().generateSM2CertWithDeviceKeyPair(sm2, null, PROFILE);
		BasicOCSPResp revoked = basic(device().generateSM2ocspWithDeviceKeyPair(sm2, sm2Issuer, request,
				"{\"response\":{\"certStatus\":\"revoked\",\"revocationTime\":\"20250601000000\"}}"), sm2);
		assertTrue(revoked.getResponses()[0].getCertStatus() instanceof RevokedStatus);
		// An option with responseStatus 3 in place of a response section must give a TRY_LATER
		// response, 3 being tryLater among the OCSP response status codes.
		assertEquals(OCSPResp.TRY_LATER, new OCSPResp(device().generateRSAocspWithDeviceKeyPair(rsa, issuer, request, 65540, "{\"responseStatus\":3}")).getStatus());
	}

	/**
	 * Accepts only a successful response, and checks its signature against the signer's public key
	 * before returning the basic response.
	 */
	static BasicOCSPResp basic(byte[] der, KeyPair signer) throws Exception {
		OCSPResp resp = new OCSPResp(der);
		assertEquals(OCSPResp.SUCCESSFUL, resp.getStatus());
		BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
		assertTrue(basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(signer.getPublic())));
		return basic;
	}

	@Test
	public void decryptionAndEnvelopes() throws Exception {
		KeyPair sm2 = device().genSM2KeyPairFromCryptoDevice(1);
		byte[] sm2Cert = device().generateSM2CertWithDeviceKeyPair(sm2, null, PROFILE);
		byte[] envelope = device().encodeSM2EnvelopeByDevice(DATA, sm2Cert, 1025);
		assertArrayEquals(DATA, device().decodeSM2EnvelopeWithDeviceKeyPair(sm2, envelope));
		KeyPair other = device().genSM2KeyPairFromCryptoDevice(2);
		// Opening the envelope with a different key pair must give null rather than wrong data.
		assertNull(device().decodeSM2EnvelopeWithDeviceKeyPair(other, envelope));

		KeyPair rsa = device().genRSAKeyPairFromCryptoDevice(1, 2048);
		byte[] rsaCert = device().generateRSACertWithDeviceKeyPair(rsa, null, 65540, PROFILE);
		byte[] standard = javasafeengine.getInstance().encodeRSAEnveloperByALDERELStandard(DATA, rsaCert);
		// An envelope built in software by javasafeengine must open on the device with algorithm
		// ID 6.
		assertArrayEquals(DATA, device().decodeRSAEnveloperByALDERELStandard(rsa, standard, 6));
		// One hundred zero bytes are not a valid envelope and give null.
		assertNull(device().decodeRSAEnveloperByALDERELStandard(rsa, new byte[100], 6));
	}

	@Test
	public void symmetricAndRandomByDevice() throws Exception {
		byte[] key = javasafeengine.calc128bitSymkey("password");
		for (int alg : new int[] { 1025, 6 }) {
			byte[] cipher = device().doSymEncryptByDevice(DATA, alg, key);
			// The 4-byte DATA encrypts to one 16-byte block under both IDs.
			assertEquals(16, cipher.length);
			assertArrayEquals(DATA, device().doSymDecryptByDevice(cipher, alg, key));
		}
		// The device and the software engine with padType 0 must give identical ciphertext under
		// ID 1025, so that encryption is deterministic for a fixed key.
		assertArrayEquals(javasafeengine.getInstance().doSymEncrypt(1025, DATA, key, 0), device().doSymEncryptByDevice(DATA, 1025, key));
		// The first argument is 0 here; only the requested length of 32 is checked.
		assertEquals(32, device().genRandomBytesByDevice(0, 32).length);
	}
}
