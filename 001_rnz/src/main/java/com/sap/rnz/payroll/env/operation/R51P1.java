package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: R51P1
 * <p>
 * Wage type assignment (table T51P1): the field names the assignment indicator.
 * With sign '?' it queries whether the current wage type has a linked wage type
 * (the answer is the decision key of the rule), otherwise the linked wage type
 * becomes the current one. A react code rejects wage types without an assignment.
 */
public class R51P1 extends DefaultOperationProcessor
{
	private R51P1()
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

		String arguments = new StringBuilder( "(wtype, \"" ).append( Util.abapString2Java( field.trim() ) ).append( "\", " )
				.append( Util.isEmptyStringOrSpaces( op.getReact() ) ? "false" : "true" ).append( ")" ).toString();

		if ( !Util.isEmptyString( op.getSign() ) && op.getSign().charAt( 0 ) == '?' ) output.add( new StringBuilder( "Tables.T51P1.hasLinkedWageType" ).append( arguments ).toString() );
		else
			output.add( new StringBuilder( "wtype = Tables.T51P1.getLinkedWageType" ).append( arguments ).toString() );
	}

	/**
	 * Returns the ABAP field of the java indicator argument.
	 */
	public static String convertField( String javaField )
	{
		String field = javaField.trim();
		if ( field.length() > 0 && ( field.charAt( 0 ) == '"' || field.charAt( 0 ) == '\'' ) ) field = field.substring( 1, field.length() - 1 );
		return Util.javaString2Abap( field );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return R51P1.m_processor;
	}
	private static OperationProcessor m_processor = new R51P1();
}
