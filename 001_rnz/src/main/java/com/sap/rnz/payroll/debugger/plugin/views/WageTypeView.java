/*
 * Builds and shows a tree that regroups a payroll log by wage type, one subtree per payroll
 * period. Each wage-type root holds the functions whose tables contain rows for that id, and under
 * them the matching operations and rows. Opening a log and picking a period sets m_period and
 * starts UpdateJob. UpdateJob parses the XML into WageTypeModel objects, then hands off to
 * UpdateDeltaJob when changes-only is checked, or straight to UpdateUIJob. UpdateDeltaJob marks
 * rows as created, modified or deleted by diffing same-named tables in order, and SearchJob marks
 * rows that match a FilterDialog query. The three background jobs lock the content provider's root
 * while they change the tree, and each ends by scheduling the UI job, which reads the state bits
 * for visibility, icons and colours.
 */
package com.sap.rnz.payroll.debugger.plugin.views;

import com.sap.rnz.payroll.debugger.TableDifferencer;
import com.sap.rnz.payroll.debugger.log.LogData;
import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.payroll.debugger.plugin.filtering.FilterDialog;
import com.sap.rnz.payroll.debugger.plugin.filtering.FilterParameters;
import com.sap.rnz.payroll.debugger.plugin.filtering.FilterProcessor;
import com.sap.rnz.payroll.debugger.ui.HierarchyItem;
import com.sap.rnz.payroll.debugger.ui.SelectPeriodUI;
import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.util.Logger;
import com.sap.rnz.util.Utilities;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.internal.ide.misc.OverlayIcon;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WageTypeView extends ViewPart
	implements IDoubleClickListener, ISelectionChangedListener

