package com.sap.rnz.payrollconfigurator.model.internal;

import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.IConfigurablePayrollElement;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.text.SimpleDateFormat;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.Logger;
import com.sap.rnz.util.PeriodUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps two maps keyed by configuration type name: the configuration currently selected and the
 * model's selection. Only children implementing IConfiguration count as configurations.
 */
public abstract class ConfigurablePayrollElement extends PayrollElement implements IConfigurablePayrollElement {
    private Map<String, IConfiguration> currentConfiguration;
    private Map<String, IConfiguration> modelConfiguration;
    public static final int MODEL_CHANGE_EVENT_ID = 1;

    public ConfigurablePayrollElement() {
        currentConfiguration = new HashMap<String, IConfiguration>();
        modelConfiguration = new HashMap<String, IConfiguration>();
    }

    /**
     * Return a list of all the configurations matching the given date.
     *
     * @param date
     * @return all the configuration matching.
     */
    public Collection<IConfiguration> getConfigurations(Date date) {
        return getConfigurations(date, date);
    }

    /**
     * Return a list of all the configuration strictly matching the given start date to end date
     *
     * @param startDate
     * @param endDate
     * @return the configuration matching.
     */
    public Collection<IConfiguration> getConfigurations(Date startDate, Date endDate) {
        // A configuration matches only if it covers the whole range, both ends inclusive. For
        // example, one running from 1 to 12 matches 3..4 but not 11..13.
        ArrayList<IConfiguration> res = new ArrayList<IConfiguration>();
        long startDateVal = startDate.getTime();
        long endDateVal = endDate.getTime();

        for (Object child : getChildrenMap().values()) {
            if (child instanceof IConfiguration) {
                IConfiguration conf = ((IConfiguration) child);
                if (conf.getStartDate().getTime() <= startDateVal
                        && endDateVal <= conf.getEndDate().getTime())
                    res.add(conf);
            }
        }
        return res;
    }

    public Collection<IConfiguration> getConfigurations(String configurationType) {
        ArrayList<IConfiguration> res = new ArrayList<IConfiguration>();

        for (Object child : getChildrenMap().values()) {

            // Matches the exact runtime class simple name, so subclasses are not included. A
            // matching child that does not implement IConfiguration would throw
            // ClassCastException.
            if (child.getClass().getSimpleName().equals(configurationType))
                res.add((IConfiguration) child);
        }
        return res;
    }

    public IConfiguration getConfiguration(String configurationType, Date date) {
        return getConfiguration(configurationType, date, date);
    }

    /**
     * Among covering configurations of this type, picks the one whose end date is nearest the
     * range end. For a range ending at 10 with candidates ending at 12 and 20, the first wins
     * (distance 2). Ties keep the first in the children map's iteration order. Returns null when
     * none covers the range.
     */
    public IConfiguration getConfiguration(String configurationType, Date startDate, Date endDate) {
        long startDateVal = startDate.getTime();
        long endDateVal = endDate.getTime();

        IConfiguration conf = null;
        // We want the covering configuration whose end date is the closest to the end of the search
        long currentDistanceFromTheEndDate = Long.MAX_VALUE;
        long tempDistance;
        IConfiguration tempConf;
        for (Object child : getChildrenMap().values()) {
            // only configurations of the requested type
            if (child.getClass().getSimpleName().equals(configurationType)) {
                tempConf = (IConfiguration) child;
                if (tempConf.getStartDate().getTime() <= startDateVal
                        && tempConf.getEndDate().getTime() >= endDateVal) {
                    tempDistance = tempConf.getEndDate().getTime() - endDateVal;
                    if (tempDistance < currentDistanceFromTheEndDate) {
                        conf = tempConf;
                        currentDistanceFromTheEndDate = tempDistance;
                    }
                }
            }
        }
        return conf;
    }

