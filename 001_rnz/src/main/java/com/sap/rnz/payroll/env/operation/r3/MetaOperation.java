/*
 * Holds the metadata of one operation: a default type chosen from its name, a mask that lays out
 * the columns of its text form, and signed fields grouped by country code. Fields are stored by
 * addSignedField and found by getSignedField, which falls back from a given country to the "*" and
 * "99" groups. reconstructOperation rebuilds the fixed-width operation text by walking runs of
 * equal mask characters and filling each run from the name or from the given arguments.
 */
package com.sap.rnz.payroll.env.operation.r3;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class represents operation class R3 metamodel
 */
public class MetaOperation extends MetaObject implements Serializable {
	public static final char MASK_OP_NAME='O';
	public static final char MASK_OP_SIGN='S';
	public static final char MASK_OP_FIELD='F';
	public static final char MASK_OP_VAR='V';
	public static final char MASK_OP_ADD='A';
	public static final char MASK_OP_REACT='R';
	/**
	 * Layout of the operation text, one character per column; each run of equal characters is one
	 * segment filled by doOp.
	 */
	private String mask;
	/**
	 * Value returned by getDefaultType; stays 'O' unless setName matches one of the names it
	 * checks.
	 */
	private char defaultType='O';
	/**
	 * Maps a country code such as "*" or "99" to a map from the trimmed sign plus trimmed field
	 * name to its MetaSignedField.
	 */
	private HashMap m_countries=new HashMap();
	
	
	public void setName(String name) {
		super.setName(name);
		// Names are compared ignoring case, so "pcy" also sets the default type to 'P'.
		if (getName().equalsIgnoreCase("VAKEY"))
			defaultType='D';
		else if (getName().equalsIgnoreCase("VARGB"))
			defaultType='D';		
		else if (getName().equalsIgnoreCase("VWTCL"))
			defaultType='D';		
		else if (getName().equalsIgnoreCase("PCY"))
			defaultType='P';
		else if (getName().equalsIgnoreCase("GCY"))
			defaultType='Z';		
	}
	
	public String getMask() {
		return mask;
	}

	/**
	 * The name is read here, so it must be set before the mask; for RE510, PCY, GCY and MEANV the
	 * given mask is replaced by a fixed layout.
	 */
	public void setMask(String mask) {
		
		if (getName().equalsIgnoreCase("RE510"))
			mask="OOOOOFRSVV";
		else if (getName().equalsIgnoreCase("PCY") || getName().equalsIgnoreCase("GCY"))
			mask="OOOSVVVVA";
		else if (getName().equalsIgnoreCase("MEANV"))
			mask="OOOOOSVVVV";					
		this.mask = mask;
	}
	
	/**
	 * Returns the same map this object searches, so changes made by the caller alter later
	 * lookups.
	 */
	public Map getCountriesMap() {
		return m_countries;
	}
	
	/**
	 * Searches the "*" and "99" groups first, then every country map in HashMap iteration order,
	 * which is unspecified, and returns the first match or null.
	 */
	public MetaSignedField getSignedField(String field) {
		MetaSignedField sf=getSignedField(field,"*");
		if (sf!=null) return sf;
		if (sf!=null) 
			return sf;
		// search the fields of all countries
		field=field.trim();
		for (Iterator i=m_countries.values().iterator(); i.hasNext(); ) {
			HashMap fmap=(HashMap)i.next();
			sf=(MetaSignedField)fmap.get(field);
			if (sf!=null) return sf;
		}
		return null;
	}
	
	/**
	 * Looks in the given country, then "*", then "99"; a null country skips the first step. The
	 * field must be the same sign-plus-name key that addSignedField stores, since the lookup only
	 * trims it.
	 */
	public MetaSignedField getSignedField(String field, String country) {
		MetaSignedField sf=null;
		// check country specific fields
		if (country!=null) {
			HashMap fmap=(HashMap)m_countries.get(country);
			if (fmap!=null)
				sf=(MetaSignedField)fmap.get(field.trim());
			if (sf!=null) 
				return sf;
		}
		
		// check for wild cards
		HashMap fmap=(HashMap)m_countries.get("*");
		if (fmap!=null) {
			sf=(MetaSignedField)fmap.get(field.trim());
			if (fmap!=null)
				sf=(MetaSignedField)fmap.get(field.trim());
			if (sf!=null) 
				return sf;
		}		
	
		// check for universal fields (country 99)
		fmap=(HashMap)m_countries.get("99");
		if (fmap!=null) {
			if (fmap!=null)
				sf=(MetaSignedField)fmap.get(field.trim());
			if (sf!=null) 
				return sf;
		}	
		return null;
	}	
	
