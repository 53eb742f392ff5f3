/*
 * Collects RSA and SM2/SM3/SM4 cryptographic helpers built on the Bouncy Castle provider. They
 * cover hashing, Base64, key generation and decoding, signing and verification, certificate
 * parsing, chain and revocation checks, digital envelopes, PKCS#10 requests and stream ciphers.
 * The static initializer registers the "BC" provider that most methods ask for by name. Static
 * fields hold the sm2p256v1 curve parameters, which key generation and the SM2 block encryption
 * routines share. Most methods catch their exceptions, log or print them, and return null or -1
 * instead of throwing, so callers must check results. Certificate checks run from
 * verifyCertificateWithCertChain through chain matching, a configured fallback chain, then CRL or
 * OCSP; envelopes run from genKeyWithEPK through doSymEncrypt into encodeEnveloper, and
 * parseEnveloper reads that layout back.
 */
package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

public class javasafeengine
{
	
	/**
	 * Static, so every instance shares one value; the constructor resets it to 0 and
	 * getLastErrorCode reads it.
	 */
	protected static int alderelLastErrorCode = 0;
	
	/**
	 * Stays null if the log4j class cannot be loaded in the static block; the value is passed as
	 * is to the alderelUtils logging helpers.
	 */
	private static Logger logger=null;
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static javasafeengine instance=null;
	public static final String K_ALDEREL_PRIKEY_NAME = "prikey";
	public static final String K_ALDEREL_PUBKEY_NAME = "pubkey";
	public static final String K_ALDEREL_SHA1_RSASIGN = "SHA1withRSA";
	public static final String K_ALDEREL_SHA256_RSASIGN = "SHA256withRSA";
	public static final String K_ALDEREL_SHA384_RSASIGN = "SHA384withRSA";
	public static final String K_ALDEREL_SHA512_RSASIGN = "SHA512withRSA";
	public static final String K_ALDEREL_SM3WITHSM2 = "SM3withSM2";
	
	// SM2曲线参数
	private static X9ECParameters curveParams = GMNamedCurves.getByName("sm2p256v1");
	/**
	 * Domain parameters for the low-level SM2Engine key objects built in sm2EncryptBlock and
	 * sm2DecryptBlock.
	 */
	private static ECDomainParameters domainParams = new ECDomainParameters(
					curveParams.getCurve(), curveParams.getG(), curveParams.getN());
	/**
	 * JCA-style parameter spec from the same curve, used to initialize the "EC" key pair generator
	 * so generated keys lie on sm2p256v1.
	 */
	private static 	ECParameterSpec ecParamSpec = new ECParameterSpec(
			curveParams.getCurve(),	curveParams.getG(),	curveParams.getN());
	
