package com.alderel.safeengine;

import java.security.cert.X509Certificate;

final class HttpCrlChecker extends CrlChecker {
	@Override
    public final byte[] fetchCrl(String url)
    {
    	return CrlDownloader.download(url);
    }
	@Override
    public final String[] getCrlUrls(X509Certificate x509certificate)
    {
    	String[] crl_urls = new String[1];
		String[] array_tmp = AuthInfoAccessBuilder.getCrlDistributionUrls(x509certificate);
		for(int i = 0;i < array_tmp.length;i++) {
			if(!array_tmp[i].startsWith("ldap://"))
			{
				crl_urls[0] = array_tmp[i];
				break;
			}
		}
		return crl_urls;
    }
	@Override
    public final void onFetchFailure()
    {
    	System.err.println("crlIsRevocked getCRL error.");
    }
}
