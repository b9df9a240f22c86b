package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: OPIND
 * <p>
 * Sets the operation indicator of the current wage type: its number and amount change sign.
 */
public class OPIND extends DefaultOperationProcessor
{
	private OPIND()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		output.add( "wtype.number.invert(); wtype.amount.invert()" );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return OPIND.m_processor;
	}
	private static OperationProcessor m_processor = new OPIND();
}
