/*
 * Checks the java lines that ConversionEnvironment generates for single rule operations, and the
 * reverse mapping of java lines back to operation text through SpecialOperationTransformer.
 * loadOperationModels writes a serialized image of operation models to a temporary file and loads
 * it into one shared OpParser, then builds and initialises the shared environment. exec builds an
 * Operation element as it appears in rule XML, turns it into an OperationStructure, and returns
 * the lines from generateExecCode. The CountryReference passed in records the wage types and
 * processing classes that the processors register. Its name also decides which country-specific
 * processors apply.
 */
package com.sap.rnz.payroll.env.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.rnz.payroll.code.ICountryReference;
import com.sap.rnz.payroll.env.ConversionEnvironment;
import com.sap.rnz.payroll.env.operation.r3.MetaOperation;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;
import com.sap.rnz.payroll.env.operation.r3.SpecialOperationTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The rules by which the operation processors turn R/3 rule operations into the java lines
 * of the generated rule code, and back (specialtrans.xml).
 */
public class OperationProcessorsTest
{
	/** Operation models (R/3 masks: O name, S sign, F field, V parameter, R react) */
	private static final String[][] MODELS = {
		{ "ADDWT", "OOOOOSVVVV" }, { "SUBWT", "OOOOOSVVVV" }, { "ADDNA", "OOOOOSVVVV" }, { "ADDCU", "OOOOOSVVVV" },
		{ "NUM", "OOOSVVVVVV" }, { "RTE", "OOOSVVVVVV" }, { "AMT", "OOOSVVVVVV" }, { "WGTYP", "OOOOOSVVVV" },
		{ "OUTWP", "OOOOOFFFFF" }, { "VAKEY", "OOOOOFFFFF" }, { "VARGB", "OOOOOFFFFF" }, { "CUMWT", "OOOOOVVVV" },
		{ "VWTCL", "OOOOOSVV" }, { "KPRCL", "OOOOOSVV" }, { "DST", "OOOSFFFFF" }, { "VALBS", "OOOOOV" },
		{ "R51P1", "OOOOOSFFFFFFFR" }, { "FILLF", "OOOOOSVVV" }, { "OPIND", "OOOOO" }, { "ERROR", "OOOOO" } };

	private static OpParser parser;
	private static ConversionEnvironment environment;

	/** Country reference that records what the processors register */
	static class CountryReference implements ICountryReference
	{
		final String name;
		/**
		 * TreeSets keep their contents sorted, so toString gives stable text for assertions such
		 * as "[/101]".
		 */
		final Set<String> wagetypes = new TreeSet<String>();
		final Set<String> processingclasses = new TreeSet<String>();

		CountryReference( String name )
		{
			this.name = name;
		}

		public void addProcessingClassValue( String pcn, String pcv )
		{
			// Only the processing class name is recorded; the value is dropped.
			processingclasses.add( pcn );
		}

		public void addWT( String wt )
		{
			wagetypes.add( wt );
		}

		/**
		 * Transaction types and infotype links are ignored, and isTT and isPCV answer false, so no
		 * processor ever sees one as known.
		 */
		public void addTT( String tt )
		{
		}

		public void addInfoTypeLink( String itn, String start_date, String end_date )
		{
		}

		public boolean isWT( String wt )
		{
			// Answers true only for wage types that an earlier operation registered on this same
			// instance through addWT.
			return wagetypes.contains( wt );
		}

		public boolean isTT( String tt )
		{
			return false;
		}

		public boolean isPCV( String pcn, String pcv )
		{
			return false;
		}

		public String getCountryName()
		{
			// The tests pass "99" for the default case and "CA" or "DE" to reach country
			// processors.
			return name;
		}
	}

	@BeforeClass
	public static void loadOperationModels() throws Exception
	{
		Hashtable<String, MetaOperation> payroll = new Hashtable<String, MetaOperation>();
		for ( String[] model : MODELS )
		{
			MetaOperation op = new MetaOperation();
			op.setName( model[0] );
			op.setMask( model[1] );
			payroll.put( model[0], op );
		}
		File file = File.createTempFile( "operations", ".img" );
		file.deleteOnExit();
		// The objects are written in the order loadFromFile reads them back: the payroll model
		// table, an empty second table, then the string.
		ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( file ) );
		out.writeObject( payroll );
		out.writeObject( new Hashtable<String, MetaOperation>() );
		out.writeObject( "E" );
		out.close();

