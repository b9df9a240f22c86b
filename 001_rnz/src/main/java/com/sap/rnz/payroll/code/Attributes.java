/*
 * Holds generated-code annotations in a name-sorted map and describes the attributes of each
 * payroll resource type. The static GenerationAttribute tables list the attributes for wage types,
 * rules, schemas and the other resource types. The integer constants index into those tables.
 * getAttributeDescriptionCollection picks a table by resource-type number. The instance methods
 * add, replace or remove entries, always stored under a name that starts with '@'.
 * toJavaHeaderStream then writes the entries as a comment block.
 */
package com.sap.rnz.payroll.code;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Attributes {	
	public static final String NAME = "name";
	
	// Schema Attributes
	public static final int
		AS_EXECUTABLE = 0,
		AS_OWNER = 1,
		AS_MODIFIEDBYOWNER = 2,
		AS_UPDATEDATE = 3,
		AS_UPDATEUSER = 4,
		AS_CREATEDATE = 5,
		AS_UPDATETIME = 6,
		AS_VERSION = 7,
		AS_STANDARD = 8,
		AS_NAME = 9;

	// Rule Attributes
	public static final int
		AR_MODIFIEDBYOWNER 	= 0,
		AR_CREATEDATE 		= 1,
		AR_OWNER 			= 2,
		AR_UPDATEUSER 		= 3,
		AR_UPDATEDATE 		= 4,
		AR_UPDATETIME 		= 5,
		AR_NAME 			= 6;
	
	// Wagetype Attributes
	public static final int 
		WT_NAME = 0,
		WT_VIRTUALGROUPS = 1,
		WT_GROUPS = 2,
		WT_COPIEDFROM = 3;

	/**
	 * Name is the only entry in each of the one-attribute tables for infotypes, evaluation classes
	 * and processing classes.
	 */
	public static final int
		IT_NAME = 0;

	public static final int
		EC_NAME = 0;
	
	public static final int
		PC_NAME = 0;

	public static final GenerationAttribute[] INFOTYPE_ATTRIBUTES = new GenerationAttribute[]
	  	{
			new GenerationAttribute(NAME, "Name", false)
	  	};
	
	public static final GenerationAttribute[] CONSTANT_ATTRIBUTES = new GenerationAttribute[]
		{
			new GenerationAttribute(NAME, "Name", false)
	  	};
	
	public static final GenerationAttribute[] EVALUATIONCLASS_ATTRIBUTES = new GenerationAttribute[]
	  	{
			new GenerationAttribute(NAME, "Name", false)
	  	};
	
	public static final GenerationAttribute[] PROCESSINGCLASS_ATTRIBUTES = new GenerationAttribute[]
	  	{
			new GenerationAttribute(NAME, "Name", false)
	  	};	

	public static final GenerationAttribute[] WAGETYPE_ATTRIBUTES = new GenerationAttribute[]
	  	{
			new GenerationAttribute(NAME, "Name", false),
			new GenerationAttribute("virtualgroups", "Wage type category", true),
			new GenerationAttribute("groups", "Wage type groups", true),
			new GenerationAttribute("copiedfrom.CLART", "Customizing Wage Type", false),
			new GenerationAttribute("copiedfrom.MLART", "Model Wage Type", true),
			new GenerationAttribute("copiedfrom.OLART", "Original Wage Type", true),
			new GenerationAttribute("copiedfrom.UDATE", "Copy date", false),
			new GenerationAttribute("copiedfrom.UTIME", "Copy time", false),
			new GenerationAttribute("copiedfrom.UNAME", "User name", true)
	  	};
	
	public static final GenerationAttribute[] SCHEMA_ATTRIBUTES = new GenerationAttribute[]
	  	{
			new GenerationAttribute("executable", "Schema can be executed", true),
			new GenerationAttribute("owner", "Person responsible", true),
			new GenerationAttribute("modifiedbyowner", "Changes only by person responsible", true),
			new GenerationAttribute("updatedate", "Date of Last Change", false),
			new GenerationAttribute("updateuser", "User Name", true),
			new GenerationAttribute("createdate", "Created on", false),
			new GenerationAttribute("updatetime", "Time of Last Change", false),
			new GenerationAttribute("version", "Schema version number", true),
			new GenerationAttribute("standard", "Standard SAP schema", true),
			new GenerationAttribute(NAME, "Name", false)
	  	};
	
	public static final GenerationAttribute[] RULE_ATTRIBUTES = new GenerationAttribute[]
	  	{
		  	new GenerationAttribute("modifiedbyowner", "Changes only by person responsible", true),
		  	new GenerationAttribute("createdate", "Created on", false),
		  	new GenerationAttribute("owner", "Person responsible", true),
		  	new GenerationAttribute("updateuser", "User Name", true),
		  	new GenerationAttribute("updatedate", "Date of Last Change", false),
		  	new GenerationAttribute("updatetime", "Time of Last Change", false),
		  	new GenerationAttribute(NAME, "Name", false),
	  	};
	
	public static final GenerationAttribute[] SYMBOLICACCOUNT_ATTRIBUTES = new GenerationAttribute[]
	  	{
			new GenerationAttribute(NAME, "Name", false)
	  	};	
	
	public static final String COPIEDFROM_SOURCE = WAGETYPE_ATTRIBUTES[WT_COPIEDFROM].name + ".MLART";
	
	public Attributes() {
	}
	
	/**
	 * Copies the keys exactly as given, without the '@' prefix the other mutators add, and
	 * replaces any value already stored.
	 */
	public void addAttributes(Map<String, String> attributes) {
		getAttributes().putAll(attributes);
	}

	public void addAttribute(String name, String value) {
		name = normilizeAttributeName(name);
		String currentValue = getAttributes().get(name);
		if (currentValue == null) {
			getAttributes().put(name, value);
		} else {
			getAttributes().put(name, currentValue + ";" + value);
		}
	}

	public void changeAttribute(String name, String value) {
		getAttributes().put(normilizeAttributeName(name), value);
	}

	public void removeAttribute(String name) {
		getAttributes().remove(normilizeAttributeName(name));
	}

	protected static String normilizeAttributeName(String name) {
		return name.charAt(0) != '@' ? '@' + name : name;
	}
	
	public void toJavaHeaderStream(PrintWriter out) {
		Set<Map.Entry<String, String>> attributes = getAttributes().entrySet();
		Iterator<Map.Entry<String, String>> it = attributes.iterator();
	
		out.println("/* Start Attribute Section - DO NOT DELETE");
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			out.print(entry.getKey());
			out.print("(\"");
			out.print(entry.getValue());
			out.println("\")");
		}
		out.println("End Attribute Section */");
	}

	/**
	 * Maps resource-type numbers to tables: 0 wage types, 1 and 8 rules, 2 and 9 schemas, 3 to 7
	 * the one-name tables; any other number returns null.
	 */
	public static GenerationAttribute[] getAttributeDescriptionCollection(int resType) {
		switch (resType) {
			case 0:
				return WAGETYPE_ATTRIBUTES;
			case 1:
			case 8:
				return RULE_ATTRIBUTES;
			case 2:
			case 9:
				return SCHEMA_ATTRIBUTES;
			case 3:
				return PROCESSINGCLASS_ATTRIBUTES;
			case 4:
				return EVALUATIONCLASS_ATTRIBUTES;
			case 5:
				return INFOTYPE_ATTRIBUTES;
			case 6:
				return CONSTANT_ATTRIBUTES;
			case 7:
				return SYMBOLICACCOUNT_ATTRIBUTES;
		}
	
		return null;
	}
	
	/**
	 * Returns null for an unknown resource type or an index past the table's end; for example, (2,
	 * 9) gives the schema name entry and (3, 1) gives null, because that table has one entry. A
	 * negative index is not checked and throws.
	 */
	public static GenerationAttribute getAttributeDescrtiption(int resType, int attrType) {
		GenerationAttribute[] attrs = getAttributeDescriptionCollection(resType);
		if (attrs != null && attrs.length > attrType)
			return attrs[attrType];
	
		return null;
	}
	
	/**
	 * Creates the map on first use, so every accessor works on a fresh instance.
	 */
	protected Map<String, String> getAttributes() {
		if (m_attributes == null)
			m_attributes = new TreeMap<String, String>();
		return m_attributes;
	}
	
	Map<String, String> m_attributes = null;
}
