/*
 * Generates the Java line of an OUTWP operation, which reads one field of Tables.WPBP. The field
 * name comes from the operation's field, else its parameter, and is upper-cased. Names found in
 * the map built from m_fields are emitted as a Tables.WPBPTable constant, and any other name as a
 * string literal. The map is filled once at class load and is also handed out by getWPBPFields.
 */
package com.sap.rnz.payroll.env.operation;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Operation: OUTWP
 * <p>
 * Reads a field of the current work center/basic pay split (table WPBP),
 * its value is the decision key of the rule.
 */
public class OutWP extends DefaultOperationProcessor
{
	private OutWP()
	{
	}

	@Override
	public void generateExecCode( OperationStructure op, List output )
	{
		// A blank field falls back to the parameter; only when both are blank is it an error.
		String field = Util.isEmptyStringOrSpaces( op.getField() ) ? op.getParam() : op.getField();
		if ( Util.isEmptyStringOrSpaces( field ) )
		{
			// The error line comes first, then whatever the default processor emits, and no read
			// is generated.
			output.add( Util.getJavaErrorLine( "Empty code" ) );
			super.generateExecCode( op, output );
			return;
		}

		// Example: a field " kostl " becomes KOSTL, a known name, giving
		// Tables.WPBP.readField(Tables.WPBPTable.KOSTL); "zfoo" becomes ZFOO, not in the map,
		// giving readField with that name passed through abapString2Java as a string.
		field = field.trim().toUpperCase();
		if ( m_wpbp_fields.containsKey( field ) ) output.add( new StringBuilder( "Tables.WPBP.readField(Tables.WPBPTable." ).append( field ).append( ")" ).toString() );
		else
			output.add( new StringBuilder( "Tables.WPBP.readField(\"" ).append( Util.abapString2Java( field ) ).append( "\")" ).toString() );
	}

	/**
	 * Returns the fields of table WPBP: name, description.
	 */
	public static Map getWPBPFields()
	{
		// The live map, not a copy, sorted by name; generateExecCode looks names up in this same
		// map.
		return m_wpbp_fields;
	}

	public static OperationProcessor getInstance( Object environment )
	{
		return OutWP.m_processor;
	}
	private static OperationProcessor m_processor = new OutWP();

	/** Fields of the work center/basic pay table: {name, description} */
	private static String[][] m_fields = {
		{ "APZNR", "Work center/basic pay split indicator" },
		{ "BEGDA", "Start date" },
		{ "ENDDA", "End date" },
		{ "MASSN", "Action type" },
		{ "MASSG", "Reason for action" },
		{ "STAT1", "Customer-specific status" },
		{ "STAT2", "Employment status" },
		{ "STAT3", "Special payment status" },
		{ "BUKRS", "Company code" },
		{ "WERKS", "Personnel area" },
		{ "PERSG", "Employee group" },
		{ "PERSK", "Employee subgroup" },
		{ "VDSK1", "Organizational key" },
		{ "GSBER", "Business area" },
		{ "BTRTL", "Personnel subarea" },
		{ "JUPER", "Legal person" },
		{ "ABKRS", "Payroll area" },
		{ "ANSVH", "Work contract" },
		{ "KOSTL", "Cost center" },
		{ "ORGEH", "Organizational unit" },
		{ "PLANS", "Position" },
		{ "STELL", "Job" },
		{ "KOKRS", "Controlling area" },
		{ "TRFAR", "Pay scale type" },
		{ "TRFGB", "Pay scale area" },
		{ "TRFGR", "Pay scale group" },
		{ "TRFST", "Pay scale level" },
		{ "BSGRD", "Capacity utilization level" },
		{ "DIVGV", "Working hours per payroll period" },
		{ "EMPCT", "Employment percentage" },
		{ "ARBST", "Daily working hours" },
		{ "WKWDY", "Weekly workdays" },
		{ "SCHKZ", "Work schedule rule" },
		{ "TEILK", "Part-time employee" }
	};

	private static Map m_wpbp_fields = new TreeMap();

	/**
	 * Runs after the static declarations above it in textual order, so m_fields and the empty map
	 * already exist when it fills the map.
	 */
	static
	{
		for ( int i = 0; i < m_fields.length; i++ )
		{
			m_wpbp_fields.put( m_fields[i][0], m_fields[i][1] );
		}
	}
}
