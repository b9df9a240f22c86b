/*
 * Adds an average base to a wage type from a context-menu action. run adapts the current selection
 * to a WageType and opens the nested dialog on it. When the dialog closes with OK, run passes the
 * chosen wage type, rate, number and amount to addAverageBase. In the dialog the user either types
 * a wage type id or picks one from a tree limited to the project's average-base group, and fills
 * in three numeric fields. Every edit runs validate, which stores the parsed values in fields and
 * enables or blocks OK through the dialog status. The selection is kept in a field set by the
 * constructor or by selectionChanged, and run relies on it being set first.
 */
package com.sap.rnz.payrollconfigurator.popup.actions;

import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollLabelProvider;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.project.PayrollProject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.ui.JavaUI;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Works both as a plain menu Action through run() and as an object contribution through
 * run(IAction); both paths end in run(IAction).
 */
public class AddAverage extends Action implements IObjectActionDelegate, IInputValidator {
	/**
	 * Collects one average-base entry. The results are kept in fields and read through the getters
	 * after open returns OK, not through the dialog's selection result.
	 */
	class AddAverageDialog extends SelectionStatusDialog {

		/**
		 * These start at 0.0, and a field emptied later keeps its last parsed number, because
		 * validate skips blank text.
		 */
		double rate = 0.0;
		double number = 0.0;
		double amount = 0.0;
		WageType wageType = null;
		
		/**
		 * Left empty because the outcome lives in the fields of this dialog rather than in the
		 * result array.
		 */
		protected void computeResult() {
		}

		Text rateField, numberField, amountField, wageTypeField;
		Label wageTypeDescLabel;
		
		/**
		 * The wage type being edited; the dialog uses it only to reach its project.
		 */
		private WageType input;
		
		public AddAverageDialog(WageType wt) {
			super(new Shell());
			setTitle("Add Average Base");
			this.input = wt;
			// The wage types allowed as average bases: the "Average bases" entry of the project's
			// "virtualgroups" grouping of wage type resources. validate looks up the typed text as
			// a key in this map.
			validWageTypes = (Map) wt.getPayrollProject().getProjectEnvironment().
				groupResource(ResourceEnvironment.WAGETYPE, "virtualgroups").get("Average bases");
		}

		private Map validWageTypes;
		
		public void create() {
			super.create();
		    // OK stays disabled until validate reports a non-error status through updateStatus, so
		    // an untouched dialog cannot be confirmed.
		    getButton(IDialogConstants.OK_ID).setEnabled(false);            
		}

