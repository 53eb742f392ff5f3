/*
 * Acts as a test plug-in that a profile's custom section loads by class name; it reads the first
 * string of custom.list and writes it into two non-critical extensions.
 */
package com.alderel.safeengine;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.json.JSONObject;

/** The "custom" class a profile names: one plain extension and one inside the 1.2.156.1.8888 container. */
public class CustomExtensionForTest implements alderelCustomOID {
	public void addExtensionOfCustomOID(JcaX509v3CertificateBuilder builder, String profile) throws Exception {
		String text = new JSONObject(profile).getJSONObject("custom").getJSONArray("list").getString(0);
		builder.addExtension(new ASN1ObjectIdentifier("1.2.3.4"), false, new DERPrintableString(text));
		// The container extension's value is an Extensions sequence holding one inner extension
		// whose octets are the raw text bytes, so the text can be read back by the inner OID.
		Extension inner = new Extension(new ASN1ObjectIdentifier("1.2.156.1.8888.1"), false, text.getBytes());
		builder.addExtension(new ASN1ObjectIdentifier("1.2.156.1.8888"), false, new Extensions(inner));
	}
}
