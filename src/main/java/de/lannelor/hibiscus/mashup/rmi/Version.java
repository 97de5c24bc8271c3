package de.lannelor.hibiscus.mashup.rmi;

import de.willuhn.datasource.rmi.DBObject;

import java.rmi.RemoteException;

/**
 * Beschreibt die Version der installierten Datenbank.
 */
public interface Version extends DBObject
{

	/**
	 * Liefert den Namen des Systems.
	 * 
	 * @return der Name des Systems.
	 * @throws RemoteException
	 */
	public String getName() throws RemoteException;

	/**
	 * Übernimmt den Namen des Systems.
	 * 
	 * @param name
	 *          der Name des Systems.
	 * @throws RemoteException
	 */
	public void setName(String name) throws RemoteException;

	/**
	 * Liefert die Versionsnummer.
	 * 
	 * @return die Versionsnummer.
	 * @throws RemoteException
	 */
	public int getVersion() throws RemoteException;

	/**
	 * Übernimmt die Versionsnummer.
	 * 
	 * @param version
	 *          die Versionsnummer.
	 * @throws RemoteException
	 */
	public void setVersion(int version) throws RemoteException;

}
