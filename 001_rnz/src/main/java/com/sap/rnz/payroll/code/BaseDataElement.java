/*
 * Common base for generated data elements: it keeps a name, an optional comment and an active
 * flag. The constructor records these as attributes at once, an "@name" entry and, for inactive
 * elements, an "@deprecated" entry. toXml writes the element's XML fields and toJava writes its
 * Javadoc comment.
 */
package com.sap.rnz.payroll.code;

import java.io.PrintWriter;

public class BaseDataElement
{
	
	protected String m_comment;
	protected String m_name;
	protected boolean m_is_active;
	protected Attributes m_attributes = new Attributes();
	
	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialized.
	 */
	protected String getDeprecationReason()
	{
		return "Does not exist in the R3 system";
	}
	
	protected BaseDataElement(String name, String comment, boolean is_active)
	{
		m_name = name;
		m_comment = comment;
		m_is_active = is_active;
		// With a comment, the name attribute becomes "name - comment", e.g. "X - text"; otherwise
		// it is just the name.
		if(!Util.isEmptyString(comment)) {
			m_attributes.addAttribute(Attributes.NAME, name + " - " + comment);
		}
		else {
			m_attributes.addAttribute(Attributes.NAME, name);
		}
		if(!is_active)
			m_attributes.addAttribute("@deprecated", getDeprecationReason());
	}

	
	protected void toXml(PrintWriter out, Country country)
	{
		// The generated flag is the inverse of the active flag, so an inactive element writes
		// value="true".
		out.println("<generated value=\"" + (!m_is_active) + "\"/>");
		out.print("<description language=\"" + country.getLanguage());
		// A null comment gives an empty description; any other comment is escaped for XML.
		out.println("\">" + (m_comment == null ? "" : XmlGenerator.string2XmlString(m_comment)) + "</description>");
	}

	protected void toJava(PrintWriter out, String ident, String help)
	{
		out.print(ident);
		out.print("/** " + m_name);
		if(!Util.isEmptyString(m_comment))
			out.print(" - " + m_comment);
		if(!Util.isEmptyString(help))
			out.println(help);
		// Inactive elements end the Javadoc with a @deprecated line that uses the same reason as
		// the attribute.
		if(!m_is_active) {
			out.println();
			out.print(ident);
			out.println("* @deprecated " + getDeprecationReason() + " */");
		} else 
			out.println(" */");
	}
}
