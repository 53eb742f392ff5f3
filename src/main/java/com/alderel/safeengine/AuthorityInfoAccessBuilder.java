/*
 * Turns a JSON object such as {"value":[{"method":"ocsp","url":"..."}]} into an Authority
 * Information Access extension, keeping the entries in array order. Each entry becomes one access
 * description located by a URI.
 */
package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 颁发机构信息访问：按配置顺序的 ocsp / caIssuers 地址
 */
public class AuthorityInfoAccessBuilder {

	private JSONObject authorityInfoAccess;

	public AuthorityInfoAccessBuilder(JSONObject authorityInfoAccess) {
		this.authorityInfoAccess = authorityInfoAccess;
	}

	public ASN1Encodable build() {
		JSONArray value = authorityInfoAccess.getJSONArray("value");
		AccessDescription[] descriptions = new AccessDescription[value.length()];
		for (int i = 0; i < value.length(); i++) {
			JSONObject entry = value.getJSONObject(i);
			GeneralName location = new GeneralName(GeneralName.uniformResourceIdentifier, entry.getString("url"));
			// The method is compared ignoring case; any value other than "ocsp", misspellings
			// included, becomes a caIssuers entry.
			if (entry.getString("method").equalsIgnoreCase("ocsp")) {
				descriptions[i] = new AccessDescription(AccessDescription.id_ad_ocsp, location);
			} else {
				descriptions[i] = new AccessDescription(AccessDescription.id_ad_caIssuers, location);
			}
		}
		return new AuthorityInformationAccess(descriptions);
	}
}
