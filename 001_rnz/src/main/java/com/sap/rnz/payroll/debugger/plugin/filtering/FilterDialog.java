/*
 * Shows a tabbed search dialog with three pages, for wage types, functions and operations. Each
 * page is built from rows that pair a checkbox, an operator combo and a value field, and when
 * Search is pressed the page on show becomes a FilterParameters object. The constructor unpacks
 * any previous parameters into one of three typed fields by type code. It also queues the three
 * page descriptors in the same order as those codes, so a tab index, a type code and a case in
 * performAction all agree. createPageArea builds only the starting tab's controls; turnToPage
 * builds the others on first selection, grows the shell when a page needs more room and notifies
 * page-change listeners. performAction validates the checked rows, stops at the first bad one with
 * an error box, and otherwise stores the result in params, which getSearchParameters and
 * isFilterSet read afterwards.
 */
package com.sap.rnz.payroll.debugger.plugin.filtering;

import com.sap.rnz.payroll.debugger.plugin.views.RnzExtendedDialog;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IPageChangeProvider;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.util.ListenerList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class FilterDialog extends RnzExtendedDialog implements IPageChangeProvider 
{
	/**
	 * Type code for wage-type parameters and also the tab index of the wage-type page. Codes 1 and
	 * 2 appear as literals in the constructor, performAction and isFilterSet, and are cast to the
	 * function and operation parameter types.
	 */
	public final static int TYPE = 0;
	  
	/** Id to be used for search button. */
	public static final int SEARCH_ID= 1025;
	  
	/**
	 * Index of the selected tab. It starts at 0, is set from oldParamType when the page area is
	 * built, and is updated after each tab switch; performAction switches on it.
	 */
	private int fCurrentIndex;
	/**
	 * Page on the current tab; performAction casts it to the tab class that matches fCurrentIndex.
	 */
	private DialogPage fCurrentPage;
	/**
	 * The three page descriptors in type-code order, read back through getDescriptorAt.
	 */
	private List fDescriptors;
	/**
	 * Cache filled on the first getMinSize call.
	 */
	private Point fMinSize;
	/**
	 * Created on the first addPageChangedListener call, so it stays null until someone registers.
	 */
	private ListenerList fPageChangeListeners;
	  
	/**
	 * Result of the last Search. It is null before any successful Search and after any other
	 * action.
	 */
	private FilterParameters params = null;
	
	/**
	 * Type code of the parameters passed to the constructor, or -1 when none were passed.
	 */
	private int oldParamType = -1;
	/**
	 * At most one of these three holds the previous parameters, chosen by oldParamType. The others
	 * stay null, and their tabs start with unchecked rows, the first operator and empty text.
	 */
	private FilterParameters.WageType oldParamsWT;
	private FilterParameters.Function oldParamsFU;
	private FilterParameters.Operation oldParamsOP;
	
	/**
	 * Applied to the shell in configureShell.
	 */
	private String title;
	
	/**
	 * Keeps the previous parameters so the matching tab can start with the earlier choices, then
	 * creates the page descriptors; no widgets exist yet at this point.
	 */
	public FilterDialog(Shell shell, String title, FilterParameters oldParams)
	{
	    super(shell);
	    
	    // A null oldParams leaves oldParamType at -1 and every old field null, so all tabs start
	    // blank and the first tab is shown.
	    if(oldParams != null){
		    oldParamType = oldParams.getType();
		    
		    // A type code other than 0, 1 or 2 matches no case, so none of the old fields is set.
		    switch (oldParamType){
				case FilterDialog.TYPE:
					oldParamsWT = (FilterParameters.WageType)oldParams.getParameters();
					break;
				case 1:
					oldParamsFU = (FilterParameters.Function)oldParams.getParameters();				
					break;
				case 2:
					oldParamsOP = (FilterParameters.Operation)oldParams.getParameters();
					break;				
			}
	    }
	    
	    // List position must equal the type code, because createPageArea uses oldParamType as an
	    // index and performAction casts fCurrentPage by that index.
	    fDescriptors= new LinkedList();
	    fDescriptors.add(new WageTypeSearchTab("Search Wage Type"));
	    fDescriptors.add(new FunctionSearchTab("Search Function"));
	    fDescriptors.add(new OperationSearchTab("Search Operation"));
	    
	    this.title = title;
	}
	
	/**
	 * Stacks every page of the tab folder in the same client area and sizes the folder to fit the
	 * largest page built so far.
	 */
	private class TabFolderLayout extends Layout
	{
	    TabFolderLayout() {}

	    /**
	     * If both hints are given, they are returned as they are. Otherwise the width and height
	     * are the maxima over the children's preferred sizes, raised to getMinSize, and then
	     * replaced by any hint that is given. For example, pages of 200x100 and 300x80 with no
	     * hints give 300x100. Only pages already built are children, so the result can grow as
	     * more tabs are opened.
	     */
	    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			if ((wHint != SWT.DEFAULT) && (hHint != SWT.DEFAULT))
			    return new Point(wHint, hHint);
			  
			int x= 0;
			int y= 0;
			Control[] children= composite.getChildren();
			for (int i= 0; i < children.length; i++) {
			    Point size= children[i].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			    x= Math.max(x, size.x);
			    y= Math.max(y, size.y);
			}
			
			Point minSize= getMinSize();
			x= Math.max(x, minSize.x);
			y= Math.max(y, minSize.y);
			
			if (wHint != SWT.DEFAULT)
			    x= wHint;
			if (hHint != SWT.DEFAULT)
			    y= hHint;
			return new Point(x, y);
	    }

	    /**
	     * Every child gets the whole client area; the tab folder shows only the selected item's
	     * control.
	     */
	    protected void layout(Composite composite, boolean flushCache) {
			Rectangle rect= composite.getClientArea();
			Control[] children= composite.getChildren();
			for (int i= 0; i < children.length; i++) {
			    children[i].setBounds(rect);
			}
	    }
	}
	
	/**
	 * Creates and caches a (0, 0) point on first use, so taking the maximum with it in computeSize
	 * leaves any non-negative child size unchanged.
	 */
	private Point getMinSize()
	{    
	    if (fMinSize != null)
	       return fMinSize;
	    
	    int x = 0;
	    int y = 0;
    
	    fMinSize= new Point(x, y);
	    return fMinSize;
	  }
	  
	  /**
	   * Base for the three tab pages: a DialogPage that carries the tab label. Subclasses build
	   * their widgets in createControl and expose them as package-visible fields for performAction
	   * to read.
	   */
	  private static abstract class SearchPageDescriptor extends DialogPage 
	  {
	    private String label;
	    
	    SearchPageDescriptor() { }
	    
	    public String getLabel() {
	    	return label;
	    }

	    public void setLabel(String label)
	    {
	    	this.label = label;
	     }

	    /**
	     * Returns the current size of the built control, so createControl must have run first.
	     */
	    public Point getPreferredSize()
	    {
	    	return getControl().getSize();
	     }
	  }
	  
	  /**
	   * Casts without a check; the index must lie between 0 and size minus one.
	   */
	  private SearchPageDescriptor getDescriptorAt(int index)
	  {
	    return (SearchPageDescriptor)fDescriptors.get(index);
	  }
	  
	  /**
	   * Runs the base setup first, then replaces the shell text with the title given to the
	   * constructor.
	   */
	  protected void configureShell(Shell shell)
	  {
	    super.configureShell(shell);
	    shell.setText(title);
	  }
	  
	  /**
	   * Builds the tab folder inside a zero-margin grid composite, with one tab item per
	   * descriptor. Only the starting tab gets its page control here; the other tabs get theirs in
	   * turnToPage when first selected.
	   */
	  protected Control createPageArea(Composite parent)
	  {
	    int numPages = fDescriptors.size();
	    // The constructor always adds three descriptors, so this branch only matters if that list
	    // is ever empty; it then shows a message label instead of a tab folder.
	    if (numPages == 0)
	    {
	      Label label = new Label(parent, 16777280);
	      label.setText("No Search Pages Associated with Search Dialog");

	      return label;
	    }
	    // Reopens on the tab that produced the previous parameters; for example, old type 2 starts
	    // on the operation tab.
	    if (-1 != oldParamType)
	    	fCurrentIndex = oldParamType;
	    // Fetched before the loop so that fCurrentPage can be set when the loop reaches the same
	    // index.
	    SearchPageDescriptor currentDesc = getDescriptorAt(fCurrentIndex);
	    Composite composite = new Composite(parent, 0);
	    composite.setFont(parent.getFont());
	    GridLayout layout = new GridLayout();
	    layout.marginHeight = 0;
	    layout.marginWidth = 0;
	    composite.setLayout(layout);
	    composite.setLayoutData(new GridData(1808));

	    TabFolder folder = new TabFolder(composite, 0);
	    // The custom layout overlays all pages and sizes the folder to the largest one.
	    folder.setLayout(new FilterDialog.TabFolderLayout());
	    folder.setLayoutData(new GridData(4, 4, true, true));
	    folder.setFont(composite.getFont());
	    for (int i = 0; i < numPages; i++)
	    {
	      SearchPageDescriptor descriptor = getDescriptorAt(i);
	      final TabItem item = new TabItem(folder, 0);
	      // The descriptor is stored on the item so that turnToPage can reach it from the
	      // selection event.
	      item.setData("descriptor", descriptor);
	      item.setText(descriptor.getLabel());

	      // When the item is disposed, its descriptor reference is cleared and any image it
	      // carries is disposed.
	      item.addDisposeListener(new DisposeListener() {
	        public void widgetDisposed(DisposeEvent e) {
	          item.setData("descriptor", null);
	          if (item.getImage() != null)
	            item.getImage().dispose(); 
	        }
	      });
	      // Only the starting tab gets a control now; the other items have none until they are
	      // first selected.
	      if(i == fCurrentIndex){
		      Control pageControl = createPageControl(folder, descriptor);
		      pageControl.setLayoutData(new GridData(4, 4, true, true));
		      item.setControl(pageControl);
		      this.fCurrentPage = currentDesc;
	      }
	    }

	    // Fires on tab changes made by the user; the setSelection call below does not send this
	    // event, so turnToPage does not run for the starting tab.
	    folder.addSelectionListener(new SelectionAdapter()
	    {
	    	public void widgetSelected(SelectionEvent event)
	    	{
	    		turnToPage(event);
	    	}
	    });
	    // Called after all items exist, so the starting tab's control is the one shown.
	    folder.setSelection(fCurrentIndex);
	    return composite;
	  }

	  /**
	   * Builds a descriptor's widgets inside a zero-margin wrapper, under a busy cursor and
	   * Platform.run, so an exception in createControl does not propagate. Failure is detected
	   * afterwards by checking whether the page has a control.
	   */
	  private Control createPageControl(Composite parent, SearchPageDescriptor descriptor)
	  {
	    final SearchPageDescriptor descr = descriptor;
	    Composite pageWrapper = new Composite(parent, 0);
	    GridLayout layout = new GridLayout();
	    layout.marginWidth = 0;
	    layout.marginHeight = 0;
	    pageWrapper.setLayout(layout);
	    applyDialogFont(pageWrapper);

	    final Composite pw = pageWrapper;
	    // showWhile runs the runnable synchronously on this thread, so the page is complete (or
	    // has failed) before the checks below.
	    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
	    {
	      public void run()
	      {
	        // An exception from createControl goes to handleException, which only computes a local
	        // value. Control then returns here with the page still lacking a control.
	        Platform.run(new ISafeRunnable()
	        {
	          public void run() throws Exception {
	            descr.createControl(pw);
	          }

	          public void handleException(Throwable exception)
	          {
	            boolean ce = exception instanceof CoreException;
	          }
	        });
	      }
	    });
	    DialogPage page = descr;
	    // If createControl did not set a control, a composite holding a label is returned in place
	    // of the wrapper. The label joins the text and the tab label directly, for example "Page
	    // creation failedSearch Function".
	    if ((page == null) || (page.getControl() == null))
	    {
	      Composite result = new Composite(parent, 0);
	      Label label = new Label(result, 64);

	      label.setText("Page creation failed" + descr.getLabel());
	      result.setLayout(new GridLayout());
	      label.setLayoutData(new GridData());

	      return result;
	    }

	    // On success the wrapper, whose child is the descriptor's body, becomes the tab's control.
	    return pageWrapper;
	  }

	  /**
	   * Handles a tab change made by the user. It builds the target page if needed, grows the
	   * shell when the new page is larger than the old one, swaps page visibility, records the new
	   * index and notifies listeners.
	   */
	  private void turnToPage(SelectionEvent event)
	  {
	    // event.item is typed as Widget; for a tab folder selection it is the TabItem that was
	    // chosen.
	    TabItem targetTab = (TabItem)(Object)event.item;
	    TabFolder tabFolder = targetTab.getParent();

	    SearchPageDescriptor targetDesc = (SearchPageDescriptor)targetTab.getData("descriptor");

	    // Lazy build: a tab's control is created the first time the tab is selected and reused on
	    // later selections.
	    if (targetTab.getControl() == null) {
	      Control pageControl = createPageControl(tabFolder, targetDesc);
	      targetTab.setControl(pageControl);
	    }

	    // fCurrentIndex has not been updated yet, so this is the control of the tab being left.
	    Control oldControl = tabFolder.getItem(fCurrentIndex).getControl();
	    if (oldControl != null) {
	      Point oldSize = oldControl.getSize();
	      // -1 is SWT.DEFAULT for both hints, which yields the new page's preferred size. The true
	      // flag flushes cached sizes.
	      Point newSize = targetTab.getControl().computeSize(-1, -1, true);

	      resizeDialogIfNeeded(oldSize, newSize);
	    }

	    // Hides the page being left before the new page is made visible.
	    if (fCurrentPage != null)
	      fCurrentPage.setVisible(false);
	    fCurrentPage = targetDesc;
	    // Read back from the folder, so it matches the item now on show.
	    fCurrentIndex = tabFolder.getSelectionIndex();

	    // Passes to the base class whether a page is present; fCurrentPage is null only if the
	    // item carried no descriptor.
	    setPerformActionEnabled(fCurrentPage != null);
	    if (fCurrentPage != null) {
	      fCurrentPage.setVisible(true);
	    }
	    // Sent after fCurrentPage changes, so the event and getSelectedPage both report the new
	    // page.
	    notifyPageChanged();
	  }

	  /**
	   * Builds the button row in this order: a spacer label, then the Search button, then the base
	   * class's buttons. The grid uses margins and spacing converted from dialog units.
	   */
	  protected Control createButtonBar(Composite parent) {
	    Composite composite = new Composite(parent, 0);

	    GridLayout layout = new GridLayout();
	    // Starts at zero and is raised by one for each control placed so far; here the spacer
	    // label adds the first column.
	    layout.numColumns = 0;
	    layout.marginHeight = convertVerticalDLUsToPixels(7);
	    layout.marginWidth = convertHorizontalDLUsToPixels(7);
	    layout.verticalSpacing = convertVerticalDLUsToPixels(4);
	    layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
	    composite.setLayout(layout);
	    GridData data = new GridData(768);

	    composite.setLayoutData(data);

	    // Placed first so the buttons follow it in the row.
	    Label l = new Label(composite, 0);
	    l.setLayoutData(new GridData(768));
	    layout.numColumns += 1;
	    
	    // 1025 equals SEARCH_ID, the id that performAction checks for.
	    Button search = createActionButton(composite, 1025, "Search", true);

	    // Search is enabled only when at least one page exists.
	    search.setEnabled(fDescriptors.size() > 0);
	    
	    super.createButtonsForButtonBar(composite);

	    return composite;
	  }

	  /**
	   * Grows the shell by the amount each dimension of the new page exceeds the old one, and
	   * never shrinks it. For example, an old page of 300x200, a new page of 350x180 and a shell
	   * of 500x400 give a shell of 550x400. If either size is null, the method returns without
	   * change.
	   */
	  private void resizeDialogIfNeeded(Point oldSize, Point newSize)
	  {
	    if ((oldSize == null) || (newSize == null)) {
	      return;
	    }

	    Shell shell = getShell();
	    // Starts from the whole shell size, not the page area, so only the difference between the
	    // pages is added.
	    Point contentSize = shell.getSize();

	    if (mustResize(oldSize, newSize)) {
	      if (newSize.x > oldSize.x) {
	        contentSize.x += newSize.x - oldSize.x;
	      }
	      if (newSize.y > oldSize.y) {
	        contentSize.y += newSize.y - oldSize.y;
	      }
	      // The shell is laid out again so its children use the added room.
	      shell.setSize(contentSize);
	      shell.layout(true);
	    }
	  }

	  /**
	   * True when the new page is wider or taller than the old one.
	   */
	  private boolean mustResize(Point oldSize, Point newSize) {
	    return (oldSize.x < newSize.x) || (oldSize.y < newSize.y);
	  }

	  /**
	   * The list is created on the first call with an initial capacity of 3; registering the same
	   * listener again has no effect.
	   */
	  public void addPageChangedListener(IPageChangedListener listener)
	  {
	    if (fPageChangeListeners == null) {
	      fPageChangeListeners = new ListenerList(3);
	    }
	    fPageChangeListeners.add(listener);
	  }

	  public void removePageChangedListener(IPageChangedListener listener)
	  {
	    fPageChangeListeners.remove(listener);
	  }

	  /**
	   * The page on the current tab, or null until createPageArea has run.
	   */
	  public Object getSelectedPage()
	  {
	    return fCurrentPage;
	  }

	  /**
	   * Builds one PageChangedEvent and passes it to each registered listener. Each call runs
	   * inside a SafeRunnable, so an exception from one listener does not stop the rest. The
	   * method returns at once when nobody is registered.
	   */
	  private void notifyPageChanged()
	  {
	    if ((fPageChangeListeners == null) || (fPageChangeListeners.isEmpty())) {
	      return;
	    }
	    final PageChangedEvent event = new PageChangedEvent(this, getSelectedPage());

	    Object[] listeners = fPageChangeListeners.getListeners();
	    for (int i = 0; i < listeners.length; i++) {
	      final IPageChangedListener l = (IPageChangedListener)listeners[i];
	      Platform.run(new SafeRunnable()
	      {
	        public void run() {
	          l.pageChanged(event);
	        } } );
	    }
	  }

	  /**
	   * True when Double.parseDouble accepts the text, for example "12", "-3.5" or "1e3". Empty
	   * text throws NumberFormatException and gives false. Callers trim the text before passing
	   * it.
	   */
	  private boolean isValidNumber(String sVal){
	  
		  try	{
			  Double.parseDouble(sVal);
		  } catch (NumberFormatException ex ){
		  	  return false;
	      }
		  
		  return true;
	  }
	  
	  /**
	   * Checks that the value, as it will be used with the given operator, compiles as a Java
	   * regular expression; a PatternSyntaxException gives false. Operators other than CONTAINS
	   * and MATCHES are not checked and give true.
	   */
	  private boolean isValidRegExpPattern(FilterParameters.StringOperator op, String val){
		  
	      try{

	    	  // CONTAINS wraps each character in its own bracket class between a leading and a
	    	  // trailing ".*". For example, "a.b" becomes ".*[a][.][b].*", so the dot is taken
	    	  // literally. Empty text gives ".*.*".
	    	  if(op == FilterParameters.StringOperator.CONTAINS){
	    		  StringBuffer sb = new StringBuffer();
	    	        sb.append(".*");

	    	        for (int i = 0; i < val.length(); i++)	    	      
	    	        {
	    	          sb.append('[');
	    	          // A backslash is doubled inside its class, so "a\b" becomes
	    	          // ".*[a][\\][b].*", which matches one literal backslash.
	    	          if (val.charAt(i) == '\\')
	    	            sb.append("\\\\");
	    	          else {
	    	            sb.append(val.charAt(i));
	    	          }
	    	          sb.append(']');
	    	        }
	    	        sb.append(".*");
	    	        	    	  
	    	        // Compiled only to test the syntax; the resulting pattern is discarded.
	    	        java.util.regex.Pattern.compile( sb.toString());    	        
	    	        
	    		  return true;
	    		  
	    	  }
	    	  else if (op == FilterParameters.StringOperator.MATCHES){
	    		  
	    		  // MATCHES treats empty text and a lone "*" as ".*"; any other text is compiled
	    		  // exactly as typed.
	    		  if(val.length() == 0 || val.equals("*"))
	    			  java.util.regex.Pattern.compile(".*");
	    		  else
	    			  java.util.regex.Pattern.compile(val);

	    		  return true;
	    	  }
	    	  
	      }
	      catch ( PatternSyntaxException ex )
	      {
	    	  return false;
	      }
	      
	      // Reached for any operator other than CONTAINS and MATCHES, which are not checked here.
	      return true;
	  }
	  
	  /**
	   * For the Search id, reads the widgets of the page on the current tab, validates each
	   * checked row and builds a FilterParameters of that page's type into params. The first
	   * invalid checked row shows an error box and returns false, leaving params as it was.
	   * Unchecked rows are stored with their check state and text but are never validated. Any
	   * other id clears params and returns true.
	   */
	  protected boolean performAction(int buttongId)
	  {
	    String val;
	    if (buttongId == 1025)
	    {
	      // fCurrentIndex equals the page's position in fDescriptors, so each case's cast of
	      // fCurrentPage matches the page class.
	      switch (fCurrentIndex)
	      {
	        case 0:
	        	FilterParameters.WageType wtParam = new FilterParameters.WageType();

		        WageTypeSearchTab wtPage = (WageTypeSearchTab)fCurrentPage;
		        // The operator is parsed from the combo's displayed text by getFromString.
		        FilterParameters.StringOperator op = FilterParameters.StringOperator.getFromString(wtPage.cmbName.getText());
		        
		        // Text is trimmed before it is validated and before it is stored, so " x " is kept
		        // as "x".
		        val = wtPage.txtName.getText().trim();
		        if (wtPage.chkName.getSelection() && ! isValidRegExpPattern(op, val))
        	    {
		        	MessageDialog.openError(new Shell(), "Error", "Invalid regular expression in  Name field.  Please enter a valid expression." );
        	        return false;
          	    }
		        
		        // Stored even when the row is unchecked; the first argument records the checkbox
		        // state.
		        wtParam.setNameFilter(wtPage.chkName.getSelection(), op, val);
		        
		        // Number, rate and amount rows are checked with isValidNumber rather than as
		        // patterns, and they store a NumberOperator.
		        if (wtPage.chkNumber.getSelection() && ! isValidNumber(wtPage.txtNumber.getText().trim())){
		        	 MessageDialog.openError(new Shell(), "Error", "Invalid value in " + wtPage.chkNumber.getText() + " field.  Please enter a valid number." );
		             return false;
		        }
		        wtParam.setNumberFilter(wtPage.chkNumber.getSelection(), FilterParameters.NumberOperator.getFromString(wtPage.cmbNumber.getText()), wtPage.txtNumber.getText().trim());

		        if (wtPage.chkRate.getSelection() && ! isValidNumber(wtPage.txtRate.getText().trim())){
		        	MessageDialog.openError(new Shell(), "Error", "Invalid value in " + wtPage.chkRate.getText() +" field.  Please enter a valid number." );
		            return false;
		        }
		        wtParam.setRateFilter(wtPage.chkRate.getSelection(), FilterParameters.NumberOperator.getFromString(wtPage.cmbRate.getText()), wtPage.txtRate.getText().trim());

		        if (wtPage.chkAmount.getSelection() && ! isValidNumber(wtPage.txtAmount.getText().trim())){
		        	MessageDialog.openError(new Shell(), "Error", "Invalid value in " + wtPage.chkAmount.getText() + " field.  Please enter a valid number." );
		            return false;
		        }
		        wtParam.setAmountFilter(wtPage.chkAmount.getSelection(), FilterParameters.NumberOperator.getFromString(wtPage.cmbAmount.getText()),wtPage.txtAmount.getText().trim());
		        
		        // op and val are reused for each string row. The currency rows offer the currency
		        // operator list, but the text is parsed with the same getFromString.
		        op = FilterParameters.StringOperator.getFromString(wtPage.cmbRateCurrency.getText());                
		        val = wtPage.txtRateCurrency.getText().trim();

		        if (wtPage.chkRateCurrency.getSelection() && !isValidRegExpPattern(op, val)){
		        	MessageDialog.openError(new Shell(), "Error", "Invalid regular expression in  Rate Currency field.  Please enter a valid expression." );
		            return false;
		        }
		        wtParam.setRateCurrencyFilter(wtPage.chkRateCurrency.getSelection(), op, val);
		        
		        op = FilterParameters.StringOperator.getFromString(wtPage.cmbAmountCurrency.getText());
		        val = wtPage.txtAmountCurrency.getText().trim();
		        if (wtPage.chkAmountCurrency.getSelection() && !isValidRegExpPattern(op, val)){
		        	MessageDialog.openError(new Shell(), "Error", "Invalid regular expression in  Amount Currency field.  Please enter a valid expression." );
		            return false;
		        }
		        wtParam.setAmountCurrencyFilter(wtPage.chkAmountCurrency.getSelection(), op, val);
		        // Reached only when every checked row has passed, so params is replaced only by a
		        // fully validated set.
		        params = new FilterParameters(wtParam);
	          	break;
	        // Schema is validated before the function name, although the page shows the function
	        // row first; the first failing checked row decides which error appears.
	        case 1:
	        	FilterParameters.Function funcParam = new FilterParameters.Function();
	        	FunctionSearchTab funcPage = (FunctionSearchTab)fCurrentPage;
	        	
	        	op = FilterParameters.StringOperator.getFromString(funcPage.cmbSchema.getText());
	        	val = funcPage.txtSchema.getText().trim();
	        	if(funcPage.chkSchema.getSelection() && ! isValidRegExpPattern(op, val)){
	        		MessageDialog.openError(new Shell(), "Error",  "Invalid regular expression in Schema field.  Please enter a valid expression." );
	        	    return false;
	        	}
	  	         	    
	        	funcParam.setSchemaNameFilter(funcPage.chkSchema.getSelection(), op, val);
	        	
	        	op = FilterParameters.StringOperator.getFromString(funcPage.cmbFunc.getText());
	        	val = funcPage.txtFunc.getText().trim();
	        	if(funcPage.chkFunc.getSelection() && ! isValidRegExpPattern(op, val)){
	        		MessageDialog.openError(new Shell(), "Error", "Invalid regular expression in Function field.  Please enter a valid expression." );
	        	    return false;
	        	}
	        	funcParam.setFuncNameFilter(funcPage.chkFunc.getSelection(), op, val);
	        	
	        	op = FilterParameters.StringOperator.getFromString(funcPage.cmbParam1.getText());
	        	val = funcPage.txtParam1.getText().trim();
	        	if(funcPage.chkParam1.getSelection() && ! isValidRegExpPattern(op, val)){
	        		MessageDialog.openError(new Shell(), "Error", "Invalid regular expression in " + "Parameter 1 field.  Please enter a valid expression." );
	        	    return false;
	        	}
	        	// Parameter rows 1 to 4 map to slots 0 to 3 of the function's parameter filters.
	        	funcParam.setParamFilter(0, funcPage.chkParam1.getSelection(), op, val);

	        	op = FilterParameters.StringOperator.getFromString(funcPage.cmbParam2.getText());
	        	val = funcPage.txtParam2.getText().trim();
	        	if(funcPage.chkParam2.getSelection() && ! isValidRegExpPattern(op, val)){
	        		MessageDialog.openError(new Shell(), "Error", "Invalid regular expression in " + "Parameter 2 field.  Please enter a valid expression." );
	        	    return false;
	        	}
	        	funcParam.setParamFilter(1, funcPage.chkParam2.getSelection(), op, val);

	        	op = FilterParameters.StringOperator.getFromString(funcPage.cmbParam3.getText());
	        	val = funcPage.txtParam3.getText().trim();
	        	if(funcPage.chkParam3.getSelection() && ! isValidRegExpPattern(op, val)){
	        		MessageDialog.openError(new Shell(), "Error", "Invalid regular expression in " + "Parameter 3 field.  Please enter a valid expression." );
	        	    return false;
	        	}
	        	funcParam.setParamFilter(2, funcPage.chkParam3.getSelection(), op, val);
	        	
	        	op = FilterParameters.StringOperator.getFromString(funcPage.cmbParam4.getText());
	        	val = funcPage.txtParam4.getText().trim();
	        	if(funcPage.chkParam4.getSelection() && ! isValidRegExpPattern(op, val)){
	        		MessageDialog.openError(new Shell(), "Error", "Invalid regular expression in " + "Parameter 4 field.  Please enter a valid expression." );
	        	    return false;
	        	}
	        	funcParam.setParamFilter(3, funcPage.chkParam4.getSelection(), op, val);
	        	
	        	// Replaces params only after all six rows have been handled.
	        	params = new FilterParameters(funcParam);
	        	break;
	        case 2:
	        	// Handles the operation page's two rows, operation name and rule name, both
	        	// validated as patterns.
	        	FilterParameters.Operation opParam = new FilterParameters.Operation();
	        	OperationSearchTab opPage = (OperationSearchTab)fCurrentPage;
	        	
	        	op = FilterParameters.StringOperator.getFromString(opPage.cmbOperation.getText());
	        	val = opPage.txtOperation.getText().trim();
	        	if(opPage.chkOperation.getSelection() && ! isValidRegExpPattern(op,val)){
	        		MessageDialog.openError(new Shell(), "Error", "Invalid regular expression in Operation field.  Please enter a valid expression." );
	        	    return false;
	        	}
	        	opParam.setOperationNameFilter(opPage.chkOperation.getSelection(), op, val);
		        	
	        	op = FilterParameters.StringOperator.getFromString(opPage.cmbRule.getText());
	        	val = opPage.txtRule.getText().trim();
	        	if(opPage.chkRule.getSelection() && ! isValidRegExpPattern(op,val)){
	        		MessageDialog.openError(new Shell(), "Error", "Invalid regular expression in Rule field.  Please enter a valid expression." );
	        	    return false;
	        	}
	        	opParam.setRuleNameFilter(opPage.chkRule.getSelection(), op, val);	        	
	        	params = new FilterParameters(opParam);
	        	break;
	        // An index without a case clears params, but the action still ends with the Search
	        // return code.
	        default:
	        	params = null;
	      }
	      // The return code is set after params is built, so code that sees 1025 can read
	      // getSearchParameters.
	      setReturnCode(1025);
	      return true;
	    }
	  
      // Any other button discards the result of an earlier Search.
      params = null;
	  return true;
	}
	  
	  /**
	   * Null unless the last action was a successful Search.
	   */
	  public FilterParameters getSearchParameters()
	  {
	    return params;
	  }
	  
	  /**
	   * False when no Search has succeeded. Otherwise it delegates to the typed parameter object
	   * that matches the params' type code, and gives false for a code outside 0 to 2.
	   */
	  public boolean isFilterSet()
	  {
		if (params == null)
		  return false;
			
		if(params.getType() == FilterDialog.TYPE){
			FilterParameters.WageType wtParam = (FilterParameters.WageType)this.params.getParameters();
			return wtParam.isFilterSet();
		}
		else if(params.getType() == 1){
			FilterParameters.Function funcParam = (FilterParameters.Function)this.params.getParameters();
			return funcParam.isFilterSet();
		}
		else if(params.getType() == 2){
			FilterParameters.Operation opParam = (FilterParameters.Operation)this.params.getParameters();
			return opParam.isFilterSet();
		}
		
		return false;
       }

	  /**
	   * Creates a checkbox with the given label and checked state; a null gd keeps the default
	   * layout data.
	   */
	  Button createFilterCheckBox(Composite parent, GridData gd, String label, boolean isSelected)
	  {
	    Button chkBox = new Button(parent, 32);
	    chkBox.setText(label);
	    if (gd != null)
	    	chkBox.setLayoutData(gd);
	    
	    if(isSelected)
	    	chkBox.setSelection(true);
	    else
	    	chkBox.setSelection(false);
	    
	    return chkBox;
	  }
	  
	  /**
	   * Fills a read-only style combo with the items in order and selects selectedIndex; SWT
	   * ignores an index out of range, which leaves nothing selected.
	   */
	  Combo createFilterComboBox(Composite parent, GridData gd, String[] items, int selectedIndex)
	  {
	    Combo cmbBox = new Combo(parent, 8);
	    for (String s : items)
	    	cmbBox.add(s);
	    
	    if (gd != null)
	    	cmbBox.setLayoutData(gd);
	    
	    cmbBox.select(selectedIndex);
	    return cmbBox;
	  }
	  
	  /**
	   * A null or empty val leaves the text box empty.
	   */
	  Text createFilterTextBox(Composite parent, GridData gd, String val)
	  {
	    Text txtBox = new Text(parent, 2048);
	    if (gd != null)
	    	txtBox.setLayoutData(gd);
	    
		if(val != null && val.length() > 0)
			txtBox.setText(val);
	    
	    return txtBox;
	  }

	  /**
	   * Ties a row's operator combo and value text to its checkbox: both are enabled when it is
	   * checked and disabled otherwise. Each row calls this once after it is built and again from
	   * its checkbox listener.
	   */
	  void setControlState(Button chkBox, Combo cmbBox, Text txtBox)
	  {
	    if (chkBox.getSelection()){
	    	cmbBox.setEnabled(true);
	    	txtBox.setEnabled(true);
	    }
	    else{
	    	cmbBox.setEnabled(false);  
	    	txtBox.setEnabled(false);
	    } 
	  } 
	  
	  /**
	   * Wage-type page with six rows: name, number, rate, rate currency, amount and amount
	   * currency. performAction reads its widget fields directly in case 0.
	   */
	  private class WageTypeSearchTab extends SearchPageDescriptor
	  {
		Button chkName;
		Button chkNumber;
		Button chkRate;
		Button chkRateCurrency;
		Button chkAmount;
		Button chkAmountCurrency;
		  
		Combo cmbName;
		Combo cmbNumber;
		Combo cmbRate;
		Combo cmbRateCurrency;
		Combo cmbAmount;
		Combo cmbAmountCurrency;
		  
		Text txtName;
		Text txtNumber;
		Text txtRate;
		Text txtRateCurrency;
		Text txtAmount;
		Text txtAmountCurrency;
		  
	    public WageTypeSearchTab(String label){
	      setLabel(label);
	    }
	    
	    /**
	     * Lays out one row per filter, each a checkbox, a combo and a text box, in a three-column
	     * grid. Rows are prefilled from oldParamsWT when present; otherwise they start unchecked,
	     * with the first operator and empty text.
	     */
	    public void createControl(Composite parent)
	    {
	      initializeDialogUnits(parent);
	      Composite body = new Composite(parent, 0);
	      body.setFont(parent.getFont());
	      GridLayout layout = new GridLayout();
	      layout.numColumns = 3;
	      body.setLayout(layout);
	      
	      // Fixed width hints give the combo and text columns the same width on every row.
	      GridData cmbBoxGridData = new GridData();
	      cmbBoxGridData.widthHint = 75; 
	      
	      GridData txtBoxGridData = new GridData();
	      txtBoxGridData.widthHint = 125; 
	      
	      // Name is a pattern row using the general string operator list, with the stored operator
	      // mapped back to its combo index.
	      chkName = FilterDialog.this.createFilterCheckBox(body, null, "Wage Type Name", (FilterDialog.this.oldParamsWT != null) ? FilterDialog.this.oldParamsWT.nameFilter.isSelected() : false);
	      cmbName = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.StringOperator.getOperators(), (FilterDialog.this.oldParamsWT != null) ? FilterParameters.StringOperator.getIndex(FilterDialog.this.oldParamsWT.nameFilter.getOperator()) : 0);
	      txtName = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsWT != null) ? FilterDialog.this.oldParamsWT.nameFilter.getValue() : "");
	      // Applied once so the initial enabled state matches the prefilled checkbox, before the
	      // listener takes over.
	      FilterDialog.this.setControlState(chkName, cmbName, txtName);
	      chkName.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkName, cmbName, txtName);  
	          }
	      });
	      
	      // Number, rate and amount rows use the number operator list and its getIndex.
	      chkNumber = FilterDialog.this.createFilterCheckBox(body, null, "Number", (FilterDialog.this.oldParamsWT != null)? FilterDialog.this.oldParamsWT.numberFilter.isSelected() : false);
	      cmbNumber = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.NumberOperator.getOperators(), (FilterDialog.this.oldParamsWT != null) ? FilterParameters.NumberOperator.getIndex(FilterDialog.this.oldParamsWT.numberFilter.getOperator()) : 0);
	      txtNumber = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsWT != null) ? FilterDialog.this.oldParamsWT.numberFilter.getValue() : "");
	      FilterDialog.this.setControlState(chkNumber, cmbNumber, txtNumber);
	      chkNumber.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkNumber, cmbNumber, txtNumber);  
	          }
	        });
	      
	      chkRate = FilterDialog.this.createFilterCheckBox(body, null, "Rate", (FilterDialog.this.oldParamsWT != null) ? FilterDialog.this.oldParamsWT.rateFilter.isSelected() : false);
	      cmbRate = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.NumberOperator.getOperators(), (FilterDialog.this.oldParamsWT != null) ? FilterParameters.NumberOperator.getIndex(FilterDialog.this.oldParamsWT.rateFilter.getOperator()) : 0);
	      txtRate = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsWT != null) ? FilterDialog.this.oldParamsWT.rateFilter.getValue() : "");
	      FilterDialog.this.setControlState(chkRate, cmbRate, txtRate);
	      chkRate.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkRate, cmbRate, txtRate);  
	          }
	        });
	      
	      // In the currency rows, combo index 3 keeps the value text disabled even when the row is
	      // checked. The checkbox and combo listeners below reapply this after each change.
	      chkRateCurrency = FilterDialog.this.createFilterCheckBox(body, null, "Rate currency",  (FilterDialog.this.oldParamsWT != null) ? FilterDialog.this.oldParamsWT.rateCurrencyFilter.isSelected() : false);
	      cmbRateCurrency = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.StringOperator.getCurrencyOperators(), (FilterDialog.this.oldParamsWT != null) ? FilterParameters.StringOperator.getIndex(FilterDialog.this.oldParamsWT.rateCurrencyFilter.getOperator()) : 0);
	      txtRateCurrency = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsWT != null) ? FilterDialog.this.oldParamsWT.rateCurrencyFilter.getValue() : "");
	      FilterDialog.this.setControlState(chkRateCurrency, cmbRateCurrency, txtRateCurrency);
	      if(cmbRateCurrency.getSelectionIndex() == 3)
	    	  txtRateCurrency.setEnabled(false);
	      
	      // setControlState re-enables the text when the row is checked, so index 3 is checked
	      // again afterwards to disable it.
	      chkRateCurrency.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkRateCurrency, cmbRateCurrency, txtRateCurrency);  
	        	  if(cmbRateCurrency.getSelectionIndex() == 3)
	        		  txtRateCurrency.setEnabled(false);
	          }
	        });
	      
	      // Choosing index 3 also clears the text, so no leftover value is stored with that
	      // operator; any other index enables the text again.
	      cmbRateCurrency.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  if(cmbRateCurrency.getSelectionIndex() == 3){
	        		  txtRateCurrency.setText("");
	        		  txtRateCurrency.setEnabled(false);
	        	  }
	        	  else
	        		  txtRateCurrency.setEnabled(true);
	          }
	        });
	      
	      chkAmount = FilterDialog.this.createFilterCheckBox(body, null, "Amount", (FilterDialog.this.oldParamsWT != null) ? FilterDialog.this.oldParamsWT.amountFilter.isSelected() : false);
	      cmbAmount = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.NumberOperator.getOperators(), (FilterDialog.this.oldParamsWT != null) ? FilterParameters.NumberOperator.getIndex(FilterDialog.this.oldParamsWT.amountFilter.getOperator()) : 0);
	      txtAmount = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsWT != null) ? FilterDialog.this.oldParamsWT.amountFilter.getValue() : "");
	      FilterDialog.this.setControlState(chkAmount, cmbAmount, txtAmount);
	      chkAmount.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkAmount, cmbAmount, txtAmount);  
	          }
	        });
	      
	      chkAmountCurrency = FilterDialog.this.createFilterCheckBox(body, null, "Amount currency", (FilterDialog.this.oldParamsWT != null)? FilterDialog.this.oldParamsWT.amountCurrencyFilter.isSelected() : false);
	      cmbAmountCurrency = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.StringOperator.getCurrencyOperators(), (FilterDialog.this.oldParamsWT != null)? FilterParameters.StringOperator.getIndex(FilterDialog.this.oldParamsWT.amountCurrencyFilter.getOperator()) : 0);
	      txtAmountCurrency = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsWT != null)? FilterDialog.this.oldParamsWT.amountCurrencyFilter.getValue() : "");
	      FilterDialog.this.setControlState(chkAmountCurrency, cmbAmountCurrency, txtAmountCurrency);
	      if(cmbAmountCurrency.getSelectionIndex() == 3)
	    	  txtAmountCurrency.setEnabled(false);
	      
	      chkAmountCurrency.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkAmountCurrency, cmbAmountCurrency, txtAmountCurrency);  
	        	  if(cmbAmountCurrency.getSelectionIndex() == 3)
	        		  txtAmountCurrency.setEnabled(false);
	          }
	        });
	      
	      cmbAmountCurrency.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  if(cmbAmountCurrency.getSelectionIndex() == 3){
	        		  txtAmountCurrency.setText("");
	        		  txtAmountCurrency.setEnabled(false);
	        	  }
	        	  else
	        		  txtAmountCurrency.setEnabled(true);
	          }
	        });
	      
	      // Registers body as the page control; createPageControl checks for it to detect success.
	      this.setControl(body);
	    }
	  }
  
	  /**
	   * Function page with six pattern rows: function name, schema name and parameters 1 to 4.
	   * performAction reads its widget fields directly in case 1.
	   */
	  private class FunctionSearchTab extends SearchPageDescriptor
	  {
		Button chkSchema;
		Button chkFunc;
		Button chkParam1;
		Button chkParam2;
		Button chkParam3;
		Button chkParam4;
		  
		Combo cmbSchema;
		Combo cmbFunc;
		Combo cmbParam1;
		Combo cmbParam2;
		Combo cmbParam3;
		Combo cmbParam4;
		
	    Text txtSchema;
	    Text txtFunc;
	    Text txtParam1;
	    Text txtParam2;
	    Text txtParam3;
	    Text txtParam4;
	          
	    public FunctionSearchTab(String label){
	      setLabel(label);
	    }
	    
	    /**
	     * The function name row is placed above the schema row, unlike the order performAction
	     * checks them in. The parameter rows show the function-parameter operator list but map the
	     * stored operator back with StringOperator.getIndex.
	     */
	    public void createControl(Composite parent)
	    {
	      initializeDialogUnits(parent);
	      Composite body = new Composite(parent, 0);
	      body.setFont(parent.getFont());
	      GridLayout layout = new GridLayout();
	      layout.numColumns = 3;
	      body.setLayout(layout);
	      
	      GridData cmbBoxGridData = new GridData();
	      cmbBoxGridData.widthHint = 75; 
	      
	      GridData txtBoxGridData = new GridData();
	      txtBoxGridData.widthHint = 125; 
	      
	      // Prefilled from oldParamsFU when present; otherwise the row starts unchecked, with
	      // index 0 and empty text.
	      chkFunc = FilterDialog.this.createFilterCheckBox(body, null, "Function Name", (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.funcNameFilter.isSelected() : false);
	      cmbFunc = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.StringOperator.getOperators(), (FilterDialog.this.oldParamsFU != null) ? FilterParameters.StringOperator.getIndex(FilterDialog.this.oldParamsFU.funcNameFilter.getOperator()) : 0);
	      txtFunc = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.funcNameFilter.getValue() : "");
	      FilterDialog.this.setControlState(chkFunc, cmbFunc, txtFunc);
	      chkFunc.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkFunc, cmbFunc, txtFunc);  
	          }
	      });
	      
	      chkSchema = FilterDialog.this.createFilterCheckBox(body, null, "Schema Name", (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.schemaNameFilter.isSelected() : false);
	      cmbSchema = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.StringOperator.getOperators(), (FilterDialog.this.oldParamsFU != null) ? FilterParameters.StringOperator.getIndex(FilterDialog.this.oldParamsFU.schemaNameFilter.getOperator()) : 0);
	      txtSchema = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.schemaNameFilter.getValue() : "");
	      FilterDialog.this.setControlState(chkSchema, cmbSchema, txtSchema);
	      chkSchema.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkSchema, cmbSchema, txtSchema);  
	          }
	        });
	      
	      // paramsFilter[0] to paramsFilter[3] hold the previous settings of parameter rows 1 to
	      // 4.
	      chkParam1 = FilterDialog.this.createFilterCheckBox(body, null, "Parameter 1", (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.paramsFilter[0].isSelected() : false);
	      cmbParam1 = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.StringOperator.getFuncParamOperators(), (FilterDialog.this.oldParamsFU != null) ? FilterParameters.StringOperator.getIndex(FilterDialog.this.oldParamsFU.paramsFilter[0].getOperator()) : 0 );
	      txtParam1 = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.paramsFilter[0].getValue() : "");
	      FilterDialog.this.setControlState(chkParam1, cmbParam1, txtParam1);
	      chkParam1.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkParam1, cmbParam1, txtParam1);  
	          }
	        }); 
	      
	      chkParam2 = FilterDialog.this.createFilterCheckBox(body, null, "Parameter 2", (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.paramsFilter[1].isSelected() : false);
	      cmbParam2 = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.StringOperator.getFuncParamOperators(), (FilterDialog.this.oldParamsFU != null) ? FilterParameters.StringOperator.getIndex(FilterDialog.this.oldParamsFU.paramsFilter[1].getOperator()) : 0);
	      txtParam2 = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.paramsFilter[1].getValue() : "");
	      FilterDialog.this.setControlState(chkParam2, cmbParam2, txtParam2);
	      chkParam2.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkParam2, cmbParam2, txtParam2);  
	          }
	        });
	      
	      chkParam3 = FilterDialog.this.createFilterCheckBox(body, null, "Parameter 3", (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.paramsFilter[2].isSelected() : false);
	      cmbParam3 = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.StringOperator.getFuncParamOperators(), (FilterDialog.this.oldParamsFU != null) ? FilterParameters.StringOperator.getIndex(FilterDialog.this.oldParamsFU.paramsFilter[2].getOperator()) : 0);
	      txtParam3 = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.paramsFilter[2].getValue() : "");
	      FilterDialog.this.setControlState(chkParam3, cmbParam3, txtParam3);
	      chkParam3.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkParam3, cmbParam3, txtParam3);  
	          }
	        });

	      chkParam4 = FilterDialog.this.createFilterCheckBox(body, null, "Parameter 4", (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.paramsFilter[3].isSelected() : false);
	      cmbParam4 = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.StringOperator.getFuncParamOperators(), (FilterDialog.this.oldParamsFU != null) ? FilterParameters.StringOperator.getIndex(FilterDialog.this.oldParamsFU.paramsFilter[3].getOperator()) : 0);
	      txtParam4 = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsFU != null) ? FilterDialog.this.oldParamsFU.paramsFilter[3].getValue() : "");
	      FilterDialog.this.setControlState(chkParam4, cmbParam4, txtParam4);
	      chkParam4.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkParam4, cmbParam4, txtParam4);  
	          }
	        });
	      
	      this.setControl(body);
	    }
	  }
	  
	  /**
	   * Operation page with two pattern rows, operation name and rule name, read directly by
	   * performAction in case 2.
	   */
	  private class OperationSearchTab extends SearchPageDescriptor
	  {
		Button chkOperation;
		Button chkRule;  

		Combo cmbOperation;
		Combo cmbRule;

	    Text txtOperation;
	    Text txtRule;
		  
	    public OperationSearchTab(String label){
	      setLabel(label);
	    }
	    
	    /**
	     * Builds the two rows in a three-column grid, prefilled from oldParamsOP when present,
	     * with the same checkbox-driven enabling as the other pages.
	     */
	    public void createControl(Composite parent)
	    {
	      initializeDialogUnits(parent);
	      Composite body = new Composite(parent, 0);
	      body.setFont(parent.getFont());
	      GridLayout layout = new GridLayout();
	      layout.numColumns = 3;
	      body.setLayout(layout);
	      
	      GridData cmbBoxGridData = new GridData();
	      cmbBoxGridData.widthHint = 75; 
	      
	      GridData txtBoxGridData = new GridData();
	      txtBoxGridData.widthHint = 125; 
	      
	      chkOperation = FilterDialog.this.createFilterCheckBox(body, null, "Operation Name", (FilterDialog.this.oldParamsOP != null) ? FilterDialog.this.oldParamsOP.operationNameFilter.isSelected() : false);
	      cmbOperation = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.StringOperator.getOperators(), (FilterDialog.this.oldParamsOP != null) ? FilterParameters.StringOperator.getIndex(FilterDialog.this.oldParamsOP.operationNameFilter.getOperator()) : 0);
	      txtOperation = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsOP != null) ? FilterDialog.this.oldParamsOP.operationNameFilter.getValue() : "");
	      FilterDialog.this.setControlState(chkOperation, cmbOperation, txtOperation);
	      chkOperation.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkOperation, cmbOperation, txtOperation);  
	          }
	        });
	      
	      chkRule = FilterDialog.this.createFilterCheckBox(body, null, "Rule Name", (FilterDialog.this.oldParamsOP != null) ? FilterDialog.this.oldParamsOP.ruleNameFilter.isSelected() : false);
	      cmbRule = FilterDialog.this.createFilterComboBox(body, cmbBoxGridData, FilterParameters.StringOperator.getOperators(), (FilterDialog.this.oldParamsOP != null) ? FilterParameters.StringOperator.getIndex(FilterDialog.this.oldParamsOP.ruleNameFilter.getOperator()) : 0);
	      txtRule = FilterDialog.this.createFilterTextBox(body, txtBoxGridData, (FilterDialog.this.oldParamsOP != null) ? FilterDialog.this.oldParamsOP.ruleNameFilter.getValue() : "");
	      FilterDialog.this.setControlState(chkRule, cmbRule, txtRule);
	      chkRule.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  FilterDialog.this.setControlState(chkRule, cmbRule, txtRule);  
	          }
	        });
	      
	      // Registers body as the page control; createPageControl checks for it to detect success.
	      this.setControl(body);
	    }
	  }
  }
