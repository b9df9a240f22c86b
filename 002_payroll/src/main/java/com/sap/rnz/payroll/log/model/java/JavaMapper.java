/*
 * Locates, in a generated Java compilation unit, the source character ranges that belong to
 * elements of a payroll log tree, and stores each range on its element under the Property.Region
 * key. map() walks up from the given element to the nearest Schema or Rule ancestor and runs a
 * matching visitor. Schema code is matched directly against the Eclipse JDT syntax tree, with one
 * shared Position stepping through the log elements in order. Rule code is first turned into a
 * rule tree by R3RuleGenerator, which RuleOperationMapper then walks the same way. Errors during
 * the walk are discarded, so the caller sees whatever regions were set before the failure.
 */
package com.sap.rnz.payroll.log.model.java;

import com.sap.rnz.javatopayroll.core.R3RuleGenerator;
import com.sap.rnz.javatopayroll.core.R3RuleGenerator.RuleASTNode;
import com.sap.rnz.model.IElement;
import com.sap.rnz.model.Position;
import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.code.Util;
import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payroll.log.model.LogModel.Name;
import com.sap.rnz.payroll.log.model.LogModel.Operation;
import com.sap.rnz.payroll.log.model.LogModel.Rule;
import com.sap.rnz.payroll.log.model.LogModel.WageType;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.WhileStatement;

public class JavaMapper {

	/**
	 * A source range given as a character offset and a length, taken from JDT node positions or
	 * rule-tree statement bounds.
	 */
	public static class Region {
		public int start;
		public int length;
		
		public Region(int start, int length){
			this.start = start;
			this.length = length;
		}
	}
	
	public interface Property {
		/**
		 * Property key under which each mapped log element keeps its Region.
		 */
		public static final String Region = "runtime.mapper.region";
	}
	
	public JavaMapper(ResourceEnvironment re, ICompilationUnit cu){
		this.resourceEnvironment = re;
		this.compilationUnit = cu;
	}
	
	/**
	 * Base visitor holding the Position that walks the log elements; subclasses advance it as they
	 * match syntax nodes, so the visit order must follow the element order.
	 */
	static class NodeMapper extends ASTVisitor {
				
		Position position;
		/**
		 * Default hooks returning null or false; SchemaFunctionMapper supplies its own compare.
		 */
		public NodeMapper getMapper(ASTNode node){
			return null;
		}
		public boolean compare(IElement e, ASTNode node){
			return false;
		}
		public NodeMapper(Position position){
			this.position = position;
			// Installs a filter on the given Position that flags elements with a "comment"
			// property or of type "Schema" as skippable; it replaces any filter the Position
			// already had.
			this.position.setFilter(new Position.Filter(){
				public boolean skip(IElement element) {
					if (element.getProperty("comment")!=null || element.getType().equals("Schema")){
						return true;
					}
					return false;					
				}});
		}
		
		public Position getPosition(){
			return position;
		}
	}
	
	/**
	 * Recursive walker over an R3RuleGenerator rule tree, parallel to NodeMapper but not a JDT
	 * visitor.
	 */
	static class RuleNodeMapper {

		Position position;
		public RuleNodeMapper(Position position){
			this.position = position;
			// Flags elements whose name starts with any prefix in Name.OperationsToSkip, or that
			// carry a "comment" property, as skippable.
			this.position.setFilter(new Position.Filter(){
				public boolean skip(IElement element) {
					for (int i=0;i<Name.OperationsToSkip.length;i++){
						if (element.getName().startsWith(Name.OperationsToSkip[i])){
							return true;
						}
					}
					if (element.getProperty("comment")!=null){
						return true;
					}
					return false;					
				}});
		}
		
		/**
		 * Descends into a node's children only when its type-specific visit method returns true.
		 */
		public void map(RuleASTNode parent, RuleASTNode node){
			if (!visit(parent,node)){
				return;
			}			
			visitChildren(parent, node);
		}
		
		protected void visitChildren(RuleASTNode parent, RuleASTNode node) {
			if (node.childs==null){
				return;
			}
			for (Iterator i=node.childs.iterator();i.hasNext();){
				map(node, (RuleASTNode)i.next());
			}
		}

		/**
		 * Dispatches on node.type; unknown type codes return true, so their children are still
		 * searched.
		 */
		public boolean visit(RuleASTNode parent, RuleASTNode node) {
			// node types: 0 rule, 1 group, 2 wage type, 3 decision, 4 operation, 5 variant
			switch (node.type){
				case 0: return visitRule(parent, node);
				case 1: return visitGroup(parent, node);
				case 2: return visitWageType(parent, node);
				case 3: return visitDecision(parent, node);
				case 4: return visitOperation(parent, node);
				case 5: return visitVariant(parent,node);
			}
			return true;
		}
		
