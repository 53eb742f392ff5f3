/*
 * Builds a Subject Alternative Name extension from the "value" array of a JSON object whose
 * entries carry "type" and "value". Types are matched ignoring case, and any unrecognised type
 * falls back to uniformResourceIdentifier; GeneralName's string constructor encodes each value
 * according to the chosen tag.
 */
package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主体备用名称：dNSName / rfc822Name / iPAddress / uniformResourceIdentifier
 */
public class SubjectAltNameBuilder {

	private JSONObject subjectAltName;

	public SubjectAltNameBuilder(JSONObject subjectAltName) {
		this.subjectAltName = subjectAltName;
	}

	public ASN1Encodable build() {
		JSONArray value = subjectAltName.getJSONArray("value");
		GeneralName[] names = new GeneralName[value.length()];
		for (int i = 0; i < value.length(); i++) {
			JSONObject entry = value.getJSONObject(i);
			String type = entry.getString("type");
			int tag = GeneralName.uniformResourceIdentifier;
			if (type.equalsIgnoreCase("dNSName")) {
				tag = GeneralName.dNSName;
			} else if (type.equalsIgnoreCase("rfc822Name")) {
				tag = GeneralName.rfc822Name;
			} else if (type.equalsIgnoreCase("iPAddress")) {
				tag = GeneralName.iPAddress;
			}
			names[i] = new GeneralName(tag, entry.getString("value"));
		}
		return new GeneralNames(names);
	}
}
