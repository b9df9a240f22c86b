/*
 * Plain holder pairing a failed resource name with its message.
 */
package com.sap.rnz.versioncontrol;

public class VersionControlExceptionMessage {

  public String resource;
  public String message;  
}
