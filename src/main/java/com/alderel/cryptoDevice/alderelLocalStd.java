/*
 * Implements the crypto-device interface with software keys held in KeyPair objects, using the
 * BouncyCastle provider "BC" and the helpers inherited from javasafeengine. Device key indexes and
 * reserved arguments are ignored, and the two SM2 index mappings return their input unchanged. The
 * RSA and SM2 variants of signing, certificate, CRL and OCSP generation funnel into shared private
 * helpers that differ only in the algorithm name: RSA callers derive it from signAlgID through
 * getAlgNameWithAlgID, SM2 callers pass K_ALDEREL_SM3WITHSM2. Those helpers catch every exception,
 * log or print it and return null, so callers must test the result for null rather than catch. One
 * shared instance is available through getInstance.
 */
package com.alderel.cryptoDevice;

import com.alderel.safeengine.SM2;
import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.alderelCsrUtils;
import com.alderel.safeengine.alderelEnvelopeStructure;
import com.alderel.safeengine.alderelOcspBuilder;
import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.alderelX509v2CRLBuilder;
import com.alderel.safeengine.alderelX509v3CertBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONObject;

/***
 * 基于本地软件密钥（BC提供者）的实现，与密码设备的接口相同
 * 本地密钥没有索引，密钥索引不使用，SM2索引映射返回原值
 * */
