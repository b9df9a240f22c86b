/*
 * Shows one named table's rows in a closable tab and serves as its viewer's content, label and
 * color provider. The owner calls setInput, then refresh or activate; refresh copies the requested
 * filter, context and header-line flag into the active input, resolves the name to a Variable and
 * schedules a UI job. The job builds columns, diffs the previous and current table values and adds
 * either all rows or only those whose diff kind matches the filter bits. A listener on the
 * variable keeps the diff baseline, and column order is stored per table in configuration
 * preferences.
 */
package com.sap.rnz.payroll.debugger.plugin.views;

import com.sap.rnz.payroll.debugger.core.RnzStackFrame;
import com.sap.rnz.payroll.debugger.core.SchemaLogDebugTarget;
import com.sap.rnz.payroll.debugger.core.variables.ListValue;
import com.sap.rnz.payroll.debugger.core.variables.TableValue;
import com.sap.rnz.payroll.debugger.core.variables.Variable;
import com.sap.rnz.payroll.debugger.core.variables.compare.ValueNode;
import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.payroll.debugger.ui.TableTooltipHelper;
import com.sap.rnz.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.progress.UIJob;
import org.osgi.service.prefs.Preferences;

/**
 * LDB table content viewer.
 * Is responsible for table row selection, filtering and coloring new/changed/deleted rows.
 * Aggregates view for single LDB table.
 */
public class TableView extends LabelProvider implements ITableLabelProvider, IStructuredContentProvider, IColorProvider {
	
	/**
	 * Preference keys under this table's own node.
	 */
	public interface Property {
		/**
		 * Columns order.
		 */
		public static final String Order = "order";
	}

	/**
	 * Values kept in Input.context; resolveNameToVariable treats Local as the stack frame and
	 * every other value, Initial included, as the debug target.
	 */
	public interface ContextType {
		/**
		 * Context from which LDB table is opened for the first time.
		 */
		public static final int Initial = 0;
		/**
		 * Local context. LDB table data structure is accessed from the current payroll log stack frame. 
		 */
		public static final int Local = 1;
		/**
		 * Global context. LDB table data structure is accessed from the payroll log debug target. 
		 */
		public static final int Global = 2;
	}

	/**
	 * Filter matches the row attribute, which is used to highlight table row in the table view. 
	 */
	public interface Filter {		
		/**
		 * Unfiltered, all rows are visible.
		 */
		public static final int Initial = 0;
		/**
		 * Filter matches row added at the current log position.
		 */
		public static final int Added = 0x0001;
		/**
		 * Filter matches row deleted at the current log position.
		 */
		public static final int Deleted = 0x0002;
		/**
		 * Filter matches row, which fields had changed from the previous log position
		 * to the current one.
		 */
		public static final int Changed = 0x0004;
		/**
		 * Filter matchs all rows added before the current log position.
		 * After filtering is applied, LDB table view shows 'table history'.
		 */
		public static final int History = 0x0010;
	}

	/**
	 * Used both for the owner's request (m_input) and for the settings the view last applied
	 * (m_input_active). filter is a bit set of Filter flags, where 0 shows every row; for example,
	 * filter 0x0005 holds Added and Changed.
	 */
	public static class Input {
		public int context;
		public int filter;
		public boolean bHeaderLine;
		public RnzStackFrame frame;
		
		public void setFilter(int value, boolean enable) {
			filter = Utilities.setBits(filter, value, enable);
		}
		public boolean isFilterSet(int value) {
			return Utilities.isBitSet(filter, value);
		}
	}

	//UI
	protected CTabItem m_tabItem;
	protected TableViewer m_tableViewer;
	protected Table m_table;
	protected String m_name;
	protected Variable m_variable;
	protected TableTooltipHelper tooltips;
	
	/**
	 * Supplied by the owner; must be set before refresh or resolveNameToVariable, which read it
	 * without a null check.
	 */
	protected Input m_input;
	/**
	 * Settings the job and listener compare against: refresh copies filter and header-line flag
	 * here, and setContext copies the context.
	 */
	protected Input m_input_active;
					
	//colors
	protected ImageRegistry m_imageRegistry;
	protected Color m_newFgColor;
	protected Color m_deletedFgColor;
	protected Color m_changedFgColor;
	protected Color m_headerLineBgColor;

	/**
	 * One job per table, rescheduled on each refresh.
	 */
	protected UpdateJob m_updateJob;
	/**
	 * Registered only on the current m_variable; setVariable moves it from the old variable to the
	 * new one.
	 */
	protected VariableListener m_contentListener;
	/**
	 * Holds the last computed diff, used both to pick filtered rows and to color rows in
	 * getForeground.
	 */
	protected VariableDifferencer m_variableDifferencer;
	protected Preferences m_preferences;
	/**
	 * Column order to persist; null means natural order and removes the stored key on close.
	 */
	protected int[] m_columnsOrder;