{
	/**
	 * Key of the plugin property holding a comma-separated list of table names; UpdateJob uses it
	 * in place of its built-in list when it yields at least one name.
	 */
	public interface Property
	{
		public static final String WageTypeTables = "WageTypeTables";
	}
	
	public static final String ID = "com.sap.rnz.payroll.debugger.plugin.views.wagetype";

	/**
	 * The image registry is plugin-wide, so the overlay variants are registered once only. The
	 * "WageType.root" key doubles as the guard: it is added here, as an alias of the "WageType"
	 * image, before anything else.
	 */
	public WageTypeView()
	{
		if(m_imageRegistry.get("WageType.root") == null)
		{
			ImageDescriptor imageDescriptor = m_imageRegistry.getDescriptor("WageType");
			m_imageRegistry.put("WageType.root",imageDescriptor);
			
			registerOverlayImageDescriptors("Period");
			registerOverlayImageDescriptors("WageType.root");
			registerOverlayImageDescriptors("WageType");
			registerOverlayImageDescriptors("Function");
			registerOverlayImageDescriptors("Operation");
		}
	}
	
	/**
	 * Registers seven overlay variants of the base image. Each key is the base key prefixed with
	 * the change marks in the fixed order "+", "-", "~", for example "+~WageType".
	 * ContentProvider.getImage builds its lookup keys in the same order, so the two must change
	 * together. Nothing is registered when the base key has no descriptor.
	 */
	public void registerOverlayImageDescriptors(String key)
	{
		ImageDescriptor base = m_imageRegistry.getDescriptor(key);
		if(base == null)
		{
			return;
		}
		ImageDescriptor diff_add = m_imageRegistry.getDescriptor("Diff.Created");
		ImageDescriptor diff_delete = m_imageRegistry.getDescriptor("Diff.Deleted");
		ImageDescriptor diff_change = m_imageRegistry.getDescriptor("Diff.Changed");		
		
		String k;
		ImageDescriptor overlays[][];
	
		// overlay slots: 0 = created, 1 = deleted, 2 = changed
		k = "+" + key;
		overlays = new ImageDescriptor[4][];
		overlays[0] = new ImageDescriptor[] {diff_add};
		registerOverlayImageDescriptor(k,base,overlays);
	
		k = "+-" + key;
		overlays = new ImageDescriptor[4][];
		overlays[0] = new ImageDescriptor[] {diff_add};
		overlays[1] = new ImageDescriptor[] {diff_delete};
		registerOverlayImageDescriptor(k,base,overlays);
	
		k = "+~" + key;
		overlays = new ImageDescriptor[4][];
		overlays[0] = new ImageDescriptor[] {diff_add};
		overlays[2] = new ImageDescriptor[] {diff_change};
		registerOverlayImageDescriptor(k,base,overlays);
		
		k = "+-~" + key;
		overlays = new ImageDescriptor[4][];
		overlays[0] = new ImageDescriptor[] {diff_add};
		overlays[1] = new ImageDescriptor[] {diff_delete};
		overlays[2] = new ImageDescriptor[] {diff_change};
		registerOverlayImageDescriptor(k,base,overlays);
		
		k = "-" + key;
		overlays = new ImageDescriptor[5][];
		overlays[1] = new ImageDescriptor[] {diff_delete};
		registerOverlayImageDescriptor(k,base,overlays);
		
		k = "-~" + key;
		overlays = new ImageDescriptor[4][];
		overlays[1] = new ImageDescriptor[] {diff_delete};
		overlays[2] = new ImageDescriptor[] {diff_change};
		registerOverlayImageDescriptor(k,base,overlays);
		
		k = "~" + key;
		overlays = new ImageDescriptor[4][];
		overlays[2] = new ImageDescriptor[] {diff_change};
		registerOverlayImageDescriptor(k,base,overlays);
	}
	
	/**
	 * Wraps the base image and the per-slot overlay arrays into one OverlayIcon, sized from the
	 * base image data, and stores it in the shared registry under the given key.
	 */
	public void registerOverlayImageDescriptor(String key, ImageDescriptor base, ImageDescriptor overlays[][])
	{
		ImageData imageData = base.getImageData();
		ImageDescriptor img = new OverlayIcon(base,overlays,new Point(imageData.height,imageData.width));
		m_imageRegistry.put(key,img);
	}
	
	/**
	 * Actions must exist before createActionBars adds them to the toolbar. The jobs are created
	 * last, and every later path that schedules them depends on this method having run.
	 */
	public void createPartControl(Composite parent)
	{
		createActions(parent);
		createActionBars(parent);
		
		parent.setLayout(new GridLayout());
		
		m_l_name = new Label(parent,16576);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		m_l_name.setLayoutData(gd);
		
		m_ddc = new DrillDownComposite2(parent,SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH);
		m_ddc.setLayoutData(gd);
		
		// The tree sits inside the drill-down composite so that refresh can return it to its home
		// level.
		m_treeViewer = new TreeViewer(m_ddc,SWT.LEFT|SWT.V_SCROLL|SWT.H_SCROLL);		
		m_ddc.setChildTree(m_treeViewer);
		m_contentProvider = new ContentProvider();
		m_treeViewer.setContentProvider(m_contentProvider);
		m_treeViewer.setLabelProvider(m_contentProvider);
		m_treeViewer.setUseHashlookup(false);
		// The view site itself is the tree input; ContentProvider maps it to its own root item.
		m_treeViewer.setInput(getViewSite());
		m_contentFilter = new ContentFilter();
		m_treeViewer.addFilter(m_contentFilter);
		
		m_treeViewer.addSelectionChangedListener(this);
		m_treeViewer.addDoubleClickListener(this);		
		
		m_details = new Group(parent,SWT.NONE);
		m_details.setText("Details");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		m_details.setLayout(new GridLayout(2,false));
		m_details.setLayoutData(gd);
		Label label;
		label = new Label(m_details,16576);
		label.setText("Rate");
		// The three read-only fields are indexed 0 for rate, 1 for number and 2 for amount, the
		// order setDetails fills them.
		m_text[0] = new Text(m_details,SWT.READ_ONLY|SWT.SINGLE|SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		m_text[0].setLayoutData(gd);
		label = new Label(m_details,16576);
		label.setText("Number");
		m_text[1] = new Text(m_details,SWT.READ_ONLY|SWT.SINGLE|SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		m_text[1].setLayoutData(gd);
		label = new Label(m_details,16576);
		label.setText("Amount");
		m_text[2] = new Text(m_details,SWT.READ_ONLY|SWT.SINGLE|SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		m_text[2].setLayoutData(gd);
		
		m_updateUIJob = new UpdateUIJob();
		m_updateDeltaJob = new UpdateDeltaJob();
		m_updateJob = new UpdateJob();
	}

	public void dispose()
	{
		// Stops a running model build before the view parts go away.
		m_updateJob.cancel();
		super.dispose();
	}

	private void createActions(Composite parent)
	{
		m_aOpen = new Action("Open Document",Action.AS_PUSH_BUTTON)
		{
			public void run()
			{
				selectDocument(true);
			}
		};
		
		m_aOpen.setToolTipText("Open Document");
		m_aOpen.setImageDescriptor(m_imageRegistry.getDescriptor("Open.Document"));
		
		m_aSort = new Action("Sort",Action.AS_CHECK_BOX)
		{
			public void run()
			{
				// Reorders the period children in the model first, then lets the UI job redraw the
				// tree.
				m_contentProvider.sort(isChecked());
				m_updateUIJob.schedule();
			}
		};
		m_aSort.setToolTipText("Sort");
		m_aSort.setImageDescriptor(m_imageRegistry.getDescriptor("AZSort"));
		
		m_aExpand = new Action("Expand",Action.AS_PUSH_BUTTON)
		{
			public void run()
			{
				ISelection selection = m_treeViewer.getSelection();
				if(selection.isEmpty()) return;
				
				if(selection instanceof IStructuredSelection)
				{
				    // -1 is the viewer's value for all levels, so everything below the first
				    // selected element opens; Collapse below works the same way in reverse.
				    m_treeViewer.expandToLevel(((IStructuredSelection)selection).getFirstElement(),-1);
				}
			}
		};
		m_aExpand.setToolTipText("Expand all children under current node");
		m_aExpand.setImageDescriptor(m_imageRegistry.getDescriptor("H.Expand"));
		
		m_aCollapse = new Action("Collapse",Action.AS_PUSH_BUTTON)
		{
			public void run()
			{
				ISelection selection = m_treeViewer.getSelection();
				if(selection.isEmpty()) return;
				
				if(selection instanceof IStructuredSelection)
				{
					m_treeViewer.collapseToLevel(((IStructuredSelection)selection).getFirstElement(),-1);
				}
			}
		};
		m_aCollapse.setToolTipText("Collapse all children under current node");
		m_aCollapse.setImageDescriptor(m_imageRegistry.getDescriptor("H.Collapse"));
		
		m_aShowOperation = new Action("Show Operations",Action.AS_CHECK_BOX)
		{
			public void run()
			{
				// Show Operations and Show Details only change how ContentFilter and
				// ContentProvider read the existing tree, so a UI refresh is enough.
				m_updateUIJob.schedule();
			}
		};
		
		m_aShowOperation.setToolTipText("Show Operations");
		m_aShowOperation.setImageDescriptor(m_imageRegistry.getDescriptor("Operation"));
		
		m_aShowDetails = new Action("Show Details",Action.AS_CHECK_BOX)
		{
			public void run()
			{
				m_updateUIJob.schedule();
			}
		};
		
		m_aShowDetails.setToolTipText("Show Details");
		m_aShowDetails.setImageDescriptor(m_imageRegistry.getDescriptor("Information"));
		m_aShowDetails.setChecked(true);
		
		m_aShowChangesOnly = new Action("Show Changes Only",Action.AS_CHECK_BOX)
		{
			public void run()
			{
				// Schedules the delta job rather than a UI refresh, because the change marks this
				// filter tests are computed there. Periods that already have marks are skipped, so
				// toggling again costs little.
				m_updateDeltaJob.schedule();
			}
		};
		
		m_aShowChangesOnly.setToolTipText("Show Changes Only");
		
		m_aShowChangesOnly.setImageDescriptor(m_imageRegistry.getDescriptor("Change"));
		
		m_aSearch = new Action("Search...")
		{
			private void doSearch(FilterParameters params)
			{
				SearchJob job = new SearchJob("Filtering...", params);
				job.schedule();
			}
			
			public void run()
			{
				// The dialog opens preloaded with the parameters of the previous accepted search.
				FilterDialog dlg = new FilterDialog(m_treeViewer.getControl().getShell(), "Search", 
						currentSearchParams);
				int ret = dlg.open();
				
				// Only this result applies the dialog; any other result leaves the filter state
				// and stored parameters unchanged.
				if (ret == 1025) {
					FilterParameters params = dlg.getSearchParameters();
					
					// Turning the filter on starts a background search. Turning it off only
					// refreshes, since refresh copies false into ContentFilter.m_bFilter and the
					// old marks are then ignored.
					boolean oldFilterSet = m_isFilterSet;
					m_isFilterSet = dlg.isFilterSet();
					// Dropping the old message removes the previous search summary from the name
					// label; SearchJob sets a new one when it finishes.
					m_FilterMsg = null;
					if (m_isFilterSet) {
						doSearch(params);
					} else {
						if(oldFilterSet && !m_isFilterSet) {
							m_contentProvider.refresh();
						}
					}
					currentSearchParams = params;
				}
			}
		};
		m_aSearch.setToolTipText("Search...");
		m_aSearch.setImageDescriptor(m_imageRegistry.getDescriptor("Search"));
	}
	
	private void createActionBars(Composite parent)
	{
		IActionBars actionBars = getViewSite().getActionBars();
		IToolBarManager manager = actionBars.getToolBarManager();
		manager.add(m_aOpen);
		manager.add(new Separator());
		manager.add(m_aSort);
		manager.add(m_aExpand);
		manager.add(m_aCollapse);
		manager.add(new Separator());
		manager.add(m_aShowOperation);
		manager.add(m_aShowDetails);
		manager.add(m_aShowChangesOnly);
		manager.add(new Separator());
		manager.add(m_aSearch);
	}
	
	public void setFocus()
	{
		m_treeViewer.getTree().setFocus();
	}
	
	public void selectionChanged(SelectionChangedEvent event)
	{
		// An empty selection leaves the details as they are.
		if(event.getSelection().isEmpty()) return;
		
		if(event.getSelection() instanceof IStructuredSelection)
		{
			try
			{
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				// Only wage type rows have details; any other selected element blanks the fields.
				if(selection.getFirstElement() instanceof WageType)
				{
					WageType wt = (WageType)selection.getFirstElement();
					setDetails(wt);
				}
				else
				{
					setDetails(null);
				}
			}
			catch(Exception e)
			{
				Logger.getDefault().error(null,e);
			}
		}
	}
	
	/**
	 * With null the group title falls back to "Details" and all three fields are emptied.
	 * Otherwise the title names the row's id and its table's type and name.
	 */
	protected void setDetails(WageType wt)
	{
		m_details.setText("Details" + (wt == null? "" : " for " + wt.m_id + " in " + wt.m_table.getType() + " " + wt.m_table.getName()));
		m_text[0].setText(wt == null? "" : wt.m_rate + " " + wt.m_rate_currency);
		m_text[1].setText(wt == null? "" : wt.m_number);
		m_text[2].setText(wt == null? "" : wt.m_amount + " " + wt.m_amount_currency);
	}
	
	/**
	 * Toggles the first selected item by one level only, unlike the Expand and Collapse actions,
	 * which act on all levels. The cast to HItem relies on every tree element being an HItem.
	 */
	public void doubleClick(DoubleClickEvent event)
	{
		if(event.getSelection().isEmpty()) return;
		
		if(event.getSelection() instanceof IStructuredSelection)
		{
			try
			{
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				HItem item = (HItem)selection.getFirstElement();
				boolean bExpanded = m_treeViewer.getExpandedState(item);
				if(bExpanded)
				{
					m_treeViewer.collapseToLevel(item,1);
				}
				else
				{
					m_treeViewer.expandToLevel(item,1);
				}
			}
			catch(Exception e)
			{
				Logger.getDefault().error(null,e);
			}
		}
	}

	public void selectDocument(boolean update)
	{
		FileDialog dialog = new FileDialog(getViewSite().getShell(),SWT.OPEN);
		dialog.setText("Select Payroll Log File");
		dialog.setFilterExtensions(new String[] {"*.plz;*.log","*.*"});
		// Prefills the dialog with the last opened name; the file is loaded only when the user did
		// not cancel.
		dialog.setFileName(m_name);
		String fname = dialog.open();
		if(fname != null) setDocument(fname,update);
	}
	
	/**
	 * Loads the log from the path and lets the user pick a period. It returns without change when
	 * the period dialog returns nonzero, or when the chosen period is null or has no root node.
	 * Errors from setPeriod are logged rather than raised.
	 */
	public void setDocument(String path, boolean update)
	{
		LogData data = new LogData(path);
		
		SelectPeriodUI dialog = new SelectPeriodUI();
		if(dialog.open(data) != 0) return;
		
		LogData.Period period = dialog.getResult();
		if(period == null || period.getRoot() == null) return;
		
		try
		{
			setPeriod(period,path,update);
		}
		catch(Exception e)
		{
			Logger.getDefault().error(null,e);
		}
	}
	
	public void setPeriod(LogData.Period period, String name, boolean update)
	{
		// Selecting the same period object again is a no-op.
		if(m_period == period) return;
		
		m_name = name;
		m_period = period;
		
		// All three jobs are cancelled before UpdateJob is scheduled, so a stale delta pass or
		// refresh cannot run against the model being rebuilt; UpdateJob schedules whatever
		// follows.
		m_updateJob.cancel();
		m_updateDeltaJob.cancel();
		m_updateUIJob.cancel();
		
		 m_updateJob.schedule();
	}

	TableDifferencer m_differencer = new TableDifferencer();

	/**
	 * Shared OK status returned by the jobs on success.
	 */
	IStatus m_status_ok = new Status(IStatus.OK, "com.sap.rnz.payroll.debugger", 0, "", null);
    
	/**
	 * Compares each table with the previous table of the same name seen by this instance, so the
	 * order of calls decides what "previous" means. UpdateDeltaJob keeps one instance for
	 * function-level and one for operation-level comparison.
	 */
	public class TablesDifferencer
    {
		public DiffNode findDifferences(LogTable current_table)
		{
			LogTable previous_table = (LogTable)m_previous_tables.get(current_table.getName());
			// With no earlier table of that name, the comparison is against a LogTable built from
			// the current one.
			if(previous_table == null) previous_table = new LogTable(current_table);
			
			m_difference = m_tableDifferencer.findDifferences(current_table,previous_table);
			// The row lookup cache belongs to the old result, so it is emptied. The current table
			// is then remembered as the previous one for the next call.
			m_diffNodesByRow.clear();
			
			m_previous_tables.put(current_table.getName(),current_table);
			return m_difference;
		}
		
		/**
		 * Builds the row-to-node map lazily on the first lookup after a comparison. Each child
		 * node is keyed by its right-hand row, or by its left-hand row when there is no right
		 * side. Returns null before any comparison and for a row with no node.
		 */
		public DiffNode find(LogTable.Row row)
		{
			if(m_difference == null) return null;
			
			if(m_diffNodesByRow.isEmpty())
			{
				Object nodes[] = m_difference.getChildren();
				for(int i=0; i<nodes.length; i++)
				{
					DiffNode node = (DiffNode)nodes[i];
					LogTable.Row key = null;
					if(node.getRight() != null)
					{
						key = ((TableDifferencer.TableNode.RowNode)node.getRight()).getRow();
					}
					else if(node.getLeft() != null)
					{
						key = ((TableDifferencer.TableNode.RowNode)node.getLeft()).getRow();
					}

					if(key != null)
					{
						m_diffNodesByRow.put(key,node);
					}
				}
			}
			return (DiffNode)m_diffNodesByRow.get(row);
		}

		public DiffNode getDiffirence()
		{
			return m_difference;
		}
		
		/**
		 * Forgets the last result and every remembered table, so the next call for any name starts
		 * fresh.
		 */
		public void reset()
		{
			m_difference = null;
			m_previous_tables.clear();
			m_diffNodesByRow.clear();
		}

		TableDifferencer m_tableDifferencer = new TableDifferencer();
		DiffNode m_difference;
		Map m_diffNodesByRow = new HashMap();
		Map m_previous_tables = new HashMap();
    }

    static class XmlHelper
    {
        /**
         * Period elements give "id: description". Function and Operation elements give the name of
         * the nearest enclosing Schema or Rule, a dot, their own name, and any non-empty param1 to
         * param4 attributes. For example, name "F" under a rule named "R", with param1 "a" and
         * param3 "c", becomes "R.F(a,c)". Schema, Rule and WageType give their name; any other tag
         * gives the tag and then the name.
         */
        public static String getNodeName(Element element)
        {
            String tag = element.getTagName();

            StringBuffer buffer = new StringBuffer();
            
            if(tag.equals("Period"))
            {
                buffer.append(element.getAttribute("id"));
                buffer.append(": ");
                buffer.append(element.getAttribute("description"));
            }
            else if(tag.equals("Function") || tag.equals("Operation"))
            {
                String parentName = getParentNodeName(element);
                if(parentName != null)
                {
                    buffer.append(parentName);
                    buffer.append(".");
                }
                
                buffer.append(element.getAttribute("name"));
                
                boolean bParam = false;
                for(int i=0; i<4; i++)
                {
                    String text = element.getAttribute("param" + (i+1));
                    if(text == null || text.length() == 0) continue;

                    if(!bParam) buffer.append("(");
                    if(bParam) buffer.append(",");
                    buffer.append(text);
                    bParam = true;
                }
                
                if(bParam) buffer.append(")");
                
            }
            else if(tag.equals("Schema") || tag.equals("Rule") || tag.equals("Operation") || tag.equals("WageType"))
            {
                buffer.append(element.getAttribute("name"));
            }
            else
            {
                buffer.append(tag + " " + element.getAttribute("name"));
            }
            return buffer.toString();
        }
        
        /**
         * Walks up the parents, skipping nodes that are not elements, until it reaches a Schema or
         * Rule element, and returns that element's display name. It returns null when it passes
         * the document root without finding one.
         */
        public static String getParentNodeName(Node node)
        {
            while(node != null)
            {
                node = node.getParentNode();
                
                if(!(node instanceof Element)) continue;
                
                String tag = ((Element)node).getTagName();
                
                if(tag.equals("Schema") || tag.equals("Rule")) break;
            }
            return node == null? null : getNodeName((Element)node);
        }
    }
    
	/**
	 * Tree node of this view. It adds an optional table list, read by the delta job, and a second
	 * set of state bits, so a node can carry marks at function level and at operation level side
	 * by side.
	 */
	static class HItem extends HierarchyItem
	{
		public interface SearchState
		{
			final public static int Filter = 0x0008;
			final public static int OpFilter = 0x0080;
		}
		
		/**
		 * Tables parsed for the function or operation this node stands for; copies made by the
		 * constructor below share the same list.
		 */
		List m_tables;
		
		public HItem(HierarchyItem parent, String type, String name, String description)
		{
			super(parent,type,name,description);
		}
	
		/**
		 * Copies the type, name, description and table list, but not the parent or children. The
		 * build pass uses this to make per-wage-type copies, which it then fills separately.
		 */
		public HItem(HItem item)
		{
			super(null,item.m_type,item.m_name,item.m_description);
			m_tables = item.m_tables;
		}
		
		public interface OpState
		{
			public final static int Created = 0x10;
			public final static int Modified = 0x20;
			public final static int Deleted = 0x40;
		}
		
		/**
		 * These overloads translate the state first, so callers pass the basic bits 1, 2, 4 or
		 * Filter and choose the level with bOperation.
		 */
		public void setStateUp(int state, boolean bOperation)
		{
			setStateUp(translateToHierarchyItemState(state,bOperation));
		}
		
		public void setStateDown(int state, boolean bOperation)
		{
			setStateDown(translateToHierarchyItemState(state,bOperation));
		}
		
		public boolean isState(int state, boolean bOperation)
		{
			return isState(translateToHierarchyItemState(state,bOperation));
		}
		
		public void clearState(int state, boolean bOperation)
		{
			clearState(translateToHierarchyItemState(state,bOperation));
		}

		// maps created (1), modified (2), deleted (4) and filter (8) to the operation-level bits
		protected int translateToHierarchyItemState(int state, boolean bOperation)
		{
			// For example, with bOperation set, state 1 becomes 0x10, state 7 (created, modified
			// and deleted) becomes 0x70, and Filter 0x08 becomes 0x80. Without it the value passes
			// through unchanged, so marks at the two levels never share a bit.
			int hiState = state;
			if(bOperation)
			{
				hiState = 0;
				hiState |= Utilities.isBitSet(state,1)?OpState.Created:0;
				hiState |= Utilities.isBitSet(state,2)?OpState.Modified:0;
				hiState |= Utilities.isBitSet(state,4)?OpState.Deleted:0;
				hiState |= Utilities.isBitSet(state,SearchState.Filter)?SearchState.OpFilter:0;
			}
			return hiState;
		}

		public List geTables()
		{
			return m_tables;
		}
	}

	/**
	 * Operation node; its name comes from XmlHelper.getNodeName and its children are wage type
	 * rows.
	 */
	public static class Operation extends HItem
	{
		public Operation(String name, String description)
		{
			super(null,"Operation",name,description);
		}
		
		public Operation(Operation operation)
		{
			super(operation);
		}

	}
	
	/**
	 * Function node; its children are wage type rows from its own tables plus Operation nodes, in
	 * parse order.
	 */
	public static class Function extends HItem
	{
		public Function(String name, String description)
		{
			super(null,"Function",name,description);
		}
		
		public Function(Function function)
		{
			super(function);
		}
	}
	
	/**
	 * Per-period index of wage-type roots by id, kept in insertion order, plus the descriptions
	 * read from WageType elements. m_bDelta records whether the delta job has already marked this
	 * model.
	 */
	static class WageTypeModel
	{
		public void add(WageTypeRoot root)
		{
			m_data.put(root.getName(),root);
		}
		
		public WageTypeRoot get(String name, boolean create)
		{
			// A root is created and registered on a miss only when create is true. Its description
			// comes from the descriptions map, so descriptions must be collected before rows are
			// parsed.
			WageTypeRoot item = (WageTypeRoot)m_data.get(name);
			if(item == null && create)
			{
				item = new WageTypeRoot(name,getDescription(name));
				add(item);
			}
			return item;
		}
		
		public Collection values()
		{
			return m_data.values();
		}
		
		public void clear()
		{
			// Resets the delta flag together with the roots, but keeps the collected descriptions.
			m_bDelta = false;
			m_data.clear();
		}

		public void addDescription(String name, String description)
		{
			// A later description for the same name replaces the earlier one; a differing value
			// only prints a warning.
			Object o = m_descriptionsByName.put(name,description);
			if(o != null && !o.equals(description))
			{
				System.out.println("Warning! WageTypeModel.addDescription(): description is not unique for name=" + name);
			}
		}
         
		public String getDescription(String name)
		{
			return (String)m_descriptionsByName.get(name);
		}
		
		protected Map m_data = new LinkedHashMap(); 
		
		protected Map m_descriptionsByName = new HashMap();
		
		boolean m_bDelta;
	}
	
	/**
	 * Root node for one wage type id; its name is that id.
	 */
	static class WageTypeRoot extends HItem
	{
		public static final String Type ="WageType.root";
		
		public WageTypeRoot(String id, String description)
		{
			super(null,Type,id,description);
		}
		
		public WageTypeRoot(WageTypeRoot wageTypeRoot)
        {
            super(wageTypeRoot);
        }

        public void add(HItem item)
        {
            // Skips an item already among the children by equals, so a function with many rows for
            // one id is linked only once.
            if(m_children != null && m_children.contains(item)) return;
            
            super.add(item);
        }
        
        /**
         * Orders roots by their id string; the Sort action uses it.
         */
        static public Comparator comparatorId = new ComparatorId();
		static public class ComparatorId implements Comparator
		{
			public int compare(Object o1, Object o2)
			{
				return ((WageTypeRoot)o1).m_name.compareTo(((WageTypeRoot)o2).m_name);
			}
		}
	}
	
	/**
	 * Period node; its model indexes the wage-type roots parsed for it, and its children are the
	 * roots shown in the tree.
	 */
	static class Period extends HItem
	{
		public Period(String name, String description)
		{
			super(null,"Period",name,description);
		}

		WageTypeModel m_model = new WageTypeModel();
	}

	/**
	 * One row of a payroll table. It keeps the table and row it came from, so the delta job can
	 * find the node again by row.
	 */
	public static class WageType extends HItem
	{
		/**
		 * Column names looked up in each table to read the row fields.
		 */
		static interface Column
		{
			final static String Id = "LGART";
			final static String Rate = "BETPE";
			final static String Number = "ANZHL";
			final static String Amount = "BETRG";
			final static String RateCurrency = "RTE_CURR";
			final static String AmountCurrency = "AMT_CURR";
		}
		
		LogTable m_table;
		LogTable.Row m_row;
		
		public String m_id;
		public String m_rate;
		public String m_number;
		public String m_amount;
		public String m_rate_currency;
		public String m_amount_currency; 
		
		/**
		 * Caches the column indexes from the first table seen and uses them for every later getId
		 * call; the constructor below looks the indexes up per table instead.
		 */
		protected static void initialize(LogTable table)
		{
			if(iId == -1)
			{
				iId = table.getColumnIndex(Column.Id);
				iRate = table.getColumnIndex(Column.Rate);
				iNumber = table.getColumnIndex(Column.Number);
				iAmount = table.getColumnIndex(Column.Amount);
			}
		}

		public static String getId(LogTable table, LogTable.Row row)
		{
			initialize(table);
			return (String)row.get(iId);
		}
		
		public WageType(LogTable table, LogTable.Row row)
		{
			// The row's text becomes the description; the name is built below once the fields are
			// read.
			super(null,"WageType",null,row.toString());
			
			m_table = table;
			m_row = row;
		
			// Reads id, rate, number, amount and both currencies by column name from this row's
			// own table.
			m_id = (String)m_row.get(table.getColumnIndex(Column.Id));
			m_rate = (String)m_row.get(table.getColumnIndex(Column.Rate));
			m_number = (String)m_row.get(table.getColumnIndex(Column.Number));
			m_amount = (String)m_row.get(table.getColumnIndex(Column.Amount));
			
			m_rate_currency = (String)m_row.get(table.getColumnIndex(Column.RateCurrency));
			m_amount_currency = (String)m_row.get(table.getColumnIndex(Column.AmountCurrency));
			
			// The display name combines the table type and name with the values, for example
			// "input IT: id=…,rate=… …,number=…,amount=… …".
			m_name = m_table.getType() + " " + m_table.getName() + ": id=" + m_id + ",rate=" + m_rate + " " + m_rate_currency + ",number=" + m_number + ",amount=" + m_amount + " " + m_amount_currency;
		}

		/**
		 * Copies every field, including the row reference, so the delta job's row lookup finds
		 * this copy, which is the one shown in the tree.
		 */
		public WageType(WageType wageType)
		{
			super(wageType);
			m_object = wageType.m_object;
			m_table = wageType.m_table;
			m_row = wageType.m_row;

			m_id = wageType.m_id;
			m_rate = wageType.m_rate;
			m_number = wageType.m_number;
			m_amount = wageType.m_amount;
			
			m_amount_currency = wageType.m_amount_currency;
			m_rate_currency = wageType.m_rate_currency;
		}
		
		/**
		 * Two rows are equal when id, rate, number and amount match, whatever their tables or
		 * currencies; collection lookups such as contains use this rule.
		 */
		public boolean equals(Object obj)
		{
			if(obj == null) return false;
			
			if(this == obj) return true;
			
			if(!(obj instanceof WageType)) return false;
			
			WageType value = (WageType)obj;
			
			if(	m_id.equals(value.m_id) &&
				m_rate.equals(value.m_rate) &&
				m_number.equals(value.m_number) &&
				m_amount.equals(value.m_amount))
			{
				return true;
			}
			
			return false;
		}
		
		/**
		 * Column indexes cached by initialize; -1 means not yet set.
		 */
		static int iId = -1;		
		static int iRate;
		static int iNumber;
		static int iAmount;
	}
	
	class ContentSorter extends ViewerSorter
	{
		public int category(Object element)
		{
			// Elements are grouped by a category taken from the hash code of their type string.
			if(element instanceof HItem) return ((HItem)element).getType().hashCode();
			
			return 0;
		}

		public int compare(Viewer viewer, Object e1, Object e2)
		{
			int cat1 = category(e1);
			int cat2 = category(e2);

			if (cat1 != cat2)
			{
				return cat1 - cat2;
			}
			else
            return -1;
		}
	}
	
	/**
	 * Supplies children, labels, icons and colours for the tree from m_root, whose children are
	 * the Period nodes. Each refresh also copies the toolbar state into ContentFilter.
	 */
	class ContentProvider extends LabelProvider
		implements IStructuredContentProvider,ITreeContentProvider,IColorProvider
	{
	    protected LogData.Period m_currentPeriod;
		protected HItem m_root = new HItem(null,null,null,"root");
				
		public ContentProvider()
		{
			// Defers initialize to the display thread instead of running it inside the
			// constructor.
			getViewSite().getShell().getDisplay().asyncExec(new InitializeRunnable());
		}
		
		class InitializeRunnable implements Runnable
		{
			public void run()
			{
				initialize();
			}
		}
		
		protected void initialize()
		{
			getSite().getPage().getSelection("org.eclipse.debug.ui.DebugView");
		}
		
		public void dispose()
		{
			super.dispose();
		}
		
		public void inputChanged(Viewer v, Object oldInput, Object newInput)
		{
			;
		}
		
		public HItem getRoot()
		{
			return m_root;
		}
		
		public Object[] getElements(Object object) {
			return getChildren(object);
		}
		
		public Object getParent(Object object) {
			// In this and the next methods, the view site input stands for the root item.
			if (object.equals(getViewSite()))
				object = m_root;

			return ((HItem) object).getParent();
		}
		
		public Object[] getChildren(Object object) {
			if (object.equals(getViewSite()))
				object = m_root;

			return ((HItem) object).getChildren().toArray();
		}
 
		public boolean hasChildren(Object object) {
			if (object.equals(getViewSite()))
				object = m_root;

			return ((HItem) object).hasChildren();
		}
		
		/**
		 * Builds the registry key from the change marks in the order "+", "-", "~", followed by
		 * the item type. A row that is both created and modified gives "+~WageType"; an unmarked
		 * item uses the plain type key. The marks are read at the level chosen by Show Operations,
		 * so the same row can show different icons in the two modes.
		 */
		public Image getImage(Object object) {
			if (object.equals(getViewSite()))
				object = m_root;

			HItem item = (HItem) object;
			
			StringBuffer buffer = new StringBuffer();
			
			// created, deleted, modified
			if(item.isState(1,m_contentFilter.m_bShowOperation)) buffer.append("+");
			if(item.isState(4,m_contentFilter.m_bShowOperation)) buffer.append("-");
			if(item.isState(2,m_contentFilter.m_bShowOperation)) buffer.append("~");
				
			buffer.append(item.getType());

			return m_imageRegistry.get(buffer.toString());
		}
		
		
		public void clear()
		{
			m_root.clear();
		}
		
		public void sort(boolean activate)
		{
			// Activating sorts each period's children by id. Deactivating rebuilds them from the
			// model's values in insertion order, which is parse order.
			Iterator p_it = m_root.getChildren().iterator();
			while(p_it.hasNext())
			{
				Period period = (Period)p_it.next();
				WageTypeModel model = period.m_model;
				
				if(activate)
				{
					period.sort(WageTypeRoot.comparatorId);
				}
				else
				{
					period.clear();
					period.add(model.values().toArray());
				}
			}
		}
		
		public String getText(Object element)
		{
			HItem item = (HItem)element;

			StringBuffer buffer = new StringBuffer(item.getName());
			
			// The description follows after two spaces, only when Show Details is on and the
			// description is non-empty.
			if(m_contentFilter.m_bShowDetails && item.getDescription() != null && item.getDescription().length() != 0)
			{
				buffer.append("  ");
				buffer.append(item.getDescription());
			}

			return buffer.toString();
		}

		
		/**
		 * Foreground colours for created, modified and deleted rows, taken from the plugin colour
		 * manager.
		 */
		protected Color m_createdFgColor = DebuggerPlugin.getColorManager().getColor(new RGB(0,0,255));
		protected Color m_modifiedFgColor = DebuggerPlugin.getColorManager().getColor(new RGB(255,0,0));
		
		protected Color m_deletedFgColor = DebuggerPlugin.getColorManager().getColor(new RGB(128,128,128));
		
		public Color getBackground(Object element)
		{
			return null;
		}

		/**
		 * Only wage type rows are coloured. When several marks are set, created wins over
		 * modified, and modified over deleted; other elements keep the default colour.
		 */
		public Color getForeground(Object element)
		{
			Color color = null;
			if(element instanceof WageType)
			{
				WageType wt = (WageType)element;
				if(wt.isState(1,m_contentFilter.m_bShowOperation))
				{
					color = m_createdFgColor;
				}
				else if(wt.isState(2,m_contentFilter.m_bShowOperation))
				{
					color = m_modifiedFgColor;
				}
				else if(wt.isState(4,m_contentFilter.m_bShowOperation))
				{
					color = m_deletedFgColor;
				}
			}
			
			return color;
		}

		/**
		 * Runs on the UI thread, from UpdateUIJob or from the search action, and returns quietly
		 * once the view's widgets are gone. The toolbar state is copied into the filter before the
		 * viewer refresh, so the refresh applies it.
		 */
		public void refresh()
		{
		    if(m_l_name.isDisposed()) return;

		    boolean bNewPeriod = m_currentPeriod != m_period ? true: false;
            if(bNewPeriod) m_currentPeriod = m_period;
	
			m_contentFilter.m_bShowChangesOnly = m_aShowChangesOnly.isChecked();
			m_contentFilter.m_bShowOperation = m_aShowOperation.isChecked();
			m_contentFilter.m_bShowDetails = m_aShowDetails.isChecked();
			m_contentFilter.m_bFilter = m_isFilterSet;

			String nameText = (m_name == null ? "" : m_name);
			m_l_name.setText(m_FilterMsg == null ? nameText : nameText + " " + m_FilterMsg);
			
			m_treeViewer.refresh();
			
			// Returns the drill-down to its top, then expands the first two levels so the periods
			// and their wage-type roots are visible.
			if(m_ddc.getAdapter().canGoHome()) m_ddc.getAdapter().goHome();
			
			m_treeViewer.expandToLevel(2);
		}
	}
	
	/**
	 * Decides visibility from the item's state bits and the flags copied in by refresh. A missing
	 * change or search mark hides the item before the type-specific rules below are checked.
	 */
	class ContentFilter extends ViewerFilter
	{
		boolean m_bShowChangesOnly;
		boolean m_bShowOperation;
		boolean m_bShowDetails;
		boolean m_bFilter;
		public boolean select(Viewer viewer, Object parentElement, Object element)
		{
			HItem item = (HItem)element;

			// created | modified | deleted
			if(m_bShowChangesOnly && !item.isState(7,m_bShowOperation))
			{
				return false;
			}
			
			if(m_bFilter)
			{
				if(item.getParent() != null && item.getParent().getName() != null && item.getParent().getName().indexOf("P0002") >= 0)
				{
					int x = 0;
					x++;
				}
				// An item passes the search when it carries the filter mark at either level.
				if(!item.isState(HItem.SearchState.Filter,false) && !item.isState(HItem.SearchState.Filter,true))
				{
					return false;
				}
			}

			// Roots built from rows with an empty id are hidden.
			if(item instanceof WageTypeRoot)
			{
				if(item.getName() == null || item.getName().length() == 0)
				{
						return false;
				}
			}
			
			// Without operations, a function stays visible only when it has at least one direct
			// child that is not an Operation, meaning rows from its own tables. Operations
			// themselves are hidden.
			if(!m_bShowOperation)
			{
				if(item instanceof Function)
				{
					boolean result = false;
					
					Iterator it = item.getChildren().iterator();
					while(it.hasNext())
					{
						HItem child = (HItem)it.next();
						if(!(child instanceof Operation))
						{
							result = true;
							break;
						}
					}

					return result;
				}
				else if(item instanceof Operation)
				{
					return false;
				}
			}

			return true;
		}
	}
	
	/**
	 * Redraws the tree from the current model on the UI thread; the build, delta and search jobs
	 * all end by scheduling it.
	 */
	class UpdateUIJob extends UIJob
	{
		public UpdateUIJob()
		{
			super("WageType Analysis UI Update");
			setPriority(Job.SHORT);
		}

		public IStatus runInUIThread(IProgressMonitor monitor)
		{
			IStatus status = m_status_ok;
			try
			{
				monitor.beginTask("WT.UI.Refresh",-1);
				m_contentProvider.refresh();
				monitor.done();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				status = errorStatus(ex);
			}
			return status;
		}
	}
	
	/**
	 * Rebuilds the whole model from the XML document of the selected period. It runs in the
	 * background and holds the root lock while the tree changes.
	 */
	class UpdateJob extends Job
	{
		public UpdateJob()
		{
			super("WageType Analysis");
			setPriority(Job.BUILD);
		}

		protected IStatus run(IProgressMonitor monitor)
		{
			IStatus status = m_status_ok;
			try
			{
				if(m_period != null)
				{
					String text = DebuggerPlugin.getDefault().getProperty(Property.WageTypeTables);
					String[] tableNames = Utilities.getSegments(text,",");
					// The configured table list replaces the default only when it yields at least
					// one name.
					if(tableNames.length != 0) m_tableNames = tableNames;
					
					synchronized(m_contentProvider.m_root)
					{
						m_contentProvider.clear();
						
						Document document = m_period.getRoot().getOwnerDocument();
						
						// Every Period element in the document of the selected period is
						// processed. Each becomes a Period node named from the selected period's
						// description and its parent's description.
						NodeList periods = document.getElementsByTagName("Period");
						
						monitor.beginTask("",periods.getLength());
						
						for(int pi=0; pi<periods.getLength(); pi++)
						{
							Period period = new Period(m_period.getDescription() + " for " + m_period.getParent().getDescription(),null);
							Element pnode = (Element)periods.item(pi);
							
							String ptag = "Period " + period.getName() + " - ";
							
							m_contentProvider.m_root.add(period);
							WageTypeModel model = period.m_model;
							
							// Descriptions are collected first, because model.get creates roots
							// from them while rows are parsed.
							NodeList nodes = pnode.getElementsByTagName("WageType");
							int size = nodes.getLength();
							monitor.subTask(ptag + ".");
							for(int i=0; i<size && !monitor.isCanceled(); i++)
							{
								Node node = nodes.item(i);
								if(node instanceof Element)
								{
									Element enode = (Element)node;
									model.addDescription(enode.getAttribute("name"),enode.getAttribute("description"));
								}
							}
							
							NodeList nodes1 = pnode.getElementsByTagName("Function");
							int size1 = nodes1.getLength();
							for(int i=0; i<size1 && !monitor.isCanceled(); i++)
							{
								Node node = nodes1.item(i);
								if(node instanceof Element)
								{
									NodeList internal_functions = ((Element)node).getElementsByTagName("Function");
									// getElementsByTagName also returns nested matches, so only
									// innermost Function elements are parsed; a function that
									// contains another Function element is skipped.
									if(internal_functions.getLength() == 0)
									{
										monitor.subTask(ptag + i + " of " + size1);
										
										parseFunction(model,nodes1.item(i));
									}
								}
							}
							
							monitor.subTask(ptag + "...");
							// Replaces each raw root with its filtered copy. model.add puts the
							// copy under the same id, which replaces a value in the LinkedHashMap
							// without a structural change, so this iteration is not disturbed.
							// Roots with no matching content are not added to the period.
							Iterator it_wtRoots1 = model.values().iterator();
							while(it_wtRoots1.hasNext() && !monitor.isCanceled())
							{
								WageTypeRoot wtRoot1 = (WageTypeRoot)it_wtRoots1.next();
								WageTypeRoot wtRoot = processWageTypeRoot(model,wtRoot1);
								if(wtRoot != null)
								{
									period.add(wtRoot);
								}
							}
							monitor.worked(1);
						}
						monitor.done();
					}
				}
				
				// The delta job runs only when changes-only is on, and it schedules the UI job
				// itself.
				if(m_aShowChangesOnly.isChecked())
				{
					m_updateDeltaJob.schedule();
				}
				else
				{
					m_updateUIJob.schedule();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				status = null;
			}

			return status;
		}
		
		/**
		 * Input table rows are added first, then the operations, then output rows, so a function's
		 * children follow the log's order. The function keeps its table list for the delta job.
		 */
		protected void parseFunction(WageTypeModel model, Node node)
		{
			Element enode = (Element)node;
			
			Function function = new Function(XmlHelper.getNodeName(enode),enode.getAttribute("description"));
			function.m_object = enode;
			function.m_tables = LogTable.getTablesFromNode(enode,m_tableTags,m_tableNames);
			
			parseTables(model,function,function,"input",function.m_tables);

			NodeList nodes = enode.getElementsByTagName("Operation");
			int size = nodes.getLength();
			for(int i=0; i<size; i++)
			{
				if(nodes.item(i) instanceof Element)
				{
					parseOperation(model,function,nodes.item(i));
				}
			}
			
			parseTables(model,function,function,"output",function.m_tables);
		}
		
		protected void parseOperation(WageTypeModel model, Function function, Node node)
		{
			Element enode = (Element)node;
			
			List tables = LogTable.getTablesFromNode(enode,m_tableTags,m_tableNames);
			// An operation without tables is skipped entirely; otherwise tables of every type are
			// parsed for it, because the tag passed below is null.
			if(tables == null) return;
			
			Operation operation = new Operation(XmlHelper.getNodeName(enode),enode.getAttribute("description"));
			operation.m_object = enode;
			operation.m_tables = tables;
			function.add(operation);
			
			parseTables(model,function,operation,null,tables);
		}
		
		/**
		 * A null tag accepts every table; otherwise only tables whose type equals the tag are
		 * parsed.
		 */
		protected void parseTables(WageTypeModel model, Function function, HItem item, String tag, List tables)
		{
			if(tables == null) return;
			
			Iterator it_tables = tables.iterator();
			while(it_tables.hasNext())
			{
				LogTable table = (LogTable)it_tables.next();
				if(tag != null && !tag.equals(table.getType())) continue;
				
				parseTable(model,function,item,table);
			}
		}
		
		protected void parseTable(WageTypeModel model, Function function, HItem item, LogTable table)
		{
			if(table == null) return;
			
			// For operations, the header line's data is appended as an extra row. It is recognised
			// below by identity of the data object and labelled in the description.
			if(item instanceof Operation && table.getHeaderLine() != null)
			{
				table.addRow(table.getHeaderLine().getData());
			}
			
			Iterator it_rows = table.getRows().iterator();
			while(it_rows.hasNext())
			{
				LogTable.Row row = (LogTable.Row)it_rows.next();
				
				WageType wageType = new WageType(table,row);
				
				if(table.getHeaderLine() != null && row.getData() == table.getHeaderLine().getData())
				{
					wageType.setDescription(wageType.getDescription() + " <HEADER LINE>");
				}

				// Each row becomes a WageType child of the item. The enclosing function is linked
				// under the root for the row's id, which is created if needed.
				item.add(wageType);
				WageTypeRoot wtRoot = model.get(wageType.m_id,true);
				wtRoot.add(function);
			}
		}
		
		/**
		 * Builds a copy of the raw root that holds only the functions with content for this id,
		 * creating the copy lazily on the first match. It returns null, and leaves the model
		 * unchanged, when no function matches. For example, a root for id A linked to two
		 * functions, of which only one has A rows, ends up with one function.
		 */
		protected WageTypeRoot processWageTypeRoot(WageTypeModel model, WageTypeRoot wtRoot1)
		{
			WageTypeRoot wtRoot = null;
			
			Iterator it_functions1 = wtRoot1.getChildren().iterator();
			while(it_functions1.hasNext())
			{
				Function function1 = (Function)it_functions1.next();
				Function function = processFunction(wtRoot1.getName(),function1);
				if(function != null)
				{
					if(wtRoot == null)
					{
						wtRoot = new WageTypeRoot(wtRoot1);
					}
					
					wtRoot.add(function);
				}
			}

			if(wtRoot != null) model.add(wtRoot);
			return wtRoot;
		}

		/**
		 * Copies the function with only its rows for this id and the operations that hold such
		 * rows. The copy is created on the first kept child, so a function with none yields null.
		 */
		protected Function processFunction(String wtId, Function function1)
		{
			Function function = null;
			
			Iterator it_items1 = function1.getChildren().iterator();
			while(it_items1.hasNext())
			{
				HItem item = null;
				
				HItem item1 = (HItem)it_items1.next();
				if(item1 instanceof Operation)
				{
					item = processOperation(wtId,(Operation)item1);
				}
				else if(item1 instanceof WageType)
				{
					WageType wageType1 = (WageType)item1;
					if(!wtId.equals(wageType1.m_id)) continue;
					item = new WageType(wageType1);
				}
				
				if(item != null)
				{
					if(function == null)
					{
						function = new Function(function1);
					}
					
					function.add(item);
				}
			}
			
			return function;
		}

		/**
		 * Same as processFunction one level down: keeps only rows whose id matches, and yields
		 * null when none do.
		 */
		protected Operation processOperation(String wtId, Operation operation1)
		{
			Operation operation = null;
			
			Iterator it_items1 = operation1.getChildren().iterator();
			while(it_items1.hasNext())
			{
				HItem item = null;
			
				HItem item1 = (HItem)it_items1.next();
				if(item1 instanceof WageType)
				{
					WageType wageType1 = (WageType)item1;
					if(!wtId.equals(wageType1.m_id)) continue;
					item = new WageType(wageType1);
				}
				
				if(item != null)
				{
					if(operation == null)
					{
						operation = new Operation(operation1);
					}
					
					operation.add(item);
				}
			}

			return operation;
		}

		String[] m_tableInTags = {"input"};
		String[] m_tableOutTags = {"output"};
		/**
		 * Tags and default table names passed to LogTable.getTablesFromNode when parsing functions
		 * and operations.
		 */
		String[] m_tableTags = {"input","output"};
		String[] m_tableNames = {"IT", "OT", "RT", "VAR", "CRT", "LRT", "ORT"};
	}

	/**
	 * Marks rows as created, modified or deleted by comparing each table with the previous
	 * same-named table met while walking one wage-type root's functions and operations. Each
	 * period is processed once; m_bDelta makes later runs skip it.
	 */
	class UpdateDeltaJob extends Job
	{
		/**
		 * Per-root walk state: one differencer for function tables, one for both function and
		 * operation tables, and the map from log row to the row node shown in the tree.
		 */
		class Context
		{
			public void reset()
			{
				fnDifferencer.reset();
				opDifferencer.reset();
				wageTypesByRow.clear();
				level = 0;
			}
			
			TablesDifferencer fnDifferencer = new TablesDifferencer();
			TablesDifferencer opDifferencer = new TablesDifferencer();
			Map wageTypesByRow = new HashMap();
			int level;
			WageTypeModel model;
		}
		
		public UpdateDeltaJob()
		{
			super("WageType Analysis Delta Processing");
			setPriority(Job.LONG);
		}

		public IStatus run(IProgressMonitor monitor)
		{
			IStatus status = m_status_ok;
			try
			{
				// With no periods yet, nothing is compared, but the UI job is still scheduled.
				if(m_contentProvider.m_root.hasChildren())
				{
					synchronized(m_contentProvider.m_root)
					{
						Object[] periods = m_contentProvider.m_root.getChildren().toArray();
						monitor.beginTask("",periods.length);
						for(int pi=0; pi<periods.length; pi++)
						{
							Period period = (Period)periods[pi];
							WageTypeModel model = period.m_model;
							String ptag = "Period " + period.getName() + " - ";

							if(model.m_bDelta)
							{
								monitor.worked(1);
								continue;
							}
							
							Context context = new Context();
							context.model = model;
							
							Iterator it_wtRoots = model.values().iterator();
							while(it_wtRoots.hasNext() && !monitor.isCanceled())
							{
								WageTypeRoot wtRoot = (WageTypeRoot)it_wtRoots.next();
								
								// Reset for every root, so comparisons never cross from one wage
								// type's functions to another's.
								context.reset();						
								monitor.subTask(ptag + wtRoot.getName());
								
								Iterator it_functions = wtRoot.getChildren().iterator();
								while(it_functions.hasNext())
								{
									Function function = (Function)it_functions.next();
									processItem(context,function);
								}
							}
							model.m_bDelta = true;
							monitor.worked(1);
						}
						monitor.done();
					}
				}
				
				m_updateUIJob.schedule();
			}
			catch(Exception e)
			{
				status = null;
			}
			
			return status;
		}
		
		/**
		 * Registers the item's own row nodes first, because processItemTable marks only rows
		 * already in the map. Then it diffs the input tables, recurses into operations, and diffs
		 * the output tables, following the log's order so each table is compared with the one seen
		 * just before under that name. Function tables go through both differencers; operation
		 * tables only through the operation one.
		 */
		protected void processItem(Context context, HItem item)
		{
			Iterator it_items = item.getChildren().iterator();
			while(it_items.hasNext())
			{
				HItem child = (HItem)it_items.next();
				
				if(!(child instanceof WageType)) continue;
				
				WageType wageType = (WageType)child;
				Object o = context.wageTypesByRow.put(wageType.m_row,wageType);
				// A row met under two different nodes keeps the later node, and both are logged.
				if(o != null && o != wageType)
				{
					Logger.getDefault().warning("UpdateDeltaJob.processItem(): row->wt 1= " + o,null);
					Logger.getDefault().warning("UpdateDeltaJob.processItem(): row->wt 2= " + wageType,null);
				}
			}
			
			if(item.geTables() != null)
			{
				Iterator it_tables = item.geTables().iterator();
				while(it_tables.hasNext())
				{
					LogTable table = (LogTable)it_tables.next();
					if(!table.getType().equals("input")) continue;
					
					if(item instanceof Function)
					{
						processItemTable(context,item,table,context.fnDifferencer,false);
					}
					
					processItemTable(context,item,table,context.opDifferencer,true);
				}
			}

			Iterator it_children = item.getChildren().iterator();
			while(it_children.hasNext())
			{
				HItem child = (HItem)it_children.next();

				if(!(child instanceof Operation)) continue;
				
				processItem(context,child);
			}

			if(item.geTables() != null)
			{
				Iterator it_tables = item.geTables().iterator();
				while(it_tables.hasNext())
				{
					LogTable table = (LogTable)it_tables.next();
					if(!table.getType().equals("output")) continue;
					
					if(item instanceof Function)
					{
						processItemTable(context,item,table,context.fnDifferencer,false);
					}
					processItemTable(context,item,table,context.opDifferencer,true);
				}
			}
			
			context.level--;
		}
		
		/**
		 * Diffs the table, looks up the tree node of each changed row, and sets its mark upward at
		 * the requested level: an addition gives 1, a change 2 and a deletion 4. Rows that belong
		 * to other tables, or to other wage types, are not in the map and are skipped.
		 */
		protected void processItemTable(Context context, HItem item, LogTable table, TablesDifferencer differencer, boolean bOperation)
		{
			DiffNode difference = differencer.findDifferences(table);
			if(difference == null) return;

			Object nodes[] = differencer.getDiffirence().getChildren();
			for(int i=0; i<nodes.length; i++)
			{
				DiffNode node = (DiffNode)nodes[i];

				LogTable.Row row = null;
				if(node.getRight() != null)
				{
					row = ((TableDifferencer.TableNode.RowNode)node.getRight()).getRow();
				}
				else if(node.getLeft() != null)
				{
					row = ((TableDifferencer.TableNode.RowNode)node.getLeft()).getRow();
				}

				if(row == null) continue;
				
				WageType wageType = (WageType)context.wageTypesByRow.get(row);
				if(wageType == null) continue;
				
				// item states: 1 = created, 2 = modified, 4 = deleted
				int state = 0;
				if(node.getKind() == Differencer.ADDITION)
				{
					state = 1;
				}
				else if(node.getKind() == Differencer.CHANGE)
				{
					state = 2;
				}
				else if(node.getKind() == Differencer.DELETION)
				{
					state = 4;
				}
				
				wageType.setStateUp(state,bOperation);
			}
		}
	}
	
	/**
	 * Applies a FilterDialog query. It clears old search marks, sets the Filter mark on matching
	 * items, and stores the processor's message for the name label.
	 */
	class SearchJob extends Job
	{
		private FilterParameters params;
		private FilterProcessor filterProcessor;

		public SearchJob(String name, FilterParameters params)
		{
			super(name);
			this.params = params;
			filterProcessor = new FilterProcessor(params);
		}
		
		private boolean filterWageType(WageType item, FilterParameters.WageType wtparams)
		{
			return filterProcessor.filterWageType(item, wtparams);
		}
		
		private boolean filterFunction(Function item, FilterParameters.Function fuparams)
		{
			return filterProcessor.filterFunction(item, fuparams);
		}
		
		private boolean filterOperation(Operation item, FilterParameters.Operation opparams)
		{
			return filterProcessor.filterOperation(item, opparams);
		}
		
		private void clearFilterFlags(HItem item)
		{
			// Clears both the function-level and the operation-level search bits directly, without
			// translation.
			item.clearState((HItem.SearchState.Filter|HItem.SearchState.OpFilter));
		}
		
		/**
		 * For each period it clears the marks on the period and each root, then walks each root's
		 * functions.
		 */
		protected IStatus run(IProgressMonitor monitor)
		{
			IStatus status = m_status_ok;
			try
			{
				if(m_contentProvider.m_root.hasChildren())
				{
					synchronized(m_contentProvider.m_root)
					{
						Object[] periods = m_contentProvider.m_root.getChildren().toArray();
						monitor.beginTask("",periods.length);
						for(int pi=0; pi<periods.length; pi++)
						{
							Period period = (Period)periods[pi];
							clearFilterFlags(period);
							WageTypeModel model = period.m_model;
							String ptag = "Period " + period.getName() + " - ";

							Iterator it_wtRoots = model.values().iterator();
							while(it_wtRoots.hasNext() && !monitor.isCanceled())
							{
								WageTypeRoot wtRoot = (WageTypeRoot)it_wtRoots.next();
								clearFilterFlags(wtRoot);
								
								monitor.subTask(ptag + wtRoot.getName());
								
								Iterator it_functions = wtRoot.getChildren().iterator();
								while(it_functions.hasNext())
								{
									Function function = (Function)it_functions.next();
									processItem(function);
								}
							}
						}
						monitor.worked(1);
						monitor.done();
					}
				}
				
				m_FilterMsg = filterProcessor.getFilterMsg();
				
				m_updateUIJob.schedule();
			}
			catch(Exception e)
			{
				status = null;
			}
			
			return status;
		}
		
		/**
		 * Type 1 matches whole functions, marks them up and down at function level, and stops, so
		 * their operations are not visited separately. Type 2 matches operations at operation
		 * level. Type 0 marks each matching row at its parent's level, operation or function. In
		 * all other cases the walk goes on into operations and clears old marks on the way.
		 */
		protected void processItem(HItem item)
		{
			clearFilterFlags(item);
			
			if(params != null && params.getType() == 1 && item instanceof Function)
			{
				FilterParameters.Function fp = (FilterParameters.Function)params.getParameters();
				if(filterFunction((Function)item, fp))
				{
					item.setStateUp(HItem.SearchState.Filter,false);
					item.setStateDown(HItem.SearchState.Filter,false);
				}
				
				return;
			}
			else if(params != null && params.getType() == 2 && item instanceof Operation)
			{
				FilterParameters.Operation op = (FilterParameters.Operation)params.getParameters();
				if(filterOperation((Operation)item, op))
				{
					item.setStateUp(HItem.SearchState.Filter,true);
					item.setStateDown(HItem.SearchState.Filter,true);
				}
				
				return;
			}

			// WageType
			Iterator it_items = item.getChildren().iterator();
			boolean bOperation = (item instanceof Operation);
			while(it_items.hasNext())
			{
				HItem child = (HItem)it_items.next();
				clearFilterFlags(child);
				
				if(!(child instanceof WageType)) continue;
				
				WageType wageType = (WageType)child;

				if(params != null && params.getType() == 0)
				{
					FilterParameters.WageType wp = (FilterParameters.WageType)params.getParameters();
					if(filterWageType(wageType, wp))
					{
						int state = HItem.SearchState.Filter;
						wageType.setStateUp(state,bOperation);
					}
				}
			}

			// Operation
			Iterator it_children = item.getChildren().iterator();
			while(it_children.hasNext())
			{
				HItem child = (HItem)it_children.next();

				if(!(child instanceof Operation)) continue;
				
				processItem(child);
			}
		}
	}

		
	/**
	 * Name shown in the label and prefilled in the open dialog.
	 */
	String m_name;
	/**
	 * Period whose document UpdateJob loads; setPeriod compares against it by identity.
	 */
	LogData.Period m_period;

	Group m_details;
	Text[] m_text = new Text[3];
	Label m_l_name;
	DrillDownComposite2 m_ddc;
	TreeViewer m_treeViewer;
	Job m_updateJob;
	Job m_updateDeltaJob;
	Job m_updateUIJob;
	
	ContentProvider m_contentProvider;
	ContentFilter m_contentFilter;
	/**
	 * Whether a search filter is active; copied into ContentFilter on refresh.
	 */
	boolean m_isFilterSet;
	/**
	 * Summary of the last search, appended to the name label; null when there is none.
	 */
	String m_FilterMsg;

	/**
	 * Plugin-wide image registry shared by every instance of this view.
	 */
	ImageRegistry m_imageRegistry = DebuggerPlugin.getDefault().getImageRegistry();
	
	Action m_aOpen;
	Action m_aSort;
	Action m_aShowOperation;
	Action m_aShowChangesOnly;
	Action m_aShowDetails;
	Action m_aExpand;
	Action m_aCollapse;
	Action m_aSearch;
	
	/**
	 * Parameters of the last accepted search, used to prefill the dialog.
	 */
	FilterParameters currentSearchParams;
	
}
