package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;

/**
 * Operation: ADDWT / SUBWT
 * <p>
 * The sign holds the code of the table the wage type is added to (subtracted from),
 * blank for the output table, '&amp;' for a variable; the parameter names the wage type,
 * '*' for the current one.
 */
public class AddSubWT extends DefaultOperationProcessor
{
	private AddSubWT()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		boolean add = op.getOperation().equalsIgnoreCase( "ADDWT" );
		String param = op.getParam() == null ? "" : op.getParam().trim();
		char code = Util.isEmptyStringOrSpaces( op.getSign() ) ? Table.ADDWT_TABLE_OUTPUT_CODE : op.getSign().charAt( 0 );

		if ( param.length() == 0 )
		{
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		// Variable: the wage type is kept under the given name
		if ( code == Table.TABLE_VARIABLE_CODE )
		{
			output.add( new StringBuilder( "Tables.VAR." ).append( add ? "addWageType" : "subtractWageType" ).append( "(\"" ).append( Util.abapString2Java( param ) ).append( "\", wtype)" ).toString() );
			return;
		}

		// Result table without split indicators is the result table
		if ( code == Table.ADDWT_TABLE_CODE_RT_NO_SPLIT ) code = Table.ADDWT_TABLE_CODE_RT_DEFUALT;

		String table = Table.getTableByCode( String.valueOf( code ), Table.MAP_ADDWT );
		if ( table == null )
		{
			output.add( Util.getJavaErrorLine( "Unknown table" ) );
			super.generateExecCode( op, output );
			return;
		}

		output.add( new StringBuilder( table ).append( add ? ".addWageType(" : ".subtractWageType(" ).append( getJavaWageType( op, param ) ).append( ")" ).toString() );
	}

	/**
	 * Returns the java expression of the wage type named by the parameter.
	 */
	private static String getJavaWageType( OperationStructure op, String param )
	{
		if ( param.equals( "*" ) ) return "wtype";
		// a mask keeps the characters of the current wage type where it has '*'
		if ( param.indexOf( '*' ) >= 0 ) return new StringBuilder( "wtype.duplicate(\"" ).append( param ).append( "\")" ).toString();

		op.setElement( param, OperationStructure.TYPE_WAGE_TYPE );
		return new StringBuilder( "new " ).append( op.getElement() ).append( "(wtype)" ).toString();
	}

	public static String getAbapOperation( String javaOperation )
	{
		if ( javaOperation.startsWith( "add" ) ) return "ADDWT";
		else if ( javaOperation.startsWith( "subtract" ) ) return "SUBWT";
		else
			return null;
	}

	public static String getAbapParameter( String javaParameter )
	{
		String param = javaParameter.trim();
		if ( param.equals( "wtype" ) ) return "*";
		if ( param.charAt( 0 ) == '"' ) return Util.javaString2Abap( param.substring( 1, param.lastIndexOf( '"' ) ) );
		int index = param.indexOf( ".duplicate(\"" );
		if ( index >= 0 )
		{
			index += ".duplicate(\"".length();
			return param.substring( index, param.indexOf( '"', index ) );
		}
		return OperationStructure.getAbapFromElement( param );
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return AddSubWT.m_processor;
	}
	private static OperationProcessor m_processor = new AddSubWT();
}
