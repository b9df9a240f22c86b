/*
 * Models an info type's configuration and lazily builds a key-ordered map of the wage types found
 * among its children. registerModel makes ElementFactory map "InfoType:QConfiguration;" to this
 * class. getWageTypes resolves each child Java element through ElementFactory and keeps only
 * WageType results.
 */
package com.sap.rnz.payrollconfigurator.model.infotype;

import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement;
import com.sap.rnz.payrollconfigurator.model.internal.ConfigurationElement;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.Signature;

public class Configuration extends ConfigurationElement {
    public static final String CONFIGURATION_TYPE = Configuration.class.getSimpleName();

    public static void registerModel() {
        ElementFactory.registerFactory("InfoType:" + Signature.createTypeSignature("Configuration", false), Configuration.class);
    }

    /**
     * Uses the same keys as the children map; TreeMap keeps iteration sorted by key.
     */
    SortedMap<String, WageType> wageTypes;

    public Configuration() {
    }

    Configuration(InfoType inType, IJavaElement configrationElement) throws Exception {
        super(configrationElement, inType);
        // Only this constructor creates the map, so getWageTypes needs an instance built through
        // it.
        wageTypes = new TreeMap<String, WageType>();
    }

    /**
     * The map is filled on the first call that finds it empty. If no child resolves to a WageType,
     * it stays empty and every call rescans the children.
     */
    public SortedMap getWageTypes() {
        if (wageTypes.size() == 0) {
            Map childrenMap = getChildrenMap();
            for (String key : (Set<String>) childrenMap.keySet()) {
                IJavaElement je = (IJavaElement) childrenMap.get(key);
                // Null results and non-WageType elements both fail the instanceof test and are
                // dropped.
                IElement element = ElementFactory.getElement(je);
                if (element instanceof WageType)
                    wageTypes.put(key, (WageType) element);
            }
        }
        return wageTypes;
    }

    /**
     * Returns null for a null argument and throws PayrollToolsException for any other type.
     * Otherwise it returns a fresh list.
     */
    public LinkedList<DiffDescriptor> getDiffs(ILightWeightJavaTypeElement other) throws PayrollToolsException {
        if (other == null)
            return null;

        if (!(other instanceof Configuration))
            throw new PayrollToolsException("Attempt to compare characteristic to " + other.getClass().getCanonicalName());

        LinkedList<DiffDescriptor> diffs = new LinkedList<DiffDescriptor>();


        return diffs;

    }

    public String getConfigurationType() {
        return CONFIGURATION_TYPE;
    }
}
