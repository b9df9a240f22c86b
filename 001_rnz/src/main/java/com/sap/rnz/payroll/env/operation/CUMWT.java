package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: CUMWT
 * <p>
 * Queries the cumulations of a wage type, blank or '*' for the current one;
 * the answer is the decision key of the rule.
 */
public class CUMWT extends DefaultOperationProcessor
{
	private CUMWT()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		String id = "wtype.ID";
		if ( !Util.isEmptyStringOrSpaces( op.getParam() ) && !op.getParam().trim().equals( "*" ) )
		{
			op.setElement( op.getParam(), OperationStructure.TYPE_WAGE_TYPE );
			if ( op.getElement() == null )
			{
				output.add( Util.getJavaErrorLine( "Invalid wage type" ) );
				super.generateExecCode( op, output );
				return;
			}
			id = new StringBuilder( String.valueOf( op.getElement() ) ).append( ".ID" ).toString();
		}

		output.add( new StringBuilder( "OperationEnvironment.checkCumulations(" ).append( id ).append( ")" ).toString() );
	}

	/**
	 * Returns the ABAP parameter of the java argument of checkCumulations.
	 */
	public static String extractParam( String javaParam )
	{
		String param = javaParam.trim();
		if ( param.startsWith( "wtype" ) ) return "*";
		String name = NameProvider.WAGETYPE.getAbapName( param );
		return name == null ? param : name;
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return CUMWT.m_processor;
	}
	private static OperationProcessor m_processor = new CUMWT();
}
