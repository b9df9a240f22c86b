package com.sap.rnz.jco;

import com.sap.mw.jco.JCO;
import com.sap.rnz.exception.ToolsException;

import java.util.TreeMap;

public class RepositoryManager {
    /**
     * RepositoryManager is a singleton.
     */
    private static RepositoryManager repositoryManager = null;

    /**
     * Repositories by system ID.
     */
    private static TreeMap items = null;

    /** Constructor. <br /> */
    protected RepositoryManager() {
        items = new TreeMap();
    }

    /**
     * Gets a single instance of the RepositoryManager.
     * @return The single instance of the RepositoryManager.
     */
    synchronized public static RepositoryManager getSingleInstance() {
        if (repositoryManager == null)
            repositoryManager = new RepositoryManager();
        return repositoryManager;
    }

    /**
     * Creates a repository for a pool.<br>
     * It ensures that only one repository for each system exists.<br>
     * @param pool A connection pool<br>
     * @return The created repository<br>
     * @exception ToolsException<br>
     */
    synchronized public JCO.Repository createRepository(JCO.Pool pool) throws ToolsException {
        JCO.Client client = null;

        try {
            client = JCO.getClient(pool.getName());
            String name = client.getAttributes().getSystemID();
            JCO.releaseClient(client);
            client = null;

            if (items.containsKey(name)) {
                throw new ToolsException("A repository for name \'" + name + "\' already exists.");
            }
            JCO.Repository repository = new JCO.Repository(name, pool.getName());
            items.put(name, repository);
            return repository;
        }
        catch (Exception ex) {
            throw new ToolsException(ex);
        }
        finally {
            if (client != null)
                JCO.releaseClient(client);
        }
    }

    /**
     * Checks whether a repository exists.<br>
     * @param systemId System ID for that the repository is searched<br>
     * @return True if a repository was found, false otherwise<br>
     */
    public boolean existsRepository(String systemId) {
        if (items.get(systemId) != null)
            return true;
        else
            return false;
    }

    /**
     * Checks whether a repository exists.<br>
     * @param pool Pool for that the repository is searched<br>
     * @return True if a repository was found, false otherwise<br>
     * @exception ToolsException<br>
     */
    public boolean existsRepository(JCO.Pool pool) throws ToolsException {
        JCO.Client client = null;

        try {
            client = JCO.getClient(pool.getName());
            String name = client.getAttributes().getSystemID();
            JCO.releaseClient(client);
            client = null;

            return existsRepository(name);
        }
        catch (Exception ex) {
            throw new ToolsException(ex);
        }
        finally {
            if (client != null)
                JCO.releaseClient(client);
        }
    }

    /**
     * Checks whether a repository exists and returns it.<br>
     * @param pool Pool for that the repository is searched<br>
     * @return The repository if found<br>
     * @exception ToolsException<br>
     */
    synchronized public JCO.Repository getRepository(JCO.Pool pool) throws ToolsException {
        return getRepository(pool, false);
    }

    /**
     * Checks whether a repository exists and returns it.<br>
     * If it does not exist a repository can be created.<br>
     * @param pool Pool for that the repository is searched<br>
     * @param createIfItDoesNotExist Boolean that indicates, a repository is created if it not exists<br>
     * @return The found (or created) repository <br>
     * @exception ToolsException<br>
     */
    synchronized public JCO.Repository getRepository(JCO.Pool pool, boolean createIfItDoesNotExist) throws ToolsException {
        JCO.Client client = null;

        try {
            client = JCO.getClient(pool.getName());
            String name = client.getAttributes().getSystemID();
            JCO.releaseClient(client);
            client = null;

            try {
                return getRepository(name);
            }
            catch (ToolsException t) {
                if (createIfItDoesNotExist) {
                    return createRepository(pool);
                }
                else {
                    throw t;
                }
            }
        }
        catch (Exception e) {
            throw new ToolsException("Unable get repositoryManager.", e);
        }
        finally {
            if (client != null)
                JCO.releaseClient(client);
        }
    }

    /**
     * Checks whether a repository exists and returns it.<br>
     * @param systemId System, for which a repository is searched<br>
     * @return The found repository<br>
     * @exception ToolsException<br>
     */
    synchronized public JCO.Repository getRepository(String systemId) throws ToolsException {
        JCO.Repository repository = (JCO.Repository) items.get(systemId);
        if (repository == null)
            throw new ToolsException("No repository exists for system \'" + systemId + "\'.");
        else
            return repository;
    }

    /**
     * Remove a repository from singleton.<br>
     * @param repository The repository to remove from singleton<br>
     */
    synchronized public void removeRepository(JCO.Repository repository) {
        String name = repository.getName();
        if (items.containsValue(repository)) {
            items.remove(name);
        }
    }
}
