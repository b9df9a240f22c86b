package com.sap.rnz.model;

/**
 * Base of the models: keeps the source the elements are built from.
 */
public abstract class Model implements IModel
{
	protected Object source;
	
	
	//
	//  Constructors
	//
	public Model(Object source)
	{
		this.source = source;
	}
	
	
	public abstract IElement getRoot();
	
	public Object getSource()
	{
		return source;
	}
	
	public void setSource(Object source)
	{
		this.source = source;
	}
	
	/**
	 * Releases the elements of the model and its source.
	 */
	public void free()
	{
		IElement root = getRoot();
		if (root instanceof Element)
			((Element)root).free();
		source = null;
	}
}
