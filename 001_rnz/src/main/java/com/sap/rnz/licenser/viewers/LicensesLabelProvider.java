/*
 * Supplies table cell text for License rows: column 0 shows the product id, column 1 the user id,
 * and column 2 the expiry date, which comes from re-verifying the license against the current
 * time.
 */
package com.sap.rnz.licenser.viewers;

import com.sap.rnz.licensing.License;
import com.sap.rnz.licensing.LicenseVerifier;
import com.sap.rnz.licensing.LicensingException;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class LicensesLabelProvider extends LabelProvider implements ITableLabelProvider {

	/**
	 * Shared by every instance, so all tables render expiry dates as month/day/year.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat( "MM/dd/yyyy" ); 
	
	/**
	 * No column shows an icon.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		switch ( columnIndex )
		{
			case 0:
				return ((License)element).getProductId();
			case 1:
				return ((License)element).getUserId();
			case 2:
			{
				// Expiry date column: verify the license now to obtain its expiry date
				License newLic = null;
				Date currTime = new Date();
		
				LicenseVerifier lv = new LicenseVerifier(((License)element).getProductId(),
										((License)element).getUserId(),
										((License)element).getLicenseKey(),
										currTime );
				
				try {
					newLic = lv.verify(true);
				}
				catch(LicensingException ex) {
					// A failed verification puts the exception message in the cell instead of a
					// date.
					return ex.getMessage();
				}
		
				return dateFormat.format( newLic.getExpDate() ) ;
			}
		}
		// Any column index other than 0 to 2 gets null text.
		return null;
	}
}
