/*
 * Builds BouncyCastle CRL builders from a JSON CRL template, one revoked certificate and,
 * optionally, earlier CRLs, and converts between DER and X509CRL. genX509v2CRLBuilder is the base
 * step: the file and folder variants call it first and then merge earlier CRLs into it with
 * addCRL. rebuildX509CRLWithSignData reassembles a CRL around a signature produced elsewhere,
 * keeping its to-be-signed part.
 */
package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.json.JSONObject;

/**
 * 由CRL模板 {"issuerDN": {...}, "thisUpdate": "yyyyMMddHHmmss", "nextUpdate": "yyyyMMddHHmmss"}
 * 生成CRL构造器，被吊销证书的吊销时间为调用时间
 */
public class alderelX509v2CRLBuilder {

	private static Logger logger = Logger.getLogger(alderelX509v2CRLBuilder.class);

	// 名称项的顺序与证书模板一致
	private static final String[] DN_KEYS = { "C", "CN", "O", "E", "ST", "OU", "L" };

	public static X509v2CRLBuilder genX509v2CRLBuilder(X509Certificate revokedCert, String template) {
		X509v2CRLBuilder builder = null;
		try {
			JSONObject json = new JSONObject(template);
			JSONObject issuerDN = json.getJSONObject("issuerDN");
			X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
			// Keys missing from issuerDN are skipped, and the RDNs follow DN_KEYS order rather
			// than the template's order, so a template with C, CN, O and OU prints in RFC 2253
			// form as OU, O, CN, C.
			for (String key : DN_KEYS) {
				if (issuerDN.has(key)) {
					nameBuilder.addRDN(BCStyle.INSTANCE.attrNameToOID(key), issuerDN.getString(key));
				}
			}
			builder = new X509v2CRLBuilder(nameBuilder.build(),
					alderelUtils.genDateFromStringWithFormat(json.getString("thisUpdate"), "yyyyMMddHHmmss"));
			builder.setNextUpdate(alderelUtils.genDateFromStringWithFormat(json.getString("nextUpdate"), "yyyyMMddHHmmss"));
			// Only the serial number of revokedCert is read; that certificate's issuer is not
			// compared with the CRL issuer.
			builder.addCRLEntry(revokedCert.getSerialNumber(), new Date(), CRLReason.unspecified);
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return builder;
	}

	public static X509v2CRLBuilder genX509v2CRLBuilderByFullSizeCrl(String crlFile, X509Certificate revokedCert, String template) {
		X509v2CRLBuilder builder = null;
		try {
			byte[] crlData = alderelUtils.readBufferFromFilePath(crlFile);
			// An unreadable CRL file gives null before any builder is made; a CRL that fails to
			// parse is caught below and also gives null.
			if (null != crlData) {
				builder = genX509v2CRLBuilder(revokedCert, template);
				builder.addCRL(new X509CRLHolder(crlData));
			}
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
			builder = null;
		}
		return builder;
	}

	public X509v2CRLBuilder genX509v2CRLBuilderByCrlList(String crlFolder, X509Certificate revokedCert, String template) {
		X509v2CRLBuilder builder = genX509v2CRLBuilder(revokedCert, template);
		File[] files = new File(crlFolder).listFiles();
		// A missing or unlistable folder leaves the builder with just the new entry; each file
		// that fails to read or to parse as a CRL is logged and skipped, so other files may sit in
		// the folder.
		if (null != builder && null != files) {
			for (File file : files) {
				try {
					builder.addCRL(new X509CRLHolder(alderelUtils.readBufferFromFilePath(file.getAbsolutePath())));
				} catch (Exception e) {
					alderelUtils.logger_error(logger, "not a CRL, skipped: " + file.getName());
				}
			}
		}
		return builder;
	}

	public static X509CRL getX509CRLFromBuffer(byte[] crlData) {
		X509CRL crl = null;
		try {
			// Needs the BouncyCastle provider registered under the name BC; any failure returns
			// null.
			CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
			crl = (X509CRL) factory.generateCRL(new ByteArrayInputStream(crlData));
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return crl;
	}

	/**
	 * 用新的签名值替换CRL的签名
	 */
	public static byte[] rebuildX509CRLWithSignData(byte[] signature, X509CRL crl) {
		byte[] der = null;
		try {
			// Re-parses the encoded TBS part and wraps it with its own inner signature algorithm
			// and the new signature bits, forming the three-field CertificateList; the signature
			// must use the algorithm already named in the TBS.
			TBSCertList tbsCertList = TBSCertList.getInstance(ASN1Sequence.fromByteArray(crl.getTBSCertList()));
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(tbsCertList);
			v.add(tbsCertList.getSignature());
			v.add(new DERBitString(signature));
			der = new DERSequence(v).getEncoded();
		} catch (Exception e) {
			alderelUtils.logger_error(logger, e.toString());
			e.printStackTrace();
		}
		return der;
	}
}
