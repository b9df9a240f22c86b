/*
 * Runs the payroll generator against sample R/3 tables copied into a temporary folder, then feeds
 * generated rule sources back through R3RuleGenerator and R3PayrollCommit. generateProjects builds
 * the table folder once for the class, sets the rnz.r3.data property to it and produces the de and
 * 99 projects plus a copied de project logged in as another user. All tests share these static
 * projects and table files. Rule sources reach the generator as proxy compilation units from unit,
 * and commits are checked by reading the table files back, mostly T52C5 through ruleRows. A test
 * that commits a changed rule commits its original source again, so later tests see the starting
 * rows.
 */
package com.sap.rnz.javatopayroll.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.rnz.javatopayroll.core.R3RuleGenerator.RuleASTNode;
import com.sap.rnz.javatopayroll.interfaces.IPayrollCommit;
import com.sap.rnz.javatopayroll.interfaces.IPayrollCommitResources;
import com.sap.rnz.payroll.code.Main;
import com.sap.rnz.payroll.env.ClientEnvironment;
import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.SAPR3LoginInfo;
import com.sap.rnz.payrollconfigurator.FileProjects;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of projects from the generator turned back into R/3 rules and committed to
 * the stand-in R/3 (a copy of its sample data).
 */
public class R3RuleGeneratorTest {

	/**
	 * One folder for the whole class, so the tables and projects built in generateProjects last
	 * until every test has run.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Folder of the table files that commits write; ruleRows and several assertions read them
	 * directly.
	 */
	private static File data;
	/**
	 * Project folders found under client 100 of the generated output; viewerDe is the de project
	 * of the copy.
	 */
	private static File de;
	private static File international;
	private static File viewerDe;

	@BeforeClass
	public static void generateProjects() throws Exception {
		data = folder.newFolder("r3data");
		String tables = resource("TABLES");
		// TABLES names one table per line; comment lines, blank lines and the TABLE header are
		// skipped, and each named table is copied from r3data/<name>.txt to <name>.txt in the
		// folder.
		for (String line : tables.split("\n")) {
			if (line.startsWith("#") || line.trim().length() == 0 || line.trim().equals("TABLE")) {
				continue;
			}
			write(new File(data, line.trim() + ".txt"), resource(line.trim() + ".txt"));
		}
		// a system without transport targets: the commit asks for none
		write(new File(data, "TCESYST.txt"), "# TCESYST: Transport target systems\nSYSNAME\n");
		// Set before Main runs, so it is in place for the generation and for every test;
		// forgetData clears it.
		System.setProperty("rnz.r3.data", data.getPath());

		File generated = folder.newFolder("generated");
		// Generates into the generated folder for client 100 and country DE; find then takes the
		// first directory named 100, and its de and 99 subfolders are the projects.
		Main.main(new String[] { "-r3host", "localhost", "-client", "100", "-user", "PAYROLL", "-password", "payroll", "-country", "DE",
				"-sourcedir", generated.getPath() });
		File client = find(generated.toPath(), "100").toFile();
		de = new File(client, "de");
		international = new File(client, "99");
		login(de, "localhost", "PAYROLL", "payroll");
		login(international, "localhost", "PAYROLL", "payroll");

		// the same projects, read by a user who may only read rules
		File viewer = folder.newFolder("viewer");
		// Byte-for-byte copy of the generated tree, so viewerDe holds the same rule sources as de
		// and differs only in its login.
		copy(generated.toPath(), viewer.toPath());
		viewerDe = new File(find(viewer.toPath(), "100").toFile(), "de");
		login(viewerDe, "127.0.0.1", "VIEWER", "viewer");
	}

	@AfterClass
	public static void forgetData() {
		// Clears the property so that later test classes in the same JVM do not see a folder the
		// class rule has deleted.
		System.clearProperty("rnz.r3.data");
	}

