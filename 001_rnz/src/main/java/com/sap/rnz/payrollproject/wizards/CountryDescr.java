/*
 * Holds two package-visible strings, a code and a name, with no behaviour.
 */
package com.sap.rnz.payrollproject.wizards;

class CountryDescr {
	String code;	
	String name;
}
