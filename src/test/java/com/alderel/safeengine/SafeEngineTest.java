/*
 * Checks the javasafeengine library and its helper classes in software, without a crypto device:
 * digests and encodings, symmetric ciphers, signature checks, PKCS#7, CSR and certificate parsing,
 * certificate building from profiles, envelopes, certificate chains and OCSP helpers. One RSA and
 * one SM2 key pair are made when the class loads and shared by every test. cert() turns a profile,
 * a signer pair and a subject pair into an X509Certificate. Expected values are either fixed
 * vectors or output produced another way, such as BouncyCastle signing, so each library call is
 * checked against an independent result.
 */
package com.alderel.safeengine;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Test;

/** The library jobs of com.alderel.safeengine, through its own calls. */
public class SafeEngineTest {
	static final String SM2_CSR = "MIHdMIGDAgAwIjENMAsGA1UEBh4EAEMATjERMA8GA1UEAx4IAHQAZQBzAHQwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAAQyfss/sW/C1CZMfOFR/4dGpE+HWP7eybe9TlOqgNThzt5IQj+7oKqCUF6t6q54qz7mu2uuwRY6hFLqTQZa8NDvoAAwCgYIKoEcz1UBg3UDSQAwRgIhAPWi+60U+3N+26gKonRYJwn4yyEdNXxB1mofIb2USy9LAiEA61Xj0NkZ/xVBL9De/cASnY3o0kOkjoHKcr2VElIbQ1M=";
	static final String OCSP_REQUEST = "MFYwVKADAgECME0wSzBJMAkGBSsOAwIaBQAEFKDV+4Avs0Myv/wjbT107ykUf2f7BBRWiN7jGEOCt3KkJutEqWLQh8SsJgIQV6Lck8IPZKq7qXdrH6K92A==";
	/**
	 * Read from the working directory, as in DeviceJobsTest; a missing file stops class
	 * initialisation.
	 */
	static final String PROFILE = new String(alderelUtils.readBufferFromFilePath("makeCert.txt"));
	static final javasafeengine engine = new javasafeengine();
	/**
	 * The 2048-bit RSA pair and the SM2 pair are made once when the class loads and are shared by
	 * every test.
	 */
	static final KeyPair rsa = engine.generateRSAKeyPair(2048);
	static final KeyPair sm2 = engine.generateSM2KeyPair();

