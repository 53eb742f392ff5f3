/*
 * Checks a certificate's revocation status with OCSP and offers helpers that turn OCSP requests
 * and certificates into identifying hashes. check reads the responder address from the
 * certificate's Authority Information Access extension, builds a DER request with a SHA1-based
 * CertID and a random nonce, posts it through postOcspRequest, and trusts the answer only after
 * isSignedByIssuer checks nonce and signature. The other public methods are independent static
 * helpers: one extracts serial number and issuer hashes from a request as JSON, others hash a
 * certificate's subject or issuer name or a public key, and one builds an error-status response.
 */
package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.json.JSONObject;

public final class shcaOcsp {
	private static Logger logger = Logger.getLogger(shcaOcsp.class);
	/**
	 * All members are static; the logger is set when the class loads, so this body acts only if
	 * that left it null.
	 */
	private shcaOcsp(){
        if(logger == null){
            try {
                Class.forName("org.apache.log4j.Logger");
                logger = Logger.getLogger(shcaOcsp.class);
            } catch (ClassNotFoundException e) {
            	logger = null;
                e.printStackTrace();
            }
        }
    }
	/**
	 * JSON keys written by getJSONStringFromOCSPrequest.
	 */
	public static final String K_ALDEREL_CertID_SerialNumber = "SN";
	public static final String K_ALDEREL_CertID_SHA1_ISSUER_DN = "DN_HASH";
	public static final String K_ALDEREL_CertID_SHA1_ISSUER_PK = "PK_HASH";
	/**
	 * Selectors for getCertDetail.
	 */
	private static final int TAG_SIG_CERT_DN 	= 0x04;
	private static final int TAG_SIG_CERT_PUBKEY 	= 0x14;

	/**
	 * Result codes of check, which returns 0 for a good status.
	 */
	private static final int CERT_E_NO_OCSP_EXTENSION = -2113667057;
	private static final int CERT_E_REVOKED = -2113666975;
	private static final int CERT_E_CHAINING = -2113667042;
	private static final int CRYPT_E_REVOCATION_OFFLINE = -2113667046;
	private static final int CRYPT_E_ASN1_EOD = -2113667045;
	
	/**
	 * The DN selector returns the DER encoding of the certificate's issuer name, the key selector
	 * the bytes of the subjectPublicKey bit string; an unknown selector or any exception yields
	 * null.
	 */
	private static byte[] getCertDetail(X509Certificate certificate,int TAG) {
		byte[] result = null;
		try {
			switch (TAG) {
			case TAG_SIG_CERT_DN:
				result = certificate.getIssuerX500Principal().getEncoded();
				break;
			case TAG_SIG_CERT_PUBKEY:
				ByteArrayInputStream inCertBytes = new ByteArrayInputStream(certificate.getEncoded());
				ASN1InputStream inASN1Stream = new ASN1InputStream(inCertBytes);
				ASN1Sequence seqCert = (ASN1Sequence)inASN1Stream.readObject();
				X509CertificateStructure certStruct = new X509CertificateStructure(seqCert);
				SubjectPublicKeyInfo publicKeyInfo = certStruct.getSubjectPublicKeyInfo();
				result = publicKeyInfo.getPublicKeyData().getBytes();
				break;

			default:
				break;
			}
		} catch (Exception e) {
			System.out.println("SHCA_OCSP_GetCertDetail error:"+e.toString());
		}
		return result;
	}
	
