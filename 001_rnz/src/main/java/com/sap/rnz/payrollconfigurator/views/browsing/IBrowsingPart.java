/*
 * Declares an empty interface with no members, so implementing it requires no methods.
 */
package com.sap.rnz.payrollconfigurator.views.browsing;

public interface IBrowsingPart {}
