package com.sap.rnz.rcp.ctable.providers;

import com.sap.rnz.rcp.ctable.CTable;
import com.sap.rnz.rcp.ctable.TableTooltipHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.util.Assert;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Abstract column management/providers for CTable.
 * Also manages the containing table's header properties such as image, title and tooltip,
 * as well as the column positions, visibilities and widths.<br>
 * 
 * NOTE: <br>
 * a. column width/positions do not persist across sessions - derived class 
 * 				is responsible for persisting changes to the column properties. <br>
 *              column positions AND visibility are always managed over the ENTIRE set of column. <br>
 *              Visibility is controlled though a filter of visible columns. <br>
 */
public abstract class ColumnProvider extends LabelProvider implements ITableLabelProvider {
		
	/**
	 * One shared instance lets unsubscribeToHeaderEvents remove exactly the listener that was
	 * added.
	 */
	protected IHeaderListener headerListener = new IHeaderListener() {
				protected String getColumnId(TypedEvent e) {
					return ColumnProvider.this.getColumnId((TableColumn)e.widget);
				}
				public void controlResized(ControlEvent e) 	{
					doHeaderResized(e, getColumnId(e)); 
				}
				public void controlMoved(ControlEvent e) 	{
					doHeaderMoved(e, getColumnId(e));
				}
				public void widgetSelected(SelectionEvent e) 	{
					doHeaderSelected(e, getColumnId(e));
				}				
				public void widgetDefaultSelected(SelectionEvent e) 	{
					doHeaderDefaultSelected(e, getColumnId(e));
				}
			};
			
	protected Table table;
	protected CTable cTable;

	protected TableTooltipHelper toolTips;
	protected int[] visibleColumns;
		
	// properties in the state of the displayed columns
	protected String[] positions;
	protected int [] widths;
	protected boolean[] visibilities;
	
	protected String[] defaultPositions;
	protected boolean[] defaultVisibilities;
	protected int [] defaultWidths;
	
	public ColumnProvider(CTable cTable){
		this.cTable = cTable;
		this.table = cTable.getTable();
		this.toolTips = new TableTooltipHelper( this.table );
	}

	/**
	 * initialize the column provider. Should be called after derived concrete column provider has
	 * been constructed (specifically, after the init* members have been set)
	 */
	public void init() {
		// get and install default positions and widths
		defaultPositions = initDefaultPositions();
		// With no defaults the provider has zero columns. Missing widths and visibilities are then
		// sized from this length.
		if(defaultPositions==null)
			defaultPositions = new String[] {};
		
		int[] defWidths = initDefaultWidths();
		if(defWidths==null){
			defWidths = new int[defaultPositions.length];
			// When no widths are given, every column defaults to 100.
			Arrays.fill(defWidths, 100);
		}
		defaultWidths = defWidths;
		
		// get and install visibilities
		boolean[] defVisibilities = initDefaultVisibilities();
		if(defVisibilities==null){
			defVisibilities = new boolean[defaultPositions.length];
			// When no visibilities are given, every column is visible.
			Arrays.fill(defVisibilities, true);
		}
		defaultVisibilities = defVisibilities;
		
		// set present state to default state
		positions = new String[defaultPositions.length];
		// The present state gets its own arrays, so later changes leave the defaults untouched.
		System.arraycopy(defaultPositions, 0, positions, 0, positions.length);
		
		widths = new int[defaultWidths.length];
		System.arraycopy(defaultWidths, 0, widths, 0, widths.length);
		
		visibilities = new boolean[defaultVisibilities.length];
		System.arraycopy(defaultVisibilities, 0, visibilities, 0, visibilities.length);	
		
		// Derived providers that return their own widths or visibilities must match the length of
		// the positions.
		Assert.isTrue(positions.length==visibilities.length
                && positions.length==widths.length);		
	}
	
	/**
	 * get default column positions
	 * @return
	 */
	protected abstract String[] initDefaultPositions();
	/**
	 * get default column widths
	 * @return
	 */
	protected abstract int[] initDefaultWidths();
	/**
	 * get default column visibilites
	 * @return
	 */
	protected abstract boolean[] initDefaultVisibilities();
	/**
	 * get column image 
	 * @param element
	 * @param columnId - see defaultPositions
	 * @return
	 */
	public abstract Image getColumnImage(Object element, String columnId);
	/**
	 * get column text
	 * @param element
	 * @param columnId - see defaultPositions
	 * @return
	 */
	public abstract String getColumnText(Object element, String columnId);	

	public  void dispose(){
		headerListener = null;
		super.dispose();
	}

	/**
	 * These getters return the internal default arrays, so writing to them alters the defaults.
	 */
	public String[] getDefaultPositions() {
		return this.defaultPositions;
	}

	public int[] getDefaultWidths(){
		return this.defaultWidths;
	}