		boolean visitRule(RuleASTNode parent, RuleASTNode node){ return true; }
		boolean visitGroup(RuleASTNode parent, RuleASTNode node){ return true; }
		boolean visitWageType(RuleASTNode parent, RuleASTNode node){ return true; }
		boolean visitDecision(RuleASTNode parent, RuleASTNode node){ return true; }
		boolean visitVariant(RuleASTNode parent, RuleASTNode node){ return true; }
		boolean visitOperation(RuleASTNode parent, RuleASTNode node){ return true; }
		
	}
	
	static final String SCHEMA_MAIN = NameProvider.SCHEMA.getMainFunction();
	/**
	 * Matches the Java class for a Schema element, then maps its main function body.
	 */
	class SchemaMapper extends NodeMapper {

		public SchemaMapper(Position position) {
			super(position);
		}

		/**
		 * Enters only the type named "Schema" plus the normalized element name; returning false
		 * prunes every other class.
		 */
		public boolean visit(TypeDeclaration node) {
			IElement element = this.position.getElement();
			String name = "Schema"+Util.normalizeJavaName(element.getName());
			if (!node.getName().getFullyQualifiedName().equals(name)){
				return false;
			}
			return true;
		}
		
		/**
		 * Only the main schema method is handled; returning false stops the visitor from
		 * re-entering the body, because the body is walked by a separate SchemaFunctionMapper.
		 */
		public boolean visit(MethodDeclaration node) {
			if (!node.getName().getFullyQualifiedName().equals(SCHEMA_MAIN)){
				return false;
			}
			IElement element = this.position.getElement();
			// mark up region for main schema function
			element.setProperty(Property.Region, new Region( node.getBody().getStartPosition(), node.getBody().getLength()));
			// With no children there is nothing to match, and only the schema's own region is
			// recorded.
			List<IElement> children = element.getChildren();
			if (children.size()==0){
				return false;
			}
			// match child elements
			node.accept(new SchemaFunctionMapper(new Position(children.get(0))));
			return false;
		}
		
	}

	static final String RULE_MAIN = NameProvider.RULE.getMainFunction();
	ResourceEnvironment resourceEnvironment;
	ICompilationUnit compilationUnit;
	/**
	 * Matches the Java class for a Rule element; unlike SchemaMapper, it uses the outer instance's
	 * environment and compilation unit.
	 */
	class RuleMapper extends NodeMapper {

		public RuleMapper(Position position) {
			super(position);
		}

		public boolean visit(TypeDeclaration node) {
			IElement element = this.position.getElement();
			String name = "Rule"+Util.normalizeJavaName(element.getName());
			if (!node.getName().getFullyQualifiedName().equals(name)){
				return false;
			}
			return true;
		}

		public boolean visit(MethodDeclaration node) {
			if (!node.getName().getFullyQualifiedName().equals(RULE_MAIN)){
				return false;
			}
			IElement element = this.position.getElement();
			// mark up region for main rule function
			element.setProperty(Property.Region, new Region(node.getBody().getStartPosition(), node.getBody().getLength()));
			List<IElement> children = element.getChildren();
			if (children.size()==0){
				return false;
			}
			// Rebuilds the rule tree from the whole compilation unit, because operations are
			// matched against that tree rather than the JDT nodes.
			R3RuleGenerator rg = new R3RuleGenerator(resourceEnvironment.getProjectEnvironment(), null, false);
			rg.generate(compilationUnit);
			// Shares this mapper's Position, so the rule-tree walk begins at the Rule element
			// itself; the RuleNodeMapper constructor swaps in its own skip filter.
			RuleNodeMapper rm = new RuleOperationMapper(this.position);
			rm.map(null, rg.getRuleTreeRepresentation());				
			return false;
		}
		
	}

	/**
	 * Matches rule-tree nodes against log elements, recording regions and advancing the Position
	 * on each operation or decision match.
	 */
	static class RuleOperationMapper extends RuleNodeMapper {

		public RuleOperationMapper(Position position) {
			super(position);
		}
		
		boolean visitRule(RuleASTNode parent, RuleASTNode node){
			
			
			return true;
		}
		
		/**
		 * A group node is entered only when its name equals the current Rule's group.
		 */
		boolean visitGroup(RuleASTNode parent, RuleASTNode node){
			if (!(position.getElement() instanceof Rule)){
				return false;
			}	
			Rule rule = (Rule)position.getElement();
			if (!node.name.equals(rule.getGroup())){
				return false;
			}
			return true;
		}

