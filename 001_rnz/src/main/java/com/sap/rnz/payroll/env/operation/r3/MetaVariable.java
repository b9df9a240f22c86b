/*
 * Package-private holder for a variable's position and length within an operation, set and read
 * through plain accessors.
 */
package com.sap.rnz.payroll.env.operation.r3;

class MetaVariable extends MetaObject {
	private int position;
	private int len;
	
	public int getPosition() {
		return this.position;
	}

	public void setPosition(int pos) {
		this.position=pos;
	}	
	
	public int getLength() {
		return len;
	}	
	
	public void setLength(int length) {
		this.len=length;
	}
}
