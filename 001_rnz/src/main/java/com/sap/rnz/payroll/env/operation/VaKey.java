package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: VAKEY
 * <p>
 * The variable key is the value of a field of the table activated by TABLE;
 * it is the decision key of the rule.
 */
public class VaKey extends DefaultOperationProcessor
{
	private VaKey()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		String field = Util.isEmptyStringOrSpaces( op.getField() ) ? op.getParam() : op.getField();
		if ( Util.isEmptyStringOrSpaces( field ) )
		{
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		output.add( new StringBuilder( Table.getTableByCode( "B", Table.MAP_CONST ) ).append( ".readField(\"" ).append( Util.abapString2Java( field.trim() ) ).append( "\")" ).toString() );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return VaKey.m_processor;
	}
	private static OperationProcessor m_processor = new VaKey();
}