	/**
	 * Chooses SHA256withRSA for an RSA signer and SM3withSM2 for any other, so the subject key may
	 * be RSA, EC or DSA; the builder gets both public keys, and the signer's private key signs.
	 */
	static X509Certificate cert(String profile, KeyPair signer, KeyPair subject) throws Exception {
		String alg = signer.getPublic().getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2";
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				alderelX509v3CertBuilder.genX509v3CertificateBuilder(profile, signer.getPublic(), subject.getPublic())
				.build(new JcaContentSignerBuilder(alg).setProvider("BC").build(signer.getPrivate())));
	}

	/**
	 * Produces signatures with BC, independently of the library, which the library must then
	 * accept.
	 */
	static byte[] sign(KeyPair kp, String alg, byte[] data) throws Exception {
		Signature s = Signature.getInstance(alg, "BC");
		s.initSign(kp.getPrivate());
		s.update(data);
		return s.sign();
	}

	@Test
	public void digestsAndEncodings() throws Exception {
		byte[] abc = "abc".getBytes();
		// Fixed digests of "abc" for SM3, SHA-1 and SHA-256 pin each algorithm, whatever the
		// spelling of its name.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Hex.toHexString(javasafeengine.digestMessage(abc, "SM3")));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Hex.toHexString(engine.digest(abc, "SHA1")));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hex.toHexString(javasafeengine.digestMessage(abc, "SHA-256")));
		File f = File.createTempFile("digest", ".txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write(abc);
		out.close();
		// File and stream digests must equal the in-memory digest of the same bytes.
		assertArrayEquals(javasafeengine.digestMessage(abc, "SHA-256"), javasafeengine.digestWithAlgNameByFile("SHA-256", f.getPath()));
		assertArrayEquals(javasafeengine.digestMessage(abc, "SM3"), javasafeengine.digestWithAlgNameByStream("SM3", new ByteArrayInputStream(abc)));
		assertEquals("YWJj", javasafeengine.hex2b64(abc));
		assertArrayEquals(abc, javasafeengine.b64tohex(engine.base64Encode(abc)));
		assertArrayEquals(abc, engine.base64Decode("YWJj"));
		// digestMessage also accepts the spelling SHA256 without a hyphen.
		byte[] h = javasafeengine.digestMessage("12345678".getBytes(), "SHA256");
		byte[] key = javasafeengine.calc128bitSymkey("12345678");
		// The 128-bit key folds the 32-byte SHA-256 of the password in half: byte i is h[i] XOR
		// h[i+16], so key[0] is h[0] ^ h[16].
		for (int i = 0; i < 16; i++) {
			assertEquals((byte) (h[i] ^ h[i + 16]), key[i]);
		}
	}

	@Test
	public void symmetricCiphers() throws Exception {
		byte[] key = "1234567890asdfgh".getBytes();
		// A fixed ciphertext decrypts under padType 1 to a known text.
		assertEquals("Sheik", new String(engine.doSymDecrypt(1025, javasafeengine.b64tohex("BXjZ/90GSUrRS2VrwJFLVQ=="), key, 1)));
		byte[] data = "sixteen bytes!!!".getBytes();
		for (int padType = 0; padType < 2; padType++) {
			byte[] cipher = engine.doSymEncrypt(1025, data, key, padType);
			// A 16-byte input gives 32 bytes under both padding types, so a whole padding block is
			// added even when the input is block-aligned.
			assertEquals(32, cipher.length);
			assertArrayEquals(data, engine.doSymDecrypt(1025, cipher, key, padType));
		}
		// a wrong key breaks the padding; a key of the wrong length is refused
		assertNull(engine.doSymDecrypt(1025, engine.doSymEncrypt(1025, data, key, 0), "0000000000000000".getBytes(), 0));
		assertNull(engine.doSymEncrypt(1025, data, "short".getBytes(), 0));
		byte[] cipher6 = engine.doSymEncrypt(6, data, key, 0);
		// ID 6 must really transform the data: its first 16 output bytes differ from the
		// plaintext.
		assertFalse(Arrays.equals(data, Arrays.copyOf(cipher6, 16)));
		assertArrayEquals(data, engine.doSymDecrypt(6, cipher6, key, 0));

		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		// The stream pair is asymmetric: encryption is fed the data as hex text, and the
		// hex-string decoder returns the raw bytes.
		javasafeengine.doSymmetricAlgorithmWithAlgNameBySteam("SM4", true, key, new ByteArrayInputStream(Hex.toHexString(data).getBytes()), enc);
		ByteArrayOutputStream dec = new ByteArrayOutputStream();
		javasafeengine.doHexStrSymDecodeWithAlgNameBySteam("SM4", key, new ByteArrayInputStream(enc.toByteArray()), dec);
		assertArrayEquals(data, dec.toByteArray());
		File in = File.createTempFile("sym", ".in"), encFile = File.createTempFile("sym", ".enc"), outFile = File.createTempFile("sym", ".out");
		FileOutputStream fos = new FileOutputStream(in);
		fos.write(data);
		fos.close();
		// The file variants take a direction flag and round-trip the data through temporary files.
		javasafeengine.doSymmetricAlgorithmWithAlgNameByFile("SM4", true, key, in.getPath(), encFile.getPath());
		javasafeengine.doSymmetricAlgorithmWithAlgNameByFile("SM4", false, key, encFile.getPath(), outFile.getPath());
		assertArrayEquals(data, alderelUtils.readBufferFromFilePath(outFile.getPath()));
	}

	@Test
	public void signatureChecks() throws Exception {
		byte[] data = "ACME".getBytes();
		byte[] rsaCert = cert(PROFILE, rsa, rsa).getEncoded();
		byte[] rsaSign = sign(rsa, "SHA256withRSA", data);
		assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(rsa.getPublic(), data, rsaSign, "SHA256withRSA"));
		// RSA keys are accepted as PublicKey objects or as their X.509 encoding.
		assertEquals(0, javasafeengine.verifySignWithRSAPublicKey(rsa.getPublic().getEncoded(), data, rsaSign, "SHA256withRSA"));
		assertEquals(0, javasafeengine.verifySignWithCert(rsaCert, data, rsaSign, "SHA256withRSA"));
		// The algorithm-ID form with 4 accepts both the RSA signature and the SM2 signature here.
		assertEquals(0, javasafeengine.verifySignWithCertByShcaAlgID(rsaCert, data, rsaSign, 4));
		assertEquals(-1, javasafeengine.verifySignWithCertByShcaAlgID(rsaCert, "ACME!".getBytes(), rsaSign, 4));

		byte[] sm2Cert = cert(PROFILE, sm2, sm2).getEncoded();
		byte[] sm2Sign = sign(sm2, "SM3withSM2", data);
		byte[] point = javasafeengine.getSM2PublicKey(sm2.getPublic());
		assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(sm2.getPublic(), data, sm2Sign));
		assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(point, data, sm2Sign));
		// SM2 points are accepted with or without the leading 0x04 byte, as 65 or 64 bytes.
		assertEquals(0, javasafeengine.verifySignWithSM2PublicKey(Arrays.copyOfRange(point, 1, 65), data, sm2Sign));
		assertEquals(0, javasafeengine.verifySignWithCert(sm2Cert, data, sm2Sign, "SM3withSM2"));
		assertEquals(0, javasafeengine.verifySignWithCertByShcaAlgID(sm2Cert, data, sm2Sign, 4));
		assertEquals(-1, javasafeengine.verifySignWithSM2PublicKey(point, "ACME!".getBytes(), sm2Sign));
		// An RSA key given for an SM2 signature returns -1 rather than throwing.
		assertEquals(-1, javasafeengine.verifySignWithSM2PublicKey(rsa.getPublic(), data, sm2Sign));
	}

	@Test
	public void pkcs7SignatureIsReallyVerified() throws Exception {
		X509Certificate rsaCert = cert(PROFILE, rsa, rsa);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The PKCS#7 inputs come from BouncyCastle's CMS generator, so the library's verifier is
		// checked against an independent signer.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(rsa.getPrivate()), rsaCert));
		gen.addCertificates(new JcaCertStore(Arrays.asList(rsaCert)));
		byte[] attached = gen.generate(new CMSProcessableByteArray("ACME".getBytes()), true).getEncoded();
		byte[] detached = gen.generate(new CMSProcessableByteArray("ACME".getBytes()), false).getEncoded();
		assertEquals(0, javasafeengine.verifyRSAsignWithPKCS7(attached));
		assertEquals(0, javasafeengine.verifyRSAsignWithPKCS7(detached, "ACME".getBytes()));
		assertEquals(-1, javasafeengine.verifyRSAsignWithPKCS7(detached, "ACMF".getBytes()));
		// A detached signature checked without its content fails.
		assertEquals(-1, javasafeengine.verifyRSAsignWithPKCS7(detached));
		byte[] tampered = attached.clone();
		// Flipping one bit ten bytes from the end must make verification fail.
		tampered[tampered.length - 10] ^= 1;
		assertEquals(-1, javasafeengine.verifyRSAsignWithPKCS7(tampered));
	}

	@Test
	public void csrReading() throws Exception {
		// A fixed SM2 CSR reads back with CN test and a 65-byte public key.
		JSONObject sm2Csr = new JSONObject(javasafeengine.getJSONStringOfP10FromCSR(javasafeengine.b64tohex(SM2_CSR)));
		assertEquals(131328, sm2Csr.getInt("ASYM_ALG_ID"));
		assertEquals("test", sm2Csr.getString("CN"));
		assertEquals(65, javasafeengine.getPublicKeyBufferFromCSR(javasafeengine.b64tohex(SM2_CSR)).length);

		JSONObject sm2Software = new JSONObject(javasafeengine.getJSONStringOfP10FromCSR(engine.generatePKCS10ofSM2(sm2, "C=CN,CN=sm2 csr")));
		assertEquals("sm2 csr", sm2Software.getString("CN"));
		// For SM2 the PUBKEY field is base64 of the bare point, whereas for RSA
		// getPublicKeyBufferFromCSR gives the whole SubjectPublicKeyInfo encoding.
		assertArrayEquals(javasafeengine.getSM2PublicKey(sm2.getPublic()), javasafeengine.b64tohex(sm2Software.getString("PUBKEY")));

		byte[] rsaCsr = engine.generatePKCS10ofRSA(rsa, "C=CN,O=ACME,CN=rsa csr");
		JSONObject json = new JSONObject(javasafeengine.getJSONStringOfP10FromCSR(rsaCsr));
		assertEquals(65536, json.getInt("ASYM_ALG_ID"));
		assertEquals("rsa csr", json.getString("CN"));
		assertEquals("ACME", json.getString("O"));
		assertArrayEquals(rsa.getPublic().getEncoded(), javasafeengine.getPublicKeyBufferFromCSR(rsaCsr));
		// Corrupting a byte near the end makes the CSR unreadable, so the JSON reader returns
		// null.
		rsaCsr[rsaCsr.length - 5] ^= 1;
		assertNull(javasafeengine.getJSONStringOfP10FromCSR(rsaCsr));
	}

	@Test
	public void certificateFromProfileCarriesEveryExtension() throws Exception {
		// The custom section names the plug-in class by its full name and supplies the list that
		// the plug-in reads.
		String profile = new JSONObject(PROFILE).put("custom", new JSONObject()
				.put("package", CustomExtensionForTest.class.getName()).put("list", new String[] { "custom value" })).toString();
		// The certificate is signed by the RSA pair but issued for the SM2 key, so its public key
		// algorithm reads as EC.
		X509Certificate c = cert(profile, rsa, sm2);
		c.verify(rsa.getPublic(), "BC");
		assertEquals("EC", c.getPublicKey().getAlgorithm());
		assertEquals("OU=SafeEngine,O=ACME,CN=ACME Test CA,C=CN", c.getSubjectX500Principal().getName());
		assertEquals(c.getSubjectX500Principal(), c.getIssuerX500Principal());
		assertEquals("123456789abcdef", c.getSerialNumber().toString(16));
		// Java reports a CA with no path length limit as Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, c.getBasicConstraints());
		// Java's key usage array puts digitalSignature at 0, keyAgreement at 4 and keyCertSign at
		// 5.
		assertTrue(c.getKeyUsage()[5] && c.getKeyUsage()[0] && !c.getKeyUsage()[4]);
		assertEquals(Arrays.asList(KeyPurposeId.id_kp_serverAuth.getId(), KeyPurposeId.id_kp_clientAuth.getId()), c.getExtendedKeyUsage());
		assertArrayEquals(new String[] { "http://localhost:8080/crl/acme.crl" }, AuthInfoAccessBuilder.getCrlDistributionUrls(c));
		// getExtensionValue returns the extension's OCTET STRING wrapper, which is unwrapped
		// before the AIA and policy structures are parsed.
		AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(ASN1Sequence.getInstance(
				org.bouncycastle.asn1.ASN1OctetString.getInstance(c.getExtensionValue(Extension.authorityInfoAccess.getId())).getOctets()));
		assertEquals("http://localhost:8080/ocsp", aia.getAccessDescriptions()[0].getAccessLocation().getName().toString());
		CertificatePolicies policies = CertificatePolicies.getInstance(
				org.bouncycastle.asn1.ASN1OctetString.getInstance(c.getExtensionValue(Extension.certificatePolicies.getId())).getOctets());
		assertEquals("2.5.29.32.0", policies.getPolicyInformation()[0].getPolicyIdentifier().getId());
		// Alternative names come back as [type, value] pairs, with 2 for a DNS name and 7 for an
		// IP address.
		assertEquals("[[2, localhost], [7, 127.0.0.1]]", c.getSubjectAlternativeNames().toString());
		assertNotNull(c.getExtensionValue(Extension.authorityKeyIdentifier.getId()));
		assertNotNull(c.getExtensionValue(Extension.subjectKeyIdentifier.getId()));
		// Both the plain custom extension and the one nested in the container are found by OID.
		assertEquals("custom value", javasafeengine.getCertInfoByOID("1.2.3.4", c.getEncoded()));
		assertEquals("custom value", javasafeengine.getCertInfoByOID("1.2.156.1.8888.1", c.getEncoded()));
		// without the "basic" part there is no certificate
		assertNull(alderelX509v3CertBuilder.genX509v3CertificateBuilder("{\"standard\":{}}", rsa.getPublic(), rsa.getPublic()));
		// a serial with its high bit set stays positive; without "standard" the key identifiers are still added
		JSONObject plain = new JSONObject(PROFILE);
		plain.remove("standard");
		// Serial text is hex: the leading byte 0x81 has its top bit set, yet the certificate
		// serial must come out as 0x8123 = 33059, not as a negative number.
		plain.getJSONObject("basic").put("serialnumber", "8123");
		X509Certificate p = cert(plain.toString(), rsa, rsa);
		assertEquals(0x8123, p.getSerialNumber().intValue());
		assertNotNull(p.getExtensionValue(Extension.subjectKeyIdentifier.getId()));
		// an extension without its criticality flag gives no certificate
		JSONObject noFlag = new JSONObject(PROFILE);
		noFlag.getJSONObject("standard").getJSONObject("basicConstraints").remove("isCritical");
		assertNull(alderelX509v3CertBuilder.genX509v3CertificateBuilder(noFlag.toString(), rsa.getPublic(), rsa.getPublic()));
	}

	@Test
	public void certificatesFromProfilesBuiltOnTwoThreads() throws Exception {
		// Each thread builds up to 100 certificates from its own profile copy and records any
		// subject that lacks its own CN, or any exception; the loop stops at the first record.
		final String[] names = new String[2];
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final JSONObject profile = new JSONObject(PROFILE);
			profile.getJSONObject("basic").getJSONObject("subjectDN").put("CN", "thread " + t);
			final int index = t;
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 100 && names[index] == null; i++) {
						String cn = cert(profile.toString(), rsa, rsa).getSubjectX500Principal().getName();
						if (!cn.contains("CN=thread " + index)) {
							names[index] = cn;
						}
					}
				} catch (Exception e) {
					names[index] = e.toString();
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			// join makes each thread's writes to names visible here; both slots still null means
			// no DN leaked between concurrent builds.
			thread.join();
		}
		assertArrayEquals(new String[2], names);
	}

	@Test
	public void certificateReading() throws Exception {
		JSONObject profile = new JSONObject(PROFILE);
		// The issuer CN is changed so that issuer and subject fields can be told apart in the
		// output.
		profile.getJSONObject("basic").getJSONObject("issuerDN").put("CN", "Other CA");
		X509Certificate c = cert(profile.toString(), rsa, rsa);
		byte[] der = c.getEncoded();
		JSONObject json = new JSONObject(javasafeengine.getJSONofDetailFromCert(der));
		assertEquals("123456789abcdef", json.getString("SN"));
		assertEquals("ACME Test CA", json.getJSONObject("subject").getString("CN"));
		assertEquals("SafeEngine", json.getJSONObject("subject").getString("OU"));
		assertEquals("Other CA", json.getJSONObject("issuer").getString("CN"));
		// Each numeric selector returns one field, and the expected values here tie each selector
		// to the field it returns.
		assertEquals("1.2.840.113549.1.1.11", javasafeengine.getDetailFromCert(0x03, der));
		assertEquals("Other CA", javasafeengine.getDetailFromCert(0x08, der));
		assertEquals("ACME Test CA", javasafeengine.getDetailFromCert(0x11, der));
		assertEquals("SafeEngine", javasafeengine.getDetailFromCert(0x0f, der));
		assertEquals("CN", javasafeengine.getDetailFromCert(0x0d, der));
		// Input that isn't a certificate gives null instead of an exception.
		assertNull(javasafeengine.getJSONofDetailFromCert("not a certificate".getBytes()));
		String sha1OfSubject = javasafeengine.hex2b64(javasafeengine.digestMessage(c.getSubjectX500Principal().getEncoded(), "SHA1"));
		String sha1OfIssuer = javasafeengine.hex2b64(javasafeengine.digestMessage(c.getIssuerX500Principal().getEncoded(), "SHA1"));
		// The shcaOcsp helpers return base64 SHA-1 hashes of the DER subject and issuer names.
		assertEquals(sha1OfSubject, shcaOcsp.getSubjectDNsha1FromCert(der));
		assertEquals(sha1OfIssuer, shcaOcsp.getIssuerDNsha1FromCert(der));
		byte[] modulusKey = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(rsa.getPublic().getEncoded()).getPublicKeyData().getBytes();
		// The key hash covers only the BIT STRING contents of SubjectPublicKeyInfo, not the whole
		// encoding.
		assertEquals(javasafeengine.hex2b64(javasafeengine.digestMessage(modulusKey, "SHA1")), shcaOcsp.getPubkeySHA1FromBuffer(rsa.getPublic().getEncoded()));
	}

	@Test
	public void envelopesAndPublicKeyEncryption() throws Exception {
		byte[] data = "envelope data".getBytes();
		byte[] rsaCert = cert(PROFILE, rsa, rsa).getEncoded();
		// The envelope is parsed back and opened by hand: the private key decrypts the symmetric
		// key, which then decrypts the content with symAlgoID and padType 0.
		alderelEnvelopeStructure env = engine.parseEnveloper(engine.encodeEnveloper(data, 1025, rsaCert));
		assertEquals(65536, env.asymAlgoID);
		byte[] symKey = engine.decryptByPrivateKey(rsa.getPrivate(), env.symkeyCipher);
		assertArrayEquals(data, engine.doSymDecrypt(env.symAlgoID, env.cipherText, symKey, 0));

		alderelEnvelopeStructure sm2Env = engine.parseEnveloper(engine.encodeEnveloper(data, 1025, cert(PROFILE, sm2, sm2).getEncoded()));
		assertEquals(131328, sm2Env.asymAlgoID);
		// Inside the envelope, the SM2-encrypted symmetric key is a four-element ASN.1 SEQUENCE,
		// the shape that toAns1EncodeWithSM2Cipher produces.
		assertEquals(4, ASN1Sequence.getInstance(sm2Env.symkeyCipher).size());
		// only SM4 envelopes are made
		assertNull(engine.encodeEnveloper(data, 6, rsaCert));

		byte[] standard = engine.encodeRSAEnveloperByALDERELStandard(data, rsaCert);
		alderelEnvelopeStructure std = engine.parseEnveloperByALDERELStandard(rsa, standard, 6);
		// retCode 0 marks a successfully parsed standard envelope; 256 zero bytes leave it
		// nonzero.
		assertEquals(0, std.retCode);
		assertArrayEquals(data, engine.doSymDecrypt(6, std.cipherText, engine.decryptByPrivateKey(rsa.getPrivate(), std.symkeyCipher), 0));
		assertTrue(0 != engine.parseEnveloperByALDERELStandard(rsa, new byte[256], 6).retCode);

		assertArrayEquals(data, engine.decryptByPrivateKey(rsa.getPrivate(), engine.encryptByPublicKey(rsa.getPublic(), data)));
		byte[] sm2Cipher = engine.encryptByPublicKey(sm2.getPublic(), data);
		// Raw SM2 ciphertext is 97 bytes longer than the plaintext, so the 13-byte text gives 110
		// bytes.
		assertEquals(data.length + 97, sm2Cipher.length);
		assertArrayEquals(data, engine.decryptByPrivateKey(sm2.getPrivate(), sm2Cipher));

		// the recipient is named by its certificate's issuer and serial
		JSONObject issued = new JSONObject(PROFILE);
		issued.getJSONObject("basic").getJSONObject("issuerDN").put("CN", "Other CA");
		X509Certificate recipient = cert(issued.toString(), rsa, rsa);
		EnvelopedData enveloped = EnvelopedData.getInstance(ContentInfo.getInstance(engine.encodeEnveloper(data, 1025, recipient.getEncoded())).getContent());
		// The recipient identifier is the second field of the first RecipientInfo; its name must
		// match the certificate's issuer, here Other CA, not its subject.
		IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(ASN1Sequence.getInstance(enveloped.getRecipientInfos().getObjectAt(0)).getObjectAt(1));
		assertArrayEquals(recipient.getIssuerX500Principal().getEncoded(), id.getName().getEncoded());
		// a key that cannot encrypt the symmetric key gives no envelope
		KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
		dsa.initialize(1024);
		// The DSA key is issued under the RSA signer, so building the certificate succeeds and
		// only the envelope step returns null.
		assertNull(engine.encodeRSAEnveloperByALDERELStandard(data, cert(PROFILE, rsa, dsa.generateKeyPair()).getEncoded()));
	}

	@Test
	public void pkcs7CertificateChain() throws Exception {
		X509Certificate a = cert(PROFILE, rsa, rsa), b = cert(PROFILE, sm2, sm2);
		// Certificates go in as base64 strings and come back as a PKCS#7 certificate path that BC
		// can read.
		byte[] p7b = javasafeengine.generatePKCS7ofCertChain(Arrays.asList(javasafeengine.hex2b64(a.getEncoded()), javasafeengine.hex2b64(b.getEncoded())));
		List<? extends java.security.cert.Certificate> certs = CertificateFactory.getInstance("X.509", "BC").generateCertPath(new ByteArrayInputStream(p7b), "PKCS7").getCertificates();
		assertEquals(2, certs.size());
		// the PKCS#7 SET orders the certificates by their encoding
		assertTrue(Arrays.equals(a.getEncoded(), certs.get(0).getEncoded()) ? Arrays.equals(b.getEncoded(), certs.get(1).getEncoded())
				: Arrays.equals(b.getEncoded(), certs.get(0).getEncoded()) && Arrays.equals(a.getEncoded(), certs.get(1).getEncoded()));
	}

	@Test
	public void ocspHelpers() throws Exception {
		JSONObject req = new JSONObject(shcaOcsp.getJSONStringFromOCSPrequest(javasafeengine.b64tohex(OCSP_REQUEST)));
		// The request's serial is returned as hex and its DN_HASH as base64, checked here against
		// the same hash given in hex.
		assertEquals("57a2dc93c20f64aabba9776b1fa2bdd8", req.getString("SN"));
		assertEquals(javasafeengine.hex2b64(Hex.decode("a0d5fb802fb34332bffc236d3d74ef29147f67fb")), req.getString("DN_HASH"));
		// Each exception code maps to the OCSP response status with that number, 1
		// malformedRequest and 6 unauthorized; code 0, the successful status, gives null.
		assertEquals(OCSPResp.MALFORMED_REQUEST, new OCSPResp(shcaOcsp.generateExceptionsOCSPresponse(1)).getStatus());
		assertEquals(OCSPResp.UNAUTHORIZED, new OCSPResp(shcaOcsp.generateExceptionsOCSPresponse(6)).getStatus());
		assertNull(shcaOcsp.generateExceptionsOCSPresponse(0));
	}

	@Test
	public void showVersion() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped to capture the printed version, and it is restored in finally even
		// if showVersion throws.
		System.setOut(new PrintStream(out));
		try {
			javasafeengine.showVersion();
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().startsWith("javasafeengine-jdk18-bc160on"));
	}
}
