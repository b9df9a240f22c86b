/*
 * Maps an LRT status operation's sign to a status setter or getter on Tables.LRT, and builds
 * comparisons of a key against an LRT status for variant code.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: LRT status
 */

public class ProcessLRT extends DefaultOperationProcessor
{
	private ProcessLRT()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		if ( Util.isEmptyString( op.getSign() ) )
		{
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		// Only the first character picks the case, but the whole sign is appended to the constant
		// name. '?' reads the status; any other sign produces an error line followed by the base
		// class output.
		switch ( op.getSign().charAt( 0 ) )
		{
			case 'N' :
			case 'Y' :
			case 'V' :
				output.add( new StringBuilder( "Tables.LRT.setStatus(Tables.LRT." ).append( op.getSign() ).append( ")" ).toString() );
				break;
			case '?' :
				output.add( "Tables.LRT.getStatus()" );
				break;
			default :
				output.add( Util.getJavaErrorLine( "Unknown sign" ) );
				super.generateExecCode( op, output );
				break;
		}
	}

	public String generateVariantCode( OperationStructure op, String key, String value )
	{
		if ( Util.isEmptyStringOrSpaces( value ) ) throw new RuntimeException( "Invalid function parameter" );

		// N, Y and V are qualified as Tables.LRT constants; any other value is inserted as
		// written, giving key.equals( value ).
		switch ( value.charAt( 0 ) )
		{
			case 'N' :
			case 'Y' :
			case 'V' :
				return new StringBuilder( String.valueOf( key ) ).append( ".equals( " ).append( "Tables" ).append( ".LRT." ).append( value ).append( " )" ).toString();
			default :
				return new StringBuilder( String.valueOf( key ) ).append( ".equals( " ).append( value ).append( " )" ).toString();
		}
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return ProcessLRT.m_processor;
	}
	private static OperationProcessor m_processor = new ProcessLRT();
}
