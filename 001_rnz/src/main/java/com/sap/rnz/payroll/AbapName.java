package com.sap.rnz.payroll;

/**	 Name constants, mostly ABAP block names
 *
 */
public interface AbapName {
    public static final String Block="BLOCK";
    public static final String Loop="LOOP";
    public static final String If="IF";
    public static final String Else="ELSE";
    public static final String EndIf="ENDIF";
}
