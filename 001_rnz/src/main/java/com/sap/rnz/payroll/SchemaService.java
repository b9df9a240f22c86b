/*
 * Turns a sequence of schema line tokens into an XML DOM, and getSchema also adds rule data to the
 * same document. getSchemaDocument gives a Parser the target Document as a shared property and
 * registers one handler per statement kind, with the catch-all AtxDefaultHandler registered last.
 * Each handler's equals decides whether it claims a token, and onBegin builds an Element from the
 * token's columns and attaches it to the parent handler's element. Schema, BLOCK, IF and LPBEG
 * handlers call m_parser.parse again from onProcess, so the lines that follow become their
 * children. preProcessChildToken returns true on the matching end line to close that nesting.
 */
package com.sap.rnz.payroll;

import com.sap.rnz.payroll.access.DataSet;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.operation.r3.OpParser;
import com.sap.rnz.util.Parser;
import com.sap.rnz.util.Scanner;
import com.sap.rnz.util.XmlUtilities;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemaService {

  /**
   * Column indexes into a token DataSet; HtmlLine reuses index 0, the same column as Language.
   */
  public static interface TokenField {
    public static final int Language = 0;
    public static final int Schema = 1;
    public static final int LineNumber = 2;
    public static final int Function = 3;
    public static final int Param_1 = 4;
    public static final int Param_2 = 5;
    public static final int Param_3 = 6;
    public static final int Param_4 = 7;
    public static final int Logging = 8;
    public static final int Deactive = 9;
    public static final int TextId = 10;
    public static final int isRule1 = 11;
    public static final int isRule2 = 12;
    public static final int isRule3 = 13;
    public static final int isRule4 = 14;
    public static final int Country = 15;
    public static final int ProgramType = 16;
    public static final int Description = 17;
    public static final int HtmlLine = 0;
  };

  /**
   * Keys for objects shared through the parser's properties; getSchemaDocument sets only Document.
   */
  interface ParserProperty {
    public static final String Document = "Document";
    public static final String PayrollAccess = "PA";
  }

  /**
   * Base handler holding the parser, the target document and the element built for the current
   * token; subclasses choose the tag through type() and the matching rule through equals.
   */
  static abstract class AtxParserNode implements Parser.IHandler {
    /**
     * Any non-empty Deactive column counts as deactivated, so "*" or "X" both return true;
     * getValue must not return null here.
     */
    protected static boolean isDeactive(DataSet token) {
      if (token.getValue(TokenField.Deactive).length() != 0) {
        return true;
      }
      return false;
    }

    public abstract String type();

    /**
     * Must run before onBegin, because every createElement call reads m_document, which comes from
     * the property set in getSchemaDocument.
     */
    public void initialize(Parser parser) {
      m_parser = parser;
      m_document = (Document) m_parser.getProperty(ParserProperty.Document);
    }
    /**
     * Returning this means one handler object serves every token it claims, so m_id and m_name
     * carry over from one token to the next; the nesting handlers override this to get a fresh
     * object per nesting level.
     */
    public Parser.IHandler getInstance() {
      return this;
    }
    /**
     * When createElement returns null for an empty token, nothing is attached; the parent must be
     * an AtxParserNode or the cast fails.
     */
    public boolean onBegin(DataSet token, Scanner input) {
      m_element = createElement(token);
      if (m_element != null) {
        AtxParserNode parent = (AtxParserNode) m_parser.getParent();
        if (parent != null) {
          parent.addChild(this);
        }
      }
      return false;
    }

    public void onProcess(DataSet token, Scanner input) throws Exception {
    }

    public boolean onEnd(DataSet token, Scanner input) {
      return false;
    }

    public boolean preProcessChildToken(DataSet token, Scanner input) {
      return false;
    }

    public boolean postProcessChildToken(DataSet token, Scanner input) {
      return false;
    }

    /**
     * node.m_element is non-null here, since onBegin calls addChild only after a non-null
     * createElement result.
     */
    public void addChild(AtxParserNode node) {
      if (m_element != null) {
        m_element.appendChild(node.m_element);
      }
    }

    protected Element createElement(String name, String text) {
      Element element = m_document.createElement(name);
      element.appendChild(m_document.createTextNode(text));
      return element;
    }

    /**
     * Null or empty column values produce no child, so absent parameters leave no empty tags in
     * the XML.
     */
    protected Element appendChild(Element parent, String xmlName, String value) {
      if ((value != null) && (value.length() != 0)) {
        Element element = createElement(xmlName, value);
        parent.appendChild(element);
        return element;
      }
      return null;
    }

    /**
     * The tag comes from type(); id and name attributes come from the fields set before this call,
     * and the token is not read.
     */
    protected Element createElementWithIds(DataSet token) {
      Element element = m_document.createElement(type());
      if (m_id != null) {
        element.setAttribute(XmlName.Id, m_id);
      }
      if (m_name != null) {
        element.setAttribute(XmlName.Name, m_name);
      }
      return element;
    }

    /**
     * Each non-empty Param_N becomes a child, and a non-empty isRuleN flag links it to a rule:
     * Param_2 "X010" with isRule2 set gets IdRef XmlName.Rule + ":X010".
     */
    protected Element createElement(DataSet token) {
      Element element = createElementWithIds(token);
      Element node = null;

      node = appendChild(element, XmlName.Param_1, token.getValue(TokenField.Param_1));
      if ((node != null) && (token.getValue(TokenField.isRule1).length() != 0)) {
        node.setAttribute(XmlName.IdRef, XmlName.Rule + ':' + token.getValue(TokenField.Param_1));
      }

      node = appendChild(element, XmlName.Param_2, token.getValue(TokenField.Param_2));
      if ((node != null) && (token.getValue(TokenField.isRule2).length() != 0)) {
        node.setAttribute(XmlName.IdRef, XmlName.Rule + ':' + token.getValue(TokenField.Param_2));
      }

      node = appendChild(element, XmlName.Param_3, token.getValue(TokenField.Param_3));
      if ((node != null) && (token.getValue(TokenField.isRule3).length() != 0)) {
        node.setAttribute(XmlName.IdRef, XmlName.Rule + ':' + token.getValue(TokenField.Param_3));
      }

      node = appendChild(element, XmlName.Param_4, token.getValue(TokenField.Param_4));
      if ((node != null) && (token.getValue(TokenField.isRule4).length() != 0)) {
        node.setAttribute(XmlName.IdRef, XmlName.Rule + ':' + token.getValue(TokenField.Param_4));
      }

      appendChild(element, XmlName.Logging, token.getValue(TokenField.Logging));

      // A function column of "**" always writes Deactive "*", whatever the Deactive column holds.
      String fname = token.getValue(TokenField.Function);
      if ((fname != null) && fname.equals("**")) {
        appendChild(element, XmlName.Deactive, "*");
      } else {
        appendChild(element, XmlName.Deactive, token.getValue(TokenField.Deactive));
      }

      appendChild(element, XmlName.Description, token.getValue(TokenField.Description));
      String ptype = token.getValue(TokenField.ProgramType);
      // ProgramType is set even when empty, and attributes are not child nodes, so it does not
      // keep the element alive in the test below.
      element.setAttribute(XmlName.ProgramType, ptype);
      // An element with no children, no name and no id is dropped; onBegin then attaches nothing.
      if ((element.getChildNodes().getLength() == 0) && Util.isEmptyString(element.getAttribute(XmlName.Name))
          && Util.isEmptyString(element.getAttribute(XmlName.Id))) {
        return null; // skip
      }
      return element;
    }

    protected String m_id;
    protected String m_name;

    protected Element m_element;
    protected Document m_document;
    protected Parser m_parser;
  }

  /**
   * Claims tokens with an empty Schema column; its onBegin builds nothing, so such lines leave no
   * trace in the XML.
   */
  static class AtxValidityHandler extends AtxParserNode {
    public String type() {
      return "ValidatorHandler";
    }

    public boolean equals(DataSet token) {
      if (token.getValue(TokenField.Schema).length() == 0) {
        return true;
      }
      return false;
    }

    public boolean onBegin(DataSet token, Scanner input) {
      return false;
    }
  }

  static class AtxCommentHandler extends AtxParserNode {
    public String type() {
      return XmlName.Comment;
    }

    /**
     * Matches a null or blank function column, "**", or COM and ## in any case; for example, "com"
     * matches and "COPY" does not.
     */
    public boolean equals(DataSet token) {
      String name = token.getValue(TokenField.Function);
      if (name == null) {
        return true;
      }
      name = name.trim();
      if ((name.length() != 0) && !name.equals("**") && !name.equalsIgnoreCase("COM") && !name.equalsIgnoreCase("##")) {
        return false;
      }
      return true;
    }

    public boolean onBegin(DataSet token, Scanner input) {
      // Storing the function text as the name keeps a "**" or COM line even when all its
      // parameters are empty.
      m_name = token.getValue(TokenField.Function);
      return super.onBegin(token, input);
    }
  }

  /**
   * Opens one top-level schema element per run of tokens sharing the same Schema column.
   */
  static class AtxSchemaHandler extends AtxParserNode {
    public String type() {
      return XmlName.Schema;
    }

    /**
     * Stops claiming tokens once a schema with the same name is open, so the open schema's own
     * lines go to the other handlers.
     */
    public boolean equals(DataSet token) {
      String schemaName = token.getValue(TokenField.Schema);
      if ((m_name != null) && m_name.equals(schemaName)) {
        return false;
      }
      return true;
    }

    /**
     * A different schema name while one is open pushes the token back and clears m_name, so the
     * next equals call accepts it as a new schema.
     */
    public boolean onBegin(DataSet token, Scanner input) {
      String schemaName = token.getValue(TokenField.Schema);
      if ((m_name != null) && !m_name.equals(schemaName)) {
        // schema overlapping, discard pending schema node
        input.pushTokenBack(token);
        m_name = null;
        return true;
      }
      // A schema is only started at top level; with a parent present the token is pushed back for
      // the enclosing level.
      AtxParserNode parent = (AtxParserNode) m_parser.getParent();
      if (parent != null) {
        input.pushTokenBack(token);
        return true;
      }
      // Schema "X000" gives id XmlName.Schema + ":X000", the same form COPY and DAYPR use for
      // their IdRef.
      m_id = XmlName.Schema + ':' + schemaName;
      m_name = schemaName;

      m_element = createElementWithIds(token);
      m_element.setAttribute(XmlName.Language, token.getValue(TokenField.Language));
      m_element.setAttribute(XmlName.ProgramType, token.getValue(TokenField.ProgramType));
      // Attached directly to the document's root element, not through a parent handler.
      m_document.getDocumentElement().appendChild(m_element);
      return false;
    }

    public void onProcess(DataSet token, Scanner input) throws Exception {
      // Pushing the token back lets the schema's first line also be parsed as a statement inside
      // the schema.
      input.pushTokenBack(token);
      m_parser.parse(input);
    }
  }

  static class AtxBlockHandler extends AtxParserNode {
    public AtxBlockHandler() {
    }
    /**
     * Used by getInstance so each BLOCK nesting gets its own element while sharing the parser and
     * document.
     */
    protected AtxBlockHandler(Parser parser) {
      initialize(parser);
    }
    public String type() {
      return XmlName.Block;
    }

    public boolean equals(DataSet token) {
      // The pattern places BLOCK and BEG at indexes 3 and 4, the Function and Param_1 columns; a
      // deactivated BEG line is not claimed.
      if (Parser.equals(m_ids[0], token) && !isDeactive(token)) {
        return true;
      }
      return false;
    }
    public Parser.IHandler getInstance() {
      return new AtxBlockHandler(m_parser);
    }

    /**
     * The name is always BLOCK, so this override never returns null, and the parameter columns are
     * not copied.
     */
    protected Element createElement(DataSet token) {
      Element element = createElementWithIds(token);
      element.setAttribute(XmlName.Name, "BLOCK");
      if (token.getValue(TokenField.Description).length() != 0) {
        element.appendChild(createElement(XmlName.Description, token.getValue(TokenField.Description)));
      }
      return element;
    }

    /**
     * Parses the following lines as children until preProcessChildToken sees the closing line.
     */
    public void onProcess(DataSet token, Scanner input) throws Exception {
      super.onProcess(token, input);
      m_parser.parse(input);
    }

    public boolean preProcessChildToken(DataSet token, Scanner input) {
      // Only an active BLOCK END closes the block; a deactivated END line is left to the other
      // handlers.
      if (Parser.equals(m_ids[1], token) && !isDeactive(token)) {
        return true; // terminate when find end lexem
      }
      return false;
    }

    protected String[][] m_ids = { { "", "", "", "BLOCK", "BEG" }, { "", "", "", "BLOCK", "END" } };
  }

  static class AtxLoopHandler extends AtxParserNode {
    public AtxLoopHandler() {
    }
    protected AtxLoopHandler(Parser parser) {
      initialize(parser);
    }
    public String type() {
      return XmlName.Function;
    }

    public boolean equals(DataSet token) {
      if (Parser.equals(m_ids[0], token) && !isDeactive(token)) {
        return true;
      }
      return false;
    }
    public Parser.IHandler getInstance() {
      return new AtxLoopHandler(m_parser);
    }
    /**
     * Setting the name before the base call means the LOOP element is never dropped as empty.
     */
    protected Element createElement(DataSet token) {
      m_name = "LOOP";
      return super.createElement(token);
    }

    public void onProcess(DataSet token, Scanner input) throws Exception {
      super.onProcess(token, input);
      m_parser.parse(input);
    }

    /**
     * An active LPEND line closes the loop.
     */
    public boolean preProcessChildToken(DataSet token, Scanner input) {
      if (Parser.equals(m_ids[1], token) && !isDeactive(token)) {
        return true;
      }
      return false;
    }

    protected String[][] m_ids = { { "", "", "", "LPBEG" }, { "", "", "", "LPEND" } };
  }

  static class AtxIfHandler extends AtxParserNode {
    public AtxIfHandler() {
    }
    protected AtxIfHandler(Parser parser) {
      initialize(parser);
    }
    public String type() {
      return XmlName.Function;
    }

    public boolean equals(DataSet token) {
      if (Parser.equals(m_ids[0], token) && !isDeactive(token)) {
        return true;
      }
      return false;
    }
    public Parser.IHandler getInstance() {
      return new AtxIfHandler(m_parser);
    }

    /**
     * Children go into the current block element rather than the IF element itself, so lines after
     * ELSE land in the ELSE block.
     */
    public void addChild(AtxParserNode node) {
      if (m_block != null) {
        m_block.appendChild(node.m_element);
      }
    }

    /**
     * The first block, named IF, holds the lines up to ELSE or ENDIF.
     */
    protected Element createElement(DataSet token) {
      m_name = "IF";
      Element element = super.createElement(token);
      if (element != null) {
        // add block object
        m_block = m_document.createElement("block");
        m_block.setAttribute(XmlName.Name, "IF");

        element.appendChild(m_block);
      }
      return element;
    }

    public void onProcess(DataSet token, Scanner input) throws Exception {
      super.onProcess(token, input);
      m_parser.parse(input);
    }

    public boolean preProcessChildToken(DataSet token, Scanner input) {
      if (Parser.equals(m_ids[1], token) && !isDeactive(token)) {
        return true; // endif
      }
      // An active ELSE swaps m_block for a new ELSE block carrying the line's description; the
      // description is added whenever getValue returns non-null, even when it is empty.
      if (Parser.equals(m_ids[2], token) && !isDeactive(token)) {
        m_block = m_document.createElement("block");
        if ((m_element != null) && (m_block != null)) {
          // add new else block
          m_block.setAttribute(XmlName.Name, "ELSE");
          String comment_text = token.getValue(TokenField.Description);
          if (comment_text != null) {
            Element comment_element = m_document.createElement(XmlName.Description);
            comment_element.appendChild(m_document.createTextNode(comment_text));
            m_block.appendChild(comment_element);
          }
          m_element.appendChild(m_block);
        }
      }
      return false;
    }

    protected String[][] m_ids = { { "", "", "", "IF" }, { "", "", "", "ENDIF" }, { "", "", "", "ELSE" } };
    Element m_block;
  }

  /**
   * Claims ELSE lines but builds no element, since AtxIfHandler builds the ELSE block.
   */
  static class AtxElseHandler extends AtxParserNode {
    public String type() {
      return XmlName.Function;
    }

    public boolean equals(DataSet token) {
      return Parser.equals(m_ids[0], token);
    }
    public boolean onBegin(DataSet token, Scanner input) {
      return false;
    }

    protected String[][] m_ids = { { "", "", "", "ELSE" } };
  }

  static class AtxCopyHandler extends AtxParserNode {
    public String type() {
      return XmlName.Function;
    }

    public boolean equals(DataSet token) {
      return Parser.equals(m_ids[0], token);
    }
    /**
     * m_name holds the function text, so the element survives the empty check; Param_1 then points
     * to a schema id, replacing any rule IdRef.
     */
    public boolean onBegin(DataSet token, Scanner input) {
      m_name = token.getValue(TokenField.Function);
      boolean ret = super.onBegin(token, input);
      Element node = (Element) m_element.getElementsByTagName(XmlName.Param_1).item(0);
      if (node != null) {
        node.setAttribute(XmlName.IdRef, XmlName.Schema + ':' + token.getValue(TokenField.Param_1));
      }
      return ret;
    }

    protected String[][] m_ids = { { "", "", "", "COPY" } };
  }

  static class AtxDayprHandler extends AtxParserNode {
    public String type() {
      return XmlName.Function;
    }

    public boolean equals(DataSet token) {
      return Parser.equals(m_ids[0], token);
    }
    /**
     * Same as COPY: Param_1 of a DAYPR line is linked to the schema it names.
     */
    public boolean onBegin(DataSet token, Scanner input) {
      m_name = token.getValue(TokenField.Function);
      boolean ret = super.onBegin(token, input);
      Element node = (Element) m_element.getElementsByTagName(XmlName.Param_1).item(0);
      if (node != null) {
        node.setAttribute(XmlName.IdRef, XmlName.Schema + ':' + token.getValue(TokenField.Param_1));
      }
      return ret;
    }
    protected String[][] m_ids = { { "", "", "", "DAYPR" } };
  }

  static class AtxDefaultHandler extends AtxParserNode {
    public String type() {
      return XmlName.Function;
    }

    /**
     * Accepts every token; each line is kept as a function element named by its function column.
     */
    public boolean equals(DataSet token) {
      return true;
    }
    public boolean onBegin(DataSet token, Scanner input) {
      m_name = token.getValue(TokenField.Function);
      return super.onBegin(token, input);
    }
  }

  public SchemaService() {
  }

  /**
   * Builds the root element first, then fills the same document with schema elements and then rule
   * elements.
   */
  public Document getSchema(OpParser parser, Iterator schemas, Iterator rules) throws Exception {
    Document document = XmlUtilities.createDocument();
    Element root = document.createElement("root");
    document.appendChild(root);

    getSchemaDocument(document, schemas);
    RuleService.getRuleDocument(document, parser, rules);
    return document;
  }

  public static Document getSchemaDocument(Document document, Iterator input) throws Exception {
    // A null document is replaced by a new one with a root element, since the schema handler
    // appends to getDocumentElement.
    if (document == null) {
      document = XmlUtilities.createDocument();
      document.appendChild(document.createElement("root"));
    }
    Scanner scanner = new Scanner(input);

    // The catch-all default handler is registered last, after every specific handler.
    Parser parser = new Parser();
    parser.setProperty(ParserProperty.Document, document);
    parser.registerHandler(new AtxValidityHandler());
    parser.registerHandler(new AtxSchemaHandler());
    parser.registerHandler(new AtxCommentHandler());
    parser.registerHandler(new AtxBlockHandler());
    parser.registerHandler(new AtxIfHandler());
    parser.registerHandler(new AtxElseHandler());
    parser.registerHandler(new AtxLoopHandler());
    parser.registerHandler(new AtxDayprHandler());
    parser.registerHandler(new AtxCopyHandler());
    parser.registerHandler(new AtxDefaultHandler());
    parser.parse(scanner);

    return document;
  }
}
