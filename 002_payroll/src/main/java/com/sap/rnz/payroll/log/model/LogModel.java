/*
 * Builds a lazily expanded element tree over payroll log data. The root lists employees from the
 * LogData source, and each employee lists its periods. Below a period the tree follows the
 * period's XML DOM, turning Schema, Function, block, Rule and Operation tags into typed elements.
 * Children are created on the first getChildren call, while children is still null. Function and
 * Operation elements read their input and output tables when built and record them in a model-wide
 * registry, which getDataHistory and getElementDataHistory search by table name and hierarchy
 * position; freeing a period clears that registry, and replacing or freeing the source closes the
 * old LogData.
 */
package com.sap.rnz.payroll.log.model;

import com.sap.rnz.model.Element;
import com.sap.rnz.model.Elements;
import com.sap.rnz.model.IElement;
import com.sap.rnz.model.IModel;
import com.sap.rnz.model.Model;
import com.sap.rnz.payroll.log.LogData;
import com.sap.rnz.payroll.log.LogTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Model of log file
 *
 */
public class LogModel extends Model {

	public LogModel(LogData source) {
		super(source);
	}
	
	@Override
	public void setSource(Object source) {
		// The old LogData is closed before the new source is stored; free() takes this path with
		// null to close the current source.
		if ( this.source != null )
			((LogData)this.source).close();
		super.setSource(source);
	}

	/**
	 * Element type strings; most are compared against XML tag names in createChild, while Root,
	 * Program and Field are lowercase labels.
	 */
	public interface Type {
		public static final String Root = "root";
		public static final String Program = "program";
		public static final String Employee = "Employee";
		public static final String Period = "Period";
		public static final String Schema = "Schema";
		public static final String Function = "Function";
		public static final String Rule = "Rule";
		public static final String WageType = "WageType";
		public static final String Operation = "Operation";
		public static final String Field = "field";
	}

	/**
	 * Tag names of table nodes; LogTable.getType() is compared against these to tell input tables
	 * from output tables.
	 */
	public interface DataType {
		public static final String Input = "input";
		public static final String Output = "output";
	}
	
	public interface Name {
		public static final String True = "true";
		public static final String WageTypeDefault = "****";
		public static final String VariantDefault = "*";
		public static final String[] OperationsToSkip = {"NEXTR"};
	}

	/**
	 * Keys of element properties; Param is also the prefix that getNodeName joins with 1 to 4 to
	 * read parameter attributes.
	 */
	public interface Property {
		public static final String Model = "model";
		public static final String Description = "description";
		public static final String DisplayName = "display_name";
		public static final String Comment = "comment";
		public static final String Param = "param";
		public static final String Param_1 = "param_1";
		public static final String Param_2 = "param_2";
		public static final String Param_3 = "param_3";
		public static final String Param_4 = "param_4";
		public static final String WageType = "WageType";
		public static final String Group = "group";
		public static final String Variant = "variant";
	}
	
	@Override
	public synchronized IElement getRoot() {
		// Created once on first call; synchronized so concurrent callers get the same Root.
		if ( root == null ) 
			root = new Root();
		return root;
	}
	
	Element root;
	
	/**
	 * Returns up to depth tables named name whose registry keys sort below this element's Last
	 * key, nearest first; see TableRegistry.get.
	 */
	public List<LogTable> getDataHistory(IElement element, String name, int depth) {
		return tablesRegistry.get(element, name, depth);
	}
	
	public LogTable[] getElementDataHistory(IElement element, String name) {
		List<LogTable> history = tablesRegistry.get(element, name, 2);
		// The registry returns entries nearest first, so history_0 is the closest table below the
		// element's key and history_1 the one before it.
		LogTable history_0 = history.size() < 1 ? null : history.get(0);
		LogTable history_1 = history.size() < 2 ? null : history.get(1);
		LogTable out = null, in = null;
		// A table counts as this element's input or output only if the registry maps it to this
		// very element, compared by identity.
		if ( history_0!= null && getElementByData(history_0) == element ) {
			if ( history_0.getType().equals(DataType.Input) )
				in = history_0;
			else if ( history_0.getType().equals(DataType.Output) )
				out = history_0;
		}
		if ( history_1!= null && getElementByData(history_1) == element ) {
			if ( history_1.getType().equals(DataType.Input) )
				in = history_1;
			else if ( history_1.getType().equals(DataType.Output) )
				out = history_1;
		}
		// Example: if history_0 is this element's output and history_1 its input, current is the
		// output and previous the input; if only an output was found, previous falls back to
		// history_1; in the other cases current is null and previous is history_0, which may
		// belong to another element.
		LogTable current = null, previous = null;
		if ( in != null && out != null ) {
			current = out; previous = in;
		} else if ( in != null && out == null ) {
			current = null; previous = history_0;
		} else if ( in == null && out != null ) {
			current = out; previous = history_1;
		} else if ( in == null && out == null ) {
			current = null; previous = history_0;
		}
		return new LogTable[] {current, previous};	
	}
	
