/*
 * Generates code for the PPPAR operation, for program class 'C' only. generateInitCode must run
 * first on the shared instance. It loads the operation metadata and writes Period.java with a stub
 * read method and the field-constant interfaces. It keeps the common-field map and the metadata in
 * instance fields, and generateExecCode uses both to choose how each field reference is written.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.MetaOperation;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationParseException;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * Operation: PPPAR
 */
public class Period extends DefaultOperationProcessor
{
	private Period()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		// Any program class other than 'C' is rejected before any output is added.
		if ( op.getProgramClass() != 'C' ) throw new IllegalArgumentException( "PPPAR - timemenagement is not handled" );

		// m_common_fields stays null until generateInitCode has run. Lookup order: a COMMON
		// constant first, then a constant in the operation's country interface, and otherwise the
		// raw field name as a string literal.
		if ( m_common_fields.containsKey( op.getField() ) )
		{

			output.add( new StringBuilder( "Period.read(Period.COMMON.OP_" ).append( Util.normalizeJavaName( op.getField() ) ).append( ")" ).toString() );
		}
		else if ( m_payroll_operation_struc.getSignedField( op.getField(), op.getCountry().getCountryName() ) != null )
		{

			output.add( new StringBuilder( "Period.read(Period." ).append( op.getCountry().getCountryName() ).append( ".OP_" ).append( Util.normalizeJavaName( op.getField() ) ).append( ")" ).toString() );
		}
		else
			output.add( new StringBuilder( "Period.read(\"" ).append( op.getField() ).append( "\")" ).toString() );
	}

	public void generateInitCode( OpParser parser, String output_path, String param ) throws Exception
	{
		PrintWriter out = Util.getOutputWriter( output_path, "Period.java" );
		try
		{
			// Parse failures are only logged at INFO, and generation continues with whatever
			// structure the field already holds.
			m_payroll_operation_struc = parser.getOperationStructure( "PPPAR", "C" );
		}
		catch ( OperationParseException e )
		{
			Logger.getDefault().log( ILogger.Severity.INFO, e );
		}
		catch ( PayrollToolsException e )
		{
			Logger.getDefault().log( ILogger.Severity.INFO, e );
		}

		out.println( "package operations;" );
		out.println( "public final class Period {" );

		out.println();
		// The generated read returns an empty string for every key.
		out.println( "\tpublic final static String read(String key){ return \"\"; }" );

		out.println();

		// CONST_PREFIX must stay "OP_" to match the literal prefix generateExecCode writes.
		m_common_fields = processOperationParamteres( m_payroll_operation_struc, CONST_PREFIX, out );

		out.println( "}" );

		out.close();
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return Period.m_processor;
	}
	private static OperationProcessor m_processor = new Period();

	private static final String CONST_PREFIX = "OP_";

	private Map m_common_fields = null;

	MetaOperation m_payroll_operation_struc = null;

}
