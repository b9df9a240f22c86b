/*
 * Checks User.checkAuthority against the rights of two users. Global rights are a bit mask of
 * Read, Write and Execute, and object rights also take an object type and name. A refused right
 * raises SecurityException, and its message names the user's current rights. logon keeps the pool
 * in a field so that disconnect can release it after each test. The last test shows that
 * R3Connection refuses a logon at a host other than this machine.
 */
package com.sap.rnz.payroll;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.rnz.jco.ConnectionPool;
import com.sap.rnz.payroll.access.R3Connection;
import com.sap.rnz.payroll.exception.PayrollToolsException;

import org.junit.After;
import org.junit.Test;

/**
 * Authority checks against the rights of the stand-in R/3 (sample data: PAYROLL may
 * read, write and execute; VIEWER may only read, and write customer wage types 9*).
 */
public class UserTest
{
	private ConnectionPool pool;

	/**
	 * The pool name carries the user, so each user's logon gets a pool of its own name.
	 */
	private User logon(String user, String password) throws Exception
	{
		pool = new ConnectionPool("UserTest" + user);
		pool.login("100", user, password, "EN", "localhost", "00");
		return new User(pool);
	}

	@After
	public void disconnect()
	{
		// pool stays null when a test never logs on through logon, as in the remote-host test.
		if (pool != null)
			pool.disconnect();
	}

	@Test
	public void grantsTheRightsTheUserHas() throws Exception
	{
		User user = logon("payroll", "payroll");
		// Permissions are combined with bitwise OR, so one call checks all three rights at once.
		user.checkAuthority(User.Permission.Read | User.Permission.Write | User.Permission.Execute);
		user.checkAuthority("SCHE", "ZDE0", User.Permission.Write);
	}

	@Test
	public void refusesTheRightsTheUserLacks() throws Exception
	{
		User user = logon("viewer", "viewer");
		user.checkAuthority(User.Permission.Read);
		try
		{
			// Read|Write is refused as a whole even though Read alone is granted, and the message
			// shows the held rights as r(1).
			user.checkAuthority(User.Permission.Read | User.Permission.Write);
			fail("write granted to a reader");
		}
		catch (SecurityException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("current rights=r(1)"));
		}
		try
		{
			user.checkAuthority("SCHE", "ZDE0", User.Permission.Write);
			fail("schema write granted to a reader");
		}
		catch (SecurityException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("no write authorization"));
		}
		// the right on one group of objects
		user.checkAuthority("WTYP", "9100", User.Permission.Write);
	}

	@Test
	public void anotherHostThanThisMachineIsNotReached()
	{
		R3Connection connection;
		try
		{
			connection = new R3Connection("UserTestRemote");
			connection.login(new String[][] { { "client", "100" }, { "user", "payroll" }, { "passwd", "payroll" }, { "lang", "EN" },
					{ "ashost", "10.48.69.34" }, { "sysnr", "00" } });
			fail("logged on at a remote host");
		}
		catch (PayrollToolsException e)
		{
			// The cause is read from the nested exception, because PayrollToolsException wraps the
			// failure of the logon.
			assertTrue(String.valueOf(e.getNestedException()), String.valueOf(e.getNestedException()).contains("not reached"));
		}
	}
}
