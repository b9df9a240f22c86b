/*
 * Translates an averages operation parameter into a call on a generated Averages class, and back
 * again. generateInitCode writes that class with empty static methods so that the emitted calls
 * compile. generateExecCode maps STOP, REL, a '+'-prefixed count or a plain count onto stop,
 * set_period, extend or calculate. getParameter rebuilds the parameter text from a function name
 * and value. One shared instance serves every environment.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.io.PrintWriter;
import java.util.List;

/**
 * Operation: averages
 */
public class Averages extends DefaultOperationProcessor
{
	private Averages()
	{
	}

	@Override
	public void generateInitCode( OpParser parser, String output_path, String param ) throws Exception
	{
		// Writes Averages.java under output_path; the methods are no-ops that serve only as call
		// targets for the emitted lines.
		PrintWriter out = Util.getOutputWriter( output_path, "Averages.java" );
		out.println( "package operations;" );
		out.println( "public final class Averages {" );
		out.println( "\tpublic final static void stop(){};" );

		out.println( "\tpublic final static void set_period(){};" );

		/**
		 * Extend period
		 */
		out.println( "\tpublic final static void extend(int range){};" );

		/**
		 * Extend period
		 */
		out.println( "\tpublic final static void extend(char type, int range){};" );

		/**
		 * Calculate average
		 */
		out.println( "\tpublic final static void calculate(int value){};" );

		/**
		 * Calculate average
		 */
		out.println( "\tpublic final static void calculate(char type, int value){};" );

		out.println( "}" );

		out.close();
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		if ( Util.isEmptyString( op.getParam() ) )
		{
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		if ( op.getParam().trim().equalsIgnoreCase( "STOP" ) ) output.add( "Averages.stop()" );
		else if ( op.getParam().trim().equalsIgnoreCase( "REL" ) ) output.add( "Averages.set_period()" );
		else
		{

			try
			{
				String command;
				int val;
				// A leading '+' selects extend and is stripped before parsing; otherwise the whole
				// trimmed text is the number. A lone '+' leaves an empty string, which fails to
				// parse and lands in the Invalid format branch.
				if ( op.getParam().charAt( 0 ) == '+' )
				{
					command = "Averages.extend(";
					val = Integer.valueOf( op.getParam().substring( 1 ).trim() ).intValue();
				}
				else
				{
					command = "Averages.calculate(";
					val = Integer.valueOf( op.getParam().trim() ).intValue();
				}

				// Only 0 to 99 are accepted; out-of-range values reuse the parse-failure path.
				if ( val < 0 || val > 99 ) throw new NumberFormatException();

				// A blank sign gives one argument, otherwise the sign becomes a leading char
				// literal: param "+05" with no sign yields Averages.extend(5), and param "12" with
				// sign A yields Averages.calculate('A', 12).
				if ( Util.isEmptyStringOrSpaces( op.getSign() ) ) output.add( new StringBuilder( String.valueOf( command ) ).append( val ).append( ")" ).toString() );
				else
					output.add( new StringBuilder( String.valueOf( command ) ).append( "'" ).append( op.getSign() ).append( "', " ).append( val ).append( ")" ).toString() );
			}
			catch ( NumberFormatException e )
			{
				output.add( Util.getJavaErrorLine( "Invalid format" ) );
				super.generateExecCode( op, output );
			}
		}
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return Averages.m_processor;
	}
	private static OperationProcessor m_processor = new Averages();

	public static String getParameter( String function, String value )
	{
		String param;
		if ( function.equals( "set_period" ) ) param = "REL";
		else if ( function.equals( "stop" ) ) param = "STOP";
		else
		{
			// Example: extend with "5" gives "+05", calculate with "7" gives "07"; non-numeric
			// values or values outside 0 to 99 throw NumberFormatException.
			int val = Integer.valueOf( value );
			if ( val < 0 || val > 99 ) throw new NumberFormatException( "Incorrect value, valid range [0-99]" );
			param = value.trim();
			if ( param.length() == 1 ) param = new StringBuilder( "0" ).append( param ).toString();
			if ( function.equals( "extend" ) ) param = new StringBuilder( "+" ).append( param ).toString();
		}
		return param;
	}
}
