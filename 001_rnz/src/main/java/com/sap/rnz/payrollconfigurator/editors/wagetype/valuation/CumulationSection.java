/*
 * Fills the "Cumulations" section with the cumulation wage types of a wage type valuation. On each
 * configuration update it uses the map of the one non-null configuration, or both maps through
 * Utilities.leftJoinMaps with cfg's map first. It then publishes the map's values as the data
 * source and marks the part stale for the next form refresh.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.valuation;

import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.Utilities;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormPage;

public class CumulationSection extends SimpleSectionPart {

	public CumulationSection(FormPage page, Composite parent) {
		super(page, parent);
		getSection().setText("Cumulations");
	}

	public void setConfigurations(IConfiguration cfg, IConfiguration mCfg, IPeriod period, boolean showDiff) {
		super.setConfigurations(cfg, mCfg, period, showDiff);
		
		// Both casts are unchecked, so a non-null configuration of another type throws
		// ClassCastException here.
		WagetypeValuations wtv = (WagetypeValuations) cfg;
		WagetypeValuations mWtv = (WagetypeValuations) mCfg;
		
		Map map = null;
		if (wtv == null && mWtv != null) {
			map = mWtv.getCumulationWageTypes();
		} else if (wtv != null && mWtv == null) {
			map = wtv.getCumulationWageTypes();
		} else if (wtv != null && mWtv != null) {
			map = Utilities.leftJoinMaps(wtv.getCumulationWageTypes(), mWtv.getCumulationWageTypes());
		}
		// An empty map, or no configuration at all, yields a null data source.
		if (map != null && map.size() > 0)
			dataSource = map.values();
		else 
			dataSource = null;
		
		markStale();
	}

}
