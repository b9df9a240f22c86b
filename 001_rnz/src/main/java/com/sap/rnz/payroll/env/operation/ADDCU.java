package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: ADDCU
 * <p>
 * Adds a wage type to its cumulations in the cumulated result table.
 * The parameter names the wage type, blank or '*' for the current one.
 */
public class ADDCU extends DefaultOperationProcessor
{
	private ADDCU()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		String wagetype = "wtype";
		if ( !Util.isEmptyStringOrSpaces( op.getParam() ) && !op.getParam().trim().equals( "*" ) )
		{
			op.setElement( op.getParam(), OperationStructure.TYPE_WAGE_TYPE );
			if ( op.getElement() == null )
			{
				output.add( Util.getJavaErrorLine( "Invalid wage type" ) );
				super.generateExecCode( op, output );
				return;
			}
			wagetype = new StringBuilder( "new " ).append( op.getElement() ).append( "(wtype)" ).toString();
		}

		output.add( new StringBuilder( "Tables.CRT.addCumulativeWageTypes(" ).append( wagetype ).append( ")" ).toString() );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return ADDCU.m_processor;
	}
	private static OperationProcessor m_processor = new ADDCU();
}
