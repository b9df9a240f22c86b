package com.sap.rnz.util;

/**
 * Base64 coding of byte arrays (licence keys, version-control file names),
 * handed on to the JDK's coder.
 */
public class Base64
{
	public static String encodeBytes(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decodes the text, passing over what is not of the Base64 alphabet.
	 */
	public static byte[] decode(String s)
	{
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
