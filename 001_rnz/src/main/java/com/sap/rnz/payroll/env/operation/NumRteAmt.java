package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Operation: NUM / RTE / AMT
 * <p>
 * The sign is the operation on the number, rate or amount field of the current wage type
 * (see {@link WageTypeDataBucket}), the parameter its operand: a number, a constant (K),
 * a system variable (Y), a date (F), a variable (blank), a table field (B, I, J, &amp;)
 * or the same field of a wage type of a wage type table (A, C, E, H, L, ...; C may carry
 * the cumulation type before the wage type).
 */
public class NumRteAmt extends DefaultOperationProcessor
{
	private NumRteAmt()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		String function = Util.isEmptyString( op.getSign() ) ? null : WageTypeDataBucket.getJavaName( op.getSign().substring( 0, 1 ) );
		if ( function == null )
		{
			output.add( Util.getJavaErrorLine( "Unknown sign" ) );
			super.generateExecCode( op, output );
			return;
		}

		String operand = Util.isEmptyStringOrSpaces( op.getParam() ) ? op.getField() : op.getParam();
		if ( Util.isEmptyStringOrSpaces( operand ) )
		{
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		String value = getJavaOperand( op, operand );
		if ( value == null )
		{
			output.add( Util.getJavaErrorLine( "Invalid operand" ) );
			super.generateExecCode( op, output );
			return;
		}

		output.add( new StringBuilder( "wtype." ).append( WageTypeDataBucket.getJavaField( op.getOperation().charAt( 0 ) ) ).append( '.' ).append( function ).append( "(" ).append( value )
				.append( ")" ).toString() );
	}

	/**
	 * Returns the java expression of the ABAP operand, or null if it is not understood.
	 */
	private static String getJavaOperand( OperationStructure op, String operand )
	{
		String trimmed = operand.trim();
		if ( NUMBER.matcher( trimmed ).matches() ) return new StringBuilder( String.valueOf( trimmed ) ).append( 'd' ).toString();

		char code = operand.charAt( 0 );
		String name = Util.abapString2Java( operand.substring( 1 ).trim() );
		switch ( code )
		{
			case 'K' :
				return new StringBuilder( "new " ).append( NameProvider.CONSTANTS.getFullClassName() ).append( Util.normalizeJavaName( operand.substring( 1 ).trim() ) ).append( "()" ).toString();
			case 'Y' :
				return new StringBuilder( "OperationEnvironment.getDoubleSystemVariableValue(\"" ).append( name ).append( "\")" ).toString();
			case 'F' :
				return new StringBuilder( "OperationEnvironment.calculateDate(\"" ).append( name ).append( "\")" ).toString();
			case ' ' :
				return new StringBuilder( "OperationEnvironment.getDoubleVariableValue(\"" ).append( name ).append( "\")" ).toString();
		}

		// Table fields
		String table = Table.getTableByCode( String.valueOf( code ), Table.MAP_CONST );
		if ( table != null ) return new StringBuilder( String.valueOf( table ) ).append( ".readField(\"" ).append( name ).append( "\")" ).toString();

		// Wage type tables
		table = Table.getTableByCode( String.valueOf( code ), Table.MAP_NAR );
		if ( table == null ) return null;

		String wagetype = operand.substring( 1 ).trim();
		String extra = "";
		if ( code == Table.ADDWT_TABLE_CODE_RT_SPLIT ) extra = ", true";
		else if ( code == 'C' && wagetype.length() > 4 )
		{
			// cumulation type
			extra = new StringBuilder( ", \"" ).append( wagetype.charAt( 0 ) ).append( "\"" ).toString();
			wagetype = wagetype.substring( 1 ).trim();
		}

		String id;
		if ( wagetype.length() == 0 || wagetype.equals( "*" ) ) id = "wtype.ID";
		else
		{
			op.setElement( wagetype, OperationStructure.TYPE_WAGE_TYPE );
			if ( op.getElement() == null ) return null;
			id = new StringBuilder( String.valueOf( op.getElement() ) ).append( ".ID" ).toString();
		}

		return new StringBuilder( String.valueOf( table ) ).append( ".readWageType(" ).append( id ).append( extra ).append( ")" ).toString();
	}

	/**
	 * Returns the ABAP special case that stands between the table code and the wage type
	 * in the operand: the cumulation type of the cumulated result table.
	 * @param tablePrefix ABAP table code
	 * @param javaParameter rest of the java operand after the wage type
	 */
	public static String extractAbapSpecialCase( String tablePrefix, String javaParameter )
	{
		if ( tablePrefix == null || tablePrefix.length() == 0 || tablePrefix.charAt( 0 ) != 'C' ) return "";
		Matcher matcher = CUMULATION.matcher( javaParameter );
		return matcher.find() ? matcher.group( 1 ) : "";
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return NumRteAmt.m_processor;
	}
	private static OperationProcessor m_processor = new NumRteAmt();

	private static final Pattern NUMBER = Pattern.compile( "[0-9]+(\\.[0-9]+)?" );

	private static final Pattern CUMULATION = Pattern.compile( ",\\s*\"([^\"]*)\"" );
}
