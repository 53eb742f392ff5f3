/*
 * Defines the plug-in contract: the class that a certificate profile names under "custom" adds its
 * own extensions to the certificate builder.
 */
package com.alderel.safeengine;

import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;

/**
 * 证书模板中 "custom" 指定的类实现此接口，向证书加入自定义扩展；
 * profile 为完整的证书模板文本。
 */
public interface alderelCustomOID {
	void addExtensionOfCustomOID(JcaX509v3CertificateBuilder builder, String profile) throws Exception;
}