	/**
	 * @param name public name of LDB table -> IVariable#getName()
	 * @param tabFolder UI tab folder
	 */
	public TableView(String name, CTabFolder tabFolder)
	{
		// Both arguments are required; the name also keys the preference node and labels the tab
		// and job.
		if(name == null || tabFolder == null )
		{
			throw new IllegalArgumentException();
		}
		// Each table name gets its own configuration-scope node, so column order is remembered per
		// table.
		m_preferences = new ConfigurationScope().getNode("com.sap.rnz.payroll.debugger." + TableView.class.getName() + "." + name);
		m_input_active = new Input();		
		m_contentListener = new VariableListener();
		m_variableDifferencer = new VariableDifferencer();
		m_updateJob = new UpdateJob(name);				
		m_imageRegistry = DebuggerPlugin.getDefault().getImageRegistry();
		m_newFgColor = DebuggerPlugin.getColorManager().getColor(new RGB(0, 0, 0xFF));
		m_deletedFgColor = DebuggerPlugin.getColorManager().getColor(new RGB(128, 128, 128));
		m_changedFgColor = DebuggerPlugin.getColorManager().getColor(new RGB(0xFF, 0, 0));
		m_headerLineBgColor = DebuggerPlugin.getColorManager().getColor(new RGB(255, 255, 128));//not used while "Show header line" is off ...
				
		m_name = name;
		m_tabItem = new CTabItem(tabFolder, SWT.CLOSE);		
		m_tabItem.setText(m_name);
		m_tabItem.setImage(m_imageRegistry.get("Table"));		
		m_tableViewer = new TableViewer(tabFolder, 131840);
		// The view supplies its own text and colors; rows are added directly to the viewer by
		// UpdateJob.
		m_tableViewer.setContentProvider(this);
		m_tableViewer.setLabelProvider(this);
		m_tabItem.setControl(m_tableViewer.getControl());
		m_table = m_tableViewer.getTable();
		m_table.setHeaderVisible(true);
		m_table.setLinesVisible(true);
		tooltips = new TableTooltipHelper(m_table);
	}
	
	@Override
	public void dispose() 
	{
		// close saves preferences and detaches the listener before the label provider is disposed.
		close();
		super.dispose();
	}

	/**
	 * Selects this tab in its folder and applies the current input again.
	 */
	public void activate() {
		m_tabItem.getParent().setSelection(m_tabItem);
		refresh();
	}

	public void close()
	{
		// Makes close idempotent, so dispose after an explicit close does nothing more.
		if( m_tabItem.isDisposed() )
		{
			return;
		}
		try
		{
			// Serialized with Utilities.objectToBytes and read back in setupTable with
			// bytesToObject.
			if( m_columnsOrder != null )
			{
				m_preferences.putByteArray(Property.Order, Utilities.objectToBytes(m_columnsOrder));
			}
			else
			{
				m_preferences.remove(Property.Order);
			}
			// Writes the node to its backing store; any failure is only printed, and the tab is
			// still closed.
			m_preferences.flush();
		}
		catch(Exception e)
		{
			System.out.println(getClass() + ".close(): properties are not saved !. Reason =" + e.toString() );
		}
		// Clearing the variable unregisters the content listener.
		setVariable(null); //remove listeners ...
		m_tabItem.dispose();
	}
	
	public void setInput(Input input) {
		m_input = input;
	}
	
	/**
	 * setContext can re-enter refresh through setVariable when the resolved variable changes; the
	 * nested call resolves the same variable, so setVariable returns early and the recursion stops
	 * there.
	 */
	public void refresh() {
		setFilter(m_input.filter);
		setContext(m_input.context);//setVariable
		m_input_active.bHeaderLine = m_input.bHeaderLine;
		m_updateJob.schedule();
	}
	
	/**
	 * Enables or disables the table and switches the tab image accordingly.
	 * @param enable
	 */
	public void setEnabled(boolean enable)
	{
		// Returns early after disposal or when the state is unchanged, so the tab image is only
		// swapped on a real transition.
		if( m_table.isDisposed() )
		{
			return;
		}
		if( m_table.getEnabled() == enable )
		{
			return;
		}
		//sync image
		String imageId = enable ? "Table" : "Table.Disabled";
		m_tabItem.setImage(m_imageRegistry.get(imageId));
		m_table.setEnabled(enable);
	}
	