		/**
		 * Opens a tree picker over the elements of the valid average-base wage types. Returns the
		 * first selected node whose value is a WageType, or null on cancel or when no selected
		 * node holds one.
		 */
		WageType seletctWageType() {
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
			dialog.setInput(values);
			dialog.setTitle("Select Average Base Wage Type");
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
			// The grid has six columns. The first row holds the label, the id field, the picker
			// button and a description spanning 3 (1+1+1+3); the second row holds the number, rate
			// and amount label/field pairs.
			layout.numColumns= 6;
			fieldsGroup.setLayout(layout);
			fieldsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
						
			Label wageTypeLabel= new Label(fieldsGroup, SWT.NONE);
			wageTypeLabel.setFont(font);
			wageTypeLabel.setText("Wage Type :");
			
			wageTypeField = new Text(fieldsGroup, SWT.BORDER);			
			GridData data= new GridData(GridData.BEGINNING);
			wageTypeField.setLayoutData(data);
			wageTypeField.setFont(font);
			wageTypeField.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event event) {
					// Returns early when the text already equals the chosen wage type's id, which
					// is the case right after the picker button sets it; the button then validates
					// on its own.
					if (wageType != null && wageType.getId().equals(wageTypeField.getText())) return;
					// validate replaces wageType with the lookup of the typed text, so the
					// description follows it and goes blank for an unresolved id.
					validate();					
					if (wageType != null) {
						wageTypeDescLabel.setText(wageType.getName());
					}
					else {
						wageTypeDescLabel.setText("");
					}
				}
			});
			
			Button btn = new Button(fieldsGroup, SWT.PUSH | SWT.LEFT);
			btn.setImage(PayrollconfiguratorPlugin.ADD_ICON.createImage());			
			data= new GridData(GridData.BEGINNING);
			btn.setLayoutData(data);
			btn.pack();
			btn.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					// wageType is assigned before setText, so the Modify listener sees a matching
					// id and returns early. On a null result the fields are left as they were.
					wageType = seletctWageType();
					if (wageType != null) {
						wageTypeField.setText(wageType.getId());
						wageTypeDescLabel.setText(wageType.getName());
						validate();
					}
				}
				public void widgetDefaultSelected(SelectionEvent e) {
					
				}
			});

			wageTypeDescLabel = new Label(fieldsGroup, SWT.NONE);
			wageTypeDescLabel.setFont(font);
			wageTypeDescLabel.setText("");
			data= new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 3;
			wageTypeDescLabel.setLayoutData(data);
			
			Label numberLabel= new Label(fieldsGroup, SWT.NONE);
			numberLabel.setFont(font);
			numberLabel.setText("Number :");

			numberField = new Text(fieldsGroup, SWT.BORDER);			
			data= new GridData(GridData.BEGINNING);
			numberField.setLayoutData(data);
			numberField.setFont(font);
			numberField.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event event) {
					validate();					
				}
			});

			
			Label rateLabel= new Label(fieldsGroup, SWT.NONE);
			rateLabel.setFont(font);
			rateLabel.setText("Rate :");

			rateField = new Text(fieldsGroup, SWT.BORDER);			
			data= new GridData(GridData.BEGINNING);
			rateField.setLayoutData(data);
			rateField.setFont(font);
			rateField.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event event) {
					validate();					
				}
			});

			Label amountLabel= new Label(fieldsGroup, SWT.NONE);
			amountLabel.setFont(font);
			amountLabel.setText("Amount :");

			amountField = new Text(fieldsGroup, SWT.BORDER);			
			data= new GridData(GridData.BEGINNING);
			amountField.setLayoutData(data);
			amountField.setFont(font);
			amountField.addListener(SWT.Modify, new Listener() {
				public void handleEvent(Event event) {
					validate();					
				}
			});			
		}
		/**
		 * Parses amount, rate and number in that order, then resolves the wage type id, and stops
		 * at the first failure with an error status. For example, amount "12.5" with rate "x"
		 * stores 12.5, leaves rate unchanged and reports "Invalid number" before the wage type is
		 * checked.
		 */
		void validate() {
			try {
				String text = amountField.getText(); 
				if (text.length() > 0) {
					this.amount = (Double.valueOf(text)).doubleValue();
				}
				text = rateField.getText(); 
				if (text.length() > 0) {
					this.rate = (Double.valueOf(text)).doubleValue();
				}
				text = numberField.getText(); 
				if (text.length() > 0) {
					this.number = (Double.valueOf(text)).doubleValue();
				}
				text = wageTypeField.getText();
				// The typed id is used as the key into the average-base map, and the resulting
				// element is null-checked; a null element reports "Invalid Wage Type".
				this.wageType = (WageType)ElementFactory.getElement(validWageTypes.get(text));				
				if (this.wageType == null) {
					updateStatus(new  Status(IStatus.ERROR, "com.sap.rnz.payrollconfigurator",
							 IStatus.ERROR, "Invalid Wage Type", null));
					return;					
				}
			}
			catch (NumberFormatException e) {
				updateStatus(new  Status(IStatus.ERROR, "com.sap.rnz.payrollconfigurator",
						IStatus.ERROR, "Invalid number", null));
				return;			
			}						
			// Reached only when all parses and the lookup succeed; a status without error lets the
			// dialog enable OK.
			updateStatus(new  Status(IStatus.OK, "com.sap.rnz.payrollconfigurator",
					 IStatus.OK, "", null));
		}
		
		public double getRate() {
			return rate;
		}

		public double getAmount() {
			return amount;
		}

		public double getNumber() {
			return number;
		}
		
		public WageType getWageType() {
			return wageType;
		}
	}

	/**
	 * Set by the one-argument constructor or by selectionChanged. run(IAction) casts it to
	 * IAdaptable, so it must hold an adaptable object by then.
	 */
	private Object selectedElement;

	public String getText() {
		return "Add Average";
	}

	public ImageDescriptor getImageDescriptor() {
		return JavaUI.getSharedImages()
			.getImageDescriptor(
				"org.eclipse.jdt.ui.jar_lsrc_obj.gif");
	}

	/**
	 * Entry point as a menu Action; it passes a null IAction, which run(IAction) never reads.
	 */
	public void run() {
		run(null);
	}

	public AddAverage(Object selection) {
		this();
		this.selectedElement = selection;
	}

	public AddAverage() {
		this.setId("com.sap.rnz.payrollconfigurator.popup.actions.AddAverage");
	}

	
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void run(IAction action) {
		WageType wt = (WageType)((IAdaptable)selectedElement).getAdapter(WageType.class);
				
		// Nothing happens when the selection has no WageType adapter.
		if (wt != null) {
			AddAverageDialog dialog = new AddAverageDialog(wt);
			dialog.create();			
			// Only OK applies the entry. A CoreException from addAverageBase is shown in an
			// information dialog rather than rethrown.
			if (dialog.open() == ElementTreeSelectionDialog.OK) {
				try {
					wt.addAverageBase(dialog.getWageType(), dialog.getRate(), dialog.getNumber(), dialog.getAmount());
				} catch (CoreException e) {
					MessageDialog.openInformation(
						new Shell(),
						"Select Average Base Wage Type",
						e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * A non-structured selection keeps the previous element; the icon is reapplied on every
	 * change.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			selectedElement = ((IStructuredSelection)sel).getFirstElement();
		}

		action.setImageDescriptor(getImageDescriptor());
	}

	/**
	 * Accepts only input of exactly one character; under the IInputValidator contract, null means
	 * valid.
	 */
	public String isValid(String newText) {
		if (newText.length() != 1) {
			return "Value must be one character";
		}
		return null;

	}

}
