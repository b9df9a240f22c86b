/*
 * Declares an interface with no methods in the payroll code package.
 */
package com.sap.rnz.payroll.code;

/**
 * Having no methods, it places no obligations on implementing classes.
 */
public interface RuleName {
}
