package com.sap.rnz.versioncontrol;

import java.util.Vector;

/**
  * This is the response class for VCXML parser
 **/

public class VCResponse {
   public Vector filelist = new Vector();   
   String error = null;
}
