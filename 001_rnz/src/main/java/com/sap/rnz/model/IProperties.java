/*
 * Contract for a mutable key-value store that copies entries to another store, loads and returns
 * whole maps, and tells registered listeners about changes with the new and previous value.
 */
package com.sap.rnz.model;

import java.util.Map;

public interface IProperties<K,V> 
{
	public V set(K name,V value);

	public V get(K name);

	public void clear();
	
	public void copy(K name, IProperties<K, V> desctination);

	public void copy(K[] name, IProperties<K, V> desctination);

	public void setAll(Map<? extends K, ? extends V> map);
	
	public Map<K, V> getAll();
	
	public void addListener(IListener<K,V> listener);
	
	public void removeListener(IListener<K,V> listener);
	
  //
  //  Sub-classes
  //
  static public interface IListener<_K,_V>
  {
  	void onChanged(IProperties<_K,_V> source, _K property, _V current, _V previous);
  }


}
