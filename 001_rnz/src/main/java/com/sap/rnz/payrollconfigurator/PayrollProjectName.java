package com.sap.rnz.payrollconfigurator;

import com.sap.rnz.exception.ToolsException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parts of a payroll project name.
 * <p>
 * A payroll project is named as its project environment names it
 * (ProjectEnvironment.getProjectName()): the country, the folder of the R/3 system
 * the generator wrote (system id and generation date, yyyyMMdd or yyyyMMdd_HH), and
 * the client, separated by dots. A further import of the same data may add a
 * version as last part (v1, v2, ...):
 * <pre>
 *   Germany.abc.20070530.800
 *   Germany.abc.20070530_14.800.v1
 * </pre>
 * The country may itself contain dots, the other parts may not.
 */
public class PayrollProjectName {

	private static final Pattern NAME = Pattern.compile(
			"^(.+)\\.([^.]+)\\.(\\d{4})(\\d{2})(\\d{2})(?:_(\\d{2}))?\\.([^.]+?)(?:\\.(v\\d+))?$");

	private final String country;
	private final String system;
	private final String client;
	private final String readableDate;
	private final String version;

	/**
	 * Splits a project name into its parts.
	 * @param name the project name
	 * @throws ToolsException if the name is not the name of a payroll project
	 */
	public PayrollProjectName(String name) throws ToolsException {
		Matcher m = (name == null) ? null : NAME.matcher(name);
		if (m == null || !m.matches()) {
			throw new ToolsException("'" + name + "' is not a payroll project name (country.system.yyyyMMdd.client[.vN])");
		}
		country = m.group(1);
		system = m.group(2);
		StringBuilder date = new StringBuilder();
		date.append(m.group(3)).append('-').append(m.group(4)).append('-').append(m.group(5));
		if (m.group(6) != null) {
			date.append(' ').append(m.group(6)).append(":00");
		}
		readableDate = date.toString();
		client = m.group(7);
		version = (m.group(8) != null) ? m.group(8) : "v0";
	}

	public String getCountry() {
		return country;
	}

	public String getSystem() {
		return system;
	}

	public String getClient() {
		return client;
	}

	/**
	 * @return the generation date as yyyy-MM-dd, or yyyy-MM-dd HH:00 for an hourly generation
	 */
	public String getReadableDate() {
		return readableDate;
	}

	/**
	 * @return the version, "v0" for the first import
	 */
	public String getVersion() {
		return version;
	}
}
