/*
 * Declares an empty class with no fields or methods.
 */
package com.sap.rnz.payroll.player.ui;

public class VariablesView {

}
