/*
 * Turns an XML payroll log tree into a flat, depth-first list of typed LogNode objects, so that
 * Eclipse's range differencer can compare two logs element by element. initialize builds an
 * ObjectFactory that maps tag names to LogNode subclasses and carries this comparator in its
 * property map. getInstance creates a node for an element and appends it to m_items before that
 * node's initialize builds its children, which call back into getInstance through createChild.
 * rangesEqual then pairs items by index and delegates to the nodes' equals(LogNode, boolean),
 * which compares type and name, optionally the whole subtree, and subclass data such as parameter
 * tables and the enclosing wage type.
 */
package com.sap.rnz.payroll.debugger;

import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payrollconfigurator.compare.IRangeComparatorExtension;
import com.sap.rnz.util.ObjectFactory;
import com.sap.rnz.util.ObjectFactory.IObjectWithInitialize;
import com.sap.rnz.util.XmlUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Range comparator whose ranges are the recognized log elements in m_items, in creation order.
 */
public class LogRangeComparator implements IRangeComparatorExtension {
	/**
	 * Key under which the owning comparator is stored in the property map built by initialize;
	 * createChild reads it back from a node's m_properties.
	 */
	public static interface Property {
		public static final String Comparator = "rnz.log.comparator";
	}
	
	/**
	 * Wraps one DOM element of the log: its type is the tag name and its name comes from
	 * DebuggerPlugin.getNodeName. A node needs both initialize(Map), which supplies the comparator
	 * used by createChild, and initialize(LogNode, Element) before its children can be built.
	 */
	public static class LogNode implements ITypedElement, IObjectWithInitialize {
		LogNode m_parent;
		Element m_node;
		String m_type;
		String m_name;
		List m_children;
		Map m_properties;
		
		public LogNode() {
		}
		
		public void initialize(Map properties) {
			m_properties = properties;
		}
		
		/**
		 * Sets parent, element, type and name, then builds the whole subtree at once. Subclasses
		 * that override this run their own steps only after the subtree exists, and equals relies
		 * on m_children having been filled here.
		 */
		public void initialize(LogNode parent, Element enode) {
			m_parent = parent;
			m_node = enode;
			m_type = enode.getTagName();
			m_name = DebuggerPlugin.getNodeName(enode);
			
			// create children eagerly
			getChildren(); 
		}
		
		/**
		 * Returns whatever the shared plugin image registry holds under the tag name, which is
		 * null when nothing is registered for that tag.
		 */
		public Image getImage() {
			return m_imageRegistry.get(m_type);
		}

		public String getName() {
			return m_name;
		}

		public String getType() {
			return m_type;
		}
		
		public Element getNode() {
			return m_node;
		}
		
		/**
		 * Builds the child list on the first call only: every DOM child goes through createChild,
		 * and text nodes, comments and elements that yield no node are dropped together with their
		 * subtrees. Later calls return a new array over the cached list.
		 */
		public Object[] getChildren() {
			if (m_children == null) {
				m_children = new ArrayList();
				NodeList nodes = m_node.getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					LogNode child = createChild(node);
					if (child != null) {
						m_children.add(child);
					}
				}
			}
			return m_children.toArray();
		}
		
		public boolean equals(LogNode node) {
			return equals(node, true);
		}
		
		/**
		 * Two nodes match when they have the same class, tag and name; with bChildren set, the
		 * child lists must also match pairwise and recursively. Subclasses add their own checks
		 * after calling this, so their casts rely on the class test here.
		 */
		public boolean equals(LogNode node, boolean bChildren) {
			if (node == null) {
				return false;
			}
			if (!getClass().equals(node.getClass())) {
				return false;
			}
			if (!m_type.equals(node.m_type)) {
				return false;
			}
			if (!m_name.equals(node.m_name)) {
				return false;
			}
			if (bChildren && !collectionEquals(m_children, node.m_children)) {
				return false;
			}
			return true;
		}
		
