/*
 * Runs SM4 block by block in ECB mode and provides PKCS#5 style padding that can sit after or
 * before the data. Callers pad first, then encrypt with sms4, and reverse the order to decrypt;
 * all lengths must be whole 16-byte blocks.
 */
package com.alderel.safeengine;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 分组密码（ECB）及 PKCS#5 填充
 * padType 0: 填充在数据之后；padType 1: 填充在数据之前
 */
public class SM4 {

	private static final int BLOCK_SIZE = 16;

	/**
	 * @param flag 1加密，0解密
	 * @return 0成功，非0失败
	 */
	public int sms4(byte[] in, int length, byte[] key, byte[] out, int flag) {
		// Returns 1 for null buffers or a length that is not a positive multiple of 16 fitting
		// both arrays, and 2 for a key that is not exactly 16 bytes.
		if (null == in || null == out || length <= 0 || length % BLOCK_SIZE != 0
				|| length > in.length || length > out.length) {
			return 1;
		}
		if (null == key || key.length != BLOCK_SIZE) {
			return 2;
		}
		SM4Engine engine = new SM4Engine();
		engine.init(1 == flag, new KeyParameter(key));
		// Each 16-byte block is processed independently at the same offset in input and output.
		for (int offset = 0; offset < length; offset += BLOCK_SIZE) {
			engine.processBlock(in, offset, out, offset);
		}
		return 0;
	}

	public byte[] File_P5pad(byte[] data, int length, int padType) {
		// Always adds 1 to 16 bytes: length 5 gets 11 bytes of value 11, while length 16 gets a
		// whole extra block of value 16.
		int padLen = BLOCK_SIZE - length % BLOCK_SIZE;
		byte[] result = new byte[length + padLen];
		int dataOffset = (1 == padType) ? padLen : 0;
		int padOffset = (1 == padType) ? 0 : length;
		System.arraycopy(data, 0, result, dataOffset, length);
		for (int i = 0; i < padLen; i++) {
			result[padOffset + i] = (byte) padLen;
		}
		return result;
	}

	public byte[] File_P5unpad(byte[] data, int length, int padType) {
		if (length <= 0 || length % BLOCK_SIZE != 0) {
			return null;
		}
		// The pad length is read from the first byte for padType 1 and from the last byte
		// otherwise, and every pad byte must equal it; for example, 32 bytes ending in four 0x04
		// bytes yield 28 bytes, and any mismatch yields null.
		int padLen = (1 == padType) ? (data[0] & 0xff) : (data[length - 1] & 0xff);
		if (padLen < 1 || padLen > BLOCK_SIZE) {
			return null;
		}
		int padOffset = (1 == padType) ? 0 : length - padLen;
		for (int i = 0; i < padLen; i++) {
			if ((data[padOffset + i] & 0xff) != padLen) {
				return null;
			}
		}
		int dataOffset = (1 == padType) ? padLen : 0;
		return alderelUtils.subByte(data, dataOffset, length - padLen);
	}
}
