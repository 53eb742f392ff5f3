/*
 * Assembles the pieces of a PKCS#10 request while leaving signing to the caller: first the request
 * info is built, the caller signs its DER encoding, then the algorithm identifier, signature bit
 * string and info are combined into the request. Both the RSA and SM2 request info carry an empty
 * attribute set.
 */
package com.alderel.safeengine;

import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * PKCS#10 证书请求的组成部分，签名由调用者（密码设备或软件）完成
 */
public class alderelCsrUtils {

	public CertificationRequestInfo makeCertReqInfo(X500Principal subject, PublicKey publicKey) {
		// The subject is taken from the principal's DER encoding and the key from its getEncoded
		// SubjectPublicKeyInfo bytes, so the key must report X.509 encoding.
		return new CertificationRequestInfo(X500Name.getInstance(subject.getEncoded()),
				SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()), new DERSet());
	}

	public AlgorithmIdentifier makeCertReqAlgo(int signAlgID) {
		// Only IDs 65540, 65541 and 65542 select SHA-256, SHA-384 and SHA-512 with RSA; every
		// other ID falls back to SHA-1 with RSA, and all carry explicit NULL parameters.
		ASN1ObjectIdentifier algOID = PKCSObjectIdentifiers.sha1WithRSAEncryption;
		if (signAlgID == 65540) {
			algOID = PKCSObjectIdentifiers.sha256WithRSAEncryption;
		} else if (signAlgID == 65541) {
			algOID = PKCSObjectIdentifiers.sha384WithRSAEncryption;
		} else if (signAlgID == 65542) {
			algOID = PKCSObjectIdentifiers.sha512WithRSAEncryption;
		}
		return new AlgorithmIdentifier(algOID, DERNull.INSTANCE);
	}

	public CertificationRequest makeCertReq(CertificationRequestInfo requestInfo, AlgorithmIdentifier algorithm, DERBitString signature) {
		return new CertificationRequest(requestInfo, algorithm, signature);
	}

	public CertificationRequestInfo makeSM2CertReqInfo(String subjectDN, byte[] publicKeyInfo) {
		// The DN is parsed as a string by X500Name and the public key must already be encoded
		// SubjectPublicKeyInfo bytes.
		return new CertificationRequestInfo(new X500Name(subjectDN), SubjectPublicKeyInfo.getInstance(publicKeyInfo), new DERSet());
	}

	public DERBitString makeSM2CertReqSign(byte[] signature) {
		return new DERBitString(signature);
	}

	public AlgorithmIdentifier makeSM2CertReqAlgo() {
		// Unlike the RSA identifiers, this one is built from a fixed OID with no parameters field
		// at all.
		return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
	}
}
