package com.sap.rnz.payroll.env;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientEnvironmentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loginInfoIsSavedToClientXmlAndLoadedBackWithoutThePassword() throws Exception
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
		loginInfo.setPassword("secret");
		ce.setLoginInfo(loginInfo);
		ce.setLanguage("EN");
		ce.save();

		File xml = new File(client, AbstractEnvironment.PREFERENCES_LOCATION + File.separator + ClientEnvironment.CLIENT_ENV_NAME);
		String saved = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		assertFalse(saved, saved.contains("secret"));

		ClientEnvironment loaded = new SystemEnvironment(system.getPath()).getClientEnvironment("800");
		SAPR3LoginInfo info = loaded.getLoginInfo();
		assertEquals("EN", loaded.getLanguage());
		assertNull(info.getPassword());
		assertArrayEquals(new String[][] {
			{ "client", "800" }, { "user", "PAYROLL" }, { "passwd", null },
			{ "lang", "EN" }, { "ashost", "r3host" }, { "sysnr", "00" } }, info.getAsArray());
	}
}