	public void setContext(int context) {
		// A null result, as when the input has no frame, leaves the table empty and disabled after
		// the next job run.
		setVariable(resolveNameToVariable(m_name, context));		
		m_input_active.context = context;
	}
	
	public void setFilter(int filter) {
		if( m_input_active.filter == filter 
			&& m_input_active.filter != Filter.Initial )
		{
			return;
		}
		m_input_active.filter = filter;
	}

	protected Variable resolveNameToVariable(String name, int context) 
	{
		// The frame comes from m_input, not from m_input_active.
		RnzStackFrame frame = m_input.frame;
		if( frame == null )
		{
			return null;
		}
		IVariable variable = null;
		if( context == ContextType.Local )
		{
			// Local context: the variable as seen in the current stack frame.
			variable = frame.getVariable(m_name);
		}
		else
		{
			// Any other context: the debug target's variable container; the cast requires the
			// frame's target to be a SchemaLogDebugTarget.
			variable = ((SchemaLogDebugTarget)frame.getDebugTarget()).getVariablesValue().getVariable(m_name);
		}
		return (Variable) variable;
	}

	public void setVariable(Variable variable) 
	{
		// The same instance means there is nothing to re-register or refresh; this check also ends
		// the refresh recursion.
		if(m_variable == variable)
		{
			return;
		}
		if(m_variable != null)
		{
			m_variable.removeListener(m_contentListener);
		}
		m_variable = variable;
		if(m_variable != null)
		{
			m_variable.addListener(m_contentListener);
		}
		// Refresh resolves the name again through the current context.
		refresh();
	}
	
	/**
	 * Shared between variable change callbacks and the UI job, so onChanged and reset are
	 * synchronized and the job reads m_previous under the same lock. m_filter and m_bHeaderLine
	 * record the settings the rows on screen were built with.
	 */
	class VariableListener implements Variable.Listener
	{
		Variable m_variable;
		IValue m_current;
		IValue m_previous;
		int m_filter;
		boolean m_bHeaderLine;
		boolean m_bVariableChanged;
		
		/**
		 * Keeps the first previous value since the last reset, so several changes between two job
		 * runs diff as one step. For example, A to B and then B to C before the job runs leaves
		 * previous A and current C.
		 */
		public synchronized void onChanged(Variable variable, IValue current, IValue previous) 
		{
			m_variable = variable;
			m_current = current;
			if(!m_bVariableChanged)
			{
				m_previous = previous;
			}
			m_bVariableChanged = true;
		}
		
		/**
		 * Makes the current value the baseline: previous equals current until the next onChanged.
		 */
		public synchronized void reset(Variable variable)
		{
			m_variable = variable;				
			m_current = (m_variable != null) ? m_variable.getValue() : null;
			m_previous = m_current;
			m_bVariableChanged = false;
		}
		
		/**
		 * Without a filter, returns the header line value (if requested and present) and then
		 * every row value in order. With a filter, returns one value for each diff child whose
		 * kind has its bit set; a null difference gives an empty array.
		 */
		public Object[] getRows(TableValue tableValue, DiffNode difference)
		{
			ArrayList elements = new ArrayList();
			if( m_filter == TableView.Filter.Initial )
			{
				IVariable[] entries = tableValue.getRowsValue().getVariables();
				if( m_bHeaderLine && tableValue.getHeaderLineValue() != null )
				{
					elements.add(tableValue.getHeaderLineValue());
				}
				for(int i = 0; i < entries.length; i++)
				{
					elements.add(((Variable)entries[i]).getValue());
				}
			}
			else if( difference != null )
			{
				Object[] nodes = difference.getChildren();
				for(int i = 0; i < nodes.length; i++)
				{
					DiffNode node = (DiffNode)nodes[i];
					// Additions need Added, deletions need Deleted, changes need Changed, and any
					// other kind always passes. For example, filter 0x0005 keeps added and changed
					// rows and drops deleted ones.
					if( (node.getKind() == Differencer.ADDITION) ? Utilities.isBitSet(m_filter, TableView.Filter.Added) :
						(node.getKind() == Differencer.DELETION) ? Utilities.isBitSet(m_filter, TableView.Filter.Deleted) :
						(node.getKind() != Differencer.CHANGE) || Utilities.isBitSet(m_filter, TableView.Filter.Changed) )
					{
						// Takes the right side when present, otherwise the left, so a node with
						// only one side still yields a row.
						ValueNode valueNode = (ValueNode)((node.getRight() != null) ? node.getRight() : node.getLeft());
						elements.add(valueNode.getValue());
					}
				}
			}
			return elements.toArray();
		}
	}
	
