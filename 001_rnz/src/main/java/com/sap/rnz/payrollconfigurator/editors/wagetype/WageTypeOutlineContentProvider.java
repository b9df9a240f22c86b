/*
 * Builds the outline tree for a wage type editor. Wherever the wage type's model is a different
 * object, it merges the wage type's own children with the model's through Utilities.leftJoinMaps.
 * Configurations are filed under period nodes and a name node for their kind, in an order set by
 * the layout. A DiffUtils property listener is registered in the constructor and removed in
 * dispose. Refreshing rebuilds the tree and then the outline page, and getPeriod lets per-period
 * lookups find the enclosing period node.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import com.sap.rnz.payrollconfigurator.PackageNode;
import com.sap.rnz.payrollconfigurator.PayrollContentProvider;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement;
import com.sap.rnz.payrollconfigurator.model.IReference;
import com.sap.rnz.payrollconfigurator.model.wagetype.Characteristic;
import com.sap.rnz.payrollconfigurator.model.wagetype.FIPosting;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.Period;
import com.sap.rnz.util.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.ui.IPropertyListener;

public class WageTypeOutlineContentProvider extends PayrollContentProvider {
	/**
	 * Node labels that getConfigurationName uses in place of the configuration type for three
	 * configuration classes.
	 */
	public static final String CHARACTERISTICS = "Characteristics";  
	public static final String WAGETYPE_VALUATIONS = "Wage Type Valuations";  
	public static final String FIPOSTING = "FI/CO Postings";  
	
	private WageTypeOutlinePage outlinePage;
	private IPropertyListener propertyListener;

	public WageTypeOutlineContentProvider(WageTypeOutlinePage outlinePage) {
		this.outlinePage = outlinePage;
		// The callback is posted through executeUI so that the refresh runs on the UI thread; only
		// property id 2 causes a refresh.
		propertyListener = new IPropertyListener(){
			public void propertyChanged(Object source, int propId) {
				PayrollconfiguratorPlugin.executeUI(new Runnable(){
					public void run() {
						if (propId == 2){
							refresh();
						} 
					}
				});
			}
		};
		// dispose removes this listener, so the provider stops receiving DiffUtils callbacks once
		// it is disposed.
		DiffUtils.addPropertyListener(propertyListener);
	}
	
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
	public void dispose(){
		super.dispose();
		DiffUtils.removePropertyListener(propertyListener);
	}
	
	public void refresh(){
		super.refresh();
		// Runs after the base refresh so the page shows the rebuilt content.
		outlinePage.refresh();
	}

	/**
	 * Returns the base root children unless the data source is a wage type whose model is a
	 * distinct object; in that case it returns the values of the joined children maps.
	 */
	protected Collection getRootChildren(){
		Collection children = super.getRootChildren();
		if (dataSource instanceof WageType){
			WageType wt = (WageType) dataSource;
			WageType mWt = (WageType) wt.getModel();
			if (mWt != null && mWt != wt) {
				Map map = Utilities.leftJoinMaps(wt.getChildrenMap(), mWt.getChildrenMap());
				children = new ArrayList(map.values());
			}
		} 
		return children;
	}
	

	/**
	 * For each factorized period, finds the configuration of cfg's type valid at the period end
	 * date, first on the wage type and then on its model. Nodes are only added for periods where
	 * that lookup returns cfg itself. Existing nodes are found with get and reused, so repeated
	 * calls do not duplicate them. If there are no periods, nothing is added.
	 */
	public void addConfiguration(PayrollTreeNode parentNode, IConfiguration cfg) {
		WageType wt = (WageType) dataSource;
		WageType mWt = (WageType) wt.getModel();
		String cfgName = getConfigurationName(cfg);
		Collection periods = outlinePage.getEditor().getFactorizedPeriods();
		if (periods == null || periods.size() == 0) return;
		if (getLayout() == 4) {
			for (java.util.Iterator iterator = periods.iterator(); iterator.hasNext();) {
				IPeriod p = (IPeriod) iterator.next();
				IConfiguration tempConfig = wt.getConfiguration(cfg.getConfigurationType(), p.getEndDate());
				if (tempConfig == null && mWt != null) tempConfig = mWt.getConfiguration(cfg.getConfigurationType(), p.getEndDate());
				// Identity check: if cfg is valid for two of three periods, only those two periods
				// get nodes.
				if (cfg != tempConfig) continue;
				PayrollTreeNode periodNode = (PayrollTreeNode)parentNode.get(p);
				if (periodNode == null) {
					periodNode = parentNode.add(p);
					periodNode.setProject(project);
				}
				PayrollTreeNode typeNode = (PayrollTreeNode)periodNode.get(cfgName);
				if (typeNode == null) {
					typeNode = periodNode.add(cfgName);
					typeNode.setProject(project);
				}
				addConfigChildren(typeNode, cfg, p);
			}
		} else {
			// Created before the loop, so this name node exists even when no period matches cfg.
			PayrollTreeNode typeNode = (PayrollTreeNode)parentNode.get(cfgName);
			if (typeNode == null) {
				typeNode = parentNode.add(cfgName);
				typeNode.setProject(project);
			}
			for (java.util.Iterator iterator = periods.iterator(); iterator.hasNext();) {
				IPeriod p = (IPeriod) iterator.next();
				IConfiguration tempConfig = wt.getConfiguration(cfg.getConfigurationType(), p.getEndDate());
				if (tempConfig == null && mWt != null) tempConfig = mWt.getConfiguration(cfg.getConfigurationType(), p.getEndDate());
				if (cfg != tempConfig) continue;
				PayrollTreeNode periodNode = (PayrollTreeNode)typeNode.get(p);
				if (periodNode == null) {
					periodNode = typeNode.add(p);
					periodNode.setProject(project);
				}
				addConfigChildren(periodNode, cfg, p);
			}
		}
		
	}
	
	/**
	 * Skips Java elements that do not exist or have no period above them in the tree. When the
	 * parent Java element is a Characteristic and the model differs, it looks up the model's
	 * characteristic for the period end date. Children named PSAPermissible or ESGPermissible then
	 * get their map joined with the model characteristic's matching map.
	 */
	public void addJavaType(final PayrollTreeNode parentNode, ILightWeightJavaTypeElement element){
		if (!element.getJavaElement().exists()) return;
		IPeriod period = getPeriod(parentNode);
		if (period == null) return;
		Map map = element.getChildrenMap();
		IElement ie = ElementFactory.getElement(element.getJavaElement().getParent());
		if (ie instanceof Characteristic) {
			Characteristic ch = (Characteristic) ie;
			WageType wt = (WageType) dataSource;
			WageType mWt = (WageType) wt.getModel();
			if (mWt != null && mWt != wt) {
				Characteristic mCh = (Characteristic) mWt.getConfiguration(ch.getConfigurationType(), period.getEndDate());
				if (mCh != null) {
					String name = element.getJavaElement().getElementName();					
					if ("PSAPermissible".equals(name)) {
						map = Utilities.leftJoinMaps(map, mCh.getPsaForPrimeWT());
					} else if ("ESGPermissible".equals(name)) {
						map = Utilities.leftJoinMaps(map, mCh.getEsgForPrimeWT());
					}
				}
			}
		}
		// Added even when no join happened; its children come from the possibly merged map.
		PayrollTreeNode node = parentNode.add(element);
		node.setProject(project);
		addCollection(node, map.values());
	}

	/**
	 * Fills a configuration node for one period, joining cfg's children with those of the model's
	 * configuration valid at the period end date, when there is one.
	 */
	protected void addConfigChildren(PayrollTreeNode node, IConfiguration cfg, IPeriod period) {
		Map map = cfg.getChildrenMap();
		WageType wt = (WageType) dataSource;
		WageType mWt = (WageType) wt.getModel();
		if (mWt != null && mWt != wt) {
			IConfiguration mCfg = mWt.getConfiguration(cfg.getConfigurationType(), period.getEndDate());
			if (mCfg != null) map = Utilities.leftJoinMaps(cfg.getChildrenMap(), mCfg.getChildrenMap());
		}
		addCollection(node, map.values());
	}
	
	/**
	 * Walks up the parent chain until an element of class Period is found, and returns null at the
	 * root.
	 */
	protected IPeriod getPeriod(PayrollTreeNode node) {
		if (node == null) return null;
		Object element = getUnderlyingElement(node);
		if (element instanceof Period) return (IPeriod) element;
		else return getPeriod(node.getParent());
	}
	
	/**
	 * Unwraps a tree node to its value, a reference to its target, and a lightweight Java element
	 * to its Java element, or to its resource when that element is null. A package node becomes
	 * its Java element.
	 */
	protected Object getUnderlyingElement(Object node) {
		Object element = node;
		if (node instanceof PayrollTreeNode) element = ((PayrollTreeNode) node).getValue();
		if (element instanceof IReference) element = ((IReference) element).getReferencedElement();
		if (element instanceof ILightWeightJavaElement) {
			IJavaElement je = (IJavaElement) ((ILightWeightJavaElement) element).getReferencedElement();
			if (je == null) element = ((ILightWeightJavaElement) element).getResource(); 
			else element = je;
		} else if (element instanceof PackageNode) {
			element = ((PackageNode) element).getJavaElement();
		}
		return element;
	}
	
	protected String getConfigurationName(IConfiguration cfg) {
		// Any other configuration class keeps its configuration type as the label.
		String name = cfg.getConfigurationType();
		if (cfg instanceof Characteristic) {
			name = CHARACTERISTICS;
		} else if (cfg instanceof WagetypeValuations) {
			name = WAGETYPE_VALUATIONS;
		} else if (cfg instanceof FIPosting) {
			name = FIPOSTING;
		}
		return name;
	}
}
