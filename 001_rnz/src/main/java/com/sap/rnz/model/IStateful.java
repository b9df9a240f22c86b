/*
 * Contract for an object whose state of type T can be set and read.
 */
package com.sap.rnz.model;

public interface IStateful<T> {
  public void setState(T state);

  public T getState();
}