	public boolean[] getDefaultVisibilities(){
		return this.defaultVisibilities;
	}

	/**
	 * get present column positions
	 * @return
	 */
	public String[] getPositions() {
		// These getters return the live array, and the setters store the given array without
		// copying it.
		return positions;
	}

	public void setPositions(String[] positions){
		this.positions = positions;
	}

	public int[] getWidths(){
		return widths;
	}

	public void setWidths(int[] widths){
		this.widths = widths;
	}

	public boolean[] getVisibilities(){
		return this.visibilities;
	}

	public void setVisibilities(boolean[] visibilities){
		this.visibilities = visibilities;
	}

	/**
	 * create columns as per the concrete providers values
	 *
	 */
	public void createColumns(){

		int i = 0;

		for(String columnId : positions){
			// i counts over the whole set of columns, so widths and visibilities stay aligned with
			// positions. Hidden columns get no TableColumn at all.
			if(visibilities[i]){ 
				TableColumn c = new TableColumn(table, SWT.NONE);
				c.setData("table.column.id", columnId);
				c.setData("table.header.tooltip", getHeaderTooltip(columnId));
				c.setText(getHeaderText(columnId));
				c.setImage(getHeaderImage(columnId));
				c.setWidth(widths[i]);
				c.setResizable(true);
				c.setMoveable(true);
				toolTips.addTooltip(c);
			}
			i++;
		}
		subscribeToHeaderEvents();
		
		// This snapshot of the display order is what doHeaderMoved compares against to detect a
		// real reorder.
		this.visibleColumns = table.getColumnOrder();
		
	}
	
	/**
	 * clear the columns (tooltips and events should be cleant too)
	 */
	public void clearColumns(boolean dispose){
		if(table==null || table.isDisposed() || table.getColumnCount()==0)
			return;

		unsubscribeToHeaderEvents();
		if(dispose){
			TableColumn[] columns = table.getColumns(); 
			if(columns!=null || columns.length > 0){
				
				// remove tooltips and dispose the columns in reverse order
				int count = columns.length;
				for(int i = count-1; i>=0; i--){
					TableColumn c = columns[i];
					toolTips.removeTooltip(c);
					
					c.dispose();
					c = null;
					
				}
			}
		}else{
			// The columns are kept; only their tooltips are dropped.
			toolTips.removeTooltips();
		}
	}
	
	/**
	 * update the tooltip helper's position after the columns are rearranged
	 */
	public void updateHeaderTooltips(){
				
		if(table==null || table.isDisposed())
			return;
		
		TableColumn[] columns = table.getColumns();
		
		for(TableColumn column: columns){
			toolTips.updateColumnPosition(column);
		}
			
	}
	
	/**
	 * get column image from column index
	 */
	public Image getColumnImage(Object obj, int columnIndex) {
		String columnId = columnIndexToColumnId(columnIndex);
		if(columnId==null)
			return null;
		return getColumnImage(obj,columnId);
	}

	/**
	 * get column text from column index
	 */
	public String getColumnText(Object obj, int index) {
		String columnId = columnIndexToColumnId(index);
		if(columnId==null)
			return null;
		return getColumnText(obj,columnId);
	}

	public String getColumnId(TableColumn column){
		
		if(column==null || column.isDisposed())
			return null;
		
		Object prop = column.getData("table.column.id");
		if(prop instanceof String)
			return (String)prop;
		
		return null;
		
	}
	
	/**
	 * map column index to column id
	 * @param columnIndex - index in the SWT column arrangement
	 * @return
	 */
	public String columnIndexToColumnId(int columnIndex){
		// With no columns there is nothing to map, so null is returned.
		if(table==null || table.getColumnCount()==0)
			return null;
		
		TableColumn c = table.getColumn(columnIndex);
		if(c==null)
			return null;
		
		return getColumnId(c);

	}
	
	/**
	 * map column id to column index
	 * @param columnId - column id
	 * @return the index (in the SWT column arrangement)
	 */
	public int columnIdToColumnIndex(String columnId){
		if(table==null || table.getColumnCount()==0)
			return -1;
		
		TableColumn[] columns = table.getColumns();
		
		for(int i = 0; i < columns.length; i++){
			TableColumn column = columns[i];
			// columnId must not be null, because equals is called on it.
			if(columnId.equals(getColumnId(column)))
				return i;
		}
		
		return -1;
		
	}
	
