package com.sap.rnz.model;

/**
 * Model of elements built on a source (e.g. a log file).
 */
public interface IModel
{
	IElement getRoot();

	Object getSource();
}
