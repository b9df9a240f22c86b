/*
 * Shows, in a collapsible "Differences" section of the wage type editor, a one-column list of the
 * attribute differences between the two sides of the wage type's comparison node, plus link items
 * for valuation, characteristic and FI posting diffs. refresh rebuilds the list through getData,
 * which turns compareAttributes results into change, addition and deletion items and then appends
 * the link items. Selecting a link item jumps to the matching section of the overview page. Editor
 * property 513 only marks the part stale, while DiffUtils events 1 and 2 mark it stale and refresh
 * it through executeUI.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.info;

import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.editors.wagetype.IPeriodsDropDownListener;
import com.sap.rnz.payrollconfigurator.editors.wagetype.OverviewPage;
import com.sap.rnz.payrollconfigurator.editors.wagetype.PeriodsDropDownActionItem;
import com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.wagetype.Characteristic;
import com.sap.rnz.payrollconfigurator.model.wagetype.FIPosting;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations;
import com.sap.rnz.util.IPeriod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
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
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class DiffSection extends SectionPart {

	private Table table;
	private TableViewer tableViewer;
	FormPage page;
	WageTypeEditor editor;

	/**
	 * Pairs one attribute's name and value from the left resource node with those from the right;
	 * a null name and value on one side means the attribute exists only on the other side.
	 */
	class AttrDiffExplanation {
		String leftAttrName;
		String leftAttrValue;
		String rightAttrName;
		String rightAttrValue;

		AttrDiffExplanation(String lan, String lav, String ran, String rav) {
			this.leftAttrName = lan;
			this.leftAttrValue = lav;
			this.rightAttrName = ran;
			this.rightAttrValue = rav;
		}
	}

	Vector<Image> images = new Vector();
	List markers = new ArrayList();
	IPropertyListener propertyListener;

	/**
	 * page and editor are assigned before createContent runs, because createContent registers a
	 * listener on editor and its selection handler reads page.
	 */
	public DiffSection(FormPage page, Composite parent) {
		super(parent, page.getEditor().getToolkit(), ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED);
		initialize(page.getManagedForm());
		this.page = page;
		editor = (WageTypeEditor) page.getEditor();
		createContent(getSection(), page.getEditor().getToolkit());
	}

	/**
	 * @see org.eclipse.ui.forms.AbstractFormPart#dispose()
	 */
	public void dispose() {
		// Also unregisters the listener added to DiffUtils in createContent, so DiffUtils no
		// longer calls refresh on this disposed part, and disposes each image held in images.
		super.dispose();
		DiffUtils.removePropertyListener(propertyListener);
		for (Iterator iter = images.iterator(); iter.hasNext();) {
			Image img = (Image) iter.next();
			img.dispose();
		}
	}

	private void createContent(Section section, FormToolkit toolkit) {
		section.setTitleBarBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(new RGB(255, 255, 255)));
		section.setTitleBarGradientBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(new RGB(255, 255, 255)));
		section.setText("Differences");

		editor.addPropertyListener(new IPropertyListener() {
			@Override
			public void propertyChanged(Object source, int propId) {
				// Property 513 from this editor only flags the part stale and leaves the rebuild
				// to the managed form's next refresh of stale parts.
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

		// The single column has weight 100 and a minimum width of 320, so it takes the whole table
		// width.
		new TableColumn(table, SWT.NONE);
		tlayout.addColumnData(new ColumnWeightData(100, 320));
		table.setLayout(tlayout);
		tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(new InfoContentProvider());
		tableViewer.setLabelProvider(new InfoLabelProvider(tableViewer));
		// Once a selection settles, a link item expands its target section on the overview page,
		// scrolls to it and focuses it; every selected InfoItem, link or not, puts its message on
		// the status line.
		tableViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if (!(event.getSelection() instanceof IStructuredSelection))
					return;
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (sel.isEmpty())
					return;
				Object element = sel.getFirstElement();
				if (!(element instanceof InfoItem))
					return;
				InfoItem infoItem = (InfoItem) element;

				SectionPart part = null;
				// Only VAL_LINK, CHAR_LINK and FICO_LINK items have a target, and the cast
				// requires this section to sit on an OverviewPage; CHANGE, ADDITION and DELETION
				// items leave part null and only set the status message.
				if (infoItem.getType() == InfoItem.InfoItemType.VAL_LINK) {
					part = ((OverviewPage) page).getValuationSection();
				} else if (infoItem.getType() == InfoItem.InfoItemType.CHAR_LINK) {
					part = ((OverviewPage) page).getCharacteristicSection();
				} else if (infoItem.getType() == InfoItem.InfoItemType.FICO_LINK) {
					part = ((OverviewPage) page).getFiCoPostingSection();
				}
				if (part != null) {
					// When the diff is tied to a period, the target section is first switched to
					// that period, as if the period's text had been chosen in its period
					// drop-down.
					if ((part instanceof IPeriodsDropDownListener) && (infoItem.getData() instanceof DiffDescriptor)) {
						IPeriodsDropDownListener ddl = (IPeriodsDropDownListener) part;
						DiffDescriptor diff = (DiffDescriptor) infoItem.getData();
						if (diff.data instanceof IPeriod) {
							ddl.doAction(new PeriodsDropDownActionItem(diff.data.toString(), diff));
						}
					}
					part.getSection().setExpanded(true);
					// Moving the scrolled form's origin to the section's location brings the
					// expanded section into view.
					Point p = part.getSection().getLocation();
					((ScrolledForm)page.getPartControl()).setOrigin(p);
					part.getSection().setFocus();
				}
				IStatusLineManager statusBar = editor.getEditorSite().getActionBars().getStatusLineManager();
				statusBar.setMessage(infoItem.getMsg());
			}
		});

		propertyListener = new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				// Ids 1 and 2 both mark the part stale and rebuild the list at once; any other id
				// is ignored. The work goes through executeUI because refresh sets the table
				// viewer's input.
				PayrollconfiguratorPlugin.executeUI(new Runnable() {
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

	/**
	 * Rebuilds the whole item list on each call and hands it to the viewer; super.refresh then
	 * clears the part's stale and dirty flags.
	 */
	public void refresh() {
		ArrayList<InfoItem> al = getData();
		tableViewer.setInput(al);
		super.refresh();
	}

	/**
	 * Items come in a fixed order: attribute items first, then valuation, characteristic and FI
	 * posting links, which is the order the table shows. DiffUtils analyses the wage type on every
	 * call, before its diff node and diff lists are read.
	 */
	private ArrayList<InfoItem> getData() {
		ArrayList<InfoItem> ret = new ArrayList();
		WageType wt = (WageType) editor.getMainElement();
		DiffUtils.analyzeElement(wt);

		// Find diffs for attributes
		IResource resource = wt.getResource();
		IProject project = resource.getProject();
		DiffNode thisnode = DiffUtils.getDiffNode(wt.getResource(), project);
		// Without a diff node no attribute items are built, but the link items below are still
		// gathered.
		if (thisnode != null) {
			ResourceNode leftnode = (ResourceNode) thisnode.getLeft();
			ResourceNode rightnode = (ResourceNode) thisnode.getRight();

			Map diffs = compareAttributes(leftnode, rightnode);

			for (Iterator iterator = diffs.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				AttrDiffExplanation diff = (AttrDiffExplanation) diffs.get(key);
				InfoItem infoItem = new InfoItem();
				// Both sides having name and value makes a change, reported as the right value
				// changed to the left one; only the right side makes a deletion; anything else is
				// an addition. Example: right x="1" and left x="2" gives 'x value "1" was changed
				// to "2"'.
				if ((diff.rightAttrName != null) && (diff.rightAttrValue != null)) {
					if ((diff.leftAttrName != null) && (diff.leftAttrValue != null)) {
						// changed
						String rval = null;
						String lval = null;
						infoItem.setType(InfoItem.InfoItemType.CHANGE);
						if (diff.rightAttrValue != null)
							rval = diff.rightAttrValue;
						else
							rval = "";
						if (diff.leftAttrValue != null)
							lval = diff.leftAttrValue;
						else
							lval = "";
						infoItem.setMsg("Attributes: " + diff.rightAttrName + " value \"" + rval + "\" was changed to \"" + lval + "\"");
					} else {
						// check if there is a value attached to the deleted node
						infoItem.setType(InfoItem.InfoItemType.DELETION);
						if (diff.rightAttrValue != null)
							infoItem.setMsg("Attributes: " + "\"" + diff.rightAttrName + "\" with value \"" + diff.rightAttrValue + "\" was deleted.");
						else
							infoItem.setMsg("Attributes: " + "\"" + diff.rightAttrName + "\" with no value was added.");
					}

				} else {
					// check if there is a value attached to the new node
					infoItem.setType(InfoItem.InfoItemType.ADDITION);
					if (diff.leftAttrValue != null)
						infoItem.setMsg("Attributes: " + "\"" + diff.leftAttrName + "\" with value \"" + diff.leftAttrValue + "\" was added.");
					else
						infoItem.setMsg("Attributes: " + "\"" + diff.leftAttrName + "\" with no value was added.");
				}
				ret.add(infoItem);
			}
		}

		// get valuations diffs
		List<DiffDescriptor> diffs = wt.getDiffs(WagetypeValuations.class.getSimpleName());
		// A null valuation list ends collection early, so characteristic and FI posting diffs are
		// then not listed; those two lists are iterated without a null check.
		if (diffs != null) {
			for (DiffDescriptor d : diffs) {
				ret.add(new InfoItem(d.description, InfoItem.InfoItemType.VAL_LINK, d));
			}
		} else
			return ret;

		// get characteristic diffs
		diffs = wt.getDiffs(Characteristic.class.getSimpleName());
		for (DiffDescriptor d : diffs) {
			ret.add(new InfoItem(d.description, InfoItem.InfoItemType.CHAR_LINK, d));
		}

		// get fico posting diffs
		diffs = wt.getDiffs(FIPosting.class.getSimpleName());
		for (DiffDescriptor d : diffs) {
			ret.add(new InfoItem(d.description, InfoItem.InfoItemType.FICO_LINK, d));
		}

		return ret;
	}

	/**
	 * Walks both attribute key sets side by side as a merge, which pairs keys correctly only if
	 * both iterate in ascending String order. Keys present on one side only, and common keys whose
	 * values differ, go into a TreeMap sorted by key; a null node returns an empty map. Example:
	 * left {a, b=1, d}, right {b=2, c, d} with d equal: a<b records a as left-only, b=b with 1≠2
	 * records a change, d>c records c as right-only, d=d adds nothing, then both sides are
	 * exhausted.
	 */
	private Map compareAttributes(ResourceNode leftnode, ResourceNode rigthnode) {

		ResourceEnvironment leftenv = null;
		ResourceEnvironment rightenv = null;
		Map leftAttributes = null;
		Map rightAttributes = null;

		TreeMap diffs = new TreeMap();

		if (leftnode != null) {
			leftenv = ResourceEnvironment.parseAttributes(leftnode.getContent());
			leftAttributes = leftenv.getAttributes();
		} else {
			return diffs;
		}

		if (rigthnode != null) {
			rightenv = ResourceEnvironment.parseAttributes(rigthnode.getContent());
			rightAttributes = rightenv.getAttributes();
		} else {
			return diffs;
		}

		Iterator li = leftAttributes.keySet().iterator();
		Iterator ri = rightAttributes.keySet().iterator();

		// needleft and needright mark which side's current key was consumed and must be replaced
		// by its next key; an exhausted side keeps a null key.
		boolean needleft = true;
		boolean needright = true;
		String lkey = null;
		String lval = null;
		String rkey = null;
		String rval = null;

		while (true) {
			if (needleft) {
				if (li.hasNext()) {
					lkey = (String) li.next();
					if (lkey == null)
						lval = null;
					else
						lval = (String) leftenv.get(lkey);
				} else {
					lkey = lval = null;
				}
				needleft = false;
			}

			if (needright) {
				if (ri.hasNext()) {
					rkey = (String) ri.next();
					if (rkey == null)
						rval = null;
					else
						rval = (String) rightenv.get(rkey);
				} else {
					rkey = rval = null;
				}
				needright = false;
			}

			// The loop ends only when both key sets are exhausted.
			if ((lkey == null) && (rkey == null))
				break;

			if (lkey == null) {
				// Attribute only in right node
				diffs.put(rkey, new AttrDiffExplanation(null, null, rkey, rval));
				needright = true;
				continue;
			}

			if (rkey == null) {
				// Attribute only in left node
				diffs.put(lkey, new AttrDiffExplanation(lkey, lval, null, null));
				needleft = true;
				continue;
			}

			// With both sides sorted, the smaller key cannot appear later on the other side, so it
			// is recorded as one-sided and only that side advances; equal keys advance both sides.
			int cmp = lkey.compareTo(rkey);
			if (cmp > 0) {
				// Attribute only in right node
				diffs.put(rkey, new AttrDiffExplanation(null, null, rkey, rval));
				needright = true;
			} else if (cmp < 0) {
				// Attribute only in left node
				diffs.put(lkey, new AttrDiffExplanation(lkey, lval, null, null));
				needleft = true;
			} else if (cmp == 0) {
				// Common attribute
				if (!lval.equals(rval)) {
					diffs.put(lkey, new AttrDiffExplanation(lkey, lval, rkey, rval));
				}
				needleft = true;
				needright = true;
			}
		}
		return diffs;
	}
}
