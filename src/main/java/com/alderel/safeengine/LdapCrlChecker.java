package com.alderel.safeengine;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

final class LdapCrlChecker extends CrlChecker {
	@Override
    public final byte[] fetchCrl(String url)
    {
       return CrlDownloader.download(url);
    }
	@Override
    public final void onFetchFailure()
    {
    	System.err.println("crlIsRevocked getCRL error : local ldap server error!");
    }
	@Override
    public final String[] getCrlUrls(X509Certificate x509certificate)
    {
    	String url = null;
    	Vector<String> vector_ldap_urls = new Vector<String>();
		String[] array_tmp = AuthInfoAccessBuilder.getCrlDistributionUrls(x509certificate);
		for(int i = 0;i < array_tmp.length;i++) {
			url = array_tmp[i].toLowerCase();
			if(url.startsWith("ldap://"))
			{
				vector_ldap_urls.add(url);
			}
		}
		String url_local = null;
		// A missing resource or read failure leaves url_local null, which keeps the lowercased
		// URLs unchanged.
		try {
			Properties props = new Properties();
			InputStream in = this.getClass().getClassLoader().getResourceAsStream("alderel.properties");
			try {
				props.load(in);
			} finally {
				if(in != null)
					in.close();
			}
			url_local =  props.getProperty("URL");
		} catch(Exception e) {
			url_local = null;
		}
		String[] crl_dbs = new String[vector_ldap_urls.size()];
		if(url_local != null)
		{
			for(int i = 0; i < vector_ldap_urls.size(); i++)
			{
				String s_ldap_url = vector_ldap_urls.get(i);
				// Locations containing /didms/ are rebuilt as a query for cn equal to the part
				// after that marker, then encoded like the others.
				if(s_ldap_url.indexOf("/didms/") >= 0)
				{
					String[] s_ldap_didms = s_ldap_url.split("/didms/");
					s_ldap_url = s_ldap_didms[0] + "/ou=didms,ou=alderel crl,o=alderel.com??sub?(cn=" + s_ldap_didms[1] + ")";
					// The location is Base64 encoded with +, / and line breaks removed before it
					// becomes the cn value of a subtree query on the configured server; for
					// example, an encoding ab+c/d= becomes abcd=.
					String s_b64 =  new String(Base64.encode(s_ldap_url.getBytes()));
					if(s_b64.indexOf("+") >= 0)
						s_b64 = s_b64.replace("+", "");
					if(s_b64.indexOf("/") >= 0)
						s_b64 = s_b64.replaceAll("/", "");
					if(s_b64.indexOf("\r") >= 0)
						s_b64 = s_b64.replaceAll("\r", "");
					if(s_b64.indexOf("\n") >= 0)
						s_b64 = s_b64.replaceAll("\n", "");
					crl_dbs[i] = url_local + "??SUB?(cn=" + s_b64 + ")";
				}
				else if(s_ldap_url.indexOf("ldap2.ca-provider.example") >= 0)
				{
					// Locations for this host are queried directly instead of through the
					// configured server.
					crl_dbs[i] = s_ldap_url;
				}
				else
				{
					String s_b64 =  new String(Base64.encode(s_ldap_url.getBytes()));
					if(s_b64.indexOf("+") >= 0)
						s_b64 = s_b64.replace("+", "");
					if(s_b64.indexOf("/") >= 0)
						s_b64 = s_b64.replaceAll("/", "");
					if(s_b64.indexOf("\r") >= 0)
						s_b64 = s_b64.replaceAll("\r", "");
					if(s_b64.indexOf("\n") >= 0)
						s_b64 = s_b64.replaceAll("\n", "");
					crl_dbs[i] = url_local + "??SUB?(cn=" + s_b64 + ")";
				}
			}
		}
		else
		{
			// Without a configured server, the lowercased ldap URLs are returned as they are.
			for(int i = 0; i < vector_ldap_urls.size(); i++)
			{
				String s_ldap_url = vector_ldap_urls.get(i);
				crl_dbs[i] = s_ldap_url;
			}
		}
		return crl_dbs;
    }
}
