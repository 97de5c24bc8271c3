package de.lannelor.hibiscus.mashup.passport;

import de.lannelor.hibiscus.mashup.manager.WebHandler;
import de.willuhn.util.ApplicationException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Represents the connection to the webbased Login of the Mashup Passport.
 */
public interface MashupPassportHandle extends Remote {

    /**
     * ID to pass the current configuration.
     */
    public static final String CONTEXT_CONFIG = "hibiscus.context.config";

    /**
     * ID to signal a changed user id.
     */
    public static final String CONTEXT_USERID_CHANGED = "hibiscus.context.userid.changed";

    /**
     * Ends the connection to the Web login and destroys the handler for it.
     *
     * @throws RemoteException
     */
    public void close() throws RemoteException;

    /**
     * Is the connection to the Web login open?
     *
     * @return true if the connection is open
     * @throws RemoteException
     */
    public boolean isOpen() throws RemoteException;

    /**
     *
     * Opens the connection to the Web login.
     *
     * @return the handle to communicate with the server.
     * @throws RemoteException
     * @throws ApplicationException
     */
    WebHandler open() throws RemoteException, ApplicationException;
}