	public IElement getElementByData(LogTable table) {
		return tablesRegistry.getElement(table);
	}
	
	public String[] getDataNames() {
		return tablesRegistry.getNames();
	}
	
	/**
	 * Shared by all elements of the model; any Period's free() clears it.
	 */
	TableRegistry tablesRegistry = new TableRegistry();
	
	/**
	 * Holds the same suffix values as TableWeight.
	 */
	interface TableWeightSuffix {
		public static final String In = "-20";
		public static final String Out = "-10";
		public static final String Last = "-1";
	}
	
	/**
	 * Suffixes for registry keys: input tables get -20, output tables -10, and lookups pass -1 as
	 * the upper bound to headMap.
	 */
	interface TableWeight {
		public static final String In = "-20";
		public static final String Out = "-10";
		public static final String Last = "-1";		
	}
	
	/**
	 * Maps keys built from table name, element hierarchy id, a slash and a weight to tables, keeps
	 * the set of table names, and maps each table back to the element that added it.
	 */
	class TableRegistry {
		/**
		 * Example: an output table T added by an element with hierarchy id H gets key T + H +
		 * "/-10"; a later table with the same key replaces it in tables, but both stay in nodes.
		 */
		public void put(IElement element, LogTable table) {
			String tId = table.getName() 
					+ Elements.getHierarchyId(element)
					+ "/" 
						+ (table.getType().equals(DataType.Input) ? TableWeight.In : TableWeight.Out);
			tables_name.add(table.getName());
			tables.put(tId, table);
			nodes.put(table, element);
		}
		
		/**
		 * Walks the entries below name + hierarchy id + "/-1" from the largest key down, stopping
		 * at depth results, at the start of the map, or at the first key not starting with name
		 * and a slash; entries rejected by filter are skipped but still advance the walk.
		 */
		public List<LogTable> get(IElement element, String name, int depth) {
			String tId = name 
					+ Elements.getHierarchyId(element)
					+ "/" 
					+ TableWeight.Last;
			SortedMap<String,LogTable> head = tables.headMap(tId);
			if ( head.size() == 0 )
				return Collections.emptyList();
			List<LogTable> result = new ArrayList<LogTable>();
			// Copied into an array so the walk can index backwards from the end.
			Map.Entry<String,LogTable>[] entries = head.entrySet().toArray(new Map.Entry[head.size()]);
			int i=0;
			// With depth 0 the loop never runs; a negative depth never matches the size, so the
			// walk runs until a break.
			while ( result.size() != depth ) {				
				int index = entries.length-1-i;
				if ( index < 0 ) break;
				Map.Entry<String, LogTable> entry = entries[index];
				if ( !entry.getKey().startsWith(name+"/") )
					break;
				if ( !filter(entry.getKey(), element) )
					result.add(entry.getValue());
				i++;
			}
			return result;
		}
		
		public String[] getNames() {
			return tables_name.toArray(new String[tables_name.size()]);
		}
		
		public IElement getElement(LogTable table) {
			return nodes.get(table);
		}
		
		public void clear() {
			tables_name.clear();
			tables.clear();
			nodes.clear();
		}
		
		/**
		 * Rejects output entries for which Elements.isParentHierarchyId holds between the entry's
		 * hierarchy id and the element's; input entries always pass.
		 */
		protected boolean filter(String tId, IElement element) {
			//TODO: recursively added tables?
			if ( Elements.isParentHierarchyId(getHierarchyId(tId), Elements.getHierarchyId(element)) &&
					compareTableWeight(tId, TableWeight.Out) )
				return true;
			return false;			
		}
		
		/**
		 * Takes the text from the first slash up to the slash before the weight, e.g. "T/a/b/-10"
		 * gives "/a/b"; without a dash everything from the first slash is returned.
		 */
		protected String getHierarchyId(String tId) {
			int start = tId.indexOf("/");
			int end = tId.lastIndexOf("-");
			if ( end == -1 )
				return tId.substring(start);
			return tId.substring(start, end-1);
		}
		
		protected boolean compareTableWeight(String tId, String weight) {
			return tId.endsWith(weight);
		}
		
