package de.lannelor.hibiscus.mashup.passport;

import de.willuhn.util.ApplicationException;

import java.rmi.RemoteException;

/**
 * Interface for individual configurations.
 */
public interface Configuration {
    /**
     * Gives the name of the individual Configuration.
     *
     * @return name of the configuration
     */
    public String getDescription();
    
    /**
     * Gives the dialog class related to this configuration.
     * @return the dialog class
     * @throws RemoteException
     */
    public Class getConfigDialog() throws RemoteException;
    
    /**
     * Delete the configuration.
     * @throws ApplicationException
     */
    public void delete() throws ApplicationException;
}
