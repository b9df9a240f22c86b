package com.sap.rnz.versioncontrol;

import java.util.Vector;

/**
   This class holds the content of a VCXML request. 
 **/

public class VCRequest {
   public String id;                   /* This is the root id <versioncontrol id="xxx"> */
   public String command;              /* This is the command <versioncontrol command="xxx">*/
   public Vector filelist = new Vector();   
   public boolean local = false;  
   public String data;
}