		/**
		 * A sorted set, so getNames gives each table name once, in natural order.
		 */
		Set<String> tables_name = new TreeSet<String>();
		/**
		 * Ordering comes from Elements.NameAndPathComparator, which get depends on for headMap and
		 * the backward walk.
		 */
		SortedMap<String, LogTable> tables = new TreeMap<String, LogTable>(
						new Elements.NameAndPathComparator());
		Map<LogTable, IElement> nodes = new HashMap<LogTable, IElement>();
	}
	
	/**
	 * Top element with an empty name; its children are the employee entries of the source.
	 */
	public class Root extends LogElement {		
		 protected Root() {
			 super(null, Type.Root, "");
		 }

		public List<IElement> getChildren() {
			// Loaded once and only while a source is set; each Employee is built with this as
			// parent, and the return value is not kept here.
			if ( children==null && source!= null) {
				LogData.Entry[] entries = 
					((LogData)source).getEntriesByType("employee");
				for (int i=0; i<entries.length; i++) {
					LogData.Employee entry = (LogData.Employee)entries[i];
					new Employee(this, entry);
				}
			}
			return super.getChildren();
		} 		 
	}
	
	public class LogElement extends Element{
		
		public LogElement(IElement parent, String type, String name) {
			super(parent, type, name);
			// Every element carries its owning model under the model property.
			setProperty(Property.Model, getModel());
		}
		
		public IModel getModel() {
			return LogModel.this;
		}
	}
	
	public class Employee extends LogElement {
		protected Employee(IElement parent, LogData.Employee entry) {
			super(parent, Type.Employee, entry.getName());
			this.entry = entry;
		}
		public List<IElement> getChildren() {
			if ( children==null && entry!= null) {
				LogData.Entry[] entries = entry.getPeriods();
				for (int i=0; i<entries.length; i++) {
					LogData.Period period = (LogData.Period)entries[i];
					new Period(this, period);
				}
			}
			return super.getChildren();
		}

		/**
		 * Closes the employee's log entry before the base release.
		 */
		public synchronized void free() {
			entry.close();
			super.free();
		}
		
		public LogData.Employee getEntry() {
			return entry;
		}
		
		LogData.Employee entry;
	}
	
	public class Period extends XmlElement {
		protected Period(IElement parent, LogData.Period entry) {
			super(parent, Type.Period, entry.getName());
			this.entry = entry;
		}
		
		/**
		 * Period is built without a DOM node, so its children come from the root of the period
		 * entry's XML document instead of enode.
		 */
		public org.w3c.dom.Element getNode() {
			return entry.getRoot();
		}
		
		/**
		 * Only Schema tags become children of a period; the null returned for other tags is
		 * ignored by createChildrenFromNode.
		 */
		protected IElement createChild(org.w3c.dom.Element e) {
			String tag = e.getTagName();
			if ( tag.equals("Schema") )
				return new Schema(this, e);
			else
				return null;
		}

		public synchronized void free() {
			// Clears the model-wide table registry, which drops the tables of every period, not
			// only this one.
			tablesRegistry.clear();
			entry.close();
			super.free();
		}
		
		public LogData.Period getEntry() {
			return entry;
		}
		
		LogData.Period entry;
	}	
	
	public class Schema extends XmlElement {
		protected Schema(IElement parent, org.w3c.dom.Element e) {
			super(parent, e);
		}
		
		protected IElement createChild(org.w3c.dom.Element e) {
			String tag = e.getTagName();
			// Both Function and block tags become Function elements.
			if ( tag.equals("Function"))
				return new Function(this, e);
			else if ( tag.equals("block"))
				return new Function(this, e);
			else if ( tag.equals("Schema"))
				return new Schema(this, e);
			else
				return null;
		}
	}
	
	public class Function extends LogElementWithData {
		protected Function(IElement parent, org.w3c.dom.Element e) {
			super(parent, e);
			// A Function marked comment="true" gets the comment property, which LogRangeComparator
			// uses to leave it out.
			String tag = e.getAttribute("comment");
			if ( tag.equals(Name.True) )
				setProperty(Property.Comment, "true");
		}
		
		protected IElement createChild(org.w3c.dom.Element e) {
			String tag = e.getTagName();
			if ( tag.equals("Schema")) {
				return new Schema(this, e);
			} else if ( tag.equals("Rule")) {
				return new Rule(this, e);
			} else if ( tag.equals("block")) {
				return new Function(this, e);
			} else if ( tag.equals("Function")) {
				return new Function(this, e);
			} else if ( tag.equals("processing") )
				createChildrenFromNode(e);
			else if ( tag.equals(Type.WageType) )
				createChildrenFromNode(e);
			return null;
		}
	}
	
