/*
 * Provides the launch object for play configurations: it records termination in a launch attribute
 * and carries an extra map of named properties. terminate runs the base termination once, sets the
 * Terminated attribute and fires a terminate event, and isTerminated reads only that attribute.
 * setReady fires a change event so listeners can react to updates.
 */
package com.sap.rnz.payroll.player.launch;

import com.sap.rnz.model.IObjectProperties;
import com.sap.rnz.model.IProperties;
import com.sap.rnz.model.Properties;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;

public class PlayLaunch extends Launch implements IObjectProperties<String, Object> {
	
	public interface Attribute {
		/**
		 * Each key is the class's toString() text plus a suffix, for example "class
		 * com.sap.rnz.payroll.player.launch.PlayLaunch.terminated".
		 */
		public final static String Disconnected = PlayLaunch.class + ".disconnected",
                                   Terminated = PlayLaunch.class + ".terminated",
                                   ConfigurationType = PlayLaunch.class + ".type";
	}
	
	public PlayLaunch(final ILaunchConfiguration launchConfiguration, final String mode, final ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
	}
	
	@Override
	public boolean isTerminated() {
		
		if (this.getAttribute(Attribute.Terminated)!=null) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canTerminate() {
		return false;
	}
	
	@Override
	public void terminate() throws DebugException {
		
		// Repeated calls return here, so the base termination and the terminate event happen only
		// once.
		if (this.isTerminated()) {
			return;
		}
		
		super.terminate();
		
		this.setAttribute(Attribute.Terminated, "1");
		this.fireTerminate();
	}
	
	public IProperties<String, Object> getProperties() {
		return this.properties;
	}
	
	public Object getProperty(String name) {
		return this.properties.get(name);
	}
	
	public Object setProperty(String name, Object value) {
		return this.properties.set(name, value);
	}
	
	public void setReady() {
		this.fireChanged();
	}
	
	IProperties<String, Object> properties = new Properties<String, Object>();
}
