/*
 * Builds a Certificate Policies extension from a JSON array of dotted OID strings, one policy per
 * string in array order, each without qualifiers; a malformed OID fails the whole build.
 */
package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.json.JSONArray;

/**
 * 证书策略：策略OID列表
 */
public class CertificatePoliciesBuilder {

	private JSONArray certPolicies;

	public CertificatePoliciesBuilder(JSONArray certPolicies) {
		this.certPolicies = certPolicies;
	}

	public ASN1Encodable build() {
		PolicyInformation[] policies = new PolicyInformation[certPolicies.length()];
		for (int i = 0; i < certPolicies.length(); i++) {
			policies[i] = new PolicyInformation(new ASN1ObjectIdentifier(certPolicies.getString(i)));
		}
		return new CertificatePolicies(policies);
	}
}
