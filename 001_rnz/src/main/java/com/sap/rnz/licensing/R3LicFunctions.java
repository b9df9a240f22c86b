/*
 * Reads, updates and deletes stored licenses on an SAP system through JCo remote function calls.
 * Each public method creates the named function from the pool and fails with a ToolsException if
 * it is missing. It then fills the import parameters, borrows a client, executes the call, checks
 * the return code and releases the client in a finally block. Reads map each ET_LICENSES row to a
 * License holding product, user and key but no expiration date.
 */
package com.sap.rnz.licensing;

import com.sap.mw.jco.JCO;
import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.jco.ConnectionPool;
import com.sap.rnz.jco.JcoUtils;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Provides JCO wrappers for licensing - calls to ABAP side.
 */
public class R3LicFunctions 
{
  /**
   * Return code that getInstalledLicenses accepts as success instead of raising an error.
   */
  private static int NO_LICENSES_INSTALLED = 4;

	//
	// Util methods
	//
	private static void checkThrow(JCO.Function func, String text)
	throws ToolsException
	{
		// Turns a failed RFC return code into a ToolsException whose text has EV_MSG appended
		// after a colon, or the bare text if EV_MSG cannot be read.
		if (!JcoUtils.isRfcReturnCodeOkay(func))
		{
			String codeText = "";
			try
			{
				codeText = " : " + func.getExportParameterList().getString("EV_MSG");
			}
			catch (Throwable t)
			{}
			
			throw new ToolsException(text + codeText);
		}
	}

  /**
   * Same as checkThrow but returns quietly when EV_RC equals ignoreCode; e.g. with ignoreCode 4,
   * an EV_RC of 4 passes while any other failing code throws.
   */
  private static void checkThrow2(JCO.Function func, String text, int ignoreCode)
  throws ToolsException
  {
    if (!JcoUtils.isRfcReturnCodeOkay(func))
    {
      String codeText = "";
      try
      {
        int code = func.getExportParameterList().getInt("EV_RC"); 
        if (code == ignoreCode)
          return;

        codeText = " : " + func.getExportParameterList().getString("EV_MSG");
      }
      catch (Throwable t)
      {}
      
      throw new ToolsException(text + codeText);
    }
  }

  
  //
  //  Public methods
  //
  public static List<License> getInstalledLicenses(ConnectionPool pool)
  throws ToolsException
  {
  	List<License> retList = new Vector<License>();

  	JCO.Function func = null;
		JCO.Client client = null;

  	func = pool.createFunction("zrvc_get_ice_licenses");

     
    // Check if RFC function exists
    if (func == null)
      throw new ToolsException("ZRVC_GET_ICE_LICENSES function does not exist");
     	
    try 
    {            
    	// The client is fetched inside try so the finally releases it even when execute or the
    	// return-code check throws.
    	client = pool.getClient();
      client.execute(func);
      
      checkThrow2(func, "Failed to read licenses", NO_LICENSES_INSTALLED);

      // Rows are read by moving the table's current-row cursor with setRow before each field
      // access.
      JCO.Table table = func.getExportParameterList().getTable("ET_LICENSES");
      for (int i = 0; i < table.getNumRows(); i++) 
      {
          table.setRow(i);

          String pid = (String)table.getValue("PRODUCT_ID");
          String uid = (String)table.getValue("USER_ID");
          String key = (String)table.getValue("LICENSE");
          
          License lic = new License(pid, uid, key, null, null);
          retList.add(lic);
      }
      
      return retList;
    }
    finally
    {
    	JCO.releaseClient(client);
    }

  }


  /**
   * Same read as getInstalledLicenses, but filtered through IV_PRODUCT_ID and IV_USER_ID, which
   * are set only when non-null. Any failing return code throws. Each License carries the server's
   * EV_CURRDATE, which a caller can pass to LicenseVerifier as the reference date.
   */
  public static List<License> getLicense(ConnectionPool pool, String productId, String userId)
	throws ToolsException
	{
  	List<License> retList = new Vector<License>();
  	
  	JCO.Function func = null;
		JCO.Client client = null;
  	
   	func = pool.createFunction("zrvc_get_ice_licenses");

     
    // Check if RFC function exists
    if (func == null)
      throw new ToolsException("ZRVC_GET_ICE_LICENSES function does not exist");
     	
    if (productId != null)
    {
    	func.getImportParameterList().setValue(productId, "IV_PRODUCT_ID");
    }

    if (userId != null)
    {
    	func.getImportParameterList().setValue(userId, "IV_USER_ID");
    }

            
   	try 
   	{
   		client = pool.getClient();
      client.execute(func);
      
      checkThrow(func, "Failed to read license");
        
      Date currDate = func.getExportParameterList().getDate("EV_CURRDATE");

      JCO.Table table = func.getExportParameterList().getTable("ET_LICENSES");
      for (int i = 0; i < table.getNumRows(); i++) 
      {
          table.setRow(i);

          String pid = (String)table.getValue("PRODUCT_ID");
          String uid = (String)table.getValue("USER_ID");
          String key = (String)table.getValue("LICENSE");
          
          License lic = new License(pid, uid, key, null, currDate);
          retList.add(lic);
      }
      
	    return retList;
   	}
   	finally
   	{
   		JCO.releaseClient(client);
   	}

	}


	/**
	 * Writes product, user and key into the IS_LICENSE structure and runs the modify function; a
	 * failing return code throws with EV_MSG appended.
	 */
	public static void updateLicense(ConnectionPool pool, String productId, String userId, String license)
  throws ToolsException
  { 
  	JCO.Function func = null;
		JCO.Client client = null;

  	func = pool.createFunction("zrvc_modify_ice_licenses");

     
    // Check if RFC function exists
    if (func == null)
      throw new ToolsException("ZRVC_MODIFY_ICE_LICENSES function does not exist");
     	
    func.getImportParameterList().getStructure("IS_LICENSE").setValue(productId, "PRODUCT_ID");
    func.getImportParameterList().getStructure("IS_LICENSE").setValue(userId, "USER_ID");
    func.getImportParameterList().getStructure("IS_LICENSE").setValue(license, "LICENSE");

      
   	try 
   	{
   		client = pool.getClient();
      client.execute(func);
      
      checkThrow(func, "Failed to update license");
   	}
   	finally
   	{
   		JCO.releaseClient(client);
   	}
  }


  /**
   * Both identifying parameters are set unconditionally, unlike the optional filters in
   * getLicense.
   */
  public static void deleteLicense(ConnectionPool pool, String productId, String userId)
  throws ToolsException
  {
  	JCO.Function func = null;
		JCO.Client client = null;

  	func = pool.createFunction("zrvc_delete_ice_license");

     
    // Check if RFC function exists
    if (func == null)
      throw new ToolsException("ZRVC_DELETE_ICE_LICENSE function does not exist");
     	
    func.getImportParameterList().setValue(productId, "IV_PRODUCT_ID");
    func.getImportParameterList().setValue(userId, "IV_USER_ID");

      
   	try 
   	{
   		client = pool.getClient();
      client.execute(func);
      
      checkThrow(func, "Failed to delete license");
   	}
   	finally
   	{
   		JCO.releaseClient(client);
   	}


  }


}
