package com.alderel.test;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alderel.safeengine.javasafeengine;

/** App run from the project's root with a piped script of menu choices. */
public class AppTest {
	@Test
	public void menuScript() {
		String script = "1\n1\n0\n1\n1\n1\n1\n1\n2\n1\n2\n3\n4\n0\n" // option 1: RSA sign PKCS#1, attached, detached, SM2 sign, verify, digest and fixed decryption
				+ "2\nenvelope me\n" + "4\n" + "6\nbase me\n" + "eight\n8\n"; // a word is asked again; the end of input exits
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(script.getBytes()));
		System.setOut(new PrintStream(out, true));
		try {
			App.main(new String[0]);
		} finally {
			// Restored in finally so a failing run still leaves later tests the real streams.
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		// Splitting on an optional \r keeps the lines exact with either line ending.
		List<String> lines = Arrays.asList(out.toString().split("\\r?\\n"));
		for (String expected : new String[] { "verifyRSA:0", "verifySM2:0", "Sheik", "rsaDecoded:envelope me", "sm2Decoded:envelope me",
				"retCode4RSA:0", "retCode4SM2:0", "retCode4Pfx:0", "decoded:base me", "javasafeengine-jdk18-bc160on-0.9.4.build20190821d",
				"SafeEngine Test end!!!" }) {
			assertTrue(expected + " missing", lines.contains(expected));
		}
		assertEquals(3, lines.stream().filter("verifyRSASign:0"::equals).count());
		// option 4's SM2 signed data carries the certificate of the key that signed it
		String signedData = lines.stream().filter(line -> line.startsWith("SM2signdata:")).findFirst().get();
		// Strips the 12 characters of "SM2signdata:" before decoding.
		assertEquals(0, javasafeengine.verifyRSAsignWithPKCS7(javasafeengine.b64tohex(signedData.substring(12)), "12345678".getBytes()));
	}
}
