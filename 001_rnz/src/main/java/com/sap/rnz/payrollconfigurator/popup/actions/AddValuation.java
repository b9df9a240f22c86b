/*
 * Adds one valuation base (BASIS, FIRST or SECOND) to a wage type. run asks getFreeValuationBases
 * which of the three the wage type lacks, and stops with a message when it lacks none. Otherwise
 * it opens AddValuationDialog, which offers the free bases in a combo, a wage type id field with a
 * picker button, a type field and a percent field. Every edit calls validate, which parses the
 * fields into the dialog's own fields and sets the status that enables or disables OK. After OK,
 * run reads those stored values through the getters and passes them to the wage type's
 * addValuationBase.
 */
package com.sap.rnz.payrollconfigurator.popup.actions;

import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.wagetype.ValuationBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class AddValuation extends Action implements IObjectActionDelegate, IInputValidator {
	/**
	 * Its result is read through getWhich, getWageType, getType and getPercent rather than through
	 * getResult, so computeResult is left empty.
	 */
	class AddValuationDialog extends SelectionStatusDialog {

		/**
		 * Holds the base constant picked in the combo, or -1 when no item is selected.
		 */
		int which = -1;
		/**
		 * An empty percent field counts as 0.0.
		 */
		double percent = 0.0;
		String type = "";
		/**
		 * Resolved by validate from the text of the wage type field; null when that text does not
		 * give a wage type.
		 */
		WageType wageType = null;

		/** the valuation bases (BASIS, FIRST, SECOND) the wage type has not set yet */
		int[] freeBases;

		Combo baseField;
		Text wageTypeField, typeField, percentField;
		Label wageTypeDescLabel;

		private WageType input;

		/**
		 * Wage type resources of the project environment, looked up in validate by the text of the
		 * wage type field, which the picker fills with a wage type's id.
		 */
		private Map validWageTypes;

		protected void computeResult() {
		}

		public AddValuationDialog(WageType wt, int[] freeBases) {
			super(new Shell());
			setTitle("Add Valuation Base");
			this.input = wt;
			this.freeBases = freeBases;
			validWageTypes = wt.getPayrollProject().getProjectEnvironment().getResourceMap(ResourceEnvironment.WAGETYPE);
		}

		public void create() {
			super.create();
			// OK starts disabled; SelectionStatusDialog's updateStatus turns it on only when
			// validate reports a status that is not an error.
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}

		/**
		 * Offers every wage type of the environment and returns the first selected node that holds
		 * a WageType, or null on cancel or when no such node was chosen.
		 */
		WageType selectWageType() {
			PayrollProject prj = this.input.getPayrollProject();
			Shell shell = new Shell();
			ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
				shell,
			new PayrollLabelProvider(),
			new PayrollContentProvider(false, false));

			ArrayList values = new ArrayList();
			Iterator iter = validWageTypes.values().iterator();
			while (iter.hasNext()) {
				ResourceEnvironment re = (ResourceEnvironment)iter.next();
				values.add(ElementFactory.getElement(prj.getFile(re)));
			}
			dialog.setTitle("Select Valuation Base Wage Type");
			dialog.setStatusLineAboveButtons(true);
			dialog.setInput(values);
			dialog.create();
			if (dialog.open() == ElementTreeSelectionDialog.OK) {
				Object results[] = dialog.getResult();
				for (int i = 0; i < results.length; i++) {
					PayrollTreeNode node = (PayrollTreeNode)results[i];
					if (node.getValue() instanceof WageType) {
						return (WageType)node.getValue();
					}
				}
			}
			return null;
		}

		protected Control createDialogArea(Composite parent) {
			Composite composite = (Composite) super.createDialogArea(parent);
			composite.setLayout(new GridLayout());
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			createFields(composite);
			return composite;
		}

		private void createFields(Composite parent) {
			Font font = parent.getFont();
			Composite fieldsGroup= new Composite(parent, SWT.NONE);
			GridLayout layout= new GridLayout();
			layout.numColumns= 4;
			fieldsGroup.setLayout(layout);
			fieldsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			Listener validator = new Listener() {
				public void handleEvent(Event event) {
					validate();
				}
			};

			Label baseLabel= new Label(fieldsGroup, SWT.NONE);
			baseLabel.setFont(font);
			baseLabel.setText("Valuation Base :");

			baseField = new Combo(fieldsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
			// Items are added in freeBases order, so validate can map the combo index straight
			// back to freeBases[index].
			for (int i = 0; i < freeBases.length; i++) {
				baseField.add(ValuationBase.getValuationDescription(freeBases[i]));
			}
			// freeBases is never empty here, because run returns before opening the dialog when no
			// base is free.
			baseField.select(0);
			GridData data= new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 3;
			baseField.setLayoutData(data);
			baseField.setFont(font);
			baseField.addListener(SWT.Selection, validator);

			Label wageTypeLabel= new Label(fieldsGroup, SWT.NONE);
			wageTypeLabel.setFont(font);
			wageTypeLabel.setText("Wage Type :");

			wageTypeField = new Text(fieldsGroup, SWT.BORDER);
			data= new GridData(GridData.BEGINNING);
			data.widthHint = 60;
			wageTypeField.setLayoutData(data);
			wageTypeField.setFont(font);
			// validate runs before the label is set because the label reads the wageType field
			// that validate assigns.
			wageTypeField.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event event) {
					validate();
					wageTypeDescLabel.setText(wageType != null ? wageType.getName() : "");
				}
			});

			Button btn = new Button(fieldsGroup, SWT.PUSH | SWT.LEFT);
			btn.setImage(PayrollconfiguratorPlugin.ADD_ICON.createImage());
			btn.setLayoutData(new GridData(GridData.BEGINNING));
			btn.pack();
			btn.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					WageType selected = selectWageType();
					if (selected != null) {
						// Setting the text fires the Modify listener above, so a picked wage type
						// is validated and its name shown at once.
						wageTypeField.setText(selected.getId());
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			wageTypeDescLabel = new Label(fieldsGroup, SWT.NONE);
			wageTypeDescLabel.setFont(font);
			wageTypeDescLabel.setText("");
			wageTypeDescLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			Label typeLabel= new Label(fieldsGroup, SWT.NONE);
			typeLabel.setFont(font);
			typeLabel.setText("Type :");

			typeField = new Text(fieldsGroup, SWT.BORDER);
			data= new GridData(GridData.BEGINNING);
			data.widthHint = 60;
			typeField.setLayoutData(data);
			typeField.setFont(font);
			typeField.addListener(SWT.Modify, validator);

			Label percentLabel= new Label(fieldsGroup, SWT.NONE);
			percentLabel.setFont(font);
			percentLabel.setText("Percent :");

			percentField = new Text(fieldsGroup, SWT.BORDER);
			data= new GridData(GridData.BEGINNING);
			data.widthHint = 60;
			percentField.setLayoutData(data);
			percentField.setFont(font);
			percentField.addListener(SWT.Modify, validator);
		}

		/**
		 * Checks run in order: percent parse, wage type lookup, then sign. The first failure sets
		 * an error status and returns, leaving the fields after it as the previous call left them.
		 * For example, "abc" gives "Invalid percent", "-5" with a known wage type gives the sign
		 * error, and "12.5" gives 12.5.
		 */
		void validate() {
			int index = baseField.getSelectionIndex();
			this.which = index >= 0 ? freeBases[index] : -1;
			// The type is only trimmed; it is not checked.
			this.type = typeField.getText().trim();
			try {
				String text = percentField.getText().trim();
				this.percent = text.length() > 0 ? Double.valueOf(text).doubleValue() : 0.0;
			}
			catch (NumberFormatException e) {
				updateStatus(new Status(IStatus.ERROR, "com.sap.rnz.payrollconfigurator",
						IStatus.ERROR, "Invalid percent", null));
				return;
			}
			// A null result, whatever the text, is reported as "Invalid Wage Type".
			this.wageType = (WageType)ElementFactory.getElement(validWageTypes.get(wageTypeField.getText()));
			if (this.wageType == null) {
				updateStatus(new Status(IStatus.ERROR, "com.sap.rnz.payrollconfigurator",
						IStatus.ERROR, "Invalid Wage Type", null));
				return;
			}
			if (this.percent < 0.0) {
				updateStatus(new Status(IStatus.ERROR, "com.sap.rnz.payrollconfigurator",
						IStatus.ERROR, "The percent must not be negative", null));
				return;
			}
			// An OK status with an empty message clears any earlier error and enables OK.
			updateStatus(new Status(IStatus.OK, "com.sap.rnz.payrollconfigurator",
					IStatus.OK, "", null));
		}

		public int getWhich() {
			return which;
		}

		public WageType getWageType() {
			return wageType;
		}

		public String getType() {
			return type;
		}

		public double getPercent() {
			return percent;
		}
	}

	private Object selectedElement;

	/**
	 * The text comes from this override, since the constructors never call setText.
	 */
	public String getText() {
		return "Add Valuation";
	}

	public ImageDescriptor getImageDescriptor() {
		return PlatformUI.getWorkbench()
			.getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_TOOL_UP);
	}

	public void run() {
		run(null);
	}

	public AddValuation(Object selection) {
		this();
		this.selectedElement = selection;
	}

	public AddValuation() {
		this.setId("com.sap.rnz.payrollconfigurator.popup.actions.AddValuation");
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void run(IAction action) {
		// Adapts the recorded selection to a WageType; nothing happens when the adapter is null.
		WageType wt = (WageType)((IAdaptable)selectedElement).getAdapter(WageType.class);

		if (wt != null) {
			int[] freeBases = getFreeValuationBases(wt.getValuationBases());
			// With all three bases set, there is nothing to offer, so a message replaces the
			// dialog.
			if (freeBases.length == 0) {
				MessageDialog.openInformation(
					new Shell(),
					"Add Valuation Base",
					"The wage type already has all valuation bases.");
				return;
			}
			AddValuationDialog dialog = new AddValuationDialog(wt, freeBases);
			dialog.create();
			if (dialog.open() == ElementTreeSelectionDialog.OK) {
				try {
					// The values are the ones the last validate stored. OK is only enabled after
					// that call passed every check, so wageType is not null here.
					wt.addValuationBase(dialog.getWhich(), dialog.getWageType(), dialog.getType(), dialog.getPercent());
				} catch (CoreException e) {
					// A CoreException from the wage type is shown to the user instead of being
					// passed on.
					MessageDialog.openInformation(
						new Shell(),
						"Add Valuation Base",
						e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * @param valuationBases - the valuation bases the wage type has, by the
	 *            name of their class (GVALA, PZALA, FZALA); null when the wage
	 *            type has no valuations
	 * @return the valuation bases (BASIS, FIRST, SECOND) not yet set, in this order
	 */
	static int[] getFreeValuationBases(Map valuationBases) {
		// Bases are tested by their valuation name. Example: a map holding only FIRST's name
		// yields {BASIS, SECOND}, while a null map yields all three.
		int[] all = { ValuationBase.BASIS, ValuationBase.FIRST, ValuationBase.SECOND };
		int count = 0;
		int[] free = new int[all.length];
		for (int i = 0; i < all.length; i++) {
			if (valuationBases == null || !valuationBases.containsKey(ValuationBase.getValuationName(all[i]))) {
				free[count++] = all[i];
			}
		}
		// The free bases are collected in a full-size array and then copied into one of exactly
		// count entries, so an empty result has length 0.
		int[] result = new int[count];
		System.arraycopy(free, 0, result, 0, count);
		return result;
	}

	/**
	 * Behaves as in AddProcessingClassValue: the first selected element is recorded and the image
	 * is set again.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			selectedElement = ((IStructuredSelection)sel).getFirstElement();
		}

		action.setImageDescriptor(getImageDescriptor());
	}

	/**
	 * Accepts only text of exactly one character.
	 */
	public String isValid(String newText) {
		if (newText.length() != 1) {
			return "Value must be one character";
		}
		return null;

	}

}
