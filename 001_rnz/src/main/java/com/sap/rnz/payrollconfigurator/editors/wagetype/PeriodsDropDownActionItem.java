/*
 * Plain holder for one drop-down entry: a separator flag, label text, an optional image descriptor
 * and a caller-defined data object that listeners receive back when the entry is chosen.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import org.eclipse.jface.resource.ImageDescriptor;

public class PeriodsDropDownActionItem {
	private boolean separator;
	private String text;
	private ImageDescriptor image;
	private Object data;
	
	public PeriodsDropDownActionItem(String text, Object data) {
		this(false, text, data);
	}
	
	/**
	 * Separators built through here carry null text, image and data; createMenu reads only the
	 * flag for them.
	 */
	public PeriodsDropDownActionItem(boolean sep, String text, Object data) {
		this(sep, text, null, data);
	}

	public PeriodsDropDownActionItem(boolean sep, String text, ImageDescriptor img, Object data) {
		separator = sep;
		this.text = text;
		this.image = img;
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public ImageDescriptor getImage() {
		return image;
	}

	public void setImage(ImageDescriptor image) {
		this.image = image;
	}

	public boolean isSeparator() {
		return separator;
	}

	public void setSeparator(boolean separator) {
		this.separator = separator;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
}
