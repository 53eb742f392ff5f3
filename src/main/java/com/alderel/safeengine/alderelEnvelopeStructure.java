/*
 * Holds the parts of a built or parsed envelope in mutable public fields, which envelope code
 * fills and callers read directly.
 */
package com.alderel.safeengine;

/**
 * 数字信封的各组成部分
 */
public class alderelEnvelopeStructure {
	// 非0表示信封无效，构造或解析成功后置0
	public int retCode = -1;
	public int asymAlgoID = 0;
	public int symAlgoID = 0;
	public byte[] symkeyCipher = null;
	public byte[] cipherText = null;
	public byte[] cert = null;
	public byte[] symCipherIV = null;
}
