/*
 * Declares the operations a crypto device provider must offer: key-pair generation, random bytes,
 * symmetric and asymmetric encryption, digital envelopes, signing over byte arrays or streams, and
 * building CSRs, certificates, CRLs and OCSP responses. Most operations come in an RSA and an SM2
 * form, and most take as their first argument a KeyPair, the type the two key generators return.
 */
package com.alderel.cryptoDevice;

import java.io.InputStream;
import java.security.KeyPair;

public abstract interface alderelCryptoDevice
{
/**
 * Takes an index in GmSM2 numbering and returns the device's index for the signing key; the next
 * method takes the same input and returns the index for the encryption key, so one GmSM2 index
 * addresses both keys.
 */
public abstract int calcDeviceSM2signIndexFromGmSM2Index(int index);
public abstract int calcDeviceSM2encryptIndexFromGmSM2Index(int index);
/**
 * Only the RSA generator takes a key length; SM2 keys come from a fixed curve, so the SM2
 * generator takes just the key index.
 */
public abstract KeyPair genRSAKeyPairFromCryptoDevice(int keyIndex, int keyLen);
public abstract KeyPair genSM2KeyPairFromCryptoDevice(int keyIndex);
public abstract byte[] genRandomBytesByDevice(int reserved, int genSize);
public abstract byte[] doSymEncryptByDevice(byte[] data, int algorithm, byte[] key);
public abstract byte[] doSymDecryptByDevice(byte[] data, int algorithm, byte[] key);
public abstract byte[] doRSADecryptWithDeviceKeyPair(KeyPair kp, byte[] data);
public abstract byte[] doSM2DecryptWithDeviceKeyPair(KeyPair kp, byte[] data);
/**
 * Encoding takes the recipient's certificate bytes while decoding takes a KeyPair, so an envelope
 * is opened with the private key that matches that certificate.
 */
public abstract byte[] encodeSM2EnvelopeByDevice(byte[] idata, byte[] certData, int iCryptAlgo);
public abstract byte[] decodeSM2EnvelopeWithDeviceKeyPair(KeyPair kp, byte[] idata);
public abstract byte[] doRSASignWithDeviceKeyPair(KeyPair kp, byte[] idata, int hashAlgorithm);
public abstract byte[] doSM2SignWithDeviceKeyPair(KeyPair kp, byte[] idata);
public abstract byte[] doRSAPKCS7signWithDeviceKeyPair(KeyPair kp, byte[] certData, byte[] idata, int hashAlgorithm, boolean embedInData);
public abstract byte[] doRSASignWithDeviceKeyPairByStream(KeyPair kp, InputStream is, int iHashAlgID);
public abstract byte[] doSM2SignWithDeviceKeyPairByStream(KeyPair kp, InputStream is);
/**
 * The RSA CSR, certificate and CRL builders take a signAlgID, while their SM2 counterparts take
 * none.
 */
public abstract byte[] generateRSACsrWithDeviceKeyPair(KeyPair kp, int signAlgID, String subject);
public abstract byte[] generateSM2CsrWithDeviceKeyPair(KeyPair kp, String subject);
public abstract byte[] generateRSACertWithDeviceKeyPair(KeyPair kp, byte[] publicKeyBuffer, int signAlgID,
                String certProfile);
public abstract byte[] generateSM2CertWithDeviceKeyPair(KeyPair kp, byte[] publicKeyBuffer, String certProfile);

/**
 * The three CRL forms differ only in their extra last argument: none, a path to a previous CRL, or
 * a folder of earlier CRLs.
 */
public abstract byte[] generateRSACrlWithDeviceKeyPair(KeyPair kp, byte[] revokedCerts, int signAlgID, String crlTemplate);
public abstract byte[] generateRSACrlWithDeviceKeyPairByPreviousCrlPath(KeyPair kp, byte[] revokedCerts, int signAlgID, String crlTemplate,
                String previousCrlPath);
public abstract byte[] generateRSACrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair kp, byte[] revokedCerts, int signAlgID,
                String crlTemplate, String historyCrlFolder);

/**
 * SM2 CRL methods take no signAlgID, unlike the RSA ones: they sign with SM3withSM2.
 */
public abstract byte[] generateSM2CrlWithDeviceKeyPair(KeyPair kp, byte[] revokedCerts, String crlTemplate);
public abstract byte[] generateSM2CrlWithDeviceKeyPairByPreviousCrlPath(KeyPair kp, byte[] revokedCerts,
                String crlTemplate, String previousCrlPath);
public abstract byte[] generateSM2CrlWithDeviceKeyPairByHistoryCrlFolder(KeyPair kp, byte[] revokedCerts,
                String crlTemplate, String historyCrlFolder);

public abstract byte[] generateRSAocspWithDeviceKeyPair(KeyPair kp, byte[] issuerCert, byte[] reqData, int hashAlgorithm, String optionStr);
public abstract byte[] generateSM2ocspWithDeviceKeyPair(KeyPair kp, byte[] issuerCert, byte[] reqData, String optionStr);
public abstract byte[] decodeRSAEnveloperByALDERELStandard(KeyPair kp, byte[] rawData, int symAlgID);
}
