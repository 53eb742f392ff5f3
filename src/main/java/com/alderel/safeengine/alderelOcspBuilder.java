/*
 * Turns a JSON option, the issuer certificate and a DER OCSP request into an unsigned BouncyCastle
 * response builder, which the caller then signs. One status is chosen from the option, and that
 * same status object is attached to each certificate ID in the request. A nonce in the request is
 * copied into the response extensions.
 */
package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.json.JSONObject;

/**
 * OCSP应答构造器：选项 {"response": {"certStatus": "good"|"revoked"|"unknown",
 * "revocationTime": "yyyyMMddHHmmss"}}，请求中每个证书都以该状态应答
 */
public class alderelOcspBuilder {

	public static BasicOCSPRespBuilder genBasicOCSPRespBuilder(String option, byte[] issuerCert, byte[] ocspRequest) throws Exception {
		JSONObject response = new JSONObject(option).getJSONObject("response");
		String certStatus = response.getString("certStatus");
		// Any certStatus other than revoked or unknown, compared case-insensitively, falls back to
		// good; a missing certStatus key makes getString throw.
		CertificateStatus status = CertificateStatus.GOOD;
		if ("revoked".equalsIgnoreCase(certStatus)) {
			// The revocation carries only a time, with no reason code.
			status = new RevokedStatus(new RevokedInfo(new ASN1GeneralizedTime(
					alderelUtils.genDateFromStringWithFormat(response.getString("revocationTime"), "yyyyMMddHHmmss")), null));
		} else if ("unknown".equalsIgnoreCase(certStatus)) {
			status = new UnknownStatus();
		}

		// The responder is identified by the issuer certificate's subject name rather than by a
		// key hash.
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new X509CertificateHolder(issuerCert).getSubject()));
		OCSPReq request = new OCSPReq(ocspRequest);
		for (Req req : request.getRequestList()) {
			builder.addResponse(req.getCertID(), status);
		}
		// 请求带随机数时原样带回
		Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (null != nonce) {
			builder.setResponseExtensions(new Extensions(nonce));
		}
		return builder;
	}
}
