/*
 * Runs an interactive console menu that exercises a crypto device and the SafeEngine helpers:
 * signing, envelopes, certificate checks, key and certificate management, symmetric encryption,
 * Base64, random bytes, and timing and thread tests. The static initializer sets cryptoDevice when
 * the class loads. main then stores the certificate template in a static field and opens the
 * shared reader, and it must do both before runMenu starts. Each menu entry reads its parameters
 * through readInput or readNumber, calls the device or the engine, and logs results through
 * alderelUtils.logger_info. Choice 0, or the end of input, leaves runMenu, and main logs the end
 * of the run.
 */
package com.alderel.test;

import com.alderel.cryptoDevice.alderelCryptoDevice;
import com.alderel.cryptoDevice.alderelCryptoDeviceFactory;
import com.alderel.cryptoDevice.alderelLocalStd;
import com.alderel.safeengine.javasafeengine;
import com.alderel.safeengine.shcaOcsp;
import com.alderel.safeengine.alderelUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Interactive test program for the SafeEngine library.
 * */
public class App 
{
	private static Logger logger   =null;
	/**
	 * Device used by every entry except 9 and 10, which look up their own through the factory; the
	 * static block sets it once, and the threads of entry 12 all share it.
	 */
	private static alderelCryptoDevice cryptoDevice = null;
	/**
	 * Template text that main loads from makeCert.txt; entries 1 to 3 pass it to certificate
	 * generation, so it must be set before runMenu runs.
	 */
	private static String certTemplate = null;
	/**
	 * Stays null until main assigns it, so readInput cannot be used before main has run to that
	 * point.
	 */
	private static BufferedReader reader = null;
	static{
		//初始化加密机设备。
		alderelCryptoDeviceFactory.getInstance("DatechCrypto");
		//测试使用本地密钥。
		cryptoDevice=alderelCryptoDeviceFactory.getInstance("LocalCrypto");
	}
	
	/**
	 * Reads one line through the reader that main opens on System.in for the whole run, so piped
	 * input loses no lines.
	 */
	private static String readInput() throws IOException{
		String strRead;   	    	
    	// readLine returns null once the input ends; readNumber checks for that case.
    	strRead=reader.readLine();           
    	// Prints an empty line after each answer so the next prompt or log output starts on a
    	// fresh line.
    	System.out.println();
    	return strRead;
    }
	
	/**
	 * Reads a number, asking again while the line is not one; the end of input reads as 0, which
	 * goes back from a submenu and then exits.
	 */
	private static int readNumber() throws IOException{
		String strRead=readInput();
		while(strRead!=null){
			try {
				// Integer.valueOf rejects empty lines and surrounding spaces; for example "12"
				// returns 12, while " 3" or "abc" prints the prompt again and reads a new line.
				return Integer.valueOf(strRead).intValue();
			} catch (NumberFormatException e) {
				System.out.print("Please enter a number:");
				strRead=readInput();
			}
		}
		// Reached only when readInput returned null, that is, at the end of input.
		return 0;
	}
	
