package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: VALBS
 * <p>
 * Valuation of the current wage type with its valuation basis;
 * the parameter selects the valuation basis, blank for the one of the wage type.
 */
public class VALBS extends DefaultOperationProcessor
{
	private VALBS()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		if ( Util.isEmptyStringOrSpaces( op.getParam() ) ) output.add( "wtype.hasValuationBasis()" );
		else
			output.add( new StringBuilder( "wtype.hasValuationBasis(\"" ).append( Util.abapString2Java( op.getParam().trim() ) ).append( "\")" ).toString() );
	}

	/**
	 * Returns the ABAP parameter of the java argument of hasValuationBasis.
	 */
	public static String convertJavaParam( String javaParam )
	{
		if ( javaParam == null ) return " ";
		String param = javaParam.trim();
		if ( param.length() == 0 ) return " ";
		if ( param.charAt( 0 ) == '"' ) param = param.substring( 1, param.lastIndexOf( '"' ) );
		return Util.javaString2Abap( param );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return VALBS.m_processor;
	}
	private static OperationProcessor m_processor = new VALBS();
}
