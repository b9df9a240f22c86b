/*
 * Models a constant's configuration as one double read from the "Value" field of the backing Java
 * type. registerModel makes ElementFactory map the key "Constant:QConfiguration;" to this class.
 * The value is read once during construction and then shown by getName and compared by getDiffs.
 */
package com.sap.rnz.payrollconfigurator.model.constant;

import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.internal.ConfigurationElement;
import com.sap.rnz.util.Logger;

import java.util.LinkedList;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

public class Configuration extends ConfigurationElement {
    /**
     * Holds the simple class name "Configuration", which getConfigurationType returns.
     */
    public static final String CONFIGURATION_TYPE = Configuration.class.getSimpleName();

    public static void registerModel() {
        // With isResolved false, createTypeSignature yields the unresolved form "QConfiguration;",
        // so the key is "Constant:QConfiguration;".
        ElementFactory.registerFactory( "Constant:" + Signature.createTypeSignature("Configuration", false), Configuration.class);
    }

    /**
     * Stays 0.0 when the constant cannot be read or when the no-argument constructor is used.
     */
    double value;

    public Configuration() {}

    Configuration(Constant inType, IJavaElement configrationElement) throws Exception {
        super(configrationElement, inType);
        try {
            // getConstant returns the field's compile-time constant, which is unboxed here as a
            // Double.
            value = ((Double)getJavaType().getField( "Value").getConstant()).doubleValue();
        } catch (JavaModelException e) {
            //log a warning, the value keeps its default
            Logger.getDefault().warning("Unable to convert constant value to double.", e);
        }
    }

    public double getValue() {
        return value;
    }

    /**
     * For example, a base name "Rate" with value 2.5 gives "Rate(2.5)".
     */
    public String getName() {
         return super.getName() + "(" + value + ")";
     }


    /**
     * A null argument returns null rather than an empty list, and a different type throws.
     * Otherwise at most one descriptor is produced: values 1.0 and 2.0 give one entry with this
     * value first and the other's second.
     */
    public LinkedList<DiffDescriptor> getDiffs(IConfiguration other) throws PayrollToolsException {
        if(other == null)
            return null;

        if(!(other instanceof Configuration))
            throw new PayrollToolsException("Attempt to compare characteristic to " + other.getClass().getCanonicalName());

        Configuration model = (Configuration)other;
        LinkedList<DiffDescriptor> diffs = new LinkedList<DiffDescriptor>();

        // Uses the runtime simple class name, so a subclass reports its own name.
        String location = getClass().getSimpleName();


        if(model.getValue()!= getValue())
            diffs.add(new DiffDescriptor(location,"Account Name",Double.valueOf(getValue()), Double.valueOf(model.getValue())));

        return diffs;

    }

    public String getConfigurationType() {
		return CONFIGURATION_TYPE;
	}
}
