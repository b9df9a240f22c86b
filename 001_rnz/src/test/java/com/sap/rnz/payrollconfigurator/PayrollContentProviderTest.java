/*
 * Checks two things: that the payroll content provider lists a project's packages as tree nodes,
 * one per resource type name and in ascending name order, and that PayrollProjectName splits a
 * dotted project name into its parts or refuses a plain one. The listing test builds a file-backed
 * project with FileProjects and links it both ways with its PayrollProject nature. It wraps the
 * project in a proxy Java project and runs it through Provider.list.
 */
package com.sap.rnz.payrollconfigurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.Test;

/**
 * The browsing content provider over a payroll project. The packages' wage types come from
 * ElementFactory, whose factories the running plug-in registers at its start and which
 * listens to the workspace: that part needs the workbench and is not run here.
 */
public class PayrollContentProviderTest {

	/** Reaches the steps of setInput that need no workbench (it shows a progress dialog). */
	static class Provider extends PayrollContentProvider {
		/**
		 * Follows the order of setInput's steps. The input goes into dataSource first, then each
		 * root child is added under rootNode, and only after that is getElements asked for the
		 * top-level nodes.
		 */
		Object[] list(Object input) {
			dataSource = input;
			for (Iterator iter = getRootChildren().iterator(); iter.hasNext();) {
				addElement(rootNode, iter.next());
			}
			return getElements(input);
		}
	}

	@Test
	public void listsThePackagesOfAPayrollProjectByName() {
		PayrollProject nature = new PayrollProject();
		final IProject project = FileProjects.project(new File("target/Germany.abc.20070530.800"), "Germany.abc.20070530.800", nature);
		nature.setProject(project);
		// The proxy answers getProject with the file project and gives a fixed hash and identity
		// equality, so it can be hashed and compared. Any other IJavaProject call throws
		// UnsupportedOperationException, so a provider step that needs more of the Java project
		// fails this test by name.
		IJavaProject javaProject = (IJavaProject) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IJavaProject.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("getProject")) return project;
				if (m.getName().equals("hashCode")) return Integer.valueOf(1);
				if (m.getName().equals("equals")) return Boolean.valueOf(proxy == args[0]);
				throw new UnsupportedOperationException(m.getName());
			}
		});

		Object[] nodes = new Provider().list(javaProject);

		// One node is expected per resource type name. Each package's getResourceType indexes that
		// same array, so its label must equal the name at that index.
		String[] names = ResourceEnvironment.getResourceTypeNames();
		assertEquals(names.length, nodes.length);
		// The compareTo check below demands strictly ascending names, so two packages with the
		// same name fail as well as ones out of order.
		String previous = "";
		for (int i = 0; i < nodes.length; i++) {
			PackageNode pkg = (PackageNode) ((PayrollTreeNode) nodes[i]).getValue();
			assertSame(project, pkg.getProject());
			assertEquals(names[pkg.getResourceType()], new PayrollLabelProvider().getText(nodes[i]));
			assertTrue(previous + " before " + pkg.getName(), previous.compareTo(pkg.getName()) < 0);
			previous = pkg.getName();
		}
	}

	@Test
	public void projectNamesGiveTheirPartsOrAreRefused() throws Exception {
		// Four dotted parts give country, system, date and client. The date 20070530 reads as
		// 2007-05-30, and with no version part the version is v0.
		PayrollProjectName daily = new PayrollProjectName("Germany.abc.20070530.800");
		assertEquals("Germany", daily.getCountry());
		assertEquals("abc", daily.getSystem());
		assertEquals("800", daily.getClient());
		assertEquals("2007-05-30", daily.getReadableDate());
		assertEquals("v0", daily.getVersion());

		// The country may hold a space. The suffix _14 on the date adds the hour as 14:00, and a
		// fifth part v2 is the version.
		PayrollProjectName hourly = new PayrollProjectName("St. Lucia.xyz.20070530_14.001.v2");
		assertEquals("St. Lucia", hourly.getCountry());
		assertEquals("2007-05-30 14:00", hourly.getReadableDate());
		assertEquals("001", hourly.getClient());
		assertEquals("v2", hourly.getVersion());

		// A name without the dotted parts must throw ToolsException, and the message must contain
		// that name.
		try {
			new PayrollProjectName("MyJavaProject");
			fail("a plain project name was taken for a payroll project");
		} catch (ToolsException e) {
			assertTrue(e.getMessage().indexOf("MyJavaProject") >= 0);
		}
	}
}
