/*
 * Stand-in for the Datech device's library (the real one ships with the hardware and can't be had
 * here): its X.509 certificate factory, handed on to BouncyCastle's.
 */
package com.datech.extjce.jce.provider;

public class JDKX509CertificateFactory extends org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory {
}
