/*
 * Walks a compilation unit's syntax tree and collects the model elements it references into a set.
 * Qualified names, class instance creations and method invocations are each turned into a name
 * within the unit's Java project and looked up through ElementFactory. Found elements are added,
 * and the HashSet collapses duplicates. Callers pass this visitor to an AST of the unit and then
 * read getChildren. Each visit returns super.visit, so nested nodes are still visited.
 */
package com.sap.rnz.payrollconfigurator.model.internal;

import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.rule.Operation;
import com.sap.rnz.payrollconfigurator.model.schema.Function;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;

public class ChildrenCollector extends ASTVisitor {
    private Collection<IElement> children;
    private IJavaProject project;

    public ChildrenCollector(ICompilationUnit cu) {
        // All lookups are scoped to this project, which is fixed at construction.
        project = cu.getJavaProject();
        children = new HashSet<IElement>();
    }

    @Override
    public boolean visit(QualifiedName node) {
        // The lookup uses the full dotted name as written, for example "a.b.C".
        IElement el = ElementFactory.getElement(project, node.getFullyQualifiedName());
        if (el != null)
            children.add(el);
        return super.visit(node);
    }

    @Override
    public boolean visit(ClassInstanceCreation node) {
        // The lookup first tries the name as written in source. If that fails, it falls back to
        // the binding's qualified name, which handles short imported names. resolveTypeBinding is
        // null when the AST was built without bindings.
        IElement el = ElementFactory.getElement(project, node.getName().getFullyQualifiedName());
        if (el != null)
            children.add(el);
        else {
            ITypeBinding binding = node.resolveTypeBinding();
            if (binding != null) {
                el = ElementFactory.getElement(project, binding.getQualifiedName());
                if (el != null) {
                    children.add(el);
                }
            }
        }
        return super.visit(node);
    }

    @Override
    public boolean visit(MethodInvocation node) {

        // The name of a MethodInvocation is a SimpleName, so nodeName is the bare method name, for
        // example "doRule".
        String nodeName = node.getName().getFullyQualifiedName();
        IElement el = ElementFactory.getElement(project, nodeName);
        if (el == null) {
            StringBuffer elementName = new StringBuffer();
            IMethodBinding binding = node.resolveMethodBinding();
            if (binding != null) {
                ITypeBinding declaringClass = binding.getDeclaringClass();
                if (declaringClass != null) {
                    elementName.append(declaringClass.getQualifiedName());
                    // A call whose name contains doSchema or doRule is mapped to its declaring
                    // class. For example, x.doRule() declared in p.R resolves "p.R".
                    if (nodeName.indexOf("doSchema") != -1 || nodeName.indexOf("doRule") != -1) {
                        el = ElementFactory.getElement(project, elementName.toString());
                    } else {
                        // Otherwise the name becomes "DeclaringClass.method", for example
                        // "p.Util.calc".
                        elementName.append('.');
                        elementName.append(nodeName);
                        String fullyQualifiedName = elementName.toString();
                        if (Function.isFunction(fullyQualifiedName)) {
                            el = ElementFactory.getElement(project, fullyQualifiedName);
                            if (el != null) {
                                // this case is a special one. We would like to move all the children up one level, and consider that call as a call to all the children of this function
                                children.addAll(el.getChildrenMap().values());
                                el = null;
                            }
                        } else if (Operation.isOperation(fullyQualifiedName)) {
                            // Operations add nothing to the children.
                            el = null;
                        } else {

                            // Unqualified calls have no receiver, so el stays null. Otherwise the
                            // name is the declaring package plus the receiver text: receiver
                            // "Rates" with a declaring class in package p gives "p.Rates".
                            Expression expr = node.getExpression();
                            if (expr != null) {
                                elementName.setLength(0);
                                elementName.append(declaringClass.getPackage().getName());
                                elementName.append('.');
                                String exprString = expr.toString();
                                if (exprString.equals("Tables")) {
                                    el = null;
                                } else {
                                    elementName.append(exprString);
                                    el = ElementFactory.getElement(project, elementName.toString());
                                }

                            }

                        }

                    }

                }
            }
        }


        if (el != null)
            children.add(el);
        return super.visit(node);
    }

    /**
     * Returns the live set rather than a copy, so it reflects every visit made so far.
     */
    public Collection getChildren() {
        return children;
    }

}
