package com.alderel.safeengine;

/**
 * SM3 摘要，由 BouncyCastle 的实现完成
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {
}