	/**
	 * Rebuilds the table on the UI thread. With no variable, the job clears everything; with a
	 * different variable than the listener last saw, it reloads all rows and resets the baseline.
	 * With the same variable, it diffs again when the suspend count moved and reloads the rows if
	 * anything relevant changed.
	 */
	class UpdateJob extends UIJob {
		
		public UpdateJob(String name)
		{
			super("Update of " + name + " table");
			setPriority(Job.SHORT);
		}
		
		public IStatus runInUIThread(IProgressMonitor monitor) 
		{
			// Returned as is when nothing fails.
			IStatus status = m_status_ok;
			if( m_tabItem.isDisposed() )
			{
				return status;
			}
			// Redraw is off while rows are removed and added again; it is turned back on after the
			// catch, so an exception does not leave the table frozen.
			m_table.setRedraw(false);
			try
			{
				// Columns are set up only when the variable instance differs from the one they
				// were built for; setupTable itself adds columns only to an empty table.
				if( m_currentVariable != m_variable )
				{
					setupTable(m_variable);
					m_currentVariable = m_variable;
				}
				if( m_variable == null )
				{
					m_table.removeAll();
					m_contentListener.reset(m_variable);
					m_variableDifferencer.reset();
				}
				else if( m_variable != m_contentListener.m_variable )
				{
					// An equal but different instance skips the reload and still becomes the new
					// baseline below.
					if( !m_variable.equals(m_contentListener.m_variable) )
					{
						m_table.removeAll();
						TableValue current = (TableValue)m_variable.getValue();
						// Diffs against no previous value, so the coloring diff starts from this
						// table.
						m_variableDifferencer.findDifferences(m_variable.getName(), null, current);
						m_contentListener.m_filter = m_input_active.filter;
                        m_contentListener.m_bHeaderLine = m_input_active.bHeaderLine;
						Object[] rows = m_contentListener.getRows(current, null);
						m_tableViewer.add(rows);
						
						m_tabItem.setToolTipText(current.getValueString());
						m_tabItem.setImage(m_imageRegistry.get("Table"));
					}
					m_contentListener.reset(m_variable);
				}
				else
				{
					// A suspend count different from the one last handled triggers a new diff.
					int currentUpdateIndex = m_variable.getSuspendCount();
					TableValue current, previous;
					// Reads both values under the listener's lock, so a concurrent onChanged
					// cannot pair values from different updates.
					synchronized(m_contentListener)
					{
						current = (TableValue)m_variable.getValue();
						previous = (TableValue)m_contentListener.m_previous;
					}
					boolean bRedraw = false;
					boolean bValueChanged = !current.equals(previous);
					boolean bFilterChanged = m_input_active.filter != m_contentListener.m_filter;
                    boolean bHeaderLineChanged = m_input_active.bHeaderLine != m_contentListener.m_bHeaderLine;
					//calc diff and update image
					if( m_lastUpdateIndex != currentUpdateIndex )
					{
                        if( bValueChanged )
                        {                            	
							m_variableDifferencer.findDifferences(m_variable.getName(), previous, current);							
                        }	
                        else
                        {
                        	// An unchanged value clears the diff, so no rows stay colored from an
                        	// older one.
                        	m_variableDifferencer.reset();
                        }
						m_tabItem.setToolTipText(current.getValueString());
						// The warning image marks a table whose value changed since the baseline.
						m_tabItem.setImage(m_imageRegistry.get(!bValueChanged ? "Table" : "Table.Warning"));
						// After diffing, the current value becomes the new baseline.
						m_contentListener.reset(m_variable);
						m_lastUpdateIndex = currentUpdateIndex;
						bRedraw = true;
					}
					// Rows are rebuilt when a diff was computed, the value differs from the
					// baseline, or the filter or header-line setting differs from what the rows
					// were built with.
					if( bRedraw || bValueChanged || bFilterChanged || bHeaderLineChanged )
					{
						m_table.removeAll();
						m_contentListener.m_filter = m_input_active.filter;
                        m_contentListener.m_bHeaderLine = m_input_active.bHeaderLine;
						Object[] rows = m_contentListener.getRows(current, m_variableDifferencer.getDiffirence());
						m_tableViewer.add(rows);
					}						
				}
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
				// The error is returned to the job framework as well as printed.
				status = new Status(IStatus.ERROR, "com.sap.rnz.payroll.debugger", IStatus.ERROR, "", ex);
			}
			m_table.setRedraw(true);
			return status;
		}
		
