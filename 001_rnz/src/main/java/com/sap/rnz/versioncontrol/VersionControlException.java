/*
 * Checked exception for version control tasks that can carry an integer type code and a list of
 * failed resources, each kept as a resource and message pair.
 */
package com.sap.rnz.versioncontrol;

import java.util.LinkedList;
import java.util.List;

/**
  * This is exception using for all version control tasks.
 **/

public class VersionControlException extends Exception {
    
  private LinkedList resources = new LinkedList();
  /**
   * Stays -1 unless the two-argument constructor sets it.
   */
  private int type = -1; 

  public VersionControlException() { }  
  
  public VersionControlException(String message) {
    super(message);    
  }

  public VersionControlException(int type, String message) {
    super(message);
    this.type =type; 
  }
  
  public void addFailedResource(String resource, String message){
    VersionControlExceptionMessage vm = new VersionControlExceptionMessage();
    vm.resource = resource;
    vm.message = message;
    resources.add(vm);
  }
  
  /**
   * Returns the field itself, so callers see later additions.
   */
  public List getFailedResources(){
    return resources;
  }
  
  public int getType() {
    return type;
  }  
}
