/*
 * Compare editor input that runs a structural diff with the local tree on the left and the R3 tree
 * on the right, and uses the last-good R3 tree as the common ancestor when there is one. While the
 * diff runs, it gathers every changed node that is not a folder, and getResults returns that list.
 * prepareInput must run before getResults or saveChanges, because it fills both results and fRoot.
 * Saving walks the diff tree and commits buffered edits on both sides of each node.
 */
package com.sap.rnz.payrollconfigurator.compare;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.internal.BufferedResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class CompareVersionsInput extends CompareEditorInput {

	private final ITypedElement localNode;
	private final ITypedElement r3Node;
	private final ITypedElement lastGoodR3Node;
	/**
	 * Holds the changed non-folder DiffNodes from the most recent prepareInput and is cleared at
	 * the start of each run.
	 */
	ArrayList results;

	private Object fRoot;

	public CompareVersionsInput(CompareConfiguration configuration,
			ITypedElement localNode, ITypedElement r3Node,
			ITypedElement lastGoodR3Node) {
		super(configuration);
		
		this.localNode = localNode;
		this.r3Node = r3Node;
		this.lastGoodR3Node = lastGoodR3Node;

		results = new ArrayList();
	}

	/*
	 * @see CompareEditorInput#prepareInput
	 */
	protected Object prepareInput(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {

		Differencer d = new Differencer() {
			protected boolean contentsEqual(Object o1, Object o2) {
				// Equality compares the text from DiffUtils, and a null on either side returns
				// false, so a missing side counts as a change.
				String s1 = DiffUtils.getContents(o1, true);
				String s2 = DiffUtils.getContents(o2, true);
				if (s1 != null && s2 != null)
					return s1.equals(s2);
				return false;
			}

			protected Object visit(Object data, int result, Object ancestor,
					Object left, Object right) {
				Object res = super.visit(data, result, ancestor, left, right);
				if (res instanceof DiffNode) {
					DiffNode node = (DiffNode) res;
					// Folder nodes stay in the returned tree but are kept out of results.
					if (node.getKind() != Differencer.NO_CHANGE
							&& !node.getType().equals("FOLDER")) {
						results.add(node);
					}
				}
				return res;
			}
		};

		results.clear();
		// Three-way mode is on only when a last-good node exists; that node is passed as the
		// ancestor, with local on the left and R3 on the right.
		fRoot = d.findDifferences(lastGoodR3Node != null, monitor, null, lastGoodR3Node,
				localNode, r3Node);

		monitor.done();

		return fRoot;
	}
	
	public Collection getResults(){
	    return results;
	}

	/*
	 * @see CompareEditorInput#saveChanges
	 */
	public void saveChanges(IProgressMonitor pm) throws CoreException {
		super.saveChanges(pm);

		if (fRoot instanceof DiffNode) {
			try {
				// commit the changes
				commit(pm, (DiffNode) fRoot);
			} finally {
				// This runs in finally, so the editor is marked not dirty whether or not commit
				// throws.
				setDirty(false);
			}
		}
	}

	/*
	 * Commits the contents of all buffered nodes
	 */
	private static void commit(IProgressMonitor pm, DiffNode node)
			throws CoreException {

		ITypedElement left = node.getLeft();
		if (left instanceof BufferedResourceNode) {
			((BufferedResourceNode) left).commit(pm);
		}

		ITypedElement right = node.getRight();
		if (right instanceof BufferedResourceNode) {
			((BufferedResourceNode) right).commit(pm);
		}

		IDiffElement[] children = node.getChildren();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				if (children[i] instanceof DiffNode)
					commit(pm, (DiffNode) children[i]);
	}
}
