/*
 * Base object holding its properties in a lazily created Properties store. Writes go through
 * getProperties, which creates the store on first use, while getProperty returns null without
 * creating one.
 */
package com.sap.rnz.model;

import java.util.Map;

public class ObjectProperties<K,V>  implements IObjectProperties<K, V>
{
  protected IProperties<K,V> properties;



  public void setProperties(IProperties<K,V> properties)
  {
  	if (properties == null)
  		return;
  	
  	// Copies the other store's entries instead of adopting it; setAll fires no listener
  	// notifications.
  	setProperties(properties.getAll());
  }

  public void setProperties(Map<? extends K, ? extends V> map)
  {
      if (map == null || map.size() == 0)
          return;
      
      getProperties().setAll(map);
  }

  public V setProperty(K name,V value) 
  {
      return getProperties().set(name, value);
  }

  public V getProperty(K name) 
  {
      if (properties == null)
        return null;
      
      return properties.get(name);
  }




  public final IProperties<K,V> getProperties()
  {
  	// Created at most once under this object's lock; the second check inside the lock covers
  	// another thread having created it first.
  	if (properties == null)
  	{
  		synchronized(this)
  		{
		  	if (properties == null)
		  		properties = new Properties<K, V>();
  		}
  	}
  	
  	return properties;
  }
  

}