		/**
		 * Matches the rule's wage type by exact name; the generic "****" node is accepted when the
		 * rule has no wage type, or when no sibling node carries the exact name. Example: siblings
		 * "/101" and "****" with wage type "/101" select only "/101"; if only "****" is present,
		 * it is chosen.
		 */
		boolean visitWageType(RuleASTNode parent, RuleASTNode node){
			if (!(position.getElement() instanceof Rule)){
				return false;
			}
			Rule rule = (Rule)position.getElement();
			WageType wt = rule.getWageType();
			if (wt==null){
				if (!node.name.equals("****")){
					return false;
				}
			} else {
				if (!node.name.equals(wt.getName())){
					if (!node.name.equals("****")){
						return false;
					} else {
						// generic "****" node only matches if no sibling
						// matches the wage type itself
						for (Iterator i=parent.childs.iterator();i.hasNext();){
							RuleASTNode wtNode = (RuleASTNode)i.next();
							if (wtNode==node){
								continue;
							}
							if (wtNode.name.equals(wt.getName())){
								return false;
							}
						}
					}
				}
			}			
						
			// Starts a fresh mapper at the rule's first child (the rule was checked to have
			// children before the walk began). It maps only this node's subtree and returns false
			// so the outer walker does not descend again.
			IElement element = position.getElement();
			List<IElement> children = element.getChildren();
			RuleNodeMapper rm = new RuleOperationMapper(new Position(children.get(0)));
			rm.visitChildren(parent, node);
			return false;
		}

		boolean visitDecision(RuleASTNode parent, RuleASTNode node){

			if (position.getElement()==null){
				return false;
			}
			// A decision matches when its operation text begins with the current element's name;
			// onMatch then records the region and advances.
			if (!node.optext.startsWith(position.getElement().getName())){
				return false;
			}
			onMatch(position.getElement(),node);						
			return true;
		}

		/**
		 * A variant is checked against whatever element the Position holds after the preceding
		 * match, and sets a region without advancing.
		 */
		boolean visitVariant(RuleASTNode parent, RuleASTNode node){
			if (!(position.getElement() instanceof Operation)){
				return false;
			}
			Operation op = (Operation)position.getElement();
			String variant = op.getVariant();
			// An empty or null variant matches only the "*" node; otherwise the variant must end
			// with the node name. For example, variant "AB" accepts nodes "B" or "AB".
			if (variant==null || variant.equals("")){
				if (!node.name.equals("*")){
					return false;
				}
			} else {
				if (!variant.endsWith(node.name)){
					return false;
				}	
			}
			position.getElement().setProperty(Property.Region, new Region(node.stmtStart, node.stmtEnd-node.stmtStart));
			return true;
		}
		
		/**
		 * Same prefix rule as visitDecision; returning true lets child variant nodes be visited
		 * next.
		 */
		boolean visitOperation(RuleASTNode parent, RuleASTNode node){
			if (position.getElement()==null){
				return false;
			}
			if (!node.optext.startsWith(position.getElement().getName())){
				return false;
			}
			onMatch(position.getElement(),node);			
			return true;
		}

		
		public void onMatch(IElement element, RuleASTNode node) {		

			// The region spans stmtStart up to stmtEnd; for example, 120 to 150 gives Region(120,
			// 30).
			element.setProperty(Property.Region, new Region(node.stmtStart, node.stmtEnd-node.stmtStart));
			String text = node.toString();
			int i = text.indexOf('\n');
			if (i!=-1){
				text = text.substring(0, i);
			}
			// Advancing here is what moves matching on to the next logged operation; without it,
			// every node would be compared with the same element.
			position.next();
		}
		
	}
	
	
	/**
	 * Walks the statements of a schema function, pairing each call, IF or loop with the next log
	 * element in sequence. Block and statement nodes fall back to ASTVisitor defaults, which
	 * descend.
	 */
	static class SchemaFunctionMapper extends NodeMapper {

		public SchemaFunctionMapper(Position position) {
			super(position);
		}		
		
		public void onMatch(Position p, ASTNode node) {		
			
			String text = node.toString();
			int i = text.indexOf('\n');
			if (i!=-1){
				text = text.substring(0, i);
			}
			onMatch(p, node.getStartPosition(), node.getLength());
		}
		public void onMatch(Position p, int offset, int length){
			p.getElement().setProperty(Property.Region, new Region(offset, length));
			p.next();
		}