    /**
     * The latest end date wins. Because after() is strict, ties keep the first seen. Returns null
     * when no child has this type.
     */
    public IConfiguration getLastConfiguration(String configurationType) {

        IConfiguration lastConfig = null;
        for (Object child : getChildrenMap().values()) {
            if (child.getClass().getSimpleName().equals(configurationType)) {
                IConfiguration conf = (IConfiguration) child;
                if (lastConfig == null)
                    lastConfig = conf;
                else if (conf.getEndDate().after(lastConfig.getEndDate()))
                    lastConfig = conf;
            }
        }
        return lastConfig;

    }

    /*
     * return the current configuration for the given type. Initializes with the
     * latest configuration the first time
     */
    public IConfiguration getCurrentConfig(String configurationType) {
        // A null result is stored as well, but the next get returns null again, so the search
        // repeats on every call until a configuration of this type exists.
        IConfiguration conf = currentConfiguration.get(configurationType);
        if (conf == null) {
            conf = getLastConfiguration(configurationType);
            currentConfiguration.put(configurationType, conf);
        }
        return conf;
    }

    public IConfiguration getConfiguration(String configurationName) {
        Object child = getChildrenMap().get(configurationName);
        if (child instanceof IConfiguration)
            return (IConfiguration) child;
        else
            return null;
    }

    /*
     * Set the current configuration for the given type
     */
    public void setCurrentConfig(String configurationType, Date date) {
        // Stores null when no configuration of this type covers the date, which makes
        // getCurrentConfig fall back to the latest one.
        currentConfiguration.put(configurationType, getConfiguration(
                configurationType, date));
    }

    /*
     * Set the current configuration to the one with the given name
     */
    public void setCurrentConfig(String configurationName) {
        // Throws NullPointerException if no child has this name, and ClassCastException if that
        // child is not a configuration.
        IConfiguration conf = (IConfiguration) getChildrenMap().get(configurationName);
        currentConfiguration.put(conf.getConfigurationType(), conf);
    }

    /*
     * Set the current configuration for the given type
     */
    public void setCurrentConfig(IConfiguration config) {
        currentConfiguration.put(config.getConfigurationType(), config);
    }

    /*
     * Determine all the current configuration for a given date
     */
    public void setCurrentConfig(Date date) {
        // Only types with a covering configuration are updated; other types keep their previous
        // selection. If several of one type cover the date, the last in iteration order wins.
        Collection<IConfiguration> configs = getConfigurations(date);
        for (IConfiguration conf : configs) {
            currentConfiguration.put(conf.getConfigurationType(), conf);
        }
    }

    /*
     * remove current configuration for a type
     */
    public void removeCurrentConfig(String configType) {
        currentConfiguration.remove(configType);
    }

    /*
     * remove model configuration for a type
     */
    public void removeModelConfig(String configType) {
        modelConfiguration.remove(configType);
    }

    /*
     * set the model configuration for its type and notify listeners
     */
    public void setModelConfig(IConfiguration config) {
        modelConfiguration.put(config.getConfigurationType(), config);
        // Fired after the map update, so listeners already see the new model configuration.
        firePropertyChange(MODEL_CHANGE_EVENT_ID);
    }

    /*
     * return the model configuration for the given type
     */
    public IConfiguration getModelConfig(String configurationType) {
        IConfiguration conf = modelConfiguration.get(configurationType);
        return conf;
    }

    public void refresh() {
        super.refresh();
        // Drops cached selections so the next getCurrentConfig resolves them again against the
        // refreshed children. Model selections are kept.
        currentConfiguration.clear();
    }

    /*
     * Compares to the model and return an indication of the difference
     */
    public Collection<IPeriod> intersectWithModel(String configurationType) {

        // Returns null rather than an empty collection when there is no model, so callers must
        // check for null.
        IConfigurablePayrollElement model = (IConfigurablePayrollElement) getModel();

        // if there is no model, it will be no differences.
        if (model == null)
            return null;


        Collection<IConfiguration> modelConfigs = model.getConfigurations(configurationType);
        Collection<IConfiguration> configs = getConfigurations(configurationType);

        // At this point, we have two collection of configurations, and want to determine all the periods we have to compare.
        return PeriodUtils.factorize(new Collection[]{configs, modelConfigs});
    }

