/*
 * Emits calls that eliminate or reset table splits for an ELIMI/REST operation, chosen by whether
 * the operation starts with 'E', and converts the emitted argument list back into the parameter.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: ELIMI / REST
 */
public class ElimiRest extends DefaultOperationProcessor
{
	private ElimiRest()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		if ( Util.isEmptyString( op.getParam() ) || op.getParam().trim().length() == 0 )
		{
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		// A '*' anywhere gives the no-argument call, and other characters are ignored.
		if ( op.getParam().indexOf( "*" ) >= 0 )
		{
			if ( op.getOperation().charAt( 0 ) == 'E' ) output.add( "Tables.eliminateSplits()" );
			else
				output.add( "Tables.resetSplits()" );

			return;
		}

		StringBuffer result = new StringBuffer( op.getOperation().charAt( 0 ) == 'E' ? "Tables.eliminateSplits( " : "Tables.resetSplits( " );
		// Each parameter character becomes a Tables.Period constant: ELIMI with AB gives
		// Tables.eliminateSplits( Tables.PeriodA, Tables.PeriodB).
		for ( int i = 0; i < op.getParam().trim().length(); i++ )
		{
			if ( i != 0 ) result.append( ", " );
			result.append( "Tables.Period" );
			result.append( op.getParam().charAt( i ) );
		}
		result.append( ')' );
		output.add( result.toString() );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return ElimiRest.m_processor;
	}
	private static OperationProcessor m_processor = new ElimiRest();

	public static String getAbapParam( String param )
	{
		// A blank argument list maps back to "*"; otherwise the result is the split characters
		// joined together, so the example above returns AB.
		if ( param.trim().length() == 0 ) return "*";
		int idx = -1;
		String result = "";
		while ( ( idx = param.indexOf( "Tables.Period", idx ) ) >= 0 )
		{
			// The character after each "Tables.Period" is the split indicator
			idx += "Tables.Period".length();
			result = new StringBuilder( String.valueOf( result ) ).append( param.charAt( idx ) ).toString();
		}
		return result;
	}

}
