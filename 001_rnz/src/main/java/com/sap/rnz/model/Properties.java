/*
 * Map-backed property store whose HashMap is created only on the first non-null write. set treats
 * a null value as removal, and it is the only write that notifies listeners: setAll, clear and the
 * constructors change the map silently. Listeners live in a Notifier created on the first
 * addListener, which wraps each change in a callback passed to NotifyHelper.notifyListeners.
 */
package com.sap.rnz.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Properties<K,V>  implements IProperties<K, V>
{
	protected Properties<K,V>.Notifier notifier;
	protected Map<K,V> map;

	
  //
  //  Constructors
  //
  public Properties()
  {}
  
  public Properties(Map<? extends K, ? extends V> map)
  {
  	this.setAll(map);
  }
  
  
  public Properties(IProperties<? extends K, ? extends V> properties)
  {
  	if (properties == null)
  		return;
  	
  	this.setAll(properties.getAll());
  }
  
  
  
  /**
   * @return old value
   */
  public V set(K name,V value)
  {
  	// Notifies even when nothing changed, e.g. setting null on an absent key fires with current
  	// and previous both null.
  	V previous = null;
  	if (value == null)
  	{	// remove, there is no sense to keep null
  		if (map != null)
  			previous = map.remove(name);
  	}
  	else
  	{	// put or replace
  		previous = this.getMapWitAllocate().put(name, value);
  	}
  	
  	notify(name, value, previous);
  	return previous;
  }
  
  
  
  public V get(K name)
  {
  	if (map == null)
  		return null;
  	
      return map.get(name);
  }
  
  
  
  public void copy(K name, IProperties<K, V> desctination)
  {
  	if (desctination == null)
  		return;
  	
  	V value = get(name);
  	// Absent or null values are not copied, so copy never clears an existing destination entry.
  	if (value == null)
  		return;
  	
  	desctination.set(name, value);
  }

  public void copy(K[] name, IProperties<K, V> desctination)
  {
  	if (name == null)
  		return;
  	
  	for(K n : name)
  		copy(n, desctination);
  }

  
  
  
  public void setAll(Map<? extends K, ? extends V> map)
  {
      if (map == null)
          return;

      this.getMapWitAllocate().putAll(map);
  }




  /**
   * Returns the live backing map rather than a copy, so edits through it skip notification; before
   * any write it returns the immutable empty map.
   */
  public final Map<K,V> getAll()
  {
  	if (map == null)
  		return Collections.emptyMap();
  	
  	return map;
  }
  

  
  
  
  //
	//  Listener
	//
	  

  @Override
	public synchronized void addListener(IProperties.IListener<K,V> listener)
	{
      if(notifier == null)
      	notifier = new Notifier();
      
      notifier.addListener(listener);
	}

	@Override
	public synchronized void removeListener(IListener<K, V> listener)
	{
      if(notifier == null)
          return;
      
      notifier.removeListener(listener);
	}

	
	protected void notify(final K p, final V c, final V prev)
	{
		if(notifier == null)
			return;

		notifier.changed(p,c,prev);
	}
  
  
	
	
	public class Notifier extends NotifyHelper<IProperties.IListener<K, V>>
	{
		void changed(final K property, final V current, final V previous)
		{
			notifyListeners(new IContext<IProperties.IListener<K,V>>()
					{
						@Override
						public void invoke(IProperties.IListener<K, V> listener)
						{
							// Reports the outer Properties instance as the source, not the
							// Notifier.
							listener.onChanged(Properties.this, property, current, previous);
						}
					});
		}
	}


	
	
  public void clear()
  {
	  if (map == null)
		  return;
	
	  map.clear();
  }
  
  
  protected Map<K,V> getMapWitAllocate()
  {
	if (map == null)
		map = new HashMap<K,V>();
    return map;
  }
  

  
}
