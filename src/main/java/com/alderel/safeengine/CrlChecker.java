/*
 * Checks an X.509 certificate against CRLs: subclasses supply the CRL locations, fetch the raw
 * bytes and react to a failed fetch, while verify drives them in order. A fetched CRL is parsed as
 * DER or else as Base64, must name the certificate's issuer, must be signed by the matching
 * certificate in the supplied chain and must be inside its update window before the certificate is
 * looked up in it. A CRL that passes and does not list the certificate is saved to CrlFileCache
 * unless the checker is itself a CrlFileCache.
 */
package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

abstract class CrlChecker {
    private static Logger logger = null;
    /**
     * Returns 1 for a verified CRL that does not list the certificate, -2113667050 when it does,
     * -2113667049 when a fetched CRL fails verification or the last location cannot be fetched,
     * and -1 otherwise.
     */
    public final int verify(X509Certificate x509cert, List certChain)
    {
        String[] crl_urls;
        if((crl_urls = getCrlUrls(x509cert)) == null)
            return -1;
        // Failed fetches move on to the next location, but the first fetched CRL decides; with
        // locations [a, b], failing fetches of a and then b reach the failure branch at i = 1,
        // since length - 1 is 1.
        for(int i = 0; i < crl_urls.length; i++)
            if(crl_urls[i] != null)
            {
                byte[] crl_bytes;
                if((crl_bytes = fetchCrl(crl_urls[i])) != null && crl_bytes.length != 0)
                {
                    if(CrlChecker.verifyCrlBytes(x509cert, certChain, crl_bytes) == 0)
                    {
                        if(CrlChecker.parseAndCheckNotRevoked(x509cert, crl_bytes))
                        {
                        	// The exact runtime class is compared, so a CRL read from the cache is
                        	// not written back.
                        	if(!this.getClass().equals(CrlFileCache.class))
                        		CrlFileCache.saveCrl(crl_urls[i],crl_bytes);
                        	return 1;
                        }
							
                        else
                        {
                            System.out.println("Certificate revoked");
                            return -2113667050;
                        }
                    }
                    else
                        return -2113667049;
                }
                else if(i >= crl_urls.length - 1)
                {
                	// If the final entry is null instead, the loop ends with -1 and this hook is
                	// not called.
                	onFetchFailure();
                    return -2113667049;
                }
            }

        return -1;
    }
    /**
     * A null result makes verify return -1; null entries inside the array are skipped.
     */
    public abstract String[] getCrlUrls(X509Certificate x509certificate);
    public abstract byte[] fetchCrl(String url);
    public abstract void onFetchFailure();
    /**
     * A parse failure returns false, which verify reports as revoked.
     */
    private static boolean parseAndCheckNotRevoked(X509Certificate x509certificate, byte crlBytes[])
    {
        CertificateFactory certificatefactory = null;
		try {
			certificatefactory = CertificateFactory.getInstance("X.509", "BC");
		} catch (Exception e1) {
			logError("crlIsRevocked factory getInstance error:");
			return false;
		}
        ByteArrayInputStream bytearrayinputstream = null;
        try {
			bytearrayinputstream = new ByteArrayInputStream(crlBytes);
		} catch (Exception e) {
			logError("crlIsRevocked create ByteArrayInputStream error:");
			return false;
		}
        X509CRL x509crl;
		try {
			x509crl = (X509CRL)certificatefactory.generateCRL(bytearrayinputstream);
		} catch (Exception e2) {
			// Not DER, retry as Base64 encoded CRL
			try {
				byte[] b64_bytes = Base64.decode(crlBytes);
				bytearrayinputstream = new ByteArrayInputStream(b64_bytes);
			} catch (Exception e) {
				logError("crlIsRevocked create ByteArrayInputStream error:");
				return false;
			}
			try {
				x509crl = (X509CRL)certificatefactory.generateCRL(bytearrayinputstream);
			} catch(Exception ex) {
				logError("crlIsRevocked factory generateCRL error:");
				return false;
			}
		}
		
        
        return isCertNotRevoked(x509certificate, x509crl);
    }

	/**
	 * Returns 0 only when every check passes, -1 when the CRL cannot be parsed, and -2113667049
	 * otherwise.
	 */
	private static int verifyCrlBytes(X509Certificate x509certificate, List certChain, byte[] crlBytes) {
		CertificateFactory certificatefactory = null;
		try {
			certificatefactory = CertificateFactory.getInstance("X.509", "BC");
		} catch (Exception e1) {
			logError("crlIsRevocked factory getInstance error:");
			return -1;
		}
        ByteArrayInputStream bytearrayinputstream = null;
        try {
			bytearrayinputstream = new ByteArrayInputStream(crlBytes);
		} catch (Exception e) {
			logError("crlIsRevocked create ByteArrayInputStream error:");
			return -1;
		}
        X509CRL x509crl;
		try {
			x509crl = (X509CRL)certificatefactory.generateCRL(bytearrayinputstream);
		} catch (Exception e2) {
			// Not DER, retry as Base64 encoded CRL
			try {
				byte[] b64_bytes = Base64.decode(crlBytes);
				bytearrayinputstream = new ByteArrayInputStream(b64_bytes);
			} catch (Exception e) {
				logError("crlIsRevocked create ByteArrayInputStream error:");
				return -1;
			}
			try {
				x509crl = (X509CRL)certificatefactory.generateCRL(bytearrayinputstream);
			} catch(Exception ex) {
				logError("crlIsRevocked factory generateCRL error:");
				return -1;
			}
		}
		// 只接受用户证书的颁发者所签、签名可由证书链中该颁发者证书验证的CRL
		if(!x509crl.getIssuerX500Principal().equals(x509certificate.getIssuerX500Principal()))
			return -2113667049;
		// A failed signature on one matching entry is logged and the search continues; a null
		// chain fails.
		for(int i = 0; certChain != null && i < certChain.size(); i++) {
			X509Certificate caCert = (X509Certificate)certChain.get(i);
			try {
				if(caCert.getSubjectX500Principal().equals(x509crl.getIssuerX500Principal())) {
					x509crl.verify(caCert.getPublicKey(), "BC");
					return verifyCrlTime(x509crl);
				}
			} catch (Exception e) {
				logError("crlVerify signature error:");
			}
		}
		return -2113667049;
	}

	/**
	 * A CRL without nextUpdate throws in the debug log line and is rejected through the catch.
	 */
	private static int verifyCrlTime(X509CRL x509crl) {
        try {
        	Date now = new Date();
        	alderelUtils.logger_debug(null, "Now:" + now.toString());
        	alderelUtils.logger_debug(null, "next:" + x509crl.getNextUpdate().toString());
        	alderelUtils.logger_debug(null, "this:" + x509crl.getThisUpdate().toString());
        	if (x509crl.getNextUpdate().after(now) && x509crl.getThisUpdate().before(now)) {
        		return 0;
        	}
        } catch (Exception e) {
            logError("crlVerify isRevoked error:");
        }
		return -2113667049;
	}

	/**
	 * An exception from the lookup is treated as revoked.
	 */
	private static boolean isCertNotRevoked(X509Certificate x509certificate, X509CRL x509crl) {
		boolean result = false;
        try {
        	result = x509crl.isRevoked(x509certificate);
        } catch (Exception e) {
            logError("crlVerify isRevoked error:");
            result = true;
        }
        if(result)
			return false;
		return true;
	}

	private static void logError(String err) {
   		System.err.println(err);
        System.out.println();
		
	}
    
}
