package com.sap.rnz.payroll.log;

import com.sap.mw.jco.JCO;
import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.jco.ConnectionPool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Fetches a payroll log from R/3: R/3 runs a payroll program with a variant and answers the log's
 * entries (metainfo, employees, periods ... as XML documents); they are written as a log file
 * (a ZIP archive, one entry per document, as LogData reads it) and read back as LogData.
 * <p>
 * Function module (default ZRVC_GET_PAYROLL_LOG, or the one the properties name under
 * "LogDataAccess.Function"):
 * <ul>
 * <li>imports IV_PROJECT, IV_COUNTRY, IV_PROGRAM, IV_VARIANT, IV_TABLES (the operation tables to
 * log, comma separated; blank: the program's default), IV_TIMEOUT (seconds the run may take, -1: no limit)</li>
 * <li>exports EV_RC (0: done), EV_MSG, ET_ENTRIES (ID = entry id as "name.type" or
 * "parent@name.type", DESCRIPTION) in log order, ET_LINES (ID, LINE): the text lines of each
 * entry's document, in order</li>
 * </ul>
 */
public class LogDataAccess
{
	public static final String FUNCTION = "ZRVC_GET_PAYROLL_LOG";
	public static final String PROPERTY_FUNCTION = "LogDataAccess.Function";
	public static final String FILE_EXTENSION = ".pld";
	
	protected ConnectionPool pool;
	protected Properties properties;
	
	/**
	 * @param pool connection to the R/3 system, logged in
	 * @param properties settings of the caller, may be null
	 */
	public LogDataAccess(ConnectionPool pool, Properties properties)
	{
		this.pool = pool;
		this.properties = properties;
	}
	
	/**
	 * Runs a payroll program with a variant in R/3 and writes its log into a file.
	 * 
	 * @param filename the log file; ".pld" is appended unless it ends with ".pld" or ".log"
	 * @param projectId the payroll project the log is made for
	 * @param countryId the project's country
	 * @param program the payroll program
	 * @param variant the program's variant
	 * @param tables the operation tables to log
	 * @param timeout seconds the run may take, -1 for no limit
	 * @return the log, or null if the run wrote no log
	 * @throws ToolsException if R/3 cannot run the program or the log cannot be written
	 */
	public LogData get(String filename, String projectId, String countryId, String program, String variant,
			String[] tables, long timeout) throws ToolsException
	{
		String functionName = getFunctionName();
		JCO.Function function = pool.createFunction(functionName);
		if ( function == null )
		{
			throw new ToolsException(functionName + " function does not exist");
		}
		
		JCO.ParameterList imports = function.getImportParameterList();
		imports.setValue(projectId, "IV_PROJECT");
		imports.setValue(countryId, "IV_COUNTRY");
		imports.setValue(program, "IV_PROGRAM");
		imports.setValue(variant, "IV_VARIANT");
		imports.setValue(join(tables), "IV_TABLES");
		imports.setValue(String.valueOf(timeout), "IV_TIMEOUT");
		
		JCO.Client client = null;
		try
		{
			client = pool.getClient();
			client.execute(function);
		}
		finally
		{
			pool.releaseClient(client);
		}
		
		JCO.ParameterList exports = function.getExportParameterList();
		if ( exports.getInt("EV_RC") != 0 )
		{
			throw new ToolsException("Payroll log of " + program + "(" + variant + ") not received: " + exports.getString("EV_MSG"));
		}
		
		return write(getPath(filename), exports.getTable("ET_ENTRIES"), exports.getTable("ET_LINES"));
	}
	
	protected String getFunctionName()
	{
		String name = properties == null ? null : properties.getProperty(PROPERTY_FUNCTION);
		return name == null || name.trim().length() == 0 ? FUNCTION : name.trim();
	}
	
	protected static String getPath(String filename)
	{
		String lower = filename.toLowerCase();
		if ( lower.endsWith(FILE_EXTENSION) || lower.endsWith(".log") )
		{
			return filename;
		}
		return filename + FILE_EXTENSION;
	}
	
	protected static String join(String[] tables)
	{
		StringBuffer buffer = new StringBuffer();
		if ( tables != null )
		{
			for ( int i = 0; i < tables.length; i++ )
			{
				String table = tables[i] == null ? "" : tables[i].trim();
				if ( table.length() == 0 )
				{
					continue;
				}
				if ( buffer.length() > 0 )
				{
					buffer.append(',');
				}
				buffer.append(table);
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Writes the entries with their lines as a log file.
	 * 
	 * @return the log, or null without entries
	 */
	protected LogData write(String path, JCO.Table entries, JCO.Table lines) throws ToolsException
	{
		if ( entries.getNumRows() == 0 )
		{
			return null;
		}
		
		Map<String,String> descriptions = new LinkedHashMap<String,String>();
		Map<String,StringBuffer> contents = new LinkedHashMap<String,StringBuffer>();
		for ( int i = 0; i < entries.getNumRows(); i++ )
		{
			entries.setRow(i);
			String id = entries.getString("ID").trim();
			// an id is "name.type", under a parent "parent@name.type"
			int separator = id.lastIndexOf(LogData.NAME_SEPARATOR);
			if ( separator <= id.lastIndexOf(LogData.PATH_SEPARATOR) + 1 || separator == id.length() - 1 )
			{
				throw new ToolsException("Invalid payroll log entry: " + id);
			}
			if ( contents.containsKey(id) )
			{
				throw new ToolsException("Payroll log entry twice: " + id);
			}
			descriptions.put(id, entries.getString("DESCRIPTION"));
			contents.put(id, new StringBuffer());
		}
		for ( int i = 0; i < lines.getNumRows(); i++ )
		{
			lines.setRow(i);
			String id = lines.getString("ID").trim();
			StringBuffer content = contents.get(id);
			if ( content == null )
			{
				throw new ToolsException("Payroll log line of an unknown entry: " + id);
			}
			content.append(lines.getString("LINE")).append('\n');
		}
		
		ZipOutputStream zostream = null;
		try
		{
			zostream = new ZipOutputStream(new FileOutputStream(path, false));
			for ( Map.Entry<String,StringBuffer> content : contents.entrySet() )
			{
				ZipEntry zentry = new ZipEntry(content.getKey());
				String description = descriptions.get(content.getKey());
				if ( description != null && description.length() > 0 )
				{
					zentry.setComment(description);
				}
				zostream.putNextEntry(zentry);
				zostream.write(content.getValue().toString().getBytes("UTF-8"));
				zostream.closeEntry();
			}
		}
		catch(IOException ex)
		{
			throw new ToolsException("Payroll log not written: " + path, ex);
		}
		finally
		{
			try
			{
				if ( zostream != null )
				{
					zostream.close();
				}
			}
			catch(IOException ex)
			{
			}
		}
		return new LogData(path);
	}
}
