package com.sap.rnz.jco;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;
import com.sap.rnz.exception.ToolsException;

import java.util.Properties;

public class ConnectionPool {
    /**
     * Default name of the client pool.
     */
    public static final String DEFAULT_POOL_NAME = "RNZ.ConnectionPool";

    /**
     * Default maximum number of connections.
     */
    public static final int DEFAULT_MAXCONNECTIONS = 10;

    /**
     * name of client pool.
     */
    protected String poolName = null;

    /**
     * indicates that pool ist connected.
     */
    protected boolean connected = false;

    /**
     * Repository of the connected system.
     */
    protected JCO.Repository mRepository = null;

    /**
     * Maximum number of connections of the pool.
     */
    protected int maxconnections = 10;

    /**
     * Constructor using the default pool name.
     */
    public ConnectionPool() {
        this(null);
    }

    public ConnectionPool(String name) {
        this(name, ConnectionPool.DEFAULT_MAXCONNECTIONS);
    }

    public ConnectionPool(String name, int maxconnections) {
        super();

        if (name == null)
            this.poolName = DEFAULT_POOL_NAME;
        else
            this.poolName = name;

        this.maxconnections = maxconnections;
    }

    /**
     * Reads the system ID and creates the repository; removes the pool on failure.
     */
    private void finalizeLogin() throws ToolsException {
        JCO.Client client = null;

        try {
            client = JCO.getClient(this.poolName);
            String systemName = client.getAttributes().getSystemID();

            JCO.releaseClient(client);
            client = null;

            this.mRepository = new JCO.Repository(systemName, poolName);
        }
        catch (Exception ex) {
            JCO.removeClientPool(this.poolName);
            throw new ToolsException(ex);
        }
        finally {
            if (client != null)
                JCO.releaseClient(client);
        }
        this.connected = true;
    }

    /**
     * create connection.
     */
    public synchronized void login(Properties properties) throws ToolsException {
        if (properties == null || this.connected)
            return;
        try {
            if (JCO.getClientPoolManager().getPool(this.poolName) == null)
                JCO.addClientPool(this.poolName, this.maxconnections, properties);
            finalizeLogin();
            return;
        }
        catch (Exception e) {
            throw new ToolsException("Error connection to R/3.", e);
        }
    }

    /**
     * Login without Externalised properties.
     */
    public synchronized void login(String[][] logonParams) throws ToolsException {
        if (logonParams == null || this.connected)
            return;
        try {
            if (JCO.getClientPoolManager().getPool(this.poolName) == null)
                JCO.addClientPool(this.poolName, this.maxconnections, logonParams);
            finalizeLogin();
            return;
        }
        catch (Exception e) {
            throw new ToolsException("Error connection to R/3.", e);
        }
    }

    /** Connects via a gateway. <br>
     *  @param gwhost    The host name of the gateway service. <br>
     *  @param gwserv    The gateway service. <br>
     *  @param tpname    The program id of the gateway service. <br>
     */
    public synchronized void login(String gwhost, String gwserv, String tpname) throws ToolsException {
        if (this.connected)
            return;
        try {
            if (JCO.getClientPoolManager().getPool(this.poolName) == null)
                JCO.addClientPool(this.poolName, this.maxconnections, gwhost, gwserv, tpname);
            finalizeLogin();
            return;
        }
        catch (Exception e) {
            throw new ToolsException("Error connection to R/3.", e);
        }
    }

    /** Logon parameter onto RFC Connections <br>
     *  @param client  <br>
     *  @param user    <br>
     *  @param passwd  <br>
     *  @param lang    <br>
     *  @param ashost  <br>
     *  @param sysnr   <br>
     */
    public synchronized void login(String client, String user, String passwd, String lang, String ashost, String sysnr) throws ToolsException {
        if (this.connected)
            return;
        try {
            if (JCO.getClientPoolManager().getPool(this.poolName) == null)
                JCO.addClientPool(this.poolName, this.maxconnections, client, user, passwd, lang, ashost, sysnr);
            finalizeLogin();
            return;
        }
        catch (Exception e) {
            disconnect();
            throw new ToolsException("Error connection to R/3.", e);
        }
    }

    /** Connect to SAP R/3 and create JCo server connection pool. <br>
     *  @param client    <br>
     *  @param user      <br>
     *  @param passwd    <br>
     *  @param lang      <br>
     *  @param mshost    <br>
     *  @param r3name    The R/3 name. <br>
     *  @param group     <br>
     */
    public synchronized void login(String client, String user, String passwd, String lang, String mshost, String r3name, String group) throws ToolsException {
        if (this.connected)
            return;
        try {
            if (JCO.getClientPoolManager().getPool(this.poolName) == null)
                JCO.addClientPool(this.poolName, this.maxconnections, client, user, passwd, lang, mshost, r3name, group);
            finalizeLogin();
            return;
        }
        catch (Exception e) {
            throw new ToolsException("Error connection to R/3.", e);
        }
    }

    /** Connects via an application server and a gateway. <br>
     *  @param client <br>    Mandant.
     *  @param user <br>      R/3 Benutzer.
     *  @param passwd <br>    Password of benutzer.
     *  @param lang <br>      Sprache.
     *  @param ashost <br>    R/3 host.
     *  @param sysnr <br>     R/3 System nummer.
     *  @param gwhost <br>    Gateway host. (optional).
     *  @param gwserv <br>    Gateway service. (optional).
     */
    public synchronized void login(String client, String user, String passwd, String lang, String ashost, String sysnr, String gwhost, String gwserv) throws ToolsException {
        if (this.connected)
            return;
        try {
            if (JCO.getClientPoolManager().getPool(this.poolName) == null)
                JCO.addClientPool(this.poolName, this.maxconnections, client, user, passwd, lang, ashost, sysnr, gwhost, gwserv);
            finalizeLogin();
            return;
        }
        catch (Exception e) {
            throw new ToolsException("Error connection to R/3.", e);
        }
    }

    /** Get client. <br>
     *  @return Client connection pool. <br>
     */
    public JCO.Client getClient() throws ToolsException {
        if (this.connected) {
            return JCO.getClient(this.poolName);
        }
        else
            throw new ToolsException("Connection pool is not connected to R/3.");
    }

    /** Release of client connection. <br>
     *  @param client Client connection to release. <br>
     */
    public void releaseClient(JCO.Client client) throws ToolsException {
        if (this.connected) {
            if (client != null)
                JCO.releaseClient(client);
        }
    }

    /** Creates an RFC function. <br>
     *  @param fName Function name. <br>
     *  @return  function <br>
     */
    public JCO.Function createFunction(String fName) throws ToolsException {
        if (connected && mRepository != null) {
            try {
                IFunctionTemplate ft = mRepository.getFunctionTemplate(fName.toUpperCase());
                if (ft == null)
                    return null;
                return ft.getFunction();
            }
            catch (Exception ex) {
                throw new ToolsException("Error creating RFC function.", ex);
            }
        }
        else
            throw new ToolsException("Attempt to create function while not connected to R/3.");
    }

    /** Get JCO.Repository. <br>
     *  @return Repository. <br>
     */
    public JCO.Repository getRepository() {
        return this.mRepository;
    }

    /** Disconnect. <br> */
    public void disconnect() {
        JCO.removeClientPool(this.poolName);
        if (connected)
            this.connected = false;
    }
}
