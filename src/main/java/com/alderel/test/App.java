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
	private static alderelCryptoDevice cryptoDevice = null;
	private static String certTemplate = null;
	static{
		//初始化加密机设备。
		alderelCryptoDeviceFactory.getInstance("DatechCrypto");
		//测试使用本地密钥。
		cryptoDevice=alderelCryptoDeviceFactory.getInstance("LocalCrypto");
	}
	
	/**
	 * Each call wraps System.in in a new BufferedReader; if the input is piped rather than typed,
	 * one reader may buffer lines past the first, and those are lost when the next call builds a
	 * fresh reader.
	 */
	private static String readInput() throws IOException{
    	BufferedReader br;
    	InputStreamReader is= new InputStreamReader(System.in);    
		String strRead;   	    	
    	br=new BufferedReader(is);
    	strRead=br.readLine();           
    	System.out.println();
    	return strRead;
    }
	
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
				// Integer.valueOf throws NumberFormatException on non-numeric input and on end of
				// input (readLine returns null); nothing catches it, so it escapes runMenu and
				// main and ends the program.
				choice = Integer.valueOf(readInput()).intValue();
				if(choice==0) 
					break;
				
				switch (choice) {
					case 1:
						{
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
								
								choice = Integer.valueOf(readInput()).intValue();
								if(choice==1){					
									System.out.print("Please enter the RSA signature mode[PKCS#1(0),PKCS#7 attach(1),PKCS#7 detach(2)]:");
									input=readInput();  
									int mode=Integer.valueOf(input);
									System.out.print("Please enter the RSA signature algo[SHA1withRSA(0),SHA256withRSA(1),,SHA256withRSA(2),SHA256withRSA(3):");
									// The algorithm choice is read only to consume the line; every
									// branch below signs with the fixed argument 65540.
									input=readInput();  //读取算法选择，但未使用
									byte[] retSignData;					
									// The casts to alderelLocalStd throw ClassCastException if the
									// factory returns another device type for "LocalCrypto".
									KeyPair KeyInfo=((alderelLocalStd)cryptoDevice).genRSAKeyPairFromCryptoDevice(0, 2048);
									// App.certTemplate is set in main before runMenu runs, so here
									// it holds the text of makeCert.txt, not null.
									byte[] rsaCert4SignRsa=((alderelLocalStd)cryptoDevice).generateRSACertWithDeviceKeyPair(KeyInfo, null, 65540, App.certTemplate);
									// Modes 1 and 2 give PKCS#7 attached and detached signatures;
									// any other number, including out-of-range values, falls back
									// to the plain PKCS#1 signature.
									if(mode==1){
										retSignData=((alderelLocalStd)cryptoDevice).doRSAPKCS7signWithDeviceKeyPair(KeyInfo,rsaCert4SignRsa,"ACME".getBytes(),65540,true);
									}else if(mode==2){
										retSignData=((alderelLocalStd)cryptoDevice).doRSAPKCS7signWithDeviceKeyPair(KeyInfo,rsaCert4SignRsa,"ACME".getBytes(),65540,false);
									}else{
										retSignData=((alderelLocalStd)cryptoDevice).doRSASignWithDeviceKeyPair(KeyInfo,"ACME".getBytes(),65540);
									}
									// The result of the verification is discarded, and in mode 0
									// the input is a PKCS#1 signature rather than PKCS#7.
									javasafeengine.verifyRSAsignWithPKCS7(retSignData,null);
									alderelUtils.logger_info(null,javasafeengine.hex2b64(retSignData));
								}
								else if(choice==2){
									byte[] retSignData;					
									KeyPair KeyInfo=((alderelLocalStd)cryptoDevice).genSM2KeyPairFromCryptoDevice(0);
									retSignData=((alderelLocalStd)cryptoDevice).doSM2SignWithDeviceKeyPair(KeyInfo,"ACME".getBytes());
									alderelUtils.logger_info(null,javasafeengine.hex2b64(retSignData));
								}
								else if(choice==3){
									
								}
								else if(choice==4){
									// Derives a 128-bit key from the password and logs it in hex;
									// the decryption below uses a separate fixed key, not this
									// derived one.
									String pwd="12345678";
									byte[] retCode=javasafeengine.calc128bitSymkey(pwd);
									alderelUtils.logger_info(null,alderelUtils.hex2ascii(retCode));
									javasafeengine javaEngineInstance;
									javaEngineInstance=javasafeengine.getInstance();
									// The 24-character Base64 text with two '=' pads decodes to 16
									// bytes, one block for a 128-bit block cipher.
									String inbase64="BXjZ/90GSUrRS2VrwJFLVQ==";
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
							// Option 0 sets back, which leaves the submenu loop; this break then
							// leaves the switch and the main menu is shown again.
							break;
						}
					case 2:{
							break;
					}
					case 3:{
							break;
					}
					// Option 4 runs the whole certificate sequence at once. Each later step uses
					// keys, certificates or templates made earlier, so the order matters.
					case 4:{
						KeyPair rsaInfo=((alderelLocalStd)cryptoDevice).genRSAKeyPairFromCryptoDevice(0, 2048);
						Map<String, String> keyMap=((alderelLocalStd)cryptoDevice).exportRSAKeyPair(rsaInfo);
						System.out.println("rsa_pri:"+keyMap.get("prikey"));
						System.out.println("rsa_pub:"+keyMap.get("pubkey"));
						// Rebuilding the pair from the exported map means every later RSA
						// operation also tests the export/import round trip.
						KeyPair rsaInfo1=((alderelLocalStd)cryptoDevice).getRSAKeyPairFromKeyMap(keyMap);
						String csrSubject ="C=CN,CN=172.17.1.179,O=EDIMS";
						byte[] csr4RSA=((alderelLocalStd)cryptoDevice).generateRSACsrWithDeviceKeyPair(rsaInfo,65540,csrSubject);
						alderelUtils.logger_info(null,"csr4RSA="+javasafeengine.hex2b64(csr4RSA));
						// This local certTemplate hides the static field of the same name and is
						// read again from the file; the file path is absolute, so the option works
						// only where that file exists.
						byte[] certTemplate=alderelUtils.readBufferFromFilePath("/Users/example/Documents/acme_project/project_pre/safeengine/makeCert.txt");
						String certTemplateStr=new String(certTemplate);
						// The public key passed here is the one from keyMap, so the certificate is
						// issued for this same RSA key.
						byte[] cert4RSA=((alderelLocalStd)cryptoDevice).generateRSACertWithDeviceKeyPair(rsaInfo1, javasafeengine.b64tohex(keyMap.get("pubkey")), 65540,certTemplateStr);
						byte[] rsaPfx=((alderelLocalStd)cryptoDevice).generatePFX(rsaInfo1, cert4RSA, "12345678");
						alderelUtils.logger_info(null,"rsaPfx:"+javasafeengine.hex2b64(rsaPfx));
						
						byte[] p7bEncode=((alderelLocalStd)cryptoDevice).doRSAPKCS7enveloperWithCert(cert4RSA, csrSubject.getBytes());
						alderelUtils.logger_info(null,"rsaP7:"+javasafeengine.hex2b64(p7bEncode));
						byte[] retSign4RSA=((alderelLocalStd)cryptoDevice).doRSASignWithDeviceKeyPair(rsaInfo1, "12345678".getBytes(), 65540);
						// The signature covers "12345678", but the verification is given the
						// template bytes, so its return code is checked against different data.
						int retCode4RSA=javasafeengine.verifySignWithCertByShcaAlgID(cert4RSA, certTemplateStr.getBytes(), retSign4RSA, 4);
						alderelUtils.logger_info(null,"retCode4RSA:"+retCode4RSA);
						alderelUtils.logger_info(null,"RSApri:"+keyMap.get("prikey"));
						alderelUtils.logger_info(null,"RSACert:"+javasafeengine.hex2b64(cert4RSA));
						alderelUtils.logger_info(null,"sha1:"+shcaOcsp.getPubkeySHA1FromBuffer(javasafeengine.b64tohex(keyMap.get("pubkey"))));
						
						KeyPair sm2Info=((alderelLocalStd)cryptoDevice).genSM2KeyPairFromCryptoDevice(0);
						Map<String, String> keyMap2=((alderelLocalStd)cryptoDevice).exportSM2KeyPair(sm2Info);
						System.out.println("sm2_pri:"+keyMap2.get("prikey"));
						System.out.println("sm2_pub:"+keyMap2.get("pubkey"));
						
						KeyPair sm2Info1=((alderelLocalStd)cryptoDevice).getSM2KeyPairFromKeyMap(keyMap2);
						String csr64="MIHdMIGDAgAwIjENMAsGA1UEBh4EAEMATjERMA8GA1UEAx4IAHQAZQBzAHQwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAAQyfss/sW/C1CZMfOFR/4dGpE+HWP7eybe9TlOqgNThzt5IQj+7oKqCUF6t6q54qz7mu2uuwRY6hFLqTQZa8NDvoAAwCgYIKoEcz1UBg3UDSQAwRgIhAPWi+60U+3N+26gKonRYJwn4yyEdNXxB1mofIb2USy9LAiEA61Xj0NkZ/xVBL9De/cASnY3o0kOkjoHKcr2VElIbQ1M=";
						byte[] csr=javasafeengine.b64tohex(csr64);
						byte[] sm2pub=javasafeengine.getPublicKeyBufferFromCSR(csr);
						// The certificate carries the public key taken from the fixed CSR but is
						// signed with sm2Info1, so cert4SM2 is issued by the local SM2 key for
						// another key.
						byte[] cert4SM2=((alderelLocalStd)cryptoDevice).generateSM2CertWithDeviceKeyPair(sm2Info1, sm2pub, certTemplateStr);
						alderelUtils.logger_info(null,"SM2Cert:"+javasafeengine.hex2b64(cert4SM2));
						// With a null public key the device key certifies itself; ca4SM2 is the
						// self-signed counterpart used for the PFX and the verification below.
						byte[] ca4SM2=((alderelLocalStd)cryptoDevice).generateSM2CertWithDeviceKeyPair(sm2Info1, null, certTemplateStr);
						alderelUtils.logger_info(null,"selfSM2Cert:"+javasafeengine.hex2b64(ca4SM2));
						byte[] sm2Pfx=((alderelLocalStd)cryptoDevice).generatePFX(sm2Info1, ca4SM2, "12345678");
						alderelUtils.logger_info(null,"sm2Pfx:"+javasafeengine.hex2b64(sm2Pfx));
						byte[] retSign4SM2=((alderelLocalStd)cryptoDevice).doSM2SignWithDeviceKeyPair(sm2Info1, csr);
						// The signature is made over the raw CSR bytes and verified with the
						// self-signed certificate, because that certificate holds the signing key.
						int retCode4SM2=javasafeengine.verifySignWithCertByShcaAlgID(ca4SM2, csr, retSign4SM2, 4);
						System.out.println("retCode4SM2:"+retCode4SM2);							
						byte[] retSign4SM2SM2=((alderelLocalStd)cryptoDevice).doSM2SM2signWithDeviceKeyPair(sm2Info1, cert4SM2, "12345678".getBytes());
						alderelUtils.logger_info(null,"SM2signdata:"+javasafeengine.hex2b64(retSign4SM2SM2));
						alderelUtils.logger_info(null,"sm2_sha1:"+shcaOcsp.getPubkeySHA1FromBuffer(javasafeengine.b64tohex(keyMap2.get("pubkey"))));
						
						byte[] selfSM2Csr=((alderelLocalStd)cryptoDevice).generateSM2CsrWithDeviceKeyPair(sm2Info1, "C=CN,CN=acmeTest");
						alderelUtils.logger_info(null, "selfSM2Csr:"+javasafeengine.hex2b64(selfSM2Csr));
						// This CSR uses 65538, while every other RSA call here uses 65540.
						byte[] selfRSACsr=((alderelLocalStd)cryptoDevice).generateRSACsrWithDeviceKeyPair(rsaInfo1, 65538,"C=CN,CN=acmeTest");
						alderelUtils.logger_info(null, "selfRSACsr:"+javasafeengine.hex2b64(selfRSACsr));
						String jsonOfCSR1=javasafeengine.getJSONStringOfP10FromCSR(selfRSACsr);
						alderelUtils.logger_info(null,"jsonOfCSR1:"+jsonOfCSR1);
						String jsonOfCSR2=javasafeengine.getJSONStringOfP10FromCSR(selfSM2Csr);
						alderelUtils.logger_info(null,"jsonOfCSR2:"+jsonOfCSR2);
	
						List<String> selfSM2Chain=new ArrayList<String>();
						selfSM2Chain.add(javasafeengine.hex2b64(ca4SM2));
						// The list named as an SM2 chain also holds the RSA certificate, so the
						// PKCS#7 bundle mixes both algorithms.
						selfSM2Chain.add(javasafeengine.hex2b64(cert4RSA));
						byte[] p7bChain=javasafeengine.generatePKCS7ofCertChain(selfSM2Chain);
						alderelUtils.logger_info(null,"selfSM2Chain:"+javasafeengine.hex2b64(p7bChain));
						
						String astest6=javasafeengine.getJSONofDetailFromCert(cert4SM2);
						alderelUtils.logger_info(null,"test4debug:"+astest6);
						byte[] crlTemplate=alderelUtils.readBufferFromFilePath("/Users/example/Documents/acme_project/project_pre/safeengine/makeCRL.txt");					
						String crlTemplateStr=new String(crlTemplate);							
						// The same OCSP request is held both as Base64 text and as decoded bytes;
						// the text is parsed to JSON and the bytes are answered with the RSA and
						// SM2 responders below.
						String ocspRequest="MFYwVKADAgECME0wSzBJMAkGBSsOAwIaBQAEFKDV+4Avs0Myv/wjbT107ykUf2f7BBRWiN7jGEOCt3KkJutEqWLQh8SsJgIQV6Lck8IPZKq7qXdrH6K92A==";
						byte[] ocspReq1=javasafeengine.b64tohex("MFYwVKADAgECME0wSzBJMAkGBSsOAwIaBQAEFKDV+4Avs0Myv/wjbT107ykUf2f7BBRWiN7jGEOCt3KkJutEqWLQh8SsJgIQV6Lck8IPZKq7qXdrH6K92A==");
						String jsonOfnthirdocsp=shcaOcsp.getJSONStringFromOCSPrequest(javasafeengine.b64tohex(ocspRequest));
						byte[] ocspTemplate=alderelUtils.readBufferFromFilePath("/Users/example/Documents/acme_project/project_pre/safeengine/makeOCSP.txt");
						String ocspTemplateStr=new String(ocspTemplate);
						// Builds OCSP responses that carry only a status code; values 1 and 6 are
						// each logged as a separate example.
						byte[] undefined=shcaOcsp.generateExceptionsOCSPresponse(1);
						alderelUtils.logger_info(null,"ocsp_res1:"+javasafeengine.hex2b64(undefined));
						byte[] without=shcaOcsp.generateExceptionsOCSPresponse(6);
						alderelUtils.logger_info(null,"ocsp_res6:"+javasafeengine.hex2b64(without));
						// The RSA and SM2 responses answer the same request, each signed by its
						// own local key and issuer certificate.
						byte[] rsaOcsp= ((alderelLocalStd)cryptoDevice).generateRSAocspWithDeviceKeyPair(rsaInfo1, cert4RSA, ocspReq1, 65540,ocspTemplateStr);
						alderelUtils.logger_info(null,"RSAocsp:"+javasafeengine.hex2b64(rsaOcsp));
						byte[] sm2Ocsp= ((alderelLocalStd)cryptoDevice).generateSM2ocspWithDeviceKeyPair(sm2Info1, cert4SM2, ocspReq1, ocspTemplateStr);
						alderelUtils.logger_info(null,"SM2ocsp:"+javasafeengine.hex2b64(sm2Ocsp));
						
						byte[] aaa=((alderelLocalStd)cryptoDevice).genRandomBytesByDevice(0, 32);
						alderelUtils.logger_info(null,"rnd:"+javasafeengine.hex2b64(aaa));
						String pfx="MIIGpAIBAzCCBmAGCSqGSIb3DQEHAaCCBlEEggZNMIIGSTCCA7IGCSqGSIb3DQEHAaCCA6MEggOfMIIDmzCCA5cGCyqGSIb3DQEMCgECoIICtjCCArIwHAYKKoZIhvcNAQwBAzAOBAgKX2TJzj+TgwICB9AEggKQ2I9m+yb4F73/HbZpicphL02QL6wrMngfyMgpWXxTBVHV9EevasXewNTBSpi5SCtl/ls0ZCP8eTXstAS4GReLBKGueQnmd98T+cx76VevJwO4E5SovPl0fo/tpI22kdDQ4T/CJMKopXYdc6T8Ffmz8vtocXyL6bM9RwK93/V/HVnidlIR2Fg8es35VJEC2o6HTwwyy7qSc7Co5Q1CPViM3MVzxF/icE9Y1eRzwvf9ZLw4cWSFDtMgld7qKHX9NYMS+chHaxz/B8WuYwdFqHnc5/Z81E910z74JrUFFKe163cPFRYRMckfYcyGLx0vFVNyJ4nshhMwPEkoVQgAQdUquCVmHoM5oSPPpXM4JrSC4SM8gf4WRo2kqkD68U/z46YClQ2nu9wf3uLTA/U6bn04UYhtk7H5Sd/z+2Rmhi7TtqwSGExJyPjE2MuATrJlhLux/GXba0hxMjN7KutkiIJDFCezcPDHvOJ/xulA7M6dMTwZfd7LBF2QCgZfZ3WlekEZbIXQRc2fYuZlrLG8Aj8iVSWqZGG/D7TSTcweGQAmbOqCdIjjO4Wzi0HUPY51wtwkNtSdA0VIOpuoxCtZPh0eaXU6EyiYpW44tdyVlMA+QB3xE1zqe23hGLjIpesi9GnwqFgKTUYxWJ9JNPSLJOlrsbUamP9sHZasIwmOi/34RQsXQcIWUKWlHxbmiCg2ijutnG+JtUbS1r2SYEB46cFS54lIG0dRzZSti5FXVywxFqC7BO1WKW6EO0vqX9f1dbj98nsprkLsCwBXOeG4wga/iOuVEchWwBC2B/OW3xSA1CmU2QDwOu7la5ihhhMb/bJXhAVzkqsO+COgwPc/QiX15F7vaZccPClrpkFHF/NfiSMxgc0wEwYJKoZIhvcNAQkVMQYEBAEAAAAwVwYJKoZIhvcNAQkUMUoeSAA3AGUAOAA1AGQANABjADQALQA5ADUANwA4AC0ANAA1AGEANwAtAGEANQA3ADIALQA4ADIAYQBkAGQAMwA0AGMAYQBmADUAZjBdBgkrBgEEAYI3EQExUB5OAE0AaQBjAHIAbwBzAG8AZgB0ACAAUwB0AHIAbwBuAGcAIABDAHIAeQBwAHQAbwBnAHIAYQBwAGgAaQBjACAAUAByAG8AdgBpAGQAZQByMIICjwYJKoZIhvcNAQcGoIICgDCCAnwCAQAwggJ1BgkqhkiG9w0BBwEwHAYKKoZIhvcNAQwBBjAOBAgV+no51fH5YgICB9CAggJIIYg3oMgynHPs6PeUv6jjHpR7C0LcdN/dLktVYlagi/77rZKoAsYHVVlEGYjY0PmpahmRffGyRqltDs6T30PbUFYkAubQCoojffWIdPaL1ArF/QKsixNunHCFURFIQdTqU7cw34vh75PUy+Ua7SaIIli4l/nkapxBJso2Nx73QMcO2fma8CxX8yAo3lJtkaU2wm8gGVNO/wYJvEhjqPWeSjmVOd2S/lMuINF2OxEewskYTLuS5/JmL3/V2IjKimq2cnckCF+mtSAxpIzJEnq5R7SD223mhnLzh+JvgRm4Hgl6eBLFi51TzAEhPNFOGbq1dEVpK+V01q700rh3xoLwfA3vA6IvWqDpTBgNdt/pbdrn4MrtHrXH085HGPVzELdhiyJDvvqIall4lmMZnMrUxGKxNVqucqYWjykePeEse44x5ohzk+MuhnZGqSuUfI3t0Cg6Q32WI7OCrORsliQgqI9TXvqStkvCLu3ZwmC+vGwL1Q0CNZZ7FmVBggStNYtyCVJqXS38ZsWsL+TJhJ16Kf4s+nYGPW6McEudTDjMYjHSLTcosHT34wvCh2bbKM01J6n9fqYfOSfMbEHU6WvLUh46ewWOm9aCRV66pfAQPXIv4zcAf6saYCyodUeJpsINlACI5KbvQWE+3fE/UjHMQuXaPyln7/8eItCxEnUJyoCPMX2+Y7kk/UoX4oR6SbaRJkVfHrXL2SztKjDyvdNGgPKwKl5WbQlf4gK7+BMEH7SueeHGAifb77K8PkwRtPuaYg4ZEeZd0RIwOzAfMAcGBSsOAwIaBBRNJIZ1u5voIt5VKIrxPQOg6vi4ewQUlEibCeEfKbWncpaaTXLSmruhKx4CAgfQ";
						// The PFX is opened with "acme123", unlike the "12345678" used for the PFX
						// files made above. The map is expected to hold a "cert" entry, used for
						// the verification below.
						Map<String, String> keyMap3=((alderelLocalStd)cryptoDevice).exportRSAKeyPairFromPFX(javasafeengine.b64tohex(pfx), "acme123");
						KeyPair rsaInfo2=((alderelLocalStd)cryptoDevice).getRSAKeyPairFromKeyMap(keyMap3);
						byte[] retSign5RSA=((alderelLocalStd)cryptoDevice).doRSASignWithDeviceKeyPair(rsaInfo2, certTemplateStr.getBytes(), 65540);
						int retCode5=javasafeengine.verifySignWithCertByShcaAlgID(javasafeengine.b64tohex(keyMap3.get("cert")), certTemplateStr.getBytes(), retSign5RSA, 4);
						alderelUtils.logger_info(null,"retCode4Pfx:"+retCode5);
						
						break;
					}
						// Options 5 to 11 only leave the switch. Option 12 and numbers with no
						// case fall through the switch silently, and the main menu is shown again.
						case 5:{
							break;
					}
						case 6:{
							break;
					}
						case 7:{
							break;
					}
						case 8:{
							break;
					}
						case 9:{
							break;
					}
						case 10:{
							break;
					}
						case 11:{
							break;
					}
			}
		}
	}
	
	
    public static void main( String[] args )
    {
    		// The template is loaded once into the static field before the menu runs; option 1
    		// depends on it.
    		byte[] certTemplate=alderelUtils.readBufferFromFilePath("/Users/example/Documents/acme_project/project_pre/safeengine/makeCert.txt");
    		App.certTemplate=new String(certTemplate);
    		
    		// This reads makeCrl.txt, while option 4 reads makeCRL.txt; on a case-sensitive file
    		// system these are different files.
    		byte[] crlTemplate=alderelUtils.readBufferFromFilePath("/Users/example/Documents/acme_project/project_pre/safeengine/makeCrl.txt");					
			String crlTemplateStr=new String(crlTemplate);
        alderelUtils.logger_info(null,"SafeEngine Test start!!!");
        // Only IOException is caught; a number-format error from the menu skips the closing log
        // line.
        try {
			runMenu();
		} catch (IOException e) {
			e.printStackTrace();
		}
        alderelUtils.logger_info(null,"SafeEngine Test end!!!");
    }
}
