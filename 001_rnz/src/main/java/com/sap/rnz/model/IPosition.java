package com.sap.rnz.model;

/**
 * Position within a model: the element it points at.
 */
public interface IPosition
{
	IElement getElement();
}
