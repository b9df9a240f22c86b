/*
 * Generates a multiply-and-assign or divide-and-assign call between wage type data fields from a
 * three-letter parameter, and rebuilds that parameter and the operation name from the Java form.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: MULTI / DIVID
 */
public class MultiDivid extends DefaultOperationProcessor
{
	private MultiDivid()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		StringBuffer result = new StringBuffer();

		result.append( "wtype." );
		// Parameter letters 0 and 1 are the operands and letter 2 is the target, so the parameter
		// needs at least three characters.
		result.append( WageTypeDataBucket.getJavaField( op.getParam().charAt( 2 ) ) );
		if ( op.getOperation().equalsIgnoreCase( "MULTI" ) ) result.append( ".multiplyAndAssign(wtype." );
		else
			result.append( ".divideAndAssign(wtype." );
		result.append( WageTypeDataBucket.getJavaField( op.getParam().charAt( 0 ) ) );
		result.append( ", wtype." );
		result.append( WageTypeDataBucket.getJavaField( op.getParam().charAt( 1 ) ) );
		result.append( ")" );

		output.add( result.toString() );
	}

	public static String getAbapParam( String operatorA, String operatorB, String operatorC )
	{
		// Reverses the order: target A and operands B, C give B C A, so amt, num, rte give NRA.
		return new StringBuilder( String.valueOf( operatorB.toUpperCase().substring( 0, 1 ) ) ).append( operatorC.toUpperCase().substring( 0, 1 ) ).append( operatorA.toUpperCase().substring( 0, 1 ) )
				.toString();
	}

	public static String getAbapOperation( String javaOperaton )
	{
		// Anything not starting with lowercase m or d yields null.
		switch ( javaOperaton.charAt( 0 ) )
		{
			case 'm' :
				return "MULTI";
			case 'd' :
				return "DIVID";
			default :
				return null;
		}
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return MultiDivid.m_processor;
	}
	private static OperationProcessor m_processor = new MultiDivid();
}
