/*
 * Tests how a resource environment reads and writes the attribute section of a source file: the
 * lines between startAttributeJavaDoc and endAttributeJavaDoc, one @name("value") per attribute.
 * Each test builds source text in ISO-8859-1, drives processAttributes, put, remove and
 * writeAttributes, and then compares the whole file text. That check covers the section and also
 * confirms the code around it is unchanged. The last test covers change listeners and the order of
 * their events.
 */
package com.sap.rnz.payroll.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.rnz.payroll.env.events.IResourceEnvironmentChangeListener;
import com.sap.rnz.payroll.env.events.ResourceEnvironmentChangeEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The attribute section of a payroll resource's source file, read and written
 * through the line readers (RandomAccessFileReader on the file, ByteBuffer on
 * content held in memory).
 */
public class ResourceEnvironmentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every expected text ends with CLASS, so a write that disturbs anything after the section
	 * fails the comparison.
	 */
	private static final String CLASS = "/**\n * Rule X010\n */\npublic class X010 {\n}\n";

	@Test
	public void attributesWrittenIntoTheSourceAreReadBackFromFileAndFromMemory() throws Exception
	{
		// a generated rule with its attribute section
		File source = tmp.newFile("X010.java");
		String generated = "package payroll.rules;\n" + ResourceEnvironment.startAttributeJavaDoc + "\n@owner(\"HR\")\n"
		  + ResourceEnvironment.endAttributeJavaDoc + "\n" + CLASS;
		Files.write(source.toPath(), generated.getBytes(StandardCharsets.ISO_8859_1));

		ResourceEnvironment env = new ResourceEnvironment(source.getPath(), "X010", null, ResourceEnvironment.RULE);
		// Values are only available from get after processAttributes has read the section; null is
		// passed here as the buffer.
		env.processAttributes(null);
		assertEquals("HR", env.get("owner"));
		env.put("owner", "Payroll team");
		env.put("groups", "Gross");
		env.writeAttributes();

		String written = new String(Files.readAllBytes(source.toPath()), StandardCharsets.ISO_8859_1);
		// groups comes out ahead of owner even though owner was put first, so the written order
		// does not follow the order of put calls.
		assertEquals("package payroll.rules;\n" + ResourceEnvironment.startAttributeJavaDoc + "\n@groups(\"Gross\")\n@owner(\"Payroll team\")\n"
		  + ResourceEnvironment.endAttributeJavaDoc + "\n" + CLASS, written);

		// read back through a reader with a small buffer of its own
		ResourceEnvironment read = new ResourceEnvironment(source.getPath(), "X010", null, ResourceEnvironment.RULE);
		// A 7-byte buffer is shorter than the section lines, so lines that span several buffer
		// fills must still be joined correctly.
		read.processAttributes(new byte[7]);
		assertEquals("Payroll team", read.get("owner"));
		assertEquals("Gross", read.get("groups"));

		// the same content as a compare node holds it, saved with Windows line ends
		byte[] content = written.replace("\n", "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		// With every \n turned into \r\n, parsing the bytes must give the same map as reading the
		// file, so CR LF line ends must not leak into names or values.
		assertEquals(read.getAttributes(), ResourceEnvironment.parseAttributes(content).getAttributes());
	}

	@Test
	public void aSourceWithoutSectionGetsOneBeforeItsFirstJavadoc() throws Exception
	{
		File source = tmp.newFile("X020.java");
		Files.write(source.toPath(), ("package payroll.rules;\n" + CLASS).getBytes(StandardCharsets.ISO_8859_1));

		// Nothing is read before put, and writeAttributes has to create the section because the
		// file has none.
		ResourceEnvironment env = new ResourceEnvironment(source.getPath(), "X020", null, ResourceEnvironment.RULE);
		env.put("owner", "HR");
		env.writeAttributes();

		assertEquals("package payroll.rules;\n" + ResourceEnvironment.startAttributeJavaDoc + "\n@owner(\"HR\")\n"
		  + ResourceEnvironment.endAttributeJavaDoc + "\n" + CLASS,
		  new String(Files.readAllBytes(source.toPath()), StandardCharsets.ISO_8859_1));

		// without a javadoc: before the class line
		source = tmp.newFile("X030.java");
		// With no javadoc in the file, the section goes directly in front of the "public class"
		// line.
		Files.write(source.toPath(), "package payroll.rules;\npublic class X030 {\n}\n".getBytes(StandardCharsets.ISO_8859_1));
		env = new ResourceEnvironment(source.getPath(), "X030", null, ResourceEnvironment.RULE);
		env.put("owner", "HR");
		env.writeAttributes();
		assertEquals("package payroll.rules;\n" + ResourceEnvironment.startAttributeJavaDoc + "\n@owner(\"HR\")\n"
		  + ResourceEnvironment.endAttributeJavaDoc + "\npublic class X030 {\n}\n",
		  new String(Files.readAllBytes(source.toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void theSectionEndsTheAttributesAndNoContentHasNone()
	{
		// Bare \r line ends; the @late line after the end marker must not be taken as an
		// attribute.
		String content = ResourceEnvironment.startAttributeJavaDoc + "\r@owner(\"HR\")\r"
		  + ResourceEnvironment.endAttributeJavaDoc + "\r@late(\"x\")\r";
		ResourceEnvironment env = ResourceEnvironment.parseAttributes(content.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("HR", env.get("owner"));
		assertNull(env.get("late"));

		// null content gives an empty environment rather than an exception.
		assertTrue(ResourceEnvironment.parseAttributes(null).getAttributes().isEmpty());
	}

	@Test
	public void listenersHearOfAddedChangedAndRemovedAttributes()
	{
		final StringBuilder heard = new StringBuilder();
		class Listener implements IResourceEnvironmentChangeListener
		{
			public void resourceEnvironemntChanged(ResourceEnvironmentChangeEvent event)
			{
				// Each event is recorded as type:old>new, so the final string fixes both the order
				// of events and their numeric types.
				heard.append(event.getType()).append(':').append(event.getOldValue()).append('>').append(event.getNewValue()).append(' ');
			}
		}
		ResourceEnvironment env = ResourceEnvironment.parseAttributes(null);
		env.addResourceEnvironmentChangeListener(new Listener());
		IResourceEnvironmentChangeListener other = new IResourceEnvironmentChangeListener()
		{
			public void resourceEnvironemntChanged(ResourceEnvironmentChangeEvent event)
			{
				heard.append("other ");
			}
		};
		env.addResourceEnvironmentChangeListener(other);

		env.put("owner", "HR");
		// other hears only the first put; removing it stops any later events from reaching it.
		env.removeResourceEnvironmentChangeListener(other);
		env.put("owner", "FI");
		env.remove("owner");

		// Adding owner gives type 2 (old value null), changing HR to FI gives type 1, and removing
		// it gives type 3 (new value null).
		assertEquals("2:null>HR other 1:HR>FI 3:FI>null ", heard.toString());
	}
}
