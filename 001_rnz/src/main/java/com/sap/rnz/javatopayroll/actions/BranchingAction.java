/*
 * Runs from a Java editor: for a compilation unit whose name matches the rule pattern, it builds a
 * rule tree and groups its top-level children whose child structure compares equal. For each
 * group, it cuts the later duplicates' blocks out of the source and appends their statement text
 * after the first member's statements. The tree's offsets refer to the original buffer, so every
 * cut or insert is recorded as an edit that map uses to translate later offsets. The new text is
 * then saved and a dialog is shown, which needs setActiveEditor to have been called before run.
 */
package com.sap.rnz.javatopayroll.actions;

import com.sap.rnz.javatopayroll.JavaToPayrollPlugin;
import com.sap.rnz.javatopayroll.core.R3RuleGenerator;
import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.util.Logger;

import java.util.Vector;

import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

public class BranchingAction implements IEditorActionDelegate {
	/**
	 * Set by setActiveEditor; run dereferences it without a null check before reaching the dialog.
	 */
	IEditorPart currentEditor = null;
	ASTParser parser = null;

	/**
	 * Holds a child index of the rule tree and its node; equalNodes collects buckets for later
	 * siblings whose children compare equal to it.
	 */
	class NodeBucket {
		int number;
		R3RuleGenerator.RuleASTNode node;
		Vector equalNodes = new Vector();
		public NodeBucket(int number) {
			this.number = number;
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		this.parser = JavaToPayrollPlugin.getDefault().getJavaParser();

		if (!(currentEditor.getEditorInput() instanceof IFileEditorInput))
			System.err.println("Editor is not an instance of IFileEditorInput!");
		IFileEditorInput input = (IFileEditorInput) currentEditor.getEditorInput();
		ICompilationUnit compilationUnit = (ICompilationUnit) JavaCore.create(input.getFile());
		IBuffer buffer = null;
		try {
			buffer = compilationUnit.getBuffer();
		} catch (JavaModelException e) {
			Logger.getDefault().error(null, e);
		}
		// Units whose names do not match skip the rewrite and only get the dialog.
		if (NameProvider.RULE.matches(compilationUnit.getElementName())) {
			R3RuleGenerator ruleGenerator = new R3RuleGenerator(compilationUnit.getResource().getProject());
			ruleGenerator.generate(compilationUnit);
			R3RuleGenerator.RuleASTNode tree = ruleGenerator.getRuleTreeRepresentation();

			Vector results = new Vector();
			
			// Starts as the identity list of child indexes; -1 marks a child already absorbed into
			// an earlier bucket, so each child lands in exactly one bucket. With children 0..3
			// where 1 and 3 equal 0, it becomes [0,-1,2,-1], giving buckets 0 (holding 1 and 3)
			// and 2.
			int[] toProcess = new int[tree.childs.size()];
			
			for (int i=0;i<toProcess.length;i++)
				toProcess[i] = i;

			for (int i=0;i<toProcess.length;i++) {
				int index = toProcess[i];
				if (index != -1) {
					R3RuleGenerator.RuleASTNode node = (R3RuleGenerator.RuleASTNode)tree.childs.get(index);
					NodeBucket bucket = new NodeBucket(index);
					results.add(bucket);
					// Only later siblings are compared, so a group's first member is always its
					// lowest index.
					for (int j=index+1;j<tree.childs.size();j++) {
						R3RuleGenerator.RuleASTNode otherNode = (R3RuleGenerator.RuleASTNode)tree.childs.get(j);
						if (node.childsCompare(otherNode)) {
							NodeBucket equalBucket = new NodeBucket(j);
							equalBucket.node = otherNode;
							bucket.equalNodes.add(equalBucket);
							toProcess[j] = -1;
						}
					}
					bucket.node = node;
				}
				
			}
			
			Vector edits = new Vector();
			// Each edit is {original offset, length delta}, applied by map to offsets at or after
			// that original offset.
			StringBuffer newContents = new StringBuffer(buffer.getContents());
			for (int i=0;i<results.size();i++) {
				NodeBucket bucket = (NodeBucket)results.get(i);
				System.out.println();
				System.out.println("Node "+bucket.node.name+" "+bucket.node.blockStart+"-"+bucket.node.blockEnd);
				//process only if not already extracted
				if (bucket.node.blockEnd != bucket.node.stmtEnd) {
					String toAdd = null;
					for (int j=0;j<bucket.equalNodes.size();j++) {
						NodeBucket equalBucket = (NodeBucket)bucket.equalNodes.get(j);
						// Duplicates ending where the representative's block ends are skipped.
						if (bucket.node.blockEnd != equalBucket.node.blockEnd) {
							System.out.println("	"+equalBucket.node.name+" "+equalBucket.node.blockStart+"-"+equalBucket.node.blockEnd);
							if (toAdd == null)
								toAdd = "\n		";
							// The statement text is copied before its block is removed, each piece
							// prefixed by a newline and two tabs.
							toAdd = toAdd + newContents.substring(map(edits,equalBucket.node.stmtStart),map(edits,equalBucket.node.stmtEnd))+"\n		";
							//remove node from its original place
							newContents.replace(map(edits,equalBucket.node.blockStart),map(edits,equalBucket.node.blockEnd),"");
							// Removing block 100-140 records {140,-40}, so an original offset of
							// 150 maps to 110.
							edits.add(new int[]{equalBucket.node.blockEnd, -(equalBucket.node.blockEnd - equalBucket.node.blockStart)});
						}
					}
					if (toAdd != null) {
						//add those removed before to extracted method
						int insertAt = map(edits,bucket.node.stmtEnd);
						newContents.replace(insertAt,insertAt,toAdd);
						// Offsets at or beyond the insertion point, including stmtEnd itself,
						// shift forward by the inserted length.
						edits.add(new int[]{bucket.node.stmtEnd, toAdd.length()});
					}
				}
				
			}
			try {
				// A failure here only logs a warning; the dialog still opens.
				compilationUnit.getBuffer().setContents(newContents.toString());
				compilationUnit.save(null,false);
			} catch (JavaModelException e1) {
				Logger.getDefault().warning(null,e1);
			}
			
		}

		Shell shell = new Shell();
		MessageDialog.openInformation(
			shell,
			"Payroll Refactor Plug-in",
			"New Action was executed from " + ((currentEditor != null) ? currentEditor.getTitle() : "null")+"("+compilationUnit.getElementName()+")."); //$NON-NLS-1$
	}
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}
	/*
	 * Maps an offset in the original contents to the offset in the edited contents.
	 */
	private int map(Vector edits, int pos) {
		// Sums the deltas of every edit keyed at or before pos, in any order: with edits {140,-40}
		// and {200,12}, pos 210 maps to 182.
		int result = pos;
		for (int k=0;k<edits.size();k++) {
			int[] edit = (int[])edits.get(k);
			if (edit[0] <= pos)
				result += edit[1];
		}
		return result;
	}
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction, org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		currentEditor = targetEditor;
	}
}
