/*
 * Shows the average-base entries of a wage type valuation in the "Averages" section. On each
 * configuration update it takes the map from whichever of the two configurations is non-null, or
 * combines both through Utilities.leftJoinMaps. It then stores the map's values as the section's
 * data source and marks the part stale so the managed form refreshes it.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.valuation;

import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.Utilities;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormPage;

public class AverageSection extends SimpleSectionPart {

	public AverageSection(FormPage page, Composite parent) {
		super(page, parent);
		getSection().setText("Averages");
	}

	public void setConfigurations(IConfiguration cfg, IConfiguration mCfg, IPeriod period, boolean showDiff) {
		super.setConfigurations(cfg, mCfg, period, showDiff);
		
		WagetypeValuations wtv = (WagetypeValuations) cfg;
		WagetypeValuations mWtv = (WagetypeValuations) mCfg;
		
		Map map = null;
		if (wtv == null && mWtv != null) {
			map = mWtv.getAverageBases();
		} else if (wtv != null && mWtv == null) {
			map = wtv.getAverageBases();
		} else if (wtv != null && mWtv != null) {
			map = Utilities.leftJoinMaps(wtv.getAverageBases(), mWtv.getAverageBases());
		}
		// An empty map, or both configurations being null, leaves a null data source rather than
		// an empty collection.
		if (map != null && map.size() > 0)
			dataSource = map.values();
		else 
			dataSource = null;
		
		markStale();
	}

}