		/**
		 * Null-aware ordered comparison: the same instance or two nulls match, a single null does
		 * not, and sizes must agree. LogNode entries are compared deeply with children; anything
		 * else, such as the LogTable entries of NodeWithParameters, with Object.equals.
		 */
		boolean collectionEquals(Collection col1, Collection col2) { 
			if (col1 == col2) {
				return true;
			}
			if (col1 == null || col2 == null) {
				return false;
			}
			if (col1.size() != col2.size()) {
				return false;
			}
			Iterator iter1 = col1.iterator();
			Iterator iter2 = col2.iterator();
			while (iter1.hasNext() && iter2.hasNext()) {
				Object node1 = iter1.next();
				Object node2 = iter2.next();
				if (node1 instanceof LogNode && node2 instanceof LogNode) {
					if (!((LogNode)node1).equals((LogNode)node2, true)) {
						return false;
					}
				}
				else {
					if (!node1.equals(node2)) {
						return false;
					}
				}
			}
			return true;
		}
		

		public LogNode getParent() {
			return m_parent;
		}
		
 		/**
 		 * Depth-first search of all descendants of node, not including node itself, whose tag
 		 * equals type, appended in document order. The accumulator is created on the first match,
 		 * so the result is null when nothing matches.
 		 */
 		static protected List getChildrenByType(LogNode node, String type, List children) {
			if (node.m_children == null) {
				return null;
			}
			for (Iterator it = node.m_children.iterator(); it.hasNext();) {
				LogNode child = (LogNode) it.next();
				if (child.m_type.equals(type)) {
					if (children == null) {
						children = new ArrayList();
					}
					children.add(child);
				}
				// Recurses into every child whether or not it matched, so elements of the same
				// type nested inside each other are all found.
				children = getChildrenByType(child, type, children);
			}
			return children;
		}

		public List getChildrenByType(String type) {
			return getChildrenByType(this, type, null);
		}
		
