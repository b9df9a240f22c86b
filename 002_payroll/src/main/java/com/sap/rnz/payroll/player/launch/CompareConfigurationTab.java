/*
 * An Eclipse launch configuration tab where the user picks two play launch configurations, shown
 * as Left Log and Right Log, for a compare launch. createControl builds the two combos.
 * initializeFrom fills both with the names of visible play configurations, then reselects the
 * names stored under ATTR_LOG_A and ATTR_LOG_B. performApply writes the current combo texts back
 * under those keys, and isValid requires both to be non-empty. initializeFrom and performApply use
 * the combos, so createControl must run before them.
 */
package com.sap.rnz.payroll.player.launch;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * User interface for configuration of compare launch.
 * The user selects two play launch configurations
 * that are to be compared within the current Compare Configuration.
 */
public class CompareConfigurationTab extends AbstractLaunchConfigurationTab {
	private Combo log_a;
	private Combo log_b;

	@Override
	public String getName() {
		return "Compare";
	}

	@Override
		public Image getImage() {
			return super.getImage();
		}
	
	/**
	 * <code>ILaunchConfigurationTab</code> method.
	 */
	public void createControl(Composite parent) {
		Composite top_comp = new Composite(parent, SWT.NONE);
		setControl(top_comp);
		GridLayout top_layout = new GridLayout();
		// Each row is a label in one column plus a combo spanning the other two, and each spacer
		// spans all three, so the rows stay aligned.
		top_layout.numColumns = 3;
		top_comp.setLayout(top_layout);

		GridData gd;

		createVerticalSpacer(top_comp, 3);

		// Log A
		Label label = new Label(top_comp, SWT.NONE);
		label.setText("Left Log");
		gd = new GridData();
		label.setLayoutData(gd);

		// READ_ONLY limits the text to a listed configuration name or the empty string, so
		// performApply can store only such values.
		log_a = new Combo(top_comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalIndent = 10;
		gd.horizontalSpan = 2;
		log_a.setLayoutData(gd);
		// Any change in the selection asks the dialog to refresh, which runs isValid again, so the
		// error message follows the user's choice.
		log_a.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				updateLaunchConfigurationDialog();;
			}
		});

		createVerticalSpacer(top_comp, 3);

		// Log B
		label = new Label(top_comp, SWT.NONE);
		label.setText("Right Log");
		gd = new GridData();
		label.setLayoutData(gd);

		log_b = new Combo(top_comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalIndent = 10;
		gd.horizontalSpan = 2;
		log_b.setLayoutData(gd);
		log_b.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				updateLaunchConfigurationDialog();
			}
		});

		createVerticalSpacer(top_comp, 3);
	}

	/**
	 * <code>ILaunchConfigurationTab</code> method.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
	}

	/**
	 * <code>ILaunchConfigurationTab</code> method.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		// The name text is stored rather than a selection index, so the saved choice does not
		// depend on list order; an unselected combo stores the empty string.
		config.setAttribute(ILaunchConfigurationConstants.ATTR_LOG_A, log_a.getText());
		config.setAttribute(ILaunchConfigurationConstants.ATTR_LOG_B, log_b.getText());
	}

	/**
	 * <code>ILaunchConfigurationTab</code> method.
	 */
	public void initializeFrom(ILaunchConfiguration config) {
		// Clearing first stops repeated calls from duplicating entries, and both combos then get
		// the same names in the same order.
		log_a.removeAll();
		log_b.removeAll();
		// Only configurations of the play type are offered; if the lookup returns null, both
		// combos stay empty and isValid fails.
		ILaunchConfiguration[] configs = PlayerLaunchManager.getLaunchConfigurations("com.sap.rnz.payroll.player.launch.type.play");
		if(configs != null) {
			for(int i = 0; i < configs.length; i++) {
				if(LaunchConfigurationManager.isVisible(configs[i])) {
					log_a.add(configs[i].getName());
					log_b.add(configs[i].getName());
				}
			}
		}
		updateLogsSourcesFromConfig(config);
	}
	
	/**
	 * Selects in each combo the name saved under its attribute. A read error is swallowed and
	 * treated as the empty name. A saved name that is no longer listed, for example a hidden play
	 * configuration, leaves that combo empty after removeAll, so isValid reports it missing.
	 */
	public void updateLogsSourcesFromConfig(ILaunchConfiguration config) {
		String name = "";
		try {
			name = config.getAttribute(ILaunchConfigurationConstants.ATTR_LOG_A, "");
		} catch(CoreException ex) {}
		int index = log_a.indexOf(name);
		if(index != -1) {
			log_a.select(index);
		}

		name = "";
		try {
			name = config.getAttribute(ILaunchConfigurationConstants.ATTR_LOG_B, "");
		} catch(CoreException ex) {}
		index = log_b.indexOf(name);
		if(index != -1) {
			log_b.select(index);
		}
	}

	/**
	 * <code>ILaunchConfigurationTab</code> method.
	 */
	public boolean isValid(ILaunchConfiguration config) {
		// Clearing first keeps an error from an earlier check from lingering once both logs are
		// chosen.
		setErrorMessage(null);
		setMessage(null);

		String name;
		
		// Checking stops at the first empty combo, so at most one error shows, Log A before Log B.
		name = log_a.getText().trim();
		if(name.length() == 0) {
			setErrorMessage("Log A must be specified.");
			return false;
		}

		name = log_b.getText().trim();
		if(name.length() == 0) {
			setErrorMessage("Log B must be specified.");
			return false;
		}

		return true;
	}
}
