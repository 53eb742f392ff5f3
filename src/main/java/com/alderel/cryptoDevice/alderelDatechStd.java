/*
 * Implements cryptographic operations on a Datech device by sending standard JCA calls to the
 * "DatechCrypto" provider, which the constructor registers if it is missing. The operations cover
 * key generation, random bytes, symmetric and asymmetric encryption, signing, digital envelopes,
 * and building certificates, CRLs, CSRs and OCSP responses. Key pairs from the two generator
 * methods are passed back into the sign, decrypt and build methods. Higher-level methods reuse
 * lower ones: CSR creation signs the encoded request info with the RSA or SM2 sign method, and
 * envelope decoding decrypts the session key before the payload. Most methods catch exceptions,
 * print the stack trace and return null. The static logger and the singleton instance are shared
 * by all callers.
 */
package com.alderel.cryptoDevice;

import com.datech.extjce.jce.provider.JDKX509CertificateFactory;
import com.datech.jce.provider.ecc.getEcKeyPair;
import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.alderelCsrUtils;
import com.alderel.safeengine.alderelEnvelopeStructure;
import com.alderel.safeengine.alderelOcspBuilder;
import com.alderel.safeengine.alderelUtils;
import com.alderel.safeengine.alderelX509v2CRLBuilder;
import com.alderel.safeengine.alderelX509v3CertBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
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
import org.json.JSONObject;

/***
 * 基于Datech密码设备（DatechCrypto提供者）的实现
 * SM2的签名私钥密码设备索引值为:2*索引值+2，SM2的加密私钥密码设备索引值为:2*索引值+1
 * */