		IStatus m_status_ok = new Status(IStatus.OK, "com.sap.rnz.payroll.debugger", IStatus.OK, "", null);
		/**
		 * -1 means no suspend count has been handled yet.
		 */
		int m_lastUpdateIndex = -1;
		/**
		 * The variable the columns were last set up for.
		 */
		protected Variable m_currentVariable;
		
	}
	
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	};

	/**
	 * Rows are ListValue objects whose child variables match the columns by index; any other
	 * element, a row without variables, or an index past its end shows "?".
	 */
	public String getColumnText(Object element, int index) 
	{
		String result = "?";
		try
		{
			if( (element instanceof ListValue) )
			{
				ListValue row = (ListValue)element;
				if( row.hasVariables() )
				{			
					result = row.getVariable(index).getValue().getValueString();
				}
			}
		}
		catch(Exception e)
		{
			System.err.println(TableView.class.getName() + ".getColumnText(): Invalid column index =" + index + " for table=" + m_variable.getName());
		}
		return result;
	};

	public Object[] getElements(Object parent) {
		return null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Image getImage(Object obj) {
		return null;
	};

	/**
	 * Only the header line gets a background, matched by identity to the current table's header
	 * line value; this assumes m_variable is set and holds a TableValue.
	 */
	public Color getBackground(Object element) 
	{
		TableValue tableValue = (TableValue)m_variable.getValue();
		if( tableValue.getHeaderLineValue() != null && element == tableValue.getHeaderLineValue() )
		{
			return m_headerLineBgColor;
		}
		return null;
	}

	public Color getForeground(Object element) 
	{
		// Looks the row value up in the last diff, so colors follow m_variableDifferencer: blue
		// for added, grey for deleted, red for changed, and the default otherwise.
		DiffNode node = m_variableDifferencer.find((IValue)element);
		if( node == null )
		{
			return null;
		}
		if( node.getKind() == Differencer.ADDITION )
		{
			return m_newFgColor;
		}
		else if( node.getKind() == Differencer.DELETION )
		{
			return m_deletedFgColor;
		}
		else if( node.getKind() == Differencer.CHANGE )
		{
			return m_changedFgColor;
		}
		return null;
	}

	protected void setupTable(Variable variable) 
	{
		if(m_table.isDisposed())
		{
			return;
		}
		try
		{
			// Values that are not tables leave the columns as they are; only setEnabled below
			// still runs.
			if(variable != null && variable.getValue() instanceof TableValue) 
			{
				//remove column tips
				tooltips.removeColumns();
				// Columns are created once; a later variable reuses them.
				if( m_table.getColumnCount() == 0 )
				{
					TableValue tableValue = (TableValue)variable.getValue();
					IVariable[] columns = tableValue.getColumnsValue().getVariables();
					for(int i = 0; i < columns.length; i++)
					{
						String name = getColumnFullName(tableValue.getName(), columns[i].getValue().getValueString());
						TableColumn column = new TableColumn(m_table, SWT.LEFT);
						column.setText(name);
						column.setMoveable(true);
						// Rough width of characters times (font height + 5); for example, a
						// 10-character name at height 9 gives width 140.
						int width = name.length()*(m_table.getFont().getFontData()[0].getHeight() + 5);
						column.setWidth(width);
						//user data for tool tips
						column.setData("rnz.table.column.tip", columns[i].getValue().getValueString() );
					}
					// Restores any order that close saved for this table name.
					int[] order = (int[])Utilities.bytesToObject(m_preferences.getByteArray(Property.Order, null));
                	setColumnOrder(order);
				}
				tooltips.addColumns();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// The table is enabled exactly when a variable is present, even if its value is not a
		// table.
		setEnabled(variable != null);
	}

	public void setColumnOrder(int[] order) 
	{
		// Arrays.equals treats two nulls as equal, so a null order on a fresh view changes
		// nothing.
		if( Arrays.equals(m_columnsOrder, order) )
		{
			return;
		}
		m_columnsOrder = order;
		if( !m_table.isDisposed() )
		{
			// Null means natural order; for example, 3 columns give [0, 1, 2].
			if( order == null )
			{
				order = new int[m_table.getColumnCount()];
				for(int i = 0; i < order.length; i++)
				{
					order[i] = i;
				}
			}
			// An order whose length does not match the column count is not applied to the table.
			if( order.length != m_table.getColumnCount() )
			{
				return;
			}
			m_table.setColumnOrder(order);
		}
	}

	/**
	 * Falls back to the raw column name when the plugin has no full name for it.
	 */
	protected String getColumnFullName(String table, String column) 
	{
		String name = DebuggerPlugin.getTableColumnFullName(table, column);
		return (name != null) ? name : column;
	}
	
}
