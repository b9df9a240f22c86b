package com.sap.rnz.payrollconfigurator.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.wizards.evaluationclass.NewEvaluationClassWizard;
import com.sap.rnz.payrollconfigurator.wizards.processingclass.NewProcessingClassWizard;
import com.sap.rnz.payrollconfigurator.wizards.rule.NewRuleWizard;
import com.sap.rnz.payrollconfigurator.wizards.schema.NewSchemaWizard;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The templates of the New wizards, filled in with the variables the wizards
 * pass, give sources that the project environment reads back: the file name
 * gives the resource type and the id, the attribute section the name.
 */
public class TemplateTest
{
	/**
	 * The template as Template reads it from the plug-in's "templates/"
	 * folder; here the folder comes from the class path, as the bundle is not
	 * running (the constructor asks the running plug-in for it).
	 */
	private static Template template(String name) throws Exception
	{
		// If the template is missing from the class path this gives null and the reader fails.
		InputStream is = TemplateTest.class.getClassLoader().getResourceAsStream(PayrollconfiguratorPlugin.TEMPLATES_FOLDER + name);
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buf = new StringBuffer();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			// Lines are rejoined with the platform separator, the last line included.
			buf.append(line).append(System.getProperty("line.separator"));
		}
		in.close();
		// allocateInstance creates the Template without running its constructor, so every field
		// keeps its default.
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		Template t = (Template) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Template.class);
		Field source = Template.class.getDeclaredField("source");
		source.setAccessible(true);
		// Only the template text is set; compile works from it alone.
		source.set(t, buf.toString());
		return t;
	}

	/** The variables every New wizard puts (getVariables), keyed by its constants. */
	private static Hashtable variables(String id, String name)
	{
		Hashtable v = new Hashtable();
		v.put(NewRuleWizard.ID, id);
		// JAVAID is the id made fit for a Java name; the file and class names use it.
		v.put(NewRuleWizard.JAVAID, Util.normalizeJavaName(id));
		v.put(NewRuleWizard.NAME, name);
		v.put(NewRuleWizard.DESC, "Created by the wizard");
		return v;
	}

	/**
	 * Fills the template the way NewFileWizard does and checks what the model
	 * reads back from the new file.
	 */
	private static void check(String templateName, String folder, int resourceType, String id) throws Exception
	{
		// The "timemanagement." prefix only names the template; the file name drops it.
		String baseName = templateName.replaceFirst("^timemanagement\\.", "");
		// For example, "Rule$javaid$.java" with id "9A/1" becomes "Rule", then the normalized id,
		// then ".java".
		String fileName = baseName.replaceAll("\\$javaid\\$", Util.normalizeJavaName(id));
		String contents = template(templateName).compile(variables(id, "New object"));

		// No "$" left means every variable in the template was replaced.
		assertFalse(templateName, contents.contains("$"));
		// Time management sources lie in "common", beside the country project, hence the "../"
		// folders.
		String path = "/ws/DE.SYS.100/" + folder + "/" + fileName;
		assertEquals(templateName, resourceType, ProjectEnvironment.getResourceTypeByPath(path));

		// The class prefix is the part before the first "$", e.g. "Rule" or "ProcessingClass".
		String classPrefix = baseName.substring(0, baseName.indexOf('$'));
		Matcher m = Pattern.compile(classPrefix + "(.+)[.]java").matcher(fileName);
		assertTrue(m.find());
		// Turning the Java part back into the ABAP name must give the original id.
		assertEquals(templateName, id, Util.javaName2AbapName(m.group(1)));

		ResourceEnvironment env = ResourceEnvironment.parseAttributes(contents.getBytes());
		// The name attribute reads back as id, " - ", then the NAME variable.
		assertEquals(templateName, id + " - New object", env.get("name"));

		String className = fileName.substring(0, fileName.length() - ".java".length());
		// One or more spaces may stand between "class" and the class name.
		assertTrue(templateName, Pattern.compile("public final class +" + Pattern.quote(className) + " extends ").matcher(contents).find());
		assertTrue(templateName, contents.contains("public final static String id = \"" + id + "\";"));
	}

	@Test
	public void eachWizardTemplateGivesASourceTheModelReadsBack() throws Exception
	{
		check("Rule$javaid$.java", "src.code/payroll/rules", ResourceEnvironment.RULE, "9A/1");
		check("Schema$javaid$.java", "src.code/payroll/schemas", ResourceEnvironment.SCHEMA, "ZX01");
		check("ProcessingClass$javaid$.java", "src.config/processingclasses", ResourceEnvironment.PROCESSINGCLASS, "95");
		check("EvaluationClass$javaid$.java", "src.config/evaluationclasses", ResourceEnvironment.EVALUATIONCLASS, "91");
		check("timemanagement.Rule$javaid$.java", "../common/src.code/timemanagement/rules", ResourceEnvironment.TMRULE, "9TM1");
		check("timemanagement.Schema$javaid$.java", "../common/src.code/timemanagement/schemas", ResourceEnvironment.TMSCHEMA, "9TMS");
	}
}
