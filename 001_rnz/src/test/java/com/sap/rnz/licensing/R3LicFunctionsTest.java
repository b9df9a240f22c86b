/*
 * Checks that the licence functions of R3LicFunctions, run through a logged-on ConnectionPool,
 * find no licence and store none on the backend reached at this machine. A read and an update each
 * fail with ToolsException, and the list of installed licences stays empty afterwards. Each test
 * logs on in logon and releases the pool in disconnect.
 */
package com.sap.rnz.licensing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.rnz.exception.ToolsException;
import com.sap.rnz.jco.ConnectionPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The licence store of the stand-in R/3 holds no licence and takes none:
 * the import's licence check finds nothing.
 */
public class R3LicFunctionsTest
{
	private ConnectionPool pool;

	@Before
	public void logon() throws Exception
	{
		pool = new ConnectionPool("R3LicFunctionsTest");
		pool.login("100", "payroll", "payroll", "EN", "127.0.0.1", "00");
	}

	@After
	public void disconnect()
	{
		pool.disconnect();
	}

	@Test
	public void noLicenseIsFound() throws Exception
	{
		try
		{
			R3LicFunctions.getLicense(pool, "com.sap.rnz.ice.payroll", null);
			fail("a license was found");
		}
		catch (ToolsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to read license"));
		}
		// Checking the installed list after the failed read shows that the read left nothing
		// behind.
		assertTrue(R3LicFunctions.getInstalledLicenses(pool).isEmpty());
	}

	@Test
	public void noLicenseIsStored() throws Exception
	{
		try
		{
			R3LicFunctions.updateLicense(pool, "com.sap.rnz.ice.payroll", "PAYROLL", "022QUJDREVGR0hJSktMTU5PUA");
			fail("a license was stored");
		}
		catch (ToolsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to update license"));
		}
		// The refused update must not have added a licence either.
		assertTrue(R3LicFunctions.getInstalledLicenses(pool).isEmpty());
	}
}
