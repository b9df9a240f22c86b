/*
 * Maps a table column to a display name and a table to its key fields, each backed by a properties
 * resource loaded into a static map on first use. Both methods are synchronized, so the one-time
 * load and later map writes happen under the class lock. A lookup that misses falls back to the
 * caller's input and caches it, so later calls for the same table or column get that first value
 * even if they pass a different default.
 */
package com.sap.rnz.payroll.table;

import com.sap.rnz.util.Logger;
import com.sap.rnz.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class TableUtil {
	private static final String TABLE_KEYS = "com/sap/rnz/payroll/table/table.keys.properties";
	private static final String COLUMN_NAMES = "com/sap/rnz/payroll/table/table.names.properties";
	
	private static Map<String,String[]> tableKeys;
	private static Map<String, String> tableNames;
	
	public static synchronized String getColumnFullName(String tableName, String columnId){
		// The map is created before loading, so a missing or failing resource leaves it empty and
		// the load is never retried.
		if(tableNames==null){
			tableNames = new HashMap<String, String>();
			
			try {
				Properties properties = getPropertiesFromFile(COLUMN_NAMES);
				if(properties!=null){
					tableNames.putAll((Map<? extends String, ? extends String>) (Map) properties);
				}
			} catch (Exception e) {
				Logger.getDefault().error(null, e);
			}
		}
		
		// Keys have the form table.column: table T and column ID look up "T.ID", and a missing or
		// empty entry yields "ID".
		String columnName = tableNames.get(tableName+"."+columnId);
        if(columnName==null || columnName.length() == 0){
        	columnName = columnId;
        	tableNames.put(tableName+"."+columnId, columnName);
        }
		return columnName;
	}
	
	public static synchronized String[] getKeyFields(String tableName, String[] columnIds) {
		if (tableKeys == null) {
			tableKeys = new HashMap<String,String[]>();
			
			try {
				Properties properties = getPropertiesFromFile(TABLE_KEYS);
				if(properties!=null){
					Set<Map.Entry<Object,Object>> entries = properties.entrySet();
					for(Map.Entry entry : entries){
						String value = (String)entry.getValue();
						// Each value is split on commas into the key field list for the table
						// named by the property key.
						String[] keyFields = Utilities.getSegments(value, ",");
						
						tableKeys.put((String)entry.getKey(), keyFields);
					}
				}
			} catch (Exception e) {
				Logger.getDefault().error(null, e);
			}
		}
		
		String[] keyFields = tableKeys.get(tableName);
		if(keyFields==null){
			// The caller's own array is cached and returned, so later callers for this table
			// receive that same array.
			keyFields = columnIds;
			tableKeys.put(tableName, keyFields);
		}
		return keyFields;
	}

	private static Properties getPropertiesFromFile(String name) throws IOException {
		InputStream is = TableUtil.class.getClassLoader().getResourceAsStream(name);
		// A missing resource gives null, which both callers treat as having no entries rather than
		// as an error.
		if(is==null){
			return null;
		}
		
		Properties properties = new Properties();
		properties.load(is);
		is.close();
		return properties;
	}
}
