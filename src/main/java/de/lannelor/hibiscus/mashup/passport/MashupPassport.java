package de.lannelor.hibiscus.mashup.passport;

import de.willuhn.jameica.hbci.rmi.Konto;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Interface of the Mashup passport.
 */
public interface MashupPassport extends Remote {

    /**
     * Initialisation of the passport using the given account.
     *
     * @param konto
     *            the account
     * @throws RemoteException
     */
    public void init(Konto konto) throws RemoteException;

    /**
     * Return the name of the plugin.
     *
     * @return Name of the plugin.
     * @throws RemoteException
     */
    public String getName() throws RemoteException;

    /**
     * Return an information text for this plugin.
     *
     * @return text for this plugin
     * @throws RemoteException
     */
    public String getInfo() throws RemoteException;

    /**
     * Returns the handle to connect to the banks Web login.
     *
     * @return the handle
     * @throws RemoteException
     */
    public MashupPassportHandle getMashupHandle() throws RemoteException;

    /**
     * Gives the class of the dialog for configuration of the passport itself.
     *
     * @return the class of the dialog
     * @throws RemoteException
     */
    public Class getConfigDialog() throws RemoteException;

    /**
     * Gives all individual Configurations of this passport.
     *
     * @return all configurations
     * @throws RemoteException
     */
    public List<? extends Configuration> getConfigurations() throws RemoteException;
}
