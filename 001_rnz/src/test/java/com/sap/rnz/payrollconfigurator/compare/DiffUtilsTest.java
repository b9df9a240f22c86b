/*
 * Builds two folders of wage type sources under target, one used as the main project and one as
 * the project compared with it. WageType1000 differs in its amount, WageType2000 only in tabs
 * against spaces, WageType3000 exists only in main and WageType4000 only in the copy. DiffUtils
 * keeps the main project and its listeners across calls, so setUp sets both and tearDown removes
 * both again. The tests check diff kinds, diff nodes and explanation texts before and after
 * AnalyzeProjectJob runs, and the property events it fires.
 */
package com.sap.rnz.payrollconfigurator.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.rnz.payrollconfigurator.FileProjects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IPropertyListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A project compared with the main project by the project analysis (AnalyzeProjectJob)
 * and by DiffUtils alone, over two generated country folders.
 */
public class DiffUtilsTest {

	/**
	 * Folder of wage type sources inside each project root; every findMember path here starts with
	 * it.
	 */
	private static final String WAGETYPES = "src.config/wagetypes/";

	private File root;
	private IProject main;
	private IProject project;
	/**
	 * Holds the property ids fired with the compared project as source; events from any other
	 * source are dropped by the listener.
	 */
	private final List<Integer> events = new ArrayList<Integer>();
	private final IPropertyListener listener = new IPropertyListener() {
		public void propertyChanged(Object source, int propId) {
			if (source == project) {
				events.add(Integer.valueOf(propId));
			}
		}
	};

	/**
	 * Creates missing parent folders, then writes the text as UTF-8, replacing any file already at
	 * that path.
	 */
	private static void write(File dir, String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(text);
		w.close();
	}

	/**
	 * A wage type source with an attribute section naming it and a class WageType<id> holding id
	 * and amount fields; the two copies of 1000 differ only in the amount.
	 */
	private static String wageType(String id, String amount) {
		return "package wagetypes;\n/* Start Attribute Section - DO NOT DELETE\n@name(Wage type " + id + ")\nEnd Attribute Section */\n"
				+ "public class WageType" + id + " extends WageType {\n\tString id = \"" + id + "\";\n\tint amount = " + amount + ";\n}\n";
	}

	@Before
	public void setUp() throws Exception {
		root = new File("target/diffutils-test");
		root.mkdirs();
		File mainDir = new File(root, "de.main");
		File dir = new File(root, "de.copy");
		write(mainDir, WAGETYPES + "WageType1000.java", wageType("1000", "100"));
		write(dir, WAGETYPES + "WageType1000.java", wageType("1000", "250"));
		write(mainDir, WAGETYPES + "WageType2000.java", wageType("2000", "7"));
		// Same text with each tab turned into four spaces; the tests expect NO_CHANGE for it, so a
		// whitespace-only difference does not count.
		write(dir, WAGETYPES + "WageType2000.java", wageType("2000", "7").replace("\t", "    "));
		write(mainDir, WAGETYPES + "WageType3000.java", wageType("3000", "1"));
		write(dir, WAGETYPES + "WageType4000.java", wageType("4000", "1"));
		// The two names differ only in their date part; the main project's name reappears in the
		// explanation text.
		main = FileProjects.project(mainDir, "Germany.abc.20070530.800", null);
		project = FileProjects.project(dir, "Germany.abc.20070601.800", null);
		DiffUtils.setMainProject(main);
		DiffUtils.addPropertyListener(listener);
	}

	@After
	public void tearDown() {
		DiffUtils.removePropertyListener(listener);
		DiffUtils.setMainProject(null);
	}

	/**
	 * Looks the file up in owner's tree but always compares against project, so a file that exists
	 * only in main is passed in through main.
	 */
	private int diffType(IProject owner, String name) {
		return DiffUtils.getDiffType(owner.findMember(WAGETYPES + name), project);
	}

	@Test
	public void theProjectAnalysisFindsTheChangedWageType() {
		AnalyzeProjectJob job = new AnalyzeProjectJob(project);
		job.setMainProject(main);
		// A null progress monitor is passed to run.
		job.run(null); // the Differencer reports progress through the running compare plug-in

		// The analysis fires exactly one event for the project, with property id 1.
		assertEquals(Arrays.asList(Integer.valueOf(1)), events);
		assertEquals(Differencer.CHANGE, diffType(project, "WageType1000.java"));
		assertEquals(Differencer.NO_CHANGE, diffType(project, "WageType2000.java"));
		// only in the main project: deleted here; only here: added
		assertEquals(Differencer.ADDITION, diffType(main, "WageType3000.java"));
		assertEquals(Differencer.DELETION, diffType(project, "WageType4000.java"));
		// Counts come out as 1000 changed, 3000 added and 4000 deleted, while the whitespace-only
		// 2000 is not counted.
		assertEquals("Against main project Germany.abc.20070530.800: 1 changed, 1 added, 1 deleted", DiffUtils.getDiffExplanation(project));

		// The node is asked for through main's file, yet its left side is the project's copy and
		// its right side is main's.
		DiffNode node = DiffUtils.getDiffNode(main.findMember(WAGETYPES + "WageType1000.java"), project);
		assertEquals(project.findMember(WAGETYPES + "WageType1000.java"), ((ResourceNode) node.getLeft()).getResource());
		assertEquals(main.findMember(WAGETYPES + "WageType1000.java"), ((ResourceNode) node.getRight()).getResource());
		// The analysis leaves diffs.txt in the project's working location under the plug-in id.
		assertTrue(new File(project.getWorkingLocation("com.sap.rnz.payrollconfigurator").toFile(), "diffs.txt").isFile());
	}

	@Test
	public void beforeTheAnalysisTheFilesAreComparedDirectly() {
		// Without the job, getDiffType compares the files directly and gives the same kinds as
		// after the analysis.
		assertEquals(Differencer.CHANGE, diffType(project, "WageType1000.java"));
		assertEquals(Differencer.NO_CHANGE, diffType(project, "WageType2000.java"));
		assertEquals(Differencer.ADDITION, diffType(main, "WageType3000.java"));
		// For a file only in the project the node is a DELETION, and its right side is null since
		// main has no such file.
		DiffNode node = DiffUtils.getDiffNode(project.findMember(WAGETYPES + "WageType4000.java"), project);
		assertEquals(Differencer.DELETION, node.getKind());
		assertNull(node.getRight());
		// An unchanged file gives no diff node at all.
		assertNull(DiffUtils.getDiffNode(project.findMember(WAGETYPES + "WageType2000.java"), project));
	}

	@Test
	public void theMainProjectHasNoDifferences() {
		assertSame(main, DiffUtils.getMainProject());
		// Comparing main with itself gives NO_CHANGE and the explanation "Main project".
		assertEquals(Differencer.NO_CHANGE, DiffUtils.getDiffType(main.findMember(WAGETYPES + "WageType1000.java"), main));
		assertEquals("Main project", DiffUtils.getDiffExplanation(main));
		// Once the main project is cleared, a changed file reads as NO_CHANGE. The calls in this
		// test add no events for the project.
		DiffUtils.setMainProject(null);
		assertEquals(Differencer.NO_CHANGE, diffType(project, "WageType1000.java"));
		assertEquals("No main project set", DiffUtils.getDiffExplanation(project));
		assertEquals(Arrays.asList(), events);
	}
}
