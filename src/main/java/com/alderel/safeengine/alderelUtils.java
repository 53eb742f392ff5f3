/*
 * Provides static helpers shared by the engine: log routing with a console fallback, hex
 * conversion, byte-array slicing and joining, strict date parsing, whole-file reads, and
 * re-encoding of a raw SM2 ciphertext as an ASN.1 sequence. Apart from readBufferFromStream and
 * the plain array helpers, a failing helper prints the error and returns null instead of throwing.
 */
package com.alderel.safeengine;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Hex;

/**
 * 公共工具：日志、十六进制、字节数组、日期、文件读取、SM2密文编码
 */
public class alderelUtils {

	/**
	 * A null logger sends the message to standard output; logger_error sends it to standard error
	 * instead.
	 */
	public static void logger_info(Logger logger, String msg) {
		if (null != logger) {
			logger.info(msg);
		} else {
			System.out.println(msg);
		}
	}

	public static void logger_debug(Logger logger, String msg) {
		if (null != logger) {
			logger.debug(msg);
		} else {
			System.out.println(msg);
		}
	}

	public static void logger_error(Logger logger, String msg) {
		if (null != logger) {
			logger.error(msg);
		} else {
			System.err.println(msg);
		}
	}

	public static String hex2ascii(byte[] data) {
		return Hex.toHexString(data);
	}

	public static byte[] ascii2hex(String hexStr) {
		return Hex.decode(hexStr);
	}

	/**
	 * Offsets past the end of the array make System.arraycopy throw; nothing is clamped.
	 */
	public static byte[] subByte(byte[] data, int offset, int length) {
		byte[] result = new byte[length];
		System.arraycopy(data, offset, result, 0, length);
		return result;
	}

	public static byte[] mergeBytes(byte[] first, byte[] second) {
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static Date genDateFromStringWithFormat(String date, String pattern) {
		Date result = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Strict parsing rejects out-of-range fields such as 30 February instead of rolling
			// them into the next month; any failure yields null.
			format.setLenient(false);
			result = format.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null after printing the error when the file can't be opened or read; the stream is
	 * closed in either case.
	 */
	public static byte[] readBufferFromFilePath(String filePath) {
		byte[] result = null;
		InputStream in = null;
		try {
			in = new FileInputStream(filePath);
			result = readBufferFromStream(in);
		} catch (Exception e) {
			logger_error(null, e.toString());
		} finally {
			try {
				if (null != in) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Reads in 4096-byte chunks until end of stream and leaves closing the stream to the caller.
	 */
	public static byte[] readBufferFromStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read = 0;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/**
	 * C1||C3||C2 (C1为04||x||y) 转为 GM/T 0009 的 ASN.1 结构：
	 * SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING cipherText }
	 */
	public static byte[] toAns1EncodeWithSM2Cipher(byte[] cipher) {
		byte[] result = null;
		try {
			ASN1Encodable[] items = new ASN1Encodable[4];
			// Byte 0, the point prefix, is skipped; x and y are read as unsigned, so a leading
			// byte of 0x80 or more doesn't make the INTEGER negative.
			items[0] = new ASN1Integer(new BigInteger(1, subByte(cipher, 1, 32)));
			items[1] = new ASN1Integer(new BigInteger(1, subByte(cipher, 33, 32)));
			items[2] = new DEROctetString(subByte(cipher, 65, 32));
			// Everything after the 97-byte header is ciphertext, so a 4-byte plaintext's 101-byte
			// input yields a 4-byte OCTET STRING; input shorter than 97 bytes throws and the
			// method returns null.
			items[3] = new DEROctetString(subByte(cipher, 97, cipher.length - 97));
			result = new DERSequence(items).getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
