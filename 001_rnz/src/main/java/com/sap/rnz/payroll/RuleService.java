/*
 * Builds a DOM tree of rules, groups, wage types, decision operations, variants and operations
 * from a flat sequence of tokens. getRuleDocument stores the target Document and an OpParser on a
 * Parser as properties and registers one handler per node kind. Each handler builds an element
 * from its token and attaches it under the element of the handler the parser reports as parent.
 * Nesting follows the Level field: a node keeps tokens with a deeper level as children and pushes
 * back any token at the same or a shallower level. Operation text is split by the OpParser into
 * sign, field and parameter child elements.
 */
package com.sap.rnz.payroll;

import com.sap.rnz.payroll.access.DataSet;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.payroll.env.operation.r3.OperationStructure;
import com.sap.rnz.util.Logger;
import com.sap.rnz.util.Parser;
import com.sap.rnz.util.Parser.IHandler;
import com.sap.rnz.util.Scanner;
import com.sap.rnz.util.XmlUtilities;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RuleService {
	/**
	 * Keys that getRuleDocument uses to store the Document and OpParser on the parser, and that
	 * initialize uses to read them back; both sides must use the same key.
	 */
	interface ParserProperty {
		public static final String Document="Document";
		public static final String OpParser="OpParser";

	}

	/**
	 * Column indexes into a token DataSet; Rule and HtmlLine both read index 0.
	 */
	public interface TokenField {
		public static final int Rule = 0;
		public static final int Id = 1;
		public static final int HtmlLine = 0;
		public static final int Level = 2;
		public static final int ParentId = 3;
		public static final int ChildId = 4;
		public static final int NextId = 5;
		public static final int Text = 6;
		public static final int NameLength = 7;
		public static final int Description = 8;
		public static final int Name = 9;
		public static final int Type = 10;
		public static final int Description2 = 11;
		public static final int ProgramType = 12;
	}

	/**
	 * Base handler holding the state of one tree node: the level of the token that opened it, the
	 * element built for it, and the shared Document, OpParser and Parser.
	 */
	abstract static class AtxParserNode implements IHandler {
		String m_id;
		String m_name;
		int m_level;
		Element m_element;
		Document m_document;
		OpParser m_opparser;
		Parser m_parser;

		public abstract String type();

		/**
		 * Must run before onBegin, because every createElement variant uses m_document and
		 * createOperation uses m_opparser.
		 */
		public void initialize(Parser parser) {
			m_parser=parser;
			m_document=(Document)m_parser.getProperty(ParserProperty.Document);
			m_opparser=(OpParser)m_parser.getProperty(ParserProperty.OpParser);
		}
		/**
		 * Returns this object itself, so its fields are shared by every token it is handed; the
		 * decision and variant handlers instead return a new instance bound to the same parser.
		 */
		public IHandler getInstance() {
			return this;
		}
		/**
		 * Records the level, builds the element and appends it to the parent handler's element; a
		 * node whose element is null is not attached.
		 */
		public boolean onBegin(DataSet token, Scanner input) {
			m_level=Integer.parseInt(token.getValue(TokenField.Level));
			m_element=createElement(token);
			if (m_element!=null) {
				// add to parent if we're not root
				AtxParserNode parent=(AtxParserNode)(m_parser.getParent());
				if (parent!=null) parent.addChild(this);
			}
			return false;
		}
		public void onProcess(DataSet token, Scanner input) throws Exception {
		}
		public boolean onEnd(DataSet token, Scanner input) {
			return false;
		}
		/**
		 * Example: a node opened at level 2 keeps a level 3 token as its child (returns false),
		 * but a level 2 or level 1 token is pushed back onto the scanner and true is returned.
		 */
		public boolean preProcessChildToken(DataSet token, Scanner input) {
			// parse level, if lower -> return
			int level=Integer.parseInt(token.getValue(TokenField.Level));
			if (m_level<level) return false; // child token
			// push back and finish
			input.pushTokenBack(token);
			return true;
		}
		public boolean postProcessChildToken(DataSet token, Scanner input) {
			return false;
		}
		/**
		 * When this node has no element, the child's element is silently not attached anywhere.
		 */
		public void addChild(AtxParserNode node) {
			if (m_element!=null) {
				m_element.appendChild(node.m_element);
			}
		}
		/**
		 * Element whose only child is one text node holding the given text.
		 */
		protected Element createElement(String name, String text) {
			Element element=m_document.createElement(name);
			element.appendChild(m_document.createTextNode(text));
			return element;
		}
		/**
		 * Tag comes from type(); id, programtype and name are set only when non-null, so empty
		 * strings still produce empty attributes.
		 */
		protected Element createElementWithIds(DataSet token) {
			Element element=m_document.createElement(type());
			if (m_id!=null)
				element.setAttribute("id", m_id);
			String op_programType=token.getValue(TokenField.ProgramType);
			if (op_programType!=null)
				element.setAttribute("programtype", op_programType);
			if (m_name!=null)
				element.setAttribute("name", m_name);
			return element;
		}
		/**
		 * Adds a <comment> child only when Description2 is non-null and non-empty.
		 */
		protected Element createElement(DataSet token) {
			Element element=createElementWithIds(token);
			if (element!=null) {
				// add comment (if present)
				String comment=token.getValue(TokenField.Description2);
				if (comment!=null && comment.length()!=0) {
					Element comment_element=createElement("comment", comment);
					element.appendChild(comment_element);
				}
			}
			return element;
		}
		/**
		 * Returns null when the token has no Name, when Text is null or when the OpParser returns
		 * null; otherwise returns the parsed operation even if building its child elements later
		 * throws.
		 */
		protected OperationStructure createOperation(Element element, DataSet token) {
			OperationStructure op=null;
			// parse operation
			String op_name=token.getValue(TokenField.Name);
			if (op_name==null || op_name.length()==0) return op;
			String op_text=token.getValue(TokenField.Text);
			String op_type=token.getValue(TokenField.ProgramType);
			if (op_text!=null) {
				try {
					op=m_opparser.parse(op_name, op_type, op_text);
					if (op==null) return null;
					// create block
					// add <sign> and <field> (if present)
					if (op.getSign().length()!=0 || op.getField().length()!=0) {
						Element block=m_document.createElement("block");
						if (op.getSign().length()!=0) {
							Element sign=createElement("sign", op.getSign());
							block.appendChild(sign);
						}
						if (op.getField().length()!=0) {
							Element field=createElement("field", op.getField());
							block.appendChild(field);
						}
						element.appendChild(block);
					}
					// mark decision operations with type D
					if (op_name.equalsIgnoreCase("VAKEY")) {
						element.setAttribute("type", "D");
					} else if (op_name.equalsIgnoreCase("NUM") || op_name.equalsIgnoreCase("RTE") || op_name.equalsIgnoreCase("AMT")) {
						if (op.getSign().equalsIgnoreCase("V")) {
							element.setAttribute("type", "D");
						}
					} else if (op_name.equalsIgnoreCase("DBAU")) {
						try {
							// Wrapped separately so a failure here is ignored and the parameter
							// elements below are still added.
							if (op.getSign().equalsIgnoreCase("?")) {
								element.setAttribute("type", "D");
							}
						} catch (Throwable t) {}
					}
					// add <param_a>, <param_r>, <param_1> (if present)
					if (op.getAdditional().length()!=0) {
						Element param_a=createElement("param_a", op.getAdditional());
						element.appendChild(param_a);
					}
					if (op.getReact().length()!=0) {
						Element param_r=createElement("param_r", op.getReact());
						element.appendChild(param_r);
					}
					if (op.getParam().length()!=0) {
						Element param_1=createElement("param_1", op.getParam());
						element.appendChild(param_1);
					}
					// add <description> (if present)
					if (op.getParamDescription().length()!=0) {
						element.appendChild(createElement("description", op.getParamDescription()));
					}
				} catch (Throwable t) {
					Logger.getDefault().debug(null, t);
				}
			}
			return op;
		}
	}

	/**
	 * Opens a Rule element named by the token's Rule field, with id "Rule:" plus that name, e.g.
	 * "Rule:ABCD".
	 */
	static class AtxRuleHandler extends AtxParserNode {
		public AtxRuleHandler() { }
		@Override
		public String type() { return "Rule"; }
		public boolean equals(DataSet token) {
			return Parser.equals(m_ids[0], token);
		}
		@Override
		public boolean onBegin(DataSet token, Scanner input) {
			String name=token.getValue(TokenField.Rule);
			// When the rule name changes, the token is pushed back and m_name is cleared, so this
			// shared instance starts fresh on the next call instead of seeing a name change again.
			if (m_name!=null && !m_name.equals(name)) {
				// previous rule was done. Push token back and finish
				input.pushTokenBack(token);
				m_name=null;
				return true;
			}
			m_id = new StringBuilder("Rule:").append(name).toString();
			m_name=name;
			m_element=createElementWithIds(token);
			// add element
			AtxParserNode parent=(AtxParserNode)(m_parser.getParent());
			if (parent!=null)
				parent.addChild(this);
			else
				m_document.getDocumentElement().appendChild(m_element);
			return false;
		}
		@Override
		public void onProcess(DataSet token, Scanner input) throws Exception {
			super.onProcess(token, input);
			// Re-enters the parser on the same scanner, which reads the tokens that follow while
			// this node is open.
			m_parser.parse(input);
		}

		/**
		 * Pattern row that equals passes to Parser.equals to recognise this kind of token.
		 */
		protected String m_ids[][]={
				{ "", "", "01" },
		};
	}

	/**
	 * Group node named by the token's Text, with an optional <description> child.
	 */
	static class AtxGroupHandler extends AtxParserNode {
		public AtxGroupHandler() { }
		@Override
		public String type() { return "group"; }
		public boolean equals(DataSet token) {
			return Parser.equals(m_ids[0], token);
		}
		@Override
		public boolean onBegin(DataSet token, Scanner input) {
			m_name=token.getValue(TokenField.Text);	// name = Text
			return super.onBegin(token, input);
		}
		@Override
		protected Element createElement(DataSet token) {
			Element element=super.createElement(token);
			// add description (if present)
			if (token.getValue(TokenField.Description).length()!=0) {
				Element description=createElement("description", token.getValue(TokenField.Description));
				element.appendChild(description);
			}
			return element;
		}
		@Override
		public void onProcess(DataSet token, Scanner input) throws Exception {
			super.onProcess(token, input);
			m_parser.parse(input);
		}

		protected String m_ids[][]={
				{ "", "", "02" },
		};
	}

	/**
	 * Built the same way as the group handler, but emits WageType elements.
	 */
	static class AtxWageTypeHandler extends AtxParserNode {
		public AtxWageTypeHandler() { }
		@Override
		public String type() { return "WageType"; }
		public boolean equals(DataSet token) {
			return Parser.equals(m_ids[0], token);
		}
		@Override
		public boolean onBegin(DataSet token, Scanner input) {
			m_name=token.getValue(TokenField.Text);	// name = text
			return super.onBegin(token, input);
		}
		@Override
		protected Element createElement(DataSet token) {
			Element element=super.createElement(token);
			// add description (if present)
			if (token.getValue(TokenField.Description).length()!=0) {
				Element description=createElement("description", token.getValue(TokenField.Description));
				element.appendChild(description);
			}
			return element;
		}
		@Override
		public void onProcess(DataSet token, Scanner input) throws Exception {
			super.onProcess(token, input);
			m_parser.parse(input);
		}

		protected String m_ids[][]={
				{ "", "", "03" },
		};
	}

	static class AtxDecisionHandler extends AtxParserNode {
		/**
		 * Parsed operation of this node, kept per instance because getInstance creates a new
		 * handler for each decision.
		 */
		OperationStructure m_op;

		/**
		 * Shadows the top-level AbapName inside this class; only D_Type is used here.
		 */
		interface AbapName {
			public static final String D_Type="D";
			public static final String S_Type="S";
			public static final String P_Type="P";
			public static final String Z_Type="Z";
			public static final String Comment="*";
		}

		/**
		 * Used by getInstance so the new instance gets the Document and OpParser without waiting
		 * for the parser to initialise it.
		 */
		protected AtxDecisionHandler(Parser parser) {
			initialize(parser);
		}
		public AtxDecisionHandler() { }
		@Override
		public String type() { return "Operation"; }
		@Override
		public IHandler getInstance() {
			return new AtxDecisionHandler(m_parser);
		}
		/**
		 * Example: Name NUM whose text parses with sign "V" matches, while sign "X", a null parse
		 * result or a parse exception does not.
		 */
		public boolean equals(DataSet token) {
			boolean b=token.getValue(TokenField.Type).equals(AbapName.D_Type);
			if (b) return true;			// known as decision
			String op_name=token.getValue(TokenField.Name);
			String op_text=token.getValue(TokenField.Text);
			String op_program_type=token.getValue(TokenField.ProgramType);
			// in cases, text with operation VAKEY is conditional node
			if (op_name.equalsIgnoreCase("VAKEY")) return true;
			// in cases, text with operation NUM / RTE / AMT and with V: is conditional node
			if (op_name.equalsIgnoreCase("NUM") || op_name.equalsIgnoreCase("RTE") || op_name.equalsIgnoreCase("AMT")) {
				try {
					OperationStructure op=m_opparser.parse(op_name, op_program_type, op_text);
					if (op==null) return false;
					if (op.getSign().equalsIgnoreCase("V")) return true;
				} catch (Throwable t) {}
			} else if (op_name.equalsIgnoreCase("DBAU")) {
				try {
					OperationStructure op=m_opparser.parse(op_name, op_program_type, op_text);
					if (op.getSign().equalsIgnoreCase("?")) return true;
				} catch (Throwable t) {}
			}
			// b is always false here, since a true value returned earlier.
			return b;
		}
		@Override
		public boolean onBegin(DataSet token, Scanner input) {
			m_name=token.getValue(TokenField.Name);
			return super.onBegin(token, input);
		}
		@Override
		protected Element createElement(DataSet token) {
			Element element=super.createElement(token);
			// add <type> if != null
			String op_type=token.getValue(TokenField.Type);
			if (op_type!=null)
				element.setAttribute("type", op_type);
			String op_programType=token.getValue(TokenField.ProgramType);
			if (op_programType!=null)
				element.setAttribute("programtype", op_programType);
			m_op=createOperation(element, token);
			return element;
		}
		@Override
		public void onProcess(DataSet token, Scanner input) throws Exception {
			super.onProcess(token, input);
			m_parser.parse(input);
		}
	}

	/**
	 * Variant node named by the token's Text; it is nested under a decision.
	 */
	static class AtxVariantHandler extends AtxParserNode {
		protected AtxVariantHandler(Parser parser) {
			initialize(parser);
		}
		public AtxVariantHandler() { }
		@Override
		public String type() { return "variant"; }
		public boolean equals(DataSet token) {
			// Accepts a token only while the parser's current parent handler is an
			// AtxDecisionHandler, whatever the token holds.
			return m_parser.getParent() instanceof AtxDecisionHandler;
		}
		@Override
		public IHandler getInstance() {
			return new AtxVariantHandler(m_parser);
		}
		@Override
		protected Element createElement(DataSet token) {
			Element element=super.createElement(token);
			AtxDecisionHandler parent=((AtxDecisionHandler)m_parser.getParent());
			return element;
		}
		@Override
		public boolean onBegin(DataSet token, Scanner input) {
			m_name=token.getValue(TokenField.Text);	// name = text
			return super.onBegin(token, input);
		}
		@Override
		public void onProcess(DataSet token, Scanner input) throws Exception {
			super.onProcess(token, input);
			m_parser.parse(input);
		}
	}

	/**
	 * Leaf operation: its equals accepts every token, and it has no onProcess override, so it
	 * never re-enters the parser.
	 */
	static class AtxOperationHandler extends AtxParserNode {
		public AtxOperationHandler() { }
		@Override
		public String type() { return "Operation"; }
		public boolean equals(DataSet token) {
			return true;
		}
		@Override
		public boolean onBegin(DataSet token, Scanner input) {
			m_name=token.getValue(TokenField.Name);
			String op_text=token.getValue(TokenField.Text);
			return super.onBegin(token, input);
		}
		@Override
		protected Element createElement(DataSet token) {
			Element element=super.createElement(token);
			// add <type> if != null
			String op_type=token.getValue(TokenField.Type);
			if (op_type!=null)
				element.setAttribute("type", op_type);

			// The parsed result is discarded; only the child elements and type attribute it adds
			// are kept.
			createOperation(element, token);
			return element;
		}
	}

	public RuleService() {
	}
	public void setRule(Document aRule) {
	}
	public Document getRule(String name, String lang) throws Throwable {
		return null;
	}

	/**
	 * Without a document, creates one with a <root> element. Otherwise rules with no parent
	 * handler are appended to the given document's existing document element, and that same
	 * document is returned.
	 */
	public static Document getRuleDocument(Document document, OpParser opparser, Iterator input) throws Exception {
		if (document==null) {
			document=XmlUtilities.createDocument();
			document.appendChild(document.createElement("root"));
		}

		Scanner scanner=new Scanner(input);
		Parser atx_parser=new Parser();
		atx_parser.setProperty(ParserProperty.Document, document);
		atx_parser.setProperty(ParserProperty.OpParser, opparser);
		// The handlers are registered in a fixed order: rule, group, wage type, decision, variant,
		// operation.
		atx_parser.registerHandler(new AtxRuleHandler());
		atx_parser.registerHandler(new AtxGroupHandler());
		atx_parser.registerHandler(new AtxWageTypeHandler());
		atx_parser.registerHandler(new AtxDecisionHandler());
		atx_parser.registerHandler(new AtxVariantHandler());
		atx_parser.registerHandler(new AtxOperationHandler());
		atx_parser.parse(scanner);

		return document;
	}
}
