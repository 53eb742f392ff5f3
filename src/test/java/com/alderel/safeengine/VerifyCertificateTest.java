/*
 * Tests javasafeengine's certificate verification end to end against two CAs, one RSA and one SM2,
 * made once by the alderelLocalStd device from PROFILE. startServers brings up a loopback HTTP
 * server and an in-memory LDAP directory under o=alderel that the tests fill with CRL entries. The
 * HTTP server hands out bytes from served on GET and signs OCSP replies on POST. user() issues end
 * certificates whose CRL distribution points and OCSP address point at these servers, and chain()
 * wraps certificates into PKCS#7. Each test compares the engine's return code with a fixed value.
 * Tests share the static fields and files written to the class path root, so files a test writes
 * are deleted in finally blocks.
 */
package com.alderel.safeengine;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alderel.cryptoDevice.alderelLocalStd;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** verifyCertificate end to end: chains, CRLs over HTTP and LDAP, OCSP, configured chains; servers on 127.0.0.1. */
public class VerifyCertificateTest {
	static final String PROFILE = SafeEngineTest.PROFILE;
	static final String CRL_TEMPLATE = new String(alderelUtils.readBufferFromFilePath("makeCRL.txt"));
	static final alderelLocalStd device = alderelLocalStd.getInstance();
	static final javasafeengine engine = javasafeengine.getInstance();
	static final KeyPair caRsa = device.genRSAKeyPairFromCryptoDevice(0, 2048), caSm2 = device.genSM2KeyPairFromCryptoDevice(0);
	static final byte[] caRsaCert = device.generateRSACertWithDeviceKeyPair(caRsa, null, 65540, PROFILE);
	static final byte[] caSm2Cert = device.generateSM2CertWithDeviceKeyPair(caSm2, null, PROFILE);
	/**
	 * Request path to response body for GETs on the shared HTTP server. A concurrent map is used
	 * because the server's handler thread reads it while test threads add entries.
	 */
	static final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Volatile because a test thread sets it and the HTTP handler thread reads it on each POST. It
	 * becomes the option argument of the signed OCSP reply.
	 */
	static volatile String ocspOption;
	static volatile KeyPair ocspSigner = caRsa;
	static HttpServer http;
	static InMemoryDirectoryServer ldap;
	static File classPath;

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 binds a free port at creation, so httpUrl can read the port back before start.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			// Every POST is treated as an OCSP request about a certificate issued by caRsaCert and
			// is answered with a fresh reply signed by ocspSigner. Any other method is looked up
			// by path in served.
			byte[] body = "POST".equals(exchange.getRequestMethod())
					? device.generateRSAocspWithDeviceKeyPair(ocspSigner, caRsaCert, alderelUtils.readBufferFromStream(exchange.getRequestBody()), 65540, ocspOption)
					: served.get(exchange.getRequestURI().getPath());
			// An unknown path gets 404, and -1 declares that no body follows.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body == null ? new byte[0] : body);
			out.close();
		});
		http.start();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=alderel");
		// A null schema turns off schema checking, so entries with objectClass
		// cRLDistributionPoint and a ";binary" attribute are accepted as given.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("test", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		// The base entry must exist before the tests add entries under it.
		ldap.add("dn: o=alderel", "objectClass: organization", "o: alderel");
		ldap.startListening();
		// Root of the test class path, where tests put alderel.properties, CertChain.properties
		// and CA.der for the engine to find.
		classPath = new File(VerifyCertificateTest.class.getResource("/").toURI());
		// Empties the CRL cache so CRLs fetched by an earlier run can't answer in place of this
		// run's servers. listFiles gives null when the folder is absent, which the loop guard
		// allows for.
		File[] cached = new File(System.getenv("HOME"), "alderel_crl_cache").listFiles();
		for (int i = 0; cached != null && i < cached.length; i++) {
			cached[i].delete();
		}
	}

	@AfterClass
	public static void stopServers() {
		http.stop(0);
		ldap.shutDown(true);
	}

	static String httpUrl(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static String ldapUrl(String dn) {
		return "ldap://127.0.0.1:" + ldap.getListenPort() + "/" + dn;
	}

	/** A user certificate issued by ca, with the given serial, validity and CRL distribution points. */
	static byte[] user(KeyPair ca, String serial, String notAfter, String... crlUrls) {
		// Parsed afresh on each call, so the edits below never carry from one certificate to the
		// next.
		JSONObject profile = new JSONObject(PROFILE);
		JSONObject basic = profile.getJSONObject("basic");
		basic.put("subjectDN", new JSONObject().put("C", "CN").put("O", "ACME").put("CN", "user " + serial));
		basic.put("serialnumber", serial).put("notafter", notAfter);
		JSONObject standard = profile.getJSONObject("standard");
		standard.getJSONObject("basicConstraints").getJSONObject("value").put("isCA", false);
		// With no URLs this writes an empty array of distribution points.
		standard.getJSONObject("crlDistributionPoints").put("value", new JSONArray(crlUrls));
		standard.getJSONObject("authorityInfoAccess").put("value", new JSONArray().put(new JSONObject().put("method", "ocsp").put("url", httpUrl(http, "/ocsp"))));
		// A reference comparison: only caRsa takes the RSA branch, and any other key pair, such as
		// otherSm2, issues an SM2 certificate.
		if (ca == caRsa) {
			return device.generateRSACertWithDeviceKeyPair(ca, device.genRSAKeyPairFromCryptoDevice(0, 2048).getPublic().getEncoded(), 65540, profile.toString());
		}
		KeyPair sm2 = device.genSM2KeyPairFromCryptoDevice(0);
		return device.generateSM2CertWithDeviceKeyPair(ca, javasafeengine.getSM2PublicKey(sm2.getPublic()), profile.toString());
	}

	static byte[] chain(byte[]... certs) {
		String[] b64 = new String[certs.length];
		for (int i = 0; i < certs.length; i++) {
			// Order is kept, and chainGivenAsPkcs7 shows that either order of the certificates
			// verifies.
			b64[i] = javasafeengine.hex2b64(certs[i]);
		}
		return javasafeengine.generatePKCS7ofCertChain(Arrays.asList(b64));
	}

	static byte[] crlRevoking(byte[] cert) {
		// Always signed by caRsa, so these CRLs only serve RSA-issued certificates.
		return device.generateRSACrlWithDeviceKeyPair(caRsa, cert, 65540, CRL_TEMPLATE);
	}

	@Test
	public void chainGivenAsPkcs7() {
		KeyPair otherSm2 = device.genSM2KeyPairFromCryptoDevice(0);
		byte[] otherSm2Cert = device.generateSM2CertWithDeviceKeyPair(otherSm2, null, PROFILE);
		assertEquals(0, engine.verifyCertificateWithCertChain(chain(caRsaCert), user(caRsa, "10", "20351231235959"), 0));
		// An unrelated SM2 certificate in the chain, placed before or after caSm2Cert, doesn't
		// stop verification.
		for (byte[] sm2Chain : new byte[][] { chain(caSm2Cert, otherSm2Cert), chain(otherSm2Cert, caSm2Cert) }) {
			assertEquals(0, engine.verifyCertificateWithCertChain(sm2Chain, user(caSm2, "11", "20351231235959"), 0));
		}
		// The signer otherSm2 isn't in the chain. An RSA-signed certificate checked against an
		// SM2-only chain gives the same code.
		assertEquals(-2113667051, engine.verifyCertificateWithCertChain(chain(caSm2Cert), user(otherSm2, "12", "20351231235959"), 0));
		assertEquals(-2113667051, engine.verifyCertificateWithCertChain(chain(caSm2Cert), user(caRsa, "13", "20351231235959"), 0));
		// A notafter that has already passed.
		assertEquals(-2113667054, engine.verifyCertificateWithCertChain(chain(caRsaCert), user(caRsa, "14", "20250201000000"), 0));
		byte[] notYet = user(caRsa, "15", "20991231235959");
		// Issued straight from PROFILE rather than user(), with a notbefore in the future.
		JSONObject future = new JSONObject(PROFILE);
		future.getJSONObject("basic").put("notbefore", "20990101000000").put("notafter", "20991231235959");
		assertEquals(-2113667057, engine.verifyCertificateWithCertChain(chain(caRsaCert), device.generateRSACertWithDeviceKeyPair(caRsa, null, 65540, future.toString()), 0));
		// notYet only changes notafter, so its notbefore stays as PROFILE has it. It is checked
		// with option 5 rather than 0.
		assertEquals(-2113666981, engine.verifyCertificateWithCertChain(chain(caRsaCert), notYet, 5));
		// Bytes that don't parse as a certificate give -1.
		assertEquals(-1, engine.verifyCertificateWithCertChain(chain(caRsaCert), "not a certificate".getBytes(), 0));
	}

	@Test
	public void crlOverHttpThenFromTheCache() throws Exception {
		// A separate server, so it can be stopped mid-test while the shared one keeps serving.
		HttpServer crlServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String url = httpUrl(crlServer, "/CRL/Acme.crl");
		byte[] good = user(caRsa, "20", "20351231235959", url), revoked = user(caRsa, "21", "20351231235959", url);
		byte[] crl = crlRevoking(revoked);
		// Any path on this server gets the same CRL.
		crlServer.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, crl.length);
			exchange.getResponseBody().write(crl);
			exchange.close();
		});
		crlServer.start();
		try {
			assertEquals(0, engine.verifyCertificateWithCertChain(chain(caRsaCert), good, 1));
			// With option 1 the CRL from the distribution point decides, so the certificate it
			// lists fails while good passes.
			assertEquals(-2113667050, engine.verifyCertificateWithCertChain(chain(caRsaCert), revoked, 1));
		} finally {
			// Stopped in finally so a failed assertion doesn't leave the port bound.
			crlServer.stop(0);
		}
		// answered from HOME/alderel_crl_cache with the server gone
		assertEquals(0, engine.verifyCertificateWithCertChain(chain(caRsaCert), good, 1));
		// This URL was never fetched, so the cache has nothing for it once the server is gone.
		assertEquals(-2113667049, engine.verifyCertificateWithCertChain(chain(caRsaCert), user(caRsa, "22", "20351231235959", httpUrl(crlServer, "/none.crl")), 1));
		// a CRL signed by a key other than the issuer's is no usable CRL
		served.put("/other-key.crl", device.generateRSACrlWithDeviceKeyPair(device.genRSAKeyPairFromCryptoDevice(0, 2048), revoked, 65540, CRL_TEMPLATE));
		assertEquals(-2113667049, engine.verifyCertificateWithCertChain(chain(caRsaCert), user(caRsa, "23", "20351231235959", httpUrl(http, "/other-key.crl")), 1));
	}

	@Test
	public void crlOverLdapDirectAndRewritten() throws Exception {
		// One URL names the attribute after "?", the other names only the DN. The single entry
		// added next answers both.
		byte[] good = user(caRsa, "30", "20351231235959", ldapUrl("cn=acmecrl,o=alderel?certificateRevocationList;binary"));
		byte[] revoked = user(caRsa, "31", "20351231235959", ldapUrl("cn=acmecrl,o=alderel"));
		ldap.add(new com.unboundid.ldap.sdk.Entry("cn=acmecrl,o=alderel", new com.unboundid.ldap.sdk.Attribute("objectClass", "cRLDistributionPoint"),
				new com.unboundid.ldap.sdk.Attribute("certificateRevocationList;binary", crlRevoking(revoked))));
		assertEquals(0, engine.verifyCertificateWithCertChain(chain(caRsaCert), good, 1));
		assertEquals(-2113667050, engine.verifyCertificateWithCertChain(chain(caRsaCert), revoked, 1));

		// alderel.properties gives "URL": the distribution point is looked up under it by a cn made from its address
		String missing = ldapUrl("cn=missing,o=alderel");
		byte[] rewritten = user(caRsa, "32", "20351231235959", missing);
		// The cn is the hex2b64 text of the lowercased URL with "+" and "/" deleted rather than
		// replaced; for example, "a+b/c" becomes "abc".
		String cn = javasafeengine.hex2b64(missing.toLowerCase().getBytes()).replace("+", "").replace("/", "");
		ldap.add(new com.unboundid.ldap.sdk.Entry("cn=" + cn + ",o=alderel", new com.unboundid.ldap.sdk.Attribute("objectClass", "cRLDistributionPoint"),
				new com.unboundid.ldap.sdk.Attribute("certificateRevocationList;binary", crlRevoking(revoked))));
		File properties = new File(classPath, "alderel.properties");
		try {
			// The value is the LDAP base o=alderel that the rewritten cn is looked up under.
			write(properties, ("URL=" + ldapUrl("o=alderel")).getBytes());
			assertEquals(0, engine.verifyCertificateWithCertChain(chain(caRsaCert), rewritten, 1));
		} finally {
			// Deleted in finally because the next assertion, and later tests, must run without it.
			properties.delete();
		}
		// without it the missing entry is asked for, and no HTTP point is left to try
		assertEquals(-1, engine.verifyCertificateWithCertChain(chain(caRsaCert), user(caRsa, "33", "20351231235959", missing), 1));
	}

	@Test
	public void ocspGoodAndRevoked() {
		byte[] cert = user(caRsa, "40", "20351231235959");
		// Option 8 makes the engine POST to the OCSP address that user() put in the certificate.
		// The reply carries whatever ocspOption holds at that moment.
		ocspOption = "{\"response\":{\"certStatus\":\"good\"}}";
		assertEquals(0, engine.verifyCertificateWithCertChain(chain(caRsaCert), cert, 8));
		ocspOption = "{\"response\":{\"certStatus\":\"revoked\",\"revocationTime\":\"20250601000000\"}}";
		assertEquals(-2113666975, engine.verifyCertificateWithCertChain(chain(caRsaCert), cert, 8));
		// a reply signed by a key other than the issuer's is not taken
		ocspOption = "{\"response\":{\"certStatus\":\"good\"}}";
		// ocspSigner is static and read on every POST, so it is restored in finally for other
		// tests.
		ocspSigner = device.genRSAKeyPairFromCryptoDevice(0, 2048);
		try {
			assertEquals(-2113667042, engine.verifyCertificateWithCertChain(chain(caRsaCert), cert, 8));
		} finally {
			ocspSigner = caRsa;
		}
	}

	@Test
	public void chainsConfiguredOnTheClassPath() throws Exception {
		// The configured chain is this text, and the signature below is made over its bytes, not
		// over the DER.
		String configured = javasafeengine.hex2b64(chain(caRsaCert));
		String sign = javasafeengine.hex2b64(device.doRSASignWithDeviceKeyPair(caRsa, configured.getBytes(), 65538));
		File properties = new File(classPath, "CertChain.properties"), caDer = new File(classPath, "CA.der");
		try {
			write(properties, ("CertChainNum=1\nCertChain0=" + configured + "\nSign0=" + sign + "\n").getBytes());
			// CA.der holds caRsaCert, whose key made Sign0.
			write(caDer, caRsaCert);
			assertEquals(0, engine.verifyCertificate(user(caRsa, "50", "20351231235959"), 0));
			// The configured chain holds only the RSA CA, so an SM2-issued certificate isn't
			// covered.
			assertEquals(-2113667051, engine.verifyCertificate(user(caSm2, "51", "20351231235959"), 0));
			// 256 zero bytes are as long as a 2048-bit RSA signature but don't verify, so the
			// chain is dropped and the RSA user fails too.
			write(properties, ("CertChainNum=1\nCertChain0=" + configured + "\nSign0=" + javasafeengine.hex2b64(new byte[256]) + "\n").getBytes());
			assertEquals(-2113667051, engine.verifyCertificate(user(caRsa, "52", "20351231235959"), 0));
			// a first chain whose signature is good vouches for no later chain
			String sm2Chain = javasafeengine.hex2b64(chain(caSm2Cert));
			// Chain 0 is the SM2 chain with a good signature, and chain 1 is the RSA chain with a
			// bad one. The RSA user still fails.
			write(properties, ("CertChainNum=2\nCertChain0=" + sm2Chain + "\nSign0=" + javasafeengine.hex2b64(device.doRSASignWithDeviceKeyPair(caRsa, sm2Chain.getBytes(), 65538))
					+ "\nCertChain1=" + configured + "\nSign1=" + javasafeengine.hex2b64(new byte[256]) + "\n").getBytes());
			assertEquals(-2113667051, engine.verifyCertificate(user(caRsa, "53", "20351231235959"), 0));
		} finally {
			// Both files are removed so later tests see no configured chains.
			properties.delete();
			caDer.delete();
		}
	}

	static void write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
