package com.sap.rnz.payroll.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every class that a plugin.xml of bundles/ names (views, editors, perspectives, actions, wizards, pages,
 * launch delegates and tab groups ...) is in the build: otherwise Eclipse logs a class-not-found when
 * it creates the extension. Both modules' classes are on this module's test class path.
 */
public class BundleDescriptorsTest
{
	/**
	 * Only these attributes are read as class names; a class named under any other attribute is
	 * not checked.
	 */
	private static final String[] CLASS_ATTRIBUTES = { "class", "delegate", "contributorClass" };

	@Test
	public void everyClassNamedInAPluginXmlIsInTheBuild() throws Exception
	{
		// The path is relative to the working directory, so the test must run in this module's
		// folder with bundles/ beside it.
		File[] bundles = new File("../bundles").listFiles();
		assertTrue("no bundles/ folder", bundles != null && bundles.length > 0);

		List<String> missing = new ArrayList<String>();
		int named = 0;
		for (File bundle : bundles)
		{
			File pluginXml = new File(bundle, "plugin.xml");
			if (!pluginXml.exists())
				continue;
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml);
			NodeList elements = doc.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++)
			{
				Element element = (Element) elements.item(i);
				for (String attribute : CLASS_ATTRIBUTES)
				{
					String name = element.getAttribute(attribute);
					// The DOM gives "" for an attribute that is not there, so an empty value means
					// none is given.
					if (name.length() == 0)
						continue;
					named++;
					try
					{
						// With initialize false, static initializers do not run. LinkageError
						// catches a class that is found but whose superclass or dependency is not.
						Class.forName(name, false, getClass().getClassLoader());
					}
					catch (ClassNotFoundException | LinkageError e)
					{
						missing.add(bundle.getName() + ": " + name);
					}
				}
			}
		}
		assertTrue("no class named in any plugin.xml", named > 0);
		// Comparing with an empty list puts every missing class into the failure message.
		assertEquals("classes named in plugin.xml but not in the build", new ArrayList<String>(), missing);
	}
}