	/**
	 * Draws the main menu in a loop and runs the chosen entry. Entry 1 has its own loop until 0 is
	 * read, and every other entry runs once and returns to the main menu. An IOException from
	 * reading input propagates to main.
	 */
	private static void runMenu() throws IOException{
	
		int choice;
		String input;
		while (true) {
				System.out.print("==============================================================================\n");
				System.out.print("=                                                                            =\n");
				System.out.print("=                      UniTrust JAVA SafeEngine Tools Program                =\n");
				System.out.print("=                   Copyright 1999-2019 ACME. All rights reserved.           =\n");
				System.out.print("=                                                                            =\n");
				System.out.print("==============================================================================\n");
				System.out.print("\n");
				System.out.print("Please choose functions.\n");
				System.out.print("1. Sign and VerifySign.\t\t\t");
				System.out.print("2. Envelope and decode Envelope.\n");
				System.out.print("3. Verify Certificate.\t\t\t");
				System.out.print("4. Manage Certificate.\n");
				System.out.print("5. Encryption and Decryption.\t\t");
				System.out.print("6. Base64 Encode Decode.\n");
				System.out.print("7. Generates a random number.\t\t");
				System.out.print("8. Show Version.\n");
				System.out.print("9. Manage PrivateKey Device.\t\t");
				System.out.print("10.Show all supported device info.\n");
				System.out.print("11.Performance Test.\t\t\t");
				System.out.print("12.MultiThread Test.\n");
				System.out.print("0. Exit.\n");
				System.out.print("\n");
				System.out.print("Please enter your choice:");
				choice = readNumber();
				// 0 leaves the while loop before the switch, so the switch never sees it.
				if(choice==0) 
					break;
				
				switch (choice) {
					case 1:
						{
							// back stays false until the submenu reads 0, so the sign tests can be
							// repeated without redrawing the main menu.
							boolean back=false;
							while(!back){
								System.out.print("\n");
								System.out.print("-------------------------------------------------------------\n");   
								System.out.print("->1.Sign and VerifySign\n");   
								System.out.print("-------------------------------------------------------------\n");
								System.out.print("1|Test Sign Data for RSA.\n");   
								System.out.print("2|Test Sign Data for SM2.\n");   
								System.out.print("3|Test Verify SignData.\n");   
								System.out.print("4|Test Digest Data.\n");   
								System.out.print("\n");  
								System.out.print("Please enter the number[Return(0)]:"); 
								
								// Reuses choice; after the submenu ends it holds 0, and the outer
								// loop reads a new value anyway.
								choice = readNumber();
								if(choice==1){					
									System.out.print("Please enter the RSA signature mode[PKCS#1(0),PKCS#7 attach(1),PKCS#7 detach(2)]:");
									// Only 1 and 2 select PKCS#7. Any other number, such as 0 or
									// 5, takes the plain PKCS#1 branch below.
									int mode=readNumber();
									System.out.print("Please enter the RSA signature algo[SHA1withRSA(0),SHA256withRSA(1),,SHA256withRSA(2),SHA256withRSA(3):");
									input=readInput();  //读取算法选择，但未使用
									byte[] retSignData;					
									// Each run makes a new 2048-bit key pair at index 0 and a
									// certificate from App.certTemplate, so the signature always
									// matches a certificate made in the same step.
									KeyPair KeyInfo=cryptoDevice.genRSAKeyPairFromCryptoDevice(0, 2048);
									byte[] rsaCert4SignRsa=cryptoDevice.generateRSACertWithDeviceKeyPair(KeyInfo, null, 65540, App.certTemplate);
									if(mode==1){
										// The boolean follows the prompt: true for mode 1
										// (attach), false for mode 2 (detach).
										retSignData=cryptoDevice.doRSAPKCS7signWithDeviceKeyPair(KeyInfo,rsaCert4SignRsa,"ACME".getBytes(),65540,true);
									}else if(mode==2){
										retSignData=cryptoDevice.doRSAPKCS7signWithDeviceKeyPair(KeyInfo,rsaCert4SignRsa,"ACME".getBytes(),65540,false);
									}else{
										retSignData=cryptoDevice.doRSASignWithDeviceKeyPair(KeyInfo,"ACME".getBytes(),65540);
									}
									// PKCS#7 output is checked from the signed data and the
									// message alone, while the raw PKCS#1 signature is checked
									// against the certificate made above; the returned code is
									// logged unchanged.
									int code=(mode==1||mode==2)?javasafeengine.verifyRSAsignWithPKCS7(retSignData,"ACME".getBytes()):javasafeengine.verifySignWithCertByShcaAlgID(rsaCert4SignRsa,"ACME".getBytes(),retSignData,4);
									alderelUtils.logger_info(null,"verifyRSASign:"+code);
									alderelUtils.logger_info(null,javasafeengine.hex2b64(retSignData));
								}
								else if(choice==2){
									byte[] retSignData;					
									KeyPair KeyInfo=cryptoDevice.genSM2KeyPairFromCryptoDevice(0);
									// The SM2 signature is only logged here; choice 3 is the one
									// that verifies it.
									retSignData=cryptoDevice.doSM2SignWithDeviceKeyPair(KeyInfo,"ACME".getBytes());
									alderelUtils.logger_info(null,javasafeengine.hex2b64(retSignData));
								}
								else if(choice==3){
									KeyPair rsaKey=cryptoDevice.genRSAKeyPairFromCryptoDevice(0, 2048);
									byte[] rsaCert=cryptoDevice.generateRSACertWithDeviceKeyPair(rsaKey, null, 65540, App.certTemplate);
									byte[] rsaSign=cryptoDevice.doRSASignWithDeviceKeyPair(rsaKey, "ACME".getBytes(), 65540);
									// The RSA and SM2 checks pass the same last argument and the
									// same message, and each uses a certificate built from the key
									// that signed.
									alderelUtils.logger_info(null,"verifyRSA:"+javasafeengine.verifySignWithCertByShcaAlgID(rsaCert, "ACME".getBytes(), rsaSign, 4));
									KeyPair sm2Key=cryptoDevice.genSM2KeyPairFromCryptoDevice(0);
									byte[] sm2Cert=cryptoDevice.generateSM2CertWithDeviceKeyPair(sm2Key, null, App.certTemplate);
									byte[] sm2Sign=cryptoDevice.doSM2SignWithDeviceKeyPair(sm2Key, "ACME".getBytes());
									alderelUtils.logger_info(null,"verifySM2:"+javasafeengine.verifySignWithCertByShcaAlgID(sm2Cert, "ACME".getBytes(), sm2Sign, 4));
								}
								else if(choice==4){
									String pwd="12345678";
									// Derives a 128-bit key from a fixed password and logs it in
									// hex; the decryption below uses a separate fixed 16-byte key,
									// not this one.
									byte[] symKey=javasafeengine.calc128bitSymkey(pwd);
									alderelUtils.logger_info(null,alderelUtils.hex2ascii(symKey));
									javasafeengine javaEngineInstance;
									javaEngineInstance=javasafeengine.getInstance();
									String inbase64="BXjZ/90GSUrRS2VrwJFLVQ==";
									// Decrypts a fixed Base64 ciphertext through the engine
									// instance rather than the device, and logs the bytes as a
									// string.
									byte[] tr=javaEngineInstance.doSymDecrypt(1025, javasafeengine.b64tohex(inbase64), "1234567890asdfgh".getBytes(), 1);
									alderelUtils.logger_info(null,new String(tr));
								}
								else if (choice == 0){
									back=true;
								}							
								else{
									System.out.print("Wrong Choice.\n");
								}
							}
							break;
						}
					case 2:{
							System.out.print("Please enter the data:");
							// The typed line is sealed twice: first as an RSA envelope made by the
							// engine for a fresh certificate, then as an SM2 envelope made by the
							// device.
							input=readInput();
							KeyPair rsaKey=cryptoDevice.genRSAKeyPairFromCryptoDevice(0, 2048);
							byte[] rsaCert=cryptoDevice.generateRSACertWithDeviceKeyPair(rsaKey, null, 65540, App.certTemplate);
							byte[] rsaEnvelope=javasafeengine.getInstance().encodeRSAEnveloperByALDERELStandard(input.getBytes(), rsaCert);
							alderelUtils.logger_info(null,"rsaEnvelope:"+javasafeengine.hex2b64(rsaEnvelope));
							// Opening the envelope with the same key pair that backs rsaCert
							// completes the round trip, so the decoded text can be compared with
							// the input.
							alderelUtils.logger_info(null,"rsaDecoded:"+new String(cryptoDevice.decodeRSAEnveloperByALDERELStandard(rsaKey, rsaEnvelope, 6)));
							KeyPair sm2Key=cryptoDevice.genSM2KeyPairFromCryptoDevice(0);
							byte[] sm2Cert=cryptoDevice.generateSM2CertWithDeviceKeyPair(sm2Key, null, App.certTemplate);
							byte[] sm2Envelope=cryptoDevice.encodeSM2EnvelopeByDevice(input.getBytes(), sm2Cert, 1025);
							alderelUtils.logger_info(null,"sm2Envelope:"+javasafeengine.hex2b64(sm2Envelope));
							// The SM2 envelope is opened with sm2Key, the key behind sm2Cert, so
							// the decoded text should match the typed line.
							alderelUtils.logger_info(null,"sm2Decoded:"+new String(cryptoDevice.decodeSM2EnvelopeWithDeviceKeyPair(sm2Key, sm2Envelope)));
							break;
					}
					case 3:{
							System.out.print("Please enter the verify method[no revocation check(0),CRL(1),OCSP(8)]:");
							// The number is passed straight to verification; the prompt offers 0,
							// 1 and 8, but any value read is used.
							int method=readNumber();
							KeyPair rsaKey=cryptoDevice.genRSAKeyPairFromCryptoDevice(0, 2048);
							byte[] rsaCert=cryptoDevice.generateRSACertWithDeviceKeyPair(rsaKey, null, 65540, App.certTemplate);
							List<String> certChain=new ArrayList<String>();
							// The chain holds only the freshly made certificate itself, so
							// verification runs against a one-certificate PKCS#7 bundle.
							certChain.add(javasafeengine.hex2b64(rsaCert));
							byte[] p7bChain=javasafeengine.generatePKCS7ofCertChain(certChain);
							int retCode=javasafeengine.getInstance().verifyCertificateWithCertChain(p7bChain, rsaCert, method);
							alderelUtils.logger_info(null,"verifyCertificate:"+retCode);
							break;
					}
					case 4:{
						KeyPair rsaInfo=cryptoDevice.genRSAKeyPairFromCryptoDevice(0, 2048);
						// The export and import calls exist only on alderelLocalStd, so this entry
						// relies on cryptoDevice being that class; any other device class makes
						// the cast throw ClassCastException.
						Map<String, String> keyMap=((alderelLocalStd)cryptoDevice).exportRSAKeyPair(rsaInfo);
						System.out.println("rsa_pri:"+keyMap.get("prikey"));
						System.out.println("rsa_pub:"+keyMap.get("pubkey"));
						// The key pair is rebuilt from its exported strings, and rsaInfo1 is used
						// from here on, while the CSR just below still uses the original rsaInfo.
						KeyPair rsaInfo1=((alderelLocalStd)cryptoDevice).getRSAKeyPairFromKeyMap(keyMap);
						String csrSubject ="C=CN,CN=172.17.1.179,O=EDIMS";
						byte[] csr4RSA=cryptoDevice.generateRSACsrWithDeviceKeyPair(rsaInfo,65540,csrSubject);
						alderelUtils.logger_info(null,"csr4RSA="+javasafeengine.hex2b64(csr4RSA));
						// This local certTemplate hides the static field of the same name and is
						// read again from the file in the project's root.
						byte[] certTemplate=alderelUtils.readBufferFromFilePath("makeCert.txt");
						String certTemplateStr=new String(certTemplate);
						// Unlike entries 1 to 3, the certificate receives the decoded exported
						// public key and the template read just above.
						byte[] cert4RSA=cryptoDevice.generateRSACertWithDeviceKeyPair(rsaInfo1, javasafeengine.b64tohex(keyMap.get("pubkey")), 65540,certTemplateStr);
						byte[] rsaPfx=((alderelLocalStd)cryptoDevice).generatePFX(rsaInfo1, cert4RSA, "12345678");
						alderelUtils.logger_info(null,"rsaPfx:"+javasafeengine.hex2b64(rsaPfx));
						
						byte[] p7bEncode=((alderelLocalStd)cryptoDevice).doRSAPKCS7enveloperWithCert(cert4RSA, csrSubject.getBytes());
						alderelUtils.logger_info(null,"rsaP7:"+javasafeengine.hex2b64(p7bEncode));
						// Signing with the rebuilt key and verifying against cert4RSA shows
						// whether export and import kept the key pair matched.
						byte[] retSign4RSA=cryptoDevice.doRSASignWithDeviceKeyPair(rsaInfo1, "12345678".getBytes(), 65540);
						int retCode4RSA=javasafeengine.verifySignWithCertByShcaAlgID(cert4RSA, "12345678".getBytes(), retSign4RSA, 4);
						alderelUtils.logger_info(null,"retCode4RSA:"+retCode4RSA);
						alderelUtils.logger_info(null,"RSApri:"+keyMap.get("prikey"));
						alderelUtils.logger_info(null,"RSACert:"+javasafeengine.hex2b64(cert4RSA));
						// SHA-1 of the exported public key, computed by the OCSP helper; the SM2
						// key gets the same treatment below.
						alderelUtils.logger_info(null,"sha1:"+shcaOcsp.getPubkeySHA1FromBuffer(javasafeengine.b64tohex(keyMap.get("pubkey"))));
						
						KeyPair sm2Info=cryptoDevice.genSM2KeyPairFromCryptoDevice(0);
						Map<String, String> keyMap2=((alderelLocalStd)cryptoDevice).exportSM2KeyPair(sm2Info);
						System.out.println("sm2_pri:"+keyMap2.get("prikey"));
						System.out.println("sm2_pub:"+keyMap2.get("pubkey"));
						
						// Same export-and-rebuild round trip as for RSA; sm2Info1 is the key used
						// for the rest of this entry.
						KeyPair sm2Info1=((alderelLocalStd)cryptoDevice).getSM2KeyPairFromKeyMap(keyMap2);
						String csr64="MIHdMIGDAgAwIjENMAsGA1UEBh4EAEMATjERMA8GA1UEAx4IAHQAZQBzAHQwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAAQyfss/sW/C1CZMfOFR/4dGpE+HWP7eybe9TlOqgNThzt5IQj+7oKqCUF6t6q54qz7mu2uuwRY6hFLqTQZa8NDvoAAwCgYIKoEcz1UBg3UDSQAwRgIhAPWi+60U+3N+26gKonRYJwn4yyEdNXxB1mofIb2USy9LAiEA61Xj0NkZ/xVBL9De/cASnY3o0kOkjoHKcr2VElIbQ1M=";
						byte[] csr=javasafeengine.b64tohex(csr64);
						// The public key taken from a fixed Base64 CSR is the one cert4SM2 is
						// issued for, rather than the key of sm2Info1.
						byte[] sm2pub=javasafeengine.getPublicKeyBufferFromCSR(csr);
						byte[] cert4SM2=cryptoDevice.generateSM2CertWithDeviceKeyPair(sm2Info1, sm2pub, certTemplateStr);
						alderelUtils.logger_info(null,"SM2Cert:"+javasafeengine.hex2b64(cert4SM2));
						// With a null public key the device key certifies itself; ca4SM2 is the
						// self-signed counterpart used for the PFX, the verification, the signed
						// data and the OCSP response below.
						byte[] ca4SM2=cryptoDevice.generateSM2CertWithDeviceKeyPair(sm2Info1, null, certTemplateStr);
						alderelUtils.logger_info(null,"selfSM2Cert:"+javasafeengine.hex2b64(ca4SM2));
						byte[] sm2Pfx=((alderelLocalStd)cryptoDevice).generatePFX(sm2Info1, ca4SM2, "12345678");
						alderelUtils.logger_info(null,"sm2Pfx:"+javasafeengine.hex2b64(sm2Pfx));
						byte[] retSign4SM2=cryptoDevice.doSM2SignWithDeviceKeyPair(sm2Info1, csr);
						// The CSR bytes serve as the signed message. Verification uses ca4SM2
						// because that certificate carries the key of sm2Info1, which made the
						// signature.
						int retCode4SM2=javasafeengine.verifySignWithCertByShcaAlgID(ca4SM2, csr, retSign4SM2, 4);
						System.out.println("retCode4SM2:"+retCode4SM2);							
						// Builds SM2 signed data over a fixed message, with ca4SM2 as the signer
						// certificate.
						byte[] retSign4SM2SM2=((alderelLocalStd)cryptoDevice).doSM2SM2signWithDeviceKeyPair(sm2Info1, ca4SM2, "12345678".getBytes());
						alderelUtils.logger_info(null,"SM2signdata:"+javasafeengine.hex2b64(retSign4SM2SM2));
						alderelUtils.logger_info(null,"sm2_sha1:"+shcaOcsp.getPubkeySHA1FromBuffer(javasafeengine.b64tohex(keyMap2.get("pubkey"))));
						
						byte[] selfSM2Csr=cryptoDevice.generateSM2CsrWithDeviceKeyPair(sm2Info1, "C=CN,CN=acmeTest");
						alderelUtils.logger_info(null, "selfSM2Csr:"+javasafeengine.hex2b64(selfSM2Csr));
						// This call passes 65538, where the other RSA calls in this entry pass
						// 65540.
						byte[] selfRSACsr=cryptoDevice.generateRSACsrWithDeviceKeyPair(rsaInfo1, 65538,"C=CN,CN=acmeTest");
						alderelUtils.logger_info(null, "selfRSACsr:"+javasafeengine.hex2b64(selfRSACsr));
						// Each CSR made above is parsed back to a JSON description, one per
						// algorithm.
						String jsonOfCSR1=javasafeengine.getJSONStringOfP10FromCSR(selfRSACsr);
						alderelUtils.logger_info(null,"jsonOfCSR1:"+jsonOfCSR1);
						String jsonOfCSR2=javasafeengine.getJSONStringOfP10FromCSR(selfSM2Csr);
						alderelUtils.logger_info(null,"jsonOfCSR2:"+jsonOfCSR2);
	
						List<String> selfSM2Chain=new ArrayList<String>();
						selfSM2Chain.add(javasafeengine.hex2b64(ca4SM2));
						selfSM2Chain.add(javasafeengine.hex2b64(cert4RSA));
						// Bundles the self-signed SM2 certificate and the RSA certificate into one
						// PKCS#7 list, in that order; the bundle is only logged, not verified.
						byte[] p7bChain=javasafeengine.generatePKCS7ofCertChain(selfSM2Chain);
						alderelUtils.logger_info(null,"selfSM2Chain:"+javasafeengine.hex2b64(p7bChain));
						
						String certDetail=javasafeengine.getJSONofDetailFromCert(cert4SM2);
						alderelUtils.logger_info(null,"test4debug:"+certDetail);
						byte[] crlTemplate=alderelUtils.readBufferFromFilePath("makeCRL.txt");					
						String crlTemplateStr=new String(crlTemplate);							
						// The OCSP request, decoded from Base64, is parsed to JSON and answered with
						// the RSA and SM2 responders below.
						String ocspRequest="MFYwVKADAgECME0wSzBJMAkGBSsOAwIaBQAEFKDV+4Avs0Myv/wjbT107ykUf2f7BBRWiN7jGEOCt3KkJutEqWLQh8SsJgIQV6Lck8IPZKq7qXdrH6K92A==";
						byte[] ocspReq1=javasafeengine.b64tohex(ocspRequest);
						// The JSON form of the request is computed but only the raw request bytes
						// are used below.
						String jsonOfOcspReq=shcaOcsp.getJSONStringFromOCSPrequest(ocspReq1);
						byte[] ocspTemplate=alderelUtils.readBufferFromFilePath("makeOCSP.txt");
						String ocspTemplateStr=new String(ocspTemplate);
						// Takes only a status number and no key, certificate or request, unlike
						// the two signed responses below.
						byte[] ocspRes1=shcaOcsp.generateExceptionsOCSPresponse(1);
						alderelUtils.logger_info(null,"ocsp_res1:"+javasafeengine.hex2b64(ocspRes1));
						byte[] ocspRes6=shcaOcsp.generateExceptionsOCSPresponse(6);
						alderelUtils.logger_info(null,"ocsp_res6:"+javasafeengine.hex2b64(ocspRes6));
						// The RSA and SM2 responders answer the same request ocspReq1 with the
						// template from makeOCSP.txt; RSA signs with cert4RSA, SM2 with ca4SM2.
						byte[] rsaOcsp= cryptoDevice.generateRSAocspWithDeviceKeyPair(rsaInfo1, cert4RSA, ocspReq1, 65540,ocspTemplateStr);
						alderelUtils.logger_info(null,"RSAocsp:"+javasafeengine.hex2b64(rsaOcsp));
						byte[] sm2Ocsp= cryptoDevice.generateSM2ocspWithDeviceKeyPair(sm2Info1, ca4SM2, ocspReq1, ocspTemplateStr);
						alderelUtils.logger_info(null,"SM2ocsp:"+javasafeengine.hex2b64(sm2Ocsp));
						
						// Draws 32 random bytes from the device at index 0.
						byte[] randomBytes=cryptoDevice.genRandomBytesByDevice(0, 32);
						alderelUtils.logger_info(null,"rnd:"+javasafeengine.hex2b64(randomBytes));
						String pfx="MIIF8QIBAzCCBbcGCSqGSIb3DQEHAaCCBagEggWkMIIFoDCCAp8GCSqGSIb3DQEHBqCCApAwggKMAgEAMIIChQYJKoZIhvcNAQcBMBwGCiqGSIb3DQEMAQMwDgQIBmGAvowZhcECAgfQgIICWGK5HttPfyFsUXwZLc7uW7rMmKiLLuz0ZGToTgupAZpVUetzdlL4WpRBrz5ihZg/7wmwFBLuuOsafwRNe2K7aBZBArh7Qtl0/FXdmWBYttmDZgZEHSyjJLicaRIl9an2edxhL5p+ijS7xdiwK6XRxlPVkfM/plYxwc3XYEqWKhaG2Dxapi6KxgyFAKK8xKTrgXnjBDEAjbXgZWcnsnyITtxoFusC02hHFRiCHVxP8BMwdNxYm1Lua9OTVnTyWYDZKLqFS6Xta7zpQffzD+it6dUH3TDRlK4fQIL6y+qgHEJvfgihNraFw1xNmkO8Sez35vHxNkJlKg6cNLKJOEX7X7BU/b/MDEvZt7LRu2FqveolQQT6z3DNhYOncXsvshcZ0SNahPvtLde0JnVEas2Tcf1dZdXmBQa5Gler6h+Y3qdDPcLQVim6cakdJi17maZ5ppD68BrUIio5KBol35kq9daKz3IYJjqu96TykSyyjBLil82N3FuxzI2L3Q1xwe0jL7p3qFGY8hr7dv0wjC3zfsXxstotaAIdjkdJVdyPYl3XsAJ4a4myAfvkpUYcBEWENB4Jbelwwz4O+DyALhiZakJaOCbq3G3ZAWbu5ctDjDDPREPo+92FNs46KaPOW3HkwJcRH0EtvCWdhTCs6OHWr6qvnW+n5+YpzLEZz6L68cIeKWVHa49xqxrVm7EakHkxmC6B1nuA9/fxPqNadztURwzD8GF508zuBiTNGW/GJxyrBu0NUYOf+hCojvLWEmW8pyBGqOf6h+OY/VFaTIH1nZxXsIg5AbcQlTCCAvkGCSqGSIb3DQEHAaCCAuoEggLmMIIC4jCCAt4GCyqGSIb3DQEMCgECoIICpjCCAqIwHAYKKoZIhvcNAQwBAzAOBAh3RQDqduIr/gICB9AEggKARs6Gl/HkZ3AC6X0OTwy+r1wxI37fjPkJW5vbLW2H360Anx40VkHdE/Ovdv/wg7xnAVxuvMIYOMkzD5JKzKMMh4uoslMfxMjcM7LHsH/bO83IJvFN8fEfb4OdqOiiB26g0iia9o7TcLYkeqiyhaH1Eu2P9ap+0uKAjLEeC0l2WOJoX+V6yMiUPlPHYAp3rwcyZ8SJom8IEvslEmG7Gsx5Jq+esbruPPwUGQSKhYfltDLyx+sHEG1tk+ydlTshoojQFwSXOX16Zu4l5Uaj5tU6K8SkqgetToPJFn9FiamDh9aSE9EB3wx/21IbeCmWN3LCUBd2mX93v1NII4yfk4CtFRPGpkbjwhvX90IJTVAl6koLj5J6UFSwNz/ip8g/EKQrGSEiLAI9UibAWlwHv36qS8STefWfPVWgRqTQ2btUH8JD+Mhz2Pto5YBGAQHhihBjR+Q+ZKHiNeFHMYVzprA2ERQWnT614pgpVV6gJtJSiKts1qwEOeQqUcA4L3hijb5RW3yvbgKy1YHTJivEbeZ/jRB1rhJBcJfm4QR8bFs8WjaqYelQzBMOWZS+7uYYac//LvQBctmiDxZsHwh65Q+HU3hLRqfjVEJ+jrpu85cNno6ToddQGNZx1oggeHSQ//bFtyWtKfpbE6PJEVy9XVKuQsnBJTzyFMuFpsdv+Vr6ZnlgVjQAa9R7PDwhe1uHjYWstKk8Xonelch4B1UivcNTSz5Boxk53ORjzfdCoGM/lGPY2n+jqjsevt1clUSdxCDUwluSaQ65YWBdZmA2yogKunNsTr7e9H4QfUlwmGroweDWvg1C7crLYBFnltjuxfS0nCupLGjRE8L5TErUGFc7YTElMCMGCSqGSIb3DQEJFTEWBBRfvD0xAcCbHHZV1yeI7TAiWHWzOzAxMCEwCQYFKw4DAhoFAAQUYI7gzKWYK8fKMsVL4S+nyqg7ZLYECC+r2dCrplY+AgIH0A==";
						// A fixed PKCS#12 bundle, given in Base64, is opened with its password
						// into a map that also has a cert entry.
						Map<String, String> keyMap3=((alderelLocalStd)cryptoDevice).exportRSAKeyPairFromPFX(javasafeengine.b64tohex(pfx), "acme123");
						KeyPair rsaInfo2=((alderelLocalStd)cryptoDevice).getRSAKeyPairFromKeyMap(keyMap3);
						byte[] retSign5RSA=cryptoDevice.doRSASignWithDeviceKeyPair(rsaInfo2, certTemplateStr.getBytes(), 65540);
						// The rebuilt key signs the template text, and the signature is checked
						// against the certificate from the same bundle, so the result shows
						// whether the key and certificate in the PFX belong together.
						int retCode5=javasafeengine.verifySignWithCertByShcaAlgID(javasafeengine.b64tohex(keyMap3.get("cert")), certTemplateStr.getBytes(), retSign5RSA, 4);
						alderelUtils.logger_info(null,"retCode4Pfx:"+retCode5);
						
						break;
					}
						// Numbers with no case fall through the switch silently, and the main menu
						// is shown again.
						case 5:{
							System.out.print("Please enter the text:");
							String text=readInput();
							System.out.print("Please enter the password:");
							// The password line becomes a 128-bit key, and the same key is used
							// for both encryption and decryption below.
							byte[] symKey=javasafeengine.calc128bitSymkey(readInput());
							byte[] cipherData=cryptoDevice.doSymEncryptByDevice(text.getBytes(), 1025, symKey);
							alderelUtils.logger_info(null,"cipher:"+javasafeengine.hex2b64(cipherData));
							// Decrypting with the same algorithm number and key gives back the
							// original text, which is logged for comparison.
							alderelUtils.logger_info(null,"plain:"+new String(cryptoDevice.doSymDecryptByDevice(cipherData, 1025, symKey)));
							break;
					}
						case 6:{
							System.out.print("Please enter the text:");
							input=readInput();
							// hex2b64 encodes the raw bytes of the text; for "abc" it encodes the
							// three bytes 0x61 0x62 0x63, and b64tohex turns the result back into
							// bytes.
							String base64=javasafeengine.hex2b64(input.getBytes());
							alderelUtils.logger_info(null,"base64:"+base64);
							alderelUtils.logger_info(null,"decoded:"+new String(javasafeengine.b64tohex(base64)));
							break;
					}
						case 7:{
							System.out.print("Please enter the length:");
							int length=readNumber();
							// The length read is passed straight to the device; the end of input
							// gives 0.
							alderelUtils.logger_info(null,"random:"+javasafeengine.hex2b64(cryptoDevice.genRandomBytesByDevice(0, length)));
							break;
					}
						case 8:{
							javasafeengine.showVersion();
							break;
					}
						case 9:{
							System.out.print("Please enter the device[DatechCrypto(0),LocalCrypto(1)]:");
							int deviceNo=readNumber();
							System.out.print("Please enter the key index:");
							int keyIndex=readNumber();
							// 0 selects K_DA_PROVIDER_NAME, and any other number, such as 1, 2 or
							// -1, selects the local provider.
							alderelCryptoDevice device=alderelCryptoDeviceFactory.getInstance(deviceNo==0?alderelCryptoDeviceFactory.K_DA_PROVIDER_NAME:alderelCryptoDeviceFactory.K_LOCAL_PROVIDER_NAME);
							KeyPair rsaKey=device.genRSAKeyPairFromCryptoDevice(keyIndex, 2048);
							// Both key pairs come from the same key index, which is also the
							// source of the two derived SM2 indices logged below.
							KeyPair sm2Key=device.genSM2KeyPairFromCryptoDevice(keyIndex);
							alderelUtils.logger_info(null,"rsaPublicKey:"+javasafeengine.hex2b64(rsaKey.getPublic().getEncoded()));
							alderelUtils.logger_info(null,"sm2PublicKey:"+javasafeengine.hex2b64(sm2Key.getPublic().getEncoded()));
							alderelUtils.logger_info(null,"sm2SignIndex:"+device.calcDeviceSM2signIndexFromGmSM2Index(keyIndex));
							alderelUtils.logger_info(null,"sm2EncryptIndex:"+device.calcDeviceSM2encryptIndexFromGmSM2Index(keyIndex));
							break;
					}
						case 10:{
							String[] deviceNames={alderelCryptoDeviceFactory.K_DA_PROVIDER_NAME, alderelCryptoDeviceFactory.K_LOCAL_PROVIDER_NAME};
							for(String deviceName : deviceNames){
								// Logs the class the factory returns for each provider name,
								// showing which implementation stands behind that name.
								alderelUtils.logger_info(null,deviceName+":"+alderelCryptoDeviceFactory.getInstance(deviceName).getClass().getName());
							}
							break;
					}
						case 11:{
							System.out.print("Please enter the count:");
							int count=readNumber();
							KeyPair rsaKey=cryptoDevice.genRSAKeyPairFromCryptoDevice(0, 2048);
							// Timing starts after key generation, so only the signing loop is
							// measured; the SM2 run does the same.
							long start=System.currentTimeMillis();
							for(int i=0;i<count;i++){
								cryptoDevice.doRSASignWithDeviceKeyPair(rsaKey, "ACME".getBytes(), 65540);
							}
							long rsaMillis=System.currentTimeMillis()-start;
							KeyPair sm2Key=cryptoDevice.genSM2KeyPairFromCryptoDevice(0);
							start=System.currentTimeMillis();
							for(int i=0;i<count;i++){
								cryptoDevice.doSM2SignWithDeviceKeyPair(sm2Key, "ACME".getBytes());
							}
							long sm2Millis=System.currentTimeMillis()-start;
							// count*1000L is computed in long, so large counts do not overflow
							// int, and Math.max keeps the divisor at least 1. For example, 500
							// signatures in 250 ms give 500*1000/250 = 2000 per second, and a run
							// under 1 ms divides by 1.
							alderelUtils.logger_info(null,"RSA sign count:"+count+", ms:"+rsaMillis+", per second:"+count*1000L/Math.max(rsaMillis, 1));
							alderelUtils.logger_info(null,"SM2 sign count:"+count+", ms:"+sm2Millis+", per second:"+count*1000L/Math.max(sm2Millis, 1));
							break;
					}
						case 12:{
							System.out.print("Please enter the number of threads:");
							int threadNum=readNumber();
							// One result slot per thread. Each thread writes only its own index,
							// and join before the read makes that write visible to this thread.
							final int[] retCodes=new int[threadNum];
							Thread[] threads=new Thread[threadNum];
							for(int i=0;i<threadNum;i++){
								final int index=i;
								threads[i]=new Thread(new Runnable(){
									public void run(){
										// Preset to -1, so a thread that throws before
										// verification finishes, for example in key generation, is
										// reported with -1 and not counted as passed.
										retCodes[index]=-1;
										// All threads share cryptoDevice and key index 0, which is
										// what this entry exercises under concurrency.
										KeyPair sm2Key=cryptoDevice.genSM2KeyPairFromCryptoDevice(0);
										byte[] sign=cryptoDevice.doSM2SignWithDeviceKeyPair(sm2Key, "ACME".getBytes());
										retCodes[index]=javasafeengine.verifySignWithSM2PublicKey(sm2Key.getPublic(), "ACME".getBytes(), sign);
									}
								});
								// Each thread starts as soon as it is created, so early threads
								// run while later ones are still being made.
								threads[i].start();
							}
							int passed=0;
							for(int i=0;i<threadNum;i++){
								try {
									// Threads are joined in creation order, and passed counts only
									// codes equal to 0.
									threads[i].join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								alderelUtils.logger_info(null,"thread"+i+":"+retCodes[i]);
								if(retCodes[i]==0){
									passed++;
								}
							}
							alderelUtils.logger_info(null,"passed:"+passed+"/"+threadNum);
							break;
					}
			}
		}
	}
	
	
    /**
     * Prepares the shared state that runMenu depends on, then runs the menu between start and end
     * log lines.
     */
    public static void main( String[] args )
    {
    		// The file name is relative, so it resolves against the working directory;
    		// App.certTemplate must be set before runMenu so that entries 1 to 3 can build
    		// certificates.
    		byte[] certTemplate=alderelUtils.readBufferFromFilePath("makeCert.txt");
    		App.certTemplate=new String(certTemplate);
    		
    		byte[] crlTemplate=alderelUtils.readBufferFromFilePath("makeCRL.txt");					
			String crlTemplateStr=new String(crlTemplate);
        // Opens the single reader that every prompt in runMenu reads through.
        reader=new BufferedReader(new InputStreamReader(System.in));
        alderelUtils.logger_info(null,"SafeEngine Test start!!!");
        // Only IOException is caught; readNumber asks again for anything that is not a number.
        try {
			runMenu();
		} catch (IOException e) {
			e.printStackTrace();
		}
        alderelUtils.logger_info(null,"SafeEngine Test end!!!");
    }
}
