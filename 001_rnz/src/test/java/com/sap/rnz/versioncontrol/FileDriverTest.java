/*
 * Exercises the FILE version control driver through VCXML documents: request builds a
 * versioncontrol element holding one file element, execute runs it on a fresh driver over the
 * temporary folder, and file picks a file element from the answer. Since each call makes a new
 * driver, versions carry over between calls only through the files left in that folder.
 */
package com.sap.rnz.versioncontrol;

import static org.junit.Assert.assertEquals;

import com.sap.rnz.util.XmlUtilities;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The file driver keeps every submitted version of a file in its work
 * folder, answering VCXML requests.
 */
public class FileDriverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A VCXML request for one file. */
	static Document request(String command, String name, String version, String data) throws Exception
	{
		Document doc = XmlUtilities.createDocument();
		Element root = doc.createElement("versioncontrol");
		root.setAttribute("command", command);
		root.setAttribute("id", "req");
		Element file = doc.createElement("file");
		file.setAttribute("name", name);
		// A null version or data leaves the attribute or text out, so a checkout without a version
		// asks for the latest one.
		if (version != null)
			file.setAttribute("version", version);
		if (data != null)
			file.appendChild(doc.createTextNode(data));
		root.appendChild(file);
		doc.appendChild(root);
		return doc;
	}

	private Document execute(String command, String name, String version, String data) throws Exception
	{
		VersionControlDriver vcd = new VersionControlDriver("FILE");
		vcd.setWorkDir(tmp.getRoot().getPath());
		return vcd.execute(request(command, name, version, data));
	}

	/**
	 * Searches all descendants of the response's root, so the history's file elements are indexed
	 * in document order.
	 */
	private static Element file(Document response, int i)
	{
		return (Element) response.getDocumentElement().getElementsByTagName("file").item(i);
	}

	@Test
	public void submittedVersionsAreKeptAndReturned() throws Exception
	{
		assertEquals("0", file(execute("submit", "ZPAY", null, "first"), 0).getAttribute("version"));
		assertEquals("1", file(execute("submit", "ZPAY", null, "second"), 0).getAttribute("version"));
		// Each submit leaves one entry in the work folder, so two submits give two.
		assertEquals(2, tmp.getRoot().list().length);

		// without a version the latest comes back, with one that version
		assertEquals("second", file(execute("checkout", "ZPAY", null, null), 0).getTextContent());
		Element first = file(execute("checkout", "ZPAY", "0", null), 0);
		assertEquals("ZPAY", first.getAttribute("name"));
		assertEquals("first", first.getTextContent());

		NodeList history = execute("history", "ZPAY", null, null).getDocumentElement().getElementsByTagName("file");
		assertEquals(2, history.getLength());
	}

	@Test
	public void versionsOfAFileWhoseNameGoesOnAreNotCounted() throws Exception
	{
		execute("submit", "ZPAYRO", null, "first");
		execute("submit", "ZPAYRO", null, "second");
		// ZPA begins ZPAYRO, yet its first submit is still version 0, and its history holds only
		// its own version.
		assertEquals("0", file(execute("submit", "ZPA", null, "other"), 0).getAttribute("version"));
		assertEquals(1, execute("history", "ZPA", null, null).getDocumentElement().getElementsByTagName("file").getLength());
	}

}
