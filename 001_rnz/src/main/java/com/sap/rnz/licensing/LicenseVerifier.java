/*
 * Checks a license key against an expected product and user and, optionally, a reference date.
 * verify reverses the generator's layout: it reads the three-digit length prefix, checks it
 * against the remaining text, decrypts that with DESCryptor, splits the result into product, user
 * and expiration date, and compares each. Every failure is raised as a LicensingException; on
 * success it returns a License built from the decrypted fields.
 */
package com.sap.rnz.licensing;

import com.sap.rnz.crypt.DESCryptor;

import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.Date;

public class LicenseVerifier 
{
	//	Class variables
	//
	private String productId;
	private String userId;
	private String licenseKey;
	private Date currDate;
	
	//
	//	Constructor(s)
	//
	public LicenseVerifier(String pid, String uid, String key, Date cd)
	{
		productId = pid;
		userId = uid;
		licenseKey = key;
		currDate = cd;
	}

	
	//	Methods
	//
	public License verify(boolean checkExpiration)
	throws LicensingException
	{
		// The first three characters must be the decimal length of the encrypted part, e.g. 048
		// followed by exactly 48 characters.
		String sLength = licenseKey.substring(0,3);
		int length = 0;
		try {
			length = Integer.parseInt(sLength);
		} catch (NumberFormatException e) {
			throw new LicensingException("Invalid license: length is not an integer.");
		}
		
		String key = licenseKey.substring(3);
		if (key.length() != length)
			throw new LicensingException("Invalid license: invalid length.");
		
		String newKey = null;
	  DESCryptor cryptor = new DESCryptor();

	  try	{
				cryptor.initialize();
				newKey = cryptor.decrypt(key);
			} 
			catch (GeneralSecurityException e) {
				throw new LicensingException("Invalid license: decryption failed.");
			}

	  // Exactly three comma-separated fields are required, so a decrypted id containing a comma
	  // fails here.
	  String [] tokens = newKey.split(",");
		if (tokens.length != 3)
			throw new LicensingException("Invalid license: incorrect number of tokens.");

		String productIdFromTokens = tokens[0];
		String userIdFromTokens = tokens[1];
		String expDateFromTokens = tokens[2];
		Date licExpDate = null;
		
		// A null expected product or user skips that comparison; product ids must match exactly
		// while user ids ignore case.
		if (productId != null && productIdFromTokens.compareTo(this.productId) != 0)
			throw new LicensingException("Invalid license: product id doesn't match.");
		
		if (userId != null && userIdFromTokens.compareToIgnoreCase(this.userId) != 0)
			throw new LicensingException("Invalid license: user name doesn't match.");
		
		try {
			// The parsed date is midnight at the start of the expiration day, so with expiration
			// checking on, any currDate later that day already counts as expired.
			licExpDate = License.expDateFormat.parse(expDateFromTokens);
			
			// don't need to check against today's date if the checkExpiration flag is false
			if (checkExpiration && currDate.after(licExpDate))
				throw new LicensingException("Invalid license: license has expired on " + tokens[2] + ".");
		} 
		catch (ParseException e) {
			throw new LicensingException("Invalid license: incorrect date format.");
		}
		
		// The result keeps the original length-prefixed key and leaves the current date null.
		return new License(productIdFromTokens, userIdFromTokens, this.licenseKey, licExpDate, null);
	}
}