	/**
	 * map column id to a default position
	 * @param columnId - column id
	 * @return the default position
	 */
	public int columnIdToDefaultPosition(String columnId){
		// Returns -1 whenever the table has no columns, even if the id is listed in the defaults.
		if(table==null || table.getColumnCount()==0)
			return -1;

		for(int i = 0; i < defaultPositions.length; i++){
			if(columnId.equals(defaultPositions[i]))
				return i;
		}
		
		return -1;
		
	}
	
	
	/**
	 * map column index to default position
	 * @param columnIndex - index in the SWT column arrangement
	 * @return
	 */
	public int columnIndexToDefaultPosition(int columnIndex){
		String columnId = columnIndexToColumnId(columnIndex);
		if(columnId==null)
			return -1;
		return columnIdToDefaultPosition(columnId);
	}
	
	/**
	 * get the SWT table's column header image
	 * @param columnId - column id
	 * @return the column header image
	 */
	public Image getHeaderImage(String columnId) {
		return null;
	}

	/**
	 * get the SWT table's column header text
	 * @param columnId - column id
	 * @return the column header text
	 */
	public String getHeaderText(String columnId) {
		// The header text defaults to the column id itself.
		return columnId;
	}

	/**
	 * get the SWT table's column header tooltip
	 * @param columnId - column id
	 * @return the column header tooltip
	 */
	public String getHeaderTooltip(String columnId) {
		return null;
	}
	
	protected void subscribeToHeaderEvents(){
		// With no columns there is nothing to subscribe, so this returns early.
		if(table.getColumnCount()==0)
			return; 
		TableColumn[] columns = table.getColumns();
		for(TableColumn column: columns){
			column.addControlListener(headerListener);
			column.addSelectionListener(headerListener);
		}		
	}
	
	protected void unsubscribeToHeaderEvents(){
		if(table.getColumnCount()==0)
			return; 
		TableColumn[] columns = table.getColumns();
		for(TableColumn column: columns){
			column.removeControlListener(headerListener);
			column.removeSelectionListener(headerListener);
		}		
	}
	
	/**
	 * A single interface lets one object be registered as both control and selection listener.
	 */
	protected interface IHeaderListener extends ControlListener,SelectionListener{};
	/**
	 * callback to handle a resized header
	 * @param e - event
	 * @param columnId - column id
	 */
	protected void doHeaderResized(ControlEvent e, String columnId) {
		
		if(columnId==null)
			return;
				
		// The cast holds because this listener is only ever attached to TableColumns.
		TableColumn c = ((TableColumn)e.widget);
		
		for(int i = 0; i < positions.length; i++){
			// Every entry with this id is updated, so ids are expected to be unique within
			// positions.
			if(columnId.equals(positions[i]))
				widths[i] = c.getWidth();
		}
	}
	/**
	 * callback to handle a moved header
	 * @param e - event
	 * @param columnId - column id
	 */
	protected void doHeaderMoved(ControlEvent e, String columnId) {

		

		int[] newVisibleColumns = table.getColumnOrder();
		// Move events can arrive when the display order has not changed. Comparing against the
		// snapshot skips those.
		if(Arrays.equals(visibleColumns, newVisibleColumns))
			return;
	
		
		// derive the new positions
		List<String> list = new ArrayList<String>(positions.length);
		
		for(int vPosition=0; vPosition < newVisibleColumns.length; vPosition++){
			int cPosition = newVisibleColumns[vPosition];
			// getColumnOrder holds creation indices, and table.getColumn takes a creation index,
			// so this turns display order into column ids.
			String cId =  columnIndexToColumnId(cPosition);
			list.add(cId);
		}
		
		// re-insert the non-visible columns at their previous positions
		for(int c=0; c < positions.length; c++){
			if(!visibilities[c]){
				String cId =  positions[c];
				// Hidden columns are inserted in ascending order of their index in the full set,
				// so each one lands back at that same index. Example: positions [A,B,C] with B
				// hidden and display order [C,A] gives [C,A], then B goes in at 1, giving [C,B,A].
				list.add(c, cId);
			}
		}
		
		String[] newPositions = list.toArray(new String[0]);
				
		
		// update new positions, widths and visibilities 
		int [] newWidths = new int[widths.length];
		boolean[] newVisibilities = new boolean[visibilities.length];
		
		for(int i = 0; i < newPositions.length; i++){
			for(int j=0; j < positions.length; j++){
				
				// This compares by identity. It matches only when the ids read back from the
				// columns are the same String instances held in positions, as set in
				// createColumns.
				if(newPositions[i]==positions[j]){
					newWidths[i] = widths[j];
					newVisibilities[i] = visibilities[j];
				}
				
			}
		}
		
		setPositions(newPositions);
		setWidths(newWidths);
		setVisibilities(newVisibilities);
		visibleColumns = newVisibleColumns;
		
	}
	
	/**
	 * callback to handle a header selection
	 */
	protected void doHeaderSelected(SelectionEvent e, String columnId) {

	}
	/**
	 * callback to handle a default header selection
	 */
	protected void doHeaderDefaultSelected(SelectionEvent e,
			String columnId) {
		
	}	
	
}