public class alderelDatechStd extends javasafeengine implements
		alderelCryptoDevice {
	
	/**
	 * Shared by all instances and assigned only by a constructor run that finds it null. It stays
	 * null when the log4j class cannot be loaded, and is then passed as null to the alderelUtils
	 * logging helpers.
	 */
	private static Logger logger = null;


	/**
	 * Filled lazily by getInstance. The constructor is public, so code can still create other
	 * instances that bypass this one.
	 */
	private static alderelDatechStd instance = null;
	/**
	 * Checks that log4j is on the classpath before calling getLogger. A missing class is reported
	 * and leaves logging disabled instead of stopping construction.
	 */
	public alderelDatechStd(){
		if (null == logger){
			try {
				Class.forName("org.apache.log4j.Logger");
				logger = Logger.getLogger(alderelDatechStd.class);
			} catch (ClassNotFoundException e) {
				logger = null;
				e.printStackTrace();
				
			} 
		}
		// Registers the provider only when it is absent, so building the object several times adds
		// no duplicate providers. Every provider lookup below names "DatechCrypto" and fails with
		// NoSuchProviderException if this step has not run.
		if ( Security.getProvider("DatechCrypto") == null ){ 
			Security.addProvider(new com.datech.jce.provider.DatechCryptoProvider());  
		}
	}

	//单例
	public static alderelDatechStd getInstance() {
		// The first call creates the object and later calls return that same object.
		if (null == instance) {
			instance = new alderelDatechStd();
		}
		return instance;
	}

	@Override
	public int calcDeviceSM2signIndexFromGmSM2Index(int sm2NormalKeyIndex) {
		int ret = 0;
		// Maps a general SM2 key index to its device slot for signing. For example, index 3 gives
		// 2*3+2 = 8. An index of zero or below gives 0.
		if (sm2NormalKeyIndex > 0) {
			ret = 2 * sm2NormalKeyIndex + 2;
		} else {
			ret = 0;
		}
		return  ret;
	}


	@Override
	public int calcDeviceSM2encryptIndexFromGmSM2Index(int sm2NormalKeyIndex) {
		int ret = 0;
		// Uses the slot just below the signing slot, so each general index owns two adjacent slots
		// that do not overlap. Index 1 gives 3 (encrypt) and 4 (sign), and index 2 gives 5 and 6.
		// An index of zero or below gives 0.
		if (sm2NormalKeyIndex > 0) {
			ret = 2 * sm2NormalKeyIndex + 1;
		} else {
			ret = 0;
		}
		return  ret;
	}

	@Override
	public KeyPair genRSAKeyPairFromCryptoDevice(int rsaIndex, int keyLength) {
		KeyPair keyPair = null;
		try {
			// Encodes the device key slot in the SecureRandom algorithm name, so rsaIndex 5 yields
			// "RsaKey5". That random source is then handed to initialize together with keyLength.
			SecureRandom random = SecureRandom.getInstance("RsaKey" + rsaIndex,
					"DatechCrypto");  
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA",
					"DatechCrypto");
			kpg.initialize(keyLength, random);
			keyPair = kpg.genKeyPair();  
		} catch (Exception e) {
			// On any failure, this method records -1 in the inherited last error code and returns
			// null.
			alderelLastErrorCode = -1;
			e.printStackTrace();

		}
		return keyPair;
	}

	@Override
	public KeyPair genSM2KeyPairFromCryptoDevice(int sm2Index) {
		KeyPair keyPair = null;
		try {
			// Selects the slot in the same way as the RSA method, so sm2Index 4 yields "EccKey4".
			// The fixed value 7 is passed unchanged to initialize, and a failure returns null.
			SecureRandom random = SecureRandom.getInstance("EccKey" + sm2Index,
					"DatechCrypto");
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("Ecc",
					"DatechCrypto");
			kpg.initialize(7, random);
			keyPair = kpg.generateKeyPair();
			
		} catch (Exception e) {
			e.printStackTrace();

		}
		return keyPair;
	}

	/**
	 * 从公钥字节数组创建公钥
	 * 
	 * @param pubKey
	 *            公钥字节数组
	 * @return 返回生成的公钥
	 */
	public static PublicKey genSM2PublicKeyWithCryptoDevice(byte[] pubKey) {
		PublicKey key = null;

		// Accepts only a 65-byte buffer and skips its first byte. It takes 32 bytes from offset 1
		// and 32 from offset 33, which together cover bytes 1 to 64. Any other length returns
		// null, and a null buffer throws NullPointerException.
		if (pubKey.length == 65) {
			key = getEcKeyPair.getSM2PublicKey(alderelUtils.subByte(pubKey, 1, 32),
					alderelUtils.subByte(pubKey, 33, 32));
		}
		return key;
	}

	@Override
	public byte[] genRandomBytesByDevice(int reserved,int genSize) {
		byte[] seed = null;

		try {

			// generateSeed returns genSize bytes from the device random source. The reserved
			// argument is ignored, and a failure returns null.
			SecureRandom random = SecureRandom.getInstance("DevRandom",
					"DatechCrypto");
			seed = random.generateSeed(genSize);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return seed;
	}

	@Override
	public byte[] doSymEncryptByDevice(byte data[],
			int symAlgID/* 算法标识0x101-SM1,0x201-SSF33 */,
			byte key[])/* 密钥 */{

		byte[] encData = null;

		try {

			// The random source is only used by the two device branches. 257 and 513 are the
			// decimal forms of the 0x101 (SM1) and 0x201 (SSF33) IDs named in the parameter
			// comment. Every other ID goes to the inherited doSymEncrypt, with 0 as its last
			// argument.
			SecureRandom random = SecureRandom.getInstance("DevRandom",
					"DatechCrypto");

			if (257 == symAlgID) {
				SecretKeySpec scKey = new SecretKeySpec(key, "SM1");
				Cipher cp = Cipher.getInstance("SM1/ECB/PKCS5Padding",
						"DatechCrypto");
				cp.init(Cipher.ENCRYPT_MODE, scKey, random);
				encData = cp.doFinal(data);
			} else if (513 == symAlgID) {
				SecretKeySpec scKey = new SecretKeySpec(key, "SSF33");
				Cipher cp = Cipher.getInstance("SSF33/ECB/PKCS5Padding",
						"DatechCrypto");
				cp.init(Cipher.ENCRYPT_MODE, scKey, random);
				encData = cp.doFinal(data);
			} else {
				encData = doSymEncrypt(symAlgID, data, key, 0);
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

		return encData;
	}

	@Override
	public byte[] doSymDecryptByDevice(byte data[],
			int symAlgID/* 算法标识0x101-SM1,0x201-SSF33 */,
			byte key[])/* 密钥 */{
		byte[] decData = null;
		try {

			// Uses the same ID split as encryption, so data must be decrypted with the same
			// symAlgID and key that produced it. A wrong key or bad padding throws inside doFinal
			// and returns null.
			SecureRandom random = SecureRandom.getInstance("DevRandom","DatechCrypto");

			if (257 == symAlgID) {
				SecretKeySpec scKey = new SecretKeySpec(key, "SM1");
				Cipher cp = Cipher.getInstance("SM1/ECB/PKCS5Padding",
						"DatechCrypto");
				cp.init(Cipher.DECRYPT_MODE, scKey, random);
				decData = cp.doFinal(data);
			} else if (513 == symAlgID) {
				SecretKeySpec scKey = new SecretKeySpec(key, "SSF33");
				Cipher cp = Cipher.getInstance("SSF33/ECB/PKCS5Padding",
						"DatechCrypto");
				cp.init(Cipher.DECRYPT_MODE, scKey, random);
				decData = cp.doFinal(data);
			} else {
				decData = doSymDecrypt(symAlgID, data, key, 0);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		return decData;
	}

	@Override
	public byte[] encodeSM2EnvelopeByDevice(byte[] data, byte[] certData,
			int symAlgID) {

		// Delegates to the inherited encoder, which takes symAlgID before the certificate, the
		// reverse of this method's parameter order.
		return encodeEnveloper(data, symAlgID, certData);
	}

	@Override
	public byte[] doRSADecryptWithDeviceKeyPair(KeyPair keyPair, byte[] data) {
		byte[] plain = null;

		try {

			// Decrypts PKCS#1 v1.5 ciphertext with the device private key. doSRSA envelope
			// decoding uses this method to recover session keys, and a failure returns null.
			Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding",
					"DatechCrypto");
			cp.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			plain = cp.doFinal(data);

		} catch (Exception e) {
			e.printStackTrace();

		}

		return plain;
	}

	@Override
	public byte[] doSM2DecryptWithDeviceKeyPair(KeyPair keyPair, byte[] data) {
		byte[] plain = null;

		try {

			// The provider name "ECC/ECB/PKCS1Padding" is used for SM2 private-key decryption. The
			// SM2 envelope decoder calls this method to recover the symmetric key.
			Cipher cp = Cipher.getInstance("ECC/ECB/PKCS1Padding",
					"DatechCrypto");
			cp.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			plain = cp.doFinal(data);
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
			// Proceeds only when parsing succeeded and the asymmetric algorithm ID equals 131328;
			// otherwise the method returns null. The session key is SM2-decrypted with the device
			// key first.
			if (0 == envlopeParser.retCode
					&& 131328 == envlopeParser.asymAlgoID) {
				byte[] symKey = doSM2DecryptWithDeviceKeyPair(keyPair,
						envlopeParser.symkeyCipher);
				// Only ID 257 (SM1) is decrypted on the device. Every other ID, including 513,
				// goes to the inherited doSymDecrypt.
				if (257 != envlopeParser.symAlgoID) {
					plain = doSymDecrypt(envlopeParser.symAlgoID,
							envlopeParser.cipherText, symKey,
							0);
				} else {
					plain = doSymDecryptByDevice(envlopeParser.cipherText,
							envlopeParser.symAlgoID, symKey);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		return plain;
	}

	@Override
	public byte[] doRSASignWithDeviceKeyPair(KeyPair keyPair, byte[] toBeSign,
			int signAlgID) {
		byte[] signGen = null;
		String providerString = "";
		// Maps IDs to provider signature names: 65538 gives SHA1/RSA, and 65540, 65541 and 65542
		// give SHA-256, SHA-384 and SHA-512 with PKCS#1. Any other ID leaves the empty string, so
		// getInstance throws and the method returns null.
		if (signAlgID == 65538) {
			providerString = "SHA1/RSA";
		} else if (signAlgID == 65540) {
			providerString = "SHA-256/RSA/PKCS#1";
		} else if (signAlgID == 65541) {
			providerString = "SHA-384/RSA/PKCS#1";
		} else if (signAlgID == 65542) {
			providerString = "SHA-512/RSA/PKCS#1";
		}

		try {

			Signature rsa = Signature
					.getInstance(providerString, "DatechCrypto");
			rsa.initSign(keyPair.getPrivate());
			rsa.update(toBeSign);
			signGen = rsa.sign();
		} catch (Exception e) {
			e.printStackTrace();

		}

		return signGen;
	}

	@Override
	public byte[] doSM2SignWithDeviceKeyPair(KeyPair keyPair, byte[] toBeSign) {
		byte[] signGen = null;

		try {

			// Signs with SM3/ECC through the provider using the device private key. The SM2 CSR
			// builder and the CRL re-signer call this method.
			Signature sm2 = Signature.getInstance("SM3/ECC", "DatechCrypto");
			sm2.initSign(keyPair.getPrivate());
			sm2.update(toBeSign);
			signGen = sm2.sign();
		} catch (Exception e) {
			e.printStackTrace();

		}

		return signGen;
	}

	@Override
	public byte[] doRSASignWithDeviceKeyPairByStream(KeyPair keyPair, InputStream inputStream, int signAlgID) {
		byte[] signGen = null;
		try {
			// Reads the whole stream into memory, then delegates to the byte-array signer with the
			// same algorithm ID. A read failure returns null.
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
			// Same as the RSA stream variant: it buffers the full stream and signs it with
			// SM3/ECC.
			signGen = doSM2SignWithDeviceKeyPair(keyPair, alderelUtils.readBufferFromStream(inputStream));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signGen;
	}

	@Override
	public byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair keyPair, byte[] privateKeycert, byte[] toBeSign, int signAlgID, boolean embedInData) {
		// Converts the numeric ID to an algorithm name and delegates to the inherited PKCS#7
		// builder on the device provider. embedInData is passed through unchanged.
		return generatePKCS7SignedData(keyPair, privateKeycert, toBeSign, javasafeengine.getAlgNameWithAlgID(signAlgID), "DatechCrypto", embedInData);
	}


	@Override
	public byte[] generateRSACertWithDeviceKeyPair(KeyPair keyPair, byte[] publicKeyBuffer, int signAlgID, String certProfile) {
		byte[] certClient = null;
		X509Certificate cert = null;
		X509v3CertificateBuilder certGen = null;
		try {
			alderelUtils.logger_debug(logger, "genRSACertWithDeviceKeyPair start...");
			// The first key argument is always the device pair's public key. The second comes from
			// publicKeyBuffer when one is given; otherwise it is that same public key, so both key
			// arguments match.
			if (null != publicKeyBuffer) {
				certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(certProfile,keyPair.getPublic(),getRSAPublicKey(publicKeyBuffer));
			} else {
				certGen = alderelX509v3CertBuilder.genX509v3CertificateBuilder(certProfile,keyPair.getPublic(),keyPair.getPublic());
			}
			String algName = javasafeengine.getAlgNameWithAlgID(signAlgID);
			// The certificate signature is made with the device private key, using the name
			// derived from signAlgID.
			ContentSigner sigGen = new JcaContentSignerBuilder(algName).setProvider("DatechCrypto") .build(keyPair.getPrivate());
			X509CertificateHolder certHolder = certGen.build(sigGen);
			// Parses the built structure with the standard X.509 factory and encodes it again.
			// Output that does not parse fails here and the method returns null.
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream inStream = new ByteArrayInputStream(certHolder.toASN1Structure().getEncoded());
			cert = (X509Certificate)certificateFactory.generateCertificate(inStream);
			inStream.close();
			certClient = cert.getEncoded();
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return certClient;
	}

	@Override
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair keyPair, byte[] publicKeyBuffer, String certProfile) {
		byte[] cert = null;
		// A non-null buffer must hold the 65-byte raw form; other lengths produce a null key,
		// which is still passed on. A null buffer means the device pair's own public key is used.
		PublicKey pubKey = (null != publicKeyBuffer) ? genSM2PublicKeyWithCryptoDevice(publicKeyBuffer) : keyPair.getPublic();
		cert = generateSM2CertWithDeviceKeyPair(keyPair, pubKey, certProfile);
		return cert;
	}

	/**
	 * Works like the RSA certificate builder, but always signs with the SM3-with-SM2 constant and
	 * reads the result back through JDKX509CertificateFactory. A failure returns null.
	 */
	public byte[] generateSM2CertWithDeviceKeyPair(KeyPair keyPair,
			PublicKey pubKey, String certProfile) {
		byte[] cert = null;

		X509v3CertificateBuilder certBuilder = null;
		X509CertificateHolder holder = null;
		X509Certificate xcert = null;
		try {
			alderelUtils.logger_debug(logger, "genSM2CertWithDeviceKeyPair start...");
			certBuilder = alderelX509v3CertBuilder.genX509v3CertificateBuilder(certProfile, keyPair.getPublic(), pubKey);

			// 使用算法标识符准备签名生成器
			ContentSigner contentSigner = new JcaContentSignerBuilder(K_ALDEREL_SM3WITHSM2).setProvider("DatechCrypto").build(keyPair.getPrivate());
			holder = certBuilder.build(contentSigner);
			ByteArrayInputStream bIn = new ByteArrayInputStream(holder.toASN1Structure().getEncoded());
			// 读取证书
			JDKX509CertificateFactory certFact = new JDKX509CertificateFactory();
			xcert = (X509Certificate) certFact.engineGenerateCertificate(bIn);
			bIn.close();
			cert = xcert.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cert;
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair keyPair, byte[] certBuffer, int signAlgID, String crlTemplate) {
		// Parses the issuer certificate from DER bytes and delegates to the overload. The parse
		// and cast happen outside that overload's try block.
		return generateRSACrlWithDeviceKeyPair(keyPair,(X509Certificate) getCertificateFromBuffer(certBuffer),signAlgID,crlTemplate);
	}

	public byte[] generateRSACrlWithDeviceKeyPair(KeyPair keyPair, X509Certificate cert, int signAlgID, String crlTemplate) {
		byte[] crlData = null;
		try {
			// The template-driven builder gets the issuer certificate and is then signed with the
			// device private key, using the name derived from signAlgID.
			X509v2CRLBuilder crlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilder(cert,crlTemplate);
			String algName = javasafeengine.getAlgNameWithAlgID(signAlgID);
			X509CRLHolder holder = crlGen.build(new JcaContentSignerBuilder (algName).setProvider("DatechCrypto").build(keyPair.getPrivate()));
			crlData =  holder.toASN1Structure().getEncoded();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return crlData;
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair keyPair, byte[] certBuffer, String crlTemplate) {
		byte[] crlData = null;
		// Same byte-to-certificate step as the RSA variant, then delegates to the SM2 overload
		// below.
		crlData = generateSM2CrlWithDeviceKeyPair(keyPair,(X509Certificate) getCertificateFromBuffer(certBuffer),crlTemplate);
		return crlData;
	}

	public byte[] generateSM2CrlWithDeviceKeyPair(KeyPair keypair, X509Certificate cert, String crlTemplate) {
		byte[] crlData = null;
		X509v2CRLBuilder crlGen = null;
		X509CRLHolder holder = null;
		try {
			alderelUtils.logger_info(logger, "genX509v2CRLBuilder start.");
			// The log lines around building and signing mark which stage was reached before a
			// failure.
			crlGen = alderelX509v2CRLBuilder.genX509v2CRLBuilder(cert,crlTemplate);
			alderelUtils.logger_info(logger, "genX509v2CRLBuilder end.");
			ContentSigner sigGen = new JcaContentSignerBuilder(K_ALDEREL_SM3WITHSM2).setProvider("DatechCrypto").build(keypair.getPrivate());
			alderelUtils.logger_info(logger, "make crl sign start.");
			holder = crlGen.build(sigGen);
			alderelUtils.logger_info(logger, "make crl sign end.");
			crlData = holder.toASN1Structure().getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crlData;
	}

	@Override
	public byte[] generateRSACsrWithDeviceKeyPair(KeyPair keyPair, int signAlgID, String subjectDN) {
		byte[] csrReq = null;
		try {
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			// Builds the request info from an X500Principal. A malformed subjectDN throws
			// IllegalArgumentException, which is caught and returns null.
			CertificationRequestInfo requestInfo = csrUtils.makeCertReqInfo(new X500Principal(subjectDN), keyPair.getPublic());
			// The signature covers the DER encoding of the request info. If signing returns null,
			// no request is built and the result stays null.
			byte[] signResult = doRSASignWithDeviceKeyPair(keyPair,requestInfo.getEncoded(),signAlgID);
			if (null != signResult) {
				DERBitString signature = new DERBitString(signResult);
				// The algorithm identifier written into the CSR is derived from the same signAlgID
				// used to sign, so the two always agree.
				CertificationRequest certReq = csrUtils.makeCertReq(requestInfo,csrUtils.makeCertReqAlgo(signAlgID), signature);
				csrReq = certReq.getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return csrReq;
	}


	@Override
	public byte[] generateSM2CsrWithDeviceKeyPair(KeyPair keyPair, String subjectDN) {
		byte[] csrReq = null;

		try {
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			// The SM2 request info takes the DN string as it is, along with the encoded public
			// key, rather than an X500Principal.
			CertificationRequestInfo requestInfo = csrUtils.makeSM2CertReqInfo(subjectDN, keyPair.getPublic().getEncoded());

			byte[] signResult = doSM2SignWithDeviceKeyPair(keyPair, requestInfo.getEncoded());
			if (null != signResult) {
				// The raw device signature goes through makeSM2CertReqSign before it is wrapped,
				// unlike the RSA path, which wraps the bytes directly in a DERBitString.
				DERBitString signature = csrUtils.makeSM2CertReqSign(signResult);
				CertificationRequest certReq = csrUtils.makeCertReq(requestInfo, csrUtils.makeSM2CertReqAlgo(), signature);
				csrReq = certReq.getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return csrReq;
	}

	@Override
	public byte[] generateRSAocspWithDeviceKeyPair(KeyPair keyPair, byte[] issuerCert, byte[] reqData, int signAlgID, String optionStr) {
		byte[] result = null;
		try {
			OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
			// optionStr must be JSON. With a "response" key, a signed successful response is
			// built; otherwise only the integer "responseStatus" is encoded, with no response
			// body. A missing key or invalid JSON is caught and returns null.
			JSONObject jsonOption = new JSONObject(optionStr);
			OCSPResp resp = null;
			if (jsonOption.has("response")) {
				BasicOCSPRespBuilder basicOCSPRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(optionStr,issuerCert,reqData);
				String algName = javasafeengine.getAlgNameWithAlgID(signAlgID);
				ContentSigner signer = new JcaContentSignerBuilder(algName) .setProvider("DatechCrypto").build(keyPair.getPrivate());
				// Passes no certificate chain and uses the current time as the production time.
				BasicOCSPResp basicResp = basicOCSPRespBuilder.build(signer, null, new Date());
				resp = ocspRespBuilder.build(OCSPResp.SUCCESSFUL, basicResp);
			} else {
				resp = ocspRespBuilder.build(jsonOption.getInt("responseStatus"), null);
			}
			result = resp.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] generateSM2ocspWithDeviceKeyPair(KeyPair keyPair, byte[] issuerCert, byte[] reqData, String optionStr) {
		byte[] result = null;
		try {
			OCSPRespBuilder ocspRespBuilder = new OCSPRespBuilder();
			JSONObject jsonOption = new JSONObject(optionStr);
			OCSPResp resp = null;

			if (jsonOption.has("response")) {
				BasicOCSPRespBuilder basicOCSPRespBuilder = alderelOcspBuilder.genBasicOCSPRespBuilder(optionStr, issuerCert, reqData);
				// Uses the fixed algorithm name "SM3withSM2" instead of a numeric ID. The rest
				// follows the RSA OCSP method.
				String algName = "SM3withSM2";
				ContentSigner signer = new JcaContentSignerBuilder(algName).setProvider("DatechCrypto").build(keyPair.getPrivate());
				BasicOCSPResp basicOCSPResp = basicOCSPRespBuilder.build(signer, null, new Date());

				resp = ocspRespBuilder.build(OCSPResp.SUCCESSFUL, basicOCSPResp);
			} else {
				resp = ocspRespBuilder.build(jsonOption.getInt("responseStatus"), null);
			}
			result = resp.getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair, byte[] certBuffer, int signAlgID, String crlTemplate, String previousCrlPath) {
		byte[] der = null;
		try {
			String sigName = javasafeengine.getAlgNameWithAlgID(signAlgID);
			// The signer is built before the CRL file is read, so an unsupported signAlgID fails
			// early. A null builder returns null without throwing.
			ContentSigner signGen = new JcaContentSignerBuilder(sigName).setProvider("DatechCrypto").build(keyPair.getPrivate());
			X509v2CRLBuilder crlGenerator = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(previousCrlPath,(X509Certificate) javasafeengine.getCertificateFromBuffer(certBuffer), crlTemplate);
			if(crlGenerator != null) {
				X509CRLHolder holder = crlGenerator.build(signGen);
				der = holder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return der;
	}

	@Override
	public byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair, byte[] certBuffer, int signAlgID, String crlTemplate, String historyCrlFolder) {
		byte[] der = null;
		X509v2CRLBuilder crlGenerator = null;
		try {
			String sigName = javasafeengine.getAlgNameWithAlgID(signAlgID);
			ContentSigner signGen = new JcaContentSignerBuilder(sigName).setProvider("DatechCrypto").build(keyPair.getPrivate());
			X509Certificate cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(certBuffer);
			// Unlike the full-CRL variant, the folder-based builder is an instance method, so a
			// helper object is created first.
			alderelX509v2CRLBuilder crlBuilderUtils = new alderelX509v2CRLBuilder();
			crlGenerator =  crlBuilderUtils.genX509v2CRLBuilderByCrlList(historyCrlFolder, cert, crlTemplate);
			if(crlGenerator != null) {
				X509CRLHolder holder = crlGenerator.build(signGen);
				der = holder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return der;
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair keyPair, byte[] certBuffer, String crlTemplate, String previousCrlPath) {
		byte[] der = null;
		X509v2CRLBuilder crlGenerator = null;
		try {
			// SM2 counterpart of the previous-CRL method: a fixed SM3-with-SM2 signer, and null
			// when no builder is produced.
			ContentSigner signGen = new JcaContentSignerBuilder(K_ALDEREL_SM3WITHSM2).setProvider("DatechCrypto").build(keyPair.getPrivate());
			crlGenerator = alderelX509v2CRLBuilder.genX509v2CRLBuilderByFullSizeCrl(previousCrlPath, (X509Certificate) javasafeengine.getCertificateFromBuffer(certBuffer), crlTemplate);
			if(crlGenerator != null) {
				X509CRLHolder holder = crlGenerator.build(signGen);
				der = holder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return der;
	}

	@Override
	public byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair keyPair, byte[] certBuffer, String crlTemplate, String historyCrlFolder) {
		byte[] der = null;
		alderelX509v2CRLBuilder crlBuilderUtils = null;
		X509v2CRLBuilder crlGenerator = null;
		try {
			// Creates the signer first, then the issuer certificate from DER, then a builder from
			// the history folder. Nothing is signed when the builder is null.
			ContentSigner signGen = new JcaContentSignerBuilder(K_ALDEREL_SM3WITHSM2).setProvider("DatechCrypto").build(keyPair.getPrivate());
			X509Certificate cert = (X509Certificate) javasafeengine.getCertificateFromBuffer(certBuffer);
			crlBuilderUtils = new alderelX509v2CRLBuilder();
			alderelUtils.logger_info(logger, "genX509v2CRLBuilderByCrlList start in datech device.");
			crlGenerator = crlBuilderUtils.genX509v2CRLBuilderByCrlList(historyCrlFolder,cert,crlTemplate);
			if(crlGenerator != null) {
				alderelUtils.logger_info(logger, "build crl by datech device.");
				X509CRLHolder holder = crlGenerator.build(signGen);
				der = holder.toASN1Structure().getEncoded();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return der;
	}

	/**
	 * 解析信封数据，采用密码设备解密。
	 * @param deviceKeyPair 密码设备密钥对象
	 *
	 * @param envelope 信封数据
	 * @param symAlgID 对称算法标识
	 * @return 返回解密后的数据，失败返回null
	 */
	public byte[] decodeRSAEnveloperByALDERELStandard(KeyPair deviceKeyPair, byte[] envelope, int symAlgID){
		byte[] decData = null;
		// Parses the envelope with the device key and caller's symAlgID. A non-zero return code
		// yields null.
		alderelEnvelopeStructure envlopeParser = parseEnveloperByALDERELStandard(deviceKeyPair, envelope,symAlgID);
		if( 0 == envlopeParser.retCode){
			// The session key is RSA-decrypted on the device. If that fails, null is returned
			// without trying the payload.
			byte[] sessionKey = doRSADecryptWithDeviceKeyPair(deviceKeyPair, envlopeParser.symkeyCipher);
			if (null != sessionKey) {
				// Decrypts the payload with the algorithm ID recorded in the parsed envelope, not
				// the symAlgID argument.
				decData = doSymDecryptByDevice(envlopeParser.cipherText, envlopeParser.symAlgoID, sessionKey);

			}
		}
		return decData;
	}


	/**
	 * Re-signs an existing CRL with the device SM2 key and keeps its contents. It reads the
	 * to-be-signed part, signs it, and joins the new signature to the same CRL. A parse or sign
	 * failure returns null.
	 */
	public byte[] rebuildSM2CrlWithDeviceKeyPair(KeyPair keyPair, byte[] crl) {
		byte[] der = null;
		try {
			X509CRL x509CRL = null;
			x509CRL = alderelX509v2CRLBuilder.getX509CRLFromBuffer(crl);
			if (null != x509CRL) {
				byte[] tbsCRL = x509CRL.getTBSCertList();
				byte[] signRet = doSM2SignWithDeviceKeyPair(keyPair, tbsCRL);
				if (null != signRet) {
					der = alderelX509v2CRLBuilder.rebuildX509CRLWithSignData(signRet, x509CRL);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return der;
	}
}
