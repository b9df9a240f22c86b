/*
 * Callback contract for objects notified when a resource environment changes.
 */
package com.sap.rnz.payroll.env.events;

public interface IResourceEnvironmentChangeListener {

	public void resourceEnvironemntChanged( ResourceEnvironmentChangeEvent event );

}
