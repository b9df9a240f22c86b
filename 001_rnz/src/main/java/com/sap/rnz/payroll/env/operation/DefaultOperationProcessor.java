/*
 * Fallback code generator for payroll operations, with static helpers that subclasses share. It
 * writes no init code. It renders an operation as a call named after the normalized operation,
 * with the operation's string form as the argument. It renders a variant condition as an equals
 * test against a quoted literal. processOperationParamteres writes constant interfaces into a
 * generated class: first a COMMON interface built from the "*" and "99" country maps, then one
 * interface per other country holding only the fields not already common. It returns the common
 * map so callers can resolve field names later.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.MetaOperation;
import com.sap.rnz.payroll.env.operation.r3.MetaSignedField;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Default implementation of any Operation
 */
public class DefaultOperationProcessor implements OperationProcessor
{
	public void generateInitCode( OpParser parser, String output_path, String param ) throws Exception
	{
	}

	public void generateExecCode( OperationStructure op, List output )
	{
		// The element is extracted before op.toString() is read for the argument list.
		op.extractElement();
		output.add( new StringBuilder( String.valueOf( Util.normalizeJavaName( op.getOperation(), true ) ) ).append( "(" ).append( op.toString() ).append( ")" ).toString() );
	}

	public String generateVariantCode( OperationStructure op, String key, String value )
	{
		// For example, key "x" and value "1" give x.equals("1"); the value is copied between the
		// quotes as given.
		return new StringBuilder( String.valueOf( key ) ).append( ".equals(\"" ).append( value ).append( "\")" ).toString();
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return DefaultOperationProcessor.m_processor;
	}
	/**
	 * getInstance always returns this one instance and ignores its environment argument.
	 */
	private static DefaultOperationProcessor m_processor = new DefaultOperationProcessor();

	private static String getAbapParameter( String param )
	{
		String result = "";
		// Both a null parameter and the text "null" contribute an empty string.
		if ( param != null && !param.equalsIgnoreCase( "null" ) )
		{
			// A parameter starting with a double quote is taken as a Java string literal: its
			// first and last characters are dropped before conversion to ABAP. Anything else is
			// looked up as an element.
			if ( param.charAt( 0 ) == '"' ) result = new StringBuilder( String.valueOf( result ) ).append( Util.javaString2Abap( param.substring( 1, ( param.length() - 1 ) ) ) ).toString();
			else
				result = new StringBuilder( String.valueOf( result ) ).append( OperationStructure.getAbapFromElement( param ) ).toString();
		}

		return result;
	}

	public static String getAbapParameter( String[] parameters )
	{
		String result = "";

		for ( int i = 0; i < parameters.length; i++ )
		{
			// The pieces are joined with no separator between parameters.
			result = new StringBuilder( String.valueOf( result ) ).append( DefaultOperationProcessor.getAbapParameter( parameters[i] ) ).toString();
		}

		return result;
	}

	public static Map processOperationParamteres( MetaOperation operation, String const_prefix, PrintWriter out )
	{
		Iterator it = null;
		Map.Entry entry = null;
		Map country_map = null;
		MetaSignedField field = null;

		// The TreeMap keeps COMMON constants in name order. A name present under both "*" and "99"
		// keeps the "99" description, because that map is read second.
		Map common_fields = new TreeMap();

		country_map = (HashMap) operation.getCountriesMap().get( "*" );
		if ( country_map != null )
		{
			for ( it = country_map.values().iterator(); it.hasNext(); )
			{
				field = (MetaSignedField) it.next();
				common_fields.put( field.getName(), field.getDescription() );
			}
		}

		country_map = (HashMap) operation.getCountriesMap().get( "99" );
		if ( country_map != null )
		{
			for ( it = country_map.values().iterator(); it.hasNext(); )
			{
				field = (MetaSignedField) it.next();
				common_fields.put( field.getName(), field.getDescription() );
			}
		}

		out.println( "\tpublic interface COMMON {" );
		for ( it = common_fields.entrySet().iterator(); it.hasNext(); )
		{
			entry = (Map.Entry) it.next();
			out.println( new StringBuilder( "\t\t/** " ).append( entry.getValue() ).append( " */" ).toString() );
			out.println( new StringBuilder( "\t\tpublic static final String " ).append( const_prefix ).append( Util.normalizeJavaName( (String) entry.getKey() ) ).append( " =\"" )
					.append( entry.getKey() ).append( "\";" ).toString() );
		}
		out.println( "\t}" );

		Iterator it_country = operation.getCountriesMap().entrySet().iterator();
		while ( it_country.hasNext() )
		{
			entry = (Map.Entry) it_country.next();
			// The "*" and "99" maps were already merged into COMMON, so they are skipped here.
			String country = ( (String) entry.getKey() ).toUpperCase();
			if ( country.equalsIgnoreCase( "*" ) || country.equalsIgnoreCase( "99" ) ) continue;

			boolean hasCountrySpecific = false;
			for ( it = ( (Map) entry.getValue() ).values().iterator(); it.hasNext(); )
			{
				field = (MetaSignedField) it.next();
				// Fields already in COMMON are left out; the country interface inherits them
				// through extends COMMON.
				if ( common_fields.containsKey( field.getName() ) ) continue;
				if ( !hasCountrySpecific )
				{
					out.println( new StringBuilder( "\tpublic interface " ).append( ( (String) entry.getKey() ).toUpperCase() ).append( " extends COMMON {" ).toString() );
					hasCountrySpecific = true;
				}
				out.println( new StringBuilder( "\t\t/** " ).append( field.getDescription() ).append( " */" ).toString() );
				out.println( new StringBuilder( "\t\tpublic final String " ).append( const_prefix ).append( Util.normalizeJavaName( field.getName() ) ).append( " =\"" )
						.append( field.getName() ).append( "\";" ).toString() );
			}
			if ( hasCountrySpecific ) out.println( "\t}" );
		}

		// Callers such as Period check this name-to-description map to decide whether a field
		// belongs to COMMON.
		return common_fields;
	}

}
