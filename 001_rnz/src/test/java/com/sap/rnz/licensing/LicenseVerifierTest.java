/*
 * Checks that LicenseVerifier refuses malformed keys with a distinct message for each, by calling
 * verify on a verifier built for the current date and reading the LicensingException text.
 */
package com.sap.rnz.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

public class LicenseVerifierTest
{
	/**
	 * Returns the refusal message, and a key that passes verify fails the test; the final return
	 * only satisfies the compiler, because fail throws.
	 */
	private static String refusal(String key)
	{
		try {
			new LicenseVerifier("RNZ", "USER", key, new Date()).verify(true);
		} catch (LicensingException e) {
			return e.getMessage();
		}
		fail("key " + key + " was accepted");
		return null;
	}

	@Test
	public void keysThatWereNotIssuedAreRefused()
	{
		assertEquals("Invalid license: decryption failed.", refusal("022QUJDREVGR0hJSktMTU5PUA"));
		assertEquals("Invalid license: invalid length.", refusal("020QUJDREVG"));
		assertEquals("Invalid license: length is not an integer.", refusal("xyzQUJD"));
	}
}
