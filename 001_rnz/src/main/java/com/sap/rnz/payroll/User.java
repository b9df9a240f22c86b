/*
 * Checks a user's rights through remote function calls made over a pooled JCo connection, with
 * rights held as a bitmask of Read, Write and Execute. The two-argument check asks the remote side
 * which flags the user holds and compares them with the required mask. The object check sends an
 * object type, name and requested flags, and the remote side decides. Each check takes its own
 * client and releases it in a finally block. Instances only keep a pool and forward to the static
 * checks.
 */
package com.sap.rnz.payroll;

import com.sap.mw.jco.JCO;
import com.sap.rnz.jco.ConnectionPool;

public class User {
  public static class Permission {
    public static final int Read = 1;
    public static final int Write = 2;
    public static final int Execute = 4;

    /**
     * Lists the letter for each set bit, then the raw number in brackets, so 5 gives "re(5)" and 0
     * gives "(0)".
     */
    public static String toString(int permissions) {
      StringBuffer buffer = new StringBuffer();
      if ((permissions & Read) != 0) {
        buffer.append('r');
      }
      if ((permissions & Write) != 0) {
        buffer.append('w');
      }
      if ((permissions & Execute) != 0) {
        buffer.append('e');
      }
      buffer.append("(");
      buffer.append(permissions);
      buffer.append(")");
      return buffer.toString();
    }
  }

  public static void checkAuthority(ConnectionPool connection, int permissions) throws RuntimeException,
      SecurityException {
    // Built only from export flags equal to 'X'; any other value leaves that bit clear.
    int real_permissions = 0;
    JCO.Client client = null;
    try {
      client = connection.getClient();
      if (client == null) {
        throw new RuntimeException("invalid jco client");
      }
      JCO.Function function = connection.createFunction("zrvc_hr_admin_authority_check");
      client.execute(function);

      JCO.ParameterList parameters = function.getExportParameterList();
      if (parameters.getChar("EV_READ") == 'X') {
        real_permissions |= Permission.Read;
      }
      if (parameters.getChar("EV_WRITE") == 'X') {
        real_permissions |= Permission.Write;
      }
      if (parameters.getChar("EV_EXECUTE") == 'X') {
        real_permissions |= Permission.Execute;
      }
    } catch (Exception e) {
      // Also wraps the "invalid jco client" exception thrown above, so callers see it nested
      // inside another RuntimeException.
      throw new RuntimeException(e);
    } finally {
      JCO.releaseClient(client);
    }

    // Passes only when every required bit is granted: required 3 with granted 1 gives 3 & 1 = 1,
    // which is not 3, so it throws; a required mask of 0 always passes.
    if (permissions != (permissions & real_permissions)) {
      throw new SecurityException("access violation: current rights=" + Permission.toString(real_permissions)
          + " but required=" + Permission.toString(permissions));
    }
  }

  public static void checkAuthority(ConnectionPool connection, String type, String name, int permissions)
      throws RuntimeException, SecurityException {
    JCO.Client client = null;
    try {
      client = connection.getClient();
      if (client == null) {
        throw new RuntimeException("invalid jco client");
      }

      JCO.Function function = connection.createFunction("zrvc_hr_object_authority_check");

      JCO.ParameterList parameters = function.getImportParameterList();
      parameters.setValue(type, "IV_OBJECT_TYPE");
      parameters.setValue(name, "IV_OBJECT_NAME");
      // Only the Read and Write bits are mapped to import fields here.
      if ((permissions & Permission.Read) != 0) {
        parameters.setValue("X", "IV_READ");
      }
      if ((permissions & Permission.Write) != 0) {
        parameters.setValue("X", "IV_WRITE");
      }

      client.execute(function);

      parameters = function.getExportParameterList();

      // A nonzero EV_RC means the remote side refused, and EV_MSG carries its reason.
      int ret_code = parameters.getInt("EV_RC");
      if (ret_code != 0) {
        String message = parameters.getString("EV_MSG");
        throw new SecurityException("access violation:" + message);
      }
    } catch (SecurityException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      JCO.releaseClient(client);
    }
  }

  public User(ConnectionPool connection) {
    m_connection = connection;
  }

  /**
   * Uses the pool given at construction.
   */
  public void checkAuthority(int permissions) throws RuntimeException, SecurityException {
    checkAuthority(m_connection, permissions);
  }
  public void checkAuthority(String type, String name, int permissions) throws RuntimeException, SecurityException {
    checkAuthority(m_connection, type, name, permissions);
  }
  protected ConnectionPool m_connection;
}
