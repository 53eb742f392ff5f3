package com.alderel.safeengine;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * 下载CRL：http/https 用 GET，ldap 按 RFC 4516 的 ldap://host:port/dn?attributes?scope?filter 查询
 */
class CrlDownloader {

	private static final int TIMEOUT = 6000;
	private static final String DEFAULT_ATTRIBUTE = "certificateRevocationList;binary";

	public static byte[] download(String url) {
		byte[] result = null;
		try {
			if (url.toLowerCase().startsWith("ldap://")) {
				result = downloadFromLdap(url);
			} else {
				result = downloadFromHttp(url);
			}
		} catch (Exception e) {
			alderelUtils.logger_error(null, "download crl error:" + e.toString());
		}
		return result;
	}

	private static byte[] downloadFromHttp(String url) throws Exception {
		byte[] result = null;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestMethod("GET");
		try {
			// Any status other than 200 gives null without an exception.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				result = alderelUtils.readBufferFromStream(in);
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		return result;
	}

	private static byte[] downloadFromLdap(String url) throws Exception {
		int hostEnd = url.indexOf('/', "ldap://".length());
		String server = (hostEnd < 0) ? url : url.substring(0, hostEnd);
		// The -1 limit keeps empty trailing fields, so "cn=CA??" gives three parts, and decode
		// maps the empty ones to defaults.
		String[] parts = (hostEnd < 0) ? new String[0] : url.substring(hostEnd + 1).split("\\?", -1);
		String dn = decode(parts, 0, "");
		String attribute = decode(parts, 1, DEFAULT_ATTRIBUTE);
		String scope = decode(parts, 2, "base");
		String filter = decode(parts, 3, "(objectClass=*)");

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, server);
		// Listing the attribute as binary makes the JNDI LDAP provider return its value as byte[]
		// instead of a String.
		env.put("java.naming.ldap.attributes.binary", attribute);
		env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(TIMEOUT));
		env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(TIMEOUT));

		SearchControls controls = new SearchControls();
		controls.setReturningAttributes(new String[] { attribute });
		// Only "one" and "sub" (ignoring case) widen the search; the default "base" and any
		// unknown value search the named entry alone.
		if ("one".equalsIgnoreCase(scope)) {
			controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		} else if ("sub".equalsIgnoreCase(scope)) {
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		} else {
			controls.setSearchScope(SearchControls.OBJECT_SCOPE);
		}

		byte[] result = null;
		DirContext context = new InitialDirContext(env);
		try {
			NamingEnumeration<SearchResult> answers = context.search(dn, filter, controls);
			// Stops at the first entry that returned an attribute and takes only the first value
			// of its first attribute.
			while (null == result && answers.hasMore()) {
				NamingEnumeration<? extends Attribute> attributes = answers.next().getAttributes().getAll();
				if (attributes.hasMore()) {
					Object value = attributes.next().get();
					// ISO-8859-1 maps each character 0–255 to exactly one byte, so a string value
					// keeps its original byte count.
					result = (value instanceof byte[]) ? (byte[]) value : value.toString().getBytes("ISO-8859-1");
				}
			}
		} finally {
			context.close();
		}
		return result;
	}

	/**
	 * A missing or empty field yields the default; '+' is escaped first because URLDecoder would
	 * turn it into a space, so cn=a+b keeps its plus sign.
	 */
	private static String decode(String[] parts, int index, String defaultValue) throws Exception {
		if (parts.length <= index || parts[index].length() == 0) {
			return defaultValue;
		}
		return URLDecoder.decode(parts[index].replace("+", "%2B"), "UTF-8");
	}
}
