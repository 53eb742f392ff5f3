/*
 * Collects every URI listed in a certificate's CRL distribution points extension. Only points
 * named by a full name contribute, and within them only uniformResourceIdentifier entries;
 * relative names and other name types are skipped. Parse errors are printed and whatever was
 * gathered so far is returned, so the result is never null, only possibly empty.
 */
package com.alderel.safeengine;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * 读取证书中的CRL发布点地址
 */
public class AuthInfoAccessBuilder {

	public static String[] getCrlDistributionUrls(X509Certificate cert) {
		List<String> urls = new ArrayList<String>();
		try {
			// getExtensionValue returns the extension wrapped in a DER OCTET STRING, so it is
			// unwrapped before CRLDistPoint can parse it.
			byte[] extValue = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
			if (null != extValue) {
				ASN1OctetString oct = ASN1OctetString.getInstance(extValue);
				CRLDistPoint distPoint = CRLDistPoint.getInstance(ASN1Primitive.fromByteArray(oct.getOctets()));
				for (DistributionPoint point : distPoint.getDistributionPoints()) {
					DistributionPointName pointName = point.getDistributionPoint();
					if (null != pointName && DistributionPointName.FULL_NAME == pointName.getType()) {
						for (GeneralName name : GeneralNames.getInstance(pointName.getName()).getNames()) {
							if (GeneralName.uniformResourceIdentifier == name.getTagNo()) {
								urls.add(name.getName().toString());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urls.toArray(new String[urls.size()]);
	}
}
