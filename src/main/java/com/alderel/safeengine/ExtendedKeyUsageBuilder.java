package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扩展密钥用法：用途名称或点分OID
 */
public class ExtendedKeyUsageBuilder {

	private JSONObject extKeyUsage;

	public ExtendedKeyUsageBuilder(JSONObject extKeyUsage) {
		this.extKeyUsage = extKeyUsage;
	}

	/**
	 * Known purpose names match in any case. Anything else is parsed as a dotted OID and throws if
	 * it is not one. Array order is kept.
	 */
	public ASN1Encodable build() {
		JSONArray value = extKeyUsage.getJSONArray("value");
		KeyPurposeId[] purposes = new KeyPurposeId[value.length()];
		for (int i = 0; i < value.length(); i++) {
			String name = value.getString(i);
			if (name.equalsIgnoreCase("serverAuth")) {
				purposes[i] = KeyPurposeId.id_kp_serverAuth;
			} else if (name.equalsIgnoreCase("clientAuth")) {
				purposes[i] = KeyPurposeId.id_kp_clientAuth;
			} else if (name.equalsIgnoreCase("codeSigning")) {
				purposes[i] = KeyPurposeId.id_kp_codeSigning;
			} else if (name.equalsIgnoreCase("emailProtection")) {
				purposes[i] = KeyPurposeId.id_kp_emailProtection;
			} else if (name.equalsIgnoreCase("timeStamping")) {
				purposes[i] = KeyPurposeId.id_kp_timeStamping;
			} else if (name.equalsIgnoreCase("OCSPSigning")) {
				purposes[i] = KeyPurposeId.id_kp_OCSPSigning;
			} else {
				purposes[i] = KeyPurposeId.getInstance(new ASN1ObjectIdentifier(name));
			}
		}
		return new ExtendedKeyUsage(purposes);
	}
}
