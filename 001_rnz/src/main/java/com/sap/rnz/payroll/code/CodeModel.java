/*
 * Parses an XML input stream into a DOM and sends each top-level schema or rule element to its
 * converter. The constructor picks the output path, creates the schema and rule models that share
 * it, and parses the input. Parse errors are only logged. convert must be called afterwards: it
 * walks the root's direct children and hands each one to convertNode.
 */
package com.sap.rnz.payroll.code;

import com.sap.rnz.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CodeModel
{

	private static final String NODE_RULE = "rule";
	private static final String NODE_SCHEMA = "schema";

	Document document = null;

	String path = null;
	
	@SuppressWarnings("unused")
	Country m_country;

	SchemaModel m_schema = null;
	RuleModel m_rule = null;

	public CodeModel(InputStream is, String dir, Country country)
	{
		// A null directory defaults to "./", the current directory.
		if (dir != null)
		{
			path = dir;
		}
		else
		{
			path = "./";
		}

		m_country = country;
		m_schema = new SchemaModel(path, country);
		m_rule = new RuleModel(path, country);

		// Any failure is logged and leaves document null, so convert then fails with a
		// NullPointerException; callers must supply parseable XML.
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the input
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(is);
		}
		catch (IOException io)
		{
			Logger.getDefault().error(null, io);
		}
		catch (SAXException se)
		{
			Logger.getDefault().error(null, se);
		}
		catch (ParserConfigurationException pce)
		{
			Logger.getDefault().error(null, pce);
		}
		catch (Throwable t)
		{
			Logger.getDefault().error(null, t);
		}	
	}

	public void convert() throws Exception
	{
		Node node = document.getDocumentElement();
		Element el = (node instanceof Element) ? (Element) node : null;
		
		if (el == null)
			throw new CodeGeneratorException("Invalid input XML.");

		// Only the root's direct children are visited; text and comment nodes fall through
		// convertNode unchanged.
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node codeUnit = list.item(i);
			convertNode(codeUnit);
		}
	}
	
	public void convertNode(Node unit) throws Exception
	{
		Element el = (unit instanceof Element) ? (Element) unit : null;

		if (el != null)
		{
			// Element names are compared without case, so "Schema" and "RULE" both match; other
			// elements are ignored.
			if (el.getNodeName().equalsIgnoreCase(NODE_SCHEMA))
				m_schema.convertSchema(el);
			if (el.getNodeName().equalsIgnoreCase(NODE_RULE))
				m_rule.convertRule(el);
		}
	}
}
