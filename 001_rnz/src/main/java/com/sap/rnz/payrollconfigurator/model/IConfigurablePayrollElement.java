/*
 * Declares a payroll element that owns dated configurations. Callers look them up by type, date,
 * date range or latest of a type, select a current configuration by type, date or instance, and
 * get DiffDescriptor lists for an identifier.
 */
package com.sap.rnz.payrollconfigurator.model;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Configurable Payroll Element
 */
public interface IConfigurablePayrollElement extends IPayrollElement {
    public Collection<IConfiguration> getConfigurations(Date start);
    public Collection<IConfiguration> getConfigurations(Date from,Date to);
    public Collection<IConfiguration> getConfigurations(String type);
    IConfiguration getConfiguration(String type, Date dt);
    IConfiguration getConfiguration(String type, Date start, Date end);
    IConfiguration getLastConfiguration(String type);
    IConfiguration getCurrentConfig(String type);
    IConfiguration getConfiguration(String type);
    public void setCurrentConfig(String type, Date n);
    public void setCurrentConfig(Date n);
    public void setCurrentConfig(String type);
    public void setCurrentConfig(IConfiguration config);
    public List<DiffDescriptor> getDiffs(String currentId);
}
