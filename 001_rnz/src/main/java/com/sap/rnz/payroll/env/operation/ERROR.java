/*
 * Generates the Java code of an ERROR operation. At initialization it writes a class Errors in
 * package operations, holding an empty static cancel method, to the output path. For each ERROR
 * operation it emits a call to that method. getInstance returns the one shared instance whatever
 * environment it is given.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.io.PrintWriter;
import java.util.List;

/**
 * Operation: ERROR
 * <p>
 * Cancels the payroll of the current personnel number.
 */
public class ERROR extends DefaultOperationProcessor
{
	private ERROR()
	{
	}

	@Override
	public void generateInitCode( OpParser parser, String output_path, String param ) throws Exception
	{
		PrintWriter out = Util.getOutputWriter( output_path, "Errors.java" );
		out.println( "package operations;" );
		out.println( "public final class Errors {" );
		out.println( "\t/** Cancels the payroll of the current personnel number */" );
		out.println( "\tpublic final static void cancel(){};" );
		out.println( "}" );
		out.close();
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		// The emitted line is the same for every ERROR operation; the sign and parameter are not
		// read.
		output.add( "Errors.cancel()" );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return ERROR.m_processor;
	}
	private static OperationProcessor m_processor = new ERROR();
}
