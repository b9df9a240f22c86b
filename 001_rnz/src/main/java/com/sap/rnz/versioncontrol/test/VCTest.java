/*
 * Builds a one-file checkout request, points a CVS driver at a local work directory and a pserver
 * repository, runs it, and logs any version-control failure instead of letting it escape main.
 */
package com.sap.rnz.versioncontrol.test;

import com.sap.rnz.util.Logger;
import com.sap.rnz.versioncontrol.VCFileDescriptor;
import com.sap.rnz.versioncontrol.VCRequest;
import com.sap.rnz.versioncontrol.VersionControlDriver;
import com.sap.rnz.versioncontrol.VersionControlException;

public class VCTest
{
  public static void main( String[] args )
  {
    VersionControlDriver vcd = new VersionControlDriver( "CVS" );

    VCRequest req = new VCRequest();
    req.id = "reqid";
    VCFileDescriptor descr = new VCFileDescriptor();
    descr.filename = "dev/rvc/help";
    descr.data = "help";
    // The request holds a list of file descriptors; this one carries only one.
    req.filelist.add( descr );
    req.command = "checkout";

    vcd.setWorkDir( "f:\\temp\\1" );
    vcd.setConnectionString( ":pserver:cvsuser@cvs.example:/cvs" );

    try
    {
      // The work directory and connection string are set above, before this call.
      vcd.execute( req );
    }
    catch( VersionControlException e )
    {
      Logger.getDefault().error( null, e );
    }
  }
}