	/**
	 * Posts the request with 6000 ms connect and read timeouts and returns the body only for HTTP
	 * 200; other codes return null, and any exception closes the streams and returns null.
	 */
	private static byte[] postOcspRequest(String reqURL,byte[] ocspReq_bytes) {
		HttpURLConnection urlConnection = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			byte[] respData = null;
			URI uri = URI.create(reqURL);
			URL url = uri.toURL();
			int ocspConnectionTimeout = 6000;
			int length = 0;
			int offset = 0;
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(ocspConnectionTimeout);
			urlConnection.setReadTimeout(ocspConnectionTimeout);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-type", "application/ocsp-request");
			urlConnection.setRequestProperty("Content-length", String.valueOf(ocspReq_bytes.length));

			os = urlConnection.getOutputStream();
			os.write(ocspReq_bytes);
			os.flush();
			// Read the response only on HTTP 200 OK
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = urlConnection.getInputStream();
				length = urlConnection.getContentLength();
				// The buffer starts at the content length capped at 2048 and doubles when full
				// while more is expected; for 5000 bytes it grows from 2048 to 4096 to 8192,
				// reading stops at offset 5000 and the result is trimmed to 5000.
				byte[] data = new byte[length > 2048 ? 2048 : length];
				int len = 0;
				int size = data.length;
				while (offset < length && len >= 0) {
					if ((len = is.read(data, offset, size - offset)) < 0) // end of stream
						break;
					offset += len;
					if (offset >= size && offset < length) {
						size <<= 1;
						data = Arrays.copyOf(data, size);
					}
				}
				respData = Arrays.copyOf(data, offset);
				is.close();
				os.close();
			} else {
				alderelUtils.logger_error(logger,"HttpURLConnection error.");
			}
			if (is != null)
				is.close();
			os.close();
			return respData;

		} catch (Exception e) {
			alderelUtils.logger_error(logger,e.toString());
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * Only the first request in the list is used; an empty list or a parse failure returns null.
	 * The serial bytes come from BigInteger.toByteArray, so a serial of 128 is passed as the two
	 * bytes 00 80 because of the sign byte.
	 */
	public static String getJSONStringFromOCSPrequest(byte[] ocsp_req_bytes) {
		String retString = null;
		try {
			OCSPReq ocspReq = new OCSPReq(ocsp_req_bytes);
			Req[] reqs = ocspReq.getRequestList();
			if(reqs.length > 0)
			{
				JSONObject obj = new JSONObject();
				obj.put(K_ALDEREL_CertID_SerialNumber, alderelUtils.hex2ascii(reqs[0].getCertID().getSerialNumber().toByteArray()));
				obj.put(K_ALDEREL_CertID_SHA1_ISSUER_DN, javasafeengine.hex2b64(reqs[0].getCertID().getIssuerNameHash()));
				obj.put(K_ALDEREL_CertID_SHA1_ISSUER_PK, javasafeengine.hex2b64(reqs[0].getCertID().getIssuerKeyHash()));
				retString = obj.toString();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return retString;
	}
	/**
	 * Hashes the DER subject name with SHA1 and passes the digest through javasafeengine.hex2b64;
	 * an unparseable certificate or any exception returns null.
	 */
	public static String getSubjectDNsha1FromCert(byte[] cert_bytes) {
		String dn_sha1 = null;
		try {
			Certificate cert = javasafeengine.getX509FromBufferWithBC(cert_bytes);
			if(cert != null) {
				byte[] dn_bytes = cert.getSubject().getEncoded();
				byte[] dn_bytes_sha1 = javasafeengine.digestMessage(dn_bytes, "SHA1");
				dn_sha1 = javasafeengine.hex2b64(dn_bytes_sha1);

			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return dn_sha1;
	}
	/**
	 * Same steps applied to the issuer name.
	 */
	public static String getIssuerDNsha1FromCert(byte[] cert_bytes) {
		String dn_sha1 = null;
		try {
			Certificate cert = javasafeengine.getX509FromBufferWithBC(cert_bytes);
			if(cert != null) {
				byte[] dn_bytes = cert.getIssuer().getEncoded();
				byte[] dn_bytes_sha1 = javasafeengine.digestMessage(dn_bytes, "SHA1");
				dn_sha1 = javasafeengine.hex2b64(dn_bytes_sha1);

			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return dn_sha1;
	}
	/**
	 * Expects an encoded SubjectPublicKeyInfo, not a certificate, and hashes only the key bits
	 * without the algorithm identifier; unlike the other helpers it lets parse errors propagate.
	 */
	public static String getPubkeySHA1FromBuffer(byte[] cert_bytes) {
		SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(cert_bytes);
		String p_str = javasafeengine.hex2b64(javasafeengine.digestMessage(publicKeyInfo.getPublicKeyData().getOctets(), "SHA1"));
		return p_str;
	}

	/**
	 * Returns null for SUCCESSFUL, since only responses without a body are built here, and null
	 * when building or encoding fails.
	 */
	public static byte[] generateExceptionsOCSPresponse(int status) {
		byte[] b_ret = null;
		try {
			if(status != OCSPRespBuilder.SUCCESSFUL) {
				OCSPRespBuilder beBuilder = new OCSPRespBuilder();
				OCSPResp oCSPResp=beBuilder.build(status, null);
				b_ret = oCSPResp.getEncoded();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return b_ret;
	}
	/**
	 * Returns 0 when the responder reports good, CERT_E_REVOKED when revoked,
	 * CERT_E_NO_OCSP_EXTENSION without a usable responder address, CRYPT_E_REVOCATION_OFFLINE when
	 * no response arrives, and CERT_E_CHAINING for a non-successful status, a reply failing
	 * isSignedByIssuer, an empty response list or any other status; malformed extension data may
	 * make it throw.
	 */
	public static int check(X509Certificate cert, X509Certificate cert_ca) throws IOException
	{	
		int result_ret;
		String ocspRequestUrl = null;
		// Authority Information Access extension
		byte[] b_URLs = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
		if (b_URLs != null) {
			DEROctetString oct = (DEROctetString) (ASN1Primitive
					.fromByteArray(b_URLs));
			ASN1Sequence ocspAccess = (ASN1Sequence) ASN1Sequence
					.fromByteArray(oct.getOctets());

			// Only the first access description is read, and its second element is taken as the
			// responder location.
			if (ocspAccess.size() > 0) {
				ASN1Encodable encodable = ocspAccess.getObjectAt(0);
				ASN1Sequence accessMethod = (ASN1Sequence) ASN1Sequence
						.fromByteArray(encodable.toASN1Primitive()
								.getEncoded());
				if (accessMethod.size() > 1) {
					b_URLs = accessMethod.getObjectAt(1).toASN1Primitive().getEncoded();
					// Retag the access location as an OCTET STRING
					b_URLs[0] = 0x04;
					ASN1OctetString urlObj = (ASN1OctetString) (ASN1Primitive
							.fromByteArray(b_URLs));
					if ((b_URLs = urlObj.getOctets()) != null) {
						ocspRequestUrl = new String(b_URLs);
						alderelUtils.logger_debug(logger,"ocspUrl="+ocspRequestUrl);
					}
				}
			}
		} else {
			alderelUtils.logger_error(logger,"getExtensionValue is null.");
		}
		if(ocspRequestUrl == null)
			return CERT_E_NO_OCSP_EXTENSION;
		else
		{
			X509Certificate issuerCert = cert_ca;
			X509Certificate userCert = cert;
			// The name hash covers the checked certificate's issuer DN while the key hash covers
			// the issuer certificate's public key bits; with the serial number these form the
			// CertID.
			byte[] issuerName = getCertDetail(cert, TAG_SIG_CERT_DN);
			byte[] issuerNameHash = javasafeengine.digestMessage(issuerName, "SHA1");
			byte[] issuerKey = getCertDetail(issuerCert, TAG_SIG_CERT_PUBKEY);
			byte[] issuerKeyHash = javasafeengine.digestMessage(issuerKey, "SHA1");

			// Hash algorithm identifier of the CertID: an OID followed by an explicit NULL
			// parameter.
			ASN1Encodable[] objEncs = new ASN1Encodable[2];
			objEncs[0] = new DERObjectIdentifier("1.3.14.3.2.26");
			objEncs[1] = new DERNull();
			DERSequence sha1AlgId = new DERSequence(objEncs);

			objEncs = new ASN1Encodable[4];
			objEncs[0] = AlgorithmIdentifier
					.getInstance(sha1AlgId);
			objEncs[1] = new DEROctetString(issuerNameHash);
			objEncs[2] = new DEROctetString(issuerKeyHash);
			objEncs[3] = new DERInteger(userCert.getSerialNumber());
			DERSequence certIdentifier = new DERSequence(objEncs);
			// Wraps the CertID as a Request, then as the one-element request list.
			DERSequence requestedCerts = new DERSequence(certIdentifier.toASN1Primitive());

			DERSequence certs = new DERSequence(requestedCerts.toASN1Primitive());
			byte[] reqTag = { (byte) 0xa0, (byte) 0x3, (byte) 0x2, (byte) 0x1,
				(byte) 0x2 };
			ASN1Primitive reqTagObj = ASN1Primitive.fromByteArray(reqTag);
			// Sixteen random bytes go into the nonce extension, wrapped in an inner OCTET STRING
			// as the extension value; isSignedByIssuer compares the reply's nonce extension with
			// this one.
			byte[] nonceBytes = new byte[16];
			new SecureRandom().nextBytes(nonceBytes);
			Extension nonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(new DEROctetString(nonceBytes)));
			objEncs = new ASN1Encodable[3];
			objEncs[0] = reqTagObj;
			objEncs[1] = certs;
			// The extensions are the explicit [2] field of TBSRequest; the outer OCSPRequest
			// carries no signature.
			objEncs[2] = new DERTaggedObject(true, 2, new Extensions(nonce));
			DERSequence tbsRequest = new DERSequence(objEncs);
			objEncs = new ASN1Encodable[1];
			objEncs[0] = tbsRequest;
			DERSequence ocspRequestObj = new DERSequence(objEncs);

			byte[] reqBody = ocspRequestObj.getEncoded("UTF-8");
			if (reqBody != null) {
				byte[] ocspResponse = postOcspRequest(ocspRequestUrl, reqBody);
				if (ocspResponse != null) {
					
					/*
					 * Use Bouncy Castle ASN1 class to extract values from the
					 * OCSP response. OCSPResponse ::= SEQUENCE () { ...
					 * responseBytes [0] ... } ResponseBytes ::= SEQUENCE () {
					 * responseType ... response ... }
					 */
					OCSPResponse ocspResponseObj = OCSPResponse
							.getInstance(ocspResponse);
					// Status 0 is successful; every other status maps to CERT_E_CHAINING.
					boolean responseOK = ocspResponseObj.getResponseStatus()
							.getValue().longValue() == 0;

					if (responseOK) {
						// The response is OK, read the status of the first single response
						BasicOCSPResponse basicRes = BasicOCSPResponse .getInstance(ocspResponseObj
								.getResponseBytes().getResponse().getOctets());
						// Signature and nonce are checked before any status is read, so an
						// unverified reply never yields 0 or revoked.
						if (!isSignedByIssuer(new BasicOCSPResp(basicRes), issuerCert, nonce)) {
							result_ret = CERT_E_CHAINING;
						}
						else if (basicRes.getTbsResponseData().getResponses().size() > 0) {
							
							byte[] b_single = basicRes.getTbsResponseData().getResponses().getObjectAt(0).toASN1Primitive().getEncoded();
							SingleResponse singleResponse = SingleResponse.getInstance(b_single);
							// Only the first single response is read, with tag 0 meaning good, 1
							// revoked, and any other tag, such as unknown, mapped to
							// CERT_E_CHAINING.
							if(singleResponse.getCertStatus().getTagNo() == 0)
								result_ret = 0;
							else if(singleResponse.getCertStatus().getTagNo() == 1)
								result_ret = CERT_E_REVOKED;
							else
								result_ret = CERT_E_CHAINING;
						} 
						else 
						{
							result_ret = CERT_E_CHAINING;
						}
					} else {
						result_ret = CERT_E_CHAINING;
					}
				} 
				else 
				{
					result_ret = CRYPT_E_REVOCATION_OFFLINE;
				}
			} 
			else 
			{
				result_ret = CRYPT_E_ASN1_EOD;
			}
		}
			
		
		
		return result_ret;
	}
	/**
	 * The reply must be signed by the issuer, or by an OCSP signing certificate that the issuer
	 * signed and the reply carries first, and a nonce it carries must be the one sent.
	 */
	private static boolean isSignedByIssuer(BasicOCSPResp basicResp, X509Certificate cert_ca, Extension nonce) {
		// A reply without a nonce passes this step; one with a nonce must equal the sent extension
		// in OID, criticality and value.
		try {
			Extension respNonce = basicResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			if (respNonce != null && !respNonce.equals(nonce))
				return false;
			ContentVerifierProvider caVerifier = new JcaContentVerifierProviderBuilder().setProvider("BC").build(cert_ca);
			X509CertificateHolder[] certs = basicResp.getCerts();
			// A first certificate that the CA signed is used only if it also lists OCSP signing in
			// its extended key usage; otherwise, or when no certificates are carried, the reply
			// must verify under the CA key itself.
			if (certs.length > 0 && certs[0].isSignatureValid(caVerifier)) {
				ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(certs[0].getExtensions());
				if (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning))
					return basicResp.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(certs[0]));
			}
			return basicResp.isSignatureValid(caVerifier);
		} catch (Exception e) {
			// Any parsing or verification exception counts as a failed check.
			alderelUtils.logger_error(logger, "OCSP response signature error:" + e.toString());
			return false;
		}
	}
}