public class alderelLocalStd extends javasafeengine implements
		alderelCryptoDevice {

	/**
	 * Shared by all instances and filled in by the first constructor call; it stays null when the
	 * log4j class cannot be loaded, and is handed as-is to the alderelUtils logging helpers.
	 */
	private static Logger logger = null;


	private static alderelLocalStd instance = null;
	/**
	 * Probes for the log4j class with Class.forName before asking for a logger, so a missing
	 * library leaves the logger null and only prints the stack trace.
	 */
	public alderelLocalStd(){
		if (null == logger){
			try {
				Class.forName("org.apache.log4j.Logger");
				logger = Logger.getLogger(alderelLocalStd.class);
			} catch (ClassNotFoundException e) {
				logger = null;
				e.printStackTrace();

			}
		}
	}

	//单例
	public static alderelLocalStd getInstance() {
		// Created on the first call and reused afterwards.
		if (null == instance) {
			instance = new alderelLocalStd();
		}
		return instance;
	}

	@Override
	public int calcDeviceSM2signIndexFromGmSM2Index(int sm2NormalKeyIndex) {
		// Identity mapping, since software keys have no device slots: index 3 maps to 3 for
		// signing and for encryption alike.
		return sm2NormalKeyIndex;
	}

	@Override
	public int calcDeviceSM2encryptIndexFromGmSM2Index(int sm2NormalKeyIndex) {
		return sm2NormalKeyIndex;
	}

	@Override
	public KeyPair genRSAKeyPairFromCryptoDevice(int rsaIndex, int keyLength) {
		// rsaIndex is ignored; a fresh key pair of keyLength bits is generated in software on
		// every call.
		return generateRSAKeyPair(keyLength);
	}

	@Override
	public KeyPair genSM2KeyPairFromCryptoDevice(int sm2Index) {
		// sm2Index is ignored; each call returns a new software SM2 key pair.
		return generateSM2KeyPair();
	}

	@Override
	public byte[] genRandomBytesByDevice(int reserved, int genSize) {
		// The reserved argument is ignored; only genSize decides how many random bytes come back.
		return genRandomBytes(genSize);
	}

	@Override
	public byte[] doSymEncryptByDevice(byte data[], int symAlgID, byte key[]) {
		// The engine takes the algorithm ID before the data, the reverse of this interface, and
		// gets a fixed 0 as its last argument; decryption below mirrors this.
		return doSymEncrypt(symAlgID, data, key, 0);
	}

	@Override
	public byte[] doSymDecryptByDevice(byte data[], int symAlgID, byte key[]) {
		return doSymDecrypt(symAlgID, data, key, 0);
	}

	@Override
	public byte[] encodeSM2EnvelopeByDevice(byte[] data, byte[] certData, int symAlgID) {
		// Reorders the arguments to the engine's (data, algorithm ID, certificate) order.
		return encodeEnveloper(data, symAlgID, certData);
	}

	@Override
	public byte[] doRSADecryptWithDeviceKeyPair(KeyPair keyPair, byte[] data) {
		// Only the private half of the pair is used.
		return decryptByPrivateKey(keyPair.getPrivate(), data);
	}

	/**
	 * 解密 GM/T 0009 的 ASN.1 密文 SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING cipherText }
	 */
	@Override
	public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair keyPair, byte[] data) {
		byte[] plain = null;
		try {
			// The input must be a SEQUENCE of at least four elements; a shorter or malformed one
			// throws and is reported as a null result.
			ASN1Sequence seq = ASN1Sequence.getInstance(data);
			BigInteger x = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
			BigInteger y = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
			// C1 is rebuilt as the uncompressed point 0x04 || X || Y with each coordinate
			// left-padded to 32 bytes, always 65 bytes; an X of 31 significant bytes gains one
			// leading zero.
			byte[] c1 = alderelUtils.mergeBytes(new byte[] { 0x04 },
					alderelUtils.mergeBytes(BigIntegers.asUnsignedByteArray(32, x), BigIntegers.asUnsignedByteArray(32, y)));
			// The hash (C3) is placed before the cipher text (C2), so sm2Decrypt receives C1 || C3
			// || C2.
			byte[] c3c2 = alderelUtils.mergeBytes(ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets(),
					ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets());
			plain = sm2Decrypt(alderelUtils.mergeBytes(c1, c3c2), keyPair.getPrivate());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plain;
	}

	@Override
	public byte[] decodeSM2EnvelopeWithDeviceKeyPair(KeyPair keyPair, byte[] data) {
		byte[] plain = null;
		try {

			alderelEnvelopeStructure envlopeParser = parseEnveloper(data);
			// Only a successfully parsed envelope whose asymAlgoID equals 131328 is opened; any
			// other envelope yields null.
			if (0 == envlopeParser.retCode
					&& 131328 == envlopeParser.asymAlgoID) {
				// The session key is unwrapped with the same ASN.1 SM2 decryption; a null key
				// stops the symmetric step and the method returns null.
				byte[] symKey = doSM2DecryptWithDeviceKeyPair(keyPair,
						envlopeParser.symkeyCipher);
				if (null != symKey) {
					// The symmetric algorithm comes from the envelope itself, not from a caller
					// argument.
					plain = doSymDecrypt(envlopeParser.symAlgoID,
							envlopeParser.cipherText, symKey,
							0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		return plain;
	}

	@Override
	public byte[] doRSASignWithDeviceKeyPair(KeyPair keyPair, byte[] toBeSign, int signAlgID) {
		return signWithBC(keyPair, toBeSign, javasafeengine.getAlgNameWithAlgID(signAlgID));
	}

	@Override
	public byte[] doSM2SignWithDeviceKeyPair(KeyPair keyPair, byte[] toBeSign) {
		return signWithBC(keyPair, toBeSign, K_ALDEREL_SM3WITHSM2);
	}

	/**
	 * Looks up the signature algorithm by name in the "BC" provider and signs with the pair's
	 * private key; an unknown name or wrong key type is logged and gives null.
	 */
	private byte[] signWithBC(KeyPair keyPair, byte[] toBeSign, String algName) {
		byte[] signGen = null;
		try {
			Signature signature = Signature.getInstance(algName, "BC");
			signature.initSign(keyPair.getPrivate());
			signature.update(toBeSign);
			signGen = signature.sign();
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return signGen;
	}

	@Override
	public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream inputStream, int signAlgID) {
		byte[] signGen = null;
		try {
			// The whole stream is read into memory before signing, so very large inputs cost their
			// full size in heap.
			signGen = doRSASignWithDeviceKeyPair(keyPair, alderelUtils.readBufferFromStream(inputStream), signAlgID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signGen;
	}

	@Override
	public byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream inputStream) {
		byte[] signGen = null;
		try {
			signGen = doSM2SignWithDeviceKeyPair(keyPair, alderelUtils.readBufferFromStream(inputStream));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signGen;
	}

	@Override
	public byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] privateKeycert, byte[] toBeSign, int signAlgID, boolean embedInData) {
		// embedInData is passed straight through; the SM2 variant below always passes true.
		return generatePKCS7SignedData(keyPair, privateKeycert, toBeSign, javasafeengine.getAlgNameWithAlgID(signAlgID), "BC", embedInData);
	}

	/**
	 * SM3withSM2 的PKCS#7签名数据，携带证书和原文
	 */
	public byte[] doSM2SM2signWithDeviceKeyPair(KeyPair keyPair, byte[] cert, byte[] toBeSign) {
		return generatePKCS7SignedData(keyPair, cert, toBeSign, K_ALDEREL_SM3WITHSM2, "BC", true);
	}

	/**
	 * 证书的PKCS#7数字信封（SM4）
	 */
	public byte[] doRSAPKCS7enveloperWithCert(byte[] cert, byte[] data) {
		// The symmetric algorithm ID is fixed at 1025 regardless of the certificate's key type.
		return encodeEnveloper(data, 1025, cert);
	}

	@Override
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair keyPair, byte[] publicKeyBuffer, int signAlgID, String certProfile) {
		// With a public key buffer, the decoded RSA key is certified and signed by the pair;
		// without it, the pair certifies its own public key.
		PublicKey pubKey = (null != publicKeyBuffer) ? getRSAPublicKey(publicKeyBuffer) : keyPair.getPublic();
		return generateCertWithBC(keyPair, pubKey, javasafeengine.getAlgNameWithAlgID(signAlgID), certProfile);
	}

	/**
	 * publicKeyBuffer 为65字节的SM2公钥点，为null时签发自签名证书
	 */
	@Override
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair keyPair, byte[] publicKeyBuffer, String certProfile) {
		byte[] cert = null;
		try {
			PublicKey pubKey = keyPair.getPublic();
			if (null != publicKeyBuffer) {
				// 证书中的公钥需带曲线参数
				ECParameterSpec sm2Spec = new ECParameterSpec(SM2.curve, SM2.domainParams.getG(), SM2.domainParams.getN());
				// decodePoint expects an encoded point such as 0x04 || X || Y; the key is built
				// with explicit SM2 curve parameters so the certificate's public key carries them.
				pubKey = KeyFactory.getInstance("EC", "BC").generatePublic(new ECPublicKeySpec(SM2.curve.decodePoint(publicKeyBuffer), sm2Spec));
			}
			cert = generateCertWithBC(keyPair, pubKey, K_ALDEREL_SM3WITHSM2, certProfile);
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return cert;
	}

	private byte[] generateCertWithBC(KeyPair keyPair, PublicKey pubKey, String algName, String certProfile) {
		byte[] cert = null;
		try {
			alderelUtils.logger_debug(logger, "generateCertWithBC start...");
			// The builder receives both the signing pair's public key and the key to certify; for
			// a self-issued certificate the two are the same object.
			X509v3CertificateBuilder certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(certProfile, keyPair.getPublic(), pubKey);
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("BC").build(keyPair.getPrivate());
			X509CertificateHolder certHolder = certGen.build(sigGen);
			cert = certHolder.getEncoded();
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return cert;
	}

	@Override
	public byte[] generateRSACsrWithDeviceKeyPair(KeyPair keyPair, int signAlgID, String subjectDN) {
		byte[] csrReq = null;
		try {
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			// The DER encoding of the request info is what gets signed, so the subject and key
			// must be final before this call.
			CertificationRequestInfo requestInfo = csrUtils.makeCertReqInfo(new X500Principal(subjectDN), keyPair.getPublic());
			byte[] signResult = doRSASignWithDeviceKeyPair(keyPair, requestInfo.getEncoded(), signAlgID);
			if (null != signResult) {
				// The algorithm identifier comes from makeCertReqAlgo while the signature used
				// getAlgNameWithAlgID; both mappings must name the same algorithm for the request
				// to verify.
				CertificationRequest certReq = csrUtils.makeCertReq(requestInfo, csrUtils.makeCertReqAlgo(signAlgID), new DERBitString(signResult));
				csrReq = certReq.getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return csrReq;
	}

	@Override
	public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair keyPair, String subjectDN) {
		return generatePKCS10ofSM2(keyPair, subjectDN);
	}

	/**
	 * A null builder, for example when the template could not be turned into one, gives null
	 * without an exception; otherwise the CRL is signed with the pair's private key.
	 */
	private byte[] buildCrlWithBC(KeyPair keyPair, X509v2CRLBuilder crlGen, String algName) {
		byte[] crlData = null;
		try {
			if (null != crlGen) {
				X509CRLHolder holder = crlGen.build(new JcaContentSignerBuilder(algName).setProvider("BC").build(keyPair.getPrivate()));
				crlData = holder.getEncoded();
			}
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return crlData;
	}

	private static X509Certificate toX509(byte[] certBuffer) {
		return (X509Certificate) getCertificateFromBuffer(certBuffer);
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair keyPair, byte[] certBuffer, int signAlgID, String crlTemplate) {
		// The three RSA variants differ only in the CRL source: the template alone, a previous
		// full CRL at a file path, or a folder of historical CRLs; the SM2 variants below repeat
		// this with a fixed algorithm.
		return buildCrlWithBC(keyPair, alderelX509v2CRLBuilder.genX509v2CRLBuilder(toX509(certBuffer), crlTemplate), javasafeengine.getAlgNameWithAlgID(signAlgID));
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair, byte[] certBuffer, int signAlgID, String crlTemplate, String previousCrlPath) {
		return buildCrlWithBC(keyPair, alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(previousCrlPath, toX509(certBuffer), crlTemplate), javasafeengine.getAlgNameWithAlgID(signAlgID));
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair, byte[] certBuffer, int signAlgID, String crlTemplate, String historyCrlFolder) {
		return buildCrlWithBC(keyPair, new alderelX509v2CRLBuilder().genX509v2CRLBuilderByCrlList(historyCrlFolder, toX509(certBuffer), crlTemplate), javasafeengine.getAlgNameWithAlgID(signAlgID));
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair keyPair, byte[] certBuffer, String crlTemplate) {
		return buildCrlWithBC(keyPair, alderelX509v2CRLBuilder.genX509v2CRLBuilder(toX509(certBuffer), crlTemplate), K_ALDEREL_SM3WITHSM2);
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair, byte[] certBuffer, String crlTemplate, String previousCrlPath) {
		return buildCrlWithBC(keyPair, alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(previousCrlPath, toX509(certBuffer), crlTemplate), K_ALDEREL_SM3WITHSM2);
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair, byte[] certBuffer, String crlTemplate, String historyCrlFolder) {
		return buildCrlWithBC(keyPair, new alderelX509v2CRLBuilder().genX509v2CRLBuilderByCrlList(historyCrlFolder, toX509(certBuffer), crlTemplate), K_ALDEREL_SM3WITHSM2);
	}

	/**
	 * The option JSON decides the response kind: with a "response" key a signed basic response is
	 * built from the options, issuer certificate and request; without it an unsigned response
	 * carries only the integer "responseStatus".
	 */
	private byte[] buildOcspWithBC(KeyPair keyPair, byte[] issuerCert, byte[] reqData, String algName, String optionStr) {
		byte[] result = null;
		try {
			OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
			JSONObject jsonOption = new JSONObject(optionStr);
			OCSPResp resp = null;
			if (jsonOption.has("response")) {
				BasicOCSPRespBuilder basicOCSPRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(optionStr, issuerCert, reqData);
				ContentSigner signer = new JcaContentSignerBuilder(algName).setProvider("BC").build(keyPair.getPrivate());
				// No certificate chain is attached, and the produced-at time is the current clock.
				BasicOCSPResp basicResp = basicOCSPRespBuilder.build(signer, null, new Date());
				resp = ocspRespBuilder.build(OCSPResp.SUCCESSFUL, basicResp);
			} else {
				// The status integer is used as-is; if "responseStatus" is absent too, getInt
				// throws and the method returns null.
				resp = ocspRespBuilder.build(jsonOption.getInt("responseStatus"), null);
			}
			result = resp.getEncoded();
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] generateRSAocspWithDeviceKeyPair(KeyPair keyPair, byte[] issuerCert, byte[] reqData, int signAlgID, String optionStr) {
		return buildOcspWithBC(keyPair, issuerCert, reqData, javasafeengine.getAlgNameWithAlgID(signAlgID), optionStr);
	}

	@Override
	public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair keyPair, byte[] issuerCert, byte[] reqData, String optionStr) {
		return buildOcspWithBC(keyPair, issuerCert, reqData, K_ALDEREL_SM3WITHSM2, optionStr);
	}

	/**
	 * 解析信封数据，采用本地密钥解密。
	 * @return 返回解密后的数据，失败返回null
	 */
	@Override
	public byte[] decodeRSAEnveloperByALDERELStandard(KeyPair deviceKeyPair, byte[] envelope, int symAlgID){
		byte[] decData = null;
		// Unlike the other envelope methods, nothing here catches exceptions, so a failure inside
		// the parser or decryption propagates to the caller.
		alderelEnvelopeStructure envlopeParser = parseEnveloperByALDERELStandard(deviceKeyPair, envelope,symAlgID);
		if( 0 == envlopeParser.retCode){
			byte[] sessionKey = doRSADecryptWithDeviceKeyPair(deviceKeyPair, envlopeParser.symkeyCipher);
			if (null != sessionKey) {
				// The symmetric algorithm is taken from the parsed envelope; the symAlgID argument
				// only reaches the parser.
				decData = doSymDecryptByDevice(envlopeParser.cipherText, envlopeParser.symAlgoID, sessionKey);
			}
		}
		return decData;
	}

	/**
	 * 导出密钥对：prikey 为Base64的PKCS#8，pubkey 为Base64的SubjectPublicKeyInfo
	 */
	public Map<String, String> exportRSAKeyPair(KeyPair keyPair) {
		return exportKeyPair(keyPair.getPrivate(), keyPair.getPublic());
	}

	public Map<String, String> exportSM2KeyPair(KeyPair keyPair) {
		return exportKeyPair(keyPair.getPrivate(), keyPair.getPublic());
	}

	/**
	 * Both keys are exported from their getEncoded bytes through hex2b64; the RSA and SM2 exports
	 * share this body and differ only in name.
	 */
	private static Map<String, String> exportKeyPair(PrivateKey priKey, PublicKey pubKey) {
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(K_ALDEREL_PRIKEY_NAME, hex2b64(priKey.getEncoded()));
		keyMap.put(K_ALDEREL_PUBKEY_NAME, hex2b64(pubKey.getEncoded()));
		return keyMap;
	}

	public KeyPair getRSAKeyPairFromKeyMap(Map<String, String> keyMap) {
		// Reverses exportKeyPair through b64tohex, so the map must hold the entries under the same
		// key names.
		return new KeyPair(getRSAPublicKey(b64tohex(keyMap.get(K_ALDEREL_PUBKEY_NAME))),
				getRSAPrivateKey(b64tohex(keyMap.get(K_ALDEREL_PRIKEY_NAME))));
	}

	public KeyPair getSM2KeyPairFromKeyMap(Map<String, String> keyMap) {
		return new KeyPair(getSM2PublicKey(b64tohex(keyMap.get(K_ALDEREL_PUBKEY_NAME))),
				getSM2PrivateKey(b64tohex(keyMap.get(K_ALDEREL_PRIKEY_NAME))));
	}

	/**
	 * 生成PKCS#12，包含私钥及其证书（RSA或SM2）
	 */
	public byte[] generatePFX(KeyPair keyPair, byte[] cert, String password) {
		byte[] pfx = null;
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
			// Loading with null initializes an empty in-memory store; setKeyEntry would be
			// rejected before this call.
			keyStore.load(null, null);
			// A single entry under alias "alderel" with a one-certificate chain; the same password
			// protects the entry and the whole file.
			keyStore.setKeyEntry("alderel", keyPair.getPrivate(), password.toCharArray(),
					new Certificate[] { getCertificateFromBuffer(cert) });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			keyStore.store(out, password.toCharArray());
			pfx = out.toByteArray();
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return pfx;
	}

	/**
	 * 从PKCS#12导出私钥、公钥和证书（"cert"，Base64的DER），打不开时返回null
	 */
	public Map<String, String> exportRSAKeyPairFromPFX(byte[] pfx, String password) {
		Map<String, String> keyMap = null;
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
			keyStore.load(new ByteArrayInputStream(pfx), password.toCharArray());
			Enumeration<String> aliases = keyStore.aliases();
			// Stops at the first alias holding a private key; a file with no such entry returns
			// null.
			while (null == keyMap && aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Key key = keyStore.getKey(alias, password.toCharArray());
				if (key instanceof PrivateKey) {
					Certificate cert = keyStore.getCertificate(alias);
					keyMap = exportKeyPair((PrivateKey) key, cert.getPublicKey());
					// The certificate is added under "cert" next to the two keys, also in Base64
					// of its DER encoding.
					keyMap.put("cert", hex2b64(cert.getEncoded()));
				}
			}
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
		}
		return keyMap;
	}
}
