/*
 * Holds one license record (product id, user id, encoded license key, expiration date and a
 * reference current date) with plain accessors and no validation of its own; the generator, the
 * verifier and the remote read functions all build these.
 */
package com.sap.rnz.licensing;

import java.text.SimpleDateFormat;
import java.util.Date;

public class License
{
	//
	//	Class variables
	//
  private String productId;
	private String userId;
	private String licenseKey;
	private Date expDate;
	private Date currentDate;

	/**
	 * A single shared MM/dd/yyyy instance that the generator uses to write the expiration date
	 * into the plain license text and the verifier uses to parse it back, so changing the pattern
	 * breaks keys already issued.
	 */
	public static SimpleDateFormat expDateFormat = new SimpleDateFormat("MM/dd/yyyy");

	//
	//	Constructor(s)
	//
	public License(String pid, String uid, String key, Date exp, Date curr)
	{
		productId = pid;
		userId = uid;
		licenseKey = key;
		expDate = exp;
		currentDate = curr;
	}

	//
	//	Methods
	//
	public Date getExpDate() { return expDate; }
	public String getLicenseKey() { return licenseKey; }
	public String getProductId() { return productId; }
	public String getUserId() { return userId; }
	public Date getCurrentDate() { return currentDate; }

	public void setCurrentDate(Date currentDate) { this.currentDate = currentDate; }
	public void setExpDate(Date expDate) { this.expDate = expDate; }
	public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
	public void setProductId(String productId) { this.productId = productId; }
	public void setUserId(String userId) { this.userId = userId; }
}
