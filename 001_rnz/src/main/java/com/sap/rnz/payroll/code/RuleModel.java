/*
 * Translates one XML payroll or time-management rule into a generated Java source file.
 * convertRule opens the file and writes the class header and method opening through putRuleHeader.
 * It then emits a switch over employee subgroup groups and, inside each case, an if/else chain
 * over wage or time types. Each type's operation elements go to convertCodeChunk, which walks them
 * with an explicit stack, so that decisions become assignments to a local variant string and their
 * variant children become if/else-if blocks.
 */
package com.sap.rnz.payroll.code;

import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;
import com.sap.rnz.util.ILogger;
import com.sap.rnz.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RuleModel
{
	static final int VARIANT_NO = 0;
	static final int VARIANT_DEFAULT_CHAR = 1;
	static final int VARIANT_SINGLE_CHAR = 2;
	static final int VARIANT_MULTIPLE_CHAR = 3;
	static final int VARIANT_DEFAULT_STRING = 4;
	static final int VARIANT_SINGLE_STRING = 5;
	static final int VARIANT_MULTIPLE_STRING = 6;

	static final int DECISION_NODE = 0;
	static final int VARIANT_NODE = 1;

	/**
	 * Stack entry for an open decision or variant element; ident is the indentation removed when
	 * the entry is popped, and requireElse makes every variant after the first under the same
	 * decision print as "else if".
	 */
	class RuleNode
	{
		Node node;
		int nodetype;
		int nodevariant;
		int ident = 1;
		boolean requireElse = false;
		OperationStructure params;
		
		public RuleNode(Node n, int t, int v)
		{
			node = n;
			nodetype = t;
			nodevariant = v;
		}
	}
	
	private String path = null;
	private Country m_country = null;

	public RuleModel(String p, Country country)
	{
		// A null output root falls back to the current directory.
		if(p != null)
			path = p;
		else
			path = "./";
			
		m_country = country;
	}


	/**
	 * Builds the directory from the root plus the package with dots turned into separators, for
	 * example package a.b gives root/a/b, creates it, and names the file class-name prefix plus
	 * rule name plus ".java".
	 */
	private PrintWriter getRuleOutputWriter(String country, NameProvider.NAME naming, String rulename) throws IOException
	{
		String dirname = path + File.separator + naming.getPackageName().replace('.', File.separatorChar);
		new File(dirname).mkdirs();
		return Util.getOutputWriter(dirname, naming.getClassName() + rulename + ".java");
	}

	/**
	 * Writes everything up to the start of the generated method body: package, imports, an
	 * attribute header whose name is "original - description" or just the original name, help
	 * text, the class declaration, an id constant and the method signature. The three closing
	 * braces are left to convertRule.
	 */
	private void putRuleHeader(PrintWriter out, String programClass, NameProvider.NAME naming, NameProvider.NAME dataTypeNaming, String originalrulename, String rulename)
	{
		out.println("package " + naming.getPackageName() + ";");
		m_country.getConversionEnvironment().prepareImports(out, programClass, m_country);

		Attributes attr = new Attributes();
		attr.addAttributes(m_country.getR3Functions().getRuleAttributes(originalrulename));
		String descr = m_country.getR3Functions().getRuleShortDescription(originalrulename);

		if(Util.isEmptyString(descr))
			attr.addAttribute("name", originalrulename);
		else
			attr.addAttribute("name", originalrulename + " - " + descr);

		attr.toJavaHeaderStream(out);
		Util.printHelp(out, m_country.getHelpCache().provideHelp("CYCL", rulename));

		out.println("public final class " + naming.getClassName() + rulename + " extends " + naming.getFullClassName() + " {");
		out.println();

		out.print("public final static String id = \"" + originalrulename);
		out.println("\";");
		out.println();
		out.println("public static void " + naming.getMainFunction() + "("
									+ NameProvider.EMPSUBGROUP.getFullClassName()
									+ " group, "
									+ dataTypeNaming.getFullClassName()
									+ " wtype) {");

		// Declares the generated local that decision operations assign and variant conditions
		// compare against.
		out.println("\tString " + getVaraintKey() + " = null;");
	}

	public void convertRule(Node rule)  throws Exception
	{
		Element el = rule instanceof Element ? (Element) rule : null;
		String originalName = el.getAttribute("name");
		String s = Util.normalizeJavaName(originalName);
		String ps = el.getAttribute("programtype").toUpperCase();
		String country = el.getAttribute("country").toUpperCase();

		// An empty programtype defaults to 'C'; 'T' rules are skipped entirely unless the country
		// is time-management enabled.
		char p = ps != null && ps.length() > 0 ? ps.charAt(0) : 'C';
		if(!m_country.isTM() && p == 'T')
			return;

		int currentident = 1;
        try
        {
			// Payroll objects use rule naming with the wage type parameter; any other program type
			// uses time-management naming with a time type, choosing the active or temporary type
			// by TimeTypes.ACTIVE.
			NameProvider.NAME naming = Util.isPayrollObject(p) ? NameProvider.RULE : NameProvider.RULE_TM;
			NameProvider.NAME dataType = NameProvider.WAGETYPE;
			if(!Util.isPayrollObject(p))
				dataType = TimeTypes.ACTIVE ? NameProvider.TIMETYPE : NameProvider.TEMPTIMETYPE;

			PrintWriter out = getRuleOutputWriter(country, naming, s);
			putRuleHeader(out, p + "", naming, dataType, originalName, s);

			out.println(Util.getIdentation(currentident) + "switch(group.value) {");

			for(Node grnode = el.getFirstChild(); grnode != null; grnode = grnode.getNextSibling())
			{
				currentident = 2;
				Element grel = grnode instanceof Element ? (Element) grnode : null;
				if(grel != null && grel.getNodeName().equalsIgnoreCase("group"))
				{
					String groupname = grel.getAttribute("name");
					// A group named "*" becomes the switch default label; any other name becomes a
					// case label for its subgroup group constant.
					if(groupname.equalsIgnoreCase("*"))
					{
						out.println(Util.getIdentation(currentident) + "default:");
					} else {
						String esgName = m_country.getESGName(grel.getAttribute("name"));
						out.println(Util.getIdentation(currentident) + "case " + "wagetypes" + ".EmployeeSubgroupGroup." + esgName);
					}

					Node wgnode = grel.getFirstChild();
					Element wgel;
					Element defwgel = null;
					boolean explicitWTused = false;

					for(; wgnode != null; wgnode = wgnode.getNextSibling())
					{
						currentident = 3;
						wgel = wgnode instanceof Element ? (Element) wgnode : null;
						if(wgel != null && wgel.getNodeName().equalsIgnoreCase("wagetype"))
						{
							// Every explicit type after the first closes the previous if block and
							// chains with else; the "****" catch-all is never chained here because
							// it is only remembered and written after the loop.
							if(explicitWTused && !wgel.getAttribute("name").equalsIgnoreCase("****"))
								out.println(Util.getIdentation(currentident) + "} else ");

							String wgname = wgel.getAttribute("name");
							if(wgname.equalsIgnoreCase("****"))
							{
								defwgel = wgel;
							} else {
								if(!Util.isPayrollObject(p))
									m_country.addTT(wgname);
								else
									m_country.addWT(wgname);

								// Temporary time types are matched by instance identity through
								// getInstance; the other types are matched with instanceof against
								// a per-type class whose name appends the normalized type name.
								if(dataType == NameProvider.TEMPTIMETYPE)
									out.println(Util.getIdentation(currentident) + "if(wtype == " + dataType.getFullClassName() + ".getInstance(\"" + wgname + "\"))" + " {");
								else
									out.println(Util.getIdentation(currentident) + "if(wtype instanceof " + dataType.getFullClassName() + Util.normalizeJavaName(wgname) + ") {");

								explicitWTused = true;
								convertCodeChunk(wgel, out, currentident);
							}
						}
					}

					// Closes the chain in three ways. With explicit types and a catch-all, the
					// catch-all becomes the final else. With only a catch-all, it is guarded by
					// instanceof on the base type class. With only explicit types, the open block
					// is simply closed.
					if(defwgel != null && explicitWTused)
					{
						out.println(Util.getIdentation(currentident) + "} else {");
						convertCodeChunk(defwgel, out, 3);
						out.println(Util.getIdentation(currentident) + "}");
					} else if(defwgel != null) {
						out.println(Util.getIdentation(currentident) + "if(wtype instanceof " + dataType.getFullClassName() + ") {");
						convertCodeChunk(defwgel, out, 3);
						out.println(Util.getIdentation(currentident) + "}");
					} else if(explicitWTused) {
						out.println(Util.getIdentation(currentident) + "}");
					}

					// Break sits one level out from the type chain, at the case-label indentation.
					out.println(Util.getIdentation(currentident-1) + "break;");
	       		}
			}

			// Closes the switch, the generated method and the generated class.
			out.println(Util.getIdentation(1) + "}");
			out.println("}");
			out.println("}");
			out.flush();
			out.close();
        } catch (FileNotFoundException e) {
        	Logger.getDefault().log(ILogger.Severity.WARNING, e);
		} catch (IOException io) {
			Logger.getDefault().log(ILogger.Severity.WARNING, io);
        }
	}

	private String getVaraintKey()
	{
		return "variant";
	}

	/**
	 * Walks the children of ccel depth-first without recursion: descending sets fetchNext to
	 * false, and when a level runs out of siblings the stack is popped until a node with a next
	 * sibling is found. Example with ident 3: code starts at indentation 4; a decision prints
	 * "variant = ..." at 4; its first variant prints "if (...) {" at 4; the children go at 5;
	 * popping the variant prints "}" at 4; the next variant prints "else if (...) {".
	 */
	private void convertCodeChunk(Node ccel, PrintWriter out, int ident) throws Exception
	{
		OperationStructure p;
		Element cel;

		// open decision and variant nodes, closed again when their children are exhausted
		Stack<RuleNode> oplevels = new Stack<RuleNode>();
        Node node = ccel.getFirstChild(); 
        int currentident = ident + 1;

        while(node != null)
        {
        	out.flush();
        	boolean fetchNext = true;

        	cel = node instanceof Element ? (Element) node : null;
        	if(cel != null)
        	{
	       		if(cel.getNodeName().equalsIgnoreCase("operation"))
	       		{
	       			if(cel.getAttribute("type").equalsIgnoreCase("d"))
	       			{
	       				// Every value getVariantType can return lands in this branch, so a
	       				// decision is always pushed with VARIANT_MULTIPLE_STRING.
	       				switch(getVariantType(cel))
	       				{
	       					case VARIANT_DEFAULT_CHAR:
	       					case VARIANT_SINGLE_CHAR:
	       					case VARIANT_MULTIPLE_CHAR:
	       					case VARIANT_DEFAULT_STRING:
	       					case VARIANT_SINGLE_STRING:
	       					case VARIANT_MULTIPLE_STRING:
	       					case VARIANT_NO:
		       					RuleNode nd;
		       					OperationStructure op = m_country.getConversionEnvironment().createOperationStructure(cel, m_country);

		       					nd = new RuleNode(cel, DECISION_NODE, VARIANT_MULTIPLE_STRING);
		       					// A decision adds no indentation of its own, so popping it
		       					// subtracts nothing and handleCloseOperation prints nothing for
		       					// it.
		       					nd.ident = 0;
		       					nd.params = op;

		       					oplevels.push(nd);
		       					node = node.getFirstChild();
		       					fetchNext = false;

		       					out.print(Util.getIdentation(currentident) + getVaraintKey() + " = ");
		       					// The exec code is generated with zero indentation because it
		       					// follows the assignment already printed on the same line.
		       					out.println(handleOperation(op, 0));
	       				}
	       			} else {
	       				p = m_country.getConversionEnvironment().createOperationStructure(cel, m_country);
	       				out.println(handleOperation(p, currentident));

	       				fetchNext = true;
	       			}
	       		} else if(cel.getNodeName().equalsIgnoreCase("variant")) {
	       			// Relies on the enclosing decision being the top of the stack. Each previous
	       			// sibling variant has already been popped, because its children ran out before
	       			// this node was reached.
	       			RuleNode n = oplevels.peek();

	       			switch(n.nodevariant)
	       			{
	       				case VARIANT_DEFAULT_CHAR:
	       				case VARIANT_SINGLE_CHAR:
	       				case VARIANT_MULTIPLE_CHAR:
	       				case VARIANT_DEFAULT_STRING:
	       				case VARIANT_SINGLE_STRING:
	       				case VARIANT_MULTIPLE_STRING:
		       				out.print(Util.getIdentation(currentident));
		       				if(n.requireElse)
		       					out.print("else ");
		       				out.print("if (");
		       				out.print(handleDecision(n.params, getVaraintKey(), cel.getAttribute("name")));
		       				out.println(") {");
		       				n.requireElse = true;
	       			}
	       		
	       			oplevels.push( new RuleNode(cel, VARIANT_NODE, n.nodevariant) );
	       			currentident ++;
	       			node = node.getFirstChild();
	       			fetchNext = false;
	       		}
        	}

       		if(fetchNext)
       		{
	       		node = node.getNextSibling();
       		}

       		// Pops as many levels as needed to resume at the next sibling of the innermost open
       		// element. The stack empties at the chunk's end, which leaves node null and ends the
       		// outer loop.
       		while( (node == null) && (oplevels.size() > 0) )
       		{
       			RuleNode lv = oplevels.pop();

       			currentident -= lv.ident;
       		
       			handleCloseOperation(lv, out, currentident);
       			node = lv.node.getNextSibling();
       		}
        } /* while(node != null) */
	}

	private String handleDecision(OperationStructure op, String compareKey, String compareValue)
	{
		return m_country.getConversionEnvironment().generateVariantCode(op, m_country, compareKey, compareValue);
	}

	/**
	 * Joins the generated lines with newlines, indenting each one. A semicolon is appended unless
	 * the line starts with '/', so comment lines stay as they are. Empty lines get only
	 * indentation, and any operation comment is appended as a trailing // comment on the last
	 * line.
	 */
	private String handleOperation(OperationStructure op, int currentident) throws Exception
	{
		Iterator it = m_country.getConversionEnvironment().generateExecCode(op, m_country).iterator();
		StringBuffer result = new StringBuffer();
			
		while(it.hasNext())
		{
			String value = (String) it.next();
			result.append(Util.getIdentation(currentident));
			if(!Util.isEmptyString(value))
			{
				result.append(value);
				if(value.charAt(0) != '/')
					result.append(';');
			}

			if(it.hasNext())
				result.append("\n");
		}

		if(!Util.isEmptyString(op.getComment()))
		{
			result.append("//").append(op.getComment());
		}
			
		return result.toString();
	}

	/**
	 * Only variant entries emit a closing brace; decision entries close silently.
	 */
	private void handleCloseOperation(RuleNode node, PrintWriter out, int ident)
	{
		switch(node.nodetype)
		{
			case DECISION_NODE:
				switch(node.nodevariant)
				{
	     			default:
	     			break;
				}
   			break;
			case VARIANT_NODE:
				switch(node.nodevariant)
				{
					case VARIANT_DEFAULT_CHAR:
 					case VARIANT_SINGLE_CHAR:
 					case VARIANT_MULTIPLE_CHAR:
 					case VARIANT_DEFAULT_STRING:
 					case VARIANT_SINGLE_STRING:
 					case VARIANT_MULTIPLE_STRING:
	     				out.println(Util.getIdentation(ident) + "}");
	     			break;

	     			default:
	     			break;
				}
			break;
		}			
	}

	/**
	 * Classifies a decision by its variant names. Single-character names give DEFAULT_CHAR for "*"
	 * or SINGLE_CHAR otherwise, and a second one gives MULTIPLE_CHAR. A first longer name gives
	 * DEFAULT_STRING when it is all asterisks, such as "**", or SINGLE_STRING otherwise. Any
	 * further non-character variant returns MULTIPLE_STRING at once. For example, "A","BC" gives
	 * MULTIPLE_STRING, and "A","B","C" stays MULTIPLE_CHAR.
	 */
	private int getVariantType(Node el)
	{
		String name;
		int ntype = VARIANT_NO;
		
		Node varnode = el.getFirstChild();
		Element varel;
		
		for(; varnode != null; varnode = varnode.getNextSibling())
		{
			varel = varnode instanceof Element ? (Element) varnode : null;
			if(varel != null && varel.getNodeName().equalsIgnoreCase("variant"))
			{
				name = varel.getAttribute("name");
				
				// Once the type has reached a string kind, a one-character name takes the string
				// branch too.
				if(name.length() == 1 && ntype <= VARIANT_MULTIPLE_CHAR)
				{
					switch(ntype)
					{
						case VARIANT_NO:
							if(name.equalsIgnoreCase("*"))
								ntype = VARIANT_DEFAULT_CHAR;
							else
								ntype = VARIANT_SINGLE_CHAR;
						break;	

						case VARIANT_DEFAULT_CHAR:
						case VARIANT_SINGLE_CHAR:
							ntype = VARIANT_MULTIPLE_CHAR;
						break;
					}
				} else {
					switch(ntype)
					{
						case VARIANT_NO:
							if(name.equalsIgnoreCase(Util.fillString(name.length(), '*')))
								ntype = VARIANT_DEFAULT_STRING;
							else
								ntype = VARIANT_SINGLE_STRING;
						break;	

						case VARIANT_DEFAULT_CHAR:
						case VARIANT_SINGLE_CHAR:
						case VARIANT_MULTIPLE_CHAR:
						case VARIANT_DEFAULT_STRING:
						case VARIANT_SINGLE_STRING:
							return VARIANT_MULTIPLE_STRING;
					}
				}
			}
		}//for(; varnode != null; varnode = varnode.getNextSibling())
		
		return ntype;
	}
}
