/*
 * Lets PayrollProblemFilter resolve marker types without a running platform. Once per class it
 * builds a standalone extension registry holding marker declarations for core resources, JDT and
 * the configurator's plugin.xml, and installs a preference callback for the workbench. Each test
 * writes a generator-style client folder with a country folder beside 99 and common, backs a
 * payroll project on it through FileProjects, and passes proxy Java problem markers to
 * selectMarker. One test switches the selected marker type between country, international and the
 * parent payroll type; the other checks that the first-time settings pass errors and hold back
 * warnings.
 */
package com.sap.rnz.payrollconfigurator.views.problems;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.rnz.payrollconfigurator.FileProjects;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.IRegistryProvider;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.views.markers.internal.ProblemMarker;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Payroll Problems filter over the Java problems of a payroll project. Without a running
 * platform, the marker types come from an extension registry that holds the markers of
 * org.eclipse.core.resources and org.eclipse.jdt.core and the configurator's plugin.xml.
 */
public class PayrollProblemFilterTest {

	/**
	 * Prefix of the marker type ids declared in plugin.xml; the tests append country,
	 * international or payrollmarker.
	 */
	private static final String PAYROLL = "com.sap.rnz.payrollconfigurator.";

	@BeforeClass
	public static void markerTypes() throws Exception {
		// The token given to createRegistry is passed again to every addContribution, so the
		// contributions are accepted into this registry.
		Object token = new Object();
		final IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		// Code that asks RegistryFactory for the default registry gets this one from now on.
		RegistryFactory.setDefaultRegistryProvider(new IRegistryProvider() {
			public IExtensionRegistry getRegistry() {
				return registry;
			}
		});
		// The resources contribution declares the markers extension point and the problem and text
		// markers. The jdt one declares org.eclipse.jdt.core.problem with problemmarker as its
		// supertype, so a Java problem counts as a problem marker.
		String resources = "<plugin><extension-point id=\"markers\" name=\"Markers\"/>"
				+ "<extension id=\"problemmarker\" point=\"org.eclipse.core.resources.markers\" name=\"Problem\"/>"
				+ "<extension id=\"textmarker\" point=\"org.eclipse.core.resources.markers\" name=\"Text\"/></plugin>";
		String jdt = "<plugin><extension id=\"problem\" point=\"org.eclipse.core.resources.markers\" name=\"Java Problem\">"
				+ "<super type=\"org.eclipse.core.resources.problemmarker\"/></extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(resources.getBytes("UTF-8")),
				ContributorFactorySimple.createContributor("org.eclipse.core.resources"), false, "resources", null, token);
		registry.addContribution(new ByteArrayInputStream(jdt.getBytes("UTF-8")),
				ContributorFactorySimple.createContributor("org.eclipse.jdt.core"), false, "jdt", null, token);
		// The path is relative to the working directory, so the test expects a bundles folder one
		// level above it.
		registry.addContribution(new FileInputStream("../bundles/com.sap.rnz.payrollconfigurator/plugin.xml"),
				ContributorFactorySimple.createContributor("com.sap.rnz.payrollconfigurator"), false, "plugin.xml", null, token);
		// the workbench preferences that ProblemFilter reads
		PrefUtil.setUICallback(new PrefUtil.ICallback() {
			// Returns a new empty store on each call, so a value set through one call's store is
			// not seen through the next.
			public IPreferenceStore getPreferenceStore() {
				return new PreferenceStore();
			}

			// Nothing to persist, as every store is thrown away.
			public void savePreferences() {
			}
		});
	}

	/**
	 * Writes a minimal class in package payroll.rules, named after the file without .java, and
	 * returns the file.
	 */
	private static File write(File dir, String path) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write("package payroll.rules;\npublic class " + f.getName().replace(".java", "") + " {\n}\n");
		w.close();
		return f;
	}

	/** A Java problem on a file of the project, as the Java builder sets it. */
	private static ProblemMarker problem(final IResource resource, int severity) {
		// Backs getAttribute; only MESSAGE and SEVERITY are set.
		final Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(IMarker.MESSAGE, "Syntax error on token \"}\"");
		attributes.put(IMarker.SEVERITY, Integer.valueOf(severity));
		IMarker marker = (IMarker) Proxy.newProxyInstance(PayrollProblemFilterTest.class.getClassLoader(),
				new Class[] { IMarker.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						String n = m.getName();
						if (n.equals("exists")) return Boolean.TRUE;
						if (n.equals("getResource")) return resource;
						if (n.equals("getType")) return "org.eclipse.jdt.core.problem";
						if (n.equals("getId")) return Long.valueOf(1);
						if (n.equals("getCreationTime")) return Long.valueOf(0);
						// With one argument this returns the stored value or null. With two it
						// returns the stored value or else the default, so
						// getAttribute(IMarker.PRIORITY, 1) gives 1.
						if (n.equals("getAttribute")) {
							Object value = attributes.get(args[0]);
							return (value != null || args.length == 1) ? value : args[1];
						}
						// Hash and equality follow identity, so two problem markers are never
						// equal.
						if (n.equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
						if (n.equals("equals")) return Boolean.valueOf(proxy == args[0]);
						throw new UnsupportedOperationException(n);
					}
				});
		// The filter reads the proxy only through this ProblemMarker wrapper.
		return new ProblemMarker(marker);
	}

	@Test
	public void keepsTheMarkersOfTheChosenLocationsOnly() throws Exception {
		// a country folder of the generator beside the international one (99) and "common"
		File client = new File("target/problemfilter-test/abc.20070530/800");
		File de = new File(client, "de");
		new File(de, "src.config").mkdirs();
		write(de, "src.code/payroll/rules/RuleDE01.java");
		write(client, "99/src.code/payroll/rules/RuleIN01.java");
		// common only needs to exist, so its folders are created without any source.
		new File(client, "common/src.code/payroll/rules").mkdirs();
		PayrollProject nature = new PayrollProject();
		IProject project = FileProjects.project(de, "Germany.abc.20070530.800", nature);
		nature.setProject(project);
		// getFile paths are relative to the country folder backing the project.
		ProblemMarker countryProblem = problem(project.getFile("src.code/payroll/rules/RuleDE01.java"), IMarker.SEVERITY_ERROR);
		// the project shows the rules of 99 in src.international.code
		ProblemMarker internationalProblem = problem(project.getFile("../99/src.code/payroll/rules/RuleIN01.java"), IMarker.SEVERITY_ERROR);

		PayrollProblemFilter filter = new PayrollProblemFilter();
		// With only the country type selected, the country rule's problem passes and the
		// international rule's is refused.
		filter.saveCurrentlySelected(Arrays.asList(filter.getMarkerType(PAYROLL + "country")));
		assertTrue(filter.selectMarker(countryProblem));
		assertFalse(filter.selectMarker(internationalProblem));

		// With only the international type selected, the result flips.
		filter.saveCurrentlySelected(Arrays.asList(filter.getMarkerType(PAYROLL + "international")));
		assertFalse(filter.selectMarker(countryProblem));
		assertTrue(filter.selectMarker(internationalProblem));

		// all payroll problems: the parent type
		filter.saveCurrentlySelected(Arrays.asList(filter.getMarkerType(PAYROLL + "payrollmarker")));
		// Selecting the parent type passes problems from both locations.
		assertTrue(filter.selectMarker(countryProblem));
		assertTrue(filter.selectMarker(internationalProblem));
	}

	@Test
	public void theFirstSettingsShowTheErrorsOnly() throws Exception {
		// Reuses the same client folder, with us as a second country folder beside de.
		File client = new File("target/problemfilter-test/abc.20070530/800");
		File us = new File(client, "us");
		new File(us, "src.config").mkdirs();
		write(us, "src.code/payroll/rules/RuleUS01.java");
		new File(client, "99/src.code/payroll/rules").mkdirs();
		new File(client, "common/src.code/payroll/rules").mkdirs();
		PayrollProject nature = new PayrollProject();
		IProject project = FileProjects.project(us, "USA.abc.20070530.800", nature);
		nature.setProject(project);
		IResource rule = project.getFile("src.code/payroll/rules/RuleUS01.java");

		PayrollProblemFilter filter = new PayrollProblemFilter();
		// The filter puts its first-time settings into the empty section problems, and
		// restoreFilterSettings then reads its filter section back, so what is checked is the
		// initial filter.
		DialogSettings settings = new DialogSettings("problems");
		filter.setInitialFilterDlgSettings(settings);
		filter.restoreFilterSettings(settings.getSection("filter"));
		assertTrue(filter.selectMarker(problem(rule, IMarker.SEVERITY_ERROR)));
		assertFalse(filter.selectMarker(problem(rule, IMarker.SEVERITY_WARNING)));
	}
}
