package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: VWTCL
 * <p>
 * Queries the value of a processing class of the current wage type;
 * the value is the decision key of the rule.
 */
public class VWTCL extends DefaultOperationProcessor
{
	protected VWTCL()
	{
	}

	/** The wage type method that reads the value of a processing class. */
	protected String getValueMethod()
	{
		return "getValue";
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

		op.setElement( op.getParam().trim(), OperationStructure.TYPE_PROCESSING_CLASS );
		if ( op.getElement() == null )
		{
			output.add( Util.getJavaErrorLine( "Invalid processing class" ) );
			super.generateExecCode( op, output );
			return;
		}
		output.add( new StringBuilder( "wtype." ).append( getValueMethod() ).append( "(new " ).append( op.getElement() ).append( "())" ).toString() );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return VWTCL.m_processor;
	}
	private static OperationProcessor m_processor = new VWTCL();
}
