/*
 * Represents an info type payroll element, registered with ElementFactory under the Integer key 5.
 * Wage type, date and children queries go either to the current configuration or to one named by
 * the caller. The no-argument forms fetch the current config by the simple name "Configuration"
 * and cast it to the info type Configuration. The named forms use getConfiguration.
 */
package com.sap.rnz.payrollconfigurator.model.infotype;

import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.internal.ConfigurablePayrollElement;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

public class InfoType extends ConfigurablePayrollElement {
    public static final String SUPERCLASS = "InfoType";

    public static void registerModel() {
        // The key is an Integer, not a string signature like the configuration keys.
        ElementFactory.registerFactory(new Integer(5), InfoType.class);
    }

    public Map getChildrenMap(String config) {
        IConfiguration conf = getConfiguration(config);
        return conf.getChildrenMap();
    }

    public SortedMap getWageTypes() {
        // Throws ClassCastException if the current config is not the info type Configuration.
        return ((Configuration) getCurrentConfig(Configuration.class.getSimpleName())).getWageTypes();
    }

    public SortedMap getWageTypes(String config) {
        IConfiguration c = getConfiguration(config);
        return ((Configuration) c).getWageTypes();
    }

    public Date getStartDate() {
        return ((Configuration) getCurrentConfig(Configuration.class.getSimpleName())).getStartDate();
    }

    public Date getEndDate() {
        return ((Configuration) getCurrentConfig(Configuration.class.getSimpleName())).getEndDate();
    }

    /**
     * The named date getters call IConfiguration directly. Only the wage type lookup needs the
     * cast.
     */
    public Date getStartDate(String configName) {
        IConfiguration c = getConfiguration(configName);
        return c.getStartDate();

    }

    public Date getEndDate(String configName) {
        IConfiguration c = getConfiguration(configName);
        return c.getEndDate();

    }

    public Image getImage() {
        // Needs a running workbench. The image comes from the shared registry by key, so it is not
        // owned or disposed here.
        return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_PROJECT_CLOSED");
    }


}
