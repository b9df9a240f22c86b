package com.sap.rnz.versioncontrol;

/**
  * This holds a file's information coming from a XML request.
**/
public class VCFileDescriptor {

   public String filename;
   public String data;
   public String version;   
}
