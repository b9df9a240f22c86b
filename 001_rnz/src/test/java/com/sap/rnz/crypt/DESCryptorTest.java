/*
 * Encrypts a short text with a DESCryptor and checks that the Base64 result decrypts back. It then
 * cuts that result into 10-character lines joined by CRLF and checks that it still decrypts to the
 * same text.
 */
package com.sap.rnz.crypt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The licence code's cipher text travels as Base64 text.
 */
public class DESCryptorTest
{
	@Test
	public void cipherTextSurvivesBase64EvenWhenPastedOverSeveralLines() throws Exception
	{
		DESCryptor cryptor = new DESCryptor("not the licence password");
		cryptor.initialize();

		String text = cryptor.encrypt("payroll tools round trip");
		assertEquals("payroll tools round trip", cryptor.decrypt(text));

		StringBuilder pasted = new StringBuilder();
		for (int i = 0; i < text.length(); i += 10)
			pasted.append(text, i, Math.min(i + 10, text.length())).append("\r\n");
		assertEquals("payroll tools round trip", cryptor.decrypt(pasted.toString()));
	}
}
