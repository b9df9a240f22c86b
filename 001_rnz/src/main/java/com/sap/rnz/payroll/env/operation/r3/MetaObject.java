package com.sap.rnz.payroll.env.operation.r3;

import java.io.Serializable;

/**
 * Base of the R3 operation meta model: a named object with a description
 */
public class MetaObject implements Serializable {
	private String name;
	private String description;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name=name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description=description;
	}
}
