/*
 * Builds the "Alerts and Action Items" section of the wage type editor as one FormText list, and
 * rebuilds it whenever refresh() runs. The list holds, in order: action links, resource markers,
 * Java editor error annotations, attribute differences between compared resources, and diff
 * entries for configuration members, FI postings and additions. Each link's href is a prefix
 * character followed by an index: '#' points into markers and '@' points into actions. The
 * hyperlink listener relies on getAlerts assigning those indexes in the same order as the two
 * lists. An editor listener and a DiffUtils listener mark the part stale, and dispose() removes
 * both listeners and frees the images this section created.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.wagetype.FIPosting;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.popup.actions.AddAverage;
import com.sap.rnz.payrollconfigurator.popup.actions.AddCumulationWageType;
import com.sap.rnz.payrollconfigurator.popup.actions.AddEvaluationClassValue;
import com.sap.rnz.payrollconfigurator.popup.actions.AddProcessingClassValue;
import com.sap.rnz.payrollconfigurator.popup.actions.AddValuation;
import com.sap.rnz.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.ide.IDE;

public class AlertSection extends SectionPart {
	/**
	 * One attribute difference between the left and right resource. A null name and value on a
	 * side means the attribute is absent on that side; getAlerts reports left-only entries as
	 * added and right-only entries as deleted.
	 */
	class AttrDiffExplanation {
		AttrDiffExplanation(String lan, String lav, String ran, String rav) {
			leftAttrName = lan;
			leftAttrValue = lav;
			rightAttrName = ran;
			rightAttrValue = rav;
		}

		String leftAttrName;

		String leftAttrValue;

		String rightAttrName;

		String rightAttrValue;
	}

	/**
	 * Images created here with createImage, which dispose() must free; the shared workbench images
	 * are never added.
	 */
	Vector images = new Vector();

	/**
	 * Listeners are removed so a closed section no longer gets editor or diff events, and each
	 * owned image is disposed once.
	 */
	public void dispose() {
		super.dispose();
		editor.removePropertyListener(editorListener);
		DiffUtils.removePropertyListener(diffListener);
		Iterator iter = images.iterator();
		while (iter.hasNext()) {
			Image img = (Image) iter.next();
			img.dispose();
		}
	}

	private FormText text;

	private IPropertyListener editorListener;

	private IPropertyListener diffListener;

	WageTypeEditor editor;

	/**
	 * Markers behind the '#' links, where an href number is the position in this list; getMarkers
	 * rebuilds it on each refresh before formatDiffAlert appends to it.
	 */
	List markers = new ArrayList();

	/**
	 * Search markers that formatDiffAlert created on the resource; the next getMarkers call
	 * deletes them so they do not pile up across refreshes.
	 */
	private List createdMarkers = new ArrayList();

	/**
	 * Actions behind the '@' links, where an href number is the position in this list, so the
	 * order in which createContent adds them fixes their indexes.
	 */
	List actions = new ArrayList();

	/**
	 * Annotation type matched in getAlerts to pick Java editor errors out of the annotation model.
	 */
	private static final String JAVAEDITOR_ERROR_TYPE = "org.eclipse.jdt.ui.error"; //$NON-NLS-1$

	private static final String DIFF_ADDITION = "addition"; //$NON-NLS-1$

	private static final String DIFF_DELETION = "deletion"; //$NON-NLS-1$

	private static final String DIFF_CHANGES = "changes"; //$NON-NLS-1$

	/**
	 * Constructor
	 * 
	 * @param page
	 * @param parent
	 */
	public AlertSection(
		final FormPage page,
		Composite parent) {
		super(parent, page.getEditor().getToolkit(), ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED);

		// Registers with the managed form before createContent, so the listeners created there can
		// call markStale and refresh on a part that belongs to the form.
		initialize(page.getManagedForm());
		editor = (WageTypeEditor) page.getEditor();
		createContent(getSection(), page.getEditor().getToolkit());

	}

	private void createContent(final Section section, final FormToolkit toolkit) {

		section.setTitleBarBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(new RGB(255, 255, 255)));
		section.setTitleBarGradientBackground(PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(new RGB(255, 255, 255)));

		section.setText("Alerts and Action Items");
		// On editor property 513 the section is only marked stale; the next refresh rebuilds the
		// text.
		editorListener = new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				if (source == editor) {
					if (propId == 513) {
						markStale();
					}
				}
			}
		};
		editor.addPropertyListener(editorListener);
		// Image keys registered below are the value attributes used in the markup: severity
		// numbers as strings for problem markers, IMarker.TASK for other markers, the three diff
		// keys, and each action id.
		text = toolkit.createFormText(section, true);
		text.setImage(String.valueOf(IMarker.SEVERITY_WARNING), PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK));
		text.setImage(String.valueOf(IMarker.SEVERITY_ERROR), PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK));
		text.setImage(String.valueOf(IMarker.SEVERITY_INFO), PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK));
		text.setImage(IMarker.TASK, PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_TASK_TSK));
		// Images made with createImage are kept in images so dispose() can free them.
		Image img = PayrollconfiguratorPlugin.ADDITIONS_ONLY_ICON.createImage();
		images.add(img);
		text.setImage(DIFF_ADDITION, img);
		img = PayrollconfiguratorPlugin.DELETIONS_ONLY_ICON.createImage();
		images.add(img);
		text.setImage(DIFF_DELETION, img);
		img = PayrollconfiguratorPlugin.CHANGES_ONLY_ICON.createImage();
		images.add(img);
		text.setImage(DIFF_CHANGES, img);
		// All five actions act on the editor's main element; only two get their text overridden
		// here, and the rest keep the text the action sets itself.
		IAction action = new AddProcessingClassValue(editor.getMainElement());
		img = action.getImageDescriptor().createImage();
		images.add(img);
		text.setImage(action.getId(), img);
		action.setText("Enable additional processing classes");
		actions.add(action);
		action = new AddCumulationWageType(editor.getMainElement());
		img = action.getImageDescriptor().createImage();
		images.add(img);
		text.setImage(action.getId(), img);
		actions.add(action);
		action = new AddEvaluationClassValue(editor.getMainElement());
		img = action.getImageDescriptor().createImage();
		images.add(img);
		text.setImage(action.getId(), img);
		action.setText("Enable additional evaluation classes");
		actions.add(action);
		action = new AddValuation(editor.getMainElement());
		img = action.getImageDescriptor().createImage();
		images.add(img);
		text.setImage(action.getId(), img);
		actions.add(action);
		action = new AddAverage(editor.getMainElement());
		img = action.getImageDescriptor().createImage();
		images.add(img);
		text.setImage(action.getId(), img);
		actions.add(action);

		// DiffUtils property 1 and property 2 are handled the same way: mark stale, then rebuild
		// the list at once through PayrollconfiguratorPlugin.executeUI.
		diffListener = new IPropertyListener() {
			public void propertyChanged(Object source, final int propId) {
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
		DiffUtils.addPropertyListener(diffListener);

		text.addHyperlinkListener(new IHyperlinkListener() {

			public void linkEntered(HyperlinkEvent e) {
			}

			public void linkExited(HyperlinkEvent e) {
			}

			// An href such as "#3" opens markers.get(3) in an editor, and "@0" runs the first
			// action if it is enabled.
			public void linkActivated(HyperlinkEvent e) {
				String href = (String) e.getHref();
				// Addition entries use an empty href, so clicking them does nothing.
				if (href.length() == 0) {
					return;
				}
				char prefix = href.charAt(0);
				// Everything after the prefix must be a decimal index; any other text makes
				// parseInt throw.
				int index = Integer.parseInt(href.substring(1));
				if (prefix == '#') {
					try {
						IDE.openEditor(PayrollconfiguratorPlugin.getActivePage(), (IMarker) markers.get(index));
					} catch (PartInitException e1) {
						Logger.getDefault().error(null, e1);
					}
				} else if (prefix == '@') {
					IAction linkAction = (IAction) actions.get(index);
					if (linkAction != null) {
						if (linkAction.isEnabled()) {
							linkAction.run();
						}
					}
				}
			}
		});
		section.setClient(text);
	}

	/**
	 * Markup is parsed as tags (second argument true) but URLs are not expanded; a failure is
	 * printed, and super.refresh still runs and clears the stale state.
	 */
	public void refresh() {
		try {
			text.setText(getAlerts(), true, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.refresh();

	}

	/**
	 * Deletes the search markers made during the previous refresh before reading the resource, so
	 * they are not listed again. The list then holds every marker of any type on the compilation
	 * unit's resource and its descendants.
	 */
	private List getMarkers() throws CoreException {
		IResource resource = editor.getMainElement().getCompilationUnit().getResource();

		// Deleting and clearing must happen before findMarkers, otherwise last refresh's diff
		// markers would reappear with shifted indexes.
		for (Iterator iter = createdMarkers.iterator(); iter.hasNext();) {
			((IMarker) iter.next()).delete();
		}
		createdMarkers.clear();
		markers.clear();
		markers.addAll(Arrays.asList(resource.findMarkers(null, true, IResource.DEPTH_INFINITE)));
		return markers;
	}

	/**
	 * Escapes plain text so it can be embedded in form text markup.
	 */
	private static String escapeMarkup(String value) {
		// A null value is passed through as null.
		if (value == null) {
			return value;
		}
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped a second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	/**
	 * Appends one list item for a member that DiffUtils reports as different and does nothing for
	 * diff type 0. Type 1 shows the deletion icon, 2 the addition icon and 3 the changes icon. It
	 * also places a transient search marker on the member's name range and links the item to that
	 * marker's index in markers.
	 */
	@SuppressWarnings("deprecation")
	private void formatDiffAlert(IMember je, StringBuffer buf, IProject project) throws Exception {
		int diffType = DiffUtils.getDiffType(je, project);
		if (diffType != 0) {
			buf.append("<li style=\"image\" value=\""); //$NON-NLS-1$
			switch (diffType) {
			case 1:
				buf.append(DIFF_DELETION);
				break;
			case 2:
				buf.append(DIFF_ADDITION);
				break;
			case 3:
				buf.append(DIFF_CHANGES);
				break;
			}
			// IMarker.TRANSIENT is set below, so Eclipse does not persist these markers;
			// createdMarkers records them for deletion on the next refresh.
			IMarker marker = je.getResource().createMarker(NewSearchUI.SEARCH_MARKER);
			Map attributes = new HashMap(4);
			// If the name range cannot be read, both stay 0 and the marker covers the empty range
			// at offset 0.
			int offset = 0, length = 0;
			try {
				ISourceRange range = je.getNameRange();
				offset = range.getOffset();
				length = range.getLength();
			} catch (JavaModelException ex) {
				// without a name range the marker covers an empty range at the start
			}

			attributes.put(IMarker.CHAR_START, new Integer(offset));
			attributes.put(IMarker.CHAR_END, new Integer(offset + length));
			attributes.put(IMarker.TRANSIENT, Boolean.TRUE);
			marker.setAttributes(attributes);
			markers.add(marker);
			createdMarkers.add(marker);
			buf.append("\"><a href=\"#"); //$NON-NLS-1$
			// The marker was just appended, so its index is size minus one; with 7 markers listed
			// before it, the href becomes "#7".
			buf.append(markers.size() - 1);
			buf.append("\">"); //$NON-NLS-1$
			// getSuperclassName returns the superclass as written in the source, so these checks
			// only match the exact spellings "FIPosting" and "config.IConfiguration".
			if (je instanceof IType && "FIPosting".equals(((IType) je).getSuperclassName())) { //$NON-NLS-1$ 
				IType type = (IType) je;
				FIPosting fiposting = new FIPosting((WageType) ElementFactory.getElement(type.getParent()), type);
				buf.append("FI/CO Posting: "); //$NON-NLS-1$
				buf.append(DiffUtils.getDiffExplanation(fiposting, project));
			} else if (je instanceof IType && "config.IConfiguration".equals(((IType) je).getSuperclassName())) { //$NON-NLS-1$ 
				buf.append("Compared wage types have different time delimitations.");
			} else if (je instanceof IField) {
				IType type = (IType) je.getParent().getAncestor(IJavaElement.TYPE);
				if ("config.IConfiguration".equals(type.getSuperclassName())) { //$NON-NLS-1$ 
					IElement tempel = ElementFactory.getElement(je);
					if (tempel == null) {
						buf.append("Compared wage types have different time delimitations.");
					} else {
						buf.append(DiffUtils.getDiffExplanation(je, project));
					}
				} else {
					buf.append(DiffUtils.getDiffExplanation(je, project));
				}
			} else {
				buf.append(DiffUtils.getDiffExplanation(je, project));
			}
			buf.append("</a></li>"); //$NON-NLS-1$
		}
	}

	/**
	 * Builds the complete form markup. getMarkers runs before any formatDiffAlert call, because it
	 * clears markers and formatDiffAlert then appends to it. A CoreException is logged and
	 * whatever was built so far is still closed with </form>.
	 */
	@SuppressWarnings("deprecation")
	private String getAlerts() throws Exception {

		StringBuffer buf = new StringBuffer();
		try {

			buf.append("<form>"); //$NON-NLS-1$
			// actionIdx follows the iteration order of actions, so "@n" in the markup is
			// actions.get(n) in the listener.
			int actionIdx = 0;
			for (Iterator iter = actions.iterator(); iter.hasNext();) {
				IAction action = (IAction) iter.next();
				buf.append("<li style=\"image\" value=\""); //$NON-NLS-1$
				buf.append(action.getId());
				buf.append("\"><a href=\"@"); //$NON-NLS-1$
				buf.append(actionIdx);
				buf.append("\">"); //$NON-NLS-1$
				buf.append(action.getText());
				buf.append("</a></li>"); //$NON-NLS-1$
				actionIdx++;
			}
			// markerIdx advances for every marker, including skipped search markers, so each "#n"
			// still matches its position in markers.
			int markerIdx = 0;
			for (Iterator iter = getMarkers().iterator(); iter.hasNext();) {
				IMarker marker = (IMarker) iter.next();
				if (marker.isSubtypeOf(NewSearchUI.SEARCH_MARKER)) {
					markerIdx++;
					continue;
				}
				String message = marker.getAttribute(IMarker.MESSAGE, ""); //$NON-NLS-1$
				int severity = marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
				// Problem markers get the image of their severity, which defaults to info when
				// unset; every other marker shows the task image.
				String image = IMarker.TASK;
				if (marker.isSubtypeOf(IMarker.PROBLEM)) {
					image = String.valueOf(severity);
				}
				buf.append("<li style=\"image\" value=\""); //$NON-NLS-1$
				buf.append(image);
				buf.append("\"><a href=\"#"); //$NON-NLS-1$
				buf.append(markerIdx++);
				buf.append("\">"); //$NON-NLS-1$
				buf.append(escapeMarkup(message));
				buf.append("</a></li>"); //$NON-NLS-1$
			}
			// Java editor errors come from the annotation model of the editor input, not from
			// markers, so they are listed without a link.
			Iterator annotationIter = JavaUI.getDocumentProvider().getAnnotationModel(editor.getEditorInput()).getAnnotationIterator();
			while (annotationIter.hasNext()) {
				Annotation annotation = (Annotation) annotationIter.next();
				if (annotation.getType().equals(JAVAEDITOR_ERROR_TYPE)) {
					buf.append("<li style=\"image\" value=\""); //$NON-NLS-1$
					buf.append(IMarker.SEVERITY_ERROR);
					buf.append("\">"); //$NON-NLS-1$
					buf.append(escapeMarkup(annotation.getText()));
					buf.append("</li>"); //$NON-NLS-1$
				}
			}
			WageType wt = (WageType) editor.getMainElement();
			// DiffUtils.analyzeElement runs before the diff lookups below.
			DiffUtils.analyzeElement(wt);
			IResource resource = wt.getResource();

			IProject project = resource.getProject();
			DiffNode thisnode = DiffUtils.getDiffNode(wt.getResource(), project);
			if (thisnode != null) {
				ResourceNode leftnode = (ResourceNode) thisnode.getLeft();
				ResourceNode rightnode = (ResourceNode) thisnode.getRight();

				// Compares the attribute sets of the two sides of the resource's diff node; the
				// result is a TreeMap, so entries come out sorted by attribute name.
				Map diffs = compareAttributes(leftnode, rightnode);
				Iterator iterator = diffs.keySet().iterator();
				while (iterator.hasNext()) {
					AttrDiffExplanation diff = (AttrDiffExplanation) diffs.get((String) iterator.next());
					buf.append("<li style=\"image\" value=\""); //$NON-NLS-1$
					buf.append(IMarker.SEVERITY_INFO);
					buf.append("\">"); //$NON-NLS-1$
					// Both sides present means a changed value, shown as right value changed to
					// left value; values longer than 40 characters keep their first 40 and get
					// "...", so a 45-character value shows as 40 characters plus "...".
					if (diff.rightAttrName != null && diff.rightAttrValue != null) {
						if (diff.leftAttrName != null && diff.leftAttrValue != null) {
							String rval = null, lval = null;
							if (diff.rightAttrValue != null) {
								rval = diff.rightAttrValue.length() > 40 ? diff.rightAttrValue.substring(0, 40) + "..."  //$NON-NLS-1$
										: diff.rightAttrValue;
							} else {
								rval = ""; //$NON-NLS-1$
							}
							if (diff.leftAttrValue != null) {
								lval = diff.leftAttrValue.length() > 40 ? diff.leftAttrValue.substring(0, 40) + "..."  //$NON-NLS-1$
										: diff.leftAttrValue;
							} else {
								lval = ""; //$NON-NLS-1$
							}
							buf.append("Attributes: " + escapeMarkup(diff.rightAttrName) + " value \"" + escapeMarkup(rval)  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
									+ "\" was changed to \"" + escapeMarkup(lval) + "\"");  //$NON-NLS-1$//$NON-NLS-2$
						} else if (diff.rightAttrValue != null) {
							String rval = diff.rightAttrValue.length() > 40 ? diff.rightAttrValue.substring(0, 40) + "..."  //$NON-NLS-1$
									: diff.rightAttrValue;
							buf.append("Attributes: \"" + escapeMarkup(diff.rightAttrName) + "\" with value \"" + escapeMarkup(rval) + "\" was deleted.");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						} else {
							buf.append("Attributes: \"" + escapeMarkup(diff.rightAttrName) + "\" with no value was added.");  //$NON-NLS-1$//$NON-NLS-2$
						}
					} else {
						if (diff.leftAttrValue != null) {
							String lval = diff.leftAttrValue.length() > 40 ? diff.leftAttrValue.substring(0, 40) + "..."  //$NON-NLS-1$
									: diff.leftAttrValue;
							buf.append("Attributes: \"" + escapeMarkup(diff.leftAttrName) + "\" with value \"" + escapeMarkup(lval) + "\" was added.");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						} else {
							buf.append("Attributes: \"" + escapeMarkup(diff.leftAttrName) + "\" with no value was added.");  //$NON-NLS-1$//$NON-NLS-2$
						}
					}

					buf.append("</li>"); //$NON-NLS-1$
				}
			}

			// Every IMember child of every configuration gets a diff alert; other children are
			// skipped.
			Iterator configIter = wt.getConfigs().iterator();
			while (configIter.hasNext()) {
				IConfiguration config = (IConfiguration) configIter.next();
				Collection children = config.getChildrenMap().values();
				for (Iterator iterator = children.iterator(); iterator.hasNext();) {
					Object obj = iterator.next();
					if (!(obj instanceof IMember)) {
						continue;
					}
					formatDiffAlert((IMember) obj, buf, project);
				}
			}

			// Each FI posting is checked through its Java type, so the alert shows the FI/CO
			// posting explanation.
			Iterator fiPostingIter = wt.getFIPostings().iterator();
			while (fiPostingIter.hasNext()) {
				IConfiguration config = (IConfiguration) fiPostingIter.next();
				formatDiffAlert(config.getJavaType(), buf, project);
			}
			// Additions for the resource type are merged with the wage type's own additions into
			// the collection returned by the first call; nothing is listed when that call returns
			// null.
			Collection additions = DiffUtils.getAdditions(wt.getResourceType(), project);
			if (additions != null) {
				additions.addAll(DiffUtils.getAdditions(wt));
				for (Iterator iterator = additions.iterator(); iterator.hasNext();) {
					Object obj = iterator.next();
					if (obj instanceof IResource) {
						IResource res = (IResource) obj;
						if (DiffUtils.getDiffType(res) != 0) {
							buf.append("<li style=\"image\" value=\""); //$NON-NLS-1$
							buf.append(IMarker.SEVERITY_INFO);
							// Resource additions get an empty href, which the hyperlink listener
							// ignores.
							buf.append("\"><a href=\"\">"); //$NON-NLS-1$
							buf.append(DiffUtils.getDiffExplanation(res, project));
							buf.append("</a></li>"); //$NON-NLS-1$
						}
					} else if (obj instanceof IMember) {
						// A member inside a type whose superclass is written "FIPosting" is
						// reported as its whole enclosing type; other members are reported on
						// their own.
						IType type = (IType) ((IMember) obj).getAncestor(IJavaElement.TYPE);
						try {
							if ("FIPosting".equals(type.getSuperclassName())) { //$NON-NLS-1$ 
								formatDiffAlert(type, buf, project);
							} else {
								formatDiffAlert((IMember) obj, buf, project);
							}
						} catch (JavaModelException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (CoreException e) {
			PayrollconfiguratorPlugin.log(e);
		}
		buf.append("</form>"); //$NON-NLS-1$
		return buf.toString();
	}

	/**
	 * Merge-walks the two key sets at the same pace, comparing keys with compareTo and reading
	 * each value through its environment's get. Entries are paired correctly only when both key
	 * sets iterate in ascending order. For example, left {a=1, c=3} and right {a=2, b=5} give: a
	 * changed, b right-only, c left-only. The result is empty if either node is null.
	 */
	private Map compareAttributes(ResourceNode leftnode, ResourceNode rigthnode) {
		ResourceEnvironment leftenv = null;
		ResourceEnvironment rightenv = null;
		Map leftAttributes = null;
		TreeMap diffs = new TreeMap();
		if (leftnode != null) {
			leftenv = ResourceEnvironment.parseAttributes(leftnode.getContent());
			leftAttributes = leftenv.getAttributes();
			if (rigthnode != null) {
				rightenv = ResourceEnvironment.parseAttributes(rigthnode.getContent());
				Map rightAttributes = rightenv.getAttributes();
				Iterator li = leftAttributes.keySet().iterator();
				Iterator ri = rightAttributes.keySet().iterator();
				String lkey = null, rkey = null;
				String lval = null, rval = null;
				boolean needleft = true, needright = true;

				// needleft and needright say which side has used its current key and must advance,
				// so each step consumes one key from one side, or from both on equal keys.
				do {
					if (needleft) {
						if (li.hasNext()) {
							lkey = (String) li.next();
							lval = (String) leftenv.get(lkey);
						} else {
							lkey = null;
							lval = null;
						}
						needleft = false;
					}
					if (needright) {
						if (ri.hasNext()) {
							rkey = (String) ri.next();
							rval = (String) rightenv.get(rkey);
						} else {
							rkey = null;
							rval = null;
						}
						needright = false;
					}

					// Both iterators are exhausted, which ends the loop; until then a missing key
					// on one side makes every remaining key of the other side one-sided.
					if (lkey == null && rkey == null) break;
					if (lkey == null) {
						diffs.put(rkey, new AttrDiffExplanation(null, null, rkey, rval));
						needright = true;
					} else if (rkey == null) {
						diffs.put(lkey, new AttrDiffExplanation(lkey, lval, null, null));
						needleft = true;
					} else {
						int cmp = lkey.compareTo(rkey);
						if (cmp > 0) {
							diffs.put(rkey, new AttrDiffExplanation(null, null, rkey, rval));
							needright = true;
						} else if (cmp < 0) {
							diffs.put(lkey, new AttrDiffExplanation(lkey, lval, null, null));
							needleft = true;
						} else if (cmp == 0) {

							// Equal keys with equal values are left out, and both sides advance
							// either way.
							if (!lval.equals(rval)) {
								diffs.put(lkey, new AttrDiffExplanation(lkey, lval, rkey, rval));
							}
							needleft = true;
							needright = true;
						}
					}
				} while (true);
			}
		}
		return diffs;
	}

}
