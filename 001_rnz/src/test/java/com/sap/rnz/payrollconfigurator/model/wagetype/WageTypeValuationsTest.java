package com.sap.rnz.payrollconfigurator.model.wagetype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.eclipse.jdt.core.IType;
import org.junit.Test;

/**
 * The wage type model under the wage type editor: which valuation
 * configuration is the current one (the sections show it, the Add actions
 * change it) and what the Add actions write into the wage type source.
 */
public class WageTypeValuationsTest
{
	/** The Java type of a configuration: records the members created in it. */
	static class SourceType implements InvocationHandler {
		/**
		 * Source texts of createField and createType calls, in call order; every IType call
		 * answers null.
		 */
		List<String> created = new ArrayList<String>();

		IType create() {
			return (IType) Proxy.newProxyInstance(IType.class.getClassLoader(), new Class[] { IType.class }, this);
		}

		public Object invoke(Object proxy, Method method, Object[] args) {
			if (method.getName().equals("createField") || method.getName().equals("createType")) {
				created.add((String) args[0]);
			}
			return null;
		}
	}

	/**
	 * A valuation configuration over a recorded Java type (the Java model of
	 * a workspace is not there in plain JUnit). Same simple name, as the wage
	 * type picks its configurations by class name.
	 */
	static class WagetypeValuations extends com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations {
		SourceType source = new SourceType();
		IType type = source.create();

		/**
		 * Runs from 1 January of fromYear to 31 December of toYear; GregorianCalendar counts
		 * months from 0, so 11 is December.
		 */
		WagetypeValuations(String id, int fromYear, int toYear) {
			setId(id);
			setStartDate(new GregorianCalendar(fromYear, 0, 1).getTime());
			setEndDate(new GregorianCalendar(toYear, 11, 31).getTime());
		}

		/**
		 * Overridden so that the Add actions write into the recorded type.
		 */
		public IType getJavaType() {
			return type;
		}
	}

	/** A wage type with the given configurations as its children. */
	static class TestWageType extends WageType {
		TestWageType(String id, IConfiguration... configs) {
			setId(id);
			for (IConfiguration config : configs) {
				// Children are keyed by configuration id, so of two with the same id only the last
				// is kept.
				children.put(config.getId(), config);
			}
		}

		public String getFullyQualifiedName() {
			// normalizeJavaName turns the id into a Java name; as the expected text shows, "/101"
			// becomes "_s101".
			return "wagetypes.WageType" + Util.normalizeJavaName(getId());
		}
	}

	@Test
	public void addCumulationWritesTheCumulationConstantIntoTheCurrentValuations() throws Exception
	{
		// The configuration ending in 9999 is the latest, and it is current until another is
		// chosen.
		WagetypeValuations older = new WagetypeValuations("CONFIG_20041231", 2000, 2004);
		WagetypeValuations latest = new WagetypeValuations("CONFIG_99991231", 2005, 9999);
		WageType wt = new TestWageType("1000", older, latest);

		// KUMUL01 refers to the other wage type's id field through its class name.
		wt.addCumulation(new TestWageType("/101"));

		assertEquals(1, latest.source.created.size());
		assertEquals("\tpublic static final String KUMUL01 = wagetypes.WageType_s101.id;\n", latest.source.created.get(0));
		// Only the current configuration is written.
		assertEquals(0, older.source.created.size());
	}

	@Test
	public void theCurrentConfigurationIsTheLatestUntilAnotherIsChosen() throws Exception
	{
		WagetypeValuations older = new WagetypeValuations("CONFIG_20041231", 2000, 2004);
		WagetypeValuations latest = new WagetypeValuations("CONFIG_99991231", 2005, 9999);
		// The children come in a different order than in the first test; latest is still the
		// current one.
		WageType wt = new TestWageType("1000", latest, older);

		assertSame(latest, wt.getCurrentConfig(WagetypeValuations.CONFIGURATION_TYPE));

		// the title section switches the period by the configuration's name
		wt.setCurrentConfig("CONFIG_20041231");
		assertSame(older, wt.getCurrentConfig(WagetypeValuations.CONFIGURATION_TYPE));
		// FIRST writes the class PZALA, with type "01" and 50.0 percent as its constants.
		wt.addValuationBase(ValuationBase.FIRST, new TestWageType("2000"), "01", 50.0);
		assertEquals(1, older.source.created.size());
		assertEquals("\t/** First derived wage type\t */\tpublic static final class PZALA extends ValuationBase {\n"
				+ "\t\tpublic static final String NAME = wagetypes.WageType2000.id;\n"
				+ "\t\tpublic static final String TYPE = \"01\";\n"
				+ "\t\tpublic static final double PERCENT = 50.0;\n\t}\n", older.source.created.get(0));

		// once the choice is dropped the latest one is current again
		wt.removeCurrentConfig(WagetypeValuations.CONFIGURATION_TYPE);
		assertSame(latest, wt.getCurrentConfig(WagetypeValuations.CONFIGURATION_TYPE));
	}

	@Test
	public void aDateFindsTheCoveringConfigurationThatEndsFirst()
	{
		// Both cover 2006; part is chosen because it ends first.
		WagetypeValuations whole = new WagetypeValuations("CONFIG_99991231", 2000, 9999);
		WagetypeValuations part = new WagetypeValuations("CONFIG_20061231", 2005, 2006);
		WageType wt = new TestWageType("1000", whole, part);
		String type = WagetypeValuations.CONFIGURATION_TYPE;

		assertSame(part, wt.getConfiguration(type, new GregorianCalendar(2006, 5, 1).getTime()));
		assertSame(whole, wt.getConfiguration(type, new GregorianCalendar(2007, 0, 1).getTime()));
		// A date before every start finds no configuration.
		assertNull(wt.getConfiguration(type, new GregorianCalendar(1999, 0, 1).getTime()));
		// a period is covered only as a whole
		assertSame(whole, wt.getConfiguration(type, new GregorianCalendar(2006, 5, 1).getTime(), new GregorianCalendar(2007, 5, 1).getTime()));
		// Configurations of another type are not counted.
		assertEquals(0, wt.getConfigurations(Characteristic.CONFIGURATION_TYPE).size());
	}
}
