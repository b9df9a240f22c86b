/*
 * Builds an encrypted license from a product id, user id and a future expiration date. generate
 * validates the inputs, joins them as comma-separated text, encrypts that with a freshly
 * initialized DESCryptor and prefixes the ciphertext with its length as three digits, the layout
 * LicenseVerifier reads back.
 */
package com.sap.rnz.licensing;

import com.sap.rnz.crypt.DESCryptor;

import java.security.GeneralSecurityException;
import java.util.Date;

public class LicenseGenerator 
{
	//
	//	Class variables
	//
	private String productId;
	private String userId;
	private Date expDate;
	
	private DESCryptor cryptor;
	
	//
	//	Constructor(s)
	//
	public LicenseGenerator(String pid, String uid, Date ed)
	{
		productId = pid;
		userId = uid;
		expDate = ed;
	}
	
	// 
	//	Methods
	//
	public License generate()
	throws LicensingException
	{
		String lic = null;
		String encLic = null;
		// validate
		if (productId == null || productId.length() == 0)
			throw new LicensingException("Invalid product ID");
		if (userId == null || userId.length() == 0)
			throw new LicensingException("Invalid user ID");
		if (expDate == null || expDate.before(new Date()))
			throw new LicensingException("Invalid expiration date");

		// generate
		lic = productId + "," + userId + "," + License.expDateFormat.format(expDate);
		
		cryptor = new DESCryptor();
		try {
			cryptor.initialize();
		} catch (GeneralSecurityException ex) {
			throw new LicensingException("Error initializing cryptor", ex);
		}

		try {
			String key = cryptor.encrypt(lic);
			String sLength = this.padLength(key.length());
			if (sLength == null)
				throw new LicensingException("Invalid key length");
			encLic = sLength + key;
		} catch (GeneralSecurityException ex) {
			throw new LicensingException("Error encrypting license", ex);
		}

		return new License(productId, userId, encLic, expDate, new Date());
	}

	
	/**
	 * Zero-pads to three digits, e.g. 48 gives 048 and 7 gives 007; a length of 1000 or more
	 * yields null.
	 */
	private String padLength(int len)
	{
		String str = null;

		String sLength = "" + len;
		int length = sLength.length();
		
		if (length == 1)
		{
			str = "00" + len;
		}
		else if (length == 2)
		{
			str = "0" + len;
		}
		else if (length == 3)
		{
			str = "" + len;
		}
		
		return str;
	}

}
