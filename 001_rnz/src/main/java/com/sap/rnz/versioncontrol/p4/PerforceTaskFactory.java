/*
 * Implements the TaskFactory interface, whose create method takes a task name and returns a Task.
 */
package com.sap.rnz.versioncontrol.p4;

import com.sap.rnz.versioncontrol.Task;
import com.sap.rnz.versioncontrol.TaskFactory;

public class PerforceTaskFactory implements TaskFactory
{
  public Task create( String taskname )
  {
    return null;
  }
}
