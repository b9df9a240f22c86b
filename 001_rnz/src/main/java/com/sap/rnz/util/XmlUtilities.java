package com.sap.rnz.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class provides miscellaneous static methods
 * for conversion of XML-formatted data. The methods in this
 * class are thread-safe.
 */
public class XmlUtilities {

	static DocumentBuilderFactory m_documentBuilderFactory;
	static DocumentBuilder m_documentBuilder;

	/**
	 * This method is used to reset the document builder
	 * in between independent XML document flow operations.
	 */
	public static synchronized void reset() {
		if (m_documentBuilder != null) {
			m_documentBuilder.reset();
		}
	}

	/**
	 * Get the document builder factory.
	 */
	public static synchronized DocumentBuilderFactory getDocumentBuilderFactory() {
		if (m_documentBuilderFactory == null) {
			m_documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Keep parsed documents from pulling in external entities and DTDs
			try {
				m_documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				m_documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				m_documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			m_documentBuilderFactory.setXIncludeAware(false);
		}

		return m_documentBuilderFactory;
	}

	/**
	 * Retrieve a document builder.
	 */
	public static synchronized DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		if (m_documentBuilder == null) {
			m_documentBuilder = getDocumentBuilderFactory().newDocumentBuilder();
		}

		return m_documentBuilder;
	}

	/**
	 * Create a new Document object from the document builder.
	 */
	public static synchronized Document createDocument() throws ParserConfigurationException {
		return getDocumentBuilder().newDocument();
	}

	/**
	 * Returns a <code>Document</code> object from a file.
	 */
	public static synchronized Document getDocumentFromFile(String filename) throws Exception {
		return getDocumentBuilder().parse(filename);
	}

	/**
	 * Returns a <code>Document</code> object from a stream.
	 */
	public static synchronized Document getDocumentFromStream(InputStream istream) throws Exception {
		return getDocumentBuilder().parse(istream);
	}

	/**
	 * Writes an XmlNode to the specified OutputStream using a
	 * StreamResult.
	 */
	public static void writeNodeToStream(Node node, OutputStream ostream) throws Exception {
		Source source = new DOMSource(node);
		Transformer xformer = TransformerFactory.newInstance().newTransformer();

		xformer.setOutputProperty(OutputKeys.INDENT, "yes");
		Result result = new StreamResult(ostream);
		xformer.transform(source, result);
	}

	/**
	 * Internal method for writing an xml Node (or Document) to a file.
	 */
	public static void writeXmlToFile(Node node, String filename) throws Exception {
		FileOutputStream fos = new FileOutputStream(filename);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		writeNodeToStream(node, bos);
		bos.flush();
		fos.close();
	}
}
