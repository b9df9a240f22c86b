package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.io.PrintWriter;
import java.util.List;

/**
 * Operation: ? / T
 */
public class Absence extends DefaultOperationProcessor
{
	private Absence()
	{
	}

	@Override
	public void generateInitCode( OpParser parser, String output_path, String param ) throws Exception
	{
		PrintWriter out = Util.getOutputWriter( output_path, "Absence.java" );
		out.println( "package operations;" );

		out.println( "public final class Absence {" );
		out.println();

		// #1
		// 0=Absence record starts and ends in the payroll period
		// 1=Absence record starts and ends in the payroll period
		// 2=Absence record starts and ends after the payroll period
		// 3=Absence record starts and ends in the payroll period
		out.println( "\t/** Absence record starts and ends in the payroll period */" );
		out.println( "\tpublic final static String history0 = \"0\";" );

		out.println( "\t/** Absence record starts and ends in the payroll period */" );
		out.println( "\tpublic final static String history1 = \"1\";" );

		out.println( "\t/** Absence record starts and ends after the payroll period */" );
		out.println( "\tpublic final static String history2 = \"2\";" );

		out.println( "\t/** Absence record starts and ends in the payroll period */" );
		out.println( "\tpublic final static String history3 = \"3\";" );

		out.println();

		// #2
		// 1=No change has been made to the weekly working time before the start of the absence record
		// 2=A change has been made to the weekly working time before the start of the absence record
		out.println( "\t/** No change has been made to the weekly working time before the start of the absence record */" );
		out.println( "\tpublic final static String current1 = \"1\";" );

		out.println( "\t/** A change has been made to the weekly working time before the start of the absence record */" );
		out.println( "\tpublic final static String current2 = \"2\";" );

		out.println();

		out.println( "\tpublic final static String undefined = \"*\";" );

		out.println();

		out.println( "\tpublic final static String checkHistory(){ return undefined;};" );
		out.println( "\tpublic final static String checkCurrent(){ return undefined;};" );

		out.println( "}" );

		out.close();
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		if ( Util.isEmptyString( op.getSign() ) )
		{
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		switch ( op.getSign().charAt( 0 ) )
		{
			case '?' :
				output.add( "Absence.checkHistory()" );
				break;
			case 'T' :
				output.add( "Absence.checkCurrent()" );
				break;
			default :
				output.add( Util.getJavaErrorLine( "Unknown sign" ) );
				super.generateExecCode( op, output );
				break;
		}
	}

	public String generateVariantCode( OperationStructure op, String key, String value )
	{
		// For variants '*' parameter depends on the operation, so we convert it accordingly
		if ( value.equals( "*" ) ) value = "Absence.undefined";
		else
		{
			switch ( op.getSign().charAt( 0 ) )
			{
				case '?' :
					value = new StringBuilder( "Absence.history" ).append( value ).toString();
					break;
				case 'T' :
					value = new StringBuilder( "Absence.current" ).append( value ).toString();
					break;
			}
		}
		return new StringBuilder( String.valueOf( key ) ).append( ".equals( " ).append( value ).append( " )" ).toString();
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return Absence.m_processor;
	}
	private static OperationProcessor m_processor = new Absence();

	public static String getSign( String param )
	{
		if ( param.equals( "checkHistory" ) ) return "?";
		else if ( param.equals( "checkCurrent" ) ) return "T";
		else throw new RuntimeException( "Unknown function" );
	}
}
