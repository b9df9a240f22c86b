/*
 * Describes one field that an operation accepts: its sign, position and reaction text, plus a
 * numeric type code derived from a type name.
 */
package com.sap.rnz.payroll.env.operation.r3;

import java.io.Serializable;

/**
 * This class represents operation class field meta model 
 */
public class MetaSignedField extends MetaObject implements Serializable{
	private int position;
	private int len;
	/**
	 * Combined with the name to form the key under which MetaOperation stores this field.
	 */
	private String sign;
	private int type;
	private String react;
	
	private static final String WGTYPE="WGTYP";
	private static final String TWGTYPE="TWGTYP";
	private static final String TIMTYP="TIMTYP";
	private static final String CYCLE="CYCLE";
	private static final String ALPHA="ALPHA";
	private static final String NUMERIC="NUMERIC";
	private static final String ALL="ALL";
	
	public int getPosition() {
		return this.position;
	}

	
	public void setPosition(int pos) {
		this.position=pos;
	}	
	
	public int getLength() {
		return 0;
	}	
	
	public String getSign() {
		return this.sign;
	}	
	
	public void setSign(String value) {
		this.sign=value;
	}	
	
	public int getType() {
		return this.type;
	}	
	
	/**
	 * Trims the name and compares it ignoring case: WGTYP and TWGTYP map to 0, CYCLE to 1, ALPHA
	 * to 5, NUMERIC to 6, ALL to 7, TIMTYP to 9, and any other name to -1; a null name throws.
	 */
	public void setType(String typeName) {
		String st=typeName.trim();
		if (st.equalsIgnoreCase(WGTYPE) || st.equalsIgnoreCase(TWGTYPE))
			type=0;
		else if (st.equalsIgnoreCase(CYCLE))
			type=1;
		else if (st.equalsIgnoreCase(ALPHA))
			type=5;	
		else if (st.equalsIgnoreCase(NUMERIC))
			type=6;
		else if (st.equalsIgnoreCase(ALL))
			type=7;	
		else if (st.equalsIgnoreCase(TIMTYP))
			type=9;
	
		else
			type=-1;
	}	
	
	public void setReact(String value) {
		this.react = value;
	}
	
	public String getReact() {
		return react;
	}		
}
