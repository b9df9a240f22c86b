/*
 * Stand-in for SAP JCo 2 (com.sap.mw.jco.IFunctionTemplate), which cannot be had.
 * Only the members the project calls. The templates come from the in-process
 * stand-in R/3 system (stubs.r3.R3System).
 */
package com.sap.mw.jco;

/**
 * The description of a function module; makes fresh function instances.
 */
public interface IFunctionTemplate {

	/** A new, empty function of this template. */
	JCO.Function getFunction();
}
