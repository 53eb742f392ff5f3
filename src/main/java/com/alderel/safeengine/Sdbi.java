/*
 * Encrypts and decrypts with AES in ECB mode with PKCS#5 padding through the "BC" provider; the
 * key length picks the AES variant, and failures are thrown rather than turned into null.
 */
package com.alderel.safeengine;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称算法6：128位密钥，AES/ECB/PKCS5Padding
 */
public class Sdbi {

	public byte[] SDBIEncryptData(byte[] data, byte[] key) throws Exception {
		return doCipher(Cipher.ENCRYPT_MODE, data, key);
	}

	public byte[] SDBIDecryptData(byte[] data, byte[] key) throws Exception {
		return doCipher(Cipher.DECRYPT_MODE, data, key);
	}

	private byte[] doCipher(int mode, byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}
