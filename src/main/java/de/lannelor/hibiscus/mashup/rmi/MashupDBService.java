package de.lannelor.hibiscus.mashup.rmi;

import de.willuhn.datasource.rmi.DBService;
import de.willuhn.jameica.system.Settings;
import de.willuhn.util.ApplicationException;

import java.rmi.RemoteException;

/**
 * Remote service for the mashup database. SETTINGS is keyed by this interface's class. The
 * implementation reads two keys from it: "database.driver" for the driver class name and
 * "autocommit". Both keys therefore live under this interface's settings, not under the
 * implementation's.
 */
public interface MashupDBService extends DBService
{
	
	/**
	 * Instance of the settings.
	 */
	public final static Settings SETTINGS = new Settings(MashupDBService.class);
	
	/**
	 * Installiert die Datenbank von Grund auf.
	 * 
	 * @throws RemoteException
	 */
	public void install() throws RemoteException;

	/**
	 * Stellt sicher, dass die Mashup-Datenbank auf dem aktuellen Stand ist und führt Updates
	 * gegebenenfalls aus.
	 * 
	 * @throws RemoteException
	 * @throws ApplicationException
	 */
	public void checkConsistency() throws RemoteException, ApplicationException;

	/**
	 * Liefert den derzeit zu verwendenden Datenbank-Treiber.
	 * 
	 * @return der derzeit zu verwendende Datenbank-Treiber.
	 * @throws RemoteException
	 */
	public DBSupport getDriver() throws RemoteException;

	/**
	 * Liefert einen SQL-Statement-String, um einen Timestamp in eine Suche miteinzubeziehen.
	 * 
	 * @param string
	 * @return ein SQL-Statement-String, um einen Timestamp in eine Suche miteinzubeziehen.
	 * @throws RemoteException
	 */
	public String getSQLTimestamp(String string) throws RemoteException;

	/**
	 * Führt das übergebene Statement mit den übergebenen Parametern in der Mashup-DB aus.
	 * 
	 * @param query
	 *          Das auszuführende Statement.
	 * @param params
	 *          Die einzusetzenden Parameter.
	 * @return Die Anzahl der betroffenen Datensätze.
	 * @throws RemoteException
	 *           Dem Aufrufer wird eine RemoteException mit der darin enthaltenen SQLException
	 *           übergeben.
	 */
	public int executeUpdate(String query, String... params) throws RemoteException;

}
