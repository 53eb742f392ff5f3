/*
 * Builds a CRL Distribution Points extension from the "value" array of a JSON object, giving each
 * URI string its own distribution point. Each point carries only a full name; reasons and CRL
 * issuer are left null, so ["u1","u2"] yields two points of one URI each.
 */
package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CRL发布点：每个URI一个发布点
 */
public class CrlDistributionPointsBuilder {

	private JSONObject crlDistributionPoints;

	public CrlDistributionPointsBuilder(JSONObject crlDistributionPoints) {
		this.crlDistributionPoints = crlDistributionPoints;
	}

	public ASN1Encodable build() {
		JSONArray value = crlDistributionPoints.getJSONArray("value");
		DistributionPoint[] points = new DistributionPoint[value.length()];
		for (int i = 0; i < value.length(); i++) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, value.getString(i)));
			points[i] = new DistributionPoint(new DistributionPointName(names), null, null);
		}
		return new CRLDistPoint(points);
	}
}