	private static String resource(String name) throws IOException {
		// Sample tables are classpath resources under r3data/; a missing one fails the setup with
		// its name.
		InputStream in = R3RuleGeneratorTest.class.getClassLoader().getResourceAsStream("r3data/" + name);
		assertNotNull("sample table " + name, in);
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end and so ends the loop; decoding as UTF-8 happens only
			// after all bytes are collected, so a multi-byte character split across two reads
			// stays intact.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private static void write(File file, String text) throws IOException {
		// Creates or truncates the file and writes UTF-8, the same encoding that read and resource
		// decode.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static Path find(Path root, String name) throws IOException {
		try (Stream<Path> paths = Files.walk(root)) {
			// The first directory with that name in walk order; get throws NoSuchElementException
			// when there is none.
			return paths.filter(p -> p.getFileName().toString().equals(name) && Files.isDirectory(p)).findFirst().get();
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// The root relativizes to an empty path and so maps onto to itself; walk yields
				// each directory before its entries, so target directories exist before files are
				// copied into them.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** The generator keeps no password: the workbench asks for it, here it is set */
	private static void login(File project, String host, String user, String password) {
		// The login info is changed and then set back on the client environment of that project.
		ClientEnvironment ce = PayrollEnvironment.getProjectEnvironment(project.getPath()).getClientEnvironment();
		SAPR3LoginInfo info = ce.getLoginInfo();
		info.setHost(host);
		info.setUser(user);
		info.setPassword(password);
		ce.setLoginInfo(info);
	}

	private static ProjectEnvironment environment(File project) {
		return PayrollEnvironment.getProjectEnvironment(project.getPath());
	}

	private static File ruleFile(File project, String rule) {
		// One Rule<id>.java per rule, e.g. ZDE1 gives src.code/payroll/rules/RuleZDE1.java.
		return new File(project, "src.code/payroll/rules/Rule" + rule + ".java");
	}

	private static String source(File project, String rule) throws IOException {
		return read(ruleFile(project, rule));
	}

	/**
	 * Test double: the compilation unit of a rule source, as the Java model would give it
	 * (a running workspace is not available to plain JUnit). It also serves as the source
	 * unit the parser reads.
	 */
	private static ICompilationUnit unit(final String rule, final String source) {
		final String typeName = "payroll.rules.Rule" + rule;
		final Hashtable<String, String> options = new Hashtable<String, String>();
		// Java 1.5 for source, compliance and target; getOptions hands out a new copy on each
		// call, so a caller that changes it does not affect the next call.
		options.put(JavaCore.COMPILER_SOURCE, "1.5");
		options.put(JavaCore.COMPILER_COMPLIANCE, "1.5");
		options.put(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, "1.5");
		final IJavaProject project = (IJavaProject) proxy(IJavaProject.class, new InvocationHandler() {
			public Object invoke(Object self, Method m, Object[] args) {
				if (m.getName().equals("getOptions")) return new Hashtable<String, String>(options);
				if (m.getName().equals("getJavaProject")) return self;
				return m.getName().equals("getElementType") ? IJavaElement.JAVA_PROJECT : null;
			}
		});
		// getText(offset, length) returns source.substring(offset, offset + length); any other
		// buffer method throws UnsupportedOperationException naming it, so a new kind of call from
		// the generator shows up at once.
		final IBuffer buffer = (IBuffer) proxy(IBuffer.class, new InvocationHandler() {
			public Object invoke(Object self, Method m, Object[] args) {
				String n = m.getName();
				if (n.equals("getContents")) {
					return source;
				}
				if (n.equals("getText")) {
					int offset = (Integer) args[0];
					return source.substring(offset, offset + (Integer) args[1]);
				}
				if (n.equals("getLength")) {
					return source.length();
				}
				throw new UnsupportedOperationException(n);
			}
		});
		final IType type = (IType) proxy(IType.class, new InvocationHandler() {
			public Object invoke(Object self, Method m, Object[] args) {
				return m.getName().equals("getFullyQualifiedName") ? typeName : null;
			}
		});
		// Both interfaces sit on one proxy: model calls (getBuffer, getJavaProject, getTypes) and
		// the parser's char[] calls (getContents, getFileName, getMainTypeName, getPackageName)
		// are all answered from the same source string.
		return (ICompilationUnit) Proxy.newProxyInstance(R3RuleGeneratorTest.class.getClassLoader(), new Class[] { ICompilationUnit.class,
				org.eclipse.jdt.internal.compiler.env.ICompilationUnit.class }, new InvocationHandler() {
			public Object invoke(Object self, Method m, Object[] args) {
				String n = m.getName();
				if (n.equals("getBuffer")) return buffer;
				if (n.equals("getJavaProject")) return project;
				if (n.equals("getContents")) return source.toCharArray();
				if (n.equals("getSource")) return source;
				if (n.equals("getFileName")) return ("Rule" + rule + ".java").toCharArray();
				if (n.equals("getMainTypeName")) return ("Rule" + rule).toCharArray();
				if (n.equals("getPackageName")) return new char[][] { "payroll".toCharArray(), "rules".toCharArray() };
				if (n.equals("getElementName")) return "Rule" + rule + ".java";
				if (n.equals("getTypes")) return new IType[] { type };
				if (n.equals("getElementType")) return IJavaElement.COMPILATION_UNIT;
				// Object methods also reach the handler; a null result for an int or boolean
				// return would throw NullPointerException, so these three are answered here, with
				// identity semantics.
				if (n.equals("hashCode")) return System.identityHashCode(self);
				if (n.equals("equals")) return self == args[0];
				if (n.equals("toString")) return typeName;
				// Any other method gets null, which throws NullPointerException if its return type
				// is primitive.
				return null;
			}
		});
	}

	private static Object proxy(Class type, InvocationHandler handler) {
		return Proxy.newProxyInstance(R3RuleGeneratorTest.class.getClassLoader(), new Class[] { type }, handler);
	}

	private static R3RuleGenerator generate(File project, String rule, String source) {
		// Each call builds a fresh generator and parses the given source, not the file on disk, so
		// tests can hand in edited text.
		R3RuleGenerator generator = new R3RuleGenerator(environment(project), null, false);
		generator.generate(unit(rule, source));
		return generator;
	}

	/**
	 * The collections are returned as given, null included; the tests put rule file paths in
	 * deletions and compilation units from unit in additions and changes.
	 */
	private static IPayrollCommitResources resources(final Collection deletions, final Collection additions, final Collection changes) {
		return new IPayrollCommitResources() {
			public Collection getDeletions() { return deletions; }
			public Collection getAdditions() { return additions; }
			public Collection getChanges() { return changes; }
		};
	}

	private static IPayrollCommit rules(final IPayrollCommitResources rules) {
		// Processing classes, wage types and schemas get a set whose three collections are all
		// null, so the commit carries rules only.
		final IPayrollCommitResources none = resources(null, null, null);
		return new IPayrollCommit() {
			public IPayrollCommitResources getProcessingClasses() { return none; }
			public IPayrollCommitResources getWageTypes() { return none; }
			public IPayrollCommitResources getRules() { return rules; }
			public IPayrollCommitResources getSchemas() { return none; }
		};
	}

	private static List<String> ruleRows(String rule) throws IOException {
		List<String> rows = new ArrayList<String>();
		for (String line : read(new File(data, "T52C5.txt")).split("\n")) {
			// Requiring a tab after the id keeps ZDE1 from also matching rows of a rule such as
			// ZDE10; trim drops a trailing carriage return.
			if (line.startsWith(rule + "\t")) {
				rows.add(line.trim());
			}
		}
		return rows;
	}

	@Test
	public void theCommitOfChangedAndNewRulesReachesTheStandInTablesAndADeletionRemovesThem() throws Exception {
		// changed keeps ZDE1 but assigns 2 instead of 1; added is a full copy renamed ZDE2 with a
		// new text, and it is also written to disk before the commit.
		String changed = source(de, "ZDE1").replace("wtype.number.assign(1d);", "wtype.number.assign(2d);");
		String added = source(de, "ZDE1").replace("ZDE1", "ZDE2").replace("German bonus", "Second bonus");
		write(ruleFile(de, "ZDE2"), added);
		R3PayrollCommit.commit(FileProjects.project(de, "de", null), rules(resources(null, Collections.singletonList(unit("ZDE2", added)),
				Collections.singletonList(unit("ZDE1", changed)))));

		// The edited assign(2d) shows up in the third row as NUM=2; ZDE2, being a copy, also gets
		// three rows, and its text row in T52C6 carries the new title.
		assertEquals(Arrays.asList("ZDE1\t1\t1100\t\t01\tADDWT *", "ZDE1\t3\t1100\t\t01\tAMT?0", "ZDE1\t3\t1100\t>\t01\tNUM=2 ADDWT /101"), ruleRows("ZDE1"));
		assertEquals(3, ruleRows("ZDE2").size());
		assertTrue(read(new File(data, "T52C6.txt")).contains("E\tZDE2\tSecond bonus"));

		// Deletes ZDE2 by its file path and commits ZDE1's original source, which restores the
		// rows the other tests start from.
		R3PayrollCommit.commit(FileProjects.project(de, "de", null), rules(resources(Collections.singletonList(ruleFile(de, "ZDE2").getPath()),
				null, Collections.singletonList(unit("ZDE1", source(de, "ZDE1"))))));
		assertTrue(ruleRows("ZDE2").isEmpty());
		// The deletion removes ZDE2 from T52CE as well as from T52C5.
		assertFalse(read(new File(data, "T52CE.txt")).contains("ZDE2"));
		assertEquals("ZDE1\t3\t1100\t>\t01\tNUM=1 ADDWT /101", ruleRows("ZDE1").get(2));
	}

	@Test
	public void generatedRulesTranslateBackToTheirR3Trees() throws Exception {
		// decisions with variants, a generic operation (ZERO=), special ones, the default grouping and wage type
		R3RuleGenerator x010 = generate(international, "X010", source(international, "X010"));
		assertNull(x010.getWarnings());
		// The tree text indents two spaces per level: rule, grouping *, wage type ****, decision
		// NUM?0, then its branches = and >, each with one operation.
		assertEquals("X010\n  *\n    ****\n      NUM?0\n        =\n          ZERO= NRA\n        >\n          ADDWT *\n", x010
				.getRuleTreeRepresentation().toString());
		StringBuffer r3 = new StringBuffer();
		StringBuffer local = new StringBuffer();
		// compare writes the R/3 side and the local side into the two buffers; for an unedited
		// generated rule the two must be equal.
		x010.compare(r3, local);
		assertEquals(r3.toString(), local.toString());

		// the nodes carry their kind, their numbering and their source ranges
		String source = source(de, "ZDE1");
		R3RuleGenerator zde1 = generate(de, "ZDE1", source);
		RuleASTNode tree = zde1.getRuleTreeRepresentation();
		// childs.get(1) is grouping 3; its first child is a wage type node, whose first child is
		// the AMT decision; that decision's first branch holds the NUM=1 operation first.
		RuleASTNode salaried = (RuleASTNode) tree.childs.get(1);
		RuleASTNode decision = (RuleASTNode) ((RuleASTNode) salaried.childs.getFirst()).childs.getFirst();
		RuleASTNode operation = (RuleASTNode) ((RuleASTNode) decision.childs.getFirst()).childs.getFirst();
		// Name and type of each level in one string: grouping 3 has type 1, decision AMT type 3,
		// operation NUM=1 type 4.
		assertEquals("3 1 AMT 3 NUM=1 4", salaried.name + " " + salaried.type + " " + decision.name + " " + decision.type + " " + operation.optext
				+ " " + operation.type);
		// stmtStart and stmtEnd bound the Java statement a node came from, here the assign(1d)
		// call that became NUM=1.
		assertEquals("wtype.number.assign(1d);", source.substring(operation.stmtStart, operation.stmtEnd));
		// The generator's findNode takes a source offset; an offset three characters into the
		// statement still finds the operation.
		assertEquals(operation, zde1.findNode(operation.stmtStart + 3));
		// The tree's findNode takes a node id; two parentId steps up from the operation, through
		// its branch, reach the decision.
		assertEquals(decision, tree.findNode(tree.findNode(operation.parentId).parentId));
		// blockStart and blockEnd of a grouping span its case body, which ends at break.
		assertTrue(source.substring(salaried.blockStart, salaried.blockEnd).endsWith("break;"));

		// the wage types of a final else, lines that are no operation
		String edited = source.replace("Tables.OT.addWageType(wtype);", "Tables.OT.addWageType(wtype);\n\t\t\t} else {\n\t\t\t\tTables.RT.addWageType(wtype);");
		R3RuleGenerator other = generate(de, "ZDE1", edited);
		assertNull(other.getWarnings());
		// Under grouping 1 the else becomes the default wage type **** with the operation ADDWTE*,
		// after the 1100 branch.
		assertTrue(other.getRuleTreeRepresentation().toString().startsWith("ZDE1\n  1\n    1100\n      ADDWT *\n    ****\n      ADDWTE*\n  3\n"));
		// A statement with no R/3 operation gives a warning that quotes it without its semicolon,
		// and commitUpdate of that source returns false.
		R3RuleGenerator wrong = generate(de, "ZDE1", source.replace("wtype.number.assign(1d);", "System.out.println(wtype);"));
		assertEquals("Unable to translate to an R/3 operation: \"System.out.println(wtype)\"", wrong.getWarnings());
		assertFalse(wrong.commitUpdate(unit("ZDE1", source.replace("wtype.number.assign(1d);", "System.out.println(wtype);"))));
	}

	@Test
	public void theCompareShowsTheChangedLine() throws Exception {
		// compare(0d) in the source became AMT?0; with 5d the local side reads AMT?5.
		R3RuleGenerator generator = generate(de, "ZDE1", source(de, "ZDE1").replace("wtype.amount.compare(0d)", "wtype.amount.compare(5d)"));
		StringBuffer r3 = new StringBuffer();
		StringBuffer local = new StringBuffer();
		generator.compare(r3, local);
		List<String> left = Arrays.asList(r3.toString().split("\n"));
		List<String> right = Arrays.asList(local.toString().split("\n"));
		// Both sides have the same number of lines, so they are compared line by line and only the
		// differing pairs are collected.
		assertEquals(left.size(), right.size());
		List<String> changed = new ArrayList<String>();
		for (int i = 0; i < left.size(); i++) {
			if (!left.get(i).equals(right.get(i))) {
				changed.add(left.get(i).trim() + " -> " + right.get(i).trim());
			}
		}
		assertEquals(Arrays.asList("AMT?0 -> AMT?5"), changed);
	}

	/**
	 * BranchingAction itself needs the workbench (an editor, the Java model, dialogs): this
	 * checks what it takes from the tree, on a rule whose groupings 1 and 3 share their code.
	 */
	@Test
	public void duplicateBranchesAreFoundAndTheirMergeKeepsTheR3Rule() throws Exception {
		// Builds a variant in which the case of grouping 1, from its label through its break (6
		// characters), is replaced by the case of grouping 3 relabelled as grouping 1.
		String source = source(de, "ZDE1");
		String label3 = "case wagetypes.EmployeeSubgroupGroup.ESG3:";
		String label1 = "case wagetypes.EmployeeSubgroupGroup.ESG1:";
		int start1 = source.indexOf(label1);
		int end1 = source.indexOf("break;", start1) + 6;
		int start3 = source.indexOf(label3);
		String duplicate = source.substring(0, start1) + source.substring(start3, source.indexOf("break;", start3) + 6).replace(label3, label1)
				+ source.substring(end1);
		R3RuleGenerator twice = generate(de, "ZDE1", duplicate);
		RuleASTNode first = (RuleASTNode) twice.getRuleTreeRepresentation().childs.get(0);
		RuleASTNode second = (RuleASTNode) twice.getRuleTreeRepresentation().childs.get(1);
		// Both groupings now hold equal subtrees, which childsCompare reports.
		assertTrue(first.childsCompare(second));
		// A grouping with its own body ends its block after its label statement; the second's
		// statement range is exactly its label.
		assertTrue(first.blockEnd != first.stmtEnd);
		assertEquals(label3, duplicate.substring(second.stmtStart, second.stmtEnd));
		assertTrue(duplicate.substring(second.blockStart, second.blockEnd).endsWith("break;"));

		// as BranchingAction leaves it: one body under both labels
		String merged = duplicate.substring(0, first.stmtEnd) + "\n\t\t" + label3 + duplicate.substring(first.stmtEnd, second.blockStart)
				+ duplicate.substring(second.blockEnd);
		R3RuleGenerator once = generate(de, "ZDE1", merged);
		RuleASTNode fallThrough = (RuleASTNode) once.getRuleTreeRepresentation().childs.get(0);
		// A label with no body of its own has blockEnd equal to stmtEnd, yet its subtree still
		// equals that of grouping 3, so line count and tree text match the duplicated version.
		assertEquals(fallThrough.stmtEnd, fallThrough.blockEnd);
		assertTrue(fallThrough.childsCompare((RuleASTNode) once.getRuleTreeRepresentation().childs.get(1)));
		assertEquals(twice.getRuleLines().size(), once.getRuleLines().size());
		assertEquals(twice.getRuleTreeRepresentation().toString(), once.getRuleTreeRepresentation().toString());
		// Grouping 1 of the duplicated variant does not equal grouping 1 of the original source.
		assertFalse(first.childsCompare((RuleASTNode) generate(de, "ZDE1", source).getRuleTreeRepresentation().childs.get(0)));
	}

	@Test
	public void aUserWithoutWriteRightsIsRefused() throws Exception {
		// Rows before both attempts, compared at the end to show that neither path changed the
		// table.
		List<String> before = ruleRows("ZDE1");
		String changed = source(viewerDe, "ZDE1").replace("wtype.number.assign(1d);", "wtype.number.assign(7d);");
		try {
			// The commit through R3PayrollCommit must throw a SecurityException whose message
			// contains required=w.
			R3PayrollCommit.commit(FileProjects.project(viewerDe, "de", null), rules(resources(null, null, Collections.singletonList(unit("ZDE1",
					changed)))));
			fail("a reader committed a rule");
		} catch (SecurityException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("required=w"));
		}
		// without the check, R/3 refuses the write itself
		R3RuleGenerator generator = new R3RuleGenerator(environment(viewerDe), null, false);
		// commitUpdate returns false, and the warning names the missing authorization to change
		// CYCL ZDE1.
		assertFalse(generator.commitUpdate(unit("ZDE1", changed)));
		assertTrue(generator.getWarnings(), generator.getWarnings().contains("has no authorization to change CYCL ZDE1"));
		assertEquals(before, ruleRows("ZDE1"));
	}
}
