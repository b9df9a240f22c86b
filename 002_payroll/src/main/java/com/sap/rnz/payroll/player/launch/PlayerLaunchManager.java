/*
 * Static queries over the Eclipse launch manager: running launches of a configuration type, and
 * saved configurations of a type or by name. PlayLaunchConfiguration uses getLaunches to find
 * existing play sessions. getLaunches and getLaunchConfiguration keep only configurations that
 * LaunchConfigurationManager reports visible, while getLaunchConfigurations returns every
 * configuration of the type. CoreException is swallowed throughout, so a launch whose
 * configuration or type cannot be read is skipped, and a failed configuration query yields null.
 */
package com.sap.rnz.payroll.player.launch;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationManager;

public class PlayerLaunchManager
{	
	  /**
	   * Compares the configuration type identifier exactly with type; the result list is never
	   * null and is empty when nothing matches.
	   */
	  public static List<ILaunch> getLaunches( final String type )
	  {
		  ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		  ILaunch[] launches = launchManager.getLaunches();
		  List<ILaunch> result = new ArrayList<ILaunch>();
		  for( int i = 0; i < launches.length; i++ )
		  {
			  try
			  {
				  ILaunchConfiguration configuration = launches[i].getLaunchConfiguration();
				  if( LaunchConfigurationManager.isVisible( configuration ) && configuration.getType().getIdentifier().equals( type ))
				  {
					  result.add( launches[i] ); 
				  }
			} 
			  catch( CoreException e )
			  {
			}
		  }
		  
		  return result;
	  }

	  public static ILaunchConfiguration[] getLaunchConfigurations( final String type )
	  {
		  ILaunchConfiguration[] configurations = null;
		  ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		  ILaunchConfigurationType launchConfigurationType = launchManager.getLaunchConfigurationType( type );
		  try
		  {
			  configurations = launchManager.getLaunchConfigurations( launchConfigurationType );
		  } 
		  catch( CoreException e )
		  {
		  }

		  // Null when the query failed, so callers must check for it, as getLaunchConfiguration
		  // does.
		  return configurations;
	  }

	  /**
	   * Returns the first visible configuration whose name equals name exactly, or null when none
	   * matches or the lookup failed.
	   */
	  public static ILaunchConfiguration getLaunchConfiguration( final String type, final String name )
	  {
		  ILaunchConfiguration[] configurations = getLaunchConfigurations( type );
		  if( configurations != null )
		  {
			  for( int i = 0; i < configurations.length; i++ )
			  {
				  if( LaunchConfigurationManager.isVisible( configurations[i] ) )
				  {
					  if( configurations[i].getName().equals( name ) )
					  {
						  return configurations[i];
					  }
				  }
			  }
		  }
		  else
		  {
			  return null;
		  }

		  return null;
	  }
}
