/*
 * Holds the given license list by reference and returns its contents as an Object array; a null
 * list makes getLicenses throw.
 */
package com.sap.rnz.licenser.models;

import com.sap.rnz.licensing.License;

import java.util.List;

public class LicenseList {
	private List<License> licenses; 
	
	//Constructor for the LicenseList.
	public LicenseList(List<License> lic){
		licenses = lic;
	}
	
	public Object[] getLicenses() {
		return licenses.toArray();
	}
	
}
