package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: ADDNA
 * <p>
 * Adds the number and amount of a wage type to the result table, the rate is not cumulated.
 * The parameter names the wage type, '*' for the current one.
 */
public class AddNA extends DefaultOperationProcessor
{
	private AddNA()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		if ( Util.isEmptyStringOrSpaces( op.getParam() ) )
		{
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		String param = op.getParam().trim();
		String wagetype = "wtype";
		if ( !param.equals( "*" ) )
		{
			op.setElement( param, OperationStructure.TYPE_WAGE_TYPE );
			if ( op.getElement() == null )
			{
				output.add( Util.getJavaErrorLine( "Invalid wage type" ) );
				super.generateExecCode( op, output );
				return;
			}
			wagetype = new StringBuilder( "new " ).append( op.getElement() ).append( "(wtype)" ).toString();
		}

		output.add( new StringBuilder( "Tables.RT.addNumberAmountWageType(" ).append( wagetype ).append( ")" ).toString() );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return AddNA.m_processor;
	}
	private static OperationProcessor m_processor = new AddNA();
}
