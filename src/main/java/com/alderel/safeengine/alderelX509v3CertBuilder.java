/*
 * Turns a JSON certificate profile, a signer public key and a subject public key into an unsigned
 * Bouncy Castle X.509 v3 certificate builder. The public entry point stores the profile in a
 * static field, and each private helper reparses that field to reach its "basic", "subjectDN",
 * "issuerDN" or "standard" part. Names, serial and validity come from "basic". Each optional
 * extension under "standard" is then added in its own try block, followed by the two key
 * identifiers and an optional class named under "custom". A null result means that required basic
 * data was missing or unreadable.
 */
package com.alderel.safeengine;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so no instance of this class is ever needed.
 */
public class alderelX509v3CertBuilder {

    /**
     * Every helper reparses this field, so it must hold the current profile for the whole of one
     * call; all callers and threads share this one static value, so the builder method is
     * synchronized.
     */
    private static String inputJson = "";

    /**
     * Matches each name in standard.keyUsage.value without regard to case against the KeyUsage
     * flags and ORs the matches together. For example, ["digitalSignature","KEYCERTSIGN"] gives
     * 128 | 4 = 132. Unknown names are skipped, and a duplicate sets the same bit again.
     */
    private static void addKeyUsage(X509v3CertificateBuilder builder) {
        try {
            final JSONObject standard = getStandard();
            // If either keyUsage or its value is absent, no key usage extension is written at all.
            if(!standard.has("keyUsage")) return;
            final JSONObject keyUsage = standard.getJSONObject("keyUsage");
            if(!keyUsage.has("value")) return;

            final JSONArray value = keyUsage.getJSONArray("value");
            // An empty value array leaves the mask at 0, and the extension is still added with no
            // bits set.
            int numValue = 0;
            for(int i = 0; i<value.length(); i++) {
                if (value.getString(i).equalsIgnoreCase("digitalSignature")) numValue |= KeyUsage.digitalSignature;
                if (value.getString(i).equalsIgnoreCase("nonRepudiation")) numValue |= KeyUsage.nonRepudiation;
                if (value.getString(i).equalsIgnoreCase("keyEncipherment")) numValue |= KeyUsage.keyEncipherment;
                if (value.getString(i).equalsIgnoreCase("dataEncipherment")) numValue |= KeyUsage.dataEncipherment;
                if (value.getString(i).equalsIgnoreCase("keyAgreement")) numValue |= KeyUsage.keyAgreement;
                if (value.getString(i).equalsIgnoreCase("keyCertSign")) numValue |= KeyUsage.keyCertSign;
                if (value.getString(i).equalsIgnoreCase("cRLSign")) numValue |= KeyUsage.cRLSign;
                if (value.getString(i).equalsIgnoreCase("encipherOnly")) numValue |= KeyUsage.encipherOnly;
                if (value.getString(i).equalsIgnoreCase("decipherOnly")) numValue |= KeyUsage.decipherOnly;
            }

            // A missing "isCritical" or a non-array "value" throws a JSONException, which this
            // catch does not handle. That exception reaches the outer catch of
            // genX509v3CertificateBuilder, and no builder is returned.
            builder.addExtension(Extension.keyUsage, keyUsage.getBoolean("isCritical"), new KeyUsage(numValue));
        } catch (CertIOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses inputJson afresh on every call. Unparsable JSON is printed and gives null, which the
     * caller treats the same as a missing "basic".
     */
    private static JSONObject getBasic() {
        JSONObject basic = null;
        try {
            JSONObject json = new JSONObject(inputJson);
            if (json.has("basic")) {
                basic = json.getJSONObject("basic");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return basic;
    }

    /**
     * Gives null when "basic" or "subjectDN" is absent, or when subjectDN is not an object.
     */
    private static JSONObject getSubjectDN() {
        JSONObject subjectDN = null;
        try {
            JSONObject basic = getBasic();
            if (basic!=null) {
                if (basic.has("subjectDN")) {
                    subjectDN = basic.getJSONObject("subjectDN");
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return subjectDN;
    }

    /**
     * Follows the same rules as getSubjectDN, applied to "issuerDN".
     */
    private static JSONObject getIssuerDN() {
        JSONObject issuerDN = null;
        try {
            JSONObject basic = getBasic();
            if (basic!=null) {
                if (basic.has("issuerDN")) {
                    issuerDN = basic.getJSONObject("issuerDN");
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return issuerDN;
    }

    /**
     * Returns an empty object when "standard" is absent, so a profile with no "standard" part
     * adds none of its extensions.
     */
    private static JSONObject getStandard() {
        // If "standard" exists but is not an object, the exception is printed and this initial
        // empty object is still returned.
        JSONObject standard = new JSONObject();
        try {
            JSONObject json = new JSONObject(inputJson);
            if (json.has("standard")) {
                standard = json.getJSONObject("standard");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return standard;
    }

    /**
     * Returns null if any of basic, issuerDN or subjectDN is absent. Any other failure in the
     * outer try is printed and null is returned.
     */
    public static synchronized X509v3CertificateBuilder genX509v3CertificateBuilder(String certprofile, PublicKey signerPublicKey, PublicKey publicKey) {
        // This assignment must come before any helper call, because every helper reads the profile
        // only through this field.
        inputJson = certprofile;
        X509v3CertificateBuilder builder = null;

        try {
            JSONObject basic = getBasic();
            JSONObject issuerDN = getIssuerDN();
            JSONObject subjectDN = getSubjectDN();

            // All three parts are fetched before any of them is checked, so the profile is parsed
            // three times even when the first part is missing.
            if (issuerDN==null) return null;
            if (subjectDN==null) return null;
            if (basic==null) return null;

            // RDNs are always added in the fixed order C, CN, O, E, ST, OU, L, whatever order the
            // JSON uses. For example, {"CN":"x","C":"y"} still puts C first. Keys that are absent
            // are skipped, so an empty subjectDN object gives an empty name.
            X500NameBuilder x500NameBld1 = new X500NameBuilder(BCStyle.INSTANCE);
            if (subjectDN.has("C"))
                x500NameBld1.addRDN(BCStyle.C, subjectDN.getString("C"));
            if (subjectDN.has("CN"))
                x500NameBld1.addRDN(BCStyle.CN, subjectDN.getString("CN"));
            if (subjectDN.has("O"))
                x500NameBld1.addRDN(BCStyle.O, subjectDN.getString("O"));
            if (subjectDN.has("E"))
                x500NameBld1.addRDN(BCStyle.E, subjectDN.getString("E"));
            if (subjectDN.has("ST"))
                x500NameBld1.addRDN(BCStyle.ST, subjectDN.getString("ST"));
            if (subjectDN.has("OU"))
                x500NameBld1.addRDN(BCStyle.OU, subjectDN.getString("OU"));
            if (subjectDN.has("L"))
                x500NameBld1.addRDN(BCStyle.L, subjectDN.getString("L"));

            X500Name subjX500Name = x500NameBld1.build();

            // The issuer name is built only from issuerDN in the profile, using the same fixed
            // order, and is never derived from the signer key.
            X500NameBuilder x500NameBld2 = new X500NameBuilder(BCStyle.INSTANCE);
            if (issuerDN.has("C"))
                x500NameBld2.addRDN(BCStyle.C, issuerDN.getString("C"));
            if (issuerDN.has("CN"))
                x500NameBld2.addRDN(BCStyle.CN, issuerDN.getString("CN"));
            if (issuerDN.has("O"))
                x500NameBld2.addRDN(BCStyle.O, issuerDN.getString("O"));
            if (issuerDN.has("E"))
                x500NameBld2.addRDN(BCStyle.E, issuerDN.getString("E"));
            if (issuerDN.has("ST"))
                x500NameBld2.addRDN(BCStyle.ST, issuerDN.getString("ST"));
            if (issuerDN.has("OU"))
                x500NameBld2.addRDN(BCStyle.OU, issuerDN.getString("OU"));
            if (issuerDN.has("L"))
                x500NameBld2.addRDN(BCStyle.L, issuerDN.getString("L"));

            X500Name issuerX500Name = x500NameBld2.build();

            // A missing serial, notbefore or notafter throws and makes the method return null.
            String serialnumber = basic.getString("serialnumber");
            byte[] snBytes = alderelUtils.ascii2hex(serialnumber);
            // The bytes are read as an unsigned big-endian number, so a first byte of 0x80 or more
            // still gives a positive serial.
            BigInteger snBigInteger = new BigInteger(1, snBytes);
            String notbefore = basic.getString("notbefore");
            // Both dates must match the 14-digit pattern that runs from the year down to the
            // second.
            Date notBefore = alderelUtils.genDateFromStringWithFormat(notbefore, "yyyyMMddHHmmss");
            String notafter = basic.getString("notafter");
            Date notAfter = alderelUtils.genDateFromStringWithFormat(notafter, "yyyyMMddHHmmss");

            // The certificate carries the subject's publicKey. signerPublicKey is used only for
            // the authority key identifier below.
            builder = new JcaX509v3CertificateBuilder(issuerX500Name, snBigInteger, notBefore, notAfter, subjX500Name, publicKey);

            // Each extension has its own try block, so a failure in one can leave the others in
            // place. Blocks catching only CertIOException let JSON errors reach the outer catch,
            // which returns no builder.
            try {
                final JSONObject standard = getStandard();
                if (standard.has("basicConstraints")) {
                    JSONObject value = standard.getJSONObject("basicConstraints");
                    if(value.has("value")) {
                        // Only the CA flag is taken from value.isCA, so no path length constraint
                        // is ever set. A missing "isCritical" or "isCA" throws a JSONException
                        // that escapes this CertIOException catch and discards the whole builder.
                        builder.addExtension(Extension.basicConstraints, value.getBoolean("isCritical"), new BasicConstraints(value.getJSONObject("value").getBoolean("isCA")));
                    }
                }
            } catch (CertIOException e) {
                e.printStackTrace();
            }

            // JSON errors inside addKeyUsage also escape to the outer catch, because it handles
            // only CertIOException.
            addKeyUsage(builder);

            try {
                final JSONObject standard = getStandard();
                if (standard.has("extKeyUsage")) {
                    JSONObject extKeyUsage = standard.getJSONObject("extKeyUsage");
                    // This block catches every Exception, so any failure here only omits the
                    // extended key usage extension.
                    ExtendedKeyUsageBuilder extendedKeyUsage = new ExtendedKeyUsageBuilder(extKeyUsage);
                    builder.addExtension(Extension.extendedKeyUsage, extKeyUsage.getBoolean("isCritical"), extendedKeyUsage.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                final JSONObject standard = getStandard();
                if (standard.has("crlDistributionPoints")) {
                    JSONObject crlDistributionpoints = standard.getJSONObject("crlDistributionPoints");
                    if(crlDistributionpoints.has("value")) {
                        // A broad catch means a faulty distribution point entry drops only this
                        // extension.
                        CrlDistributionPointsBuilder cRLDistributionPoints = new CrlDistributionPointsBuilder(crlDistributionpoints);
                        builder.addExtension(Extension.cRLDistributionPoints, crlDistributionpoints.getBoolean("isCritical"), cRLDistributionPoints.build());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                final JSONObject standard = getStandard();
                if (standard.has("authorityInfoAccess")) {
                    JSONObject authorityInfoAccess = standard.getJSONObject("authorityInfoAccess");
                    if(authorityInfoAccess.has("value")) {
                        // Only CertIOException is caught here, so a malformed authorityInfoAccess
                        // entry makes the whole method return null.
                        AuthorityInfoAccessBuilder aia = new AuthorityInfoAccessBuilder(authorityInfoAccess);

                        builder.addExtension(Extension.authorityInfoAccess, authorityInfoAccess.getBoolean("isCritical"), aia.build());
                    }
                }
            } catch (CertIOException e) {
                e.printStackTrace();
            }

            try {
                JcaX509ExtensionUtils x509ExtensionUtils = new JcaX509ExtensionUtils();

                // The identifier is computed from the signer's key and is always non-critical. A
                // null signerPublicKey throws a NullPointerException, which is caught here, so the
                // extension is left out and the builder is kept.
                builder.addExtension(Extension.authorityKeyIdentifier, false, x509ExtensionUtils.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(signerPublicKey.getEncoded())));
            } catch (Exception e){
                e.printStackTrace();
            }

            try {
                JcaX509ExtensionUtils x509ExtensionUtils = new JcaX509ExtensionUtils();
                // The subject key identifier is computed from the certified key and is
                // non-critical.
                builder.addExtension(Extension.subjectKeyIdentifier, false, x509ExtensionUtils.createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded())));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                final JSONObject standard = getStandard();
                if (standard.has("certPolicies")) {
                    JSONObject certPolicies = standard.getJSONObject("certPolicies");
                    if(certPolicies.has("value")) {
                        JSONArray policyOids = certPolicies.getJSONArray("value");
                        // Only the "value" array of policy OIDs is passed on. The "isCritical"
                        // flag is read separately on the next line.
                        CertificatePoliciesBuilder certificatePolicies = new CertificatePoliciesBuilder(policyOids);
                        builder.addExtension(Extension.certificatePolicies, certPolicies.getBoolean("isCritical"), certificatePolicies.build());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                final JSONObject standard = getStandard();
                if (standard.has("subjectAlternativeName")) {
                    JSONObject subjectAlternativeName = standard.getJSONObject("subjectAlternativeName");
                    if(subjectAlternativeName.has("value")) {
                        // As with authorityInfoAccess, only CertIOException is caught, so JSON
                        // errors here discard the builder.
                        SubjectAltNameBuilder subjectAltName = new SubjectAltNameBuilder(subjectAlternativeName);

                        builder.addExtension(Extension.subjectAlternativeName, subjectAlternativeName.getBoolean("isCritical"), subjectAltName.build());
                    }
                }
            } catch (CertIOException e) {
                e.printStackTrace();
            }

            // Custom extensions are added by a alderelCustomOID class named in the profile
            try {
                // The profile is reparsed from the top, because "custom" sits beside "basic" and
                // "standard" rather than under "standard".
                JSONObject custom = new JSONObject(inputJson);
                if (custom.has("custom")) {
                    custom = custom.getJSONObject("custom");
                    if (custom.has("package") && custom.has("list")) {
                        String aPackage = custom.getString("package");
                        // The class is loaded without running its static initialisers and must be
                        // a subtype of alderelCustomOID, or asSubclass throws.
                        Class<? extends alderelCustomOID> aClass = Class.forName(aPackage, false, alderelX509v3CertBuilder.class.getClassLoader()).asSubclass(alderelCustomOID.class);
                        // Static initialisers run now at instantiation, and the class needs an
                        // accessible no-argument constructor. Any failure is caught below and
                        // leaves out only the custom extensions.
                        alderelCustomOID customOID = aClass.newInstance();
                        // The cast always holds, because builder was created as a
                        // JcaX509v3CertificateBuilder above. The full profile string is passed so
                        // that the class can read its own "list".
                        customOID.addExtensionOfCustomOID((JcaX509v3CertificateBuilder)builder, inputJson);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception that reaches this catch throws away the partly built builder, so
            // callers receive either a complete builder or null.
            builder = null;
        }

        return builder;
    }

}
