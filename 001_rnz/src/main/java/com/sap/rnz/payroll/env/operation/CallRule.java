/*
 * Turns a rule-call operation into a call of the rule's main function with an employee subgroup
 * argument and a wage type argument. Static helpers read those arguments back into the ABAP sign
 * and additional fields.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: Call Rule
 */
public class CallRule extends DefaultOperationProcessor
{
	private CallRule()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		StringBuffer result = new StringBuffer();

		// The rule's element is set from the parameter and read back as the call target.
		op.setElement( op.getParam(), 1 );
		result.append( op.getElement() );

		result.append( new StringBuilder( "." ).append( NameProvider.RULE.getMainFunction() ).append( "( " ).toString() );

		String wtype = "wtype";
		String esg = "group";

		// Sign 'G': call without a wage type
		if ( op.getSign() != null && op.getSign().equalsIgnoreCase( "G" ) ) wtype = "null";

		// Not a group rule
		if ( op.getAdditional() != null && op.getAdditional().length() > 0 )
		{
			char esgCode = op.getAdditional().charAt( 0 );

			// A blank first character keeps the group argument; '*' maps to the ESGANY constant
			// and any other character c to the ESGc constant, each wrapped in a new subgroup
			// object.
			if ( esgCode != ' ' )
			{
				esg = new StringBuilder( "new " ).append( NameProvider.EMPSUBGROUP.getFullClassName() ).append( "(" ).append( NameProvider.EMPSUBGROUP.getFullClassName() ).toString();
				if ( esgCode == '*' ) esg = new StringBuilder( String.valueOf( esg ) ).append( ".ESGANY)" ).toString();
				else
					esg = new StringBuilder( String.valueOf( esg ) ).append( ".ESG" ).append( esgCode ).append( ")" ).toString();
			}
		}

		result.append( esg ).append( ", " ).append( wtype ).append( ")" );
		output.add( result.toString() );

		// GCY returns after the rule call
		if ( op.getOperation().equalsIgnoreCase( "GCY" ) ) output.add( "return" );
	}

	public static String getAbapName( String param )
	{
		return Util.javaName2AbapName( param );
	}

	public static String getAbapSign( String param )
	{
		// Inverse of the sign rule: a wtype argument of null means sign G, anything else a blank
		// sign.
		return param.equalsIgnoreCase( "null" ) ? "G" : " ";
	}

	public static String getAbapAdditional( String param )
	{
		if ( param.equalsIgnoreCase( "group" ) ) return " ";
		int index = param.indexOf( ".ESG" );

		if ( index < 0 ) throw new IllegalArgumentException( "Unable to parse rule EmployeeSubgroupGroup" );

		index += ".ESG".length();
		// Reads the two characters after .ESG. For ESGANY they are AN, and the 'N' maps back to
		// '*'; for ESG1) they are 1), and the first character is returned. Fewer than two
		// characters throw StringIndexOutOfBoundsException.
		String value = param.substring( index, ( index + 2 ) );
		if ( 'N' == value.charAt( 1 ) ) return "*";
		else
			return value.substring( 0, 1 );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return CallRule.m_processor;
	}
	private static OperationProcessor m_processor = new CallRule();
}
