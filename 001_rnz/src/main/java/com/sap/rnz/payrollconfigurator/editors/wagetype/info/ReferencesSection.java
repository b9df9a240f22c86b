/*
 * Shows the list of elements that refer to the editor's main element as a one-column table inside
 * a collapsible form section. The constructor builds the section, then createContent wires a
 * TableViewer to the main element's references, registers a property listener and starts the
 * reference calculation. A property change with id 0 from the main element runs
 * updateReferencesViewer again, and dispose removes that listener. Selecting a tree-node row moves
 * the editor's focus element, and opening a row is handled by PayrollOpenListener.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.info;

import com.sap.rnz.payrollconfigurator.PayrollDecoratingLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollOpenListener;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.IReferenceableElement;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The "Where Used" details section of the Wage Type Editor, displays a list of
 * references to the element.
 * 
 */
public class ReferencesSection extends SectionPart {

    private Table table;
    private TableViewer viewer;

    /**
     * Each row shows the element built by ElementFactory from the reference's compilation unit
     * rather than the reference itself, using the inherited getImage and getText. Other columns
     * and other element types get no image and no text.
     */
    class TableLabelProvider extends PayrollDecoratingLabelProvider implements ITableLabelProvider {
        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            if (columnIndex == 0 && element instanceof ILightWeightJavaElement) {
                ICompilationUnit compunit = ((ILightWeightJavaElement) element).getCompilationUnit();

                return getImage(ElementFactory.getElement(compunit));
            }
            return null;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            if (columnIndex == 0 && element instanceof ILightWeightJavaElement) {
                ICompilationUnit compunit = ((ILightWeightJavaElement) element).getCompilationUnit();

                return getText(ElementFactory.getElement(compunit));
            }
            return null;
        }

    }

    /**
     * Ignores changes from any source other than the editor's current main element, and any
     * property id other than 0.
     */
    private IPropertyListener referencesListener = new IPropertyListener() {
        public void propertyChanged(Object source, int propId) {
            if ((source == editor.getMainElement()) && (propId == 0)) {
                updateReferencesViewer();
            }
        }
    };
    WageTypeEditor editor;
    IReferenceableElement mainElement;

    /**
     * Create a {@link ReferencesSection} section for the specified
     * <code>page</code> inside the <code>parent</code>
     * @param page 
     * @param parent 
     */
    public ReferencesSection(FormPage page, Composite parent) {
        // initialize must run before createContent so that getManagedForm works in
        // updateReferencesViewer. The editor must also be stored first, because createContent
        // reads the main element from it.
        super(parent, page.getEditor().getToolkit(), Section.TWISTIE | Section.EXPANDED);
        initialize(page.getManagedForm());
        editor = (WageTypeEditor) page.getEditor();
        createContent(getSection(), page.getEditor().getToolkit());
    }

    @Override
    public void dispose() {
        super.dispose();
        // mainElement stays null if createContent never reached its assignment, so there is then
        // no listener to remove.
        if (mainElement != null) {
            mainElement.removePropertyListener(referencesListener);
        }
    }

    /**
     * Create content of the references section
     * @param section 
     * @param toolkit 
     */
    protected void createContent(Section section, FormToolkit toolkit) {
        // create the heading
        section.setTitleBarBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(new RGB(0xFF, 0xFF, 0xFF)));
        // Both the plain and the gradient title bar colours are white, so the title bar has no
        // visible gradient.
        section.setTitleBarGradientBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(new RGB(0xFF, 0xFF, 0xFF)));
        section.setText("Where Used");

        // spawn the root composite for the section
        Composite body = toolkit.createComposite(section);
        GridLayout layout = new GridLayout();
        body.setLayout(layout);

        table = toolkit.createTable(body, 0);
        table.setLinesVisible(false);
        table.setHeaderVisible(false);
        table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        TableLayout tlayout = new TableLayout();
        new TableColumn(table, SWT.NONE);
        // The single column takes all the width with weight 100 and never shrinks below 320
        // pixels.
        tlayout.addColumnData(new ColumnWeightData(100, 320));
        table.setLayout(tlayout);

        viewer = new TableViewer(table);
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(new TableLabelProvider());
        viewer.addOpenListener(new PayrollOpenListener());

        // Only the first selected element counts, and only when it is a PayrollTreeNode; an empty
        // selection changes nothing.
        viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                if (event.getSelection() instanceof IStructuredSelection) {
                    IStructuredSelection sel = (IStructuredSelection) event.getSelection();
                    if (sel.isEmpty()) {
                        return;
                    }
                    if (sel.getFirstElement() instanceof PayrollTreeNode) {
                        editor.setFocusElement(((PayrollTreeNode) sel.getFirstElement()).getValue());
                    }
                }
            }
        });

        mainElement = editor.getMainElement();
        // The listener is registered before calculateReferences, so a property change raised by
        // the calculation still reaches updateReferencesViewer. The direct call after it shows any
        // references that are already valid.
        mainElement.addPropertyListener(referencesListener);
        mainElement.calculateReferences();
        updateReferencesViewer();
        
        section.setClient(body);
    }

    void updateReferencesViewer() {
        // Covers calls made before createContent has assigned the main element.
        if (mainElement == null) {
            return;
        }
        // While references are not valid, only the rows already shown are refreshed and no new
        // input is set. A later property change with id 0 runs this method again.
        if (! mainElement.isValidReferences()) {
            viewer.refresh();
            return;
        }
        if (viewer.getContentProvider() == null) {
            return;
        }
        // setInput replaces all rows with the current references. reflow(true) then recomputes the
        // form layout, because a different number of rows changes the section's height.
        PayrollconfiguratorPlugin.executeUI(new Runnable() {
            public void run() {
                viewer.setInput(mainElement.getReferences());
                viewer.refresh();
                getManagedForm().reflow(true);
            }
        });
    }

    @Override
    public void refresh() {
        super.refresh();
        // After the base refresh, the form is laid out again with reflow(false).
        this.getManagedForm().getForm().reflow(false);
    }
}
