package com.sap.rnz.payroll.debugger.plugin.views;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.part.DrillDownAdapter;

/**
 * A tree with drill down navigation buttons (home, back, go into) above it, as
 * org.eclipse.ui.part.DrillDownComposite, which keeps its drill down adapter to itself:
 * this one hands it out (getAdapter) so that the view can go home after a refresh.
 */
public class DrillDownComposite2 extends Composite
{
	private ToolBarManager m_toolBarMgr;
	private TreeViewer m_childTree;
	private DrillDownAdapter m_adapter;

	public DrillDownComposite2(Composite parent, int style)
	{
		super(parent, style);
		createNavigationButtons();
	}

	protected void createNavigationButtons()
	{
		GridLayout layout = new GridLayout();
		layout.marginHeight = layout.marginWidth = 0;
		setLayout(layout);

		m_toolBarMgr = new ToolBarManager(SWT.FLAT);
		ToolBar toolBar = m_toolBarMgr.createControl(this);
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.BEGINNING;
		toolBar.setLayoutData(gd);
	}

	/**
	 * Sets the tree (a child of this composite) the navigation buttons work on.
	 */
	public void setChildTree(TreeViewer viewer)
	{
		m_childTree = viewer;

		m_adapter = new DrillDownAdapter(m_childTree);
		m_adapter.addNavigationActions(m_toolBarMgr);
		m_toolBarMgr.update(true);

		m_childTree.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		layout();
	}

	/**
	 * @return the drill down adapter of the child tree, null before setChildTree
	 */
	public DrillDownAdapter getAdapter()
	{
		return m_adapter;
	}
}
