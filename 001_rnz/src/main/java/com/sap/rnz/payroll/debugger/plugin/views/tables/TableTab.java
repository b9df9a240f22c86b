/*
 * Shows one payroll log table as a tab in a tab folder, comparing a previous and a current log
 * table through a DiffTable. The constructor builds the table on the tab item's control and ties
 * its preferences to the tab text. Callers first hand over the two log tables with setDiffTable,
 * then call activate. activate selects the tab, makes the diff table the input and opens or closes
 * the table. The content and column providers read the rows and columns back through getDiffTable.
 */
package com.sap.rnz.payroll.debugger.plugin.views.tables;

import com.sap.rnz.payroll.log.LogTable;
import com.sap.rnz.payroll.log.diff.DiffTable;
import com.sap.rnz.rcp.ctable.CTable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

@SuppressWarnings("restriction")
public class TableTab extends CTable
{
    private CTabFolder tabFolder;
    private CTabItem tabItem;
    private DiffTable dTable;

    /*-----------------------------------------------------------------------------------*
     * 
     * Methods
     * 
     *-----------------------------------------------------------------------------------*/
    public TableTab(CTabFolder tabFolder, CTabItem tabItem)
    {
        super((Composite)tabItem.getControl(), 33536);
        
        this.tabFolder = tabFolder;
        this.tabItem = tabItem;
        
        // The tab text becomes the table id, so each tab's column settings are stored under the
        // class name plus that text.
        id = tabItem.getText();
        this.setContentProvider(new TableTabContentProvider(this));
        this.setColumnProvider(new TableTabColumnProvider(this));
        this.setPreferenceStore(new ScopedPreferenceStore(new InstanceScope(),
            this.getClass().getName()+"."+id));
    }

    public CTabItem getTabItem()
    {
        return tabItem;
    }

    /**
     * The DiffTable is created on first use and reused after that. setup runs after both log
     * tables are set, so it sees the new pair.
     */
    public void setDiffTable(LogTable prevLogTable, LogTable curLogTable)
    {
        if (dTable==null)
        {
            dTable = new DiffTable();
        }
        
        dTable.setPrevLogTable(prevLogTable);
        dTable.setCurLogTable(curLogTable);
        dTable.setup();
    }
    
    public DiffTable getDiffTable()
    {
        return dTable;
    }

    /**
     * The popup menu empties itself each time it is shown and then adds the column action again,
     * so it always holds just that one entry.
     */
    protected void setupTable(Table table)
    {
        super.setupTable(table);
        
        // hook context-menu about to show listener
        MenuManager manager = new MenuManager("#PopupMenu"); 
        manager.setRemoveAllWhenShown(true); 
        manager.addMenuListener(new IMenuListener()
        {
            public void menuAboutToShow(IMenuManager manager)
            {
                manager.add(getColumnAction());
            }
        });  

        // hook context-menu
        Menu menu = manager.createContextMenu(table); 
        table.setMenu(menu);
    }
    
    /**
     * The map is built once and reused as long as the field is not null. Its keys follow the
     * default column order, and each value is the header text followed by the id in brackets. For
     * example, header "Amount" with id "X1" gives "Amount (X1)".
     */
    public Map<String, String> getColumnNameMapping()
    {
        if (columnNameMapping==null)
        {
            columnNameMapping = new LinkedHashMap<String, String>();
            
            // build map with column name->text
            String[] columnIds = columnProvider.getDefaultPositions();
            for (int i=0; i<columnIds.length; i++)
            {
                String columnId = columnIds[i];
                String name = columnProvider.getHeaderText(columnId)+" ("+columnId+")";
                columnNameMapping.put(columnId, name);
            }    
        }
        return columnNameMapping;
    }
    
    public void activate()
    {
        if (tabItem!=tabFolder.getSelection())
        {
            tabFolder.setSelection(tabItem);
        }

        // assign input
        this.setInput(dTable);
        
        // open or close
        if (dTable!=null && (dTable.getPrevLogTable()!=null||dTable.getCurLogTable()!=null))
        {
            this.open();
        }
        else
        {
            this.close(true);
        }
        this.refresh(true);
    }
}
