/*
 * Contract for objects exposing a keyed property set, individually and as a whole.
 */
package com.sap.rnz.model;

public interface IObjectProperties<K,V>
{
	V setProperty(K name, V value);
	V getProperty(K name);
	IProperties<K,V> getProperties();
}
