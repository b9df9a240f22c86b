/*
 * Provides an outline page for a rule editor that shows the edited rule either as a Java syntax
 * tree or as the tree built by R3RuleGenerator; two radio toolbar actions switch between them.
 * Whenever the viewer's input changes, the content provider rebuilds both trees from the main
 * element's compilation unit, so switching views only needs a refresh. The label provider names
 * and decorates both node kinds and formats ESG constant fields from their Javadoc. Selecting a
 * node highlights its source range in the text editor, and selecting another adaptable Java
 * element moves the caret to its name and brings the references view forward.
 */
package com.sap.rnz.payrollconfigurator.editors.rule;

import com.sap.rnz.javatopayroll.core.R3RuleGenerator;
import com.sap.rnz.javatopayroll.core.R3RuleGenerator.RuleASTNode;
import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaFieldElement;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;
import com.sap.rnz.payrollconfigurator.model.rule.Rule;
import com.sap.rnz.payrollconfigurator.views.ReferencesView;
import com.sap.rnz.util.Logger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.actions.FindOccurrencesInFileAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

class RuleOutlinePage extends ContentOutlinePage {
	/**
	 * Group 1 captures the text before the first tag, so a doc of "Basic pay <b>x</b>" yields
	 * "Basic pay ".
	 */
	protected static final Pattern JDOC = Pattern.compile("(.*?)<.*?>");//$NON-NLS-1$
	/**
	 * Set by the constructor and read by the inner providers and by createControl, so it must be
	 * set before the page's control is created.
	 */
	RuleJavaEditor editor;
	private Action showR3CodeAction;
	private Action showJavaCodeAction;

	private FindOccurrencesInFileAction findOccurrencesInFileAction;

	OutlinePageContentProvider contentProvider;

	OutlinePageLabelProvider labelProv;

	class OutlinePageLabelProvider extends PayrollLabelProvider {

		public OutlinePageLabelProvider() {
			super();
		}

