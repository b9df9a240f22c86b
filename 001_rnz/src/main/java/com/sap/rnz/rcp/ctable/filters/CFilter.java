package com.sap.rnz.rcp.ctable.filters;

import java.util.Arrays;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filter of a CTable's rows.<br>
 * 
 * A disabled filter lets every row through. An enabled filter lets through the rows that
 * {@link #select(Viewer, Object, Object)} accepts (all of them, unless a derived filter narrows it)
 * and, when it filters on the limit, no more than the first <code>limit</code> of them (first in the
 * viewer's sort order).<br>
 * 
 * NOTE: <br>
 * the settings start from the init* defaults of the concrete filter (see {@link #init()}). <br>
 */
public abstract class CFilter extends ViewerFilter {
	
	protected boolean enabled;
	protected boolean filterOnLimit;
	protected int limit;
	
	/**
	 * initialize the filter with its defaults. Should be called after the derived concrete
	 * filter has been constructed.
	 */
	public void init() {
		enabled = initDefaultEnabled();
		filterOnLimit = initDefaultFilterOnLimit();
		limit = initDefaultLimit();
	}
	
	/**
	 * @return whether the filter is on by default
	 */
	protected abstract boolean initDefaultEnabled();
	/**
	 * @return whether the number of rows is limited by default
	 */
	protected abstract boolean initDefaultFilterOnLimit();
	/**
	 * @return the default maximum number of rows
	 */
	protected abstract int initDefaultLimit();
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isFilterOnLimit() {
		return filterOnLimit;
	}
	
	public void setFilterOnLimit(boolean filterOnLimit) {
		this.filterOnLimit = filterOnLimit;
	}
	
	public int getLimit() {
		return limit;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public Object[] filter(Viewer viewer, Object parent, Object[] elements) {
		if(!enabled)
			return elements;
		
		Object[] selected = super.filter(viewer, parent, elements);
		if(filterOnLimit && limit >= 0 && selected.length > limit) {
			// keep the first rows in the order the viewer shows them
			if(viewer instanceof StructuredViewer && ((StructuredViewer) viewer).getComparator() != null)
				((StructuredViewer) viewer).getComparator().sort(viewer, selected);
			selected = Arrays.copyOf(selected, limit);
		}
		
		return selected;
	}
	
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return true;
	}
}