	/**
	 * Runs once when the class loads: resolves the log4j logger by reflection and makes sure the
	 * "BC" provider exists before any method calls getInstance(..., "BC").
	 */
	static
	{
		if (logger==null)
		{
			Class<?> obj;
			try
			{
				// If the class is absent, ClassNotFoundException leaves logger null and only a
				// stack trace is printed, so the class still loads.
				obj = Class.forName("org.apache.log4j.Logger");
				if (obj!=null)
				{
					logger = Logger.getLogger(javasafeengine.class);
				}
			} catch (ClassNotFoundException e)
			{
				logger=null;
				e.printStackTrace();
			}
		}
		
		// The provider is registered only when absent, so a provider added earlier by other code
		// is kept and not added twice.
		if ( Security.getProvider("BC") == null ){ 
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());  
		}
	}
	
	
	
	public javasafeengine()
	{
		// Every new instance clears the shared static error code, including the one that
		// getInstance creates.
		alderelLastErrorCode = 0;
	}
	
	
	public static int getLastErrorCode()
	{
		return alderelLastErrorCode;
	}
	
	
	/**
	 * Hands out one shared instance, creating it on first call; later calls return the same
	 * object.
	 */
	public static javasafeengine getInstance()
	{
		if (instance==null)
		{
			instance = new javasafeengine();
		}
		return instance;
	}
	
	
	/**
	 * Returns the Base64 text of buf, or null after logging if the encoder yields no bytes.
	 */
	public String base64Encode(byte[] buf)
	{
		String retHex = null;
		byte[] ret = Base64.encode(buf);
		if(ret!=null){
			retHex = new String(ret);
		}else{
			alderelUtils.logger_error(logger, "base64Encode is null");
		}
		return retHex;
	}
	
	/**
	 * Maps numeric algorithm IDs to signature names: 65540 gives "SHA256WithRSA", 65541 gives
	 * "SHA384WithRSA", 65542 gives "SHA512WithRSA"; any other value, such as 0 or 65539, falls
	 * back to "SHA1WithRSA".
	 */
	public static String getAlgNameWithAlgID(int shaAlg){
		String algName = "SHA1WithRSA";
		if (shaAlg == 65540) {
			algName = "SHA256WithRSA";
		}else if (shaAlg == 65541) {
			algName = "SHA384WithRSA";
		}else if (shaAlg == 65542) {
			algName = "SHA512WithRSA";
		}
		return algName;
	}
	
	/**
	 * Same mapping on a smaller ID range, used by verifySignWithCertByShcaAlgID: 4, 5 and 6 select
	 * SHA-256, SHA-384 and SHA-512 with RSA, and anything else gives SHA1WithRSA.
	 */
	public static String getAlgNameWithShcaAlgID(int shaAlg){
		String algName = "SHA1WithRSA";
		if (shaAlg == 4) {
			algName = "SHA256WithRSA";
		}else if (shaAlg == 5) {
			algName = "SHA384WithRSA";
		}else if (shaAlg == 6) {
			algName = "SHA512WithRSA";
		}
		
	
		return algName;
	}
	
	
	/**
	 * Decodes Base64 text to bytes; no exception is caught here, so a null string or a decode
	 * error reaches the caller.
	 */
	public byte[] base64Decode(final String retHexString)
	{
		byte[] dec = Base64.decode(retHexString.getBytes());
		return dec;
	}
	
	
	
	
	/**
	 * Static counterpart of base64Encode: Base64-encodes the raw bytes and returns the text, or
	 * null after logging.
	 */
	public static String hex2b64(byte[] in)
	{
		String retHex = null;
		byte[] ret = Base64.encode(in);
		if(ret!=null){
			retHex = new String(ret);
		}else{
			alderelUtils.logger_error(logger, "base64Encode is null");
		}
		return retHex;
	}
	
	
	/**
	 * Static Base64 decoder used throughout for configured chains, signatures and CSR keys; errors
	 * are not caught.
	 */
	public static byte[] b64tohex(final String b64)
	{
		byte[] dec = Base64.decode(b64.getBytes());
		return dec;
	}
	
	
	/**
	 * "SM3" (any case) goes through SM3Digest; any other name goes to MessageDigest from the BC
	 * provider. Returns null after logging if the algorithm is unknown or Data is null.
	 */
	public byte[] digest(byte[] Data, final String AlgoName, final String ProviderName)
	{
		byte[] hashedMsg = null;
		try
		{
			if(AlgoName.equalsIgnoreCase("SM3")){
				  SM3Digest sm3 = new SM3Digest();
			        
			        sm3.update(Data, 0, Data.length);
			        // SM3 output is 256 bits, so the buffer is 32 bytes and doFinal writes it from
			        // offset 0.
			        byte[] md = new byte[32];
			        
			        
			        sm3.doFinal(md, 0);

	            hashedMsg = md;
			
			}else{
				MessageDigest alg = MessageDigest.getInstance(AlgoName, "BC");
				hashedMsg  = alg.digest(Data);
			}
			
		} catch (Exception e)
		{
			alderelUtils.logger_error(logger, e.toString());
		}
		return hashedMsg;
	}
	
	/**
	 * Static twin of digest, used by calc128bitSymkey; it behaves the same way, including the null
	 * result on failure.
	 */
	public static byte[] digestMessage(byte[] Data, final String AlgoName)
	{
		byte[] hashedMsg = null;
		try
		{
			
			if(AlgoName.equalsIgnoreCase("SM3")){
				  SM3Digest sm3 = new SM3Digest();
			        
			        sm3.update(Data, 0, Data.length);
			        byte[] md = new byte[32];
			        
			        
			        sm3.doFinal(md, 0);
	            hashedMsg = md;
			}else{
				MessageDigest alg = MessageDigest.getInstance(AlgoName, "BC");
				hashedMsg  = alg.digest(Data);
			}
			

		} catch (Exception e)
		{
			alderelUtils.logger_error(logger, e.toString());
		}
		return hashedMsg;
	}

	/**
	 * Hashes the stream in 1 MiB blocks until read returns -1, feeding only the length actually
	 * read each time, so a short final block is not padded. The stream is left open for the caller
	 * to close. Any failure returns null.
	 */
	public static byte[] digestWithAlgNameByStream(String algName,
			InputStream in) {
		byte[] hashedBytes = null;

		try {
			MessageDigest digest = MessageDigest.getInstance(algName, "BC");
			int BLOCK_SIZE = 1024 * 1024;
			byte[] block = new byte[BLOCK_SIZE];
			int length = -1;
			while ((length = in.read(block)) != -1) {
				digest.update(block, 0, length);
			}
			hashedBytes = digest.digest();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hashedBytes;
	}
	
	/**
	 * Opens the file, hashes it through digestWithAlgNameByStream, then closes it; a missing file
	 * prints a trace and gives null.
	 */
	public static byte[] digestWithAlgNameByFile(String algName, String filename) {
		byte[] hashedBytes = null;
		FileInputStream bis = null;
		try {
			bis = new FileInputStream(filename);
			hashedBytes = digestWithAlgNameByStream(algName, bis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		
		try {
			if (bis != null) {
				bis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return hashedBytes;
	}
	
	/**
	 * Convenience overload that names the BC provider.
	 */
	public byte[] digest(byte[] in, final String AlgoName)
	{
		return digest(in, AlgoName, BouncyCastleProvider.PROVIDER_NAME);
	}
	
	
	/**
	 * Builds an SM2 public key from raw coordinates. A 64-byte input is read as X then Y; a longer
	 * one skips its first byte and takes the next 64. For example, a 65-byte point from
	 * getSM2PublicKey gives X from bytes 1..32 and Y from bytes 33..64. A shorter input builds no
	 * point. Failures print a trace and return null.
	 */
	public static PublicKey genSM2PublicKey(byte[] sm2pubkey)  {
		BCECPublicKey puk  = null;
		try {
			ECPoint p = null;
			byte[] pubBytes = null;
			if (sm2pubkey.length==64) {
				pubBytes = SM2.subByte(sm2pubkey, 0, 64);
			}else if (sm2pubkey.length>64) {
				pubBytes = SM2.subByte(sm2pubkey, 1, 64);
			}
			
			if (pubBytes != null) {
				byte[] xa = SM2.subByte(pubBytes, 0, 32);
				byte[] ya = SM2.subByte(pubBytes, 32, 32);
			
				// Signum 1 reads the bytes as an unsigned big-endian number, so a coordinate whose
				// top bit is set does not turn negative.
				BigInteger xa_bigint = new BigInteger(1, xa);
				BigInteger ya_bigint = new BigInteger(1, ya);
				
				ECFieldElement.Fp x = new ECFieldElement.Fp(SM2.fieldPrime, xa_bigint);
				ECFieldElement.Fp y = new ECFieldElement.Fp(SM2.fieldPrime, ya_bigint);
				
			
				// Builds the point straight from the two coordinates with compression off.
				p = new ECPoint.Fp(SM2.curve, x, y, false);
			}
			ECPublicKeyParameters publicKey = new ECPublicKeyParameters(p, SM2.domainParams);
		
			// Wraps the low-level parameters in a BC JCA key so the result can be used with
			// Signature and Cipher.
			puk = new BCECPublicKey("SM2",publicKey,
					BouncyCastleProvider.CONFIGURATION);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return puk;
		
	}
	
	
	/**
	 * Returns nRes bytes from SecureRandom.generateSeed on a default SecureRandom; AlgoName and
	 * ProviderName are not consulted. Null on failure.
	 */
	public byte[] random(final int nRes,  final String AlgoName, final String ProviderName)
	{
		byte[] random = null;
		try
		{
			SecureRandom sr = new SecureRandom();
			random = sr.generateSeed(nRes);
		} catch (Exception e)
		{

			alderelUtils.logger_error(logger, e.toString());
		}
		return random;
	}
	
	
	public byte[] random(final int nRes)
	{
		return random(nRes, "", "BC");
	}
	
	
	/**
	 * RSALenth is the modulus size in bits; the BC generator is seeded from a fresh SecureRandom.
	 * Returns null on failure.
	 */
	protected KeyPair generateRSAKeyPair(final int RSALenth)
	{
		KeyPair keyPair=null;
		try
		{
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA","BC");
			keyGen.initialize(RSALenth, new SecureRandom());
			keyPair= keyGen.generateKeyPair();
		} catch (Exception e)
		{
			alderelUtils.logger_error(logger, e.getStackTrace().toString());
		}
		return keyPair;
	}

	
	/**
	 * The algorithm name is "EC", but ecParamSpec pins the curve to sm2p256v1. Keys come back as
	 * BC EC keys, which sm2EncryptBlock and sm2DecryptBlock cast to BCECPublicKey and
	 * BCECPrivateKey.
	 */
	protected KeyPair generateSM2KeyPair() 
	{
		KeyPair keyPair = null;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "BC");
			gen.initialize(ecParamSpec, new SecureRandom());
			keyPair = gen.generateKeyPair();
		} catch (Exception e) {
			e.printStackTrace();
			alderelUtils.logger_error(logger, e.toString());
		}
		
		return keyPair;
	}

	
	/**
	 * Returns the private key's standard PKCS#8 encoding, which getSM2PrivateKey(byte[]) turns
	 * back into a key; a null pair gives null.
	 */
	public byte[] getSM2PrivateKeyBuffer(KeyPair kp) {
		byte[] priKey=null;
		try {
			priKey = kp.getPrivate().getEncoded();
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return priKey;
	}
	
	/**
	 * Parses PKCS#8 bytes with the BC "EC" key factory; null on malformed input.
	 */
	public PrivateKey getSM2PrivateKey(byte[] priBuffer) {
		PrivateKey priKey=null;
		try {
			KeyFactory keyFac = KeyFactory.getInstance("EC", "BC");
			PKCS8EncodedKeySpec pri = new PKCS8EncodedKeySpec(priBuffer);
			priKey = keyFac.generatePrivate(pri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return priKey;
	}
	
	/**
	 * Returns the uncompressed public point 0x04 || X || Y, 65 bytes on this 256-bit curve, which
	 * genSM2PublicKey accepts by skipping the first byte. A key that is not a BCECPublicKey fails
	 * the cast and gives null.
	 */
	public static byte[] getSM2PublicKey(PublicKey puk ) {
		byte[] pubkey = null;
		try {
			
			BCECPublicKey pub = (BCECPublicKey) puk;
			pubkey = pub.getQ().getEncoded(false);
		} catch (Exception e) {
			e.printStackTrace();
			alderelUtils.logger_error(logger, e.toString());
		}
		return pubkey;
	}
	
	
	/**
	 * Returns the X.509 SubjectPublicKeyInfo encoding; getSM2PublicKey(byte[]) reverses it.
	 */
	public byte[] getSM2PublicKeyBuffer(KeyPair kp) {
		byte[] pubKey=null;
		try {
			pubKey = kp.getPublic().getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pubKey;
	}
		
	
	/**
	 * Parses SubjectPublicKeyInfo bytes with the BC "EC" key factory; null on malformed input.
	 */
	public PublicKey getSM2PublicKey(byte[] pubBuffer) {
		PublicKey pubKey=null;
		try {
			KeyFactory keyFac = KeyFactory.getInstance("EC", "BC");
			X509EncodedKeySpec pub = new X509EncodedKeySpec(pubBuffer);
			pubKey = keyFac.generatePublic(pub);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pubKey;
	}

	/**
	 * Parses a PKCS#8 RSA private key; null on failure after logging.
	 */
	public PrivateKey getRSAPrivateKey(byte[] priBuffer) {
		PrivateKey priKey=null;
		try {
			
			KeyFactory keyFac =KeyFactory.getInstance("RSA", "BC");  
			PKCS8EncodedKeySpec  pkcks8EncodedKeySpec=new PKCS8EncodedKeySpec(priBuffer);  
	        priKey = keyFac.generatePrivate(pkcks8EncodedKeySpec);  
			
		} catch (Exception e) {
			e.printStackTrace();
			alderelUtils.logger_error(logger, e.toString());
		}
		
		return priKey;
	}
	
	/**
	 * Parses an X.509 SubjectPublicKeyInfo RSA key, the form
	 * verifySignWithRSAPublicKey(byte[],...) and the CSR reader pass in; null on failure.
	 */
	public static PublicKey getRSAPublicKey(byte[] pubBuffer) {
		PublicKey publicKey=null;
		try {
			KeyFactory keyFac = KeyFactory.getInstance("RSA", "BC");
			X509EncodedKeySpec pub = new X509EncodedKeySpec(pubBuffer);
			publicKey = keyFac.generatePublic(pub);
		} catch (Exception e) {
			e.printStackTrace();
			
			alderelUtils.logger_error(logger, e.toString());
		}
		return publicKey;
	}
	
	/**
	 * Parses one X.509 certificate with the BC CertificateFactory. Many methods depend on it, and
	 * a null return signals a parse failure.
	 */
	public static Certificate getCertificateFromBuffer(byte[] certBuffer) {
		Certificate cert = null;
		ByteArrayInputStream bis=null;
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
			bis = new ByteArrayInputStream(certBuffer);
			cert = certFactory.generateCertificate(bis);
		} catch (Exception e) {
			e.printStackTrace();
			alderelUtils.logger_error(logger, e.toString());
		}finally{
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
				alderelUtils.logger_error(logger, e.toString());
			}
		}
		return cert;
	}
	
	/**
	 * Reads the certificate as a plain ASN.1 structure without checking its signature; the JSON
	 * and detail readers use it to get at raw fields.
	 */
	public static org.bouncycastle.asn1.x509.Certificate getX509FromBufferWithBC(byte[] X509Buffer){
		org.bouncycastle.asn1.x509.Certificate x509Cert = null;
		try{
			ByteArrayInputStream bis = new ByteArrayInputStream(X509Buffer); 
			ASN1InputStream asn1 = new ASN1InputStream(bis);
			x509Cert = org.bouncycastle.asn1.x509.Certificate.getInstance(asn1.readObject());
			
			bis.close();
			asn1.close();
		}catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
		}
		return x509Cert;
	}
	
	/**
	 * Same parse into the older X509CertificateStructure type.
	 */
	public static  X509CertificateStructure getX509FromBuffer(byte[] X509Buffer){
		X509CertificateStructure x509Cert = null;
		try{
			ByteArrayInputStream bis = new ByteArrayInputStream(X509Buffer); 
			ASN1InputStream asn1 = new ASN1InputStream(bis);
			x509Cert = X509CertificateStructure.getInstance(asn1.readObject());
			
			bis.close();
			asn1.close();
		}catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
		}
		return x509Cert;
	}
	

	/**
	 * Builds a JSON string with version, hex serial, signature OID, start and end time strings,
	 * and subject and issuer objects. Each DN attribute (CN, C, O, OU, ST, L, E) appears only if
	 * present, and only its first value is used, so a subject with two OU entries reports just the
	 * first. Returns null when the certificate does not parse.
	 */
	public static String getJSONofDetailFromCert(byte[] certBuffer ){
		JSONObject retJson = null;
		
		org.bouncycastle.asn1.x509.Certificate x509Obj = javasafeengine.getX509FromBufferWithBC(certBuffer);
		if(x509Obj!=null){
			retJson = new JSONObject();
			retJson.put("version", x509Obj.getVersion().toString());
			// BigInteger.toString(16) gives lowercase hex without leading zeros, so serial 255
			// comes out as "ff".
			retJson.put("SN", x509Obj.getSerialNumber().getValue().toString(16));
			retJson.put("signAlg", x509Obj.getSignatureAlgorithm().getAlgorithm().getId());
			// getTime on the ASN.1 Time yields its text form, so the dates are stored as strings,
			// not epoch numbers.
			retJson.put("startDate", x509Obj.getStartDate().getTime());
			retJson.put("endDate", x509Obj.getEndDate().getTime());
			
			JSONObject subjectJson = new JSONObject();
			X500Name subjectDN = x509Obj.getSubject();
			if(subjectDN != null ){
				RDN[] cname = subjectDN.getRDNs(X509ObjectIdentifiers.commonName);
				if (cname != null && cname.length>0 ){
					subjectJson.put("CN", cname[0].getFirst().getValue().toString());
				}
				RDN[] cname_c = subjectDN.getRDNs(X509ObjectIdentifiers.countryName);
				if (cname_c != null && cname_c.length>0 ){
					subjectJson.put("C", cname_c[0].getFirst().getValue().toString());
				}
				RDN[] cname_o = subjectDN.getRDNs(X509ObjectIdentifiers.organization);
				if (cname_o != null && cname_o.length>0 ){
					subjectJson.put("O", cname_o[0].getFirst().getValue().toString());
				}
				RDN[] cname_ou = subjectDN.getRDNs(X509ObjectIdentifiers.organizationalUnitName);
				if (cname_ou != null && cname_ou.length>0 ){
					subjectJson.put("OU", cname_ou[0].getFirst().getValue().toString());
				}
				RDN[] cname_st = subjectDN.getRDNs(X509ObjectIdentifiers.stateOrProvinceName);
				if (cname_st != null && cname_st.length>0 ){
					subjectJson.put("ST", cname_st[0].getFirst().getValue().toString());
				}
				RDN[] cname_l = subjectDN.getRDNs(X509ObjectIdentifiers.localityName);
				if (cname_l != null && cname_l.length>0 ){
					subjectJson.put("L", cname_l[0].getFirst().getValue().toString());
				}
				RDN[] cname_e = subjectDN.getRDNs(PKCSObjectIdentifiers.pkcs_9_at_emailAddress);
				if (cname_e != null && cname_e.length>0 ){
					subjectJson.put("E", cname_e[0].getFirst().getValue().toString());
				}
				retJson.put("subject", subjectJson);
			}
			
			JSONObject issuerJson = new JSONObject();
			// The variable is reused for the issuer DN, which is read with the same attribute
			// order as the subject.
			subjectDN = x509Obj.getIssuer();
			if(subjectDN != null ){
				RDN[] cname = subjectDN.getRDNs(X509ObjectIdentifiers.commonName);
				if (cname != null && cname.length>0 ){
					issuerJson.put("CN", cname[0].getFirst().getValue().toString());
				}
				RDN[] cname_c = subjectDN.getRDNs(X509ObjectIdentifiers.countryName);
				if (cname_c != null && cname_c.length>0 ){
					issuerJson.put("C", cname_c[0].getFirst().getValue().toString());
				}
				RDN[] cname_o = subjectDN.getRDNs(X509ObjectIdentifiers.organization);
				if (cname_o != null && cname_o.length>0 ){
					issuerJson.put("O", cname_o[0].getFirst().getValue().toString());
				}
				RDN[] cname_ou = subjectDN.getRDNs(X509ObjectIdentifiers.organizationalUnitName);
				if (cname_ou != null && cname_ou.length>0 ){
					issuerJson.put("OU", cname_ou[0].getFirst().getValue().toString());
				}
				RDN[] cname_st = subjectDN.getRDNs(X509ObjectIdentifiers.stateOrProvinceName);
				if (cname_st != null && cname_st.length>0 ){
					issuerJson.put("ST", cname_st[0].getFirst().getValue().toString());
				}
				RDN[] cname_l = subjectDN.getRDNs(X509ObjectIdentifiers.localityName);
				if (cname_l != null && cname_l.length>0 ){
					issuerJson.put("L", cname_l[0].getFirst().getValue().toString());
				}
				RDN[] cname_e = subjectDN.getRDNs(PKCSObjectIdentifiers.pkcs_9_at_emailAddress);
				if (cname_e != null && cname_e.length>0 ){
					issuerJson.put("E", cname_e[0].getFirst().getValue().toString());
				}
				retJson.put("issuer", issuerJson);
			}
		}
		
		if (retJson!=null) {
			return retJson.toString();
		}
		
		return null;
	}
	
	/**
	 * Returns one field chosen by a selector code. 1 to 3 give version, hex serial and signature
	 * OID; 4 to 0x0a give issuer C, O, OU, ST, CN, L and E; 0x0b and 0x0c give validity times;
	 * 0x0d to 0x13 give the same subject attributes; 0x14 gives the Base64 public key; 0x15 gives
	 * the subject telephone number. For example, 0x11 returns the subject CN. An unknown code, an
	 * absent attribute or an unparseable certificate gives null.
	 */
	public static String getDetailFromCert(int oid, byte[] certBuffer){
		String retValue=null;
		
		org.bouncycastle.asn1.x509.Certificate x509Obj = javasafeengine.getX509FromBufferWithBC(certBuffer);
		
		if(x509Obj!=null){
		
			if(oid == 0x01){
				retValue = x509Obj.getVersion().toString();
			}else if(oid == 0x02){
				retValue =  x509Obj.getSerialNumber().getValue().toString(16);
			}else if(oid == 0x03){
				retValue = x509Obj.getSignatureAlgorithm().getAlgorithm().getId();
			}else if(oid == 0x04){
				RDN[] cname = x509Obj.getIssuer().getRDNs(X509CertificateStructure.countryName);
				
				if (cname!=null && cname.length>0) {
					// A present but null RDN entry yields an empty string rather than null.
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x05){
				RDN[] cname = x509Obj.getIssuer().getRDNs(X509CertificateStructure.organization);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x06){
				RDN[] cname = x509Obj.getIssuer().getRDNs(X509CertificateStructure.organizationalUnitName);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x07){
				RDN[] cname = x509Obj.getIssuer().getRDNs(X509CertificateStructure.stateOrProvinceName);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x08){
				RDN[] cname = x509Obj.getIssuer().getRDNs(X509CertificateStructure.commonName);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x09){
				RDN[] cname = x509Obj.getIssuer().getRDNs(X509CertificateStructure.localityName);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x0a){
				RDN[] cname = x509Obj.getIssuer().getRDNs(X509CertificateStructure.pkcs_9_at_emailAddress);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x0b){
				retValue = x509Obj.getStartDate().getTime();
			}else if(oid == 0x0c){
				retValue = x509Obj.getEndDate().getTime();
			}else if(oid == 0x0d){
				RDN[] cname = x509Obj.getSubject().getRDNs(X509CertificateStructure.countryName);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x0e){
				RDN[] cname = x509Obj.getSubject().getRDNs(X509CertificateStructure.organization);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x0f){
				RDN[] cname = x509Obj.getSubject().getRDNs(X509CertificateStructure.organizationalUnitName);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x10){
				RDN[] cname = x509Obj.getSubject().getRDNs(X509CertificateStructure.stateOrProvinceName);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x11){
				RDN[] cname = x509Obj.getSubject().getRDNs(X509CertificateStructure.commonName);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x12){
				RDN[] cname = x509Obj.getSubject().getRDNs(X509CertificateStructure.localityName);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x13){
				RDN[] cname = x509Obj.getSubject().getRDNs(X509CertificateStructure.pkcs_9_at_emailAddress);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}else if(oid == 0x14){
				SubjectPublicKeyInfo subjectPublicKeyInfo = x509Obj.getSubjectPublicKeyInfo();
				// Takes only the key's bit string content, without the algorithm identifier around
				// it.
				byte[] byteKey = subjectPublicKeyInfo.getPublicKeyData().getBytes();
				
				retValue = hex2b64(byteKey);
			}else if(oid == 0x15){
				RDN[] cname = x509Obj.getSubject().getRDNs(X509CertificateStructure.id_at_telephoneNumber);
				
				if (cname!=null && cname.length>0) {
					retValue= (cname[0]!=null)?cname[0].getFirst().getValue().toString():"";
				}
			}
		}
		
		return retValue;
	}
	
	
	/**
	 * Same as verifyCertificateWithCertChain with no chain, so the issuer chain must come from the
	 * configured chains.
	 */
	public int verifyCertificate(final byte[] certBuffer, final int method  )
	{
		return verifyCertificateWithCertChain(null, certBuffer, method);
	}
	
	
	/**
	 * Returns 0 when the certificate is valid, chains to a trusted issuer and passes the chosen
	 * revocation check; any other value is an error code. method 1 runs the CRL cascade, 8 runs
	 * OCSP, 0 skips revocation, and any other value returns -2113666981. A certificate that does
	 * not parse returns -1.
	 */
	public int verifyCertificateWithCertChain(byte[] certChainBuffer, byte[] certBuffer, final int method)
	{
		int retCode = -1;
		
		
		X509Certificate userCert = (X509Certificate)getCertificateFromBuffer(certBuffer);
		if(userCert == null)
			return retCode;
		// 检查有效期
		try {
			// Checks validity against the current time first; expired and not-yet-valid
			// certificates return their own codes before any chain work.
			userCert.checkValidity();
		} catch (CertificateExpiredException e) {
			return -2113667054;
		} catch (CertificateNotYetValidException e) {
			return -2113667057;
		}
		
		List<X509Certificate> certifacateChain = null;
		
		if(certChainBuffer!=null){
			// 验证证书链
			certifacateChain = parseCertChainPkcs7(certChainBuffer);
			// The user certificate's signature algorithm name picks the chain routine: SM3withSM2
			// goes to the SM2 check, and every other name goes to the RSA check.
			if(!javasafeengine.K_ALDEREL_SM3WITHSM2.equalsIgnoreCase(userCert.getSigAlgName())){
				retCode = verifyChainByRsa(certifacateChain, userCert);
			}else{
				retCode = verifyChainBySm2(certifacateChain,userCert);
			}
		}
		
		// Used when no chain was passed or the passed chain did not verify. findChainFromConfig
		// has already matched the chain against this certificate, so success is set directly to 1.
		if(retCode == -1){
			String mgrChain = findChainFromConfig(userCert);
			
			if(mgrChain!=null){
				certChainBuffer  = b64tohex(mgrChain );
				certifacateChain = parseCertChainPkcs7(certChainBuffer);
				retCode = 1;
			}
		}
		
		int vCode = -1;
		
		if (retCode!=-1) {
			if (method == 1) {
				// CRL cascade: the local cache is asked first; LDAP is asked only when the cache
				// does not return 1; HTTP is asked only when LDAP neither confirms (1) nor returns
				// -2113667050, the code logged as revoked.
				CrlFileCache crlFileCache = new CrlFileCache();
				vCode = crlFileCache.verify(userCert, certifacateChain);
				
				if(vCode!=1){
					
					alderelUtils.logger_debug(logger, "verify failture from local CRL.");
					if (method == 1) {
						LdapCrlChecker ldapCrlChecker = new LdapCrlChecker();
						vCode = ldapCrlChecker.verify(userCert, certifacateChain);
						if(vCode == 1){
							// 验证成功
							alderelUtils.logger_debug(logger, "verify CRL completed,userCert not revoked");
						}else{
							if(vCode == -2113667050){
								// 验证失败
								alderelUtils.logger_debug(logger, "verify CRL completed,userCert be revoked!!!");
							}else{
							
							
								HttpCrlChecker httpCrlChecker = new HttpCrlChecker();
								vCode = httpCrlChecker.verify(userCert, certifacateChain);
							}
						}
					}
				}
				
				
			}else if (method == 8){
				// OCSP is checked against the issuer found in the chain.
				vCode = checkOcspInChain(userCert,certifacateChain);
			}else if(method == 0){
				vCode = 1;
			}else{
				vCode = -2113666981;
			}
		}else{
			// No usable chain was found, either passed in or configured.
			vCode = -2113667051;
		}
		
		// Success from any branch is 1, turned into 0 here; every other code passes through
		// unchanged.
		if (vCode == 1) {
			vCode = 0;
		}
		
		return vCode;
	}
	
	/**
	 * Decodes a PKCS#7 certificate path and returns its certificates in encoded order; returns
	 * null on any parse error.
	 */
	private static List parseCertChainPkcs7(byte[] certChain){
		List retCertList = null;
		ByteArrayInputStream inStream = new ByteArrayInputStream(certChain);  
		try {
		
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509", "BC");

			CertPath cp = certFactory.generateCertPath(inStream, "PKCS7");
			
			retCertList = cp.getCertificates();
	
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally{
			try {
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return retCertList;
	}
	
	/**
	 * Reads CertChain.properties from the classpath: CertChainNum gives the entry count, and each
	 * index i has CertChain{i} (a Base64 PKCS#7 chain) and Sign{i} (a Base64 signature). Each
	 * entry's signature is checked with the CA.der certificate using SHA1withRSA, and only chains
	 * that pass are tried against userCert. The first one that verifies is returned as Base64
	 * text; otherwise null. A missing or non-numeric count throws inside the outer try and also
	 * gives null.
	 */
	private String findChainFromConfig(X509Certificate userCert){
		String mgrChain=null;
		try
		{
			InputStream ins=null;
			Properties prop=new Properties();
			InputStream propIns=this.getClass().getClassLoader().getResourceAsStream("CertChain.properties");
			try{
				prop.load(propIns);
			}finally{
				if(propIns!=null){
					propIns.close();
				}
			}
			String myCertChainNum=prop.getProperty("CertChainNum");
			int iCertChainNum=Integer.valueOf(myCertChainNum);
			
			try{
				ins=this.getClass().getClassLoader().getResourceAsStream("CA.der");
				byte[] caBuf=alderelUtils.readBufferFromStream(ins);
				boolean verifySign=false;
				for(int i=0;i<iCertChainNum;i++){
					verifySign=false;
					String mgrCertChain=prop.getProperty("CertChain"+String.valueOf(i));
					String mgrSign=prop.getProperty("Sign"+String.valueOf(i));
					if((mgrCertChain!=null)&&!"".equals(mgrCertChain)&&(mgrSign!=null)&&!"".equals(mgrSign)){
						try{
							if(!verifySign){
								int iRet=0;
								// The signature covers the Base64 text bytes exactly as stored in
								// the property, not the decoded chain.
								iRet=verifySignWithCert(caBuf,mgrCertChain.getBytes(),b64tohex(mgrSign),
										javasafeengine.K_ALDEREL_SHA1_RSASIGN);
								if(iRet==0){
									verifySign=true;
								}else{
									verifySign=false;
								}
							}
						}catch(Exception e){
							verifySign=false;
						}
					}
					if(verifySign){
						List mgrChainList=parseCertChainPkcs7(b64tohex(mgrCertChain));
						int iRet=-1;
						if(!javasafeengine.K_ALDEREL_SM3WITHSM2.equalsIgnoreCase(userCert.getSigAlgName())){
							iRet=verifyChainByRsa(mgrChainList,userCert);
						}else{
							iRet=verifyChainBySm2(mgrChainList, userCert);
							
						}
						
						// Stops at the first signed chain whose certificates verify userCert, so
						// entry order decides which chain is used.
						if(iRet!=-1){
							mgrChain=mgrCertChain;
							break;
						}
					}
				}
				
			}catch(Exception se){
				se.printStackTrace();
			}finally{
				try{
					if(ins!=null){
						ins.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//返回Base64编码的证链
		return mgrChain;
	}
	
	/**
	 * Tries each certificate in list order as the issuer of userCert by checking the TBS bytes
	 * against its signature with SM3withSM2, and stops at the first success. For chain [root,
	 * intermediate], a root failure moves on to index 1, and success there returns 1. Returns -1
	 * if none verifies or the list is null or empty.
	 */
	private static int verifyChainBySm2(List<X509Certificate> certifacateChain, X509Certificate userCert){
		int retCode = 1;
		if(certifacateChain == null)
			return -1;
		int certifacateChainSize = certifacateChain.size();
		if (certifacateChainSize <= 0) {
			return -1;
		}
		
		int index = 0;

		while (certifacateChainSize > 0) {
			X509Certificate CaCert = certifacateChain.get(index);
			try {
				byte[] userTbs = userCert.getTBSCertificate();
				byte[] signed =  userCert.getSignature();
				 
				retCode = verifySignWithCert(CaCert.getEncoded(), userTbs, signed, K_ALDEREL_SM3WITHSM2);
				if(retCode == 0){
					retCode = 1;
				}else{
					retCode = -1;
				}
					
			}
			catch (Exception e) {
				retCode = -1;
			}
			// 验证失败或出错时换下一张证书再试
			if (retCode == -1 && index < certifacateChain.size() - 1) {
				index++;
				continue;
			}

			break;
		}
		return retCode;
	}

	/**
	 * Tries chain certificates as userCert's issuer by verifying its signature with each public
	 * key, returning 1 on the first success or -1 after all have failed.
	 */
	private static int verifyChainByRsa(List<X509Certificate> certifacateChain, X509Certificate userCert){
		int retCode = -1;
		if(certifacateChain == null)
			return retCode;
		int certifacateChainSize = certifacateChain.size();
		if (certifacateChainSize <= 0) {
			return retCode;
		}
		
		int verifyNums = 0;

		while (certifacateChainSize > 0) {
			verifyNums++;
			// 证书链不按从头至尾的顺序，需要重新排列一下
			X509Certificate CaCert = null;
			X509Certificate cert = certifacateChain
					.get(0);
			String name = cert.getIssuerDN().getName();
			String cname = cert.getSubjectDN().getName();
			List list = new ArrayList();

			if (!name.equals(cname)) {
				for (int i = certifacateChain.size() - 1; i >= 0; i--)
					list.add(certifacateChain.get(i));

				CaCert = (X509Certificate) list
						.get(certifacateChainSize - 1);
			} else {
				CaCert = certifacateChain
						.get(certifacateChainSize - 1);
			}

			certifacateChainSize--;

			// 取出Ca公钥
			PublicKey key = CaCert.getPublicKey();

			try {
				userCert.verify(key);
				retCode = 1;
			} catch (Exception e) {
				retCode = -1;
				// verifyNums counts attempts, so a failure continues only until every certificate
				// has been tried once; then break returns -1.
				if (verifyNums != certifacateChain.size())
					continue;
			}

			break;
		}
		return retCode;
	}
	
	/**
	 * Finds the issuer by comparing the Base64 SHA-1 of userCert's issuer DN encoding with that of
	 * each chain certificate's subject DN, taking the first match. It then asks shcaOcsp.check,
	 * whose 0 becomes 1 to match the convention in verifyCertificateWithCertChain. An exception
	 * returns -2113667046.
	 */
	private int checkOcspInChain(X509Certificate userCert, List certifacateChain){
		int retCode;
		
		byte[] userIssuer = this.digest(userCert.getIssuerX500Principal().getEncoded(), "SHA1", "BC");
		String userIssuerStr = new String(Base64.encode(userIssuer));
		
		// 把证书链中的证书的证书保存到这里
		X509Certificate caCertificate = null;
		for (int i = 0; i < certifacateChain.size(); i++)
		{
			X509Certificate userTmpCert = (X509Certificate) certifacateChain.get(i);
		
			byte[] caSubject = this.digest(userTmpCert.getSubjectX500Principal().getEncoded(), "SHA1", "BC");
			String caSubjectStr = new String(Base64.encode(caSubject));
			
			if (caSubjectStr.equals(userIssuerStr))
			{
				caCertificate = userTmpCert; 
				break;
			}
		}
		
		try
		{
			retCode = shcaOcsp.check(userCert, caCertificate);
			if(retCode == 0){
				retCode = 1;
			}
		} catch (Exception e)
		{
			retCode = -2113667046;
			e.printStackTrace();
		}
	
		
		return retCode;
	}
	
	/**
	 * Verifies a signature with any JCA algorithm name, such as "SHA256withRSA", from the BC
	 * provider; returns 0 if valid and -1 if invalid or on error.
	 */
	public static int verifySignWithRSAPublicKey(PublicKey publicKey, byte[] Data, byte[] signed, String alg){
		int retCode = -1;
		
		try {
			Signature signature = Signature.getInstance(alg,Security.getProvider("BC"));
			signature.initVerify(publicKey);
			signature.update(Data);
			boolean bool = signature.verify(signed);
			if (bool) {
				retCode = 0;
			} else {
				retCode = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			alderelUtils.logger_error(logger, e.toString());
		}
		
		return retCode;
	}
	
	/**
	 * Verifies a CMS/PKCS#7 SignedData that carries its own content.
	 */
	public static int verifyRSAsignWithPKCS7(byte[] pkcs7_data){
		return verifyRSAsignWithPKCS7(pkcs7_data, null);
	}
	/**
	 * Returns 0 only when every signer is matched to a certificate inside the message and
	 * verifies; one missing certificate or one bad signature returns -1 at once, and a message
	 * with no signers stays -1. For a detached signature the content comes from src_stream when
	 * that is given.
	 */
	public static int verifyRSAsignWithPKCS7(byte[] pkcs7_data,byte[] src_stream){
		int retCode = -1;
		try {
			CMSSignedData s = new CMSSignedData(pkcs7_data);
			
			if (s.isDetachedSignature()) {
				if (src_stream != null) {
					s = new CMSSignedData(new CMSProcessableByteArray(src_stream), pkcs7_data);
				}
				alderelUtils.logger_info(logger, "is detached signature.");
			}else{
				alderelUtils.logger_info(logger, "is attached signature.");
			    // For attached signatures the content is logged as text.
			    byte[] b = (byte[])s.getSignedContent().getContent();
			    alderelUtils.logger_info(logger, new String(b));
			}
			
			SignerInformationStore  signers = s.getSignerInfos();
		    Collection c = signers.getSigners();
		    Iterator it = c.iterator();
		 
		    while (it.hasNext()) {
		    	SignerInformation signer = (SignerInformation) it.next();
                byte[] signed = signer.getSignature();
                String algOID = signer.getEncryptionAlgOID();
                alderelUtils.logger_info(logger, "sign:"+alderelUtils.hex2ascii(signed));
                alderelUtils.logger_info(logger, "algOID:"+algOID);
                // Looks up embedded certificates by the signer's identifier; the first match is
                // used to build the verifier.
                Collection certs = s.getCertificates().getMatches(signer.getSID());
                if (certs.isEmpty() || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build((X509CertificateHolder) certs.iterator().next()))) {
                	return -1;
                }
                retCode = 0;
            }
			
		} catch (Exception e) {
			e.printStackTrace();
			retCode = -1;
		}
		return retCode;
	}
	
	/**
	 * keyBuffer must be an X.509 SubjectPublicKeyInfo, which is logged in Base64 and then parsed
	 * with getRSAPublicKey before verifying.
	 */
	public static int verifySignWithRSAPublicKey(byte[] keyBuffer, byte[] Data, byte[] signed, String algName){
		int  retCode = -1;
		
		alderelUtils.logger_info(logger, "rsa_pubkey:"+javasafeengine.hex2b64(keyBuffer));
		PublicKey publickey = getRSAPublicKey(keyBuffer);
		
		retCode = verifySignWithRSAPublicKey(publickey, Data, signed, algName);
		
		return retCode;
	}


	/**
	 * algName chooses the path: SM3withSM2 (any case) verifies with SM2, and any other name is
	 * handed to the RSA verifier as a JCA algorithm. If the certificate does not parse, pcert is
	 * null and the exception from getPublicKey reaches the caller.
	 */
	public static int verifySignWithCert(byte[] certBuffer, byte[] Data, byte[] signed, String algName){
		int retCode = -1;
		
		Certificate pcert =javasafeengine.getCertificateFromBuffer(certBuffer);
    	PublicKey publickey = pcert.getPublicKey();
		
    	if(algName.equalsIgnoreCase(K_ALDEREL_SM3WITHSM2)){
    		retCode = verifySignWithSM2PublicKey(publickey, Data, signed);
    	}else{
    		retCode = verifySignWithRSAPublicKey(publickey, Data, signed, algName);
    	}
		
		return retCode;
	}
	/**
	 * Unlike verifySignWithCert, the key's algorithm chooses the path. An RSA key uses the name
	 * from getAlgNameWithShcaAlgID (for example, algId 4 gives SHA256WithRSA), while any other key
	 * uses SM3withSM2 and ignores algId.
	 */
	public static int verifySignWithCertByShcaAlgID(byte[] certBuffer, byte[] Data, byte[] signed, int algId){
		int retCode = -1;
		
		Certificate pcert =javasafeengine.getCertificateFromBuffer(certBuffer);
    	PublicKey publickey = pcert.getPublicKey();
		String algName = getAlgNameWithShcaAlgID(algId);
		alderelUtils.logger_info(logger, "verifySignWithCertByShcaAlgID.signAlg="+publickey.getAlgorithm());
    	if(publickey.getAlgorithm().equalsIgnoreCase("RSA")){
    		retCode = verifySignWithRSAPublicKey(publickey, Data, signed, algName);
    	}else{
    		retCode = verifySignWithSM2PublicKey(publickey, Data, signed);
    	}
		
		return retCode;
	}
	/**
	 * Verifies SM3withSM2 with a fixed signer ID passed through SM2ParameterSpec. The signer must
	 * have used the same ID bytes, or valid signatures will fail. An RSA key is refused with a log
	 * line and returns -1; 0 means valid.
	 */
	public static int verifySignWithSM2PublicKey(PublicKey publicKey, byte[] Data, byte[] signed)  {
		int ret = -1;
        try {
        	if (!publicKey.getAlgorithm().equalsIgnoreCase("RSA")) {
            	
        		SM2ParameterSpec sm2Spec = new SM2ParameterSpec("1234567812345678".getBytes());
    			Signature signature = Signature.getInstance(K_ALDEREL_SM3WITHSM2,BouncyCastleProvider.PROVIDER_NAME);
    			signature.setParameter(sm2Spec);

    			signature.initVerify(publicKey);
    			
    			
    			signature.update(Data, 0,Data.length);
    			
    			if(signature.verify(signed)){
    				ret = 0;
    			}else{
    				ret = -1;
    			}
			}else{
				alderelUtils.logger_error(logger, "verifySignWithSM2PublicKey with RSA Publickey.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
    }
	
	/**
	 * Takes a raw 64-byte or 65-byte point and builds the key with genSM2PublicKey.
	 */
	public static int verifySignWithSM2PublicKey(byte[] sm2pubkey, byte[] Data, byte[] signed){
			
		return verifySignWithSM2PublicKey(genSM2PublicKey(sm2pubkey), Data, signed);
	}

	/**
	 * OIDs that start with 1.2.156.1.8888 are looked up inside that one container extension; any
	 * other OID is read as a normal extension. The bytes become a String in the platform charset;
	 * null if nothing is found.
	 */
	public static String getCertExtInfo(String oid, X509Certificate x509Cert){
		String value = null;
		
		byte[] valueSource = null;
		if (oid.startsWith("1.2.156.1.8888")) {
			valueSource = getAlderelExtensionBytes(oid, x509Cert);
		}else{
			valueSource = getCertExtensionBytes(oid, x509Cert);
		}
		
		if(valueSource!=null){
			value = new String(valueSource);
		}
		
		return value;
	}
	
	@SuppressWarnings("unused")
	private static byte[] getCertExtensionBytes(String oid, X509Certificate x509Cert){
		byte[] result=null;

		try {
			byte[] oidValue = x509Cert.getExtensionValue(oid);
			result = oidValue;
			
			DEROctetString identifier = (DEROctetString) DEROctetString.fromByteArray(oidValue);
			oidValue =identifier.getOctets();
			result = oidValue;
			
			ASN1Primitive certExt = ASN1Primitive.fromByteArray(oidValue);
			
			// Matching on the concrete class name accepts only exactly those Bouncy Castle
			// classes.
			String className = certExt.getClass().getName();
			
			if ("org.bouncycastle.asn1.DERPrintableString".equals(className)) {
				DERPrintableString localCertExt = (DERPrintableString) DERPrintableString.fromByteArray(oidValue);
				
				result = localCertExt.getString().getBytes();
			}else if("org.bouncycastle.asn1.DERTaggedObject".equals(className)){
				DERTaggedObject localCertExt =(DERTaggedObject) DERTaggedObject.fromByteArray(oidValue);
				int enumTagNo = localCertExt.getTagNo();
				
				switch(enumTagNo){
				case 0:
					DERPrintableString DERPrintableStringVal = (DERPrintableString)localCertExt.getObject();
					result = DERPrintableStringVal.getString().getBytes();
					break;
				case 1:
					DERUTF8String DERUTF8StringVal = (DERUTF8String)localCertExt.getObject();
					result = DERUTF8StringVal.getString().getBytes();
					break;
				case 2:
					DERPrintableStringVal = (DERPrintableString)localCertExt.getObject();
					result = DERPrintableStringVal.getString().getBytes();
					break;
				default:
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Extracts one nested extension by reading the container's DER length by hand, then decoding
	 * the content as a sequence of extensions.
	 */
	private static byte[] getAlderelExtensionBytes(String oid, X509Certificate x509Cert)
	{
		byte[] value = null;
		
			try
			{
				alderelUtils.logger_debug(logger, "getAlderelCertInfo start.");
				byte[] alderelCertInfo = x509Cert.getExtensionValue("1.2.156.1.8888");
				if (alderelCertInfo != null)
				{
					// 解析
					int offset = alderelCertInfo[1] & 0xff;
					int lens = 0;
					
					if (offset >= 0x80)
					{
						lens = offset - 0x80; // 长度的字节数
						offset = 0;
						for (int i = 0; i < lens; i++)
						{
							offset = offset << 8;
							offset = offset + (alderelCertInfo[2+i] & 0xff);
						}
					}
				
					byte[] realExtContent = null;
					realExtContent = new byte[offset];
					
					for (int i = 0; i < offset; i++)
					{
						realExtContent[i] = alderelCertInfo[2 + lens + i];
					}
					
					
					ByteArrayInputStream bis = new ByteArrayInputStream(realExtContent);
					ASN1InputStream dis = new ASN1InputStream(bis);
					
					ASN1Sequence seq = (ASN1Sequence) dis.readObject();
					
					X509Extensions extStr = new X509Extensions(seq);
					// If the requested OID is not in the container, ext is null; the exception
					// that follows is caught and the method returns null.
					X509Extension ext = extStr.getExtension(new ASN1ObjectIdentifier(oid));
					ASN1OctetString attrVal = ext.getValue();
					
					value = attrVal.getOctets();
				}
				else
				{
					alderelUtils.logger_debug(logger, "OID:8888 is null");
				}
				alderelUtils.logger_debug(logger, "getAlderelCertInfo end.");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		
		return value;
	}
	
	/**
	 * Parses the certificate, then looks up the extension as getCertExtInfo does.
	 */
	public static String getCertInfoByOID(String oid, byte[] certificate){
		Certificate pcert =javasafeengine.getCertificateFromBuffer(certificate);
		return getCertExtInfo(oid, (X509Certificate) pcert);

	}
	

	/**
	 * Used by encodeEnveloper to read the recipient certificate's issuer name and serial number;
	 * returns null on a parse error.
	 */
	private static X509CertificateStructure parseX509Structure(byte[] certBuf){
		X509CertificateStructure x509Cert = null;


		ASN1InputStream asn1 = null;
		
		try {
			asn1 = new ASN1InputStream(certBuf);
			x509Cert = X509CertificateStructure.getInstance(asn1.readObject());
		} catch (Exception e) {
			
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		} finally{
			try {
				if (  asn1 != null )
					asn1.close();
			} catch (IOException ex_io) {
				alderelUtils.logger_error(logger, ex_io.toString());
				ex_io.printStackTrace();
			}
		}
		return x509Cert;
		
	}

	/**
	 * Uses SecureRandom.getInstance(algoName), so providerName plays no part; an unknown algorithm
	 * gives null.
	 */
	public byte[] genRandomBytes(int byteNum, String algoName, String
			providerName)
	{
		byte[] randBytes = null;
		try
		{
			SecureRandom sr = SecureRandom.getInstance(algoName);
			randBytes = sr.generateSeed(byteNum);
		} catch (Exception e)
		{
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return randBytes;
	}

	protected byte[] genRandomBytes(int byteNum)
	{
		// SHA1PRNG is the algorithm; this supplies the 16-byte envelope keys.
		return genRandomBytes(byteNum, "SHA1PRNG", "BC");
	}
	
	/**
	 * ID 1025 pads the data with SM4.File_P5pad, then runs sms4 with mode flag 1 into a buffer of
	 * the padded length. ID 6 uses Sdbi.SDBIEncryptData. Any other ID, or a non-zero sms4 result,
	 * returns null.
	 */
	public byte[] doSymEncrypt(int symAlgoID, byte[] srcData, byte[] symKey, int padType)
	{
		byte[] result=null;
		if (symAlgoID == 1025) {
			SM4 sm4 = new SM4();
			byte[] sourceBuf = sm4.File_P5pad(srcData, srcData.length, padType );
			if(sourceBuf!=null){
				byte[] destBuf = new byte[sourceBuf.length];
				int nRet = sm4.sms4(sourceBuf, sourceBuf.length, symKey, destBuf, 1);
				if(nRet == 0){
					result = destBuf;
				}
			}
		}else if(symAlgoID == 6){
			 Sdbi sdbi = new Sdbi();
			 try {
				result = sdbi.SDBIEncryptData(srcData, symKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Inverse of doSymEncrypt: for 1025 it runs sms4 with flag 0 over the whole ciphertext and
	 * then removes the padding; for 6 it uses Sdbi.SDBIDecryptData; any other ID gives null.
	 */
	public byte[] doSymDecrypt(int symAlgoID, byte[] cipherData, byte[] symKey, int padType){
		byte[] result=null;
		if (symAlgoID == 1025) {
			
			SM4 sm4 = new SM4();
			byte[] destBuf = new byte[cipherData.length];
			int nRet = sm4.sms4(cipherData, cipherData.length, symKey, destBuf, 0);
			if(nRet == 0){
				result = sm4.File_P5unpad(destBuf, destBuf.length, padType );
			}
		}else if(symAlgoID == 6){
			Sdbi sdbi = new Sdbi();
			try {
				result = sdbi.SDBIDecryptData(cipherData, symKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Always wraps the random 16-byte key with RSA (ID 65536), whatever the certificate's key
	 * type. retCode becomes 0 once the wrapped key exists, even if symmetric encryption returned
	 * null.
	 */
	public alderelEnvelopeStructure genKeyWithEPK_RSA(byte[] srcData, int symAlgoID, byte[] cert){
		alderelEnvelopeStructure envStruct = new alderelEnvelopeStructure();
		try {
			Certificate pcert =javasafeengine.getCertificateFromBuffer(cert);
			PublicKey pubKey = pcert.getPublicKey();
		
			byte[] symKey = this.genRandomBytes(0x10);
			envStruct.cert = cert;
			
			envStruct.asymAlgoID = 65536;
			envStruct.symkeyCipher = encryptByPublicKey(pubKey, symKey);
			envStruct.symAlgoID = symAlgoID;
			envStruct.cipherText = this.doSymEncrypt(envStruct.symAlgoID, srcData, symKey, 0);
			envStruct.retCode = (envStruct.symkeyCipher == null) ? -1 : 0;
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}

		return envStruct;
	}
	
	
	/**
	 * The certificate's key type picks the wrap. RSA uses PKCS#1 and records 65536. Any other key
	 * uses SM2 with the C1C3C2 order from sm2Encrypt, then ASN.1 encoding by alderelUtils, and
	 * records 131328. retCode is 0 only when a wrapped key was produced.
	 */
	protected alderelEnvelopeStructure genKeyWithEPK( byte[] srcData, int symAlgoID, byte[] cert)
	{
		alderelEnvelopeStructure envStruct = new alderelEnvelopeStructure();
		try {
			Certificate pcert =javasafeengine.getCertificateFromBuffer(cert);
			PublicKey pubKey= pcert.getPublicKey();
		
			byte[] symKey = this.genRandomBytes(0x10);
			envStruct.cert = cert;
			if(pubKey.getAlgorithm().equals("RSA")){
				envStruct.asymAlgoID = 65536;
				envStruct.symkeyCipher = encryptByPublicKey(pubKey, symKey);
			}else{
				envStruct.asymAlgoID = 131328;
				envStruct.symkeyCipher = alderelUtils.toAns1EncodeWithSM2Cipher(sm2Encrypt(symKey, pubKey));
			}
			
			envStruct.symAlgoID = symAlgoID;
			envStruct.cipherText = this.doSymEncrypt(envStruct.symAlgoID, srcData, symKey, 0);
			envStruct.retCode = (envStruct.symkeyCipher == null) ? -1 : 0;
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}

		return envStruct;
	}

	/**
	 * Encodes an envelope as DER ContentInfo(EnvelopedData). It holds version 0, a set with one
	 * recipient entry (version 1, the certificate's issuer and serial, the key-encryption OID, the
	 * wrapped key) and the encrypted content with the SM4 OID and optional IV. Only symAlgoID 1025
	 * is encoded; others return null, as do unparseable certificates.
	 */
	public byte[] encodeEnveloper(alderelEnvelopeStructure envStruct)
	{
		byte[] result = null;

		try
		{
			if (envStruct.symAlgoID != 1025){
				return null;
			}
			
			String dataOid = "1.2.156.10197.1.104";		//SM4 - PKCS5
			
			
			Certificate pcert = getCertificateFromBuffer(envStruct.cert);
			X509CertificateStructure x509struct = parseX509Structure(envStruct.cert);
			if (pcert == null ||
					x509struct == null )
				return null;
			
			ASN1Integer ai = new ASN1Integer(1);
			ASN1Integer s = x509struct.getSerialNumber();
			X500Name x509Name = x509struct.getIssuer();
			
			
			X509Name namex500 = X509Name.getInstance(x509Name);
			IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(namex500,s);
			
			ASN1Encodable algoOID = null;
			// The key-encryption OID follows asymAlgoID: 131328 chooses the SM2 OID, and anything
			// else chooses rsaEncryption.
			if (envStruct.asymAlgoID == 131328) {
				algoOID = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");
			}else{
				algoOID = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1");
			}
			
			// The sequence holds only the OID, with no parameters element.
			DERSequence keyEncAlgId = new DERSequence(algoOID);
			
			ASN1Encodable[] recipientInfo = new ASN1Encodable[4];
			
			recipientInfo[0] = ai;
			recipientInfo[1] = issuerAndSerial.toASN1Primitive();
			recipientInfo[2] = keyEncAlgId;
			recipientInfo[3] = new DEROctetString(envStruct.symkeyCipher);
			
		 DERSequence seq3 = new DERSequence(recipientInfo);
		 
		 DERSet derSet = new DERSet(seq3);
		 
		 ASN1ObjectIdentifier symEncAlg = null;
		 
		 if (envStruct.asymAlgoID == 65536) {
			 symEncAlg = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
		}else{
			symEncAlg = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
		}
		

		 ASN1Encodable encryptionAlgOID2 = new ASN1ObjectIdentifier(dataOid);
		 
		 ASN1Encodable[] symEncAlgAttr = new ASN1Encodable[2];
		 symEncAlgAttr[0] = encryptionAlgOID2;
		 // Without an IV, the parameters slot gets an ASN.1 NULL; parseEnveloper treats that as no
		 // IV.
		 if (envStruct.symCipherIV!=null) {
			 symEncAlgAttr[1] = new DEROctetString(envStruct.symCipherIV);
		}else{
			 symEncAlgAttr[1] = DERNull.INSTANCE;
		}
		 DERSequence algo_sym = new DERSequence(symEncAlgAttr);
		 
		AlgorithmIdentifier contentEncAlgId = AlgorithmIdentifier.getInstance(algo_sym);
		EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(symEncAlg, contentEncAlgId, new DEROctetString(envStruct.cipherText));

		ASN1Encodable[] parms = new ASN1Encodable[3];
		parms[0] = new ASN1Integer(0);
		parms[1] = derSet;
		parms[2] = encryptedContentInfo;

		DERSequence enveloped = new DERSequence(parms);

		ASN1ObjectIdentifier enOID = null;
		
		// The outer content type tells parseEnveloper which asymmetric ID to restore: the PKCS#7
		// envelopedData OID means RSA, and any other OID means SM2.
		if (envStruct.asymAlgoID == 65536) {
			enOID = PKCSObjectIdentifiers.envelopedData;
		}else{
			enOID = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
		}
		
		

		ContentInfo contentInfo = new ContentInfo(enOID, enveloped);
		// getOctets on this wrapper returns the DER encoding of the ContentInfo itself.
		DEROctetString retDerOct = new DEROctetString(contentInfo.toASN1Primitive());
		
		result = retDerOct.getOctets();
		
		}
		catch (Exception e)
		{
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * subject is an X.500 name string such as "CN=Test,O=Org". The request info is signed with
	 * SHA256withRSA, and the algorithm field is built from ID 65540, the same ID
	 * getAlgNameWithAlgID maps to SHA256WithRSA. Returns DER bytes or null.
	 */
	public byte[] generatePKCS10ofRSA(KeyPair rsaKeypair,String subject )
	{
		byte[] csrReq = null;
		try {
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			CertificationRequestInfo requestInfo = csrUtils.makeCertReqInfo(new X500Principal(subject), rsaKeypair.getPublic());
			Signature signature = Signature.getInstance(K_ALDEREL_SHA256_RSASIGN, "BC");
			signature.initSign(rsaKeypair.getPrivate());
			signature.update(requestInfo.getEncoded());
			csrReq = csrUtils.makeCertReq(requestInfo, csrUtils.makeCertReqAlgo(65540), new DERBitString(signature.sign())).getEncoded();
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return csrReq;
	}
	
	public byte[] generatePKCS10ofSM2(KeyPair sm2Keypair, String subject )
	{
		byte[] csrReq = null;
		try {
			alderelCsrUtils csrUtils = new alderelCsrUtils();
			// The SM2 request takes the encoded public key and subject text, signs with
			// SM3withSM2, and wraps the signature with the SM2-specific helper.
			CertificationRequestInfo requestInfo = csrUtils.makeSM2CertReqInfo(subject, sm2Keypair.getPublic().getEncoded());
			Signature signature = Signature.getInstance(K_ALDEREL_SM3WITHSM2, "BC");
			signature.initSign(sm2Keypair.getPrivate());
			signature.update(requestInfo.getEncoded());
			csrReq = csrUtils.makeCertReq(requestInfo, csrUtils.makeSM2CertReqAlgo(), csrUtils.makeSM2CertReqSign(signature.sign())).getEncoded();
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return csrReq;
	}
	
	/**
	 * PKCS#7签名数据，携带签名证书；embedInData为true时包含原文
	 */
	protected byte[] generatePKCS7SignedData(KeyPair keyPair, byte[] cert, byte[] data, String algName, String providerName, boolean embedInData)
	{
		// Produces one signer with the given algorithm and provider, embeds the signer certificate
		// so verifyRSAsignWithPKCS7 can find it, and includes the data only when embedInData is
		// true. Returns null on failure.
		byte[] signedData = null;
		try {
			X509CertificateHolder certHolder = new X509CertificateHolder(cert);
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			ContentSigner signer = new JcaContentSignerBuilder(algName).setProvider(providerName).build(keyPair.getPrivate());
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer, certHolder));
			generator.addCertificate(certHolder);
			signedData = generator.generate(new CMSProcessableByteArray(data), embedInData).getEncoded();
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return signedData;
	}
	

	/**
	 * Full envelope in one call: key wrapping and encryption, then DER encoding; null if the key
	 * wrap failed.
	 */
	public byte[] encodeEnveloper(byte[] srcData, int symAlgoID, byte[] cert)
	{
		byte[] result = null;
		alderelEnvelopeStructure envStruct = genKeyWithEPK(srcData, symAlgoID, cert);
		
		if (envStruct.retCode==0)
		{
			result = encodeEnveloper(envStruct);
		}
		
		return result;
	}
	
	/**
	 * Splits an envelope laid out as the RSA-wrapped key followed by ciphertext. The wrapped key
	 * takes one modulus length in bytes: a 2048-bit key gives (2048+7)/8 = 256, so a 300-byte
	 * envelope splits into 256 key bytes and 44 ciphertext bytes. An envelope no longer than the
	 * modulus leaves retCode untouched.
	 */
	protected alderelEnvelopeStructure parseEnveloperByALDERELStandard(KeyPair pair ,byte[] enveloper, int symAlgoId){
		alderelEnvelopeStructure envStruct = new alderelEnvelopeStructure();
		RSAPublicKey publicKey =  (RSAPublicKey) pair.getPublic();
		if (publicKey != null) {
			int keyModBits = (publicKey.getModulus().bitLength()+7)/8;
			
			int baseOffset = enveloper.length - keyModBits;
			
			if (baseOffset > 0 && keyModBits >0 ) {
				byte[] symkeyCihper = new byte[keyModBits];
				for (int i = 0; i < symkeyCihper.length; i++) {
					symkeyCihper[i] = enveloper[i]; 
				}
				
				byte[] cipherText = new byte[baseOffset];
				for (int i = 0; i < cipherText.length; i++) {
					cipherText[i] = enveloper[i+keyModBits]; 
				}
				envStruct.asymAlgoID  = 65536;
				envStruct.symAlgoID = symAlgoId;
				envStruct.cipherText = cipherText;
				envStruct.symkeyCipher = symkeyCihper;
				envStruct.retCode = 0;
			}
		}
			
		return envStruct;
	}
	
	
	
	/**
	 * Reads back the layout written by encodeEnveloper. The content type sets the asymmetric ID,
	 * the first recipient's fourth element is the wrapped key, and an octet-string parameter
	 * becomes the IV. symAlgoID is always set to 1025.
	 */
	protected alderelEnvelopeStructure parseEnveloper( byte[] enveloper)
	{
		alderelEnvelopeStructure  envStruct = new alderelEnvelopeStructure();

		try
		{
			ContentInfo dec = ContentInfo.getInstance(ASN1Primitive.fromByteArray(enveloper));
			
			if (dec.getContentType().equals(PKCSObjectIdentifiers.envelopedData)) {
				envStruct.asymAlgoID = 65536;
			}else{
				envStruct.asymAlgoID = 131328;
			}
			EnvelopedData data = new EnvelopedData((DERSequence) dec.getContent());
			DERSet recipientInfos = (DERSet) data.getRecipientInfos();
			DERSequence seq = (DERSequence) recipientInfos.getObjectAt(0);
			
		
			envStruct.symkeyCipher = ((DEROctetString)seq.getObjectAt(3)).getOctets();
			
			EncryptedContentInfo encryptedContentInfo = data.getEncryptedContentInfo();

			AlgorithmIdentifier algo = encryptedContentInfo.getContentEncryptionAlgorithm();
			
			 ASN1OctetString parmOct = null;
			 if (algo.getParameters()!=null && !(algo.getParameters().equals(DERNull.INSTANCE))) {
				parmOct = ((ASN1OctetString)(algo.getParameters()));
			}
			 
			 if (parmOct != null) {
				envStruct.symCipherIV = parmOct.getOctets();
			}
			envStruct.symAlgoID = 1025;//默认是SM4加密
			
			envStruct.cipherText = encryptedContentInfo.getEncryptedContent().getOctets();
			envStruct.retCode = 0;
			
		} catch (IOException e) {
			e.printStackTrace();
		}


		return envStruct;
	}
	
	
	
	/**
	 * RSA keys use PKCS#1 v1.5 padding and "EC" keys go to sm2Encrypt; any other algorithm, or a
	 * failure, gives null.
	 */
	public  byte[] encryptByPublicKey(final PublicKey pubkey, byte[] input){
		byte[] result = null;
		try{
			if (pubkey.getAlgorithm().equalsIgnoreCase("RSA")) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding","BC");
			    cipher.init(Cipher.ENCRYPT_MODE, pubkey);
			    result = cipher.doFinal(input);
			}else if(pubkey.getAlgorithm().equalsIgnoreCase("EC")){
				result = sm2Encrypt(input, pubkey);
			}
		}catch(Exception e){
			alderelUtils.logger_error(logger, e.toString());
		}
		return result;
	}
	
	/**
	 * Counterpart of encryptByPublicKey: RSA with PKCS#1 v1.5, "EC" through sm2Decrypt, and null
	 * otherwise.
	 */
	public  byte[] decryptByPrivateKey(final PrivateKey privKey, byte[] input){
		byte[] result = null;
		try{
			if (privKey.getAlgorithm().equalsIgnoreCase("RSA")) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding","BC");
			    cipher.init(Cipher.DECRYPT_MODE, privKey);
			    result = cipher.doFinal(input);
			}else if(privKey.getAlgorithm().equalsIgnoreCase("EC")){
				result = sm2Decrypt(input, privKey);
			}
		}catch(Exception e){
			alderelUtils.logger_error(logger, e.toString());
		}
		return result;
	}
	
	/**
	 * Parses a PKCS#10 request and checks its self-signature with the key it carries. Only if that
	 * check passes does it return JSON with ASYM_ALG_ID (131328 for SM2, 65536 otherwise), the
	 * Base64 PUBKEY and any C, CN, O, OU, E, L and ST subject values. Otherwise it returns null.
	 */
	public static String getJSONStringOfP10FromCSR(byte[] csrBuffer){
		String p10Str = null;
		ASN1InputStream asn1=null;
		ByteArrayInputStream bis=null;
		try 
		{
			bis = new ByteArrayInputStream(csrBuffer); 
			asn1 = new  ASN1InputStream(bis);  
			CertificationRequest csr = new CertificationRequest((org.bouncycastle.asn1.ASN1Sequence) asn1.readObject());
			
			String algOIDdsc = csr.getSignatureAlgorithm().getAlgorithm().getId();
			alderelUtils.logger_debug(logger, algOIDdsc);
			
			int algType = 65536;
			byte[] keyBytes = null;
			int verifyResult = -1;
			
			byte[] signedData = csr.getCertificationRequestInfo().getEncoded(); 
			byte[] sign = csr.getSignature().getBytes();
			
			// This signature OID selects SM2; the raw point bits are used as the key, which
			// genSM2PublicKey accepts as 65 bytes when the point is uncompressed.
			if("1.2.156.10197.1.501".equalsIgnoreCase(csr.getSignatureAlgorithm().getAlgorithm().getId()))
			{
				algType = 131328;
				
				DERBitString dbKey = csr.getCertificationRequestInfo().getSubjectPublicKeyInfo()
						.getPublicKeyData();
				keyBytes = dbKey.getBytes();
				
				verifyResult = javasafeengine.verifySignWithSM2PublicKey(keyBytes, signedData, sign);
			}
			else
			{
				algType = 65536;
				
				// For RSA the whole SubjectPublicKeyInfo is kept, the form getRSAPublicKey
				// expects, and the dotted signature OID is passed as the JCA algorithm name.
				keyBytes = csr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded();
				
			    String algOid = csr.getSignatureAlgorithm().getAlgorithm().toString();
			    alderelUtils.logger_debug(logger, algOid);
			    
			    verifyResult = javasafeengine.verifySignWithRSAPublicKey(keyBytes, signedData, sign,algOid);
			}
			
			if (verifyResult == 0) {
				JSONObject localJSONObject = new JSONObject();
				localJSONObject.put("ASYM_ALG_ID", Integer.valueOf(algType));
				localJSONObject.put("PUBKEY", javasafeengine.hex2b64(keyBytes));
				
				RDN[] cname;
				cname = csr.getCertificationRequestInfo().getSubject().getRDNs(
						X509ObjectIdentifiers.countryName);
				if (cname.length > 0) {
					localJSONObject.put("C", cname[0].getFirst().getValue().toString());
				}
				cname = csr.getCertificationRequestInfo().getSubject().getRDNs(
						X509ObjectIdentifiers.commonName);
				if (cname.length > 0) {
					localJSONObject.put("CN", cname[0].getFirst().getValue().toString());
				}
				cname = csr.getCertificationRequestInfo().getSubject().getRDNs(
						X509ObjectIdentifiers.organization);
				if (cname.length > 0) {
					localJSONObject.put("O", cname[0].getFirst().getValue().toString());
				}
				cname = csr.getCertificationRequestInfo().getSubject().getRDNs(
						X509ObjectIdentifiers.organizationalUnitName);
				if (cname.length > 0) {
					localJSONObject.put("OU", cname[0].getFirst().getValue().toString());
				}
				cname = csr.getCertificationRequestInfo().getSubject().getRDNs(
						X509CertificateStructure.pkcs_9_at_emailAddress);
				if (cname.length > 0) {
					localJSONObject.put("E", cname[0].getFirst().getValue().toString());
				}
				cname = csr.getCertificationRequestInfo().getSubject().getRDNs(
						X509ObjectIdentifiers.localityName);
				if (cname.length > 0) {
					localJSONObject.put("L", cname[0].getFirst().getValue().toString());
				}
				cname = csr.getCertificationRequestInfo().getSubject().getRDNs(
						X509ObjectIdentifiers.stateOrProvinceName);
				if (cname.length > 0) {
					localJSONObject.put("ST", cname[0].getFirst().getValue().toString());
				}
				
				p10Str = localJSONObject.toString();
			} else {
				alderelUtils.logger_debug(logger, String.valueOf(verifyResult));
				p10Str = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				asn1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		
		return p10Str;
	}
	
	/**
	 * Returns the decoded PUBKEY value: raw point bytes for SM2 requests and SubjectPublicKeyInfo
	 * DER otherwise. Null when the request fails to parse or verify.
	 */
	public static byte[] getPublicKeyBufferFromCSR(byte[] csrBuffer){
		String ret = null;
		byte[] retBuffer = null;
		ret = getJSONStringOfP10FromCSR(csrBuffer);
		if(ret!=null){
			JSONObject jsobject = new JSONObject(ret);
			String key = jsobject.getString("PUBKEY");
			retBuffer = javasafeengine.b64tohex(key);
		}
		
		return retBuffer;
	}
	
	/**
	 * 加密部分
	 */
	
	
	
    private static byte[] sm2EncryptBlock(byte[] in, PublicKey pubkey) {

        SM2Engine engine;
        engine = new SM2Engine();

        // The key must be a BC EC key; its point is paired with the shared SM2 domain and a fresh
        // SecureRandom for each call.
        BCECPublicKey v3pubkey = (BCECPublicKey) pubkey;

        ECPublicKeyParameters pp = new ECPublicKeyParameters(v3pubkey.getQ(), domainParams);
        engine.init(true, new ParametersWithRandom(pp, new SecureRandom()));


        try {
            return engine.processBlock(in, 0, in.length);
        } catch (InvalidCipherTextException e) {
            throw new RuntimeException(e);
        }
    }

   
    /**
     * Reorders the engine's C1||C2||C3 output to C1||C3||C2. C1 length is 2*((256+7)/8)+1 = 65 and
     * C3 is 32. A 16-byte key gives 65+16+32 = 113 bytes, rearranged to C1(65), C3(32), C2(16).
     * Returns null on failure.
     */
    protected byte[] sm2Encrypt(byte[] in, PublicKey pubKey)
    {
        byte[] retbytes = null;
		try {
			byte[] bccipher = sm2EncryptBlock(in, pubKey);

			// 把末尾32字节(c3)移到c1之后
			int idx = (curveParams.getCurve().getFieldSize() + 7) / 8;
			idx = (idx << 1) + 1;

			byte[] x = new byte[idx];
			System.arraycopy(bccipher, 0, x, 0, x.length);

			byte[] c3 = new byte[32];
			System.arraycopy(bccipher, bccipher.length - 32, c3, 0, 32);

			byte[] c2 = new byte[bccipher.length - x.length - c3.length];
			System.arraycopy(bccipher, x.length, c2, 0, c2.length);

			retbytes = new byte[bccipher.length];
			System.arraycopy(x, 0, retbytes, 0, x.length);
			// 写c3
			System.arraycopy(c3, 0, retbytes, x.length, c3.length);
			// 写c2
			System.arraycopy(c2, 0, retbytes, x.length + c3.length, c2.length);

		} catch (Exception e) {
			e.printStackTrace();
		}

        return retbytes;
    }
    
    private static byte[] sm2DecryptBlock(byte[] bccipher, PrivateKey prikey) {

        SM2Engine engine = new SM2Engine();

        BCECPrivateKey v3prikey = (BCECPrivateKey) prikey;
        // Decryption needs only the private scalar and the shared domain, with no randomness.
        ECPrivateKeyParameters vv = new ECPrivateKeyParameters(v3prikey.getD(), domainParams);
        engine.init(false, vv);

        try {
            return engine.processBlock(bccipher, 0, bccipher.length);
        } catch (InvalidCipherTextException e) {
            throw new RuntimeException(e);
        }
    }

 
    
    /**
     * Undoes sm2Encrypt's order before decrypting. For 113 bytes: bytes 0..64 stay, bytes 97..112
     * (C2) move to 65..80, and bytes 65..96 (C3) move to 81..112. Returns null on failure.
     */
    protected byte[] sm2Decrypt(byte[] in,PrivateKey priKey){
    	byte[] result = null;

		try {
			// 把c1之后的32字节(c3)移到末尾
			int idx = (curveParams.getCurve().getFieldSize() + 7) / 8;
			idx = (idx << 1) + 1;

			byte[] bccipher = new byte[in.length];

			System.arraycopy(in, 0, bccipher, 0, idx);
			// 写c2
			System.arraycopy(in, idx + 32, bccipher,
					idx, in.length - idx - 32);
			// 写c3
			System.arraycopy(in, idx,
					bccipher, in.length - 32, 32);
			result = sm2DecryptBlock(bccipher, priKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return result;
    }
    
	/**
	 * Takes Base64 certificate strings, keeps their order, and encodes them as a PKCS#7
	 * certificate path that parseCertChainPkcs7 can read. An empty list or any bad entry gives
	 * null.
	 */
	public static byte[] generatePKCS7ofCertChain(List certChain){
		byte[] retData = null;
		try {
			List<Certificate> certList = new ArrayList<Certificate>();
			for (int i = 0; i < certChain.size(); i++) {
				String cert = (String) certChain.get(i);
				certList.add(getCertificateFromBuffer(b64tohex(cert)));				
			}
			if(certList.size()>0){
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
			    CertPath certPath = certFactory.generateCertPath(certList);
			    
			    retData =  certPath.getEncoded("PKCS7");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retData;
	}
	

	public static void doSymmetricAlgorithmWithAlgNameBySteam(String algName, boolean isEnc, byte[] key, InputStream in, OutputStream out) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException		
	{
			// algName is used as both the key algorithm and the Cipher transformation, so it must
			// be a name the BC provider accepts for both.
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, algName);
			Cipher cipher = Cipher.getInstance(algName, "BC");
			if(isEnc){
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			}else{
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			}

			
			int bufSize = 1024 * 1024;
	        byte[] buffer = new byte[bufSize];	
	        // Output is written in pieces of up to 1 MiB as the cipher stream produces them;
	        // closing cipherIn also closes the input, while out is left open.
	        CipherInputStream cipherIn = new CipherInputStream(in, cipher);
	        
	        int read = 0;
	        while ((read = cipherIn.read(buffer)) != -1)
	        {
	        	out.write(buffer, 0, read);
	        	
	        }
	        
	        cipherIn.close();
		}
	
	/**
	 * Decrypts the stream, then treats each decrypted chunk as text and converts it through
	 * alderelUtils.ascii2hex before writing.
	 */
	public static void doHexStrSymDecodeWithAlgNameBySteam(String algName, byte[] key, InputStream in, OutputStream out) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, algName);
		Cipher cipher = Cipher.getInstance(algName, "BC");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
		
		int bufSize = 1024 * 1024;
        byte[] buffer = new byte[bufSize];	
        CipherInputStream cipherIn = new CipherInputStream(in, cipher);
        
        int read = 0;
        while ((read = cipherIn.read(buffer)) != -1)
        {
        	byte[] decodeData = alderelUtils.ascii2hex(new String(buffer, 0, read));
        	out.write(decodeData,0, decodeData.length);
        	
        }
        
        cipherIn.close();
	}
	
	/**
	 * The nested try blocks close the input file even if creating or writing the output fails, and
	 * close the output before the input.
	 */
	public static void doSymmetricAlgorithmWithAlgNameByFile(String algName, boolean isEnc, byte[] key, String in, String out) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException{
		
		
		FileInputStream fis = new FileInputStream(in);
		try {
			OutputStream fos = new FileOutputStream(out);
			try {
				doSymmetricAlgorithmWithAlgNameBySteam(algName, isEnc, key, fis, fos);
			} finally {
				fos.close();
			}
		} finally {
			fis.close();
		}
	}

	/**
	 * Derives 16 bytes by hashing the string's bytes with SHA-256 and XOR-folding the halves: byte
	 * i is digest[i] ^ digest[i+16]. Returns null unless the digest is 32 bytes.
	 */
	public static byte[] calc128bitSymkey(String key){
		byte[] inputKey = key.getBytes();
		byte[] secKey = null;
		byte[] symkey = digestMessage(inputKey,"SHA256");
		if (symkey.length==32) {
			secKey = new byte[16]; 
			for (int i = 0; i < secKey.length; i++) {
				secKey[i] = (byte) (symkey[i]^symkey[i+16]);
			}
		}
		return secKey;
	}
	
	/**
	 * Prints the library's build label to standard output.
	 */
	public static void showVersion(){
		String version = "javasafeengine-jdk18-bc160on-0.9.4.build20190821d"; 
		System.out.println(version);
	}
	
	/**
	 * Envelope in the plain layout that parseEnveloperByALDERELStandard splits: the RSA-wrapped
	 * key, then data encrypted with symmetric ID 6, joined by mergeBytes. Null unless both parts
	 * are present and non-empty.
	 */
	public byte[] encodeRSAEnveloperByALDERELStandard(byte[] srcData, byte[] cert)
	{
		byte[] result = null;
		alderelEnvelopeStructure envStruct = genKeyWithEPK_RSA(srcData, 6, cert);
		if (envStruct!=null &&
				envStruct.retCode==0 &&
				envStruct.symkeyCipher.length>0 &&
				envStruct.cipherText.length>0)
		{
			result = alderelUtils.mergeBytes(envStruct.symkeyCipher, envStruct.cipherText);
		}
		
		return result;
	}
	
}
