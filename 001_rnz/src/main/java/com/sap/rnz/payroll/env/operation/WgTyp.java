/*
 * Generates the WGTYP line that replaces the current wage type with a duplicate whose name is set,
 * incremented or decremented. The first character of the sign picks the wtype method, and the
 * trimmed parameter becomes its argument. getAbapSign maps those method names back to the sign.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: WGTYP
 * <p>
 * Changes the name of the current wage type: '=' sets it, '+' and '-' increment and decrement it;
 * a '*' in the name keeps the character of the current wage type.
 */
public class WgTyp extends DefaultOperationProcessor
{
	private WgTyp()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		// A missing sign or a blank parameter yields an error line plus the default code. Only the
		// sign's first character is examined.
		if ( Util.isEmptyString( op.getSign() ) || Util.isEmptyStringOrSpaces( op.getParam() ) )
		{
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		String function;
		// For example, sign "+" with parameter "10*" gives wtype =
		// wtype.duplicateIncrement("10*"). Any sign other than '=', '+' or '-' is reported as
		// unknown.
		switch ( op.getSign().charAt( 0 ) )
		{
			case '=' :
				function = "duplicateSet";
				break;
			case '+' :
				function = "duplicateIncrement";
				break;
			case '-' :
				function = "duplicateDecrement";
				break;
			default :
				output.add( Util.getJavaErrorLine( "Unknown sign" ) );
				super.generateExecCode( op, output );
				return;
		}

		output.add( new StringBuilder( "wtype = wtype." ).append( function ).append( "(\"" ).append( Util.abapString2Java( op.getParam().trim() ) ).append( "\")" ).toString() );
	}

	/**
	 * Reverses the switch in generateExecCode and gives null for any other name. param must not be
	 * null, since equals is called on it.
	 */
	public static String getAbapSign( String param )
	{
		if ( param.equals( "duplicateSet" ) ) return "=";
		else if ( param.equals( "duplicateIncrement" ) ) return "+";
		else if ( param.equals( "duplicateDecrement" ) ) return "-";
		else
			return null;
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return WgTyp.m_processor;
	}
	private static OperationProcessor m_processor = new WgTyp();
}
