package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: FILLF
 * <p>
 * In the current work entry the fields specified are restored from the basic entry in the input table:
 * N - number, R - rate, A - amount.
 */
public class FILLF extends DefaultOperationProcessor
{
	private FILLF()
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

		StringBuffer flags = new StringBuffer();
		String param = op.getParam().trim().toUpperCase();
		for ( int i = 0; i < param.length(); i++ )
		{
			char flag = param.charAt( i );
			if ( flag == ' ' ) continue;
			if ( WageTypeDataBucket.getJavaField( flag ) == null )
			{
				output.add( Util.getJavaErrorLine( "Invalid field" ) );
				super.generateExecCode( op, output );
				return;
			}
			flags.append( flag );
		}

		output.add( new StringBuilder( "wtype.restore(\"" ).append( flags ).append( "\")" ).toString() );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return FILLF.m_processor;
	}
	private static OperationProcessor m_processor = new FILLF();
}