		@Override
		public String getText(Object element) {
			// The root of the Java tree is labelled with the main element's name rather than the
			// node's own text.
			if (element instanceof RuleVisitorNode) {
				RuleVisitorNode entry = (RuleVisitorNode) element;
				if (entry.node.getNodeType() == ASTNode.COMPILATION_UNIT) {
					return editor.getMainElement().getName().trim();
				}
				return element.toString().trim();
			} else if (element instanceof RuleASTNode) {
				RuleASTNode node = (RuleASTNode) element;
				// Type 0 marks the root of the generated tree, which also takes the main element's
				// name.
				if (node.type == 0)
					return editor.getMainElement().getName().trim();
				StringBuffer sb = new StringBuffer();
				// optext takes precedence over name; if both are null the label is an empty
				// string.
				if (node.optext != null)
					sb.append(node.optext);
				else if (node.name != null)
					sb.append(node.name);
				return sb.toString();
			} else if (element instanceof ILightWeightJavaFieldElement) {
				ILightWeightJavaFieldElement field = (ILightWeightJavaFieldElement) element;
				// An ESG field with Javadoc is shown as constant plus the text before the first
				// tag, or the whole doc if it has no tag. An ESGANY field without Javadoc gets the
				// fixed default text. Any other field falls through to the inherited label.
				if (field.getName() != null && field.getName().startsWith("ESG")) {//$NON-NLS-1$
					String doc = field.getDocumentation();
					if (doc != null) {
						Matcher m = JDOC.matcher(doc);
						if (m.find()) {
							return field.getConstant() + ":" + m.group(1);//$NON-NLS-1$
						} else {
							return field.getConstant() + ":" + doc;
						}
					} else if (field.getName().startsWith("ESGANY")) {//$NON-NLS-1$
						return "* : default ESG for PCR ";//$NON-NLS-1$
					}
				}
			}
			return super.getText(element);
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof RuleVisitorNode) {
				RuleVisitorNode entry = (RuleVisitorNode) element;
				// Both tree roots reuse the main element's icon, and every other node gets the
				// shared marker image.
				if (entry.node.getNodeType() == ASTNode.COMPILATION_UNIT) {
					return super.getImage(editor.getMainElement());
				}
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OPEN_MARKER);
			} else if (element instanceof RuleASTNode) {
				RuleASTNode node = (RuleASTNode) element;
				if (node.type == 0) {
					return super.getImage(editor.getMainElement());
				}
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OPEN_MARKER);
			}
			return super.getImage(element);
		}

	}

	class OutlinePageContentProvider extends PayrollContentProvider {
		/**
		 * Both roots are built together in inputChanged; only one of them is returned by
		 * getElements, chosen by showR3code.
		 */
		private RuleVisitorNode javaRoot;
		private RuleASTNode r3root;
		private IPayrollElement element;

		public OutlinePageContentProvider() {
			super();
			// Deprecated elements are always shown in this outline.
			setShowDeprecated(true);
		}

		/**
		 * Defaults to false, matching the Java action being checked initially in createControl.
		 */
		private boolean showR3code = false;

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof RuleVisitorNode) {
				RuleVisitorNode entry = (RuleVisitorNode) parentElement;
				// A Java node without a children list is a leaf and gets an empty array instead of
				// null.
				if (entry.children == null) {
					return new Object[0];
				}
				return entry.children.toArray();
			} else if (parentElement instanceof RuleASTNode) {
				RuleASTNode node = (RuleASTNode) parentElement;
				return node.childs.toArray();
			} else {
				return super.getChildren(parentElement);
			}
		}

		@Override
		public Object getParent(Object el) {
			if (el instanceof RuleVisitorNode) {
				RuleVisitorNode entry = (RuleVisitorNode) el;
				return entry.parent;
			} else if (el instanceof RuleASTNode) {
				RuleASTNode node = (RuleASTNode) el;
				if (node.type == 0) {
					return null;
				}
				// Generated nodes keep no parent link, so the parent is found by searching from
				// r3root.
				return findParentNode(r3root, node);
			} else {
				return super.getParent(el);
			}
		}

		/**
		 * Depth-first search by identity rather than equals. It visits up to every node per call
		 * and returns null if child is not below parent.
		 */
		private RuleASTNode findParentNode(RuleASTNode parent, RuleASTNode child) {
			if (parent == null) {
				return null;
			}
			for (Iterator iter = parent.childs.iterator(); iter.hasNext();) {
				RuleASTNode c = (RuleASTNode) iter.next();
				if (c == child) {
					return parent;
				}
				RuleASTNode found = findParentNode(c, child);
				if (found != null) {
					return found;
				}
			}
			return null;
		}

		/**
		 * Find node.
		 *
		 * @param node the node
		 * @param id the id
		 *
		 * @return the rule a st node
		 */
		RuleASTNode findNode(RuleASTNode node, int id) {
			// Relies on ids being numbered so that a node's subtree lies in the range from its own
			// id up to but excluding siblingId. An id outside that range ends the search at once
			// with null.
			if (node.id == id) {
				return node;
			}
			if (id < node.id) {
				// too early
				return null;
			}
			if (id >= node.siblingId) {
				return null;
			}
			// Compares against the last child's id to stop before walking the children.
			RuleASTNode lastChild = (RuleASTNode) node.childs.getLast();
			if (id == lastChild.id) {
				return lastChild;
			}
			if (id > lastChild.id) {
				return null;
			}
			// Checks each child directly, then recurses into it, and returns the first match
			// found.
			for (Iterator iter = node.childs.iterator(); iter.hasNext();) {
				RuleASTNode child = (RuleASTNode) iter.next();
				if (child.id == id)
					return child;
				RuleASTNode ruleNode = findNode(child, id);
				if (ruleNode != null) {
					return ruleNode;
				}
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object el) {
			if (el instanceof RuleVisitorNode) {
				RuleVisitorNode entry = (RuleVisitorNode) el;
				if (entry.children == null || entry.children.isEmpty()) {
					return false;
				}
				return true;
			} else if (el instanceof RuleASTNode) {
				RuleASTNode node = (RuleASTNode) el;
				return !node.childs.isEmpty();
			} else {
				return super.hasChildren(el);
			}
		}

		@Override
		public Object[] getElements(Object inputElement) {
			Vector v = new Vector();
			// The inherited top-level elements come first, followed by exactly one root for the
			// current view mode.
			v.addAll(Arrays.asList(super.getElements(inputElement)));
			if (showR3code)
				v.add(r3root);
			else
				v.add(javaRoot);
			return v.toArray();
		}

		@Override
		public void dispose() {
			super.dispose();
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			super.inputChanged(viewer, oldInput, newInput);
			// Both roots are cleared first so a null input or a unit without types leaves no stale
			// tree behind.
			javaRoot = null;
			r3root = null;
			if (newInput == null) {
				return;
			}
			element = (IPayrollElement) newInput;
			// The unit without types returns early, leaving both roots null.
			CompilationUnit node = PayrollconfiguratorPlugin.getDefault().createAST(element.getCompilationUnit(), null);
			if (node.types().isEmpty())
				return;
			// The generated tree is built from the same compilation unit as the Java tree.
			R3RuleGenerator ruleGenerator = new R3RuleGenerator(element.getResource().getProject());
			ruleGenerator.generate(element.getCompilationUnit());
			r3root = ruleGenerator.getRuleTreeRepresentation();
			// RuleVisitor walks the parsed AST and its root becomes the Java view's top node.
			RuleVisitor visitor = new RuleVisitor();
			node.accept(visitor);
			javaRoot = visitor.getRoot();
		}

		public void setShowR3code(boolean value) {
			showR3code = value;
		}
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		final TreeViewer viewer = getTreeViewer();
		// Four levels are expanded automatically whenever the input is set.
		viewer.setAutoExpandLevel(4);

		/**
		 * Content provider for the outline, with a PropertyListener that
		 * refreshes the view when the provider reports a change.
		 */
		contentProvider = new OutlinePageContentProvider();
		contentProvider.addPropertyListener(new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				final Control ctrl = viewer.getControl();
				// Refreshing is skipped once the tree widget is disposed, because the provider can
				// still report a change after the page closes.
				if (ctrl != null && !ctrl.isDisposed()) {
					viewer.refresh();
				}
			}
		});
		viewer.setContentProvider(contentProvider);
		labelProv = new RuleOutlinePage.OutlinePageLabelProvider();
		viewer.setLabelProvider(labelProv);
		// Setting the input triggers inputChanged, which builds both trees.
		viewer.setInput(editor.getMainElement());

		findOccurrencesInFileAction = new FindOccurrencesInFileAction(editor.getTextEditor());

		// Both view toggles go on the page's own toolbar as radio buttons, so checking one
		// unchecks the other.
		final IToolBarManager toolBar = getSite().getActionBars().getToolBarManager();

		/**
		 * Controlling the outline view.
		 * FIRST: JAVA
		 */
		showJavaCodeAction = new Action("Show as Java Code", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			public void run() {
				// The Java view is expanded to four levels and the generated view to five.
				contentProvider.setShowR3code(false);
				viewer.refresh();
				viewer.expandToLevel(4);
			}
		};
		showJavaCodeAction.setImageDescriptor(JavaUI.getSharedImages().getImageDescriptor("org.eclipse.jdt.ui.jcu_obj.gif"));//$NON-NLS-1$
		showJavaCodeAction.setToolTipText("Show as Java Code");//$NON-NLS-1$
		// Initially checked to match the provider's default of showing the Java tree.
		showJavaCodeAction.setChecked(true);
		toolBar.add(showJavaCodeAction);

		/**
		 * SECOND: PE02
		 */
		showR3CodeAction = new Action("Show as R/3 Code (PE02)", IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			public void run() {
				contentProvider.setShowR3code(true);
				viewer.refresh();
				viewer.expandToLevel(5);
			}
		};
		showR3CodeAction.setImageDescriptor(PayrollconfiguratorPlugin.R3_ICON);
		showR3CodeAction.setToolTipText("Show as R/3 Code (PE02)");//$NON-NLS-1$
		toolBar.add(showR3CodeAction);
		// Resetting the input rebuilds both trees for the new main element.
		editor.addPropertyListener(new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				// editor-specific property: the main element has changed
				if (propId == 513) {
					viewer.setInput(editor.getMainElement());
				}
			}
		});
	}

	/**
	 * Creates the outline page for the given editor.
	 */
	public RuleOutlinePage(RuleJavaEditor ruleEditor) {
		super();
		this.editor = ruleEditor;
	}

	/*
	 * @see ISelectionChangedListener#selectionChanged(SelectionChangedEvent)
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		super.selectionChanged(event);
		IStructuredSelection sel = (IStructuredSelection) event.getSelection();
		Object el = sel.getFirstElement();
		if (el instanceof RuleVisitorNode) {
			RuleVisitorNode entry = (RuleVisitorNode) el;
			// An earlier highlight is cleared before the new range is set.
			editor.getTextEditor().resetHighlightRange();
			if (entry.node.getNodeType() == ASTNode.COMPILATION_UNIT) {
				// The root's own range is the rule's main method, taken from the Java model rather
				// than from the AST.
				IMethod method = ((Rule) editor.getMainElement()).getMainMethod();
				try {
					editor.getTextEditor().setHighlightRange(method.getSourceRange().getOffset(), method.getSourceRange().getLength(), true);
				} catch (JavaModelException e) {
					Logger.getDefault().error(null, e);
				}
			} else if (entry.node.getNodeType() == ASTNode.SWITCH_CASE && entry.children != null) {

				// A case node is highlighted from its own start to the end of its last child. For
				// example, a case at 100 whose last child starts at 140 with length 20 gives
				// length 140 + 20 - 100 = 60, covering 100 to 160.
				RuleVisitorNode lastChild = (RuleVisitorNode) entry.children.lastElement();
				editor.getTextEditor().setHighlightRange(entry.node.getStartPosition(),
						lastChild.node.getStartPosition() + lastChild.node.getLength() - entry.node.getStartPosition(), true);
			} else {
				editor.getTextEditor().setHighlightRange(entry.node.getStartPosition(), entry.node.getLength(), true);
			}
		} else if (el instanceof RuleASTNode) {
			RuleASTNode node = (RuleASTNode) el;
			if (node.type == 0) {
				IMethod method = ((Rule) editor.getMainElement()).getMainMethod();
				try {
					editor.getTextEditor().resetHighlightRange();
					editor.getTextEditor().setHighlightRange(method.getSourceRange().getOffset(), method.getSourceRange().getLength(), true);
				} catch (JavaModelException e) {
					Logger.getDefault().error(null, e);
				}
			} else if (node.blockEnd > 0) {
				editor.getTextEditor().setHighlightRange(node.blockStart, node.blockEnd - node.blockStart, true);
			} else if (node.stmtEnd > 0) {
				editor.getTextEditor().setHighlightRange(node.stmtStart, node.stmtEnd - node.stmtStart, true);
			}
		} else if (el instanceof IAdaptable) {
			try {
				// The selection is cast to IJavaElement only after getAdapter returns a non-null
				// value.
				IJavaElement je = (IJavaElement) ((IAdaptable) el).getAdapter(IJavaElement.class);
				if (je != null) {
					String name;
					if (je.getElementType() == IJavaElement.COMPILATION_UNIT) {
						name = je.getElementName();
						// A unit name such as "Foo.java" becomes "Foo" so that the name matches
						// how it appears in the source text.
						name = name.substring(0, name.lastIndexOf('.'));
					} else {
						name = je.getElementName();
					}
					// The last occurrence of the name in the source is used, and the caret is
					// placed there with an empty selection.
					int offset = editor.getCompilationUnit().getSource().lastIndexOf(name);
					if (offset >= 0)
						editor.getTextEditor().selectAndReveal(offset, 0);

					// findView returns null when the references view is not open, and in that case
					// nothing is activated.
					IViewPart refPart = PayrollconfiguratorPlugin.getActivePage().findView("com.sap.rnz.payrollconfigurator.views.ReferencesView");//$NON-NLS-1$
					ReferencesView refView = (ReferencesView) refPart;
					if (refView != null) {
						refView.setPinned(false);
						PayrollconfiguratorPlugin.getActivePage().activate(refView);
					}
				}
			} catch (JavaModelException e) {
				Logger.getDefault().error(null, e);
			}
		}
	}

}