		/**
		 * Takes the owning comparator from the property map and lets its getInstance pick the
		 * class for the tag. getInstance also registers the new node as a range before the child
		 * builds its own subtree, which gives m_items its pre-order.
		 */
		protected LogNode createChild(Node node) {
			LogRangeComparator comparator = (LogRangeComparator) m_properties.get(Property.Comparator);
			LogNode child = comparator.getInstance(node);
			if (child != null) {
				child.initialize(this, (Element)node);
			}
			return child;
		}
		
	}
	
	public static class PeriodNode extends LogNode {
		public boolean equals(LogNode obj, boolean bChildren) {
			if (!super.equals(obj, bChildren)) {
				return false;
			}
			PeriodNode node = (PeriodNode) obj;
			return true;
		}
	}

	public static class SchemaNode extends LogNode {
		public boolean equals(LogNode obj, boolean bChildren) {
			if (!super.equals(obj, bChildren)) {
				return false;
			}
			SchemaNode node = (SchemaNode) obj;
			return true;
		}
	}

	/**
	 * Node whose input and output tables are read from its element by LogTable.getTablesFromNode
	 * and take part in deep comparison.
	 */
	public static class NodeWithParameters extends LogNode {
		List m_tablesIn;
		List m_tablesOut;
		public Object[] getChildren() {
			// Loads the tables only while the children are still unbuilt, that is once, during the
			// eager getChildren call in initialize.
			if (m_children == null) {
				m_tablesIn = LogTable.getTablesFromNode(m_node, new String [] {"input"}, null);
				m_tablesOut = LogTable.getTablesFromNode(m_node, new String [] {"output"}, null);
			}
			return super.getChildren();
		}

		public boolean equals(LogNode obj, boolean bChildren) {
			if (!super.equals(obj, bChildren)) {
				return false;
			}

			NodeWithParameters node = (NodeWithParameters)obj;
			if (bChildren) {
				if (!collectionEquals(m_tablesIn, node.m_tablesIn)) {
					return false;
				}
				if (!collectionEquals(m_tablesOut, node.m_tablesOut)) {
					return false;
				}
			}
			return true;
		}

		public List getInput() {
			return m_tablesIn;
		}
		
		public List getOutput() {
			return m_tablesOut;
		}
	}
	
	/**
	 * Function element that also keeps its direct WageType and Rule children in separate lists,
	 * filled by createChild while the subtree is being built.
	 */
	public static class FunctionNode extends NodeWithParameters {

		List m_wageTypes;
		List m_rules;

		public void initialize(LogNode parent, Element enode) {
			super.initialize(parent, enode);
			// Runs after the subtree exists; an element with comment="true" gets its name prefixed
			// with "* ", so it no longer equals an otherwise identical function without the flag.
			if (enode.getAttribute("comment").equals("true")) {
				m_name = "* " + m_name;
			}
		}
		
 		public boolean equals(LogNode obj, boolean bChildren) {
			if (!super.equals(obj, bChildren)) {
				return false;
			}
			FunctionNode node = (FunctionNode) obj;
			if (bChildren) {
				if (!collectionEquals(m_wageTypes, node.m_wageTypes)) {
					return false;
				}
				
				if (!collectionEquals(m_rules, node.m_rules)) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Sorts each created direct child by tag. Deeper descendants are created by the child's
		 * own createChild and never reach these lists.
		 */
		protected LogNode createChild(Node node) {
			LogNode child = super.createChild(node);
			if (child != null) {
				if (child.m_type.equals("WageType")) {
					if (m_wageTypes == null) {
						m_wageTypes = new ArrayList();
					}
					m_wageTypes.add(child);
				}
				else if (child.m_type.equals("Rule")) {
					if (m_rules == null) {
						m_rules = new ArrayList();
					}
					m_rules.add(child);
				}
			}
			return child;
		}

		public List getWageTypes() {
			return m_wageTypes;
		}
		
		public List getRules() {
			return m_rules;
		}
	}
	
	/**
	 * Rule element that remembers the nearest enclosing WageTypeNode, so that rules of the same
	 * name under different wage types are told apart.
	 */
	public static class RuleNode extends LogNode {

		WageTypeNode m_wageType;
		
		public void initialize(LogNode parent, Element enode) {
			super.initialize(parent, enode);
			LogNode n = getParent();
			// Walks up from the parent and stops at the first WageTypeNode or the first
			// FunctionNode, so a rule that sits directly under a function gets no wage type.
			while (n != null) {
				if (n instanceof WageTypeNode) {
					m_wageType = (WageTypeNode) n;
					break;
				}
				if (n instanceof FunctionNode) {
					// break at function level
					break;
				}
				n = n.getParent();
			}
		}

		public boolean equals(LogNode obj, boolean bChildren) {
			if (!super.equals(obj, bChildren)) {
				return false;
			}
			RuleNode node = (RuleNode) obj;
			// The same instance, including both null, counts as a match. Otherwise both must exist
			// and their wage types must share a name; for example, two rules under separate
			// wage-type nodes that are both named X are equal.
			if (node.m_wageType != m_wageType) {
				if (m_wageType == null || node.m_wageType == null) {
					// one has wage type and another doesn't
					return false;
				}
				String wt1 = m_wageType.getName();
				String wt2 = node.m_wageType.getName();
				return wt1.equals(wt2);
			}
			return true;
		}
	}

	public static class OperationNode extends NodeWithParameters {

		String m_variant;
		String m_group;
		WageTypeNode m_wageType;
		
		/**
		 * Operation element whose name is qualified by its group and variant attributes and which,
		 * like RuleNode, records the nearest enclosing wage type below the function level.
		 */
		public void initialize(LogNode parent, Element enode) {
			super.initialize(parent, enode);

			m_group = enode.getAttribute("group");
			m_variant = enode.getAttribute("variant");
	        StringBuilder sb = new StringBuilder();
			if (m_group != null) {
	        	sb.append(m_group).append(".");
			}
			if (m_variant != null) {
	        	sb.append(m_variant).append(".");
			}
			// Group and variant each contribute a prefix followed by a dot: group G, variant V and
			// name N give G.V.N, which then drives name equality.
			m_name = sb.append(m_name).toString();

			LogNode n = getParent();
			while (n != null) {
				if (n instanceof WageTypeNode) {
					m_wageType = (WageTypeNode) n;
					break;
				}
				if (n instanceof FunctionNode) {
					// break at function level
					break;
				}
				n = n.getParent();
			}
		}
 		
		/**
		 * Matches only when the base checks pass and both operations sit under the same wage type
		 * or under wage types of equal name.
		 */
		public boolean equals(LogNode obj, boolean bChildren) {
			if (!super.equals(obj, bChildren)) {
				return false;
			}
			OperationNode node = (OperationNode) obj;
			if (node.m_wageType != m_wageType) {
				if (m_wageType == null || node.m_wageType == null) {
					// one has wage type and another doesn't
					return false;
				}
				String wt1 = m_wageType.getName();
				String wt2 = node.m_wageType.getName();
				return wt1.equals(wt2);
			}
			return true;
		}
		
	}

	public static class WageTypeNode extends LogNode {
		public void initialize(LogNode parent, Element enode) {
			super.initialize(parent, enode);
		}
		
		public boolean equals(LogNode obj, boolean bChildren) {
			if (!super.equals(obj, bChildren)) {
				return false;
			}
			WageTypeNode node = (WageTypeNode) obj;
			return true;
		}
	}
	
	/**
	 * Shared by all nodes and loaded once, from the debugger plugin's image registry, when the
	 * class initializes.
	 */
	protected static ImageRegistry m_imageRegistry;
	static {
		DebuggerPlugin bundle = DebuggerPlugin.getDefault();
		m_imageRegistry = bundle.getImageRegistry();
	}
	
	/**
	 * Builds the ranges from the element of an existing node; compareChildren decides whether
	 * rangesEqual also compares subtrees. The other constructors leave the flag false, so only the
	 * element itself is compared.
	 */
	public LogRangeComparator(LogNode node, boolean compareChildren) {
		m_compareChildren = compareChildren;
		initialize(node.m_node);
	}

	public LogRangeComparator(LogNode node) {
		initialize(node.m_node);
	}
	
	public LogRangeComparator(Node node) {
		initialize(node);
	}
	
	/**
	 * Parses the XML file and uses the document's first child as the root; any failure is rethrown
	 * as an unchecked exception that carries only the message.
	 */
	public LogRangeComparator(String path) {
		try {
			Document document = XmlUtilities.getDocumentFromFile(path);
			initialize(document.getFirstChild());
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}
	
	/**
	 * The comparator puts itself into the factory's property map so that nodes can call back into
	 * getInstance, and tags not registered here produce no node. Only after registration is the
	 * root created, added as the first range and initialized, which recursively adds its whole
	 * subtree.
	 */
	protected void initialize(Node node) {
		Map properties = new HashMap();
		properties.put(Property.Comparator, this);
		m_nodeFactory = new ObjectFactory(properties);
		m_nodeFactory.register("root", LogNode.class);
		m_nodeFactory.register("Period", PeriodNode.class);
		m_nodeFactory.register("Schema", SchemaNode.class);
		m_nodeFactory.register("Function", FunctionNode.class);
		m_nodeFactory.register("loop", LogNode.class);
		m_nodeFactory.register("processing", LogNode.class);
		m_nodeFactory.register("WageType", WageTypeNode.class);
		m_nodeFactory.register("Rule", RuleNode.class);
		m_nodeFactory.register("Operation", OperationNode.class);
		LogNode root = getInstance(node);
		root.initialize(null, (Element) node);
	}

	/**
	 * Non-element DOM nodes are ignored. For an element, the factory chooses the class by tag
	 * name, and every node produced is appended to m_items at once, so a node's index is fixed
	 * before any of its descendants are added.
	 */
	protected LogNode getInstance(Node xnode) {
		if (!(xnode instanceof Element)) {
			return null;
		}
		Element enode = (Element) xnode;
		String id = enode.getTagName();
		LogNode lnode = (LogNode) m_nodeFactory.getInstance(id);
		if (lnode != null) {
			m_items.add(lnode);
		}
		return lnode;
	}
	
	public int getRangeCount() {
		return m_items.size();
	}
	
	/**
	 * Pairs items by their position in each comparator's list; comparison with any other
	 * comparator type always fails. The equality mode comes from this comparator's
	 * m_compareChildren, not from the other's.
	 */
	public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
		if (other == null || !(other instanceof LogRangeComparator)) {
			return false;
		}
		LogRangeComparator otherComparator = (LogRangeComparator) other;
		
		LogNode o1 = (LogNode) get(thisIndex);
		LogNode o2 = (LogNode) otherComparator.get(otherIndex);
		if (o1 == o2) {
			return true;
		}
		return o1.equals(o2, m_compareChildren);
	}

	/**
	 * Never asks the differencer to skip the comparison, whatever the lengths.
	 */
	public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
		return false;
	}

	public Object get(int index) {
		return m_items.get(index);
	}
	
	/**
	 * LogNode only overloads equals with LogNode parameters and does not override equals(Object),
	 * so this lookup matches by identity.
	 */
	public int indexOf(Object element) {
		return m_items.indexOf(element);
	}
	
	protected ObjectFactory m_nodeFactory;
	/**
	 * Filled in document pre-order by getInstance. Field initializers run before the constructor
	 * body, so the list exists when initialize fills it.
	 */
	protected List m_items = new ArrayList();
	boolean m_compareChildren;
}
