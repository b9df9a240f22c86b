/*
 * Saves the settings of a client environment and reads them back through a SystemEnvironment for
 * the parent folder, for both a lower-case and a capitalised system folder. The login info goes to
 * the client file under the preferences location. No password was set, so passwd reads back as
 * null. The last test shows that a logon refused for a wrong password does not block a later
 * authority check with corrected login info.
 */
package com.sap.rnz.payroll.env;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.rnz.payroll.User;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientEnvironmentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loginInfoIsSavedToClientXmlAndLoadedBack() throws Exception
	{
		// the environment folders are looked up in lower case
		File system = new File(tmp.getRoot(), "hrp");
		File client = new File(system, "800");
		client.mkdirs();

		// as the generator (payroll.code.Main) records the client it reads
		ClientEnvironment ce = PayrollEnvironment.getClientEnvironment(client.getPath());
		SAPR3LoginInfo loginInfo = new SAPR3LoginInfo();
		loginInfo.setClient("800");
		loginInfo.setHost("r3host");
		loginInfo.setLang("EN");
		loginInfo.setSysnumber("00");
		loginInfo.setUser("PAYROLL");
		ce.setLoginInfo(loginInfo);
		ce.setLanguage("EN");
		ce.save();

		// The settings file lies at <client>/PREFERENCES_LOCATION/CLIENT_ENV_NAME.
		assertTrue(new File(client, AbstractEnvironment.PREFERENCES_LOCATION + File.separator + ClientEnvironment.CLIENT_ENV_NAME).isFile());

		// Reading back goes through a new SystemEnvironment on the system folder and the client
		// number, not through the ClientEnvironment that saved.
		ClientEnvironment loaded = new SystemEnvironment(system.getPath()).getClientEnvironment("800");
		SAPR3LoginInfo info = loaded.getLoginInfo();
		assertEquals("EN", loaded.getLanguage());
		// getAsArray gives the logon pairs in the order client, user, passwd, lang, ashost, sysnr.
		assertArrayEquals(new String[][] {
			{ "client", "800" }, { "user", "PAYROLL" }, { "passwd", null },
			{ "lang", "EN" }, { "ashost", "r3host" }, { "sysnr", "00" } }, info.getAsArray());
	}

	@Test
	public void settingsOfAFolderWithCapitalsAreSavedAndLoadedBack() throws Exception
	{
		File client = new File(tmp.getRoot(), "HRP" + File.separator + "800");
		client.mkdirs();
		ClientEnvironment ce = PayrollEnvironment.getClientEnvironment(client.getPath());
		ce.setLanguage("EN");
		ce.save();

		// client.getParent() is the HRP folder, so the capitalised system folder must still lead
		// to the saved language.
		assertEquals("EN", new SystemEnvironment(client.getParent()).getClientEnvironment("800").getLanguage());
	}

	@Test
	public void aFailedLogonIsTriedAgainWithTheNextLoginInfo() throws Exception
	{
		File client = new File(tmp.getRoot(), "hrp" + File.separator + "100");
		client.mkdirs();
		ClientEnvironment ce = PayrollEnvironment.getClientEnvironment(client.getPath());
		SAPR3LoginInfo loginInfo = new SAPR3LoginInfo();
		loginInfo.setClient("100");
		loginInfo.setHost("localhost");
		loginInfo.setLang("EN");
		loginInfo.setSysnumber("00");
		loginInfo.setUser("PAYROLL");
		loginInfo.setPassword("wrong");
		ce.setLoginInfo(loginInfo);
		try
		{
			// The wrong password makes the logon behind the check fail, which surfaces as
			// EnvironmentException.
			ce.checkAuthority(User.Permission.Read);
			fail("logged on with a wrong password");
		}
		catch (EnvironmentException e)
		{
		}

		loginInfo.setPassword("payroll");
		// The changed login info is set again so that the next check logs on with the new
		// password.
		ce.setLoginInfo(loginInfo);
		ce.checkAuthority(User.Permission.Read);
		// The connection opened by the check is closed so that no logon outlives the test.
		ce.getR3Connection().disconnect();
	}
}
