package com.sap.rnz.licenser.models;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.rnz.exception.ToolsException;

import org.junit.After;
import org.junit.Test;

/**
 * The licence store of an R/3 system as the licenser editor meets it through its
 * system model: the stand-in R/3 lists no licence and takes none, and a host that is
 * not this machine ends in the connection error of "Check Connection".
 */
public class R3SystemLicensesTest
{
	private final R3System standIn = new R3System("Stand-in", "localhost", "00", "100", "PAYROLL", "payroll", "EN");

	/**
	 * Each test gets a fresh system object from JUnit, and disconnecting after it keeps a logon
	 * pool from one test out of the next.
	 */
	@After
	public void disconnect()
	{
		standIn.disconnect();
	}

	@Test
	public void standInListsNoLicenceAndRefusesChanges() throws Exception
	{
		assertTrue(standIn.getInstalledLicenses().isEmpty());
		try
		{
			standIn.installLicense("com.sap.rnz.ice.payroll", "PAYROLL", "022QUJDREVGR0hJSktMTU5PUA");
			fail("a license was installed");
		}
		catch (ToolsException e)
		{
			// The install and the delete must each fail with their own message prefix. The list
			// must still be empty afterwards, so a refused change leaves nothing behind.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to update license : "));
		}
		try
		{
			standIn.unInstallLicense("com.sap.rnz.ice.payroll", "PAYROLL");
			fail("a license was un-installed");
		}
		catch (ToolsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to delete license : "));
		}
		assertTrue(standIn.getInstalledLicenses().isEmpty());
	}

	@Test
	public void otherHostEndsInConnectionError()
	{
		R3System remote = new R3System("Production", "sap-prod.example.com", "01", "100", "PAYROLL", "payroll", "EN");
		for (int attempt = 0; attempt < 2; attempt++) // a failed logon leaves no pool behind
		{
			try
			{
				remote.connect();
				fail("connected to " + remote.getHost());
			}
			catch (ToolsException e)
			{
				// Both attempts must fail with the unreached host in the message, not with an
				// error left over from the first try.
				assertTrue(e.getMessage(), e.getMessage().startsWith("Error connection to R/3."));
				assertTrue(e.getMessage(), e.getMessage().contains("partner 'sap-prod.example.com' not reached"));
			}
		}
	}
}
