/*
 * Lists the problems and tasks of the wage type's compilation unit in a collapsible "Errors and
 * Alerts" section of the wage type editor form. refresh rebuilds the table from getData, which
 * uses getMarkers to refill the shared markers field. Each marker message is translated by the
 * static translator, when it initialised, and its severity is mapped to an InfoItem type. Java
 * editor error annotations whose text matches no marker message are then added. Selecting a row
 * shows its message in the status line, and a listener registered with DiffUtils in createContent
 * re-runs refresh; dispose removes that listener and disposes the collected images.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.info;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor;
import com.sap.rnz.payrollconfigurator.views.problems.JavaToPayrollErrors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ErrorSection extends SectionPart {

	private static final String JAVAEDITOR_ERROR_TYPE = "org.eclipse.jdt.ui.error";
	/**
	 * Shared by every instance and set once in the static block. It is null when initialize
	 * returns false, and getData then shows the raw Java messages.
	 */
	private static JavaToPayrollErrors errorTranslator;
	
	static {
		errorTranslator = new JavaToPayrollErrors();
		if(!errorTranslator.initialize())
			errorTranslator = null;
	}
	
	private Table table;
	private TableViewer tableViewer;
	FormPage page;
	WageTypeEditor editor;
	Vector images = new Vector();
	List markers = new ArrayList();
	IPropertyListener propertyListener;

	public ErrorSection(FormPage page, Composite parent) {
		// TWISTIE with EXPANDED makes the section collapsible and open at first.
		super(parent, page.getEditor().getToolkit(), ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED);
		// Registers the part with the page's managed form; the markStale calls below act through
		// that form.
		initialize(page.getManagedForm());
		this.page = page;
		editor = (WageTypeEditor) page.getEditor();
		createContent(getSection(), page.getEditor().getToolkit());
	}
	
	/**
	 * @see org.eclipse.ui.forms.AbstractFormPart#dispose()
	 */
	public void dispose() {
		super.dispose();
		// Unregistering keeps DiffUtils from calling refresh on this part once its table is gone.
		DiffUtils.removePropertyListener(propertyListener);
	    for(Iterator iter = images.iterator(); iter.hasNext();) {
	        Image img = (Image) iter.next();
	        img.dispose();
	    }
	}

	private void createContent(Section section, FormToolkit toolkit) {
		section.setTitleBarBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(new RGB(255, 255, 255)));
		section.setTitleBarGradientBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(new RGB(255, 255, 255)));
		section.setText("Errors and Alerts");

		editor.addPropertyListener(new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				// Reacts only to this editor's own events with property id 513, and only marks the
				// part stale instead of rebuilding the list at once.
				if ((source == editor) && (propId == 513)) {
					markStale();
				}
			}
		});

		Composite body = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		body.setLayout(layout);

		table = toolkit.createTable(body, SWT.NULL);
		table.setLinesVisible(false);
		table.setHeaderVisible(false);
		table.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        TableLayout tlayout = new TableLayout();

        new TableColumn(table, SWT.NONE);
		// One column with weight 100 and minimum width 320, so it takes the whole table width.
		tlayout.addColumnData(new ColumnWeightData(100,320));
		table.setLayout(tlayout);
		tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(new InfoContentProvider());
		tableViewer.setLabelProvider(new InfoLabelProvider(tableViewer));
        // Empty selections and elements that are not InfoItems are ignored; otherwise the first
        // selected item's message goes to the editor's status line.
        tableViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
            	if (event.getSelection() instanceof IStructuredSelection) {
            		IStructuredSelection sel = (IStructuredSelection) event.getSelection();
            		if( sel.isEmpty() ) return;
            		Object data = sel.getFirstElement();
            		if( data != null ) {
            			if( data instanceof InfoItem ) {
            				InfoItem infoItem = (InfoItem)data;
            				IStatusLineManager statusBar = editor.getEditorSite().getActionBars().getStatusLineManager();
            				statusBar.setMessage(infoItem.getMsg());
            			}
            		}
            	}
            }
        });

		propertyListener = new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				// Runs the update through the plugin's UI helper. Property ids 1 and 2 both mark
				// the part stale and rebuild the list; any other id does nothing.
				PayrollconfiguratorPlugin.executeUI( new Runnable() {
					public void run() {
						if (propId == 1) {
							markStale();
							refresh();
						} else if (propId == 2) {
							markStale();
							refresh();
						}
					}
				});
			}
		};
		DiffUtils.addPropertyListener(propertyListener);


		section.setClient(body);
	}

	public void refresh() {
		// Each refresh builds a new list and replaces the viewer input, so stale rows are not
		// kept.
		ArrayList<InfoItem> al = getData();
		tableViewer.setInput(al);
		super.refresh();
	}

	private ArrayList<InfoItem> getData() {
		ArrayList<InfoItem> ret = new ArrayList();
		// Holds the untranslated Java messages, because annotation text is compared against these
		// and not against the translated text.
		Set translated = new HashSet();
		try {
			IMarker marker;

			markers = getMarkers();
			for (Iterator iter = markers.iterator(); iter.hasNext();) {
				marker = (IMarker) iter.next();
				// Search result markers are not shown at all.
				if( marker.isSubtypeOf("org.eclipse.search.searchmarker") )
					continue;
				String javaMessage = marker.getAttribute(IMarker.MESSAGE, ""); //$NON-NLS-1$
				String message = null;
				if(errorTranslator != null)
					message = errorTranslator.translate(javaMessage, 0);
				else
					message = javaMessage;
				// A missing severity reads as 0, which equals IMarker.SEVERITY_INFO, so such
				// problem markers show as INFO. A value outside the three cases leaves setType
				// uncalled.
				int severity = marker.getAttribute(IMarker.SEVERITY, 0);
				InfoItem infoItem = new InfoItem();
                if (marker.isSubtypeOf(IMarker.PROBLEM)) {
                	switch(severity) {
	                	case IMarker.SEVERITY_INFO:
	                		infoItem.setType(InfoItem.InfoItemType.INFO);
	                		break;
	                	case IMarker.SEVERITY_WARNING:
	                		infoItem.setType(InfoItem.InfoItemType.WARNING);
	                		break;
	                	case IMarker.SEVERITY_ERROR:
	                		infoItem.setType(InfoItem.InfoItemType.ERROR);
	                		break;
                	}
                } else {
                	// Every marker that is not a problem marker is shown as a TASK.
                	infoItem.setType(InfoItem.InfoItemType.TASK);
                }

                infoItem.setMsg(message);
				ret.add(infoItem);
				translated.add(javaMessage);
			}
			//also check if there are any errors left after updating the compilation unit
			//which didn't get marked by marker so far
			IAnnotationModel annotModel = JavaUI.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
			if (annotModel != null) {
				for (Iterator iter = annotModel.getAnnotationIterator(); iter.hasNext();) {
					org.eclipse.jface.text.source.Annotation annotation = (org.eclipse.jface.text.source.Annotation) iter.next();
					String message = null;
					message = annotation.getText();
					// Only Java editor error annotations are added. For example, if a marker and
					// an annotation both carry "x cannot be resolved", that error appears once,
					// from the marker.
					if (annotation.getType().equals(JAVAEDITOR_ERROR_TYPE)) {
						if (!translated.contains(message))
							ret.add(new InfoItem(message,InfoItem.InfoItemType.ERROR));
					}
				}
			}
		} catch (CoreException ce) {
			// A CoreException ends the scan early, but the items gathered so far are still
			// returned.
			PayrollconfiguratorPlugin.log(ce);
		}
		return ret;
	}

	private List getMarkers() throws CoreException {
		IResource resource = editor.getMainElement().getCompilationUnit().getResource();
		// Refills the field in place, so markers always holds the latest lookup. A null type with
		// includeSubtypes true and DEPTH_INFINITE returns markers of every type on the resource
		// and below it.
		markers.clear();
		markers.addAll(Arrays.asList(resource.findMarkers(null, true, IResource.DEPTH_INFINITE)));
		return markers;
	}
}