    /*
     * Compares configuration/version to model and return an indication of the differences in terms of configurations
     */
    public List<DiffDescriptor> getDiffs(String configurationType) {
        // So my goal is to identify all the overlap between the configuration of this text and the one from the model, and compares them.
        IConfigurablePayrollElement model = (IConfigurablePayrollElement) getModel();

        // if there is no model, it will be no differences.
        if (model == null)
            return null;

        LinkedList<DiffDescriptor> diffs = new LinkedList<DiffDescriptor>();

        DiffDescriptor ds;
        // Labels use the default time zone and year/month/day order.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd", TimeZone.getDefault());
        IConfiguration config;
        IConfiguration modelConfig;
        Date d;

        Collection<IPeriod> allPeriods = intersectWithModel(configurationType);

        // Now we iterate over the periods to fill the list of configuration to compare
        for (IPeriod p : allPeriods) {
            // We need to compare the Configurations.
            d = p.getEndDate();
            // Each period is probed at its end date, so both sides are taken as the configuration
            // covering that day with the nearest end date.
            config = getConfiguration(configurationType, d);
            modelConfig = model.getConfiguration(configurationType, d);
            // OK now we know exactly what we need to compare


            if (config == null && modelConfig != null) {

                // only the model has a configuration for this period
                ds = new DiffDescriptor(2,configurationType + " for " + sd.format(p.getStartDate()) + "-" + sd.format(p.getEndDate())
                        + " has been deleted", this.getClass().getSimpleName());
                // The element id comes from the model side because this element has no
                // configuration here.
                ds.elementId = modelConfig.getJavaElement().getHandleIdentifier();
                ds.setData(p);
                ds.left = config;
                ds.right = modelConfig;
                diffs.add(ds);
            } else if (config != null && modelConfig == null) {
                // only this element has a configuration for this period
                ds = new DiffDescriptor(1,configurationType + " for " + sd.format(p.getStartDate()) + "-" + sd.format(p.getEndDate())
                        + " has been added", this.getClass().getSimpleName());
                ds.elementId = config.getJavaElement().getHandleIdentifier();
                ds.left = config;
                ds.right = modelConfig;
                ds.setData(p);
                diffs.add(ds);
            } else if (config == null && modelConfig == null) {

                // nothing to compare for this period

            } else {

                // A failure while comparing one period is logged and only that period is skipped;
                // the remaining periods are still compared.
                try {
                    List<DiffDescriptor> df = config.getDiffs(modelConfig);
                    if (df != null && df.size() > 0) {
                        ds = new DiffDescriptor(3, config.getConfigurationType() + " is different for " + sd.format(p.getStartDate()) + "-" + sd.format(p.getEndDate()), this.getClass().getSimpleName());
                        ds.elementId = config.getJavaElement().getHandleIdentifier();
                        ds.setData(p);
                        ds.left = config;
                        ds.right = modelConfig;
                        diffs.add(ds);

                    }
                } catch (PayrollToolsException e) {
                        Logger.getDefault().error("Critical Problem calculationg diffs for " + getName(), null);
                }

            }
        }

        return diffs;
    }

    public List<DiffDescriptor> getCurrentDiffs(String configurationName) throws PayrollToolsException {
        IConfigurablePayrollElement model = (IConfigurablePayrollElement) getModel();
        if (model == null) {
            return null;
        }

        // Uses the cached current selections on both sides, not ones matched by date, so the
        // result depends on earlier setCurrentConfig calls. A null model selection is passed on to
        // getDiffs as it is.
        IConfiguration config = getCurrentConfig(configurationName);
        if (config == null) {
            return null;
        }
        IConfiguration modelConfig = model.getCurrentConfig(configurationName);

        return config.getDiffs(modelConfig);
    }


}
