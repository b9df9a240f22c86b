/*
 * Indexes the payroll project's generated Java resources on disk by type and name: wage types,
 * rules, schemas, processing and evaluation classes, infotypes, constants, symbolic accounts, and
 * time management rules and schemas. Each type has its own sorted map, filled lazily by
 * readObjects from directories under this project or its sibling "common" and "99" directories.
 * File names are matched against a per-type pattern, and the captured part becomes the map key.
 * Path-based methods first classify a file with getResourceTypeByPath, then add, replace or drop
 * one entry in a map that is already loaded. Attribute descriptors per type live in the
 * environment's own key-value store, and groupResource reads attribute values against them.
 */
package com.sap.rnz.payroll.env;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.code.GenerationAttribute;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProjectEnvironment extends AbstractEnvironment 
{
	public static final String PROJECT_ENV_NAME = "project.xml";
	public static final String COMMON_CODE_CONTAINER_NAME = "src.common.code";

	public static final String INTERNATIONAL_CODE_CONTAINER_NAME = "src.international.code";
	public static final String CODE_CONTAINER_NAME = "src.code";
	public static final String CONFIG_CONTAINER_NAME = "src.config";
	
	public static final String CODE_DIRECTORY = "src.code";
	public static final String CONFIG_DIRECTORY = "src.config";
	public static final String CONFIG_COUNTRY_DIRECTORY = "config";
		
	public static final String PAYROLL_DIRECTORY = "payroll";
	public static final String TIMEMANAGEMENT_DIRECTORY = "timemanagement";
	public static final String WAGETYPE_DIRECTORY = "wagetypes";
	public static final String TIMETYPE_DIRECTORY = "timetypes";
	public static final String PROCESSINGCLASS_DIRECTORY = "processingclasses";
	public static final String EVALUATIONCLASS_DIRECTORY = "evaluationclasses";
	public static final String INFOTYPE_DIRECTORY = "infotypes";
	public static final String CONSTANTS_DIRECTORY = "constants";
	public static final String SYMBOLICACCOUNTS_DIRECTORY = "symbolicaccounts";
	public static final String RULE_DIRECTORY = "rules";
	public static final String SCHEMA_DIRECTORY = "schemas";	
	public static final String OPERATION_DIRECTORY = "operations";
	
	/**
	 * Relative to getFullPath(). Entries starting with ".." reach sibling directories named
	 * "common" or "99" next to this project's directory, so those resources are shared rather than
	 * owned by this project.
	 */
	private static final String PATH_TO_WAGETYPES = CONFIG_CONTAINER_NAME+File.separator+WAGETYPE_DIRECTORY;
	private static final String PATH_TO_PROCESSINGCLASSES = CONFIG_CONTAINER_NAME+File.separator+PROCESSINGCLASS_DIRECTORY;
	private static final String PATH_TO_EVALUATIONCLASSES = CONFIG_CONTAINER_NAME+File.separator+EVALUATIONCLASS_DIRECTORY;
	private static final String PATH_TO_INFOTYPES = CONFIG_CONTAINER_NAME+File.separator+INFOTYPE_DIRECTORY;
	private static final String PATH_TO_CONSTANTS = CONFIG_CONTAINER_NAME+File.separator+CONSTANTS_DIRECTORY;
	private static final String PATH_TO_SYMBOLICACCOUNTS = ".."+File.separator+"common"+File.separator+CODE_CONTAINER_NAME+File.separator+SYMBOLICACCOUNTS_DIRECTORY;

	private static final String PATH_TO_PAYROLL_RULES = CODE_CONTAINER_NAME+File.separator+PAYROLL_DIRECTORY+File.separator+RULE_DIRECTORY;
	private static final String PATH_TO_99_PAYROLL_RULES = ".."+File.separator+"99"+File.separator+CODE_CONTAINER_NAME+File.separator+PAYROLL_DIRECTORY+File.separator+RULE_DIRECTORY;
	private static final String PATH_TO_COMMON_PAYROLL_RULES = ".."+File.separator+"common"+File.separator+CODE_CONTAINER_NAME+File.separator+PAYROLL_DIRECTORY+File.separator+RULE_DIRECTORY;
	
	private static final String PATH_TO_TIMEMANAGEMENT_RULES = ".."+File.separator+"common"+File.separator+CODE_CONTAINER_NAME+File.separator+TIMEMANAGEMENT_DIRECTORY+File.separator+RULE_DIRECTORY;

	private static final String PATH_TO_PAYROLL_SCHEMAS = CODE_CONTAINER_NAME+File.separator+PAYROLL_DIRECTORY+File.separator+SCHEMA_DIRECTORY;
	private static final String PATH_TO_99_PAYROLL_SCHEMAS = ".."+File.separator+"99"+File.separator+CODE_CONTAINER_NAME+File.separator+PAYROLL_DIRECTORY+File.separator+SCHEMA_DIRECTORY;
	private static final String PATH_TO_COMMON_PAYROLL_SCHEMAS = ".."+File.separator+"common"+File.separator+CODE_CONTAINER_NAME+File.separator+PAYROLL_DIRECTORY+File.separator+SCHEMA_DIRECTORY;	
	
	private static final String PATH_TO_TIMEMANAGEMENT_SCHEMAS = ".."+File.separator+"common"+File.separator+CODE_CONTAINER_NAME+File.separator+TIMEMANAGEMENT_DIRECTORY+File.separator+SCHEMA_DIRECTORY;

	/**
	 * Each pattern is the type's class-name prefix, then any text, then ".java". Group 1, the text
	 * in between, becomes the resource key after Util.javaName2AbapName. Callers use find(), so
	 * the match may sit anywhere inside a full path.
	 */
	private static final Pattern WT_REGEXP = Pattern.compile(NameProvider.WAGETYPE.getClassName()+"(.+)[.]java");
	private static final Pattern RL_REGEXP = Pattern.compile(NameProvider.RULE.getClassName()+"(.+)[.]java");
	private static final Pattern SC_REGEXP = Pattern.compile(NameProvider.SCHEMA.getClassName()+"(.+)[.]java");
	private static final Pattern PC_REGEXP = Pattern.compile(NameProvider.PCLASS.getClassName()+"(.+)[.]java");
	private static final Pattern EC_REGEXP = Pattern.compile(NameProvider.ECLASS.getClassName()+"(.+)[.]java");
	private static final Pattern IT_REGEXP = Pattern.compile(NameProvider.INFOTYPE.getClassName()+"(.+)[.]java");
	private static final Pattern CO_REGEXP = Pattern.compile(NameProvider.CONSTANTS.getClassName()+"(.+)[.]java");
	private static final Pattern SY_REGEXP = Pattern.compile(NameProvider.SYMBOLICACCOUNTS.getClassName()+"(.+)[.]java");
	
	/**
	 * The trailing separator means a path counts as time management only if it contains the whole
	 * directory chain, ending in a separator. Because the chain is built with File.separator, it
	 * only matches paths that use the platform separator.
	 */
	private static final String TM_MATCHING_RULES = 
		"common"+File.separator+CODE_CONTAINER_NAME+File.separator+TIMEMANAGEMENT_DIRECTORY+File.separator+RULE_DIRECTORY+File.separator;
	private static final String TM_MATCHING_SCHEMAS = 
		"common"+File.separator+CODE_CONTAINER_NAME+File.separator+TIMEMANAGEMENT_DIRECTORY+File.separator+SCHEMA_DIRECTORY+File.separator;

	/**
	 * groupResource files resources under this group when their attribute is null or empty.
	 */
	public static final String NULL_GROUP_NAME = "Other";		
	public static final String GROUP_SEPARATOR = ";";
	/**
	 * Bit flags for groupResource's flag argument. GR_MULTIPLE makes a value such as "A;B" place
	 * the resource in several groups.
	 */
	public final int GR_MULTIPLE = 0x01;		
	public final int GR_DATE = 0x02;
	public final int GR_DATE_YEAR = 0x04;		
	public final int GR_DATE_MONTH = 0x08;				
	/**
	 * Passing this as the attribute name to groupResource groups by getResourceLocationName()
	 * instead of by a stored attribute.
	 */
	public final String LOCATION_GROUPING = "@location";

	ClientEnvironment clientEnv;
		
	/**
	 * Per-type caches. A null field means that type has not been read yet, and
	 * getResourceMapByType reports it as null so callers can tell "not loaded" from "empty".
	 */
	Map wagetypes;
	Map rules;
	Map schemas;
	Map tmrules;
	Map tmschemas;
	Map pclasses;
	Map eclasses;
	Map infotypes;
	Map constants;
	Map symbolicaccounts;

	/**
	 * The country name and code must be stored before name is assembled, because getCountry()
	 * feeds into it. The third super argument is true only when neither country value is given, as
	 * in the two-argument constructor.
	 */
	protected ProjectEnvironment(String path,
						String countryName,
						String countryCode,
						ClientEnvironment ce)
						throws EnvironmentException
	{
		super(path,PROJECT_ENV_NAME,countryName==null&&countryCode==null);
		clientEnv = ce;

		if (countryName!=null) setCountryName(countryName);		
		if (countryCode!=null) setCountryCode(countryCode);
		
		// For example, country "X", system "S" and client "C" give "X.S.C". If no country name was
		// stored, getCountry() supplies "*".
		name = getCountry()+"."+clientEnv.getSystemEnvironemnt().getName()+"."+clientEnv.getName();
		relativePath = clientEnv.getRelativePath()+File.separatorChar+name;
	}
	
	protected ProjectEnvironment(String path,
						ClientEnvironment ce)
						throws EnvironmentException
	{
		this(path, null, null, ce);
	}
	
	public ClientEnvironment getClientEnvironment()
	{
		return clientEnv;
	}
	
	/**
	 * getResourceMap loads the whole type on first use. The result is null when there is no map or
	 * no entry under id.
	 */
	public ResourceEnvironment getResourceEnvironment(int resourceType, String id)
	{
		Map map = getResourceMap(resourceType);
		if (map==null) return null;
		
		return (ResourceEnvironment)map.get(id);
	}
	
	/**
	 * Classifies the path, extracts the key with that type's pattern, and looks it up. A path of
	 * unknown type (-1) has no pattern and yields null. A known type may trigger a full load of
	 * its map.
	 */
	public ResourceEnvironment getResourceEnvironment(String path)
	{
		int type = getResourceTypeByPath(path);
		Pattern p = getMatchingRegexpByType(type);
		if (p==null) return null;
		Matcher m = p.matcher(path);
		if (m.find())
		{
			String id = Util.javaName2AbapName(m.group(1));
			return getResourceEnvironment(type, id);
		}
		return null;
	}

	public int getType() { return 2; }
	
	/**
	 * Falls back to "*" when no countryname attribute is stored.
	 */
	public String getCountry()
	{
		String countryName = (String)get("countryname");
		if (countryName!=null) return countryName;
		
		return "*";
	}

	/**
	 * Lowercased so that comparisons such as the "99" check in getPathByResourceType do not depend
	 * on case. Returns "*" when unset.
	 */
	public String getCountryCode()
	{
		String code = (String)get("countrycode");
		if (code!=null) return code.toLowerCase();
		
		return "*";
	}
		
	public void setCountryName(String name)
	{
		put("countryname",name);
	}

	/**
	 * Builds a fresh map from the array and replaces the whole descriptor map for the type,
	 * dropping any earlier descriptors. Keys are attribute names, display names come from the
	 * descriptions, and groupBy is copied from each attribute's grouping.
	 */
	public void addAttributesDescriptors(int resourceType, GenerationAttribute[] attrs)
	{
		TreeMap map = new TreeMap();
		for (int i=0; i<attrs.length; i++)
		{
			AttributeDescriptor ad = new AttributeDescriptor();
			ad.id = attrs[i].name;
			ad.name = attrs[i].description;
			ad.type = 5;
			ad.groupBy = attrs[i].grouping;
			map.put(ad.id, ad);
		}
		put(ResourceEnvironment.getResourceTypeIds()[resourceType]+"_attributes", map);
	}
		
	public void setCountryCode(String code)
	{
		put("countrycode", code);
	}

	public String getProjectName() { return name; }
	
	/**
	 * Tries patterns 0 through 7 in order, and the first type whose pattern finds a match wins.
	 * Rule and schema hits are then split into time management variants by directory. Returns -1
	 * when nothing matches, which readResource rejects and removeResource ignores.
	 */
	public static int getResourceTypeByPath(String path)
	{
		for (int i=0; i<=7; i++)
		{
			Matcher m = getMatchingRegexpByType(i).matcher(path);
			if (m.find()) 
			{
				switch(i)
				{
				// rules and time management rules share one pattern; the path tells them apart
				case 1:
				case 8:
					if (path.indexOf(TM_MATCHING_RULES)!=-1) return 8;
					else return 1;

				// same for schemas and time management schemas
				case 2:
				case 9:
					if (path.indexOf(TM_MATCHING_SCHEMAS)!=-1) return 9;
					else return 2;
					
				default:
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Dropping the cache first makes getResourceMap re-read the directories instead of returning
	 * the stale map.
	 */
	public void reloadResourceMap(int resourceType) {
		clearResourceMap(resourceType);
		getResourceMap(resourceType);
	}

	/**
	 * Goes through readResource, which replaces any existing entry with a freshly processed one.
	 * An unclassifiable file (-1) is ignored.
	 */
	public void reloadResource(String filename)
	{
		int type = getResourceTypeByPath(filename);
		readResource(filename, type);
	}
	
	/**
	 * Identical to reloadResource. If the type's map is not loaded yet, readResource loads the
	 * whole type rather than adding just this file.
	 */
	public void addResource(String filename)
	{
		int type = getResourceTypeByPath(filename);
		readResource(filename, type);
	}	
	
	/**
	 * Only touches a map that is already loaded. A null name, an unknown type or an unloaded map
	 * leaves everything unchanged.
	 */
	public void removeResource(String filename)
	{
		if (filename==null) return;
		
		int type = getResourceTypeByPath(filename);
		Pattern regexp = getMatchingRegexpByType(type);
		if (regexp==null) return;
		Matcher m = regexp.matcher(filename);
		if (m.find()) 
		{
			Map map = getResourceMapByType(type);
			String tempname = Util.javaName2AbapName(m.group(1));
			if (map!=null) map.remove(tempname);
		}
	}
	
	public Map getResourceMap(int resourceType) { return readObjects(resourceType); }
	/**
	 * Defaults to GR_MULTIPLE, so semicolon-separated attribute values put a resource into several
	 * groups.
	 */
	public Map groupResource(int resourceType, String attributeName) 
	{
		return groupResource(resourceType, attributeName, GR_MULTIPLE);
	}
	
	/**
	 * Returns a sorted map from group name to a sorted map of key to resource, so one resource can
	 * appear under several groups. Without GR_MULTIPLE, "A;B" stays a single group named "A;B".
	 */
	public Map groupResource(int resourceType, String attributeName, int flag)
	{
		Map groups = new TreeMap();
		Map resources = getResourceMap(resourceType);
		if (resources==null) resources = new TreeMap();

		boolean locGrouping = false;
		
		if (attributeName.equals(LOCATION_GROUPING)) locGrouping = true;
		
		Set set = resources.entrySet();
		// Iterating a Collections.synchronizedMap view requires holding the map's own lock.
		// Otherwise a concurrent readResource or removeResource could change it mid-iteration.
		synchronized(resources)
		{
	    	Iterator it = set.iterator();	    	
			while (it.hasNext()) 
			{
				Map.Entry entry = (Map.Entry)it.next();
				String key = (String)entry.getKey();
				ResourceEnvironment val = ((ResourceEnvironment)entry.getValue());
				
				String group = locGrouping?val.getResourceLocationName():(String)val.get(attributeName);
				boolean doIteration = true;
				StringTokenizer t = null;
				
				if (group==null||group.length()==0) group = NULL_GROUP_NAME;
				// With GR_MULTIPLE, a value made only of separators, such as ";", yields no
				// tokens. doIteration is then false and the resource lands in no group at all.
				if ((flag&GR_MULTIPLE)>0)
				{	
					t = new StringTokenizer(group, GROUP_SEPARATOR);
					doIteration = t.hasMoreTokens();
					if (doIteration) group = t.nextToken();
				}
				
				while (doIteration)
				{
					Map map = (Map)groups.get(group);
					if (map==null)
					{
						map = new TreeMap();
						groups.put(group, map);
					}
					map.put(key, val);
					// Without GR_MULTIPLE the loop runs once for the whole value.
					if ((flag&GR_MULTIPLE)>0)
					{
						doIteration = t.hasMoreTokens();
						if (doIteration) group = t.nextToken();
					}
					else doIteration = false;
				}
			}
		}
		return groups;
	}
	
	public Map getResourceAttributeNames(int resourceType)
	{
		return getAttributesByResource(resourceType);
	}
	
	/**
	 * Adds or overwrites the descriptor under d.id in the shared per-type map, so the change is
	 * visible to later getResourceAttributeNames calls.
	 */
	public void addAttributeDescriptor(AttributeDescriptor d, int resourceType)
	{
		TreeMap v = getAttributesByResource(resourceType);
		v.put(d.id,d);
	}
	
	/**
	 * Adds a plain descriptor only when none exists yet, so a richer descriptor registered earlier
	 * is kept. A null attribute is ignored.
	 */
	protected void addResourceAttribute(String attribute, int resourceType)
	{
		TreeMap v = getAttributesByResource(resourceType);
		if (attribute!=null&&v.get(attribute)==null)
		{
			AttributeDescriptor d = new AttributeDescriptor();
			d.id = attribute;
			d.name = attribute;
			d.type = 5;
			d.groupBy = false; //Default 
			v.put(d.id,d);
		}
	}
	
	private TreeMap getAttributesByResource(int resourceType)
	{
		// time management rules and schemas carry the attributes of rules and schemas
		if (resourceType==ResourceEnvironment.TMRULE) resourceType = ResourceEnvironment.RULE;
		else if (resourceType==ResourceEnvironment.TMSCHEMA) resourceType = ResourceEnvironment.SCHEMA;
		// Created on demand and stored under "<type id>_attributes". The same map instance is
		// returned every time, so callers' edits persist.
		TreeMap map = (TreeMap)get(ResourceEnvironment.getResourceTypeIds()[resourceType]+"_attributes");
		if (map==null)
		{
			map = new TreeMap();
			put(ResourceEnvironment.getResourceTypeIds()[resourceType]+"_attributes", map);
		}
		return map;
	}
	
	private Map clearResourceMap(int resourceType)
	{
		switch(resourceType)
		{
			case 0: wagetypes = null;
			case 1: rules = null;
			case 2: schemas = null;
			case 8: tmrules = null;
			case 9: tmschemas = null;
			case 3: pclasses = null;
			case 4: eclasses = null;
			case 5: infotypes = null;
			case 6: constants = null;
			case 7: symbolicaccounts = null;
		}
		return null;
	}
	
	/**
	 * Pure lookup with no loading. Null means not loaded, or not a valid type.
	 */
	private Map getResourceMapByType(int resourceType) 
	{ 
		switch(resourceType)
		{
			case 0: return wagetypes;
			case 1: return rules;
			case 2: return schemas;
			case 3: return pclasses;
			case 4: return eclasses;
			case 5: return infotypes;
			case 6: return constants;
			case 7: return symbolicaccounts;
			case 8: return tmrules;
			case 9: return tmschemas;
			default: return null;
		}
	}

	/**
	 * Synchronized TreeMaps give sorted keys and per-call locking. The new map replaces the field
	 * before it is filled.
	 */
	private Map createResourceMap(int resourceType) 
	{ 
		switch(resourceType)
		{
			case 0: wagetypes = Collections.synchronizedMap(new TreeMap()); return wagetypes;
			case 1: rules = Collections.synchronizedMap(new TreeMap()); return rules;
			case 2: schemas = Collections.synchronizedMap(new TreeMap()); return schemas;
			case 3: pclasses = Collections.synchronizedMap(new TreeMap()); return pclasses;
			case 4: eclasses = Collections.synchronizedMap(new TreeMap()); return eclasses;
			case 5: infotypes = Collections.synchronizedMap(new TreeMap()); return infotypes;
			case 6: constants = Collections.synchronizedMap(new TreeMap()); return constants;
			case 7: symbolicaccounts = Collections.synchronizedMap(new TreeMap()); return symbolicaccounts;
			case 8: tmrules = Collections.synchronizedMap(new TreeMap()); return tmrules;
			case 9: tmschemas = Collections.synchronizedMap(new TreeMap()); return tmschemas;
			default: return null;
		}
	}
	
	/**
	 * Time management types reuse the rule and schema patterns, because only the directory
	 * differs.
	 */
	private static Pattern getMatchingRegexpByType(int resourceType)
	{
		switch(resourceType)
		{
			case 0: return WT_REGEXP;
			case 1: 
			case 8: return RL_REGEXP;
			case 2: 
			case 9: return SC_REGEXP;
			case 3: return PC_REGEXP;
			case 4: return EC_REGEXP;
			case 5: return IT_REGEXP;
			case 6: return CO_REGEXP;
			case 7: return SY_REGEXP;
			default: return null;
		}
	}
	
	// resourceLocation: 0 = local, 1 = international, 2 = common
	private String getPathByResourceType(int resourceType, int resourceLocation)
	{	
		// resourceLocation matters only for rules and schemas. Every other type has one fixed
		// directory, and time management and symbolic accounts always point into the sibling
		// "common" directory.
		switch(resourceType)
		{
			case 0: return this.getFullPath()+File.separator+PATH_TO_WAGETYPES;
			case 1: 
			{
				switch (resourceLocation)
				{
					case 0: return this.getFullPath()+File.separator+PATH_TO_PAYROLL_RULES;
					case 1: 
					{
						// A project whose country code is "99" is itself the international one, so
						// its international location is its own rules directory.
						if (getCountryCode().equals("99"))
							return this.getFullPath()+File.separator+PATH_TO_PAYROLL_RULES;
						return this.getFullPath()+File.separator+PATH_TO_99_PAYROLL_RULES;
					}
					case 2: return this.getFullPath()+File.separator+PATH_TO_COMMON_PAYROLL_RULES;
				}
				return null;
			}
			case 2:
			{
				switch(resourceLocation)
				{
					case 0: return this.getFullPath()+File.separator+PATH_TO_PAYROLL_SCHEMAS;
					case 1: 
					{
						if (getCountryCode().equals("99"))
							return this.getFullPath()+File.separator+PATH_TO_PAYROLL_SCHEMAS;
						return this.getFullPath()+File.separator+PATH_TO_99_PAYROLL_SCHEMAS;
					}
					case 2: return this.getFullPath()+File.separator+PATH_TO_COMMON_PAYROLL_SCHEMAS;
				}
				return null;
			}
			case 3: return this.getFullPath()+File.separator+PATH_TO_PROCESSINGCLASSES;
			case 4: return this.getFullPath()+File.separator+PATH_TO_EVALUATIONCLASSES;
			case 5: return this.getFullPath()+File.separator+PATH_TO_INFOTYPES;
			case 6: return this.getFullPath()+File.separator+PATH_TO_CONSTANTS;
			case 7:	return this.getFullPath()+File.separator+PATH_TO_SYMBOLICACCOUNTS;
			case 8: return this.getFullPath()+File.separator+PATH_TO_TIMEMANAGEMENT_RULES;
			case 9: return this.getFullPath()+File.separator+PATH_TO_TIMEMANAGEMENT_SCHEMAS;
		}
		return null;
	}

	private Map readObjects(int resourceType)
	{		
		// Returns the cached map when present, so directories are scanned only once per type until
		// reloadResourceMap clears it.
		Map map = getResourceMapByType(resourceType);
		if (map!=null) return map;
		map = createResourceMap(resourceType);

		// symbolic accounts live only in the common location; rules and schemas are read from all locations
		int startIteration = resourceType==ResourceEnvironment.SYMBOLICACCOUNT?ResourceEnvironment.COMMON:ResourceEnvironment.LOCAL;
		// Locations are read in ascending order. An entry found in a later location replaces one
		// with the same key read earlier, because map.put overwrites.
		int readIteration = (resourceType==ResourceEnvironment.SCHEMA||resourceType==ResourceEnvironment.RULE||resourceType==ResourceEnvironment.SYMBOLICACCOUNT)?ResourceEnvironment.COMMON:ResourceEnvironment.LOCAL;
		
		// One scratch buffer is reused for every processAttributes call in this load.
		byte[] buffer = new byte[2048];
		
		for (int j=startIteration; j<=readIteration; j++)
		{	
			String path = getPathByResourceType(resourceType, j);
		
			String[] files = null;
			try
			{
				files = getFiles(path, new IndexFileNameFilter());
			}
			catch (EnvironmentException e)
			{
				Logger.getDefault().error(null,e);
			}
			
			// A directory that cannot be listed is logged and skipped, so the map may be partial
			// but is still returned and cached.
			if (files == null) continue;
			
			Pattern regexp = getMatchingRegexpByType(resourceType);
			
			for (int i=0; i<files.length; i++)
			{
				Matcher m = regexp.matcher(files[i]);
				if (m.find()) 
				{
					String tempname = Util.javaName2AbapName(m.group(1));
					ResourceEnvironment re = new ResourceEnvironment(path+File.separator+files[i], tempname, this, resourceType);
					re.setResourceLocation(j);	
					// Time management resources are read through the local slot, but their files
					// sit in the sibling "common" directory, so the location is forced to common.
					if (resourceType==ResourceEnvironment.TMRULE||resourceType==ResourceEnvironment.TMSCHEMA) re.setResourceLocation(ResourceEnvironment.COMMON);									
					re.processAttributes(buffer);
					map.put(tempname,re);
				}
			}        
		}
		
		return map;
	}
	
	public ResourceEnvironment readResource(String path, int resourceType)
	{
		// Rejects null paths and types outside the range up to TMSCHEMA, including the -1 returned
		// for unclassifiable paths.
		if (path==null||resourceType<0||resourceType>ResourceEnvironment.TMSCHEMA) return null;
		Pattern regexp = getMatchingRegexpByType(resourceType);
		
		Matcher m = regexp.matcher(path);
		if (m.find()) 
		{
			Map map = getResourceMapByType(resourceType);
			String tempname = Util.javaName2AbapName(m.group(1));

			if (tempname == null) return null;

			// When the type is not loaded yet, a full load is done instead of a single read. The
			// result is whatever that scan found under the key, which may be null if the file lies
			// outside the scanned directories.
			if (map == null)
			{
				map = readObjects(resourceType);
				return (ResourceEnvironment)map.get(tempname);
			}
			
			ResourceEnvironment re = new ResourceEnvironment(path, tempname, this, resourceType);
			
			// Here the location is derived from the path itself, not from a loop index as in
			// readObjects.
			re.setResourceLocation(path);
			if (resourceType==ResourceEnvironment.TMRULE||resourceType==ResourceEnvironment.TMSCHEMA) re.setResourceLocation(ResourceEnvironment.COMMON);
			
			// Passes null rather than a shared buffer, since only one file is processed.
			re.processAttributes(null);
			// The entry is replaced by the new object, so holders of the old ResourceEnvironment
			// keep a stale instance.
			if (map.containsKey(tempname)) map.remove(tempname);
			map.put(tempname,re);
			return re;
		}
		return null;
	}

}