	/**
	 * Creates the country group on first use; a second field with the same sign and name in one
	 * country replaces the earlier one.
	 */
	public void addSignedField(MetaSignedField sf, String country) {
		HashMap fmap=(HashMap)m_countries.get(country);
		if (fmap==null) {
			fmap=new HashMap();
			m_countries.put(country, fmap);
		}	
		String key=sf.getSign().trim()+sf.getName().trim();
		fmap.put(key,sf);
	}	
	
	/**
	 * Returns len spaces, used for segments that have no value.
	 */
	private String getEmptyString(int len) {
		StringBuffer buf=new StringBuffer(len);
		for (int i=0; i<len; i++)
			buf.append(' ');
		return buf.toString();
	}
	/**
	 * A string that is already at least len long is returned unchanged.
	 */
	private String padRight(String s, int len) {
		StringBuffer buf=new StringBuffer(s);
		for (int i=s.length(); i<len; i++)
			buf.append(' ');
		return buf.toString();		
	}
	
	/**
	 * Appends exactly maskend minus maskstart characters for each mask character except 'O', which
	 * copies that slice of the operation name and so needs a name at least maskend long.
	 */
	private void doOp(StringBuffer originalOperation, char curmask, int maskstart, int maskend, String field, String sign, String param, String react, String additional) {
		switch (curmask) {
			case MASK_OP_NAME: {
				String opname=getName().substring(maskstart, maskend);
				originalOperation.append(opname);
				break;
			}
			case MASK_OP_FIELD: {
				if (field!=null) {
					String opfield=null;
					// A shorter value is padded on the right and a longer one is cut to the
					// segment width; the sign, variable, additional and reaction cases below use
					// the same rule.
					if (field.length() < maskend - maskstart)
						opfield=padRight(field, maskend - maskstart);
					else
						opfield=field.substring(0, maskend - maskstart);
					originalOperation.append(opfield);
				} else {
					originalOperation.append(this.getEmptyString(maskend - maskstart));
				}
				break;
			}				
			case MASK_OP_SIGN: {
				if (sign!=null) {
					String opsign=null;
					if (sign.length() < maskend - maskstart) {
						opsign=padRight(sign, maskend - maskstart);
					} else
						opsign = sign.substring(0, maskend - maskstart);
					originalOperation.append(opsign);
				} else {
					originalOperation.append(this.getEmptyString(maskend - maskstart));
				}
				break;
			}	
			case MASK_OP_VAR: {
				if (param!=null) {
					String opparam=null;
					if (param.length() < maskend - maskstart) {
						opparam=padRight(param, maskend - maskstart);
					} else
						opparam = param.substring(0, maskend - maskstart);
					originalOperation.append(opparam);
				} else {
					originalOperation.append(this.getEmptyString(maskend - maskstart));
				}
				break;
			}
			case MASK_OP_ADD: {
				if (additional!=null) {
					String opadditional=null;					
					if (additional.length() < maskend - maskstart) 
						opadditional=padRight(additional, maskend - maskstart);
					else
						opadditional = additional.substring(0, maskend - maskstart);
					originalOperation.append(opadditional);					
				} else {
					originalOperation.append(this.getEmptyString(maskend - maskstart));					
				}
				break;
			}				
		
			case MASK_OP_REACT:	{
					if (react!=null) {
						String opreact=null;
						if (react.length() < maskend - maskstart) {
							opreact=padRight(react, maskend - maskstart);
						} else
							opreact = react.substring(0, maskend - maskstart);
						originalOperation.append(opreact);
					} else {
						originalOperation.append(this.getEmptyString(maskend - maskstart));
					}
					break;
				}
			
			// Mask characters that have no case here become blanks of the segment width.
			default: {
				originalOperation.append(this.getEmptyString(maskend - maskstart));
				break;				
			}	
		}					
	}
	

	/**
	 * Example: mask "OOOSVVVVA", name "PCY", sign "X", param "AB" and a null additional give the
	 * runs O 0-3, S 3-4, V 4-8 and A 8-9, which produce "PCY", "X", "AB  " and " ", so the result
	 * is "PCYXAB   ".
	 */
	public String reconstructOperation(String sign, String field, String param, String react, String additional) {
		StringBuffer originalOperation=new StringBuffer();
		// A missing or empty mask yields null rather than an empty string.
		if (mask==null || mask.length()==0)
			return null;
		char curmask=mask.charAt(0);
		int maskstart=0;
		// A segment is written only when the character changes, so the final run is handled by the
		// call after the loop.
		for (int i=1; i<mask.length(); i++) {
			if (curmask!=mask.charAt(i)) {
				// do processing for mask char and change it
				doOp(originalOperation, curmask, maskstart, i, field, sign, param, react, additional); 
				curmask=mask.charAt(i);
				maskstart=i;
			}
		}
		doOp(originalOperation, curmask, maskstart, mask.length(), field, sign, param, react, additional); 
		return originalOperation.toString();
	}	
	
	public char getDefaultType() {
		return defaultType;
	}
}
