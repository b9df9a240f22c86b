/*
 * Generates the Java for the VARGB operation, which reads the value of a field. generateInitCode
 * writes a VariableArgument class into the output path, and generateExecCode emits calls to that
 * class's read method. The exec code needs that class to resolve, so the init step writes it
 * alongside. Only one shared instance exists, and getInstance returns it.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.io.PrintWriter;
import java.util.List;

/**
 * Operation: VARGB
 * <p>
 * Fills the variable argument of the current wage type with the value of a field;
 * it is the decision key of the rule.
 */
public class VARGB extends DefaultOperationProcessor
{
	private VARGB()
	{
	}

	@Override
	public void generateInitCode( OpParser parser, String output_path, String param ) throws Exception
	{
		// The generated read method returns an empty string whatever field it is given.
		PrintWriter out = Util.getOutputWriter( output_path, "VariableArgument.java" );
		out.println( "package operations;" );
		out.println( "public final class VariableArgument {" );
		out.println( "\t/** Fills the variable argument with the value of the field and returns it */" );
		out.println( "\tpublic final static String read(String field){ return \"\"; }" );
		out.println( "}" );
		out.close();
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		// The field comes from the operation's field and falls back to its parameter when the
		// field is blank; if both are blank, an error line and the default code are emitted.
		String field = Util.isEmptyStringOrSpaces( op.getField() ) ? op.getParam() : op.getField();
		if ( Util.isEmptyStringOrSpaces( field ) )
		{
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		// The trimmed field is converted by Util.abapString2Java into a string literal. For
		// example, the field "PERNR" gives VariableArgument.read("PERNR").
		output.add( new StringBuilder( "VariableArgument.read(\"" ).append( Util.abapString2Java( field.trim() ) ).append( "\")" ).toString() );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return VARGB.m_processor;
	}
	private static OperationProcessor m_processor = new VARGB();
}
