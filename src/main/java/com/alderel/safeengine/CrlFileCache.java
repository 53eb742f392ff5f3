/*
 * Serves CRLs from a per-user cache directory and stores verified ones there, each file named by
 * alderelUtils.hex2ascii of the SHA1 digest of the lowercased location, plus .crl. getCrlUrls maps
 * distribution points to those names, fetchCrl reads the file, and saveCrl, called by
 * CrlChecker.verify, writes it.
 */
package com.alderel.safeengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

class CrlFileCache extends CrlChecker {
    private static Logger logger2 = null;
    /**
     * USERPROFILE, else HOME, plus alderel_crl_cache; null when neither variable is set.
     */
    private static String getCacheDir()
    {
    	String userPath = null;
    	File file = null;
    	userPath = System.getenv("USERPROFILE");
    	if(userPath == null)
    		userPath = System.getenv("HOME");
    	if(userPath != null) {
    		file = new File(userPath);
    		file = new File(file,"alderel_crl_cache");
    		userPath = file.getAbsolutePath();
    	}
		return userPath;
    }
	public static void saveCrl(String url,byte b[])
	{
		// Any failure is printed and ignored; an existing file of that name is overwritten.
		try {
			if(url == null || url.equals(""))
				return;
			byte b_sha1[]=null;
			b_sha1 = javasafeengine.digestMessage(url.toLowerCase().getBytes(), "SHA1");
			String fileName = alderelUtils.hex2ascii(b_sha1) + ".crl";
			if(fileName == null)
				return;
			String path = getCacheDir();
			File file = new File(path);
			file.mkdirs();
			file = new File(path, fileName);
			String filepath=file.getAbsolutePath();
			FileOutputStream out = new FileOutputStream(filepath);
			try {
				out.write(b);
			} finally {
				out.close();
			}
			
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
    public final void onFetchFailure()
    {
    }
	@Override
    public final byte[] fetchCrl(String crl_local_fname)
    {
    	File crl_local_path = new File(getCacheDir(),crl_local_fname);
    	String crl_local_sPath = crl_local_path.getAbsolutePath();
    	alderelUtils.logger_debug(null, "crl_local_sPath:" + crl_local_sPath);
		// A missing or unreadable file yields null, which verify counts as a failed fetch.
		try {
			FileInputStream fInputStream = new FileInputStream(crl_local_sPath);
			byte[]  b_crl_local = new byte[fInputStream.available()];
			fInputStream.read(b_crl_local);
			fInputStream.close();
			return b_crl_local;
		} catch (Exception e) {
			return null;
		}
    }
	@Override
    public final String[] getCrlUrls(X509Certificate x509certificate)
    {
    	String[] crl_urls = null;
		// If hashing throws mid-loop, the partly filled array is returned and its null entries are
		// skipped by verify; if listing throws, null is returned.
		try {
			String crl_url = null;
			String[] array_tmp = AuthInfoAccessBuilder.getCrlDistributionUrls(x509certificate);
			crl_urls = new String[array_tmp.length];
			for(int i = 0;i < array_tmp.length;i++) {
				crl_url = array_tmp[i].toLowerCase();
				byte[] b_sha1 = javasafeengine.digestMessage(crl_url.getBytes(), "SHA1");
				crl_urls[i] = alderelUtils.hex2ascii(b_sha1) + ".crl";
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return crl_urls;
    }
}