	public class Rule extends XmlElement {
		protected Rule(IElement parent, org.w3c.dom.Element e) {
			super(parent, e);
			// The group property is set only for a non-empty attribute.
			String value = e.getAttribute(Property.Group);
			if ( value!=null && value.length() != 0 )
				setProperty(Property.Group, value);
			//set wage type
			org.w3c.dom.Element pnode = (org.w3c.dom.Element)e.getParentNode();
			// When the XML parent is a WageType tag, a WageType with no parent element is stored
			// as a property, and the display name gets its name appended, e.g. R1 under wage type
			// 1000 becomes R1(1000).
			if ( pnode.getTagName().equals(Type.WageType) ) {
				WageType wt = new WageType(null, pnode);
				setProperty(Property.WageType, wt );	
				String displayName = (String)getProperty(Property.DisplayName);
				if ( displayName != null ) {
					setProperty(Property.DisplayName, 
						displayName + "(" + wt.getName() + ")");//display name also shows the wage type name 
				}
			}			
		}
		
		protected IElement createChild(org.w3c.dom.Element e) {
			String tag = e.getTagName();
			if ( tag.equals(Type.Operation)) {
				return new Operation(this, e);
			}
			else
				return null;
		}
		
		public String getGroup() {
			return (String)getProperty(Property.Group);
		}
		
		public WageType getWageType() {
			return (WageType)getProperty(Property.WageType);
		}
	}
	
	public class WageType extends XmlElement {
		protected WageType(IElement parent, org.w3c.dom.Element e) {
			super(parent, e);
		}

		/**
		 * Always reports no children, so nested tags of a wage type node are never expanded here.
		 */
		public List<IElement> getChildren() {
			return Collections.emptyList();
		}
	}
	
	public class Operation extends LogElementWithData {
		protected Operation(IElement parent, org.w3c.dom.Element e) {
			super(parent, e);
			// The variant property is set only for a non-empty attribute.
			String value = e.getAttribute(Property.Variant);
			if ( value!=null && value.length() != 0 )
				setProperty(Property.Variant, value);
		}
		
		protected IElement createChild(org.w3c.dom.Element e) {
			String tag = e.getTagName();
			if ( tag.equals(Type.Rule)) {
				// getParent() is this Operation's parent; its wage type property is copied onto
				// the new Rule after the Rule's own constructor has run.
				IElement child = new Rule(this, e);
				//copy the wage type from the parent element
				getParent().getProperties().copy(Property.WageType, child.getProperties());				
				return child;
			}
			else
				return null;
		}
		
		public String getVariant() {
			return (String)getProperty(Property.Variant);
		}		
	}
	
	/** Extensible model element with a XML node type of node text presentation
	 *   
	 */
	protected class XmlElement extends LogElement {
		
		public XmlElement(IElement parent, org.w3c.dom.Element e) {
			// Type is the tag name and name the name attribute; the display name comes from
			// getNodeName.
			super(parent, e.getTagName(), e.getAttribute("name"));
			enode = e;
			String description = enode.getAttribute(Property.Description);
			if ( description != null )
				setDescription(description);
			String displayName = getNodeName(enode);
			if ( displayName != null )
				setProperty(Property.DisplayName, displayName);
		}
		
		public XmlElement(IElement parent, String type, String name) {
			super(parent, type, name);
		}
		
		public org.w3c.dom.Element getNode() {
			return enode;
		}
		
		public String getDescription() {
			return (String)getProperty(Property.Description);
		}
		
		public void setDescription(String description) {
			setProperty(Property.Description, description);
		}
		
		public List<IElement> getChildren() {
			// Children are built once from the node; elements made with the type and name
			// constructor have no node unless getNode is overridden, as in Period.
			if ( getNode()!=null && children==null ) {
				createChildrenFromNode(getNode());
			}
			return super.getChildren();
		}
		
		/**
		 * Only element nodes are passed on; text and other nodes are ignored, and the value
		 * returned by createChild is discarded.
		 */
		protected synchronized void createChildrenFromNode(Node node) {
			if ( node!=null ) {
				NodeList nodes = node.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node n = nodes.item(i);
					if ( n instanceof org.w3c.dom.Element )
						createChild((org.w3c.dom.Element)n);
				}
			}			
		}		

		/**
		 * Default: each child element becomes a plain XmlElement; subclasses narrow this and
		 * return null to skip a tag.
		 */
		protected IElement createChild(org.w3c.dom.Element e) {
			return new XmlElement(this, e);
		}
		
