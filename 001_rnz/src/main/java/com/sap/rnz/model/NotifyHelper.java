package com.sap.rnz.model;

import java.util.ArrayList;
import java.util.List;

public abstract class NotifyHelper<Listener>
{
  protected List<Listener> listeners;

  
  //
  //  Methods
  //
  public synchronized void addListener(Listener listener)
  {
      if (listeners == null)
          listeners = new ArrayList<Listener>();
      
      listeners.add(listener);
  }

  public synchronized void removeListener(Listener listener)
  {
      if (listeners == null)
          return;
      
      listeners.remove(listener);
  }

  
  /**
   * Invokes the context for every listener, working on a snapshot of the list.
   *
   * @param context
   */
  public void notifyListeners(IContext<Listener> context)
  {
      if (listeners == null)
          return;
      
      Object [] copiedListeners = listeners.toArray();
      for (int i = 0; i < copiedListeners.length; i++)    
          context.invoke((Listener)copiedListeners[i]);
  }

  
  /**
   * Callback applied to a single listener during notification.
   *
   * @param <_Listener>
   */
  static protected interface IContext<_Listener>
  {
      void invoke(_Listener listener);
  }
  
}