		parser = new OpParser();
		parser.loadFromFile( file.getPath() );
		// init must run before any generateExecCode call, which is why it happens here once rather
		// than in each test.
		environment = new ConversionEnvironment( parser, null );
		environment.init();
	}

	/** Builds the operation as the rule XML holds it and returns the java lines generated for it */
	private static List<String> exec( CountryReference country, String name, String sign, String field, String param, String react ) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element el = doc.createElement( "Operation" );
		el.setAttribute( "name", name );
		el.setAttribute( "programtype", "C" );
		// A block element is added only when there is a sign or a field; for example OUTWP with
		// all arguments null gets neither a block nor a param and yields "Empty code".
		if ( sign != null || field != null )
		{
			Element block = doc.createElement( "block" );
			if ( sign != null ) block.appendChild( doc.createElement( "sign" ) ).appendChild( doc.createTextNode( sign ) );
			if ( field != null ) block.appendChild( doc.createElement( "field" ) ).appendChild( doc.createTextNode( field ) );
			el.appendChild( block );
		}
		// react goes into param_r and the operand into param_1, the element names the rule XML
		// uses.
		if ( react != null ) el.appendChild( doc.createElement( "param_r" ) ).appendChild( doc.createTextNode( react ) );
		if ( param != null ) el.appendChild( doc.createElement( "param_1" ) ).appendChild( doc.createTextNode( param ) );
		OperationStructure op = OperationStructure.createOperationStructure( el, country, parser );
		// The result is copied into an ArrayList so it compares by List.equals against the lists
		// built by lines().
		return new ArrayList<String>( environment.generateExecCode( op, country ) );
	}

	private static List<String> exec( String name, String sign, String field, String param ) throws Exception
	{
		// Country "99" triggers no country-specific processor, and react is left out.
		return exec( new CountryReference( "99" ), name, sign, field, param, null );
	}

	private static List<String> lines( String... lines )
	{
		return Arrays.asList( lines );
	}

	private static String abap( String javaLine )
	{
		// Only the operation text (optext) of the transformation result is checked.
		return SpecialOperationTransformer.transform( javaLine, "99", parser ).optext;
	}

	@Test
	public void wageTypesGoToTheTableOfTheSignCodeOrToAVariable() throws Exception
	{
		// The sign picks the target: "" gives OT and "R" gives RT through a generated wage type
		// class. "&" gives VAR with the operand as the variable name. A pattern such as "12**" is
		// passed to duplicate.
		assertEquals( lines( "Tables.OT.addWageType(wtype)" ), exec( "ADDWT", "", null, "*" ) );
		CountryReference country = new CountryReference( "99" );
		assertEquals( lines( "Tables.RT.subtractWageType(new wagetypes.WageType_s101(wtype))" ), exec( country, "SUBWT", "R", null, "/101", null ) );
		// Naming /101 as an operand registers it with the country through addWT.
		assertEquals( "[/101]", country.wagetypes.toString() );
		assertEquals( lines( "Tables.VAR.addWageType(\"SUMM\", wtype)" ), exec( "ADDWT", "&", null, "SUMM" ) );
		assertEquals( lines( "Tables.OT.addWageType(wtype.duplicate(\"12**\"))" ), exec( "ADDWT", "", null, "12**" ) );
		assertEquals( lines( "Tables.RT.addNumberAmountWageType(wtype)" ), exec( "ADDNA", null, null, "*" ) );
		assertEquals( lines( "Tables.CRT.addCumulativeWageTypes(wtype)" ), exec( "ADDCU", null, null, null ) );
	}

	@Test
	public void unknownCodesBecomeAFixmeAndTheGenericCall() throws Exception
	{
		assertEquals( lines( "//FIXME: Unknown table", "ADDWT( \"Q\", null, null, \"1234\", null )" ), exec( "ADDWT", "Q", null, "1234" ) );
		assertEquals( lines( "//FIXME: Unknown sign", "WGTYP( \"#\", null, null, \"1234\", null )" ), exec( "WGTYP", "#", null, "1234" ) );
		assertEquals( "//FIXME: Invalid field", exec( "FILLF", null, null, "NX" ).get( 0 ) );
		assertEquals( "//FIXME: Empty code", exec( "OUTWP", null, null, null ).get( 0 ) );
		assertEquals( "//FIXME: Invalid operand", exec( "AMT", "=", null, "G1234" ).get( 0 ) );
	}

	@Test
	public void decisionsReadTheKeyFromTheirSource() throws Exception
	{
		// PERSG is a known WPBP field and becomes a constant, while ZZFLD is unknown and is passed
		// as a quoted name.
		assertEquals( lines( "Tables.WPBP.readField(Tables.WPBPTable.PERSG)" ), exec( "OUTWP", null, "PERSG", null ) );
		assertEquals( lines( "Tables.WPBP.readField(\"ZZFLD\")" ), exec( "OUTWP", null, "ZZFLD", null ) );
		assertTrue( OutWP.getWPBPFields().containsKey( "PERSG" ) );
		assertEquals( lines( "Tables.CURRENT_TABLE.readField(\"TARIF\")" ), exec( "VAKEY", null, "TARIF", null ) );
		assertEquals( lines( "VariableArgument.read(\"TRFGR\")" ), exec( "VARGB", null, "TRFGR", null ) );
		assertEquals( lines( "OperationEnvironment.checkCumulations(wtype.ID)" ), exec( "CUMWT", null, null, "*" ) );
		assertEquals( lines( "OperationEnvironment.checkCumulations(wagetypes.WageType_s101.ID)" ), exec( "CUMWT", null, null, "/101" ) );
		// A blank operand calls hasValuationBasis with no argument; any other value is passed as
		// text.
		assertEquals( lines( "wtype.hasValuationBasis()" ), exec( "VALBS", null, null, " " ) );
		assertEquals( lines( "wtype.hasValuationBasis(\"1\")" ), exec( "VALBS", null, null, "1" ) );
		assertEquals( lines( "Tables.T51P1.hasLinkedWageType(wtype, \"QFZFE\", false)" ), exec( "R51P1", "?", "QFZFE", null ) );
		// The react value "X" turns the query into an assignment to wtype with true as the last
		// argument; without react it stays a boolean query with false.
		assertEquals( lines( "wtype = Tables.T51P1.getLinkedWageType(wtype, \"QFZFE\", true)" ),
				exec( new CountryReference( "99" ), "R51P1", null, "QFZFE", null, "X" ) );
	}

	@Test
	public void processingClassesAreQueriedAndRegisteredCountryProcessorsFirst() throws Exception
	{
		CountryReference country = new CountryReference( "99" );
		// The processing class number becomes a class name and is registered with the country.
		assertEquals( lines( "wtype.getValue(new processingclasses.ProcessingClass20())" ), exec( country, "VWTCL", null, null, "20", null ) );
		assertEquals( "[20]", country.processingclasses.toString() );
		// Country "CA" selects a country-specific processor, which calls getValueCanada in place
		// of getValue.
		assertEquals( lines( "wtype.getValueCanada(new processingclasses.ProcessingClass03())" ), exec( new CountryReference( "CA" ), "KPRCL", null, null, "03", null ) );
		assertEquals( lines( "Tax.read(\"STKL\")" ), exec( new CountryReference( "DE" ), "DST", null, "STKL", null, null ) );
		// outside Germany DST has no processor of its own
		assertEquals( lines( "DST( null, \"STKL\", null, null, null )" ), exec( "DST", null, "STKL", null ) );
	}

	@Test
	public void wageTypeFieldsTakeTheOperandOfTheirSign() throws Exception
	{
		// The operand prefix picks the source: a number becomes a double literal, "K" a constant
		// class and "Y" a system variable. "F" is a date, a leading blank a variable, "&" VAR, "E"
		// RT, "C" plus a letter CRT with that letter, and "L" LRT, with "*" as the current wage
		// type.
		assertEquals( lines( "wtype.number.assign(1d)" ), exec( "NUM", "=", null, "1" ) );
		assertEquals( lines( "wtype.amount.multiply(new constants.ConstantSTDH())" ), exec( "AMT", "*", null, "KSTDH" ) );
		assertEquals( lines( "wtype.rate.assign(OperationEnvironment.getDoubleSystemVariableValue(\"ANZHL\"))" ), exec( "RTE", "=", null, "YANZHL" ) );
		assertEquals( lines( "wtype.amount.compare(OperationEnvironment.calculateDate(\"BEGDA\"))" ), exec( "AMT", "?", null, "FBEGDA" ) );
		assertEquals( lines( "wtype.amount.add(OperationEnvironment.getDoubleVariableValue(\"SUMM\"))" ), exec( "AMT", "+", null, " SUMM" ) );
		assertEquals( lines( "wtype.amount.subtract(Tables.VAR.readField(\"SUMM\"))" ), exec( "AMT", "-", null, "&SUMM" ) );
		assertEquals( lines( "wtype.amount.add(Tables.RT.readWageType(wagetypes.WageType_s101.ID, true))" ), exec( "AMT", "+", null, "E/101" ) );
		assertEquals( lines( "wtype.amount.add(Tables.CRT.readWageType(wagetypes.WageType_s101.ID, \"Y\"))" ), exec( "AMT", "+", null, "CY/101" ) );
		assertEquals( lines( "wtype.number.max(Tables.LRT.readWageType(wtype.ID))" ), exec( "NUM", ">", null, "L*" ) );
		assertEquals( "//FIXME: Unknown sign", exec( "AMT", "#", null, "1" ).get( 0 ) );
	}

	@Test
	public void currentWageTypeIsRenamedRestoredInvertedOrCancelled() throws Exception
	{
		// "=" sets the wage type and "+" increments it; for FILLF, "N A" loses its blank and
		// becomes "NA".
		assertEquals( lines( "wtype = wtype.duplicateSet(\"/101\")" ), exec( "WGTYP", "=", null, "/101" ) );
		assertEquals( lines( "wtype = wtype.duplicateIncrement(\"0001\")" ), exec( "WGTYP", "+", null, "0001" ) );
		assertEquals( lines( "wtype.restore(\"NA\")" ), exec( "FILLF", null, null, "N A" ) );
		assertEquals( lines( "wtype.number.invert(); wtype.amount.invert()" ), exec( "OPIND", null, null, null ) );
		assertEquals( lines( "Errors.cancel()" ), exec( "ERROR", null, null, null ) );
	}

	@Test
	public void javaLinesTurnBackIntoTheirOperations() throws Exception
	{
		// The text fills the positions of the mask. For ADDWT, mask OOOOOSVVVV gives the
		// five-letter name, a blank sign and "*" padded to four, ten characters in all. CUMWT
		// (mask OOOOOVVVV) gives nine characters and OPIND (OOOOO) gives five.
		assertEquals( "ADDWT *   ", abap( "Tables.OT.addWageType(wtype)" ) );
		assertEquals( "SUBWTE/101", abap( "Tables.RT.subtractWageType(new wagetypes.WageType_s101(wtype))" ) );
		assertEquals( "ADDWT&SUMM", abap( "Tables.VAR.addWageType(\"SUMM\", wtype)" ) );
		assertEquals( "AMT=KSTDH ", abap( "wtype.amount.assign(new constants.ConstantSTDH())" ) );
		assertEquals( "AMT+CY/101", abap( "wtype.amount.add(Tables.CRT.readWageType(wagetypes.WageType_s101.ID, \"Y\"))" ) );
		assertEquals( "NUM=1     ", abap( "wtype.number.assign(1d)" ) );
		assertEquals( "WGTYP+0001", abap( "wtype = wtype.duplicateIncrement(\"0001\")" ) );
		assertEquals( "OUTWPPERSG", abap( "Tables.WPBP.readField(Tables.WPBPTable.PERSG)" ) );
		assertEquals( "CUMWT/101", abap( "OperationEnvironment.checkCumulations(wagetypes.WageType_s101.ID)" ) );
		assertEquals( "OPIND", abap( "wtype.number.invert(); wtype.amount.invert()" ) );
	}
}