		public synchronized void free() {
			// Drops the DOM reference before the base release.
			enode = null;
			super.free();
		}
		
		org.w3c.dom.Element enode;
	}

	/** Extensible model element with a XML node type of node text presentation
	 *  and input/output data
	 *   
	 */
	protected class XmlElementWithData extends XmlElement {
		
		/**
		 * Reads input and output tables when built and registers them, so the registry fills as
		 * the tree expands.
		 */
		protected XmlElementWithData(IElement parent, org.w3c.dom.Element e) {
			super(parent, e);
			addData(DataType.Input);
			addData(DataType.Output);
		}
		
		public List<LogTable> getData(String type) {
			return (List<LogTable>)getProperty(type);
		}
		
		/**
		 * Stores the list under its type key (input or output) and registers each table with this
		 * element; a null list leaves both untouched.
		 */
		protected synchronized void addData(String type) {
			List<LogTable> tables = LogTable.getTablesFromNode(enode, new String[] {type}, null);
			if ( tables == null ) return;			
			setProperty(type, tables);
			for (LogTable table : tables)
				tablesRegistry.put(this, table);				
		}
	}
	
	/** Extensible model element with a XML node type of node text presentation
	 *  and input/output data
	 *   
	 */
	public class LogElementWithData extends XmlElement {
		
		/**
		 * Base of Function and Operation: the tables in the node are registered during
		 * construction, so they are found by history lookups only once their parent has expanded
		 * its children.
		 */
		protected LogElementWithData(IElement parent, org.w3c.dom.Element e) {
			super(parent, e);
			addData(DataType.Input);
			addData(DataType.Output);
		}
		
		public List<LogTable> getData(String type) {
			return (List<LogTable>)getProperty(type);
		}
		
		protected synchronized void addData(String type) {
			List<LogTable> tables = LogTable.getTablesFromNode(enode, new String[] {type}, null);
			if ( tables == null ) return;			
			setProperty(type, tables);
			for (LogTable table : tables)
				tablesRegistry.put(this, table);				
		}
	}

	/**
	 * Builds a label per tag: Period gives "(id) description", Function "name(params)", Operation
	 * "group.variant.name", Schema, Rule, block and WageType just the name, input and output "type
	 * (tag) ", any other "tag name".
	 */
	public static String getNodeName(org.w3c.dom.Element element) {
		String tag = element.getTagName();
		StringBuffer buffer = new StringBuffer();
		if ( tag.equals(Type.Period) ) {
			buffer.append("(");
			buffer.append(element.getAttribute("id"));
			buffer.append(") ");
			buffer.append(element.getAttribute("description"));
		}else if ( tag.equals(Type.Function) ) {//Display format: name(params)
			buffer.append(element.getAttribute("name"));
			boolean bParam = false;
			// Empty parameters leave no gaps: name X with param1 A and param3 C gives X(A,C); with
			// none set the parentheses are left out.
			for(int i=0; i<4; i++) {
				String text = element.getAttribute(Property.Param + (i+1));
				if ( text!=null && text.length() !=0 ) {
					if ( !bParam )
						buffer.append("(");	//begin param
					if ( bParam )
						buffer.append(",");
					buffer.append(text);
					bParam = true;
				}
			}
			if ( bParam )
				buffer.append(")");	//end param
		}else if ( tag.equals(Type.Operation) ) {//Display format: group.variant.name
			String group = element.getAttribute(Property.Group);
			String variant = element.getAttribute(Property.Variant);
			// Example: group G, variant V and name N give G.V.N.
			if ( group!= null ) 
				buffer.append(group + ".");
			if ( variant!= null ) 
				buffer.append(variant + ".");
			buffer.append(element.getAttribute("name"));
		}else if ( tag.equals(Type.Period) || 
				tag.equals(Type.Schema) || 
				tag.equals(Type.Rule) ||
				tag.equals("block") || 
				tag.equals(Type.WageType) ) {
			buffer.append(element.getAttribute("name"));
		}else if ( tag.equals(DataType.Input) || 
				tag.equals(DataType.Output)) {
			buffer.append(element.getAttribute("type"));
			buffer.append(" (");
			buffer.append(tag);
			buffer.append(") ");
		}else {
			buffer.append(tag + " " + element.getAttribute("name"));
		}
		return buffer.toString();
	}
	
	/**
	 * Passes null to setSource so the current LogData is closed before the base model is freed.
	 */
	public void free() {
		setSource(null);
		super.free();
	}
}