		/**
		 * Derives a comparable name from the node: a method's simple name, "IF" for if statements,
		 * "LPBEG" for while loops, and null for anything else, which never matches.
		 */
		public boolean compare(IElement element, ASTNode node){
			String name = null;
			if (node instanceof MethodInvocation){
				MethodInvocation mnode = (MethodInvocation)node;
				// special case Schema reference
				// name starts with Schema<normalized-name> + separator "." + SCHEMA_MAIN 
				if (element.getType().equals("Schema")){
					// A nested Schema element matches only a call to that schema's main function,
					// compared by text prefix.
					String ename 
						= "Schema"
						+ Util.normalizeJavaName(element.getName()) 
						+ "." 
						+ SCHEMA_MAIN;
					return mnode.toString().startsWith(ename); 
				} else if (element.getName().equals("COPY")){
					String ename 
						= "Schema";
					return mnode.toString().startsWith(ename);
				} else {
					name = ((MethodInvocation)node).getName().getFullyQualifiedName();
				}
			} else {
				if (node instanceof IfStatement) {
					name = "IF";
				} else if (node instanceof WhileStatement){
					name = "LPBEG";
				} 
				
			}
			return Util.normalizeJavaName(element.getName()).equals(name); 
		}
		
		// ASTVisitor methods
		public boolean processNode(ASTNode node, NodeMapper mapper){
			if (position.getElement()==null){
				return false;
			}
			// On a match the region is recorded and the Position advances; returning false keeps
			// the visitor out of the call's arguments.
			if (compare(position.getElement(), node)){				
				onMatch(position, node);
				if (mapper!=null){
					node.accept(mapper);
				}
			}
			return false;			
		}

		public boolean visit(MethodInvocation node){
			return processNode(node, null);
		}

		public boolean visit(IfStatement node){
			if (position.getElement()==null){
				return false;
			}
			if (compare(position.getElement(), node)){
				onMatch(position, node);
				// Both branches are expected to be Block nodes; a ClassCastException otherwise
				// ends the walk inside map(). Each branch is visited with this same mapper so the
				// shared Position continues through the IF's nested elements.
				if (((Block)node.getThenStatement()).statements().size()!=0){
					node.getThenStatement().accept(this);
				}
				// If the next element is ELSE, it takes the else block's region before the block's
				// contents are matched.
				if (node.getElseStatement()!=null && ((Block)node.getElseStatement()).statements().size()!=0){
					if (position.getElement().getName().equals("ELSE")){
						// mark 'else' as position of else statement 
						// to get region for 'else' keyword
						onMatch(position, node.getElseStatement());
					}
					node.getElseStatement().accept(this);
				}
				// ENDIF gets a one-character region just past the if statement; for example, start
				// 100 and length 40 give Region(140, 1).
				if (position.getElement().getName().equals("ENDIF")){
					onMatch(position, node.getStartPosition()+node.getLength(),1);
				}
			}
			return false;
		}
				
		public boolean visit(WhileStatement node){
			if (position.getElement()==null){
				return false;
			}
			if (compare(position.getElement(), node)){
				// The loop element's children are the logged passes, named "1.Run", "2.Run" and so
				// on; each pass maps the same loop body again with its own children.
				List<IElement> runs = position.getElement().getChildren();
				Position rp = new Position(runs.get(0));
				onMatch(position, node);
				if (((Block)node.getBody()).statements().size()!=0){
					// Stops at the first child whose name breaks the numbering sequence. After
					// mapping, onMatch gives that pass the body's region and moves rp to the next
					// pass.
					for (int i=1;rp.getElement().getName().equals(""+i+"."+"Run");i++){
						List<IElement> children = rp.getElement().getChildren();
						if (children.size()!=0){
							node.getBody().accept(new SchemaFunctionMapper(new Position(children.get(0))));
						}
						onMatch(rp, node.getBody());
					}					
				}
				// LPEND gets a one-character region just past the loop, the same way ENDIF does.
				if (position.getElement().getName().equals("LPEND")){
					onMatch(position, node.getStartPosition()+node.getLength(),1);
				}
				
			}
			return false;			
		}
		
	}
	
	/**
	 * Climbs parent links from the element to the nearest Schema or Rule, and returns null if a
	 * Period is reached first. For example, an operation under a Rule under a Schema is mapped
	 * with a RuleMapper.
	 */
	public NodeMapper getNodeMapper(IElement element){
		while (!element.getType().equals("Period")){	
			String type = element.getType();
			if (type.equals("Schema")){
				return new SchemaMapper(new Position(element));
			} else if (type.equals("Rule")){
				return new RuleMapper(new Position(element));
			} else {
				// skip intermediate nodes
				element = element.getParent();
				continue;
			}
		}
		return null;
	}
	
	public Region map(ASTNode node, IElement element){
		
		NodeMapper mapper = getNodeMapper(element);
		if (mapper==null){
			return null;
		}
		
		// Any exception thrown during the walk is dropped, so regions set before the failure stay
		// in place and the rest remain unset.
		try {
			node.accept(mapper);			
		} catch (Exception ex){
			// mapping failures are ignored
		}
		
		// Returns the region stored on the requested element, or null if the walk never assigned
		// one.
		return (Region)element.getProperty(Property.Region);
	}
}
