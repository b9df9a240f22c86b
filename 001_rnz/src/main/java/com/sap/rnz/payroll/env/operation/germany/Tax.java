/*
 * Generates the Java for the German DST operation: each rule becomes a call to Tax.read with the
 * field, either as a constant of Tax.COMMON when the field is among the common fields, or as a
 * string literal otherwise. generateInitCode parses the operation's parameters and writes
 * Tax.java, which holds read and COMMON. The map it returns is shared through the singleton with
 * generateExecCode, so it must run first for constants to be emitted; until then the map is empty
 * and every field becomes a literal.
 */
package com.sap.rnz.payroll.env.operation.germany;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.DefaultOperationProcessor;
import com.sap.rnz.payroll.env.operation.OperationProcessor;
import com.sap.rnz.payroll.env.operation.r3.MetaOperation;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationParseException;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Operation: DST (Germany)
 * <p>
 * Reads a field of the German tax data of the employee;
 * its value is the decision key of the rule.
 */
public class Tax extends DefaultOperationProcessor
{
	private Tax()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		// The field takes precedence over the parameter; when both are blank, an error line and
		// the default code are emitted instead.
		String field = Util.isEmptyStringOrSpaces( op.getField() ) ? op.getParam() : op.getField();
		if ( Util.isEmptyStringOrSpaces( field ) )
		{
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		// Trimmed so that padding neither blocks the lookup in the common fields nor ends up
		// inside the literal.
		field = field.trim();
		if ( m_common_fields.containsKey( field ) ) output.add( new StringBuilder( "Tax.read(Tax.COMMON." ).append( CONST_PREFIX ).append( Util.normalizeJavaName( field ) ).append( ")" ).toString() );
		else
			output.add( new StringBuilder( "Tax.read(\"" ).append( Util.abapString2Java( field ) ).append( "\")" ).toString() );
	}

	@Override
	public void generateInitCode( OpParser parser, String output_path, String param ) throws Exception
	{
		MetaOperation operation = null;
		try
		{
			// Parse failures are only logged, leaving operation null, so Tax.java gets an empty
			// COMMON interface.
			operation = parser.getOperationStructure( param, "C" );
		}
		catch ( OperationParseException e )
		{
			Logger.getDefault().log( ILogger.Severity.INFO, e );
		}
		catch ( PayrollToolsException e )
		{
			Logger.getDefault().log( ILogger.Severity.INFO, e );
		}

		PrintWriter out = Util.getOutputWriter( output_path, "Tax.java" );
		out.println( "package operations;" );
		out.println( "public final class Tax {" );
		out.println();
		out.println( "\t/** Reads a field of the tax data */" );
		out.println( "\tpublic final static String read(String key){ return \"\"; }" );
		out.println();

		if ( operation != null ) m_common_fields = processOperationParamteres( operation, CONST_PREFIX, out );
		else
			out.println( "\tpublic interface COMMON {}" );

		out.println( "}" );
		out.close();
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return Tax.m_processor;
	}
	private static OperationProcessor m_processor = new Tax();

	/**
	 * Prepended to the normalized field name to form the constant's name inside COMMON.
	 */
	private static final String CONST_PREFIX = "OP_";

	private Map m_common_fields = new HashMap();
}
