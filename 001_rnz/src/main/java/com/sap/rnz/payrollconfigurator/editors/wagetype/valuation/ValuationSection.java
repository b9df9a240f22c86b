/*
 * Lists a wage type's valuation bases in the simple table section titled Valuations. Its rows come
 * from the edited configuration, the model configuration, or both.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.valuation;

import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.Utilities;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormPage;

public class ValuationSection extends SimpleSectionPart {

	public ValuationSection(FormPage page, Composite parent) {
		super(page, parent);
		getSection().setText("Valuations");
	}

	public void setConfigurations(IConfiguration cfg, IConfiguration mCfg, IPeriod period, boolean showDiff) {
		super.setConfigurations(cfg, mCfg, period, showDiff);
		WagetypeValuations wagetypeValuations = (WagetypeValuations) cfg;
		WagetypeValuations modelWagetypeValuations = (WagetypeValuations) mCfg;
		Map map = null;
		// With only the model configuration, the model's bases are shown; with only the edited
		// one, its own bases. With both, the two maps are combined by Utilities.leftJoinMaps. With
		// neither, the map stays null.
		if (wagetypeValuations == null && modelWagetypeValuations != null) {
			map = modelWagetypeValuations.getValuationBases();
		} else if (wagetypeValuations != null && modelWagetypeValuations == null) {
			map = wagetypeValuations.getValuationBases();
		} else if (wagetypeValuations != null && modelWagetypeValuations != null) {
			map = Utilities.leftJoinMaps(wagetypeValuations.getValuationBases(), modelWagetypeValuations.getValuationBases());
		}
		// A null or empty map sets the data source to null instead of an empty collection.
		// markStale then flags the part as needing a refresh.
		if (map != null && map.size() > 0) {
			this.dataSource = map.values();
		} else {
			this.dataSource = null;
		}
		markStale();
	}

}
