package com.sap.rnz.payrollconfigurator.model;

import org.eclipse.jdt.core.IField;

/**
 * LDML model :Lightweight reference to a Java Field Element part of an LDML component
 */
public interface ILightWeightJavaFieldElement extends ILightWeightJavaElement {
    public IField getJavaField();
    /**
     * @return
     * Returns the constant.
     */
    public Object getConstant();
}
