/*
 * Looks up a Version row by name through the given DBService and falls back to a new object with
 * version 0.
 */
package de.lannelor.hibiscus.mashup.server;

import de.lannelor.hibiscus.mashup.rmi.Version;
import de.willuhn.datasource.rmi.DBIterator;
import de.willuhn.datasource.rmi.DBService;

import java.rmi.RemoteException;

/**
 * Liest Versionsinformationen aus der Tabelle "version".
 */
public class VersionUtil
{
	/**
	 * Liefert die Version mit dem angegebenen Namen oder legt sie mit Versionsnummer 0 an. Fehlt die
	 * Tabelle, fliegt eine RemoteException mit der SQLException als Ursache.
	 * 
	 * @param service der Datenbank-Service.
	 * @param name Name der Version.
	 * @return die Version.
	 * @throws RemoteException
	 */
	public static Version getVersion(DBService service, String name) throws RemoteException
	{
		DBIterator<Version> list = service.createList(Version.class);
		list.addFilter("name = ?", name);
		// If several rows share the name, the first one the iterator returns is used.
		if (list.hasNext())
			return list.next();

		// Nothing here stores the new object, so it exists only in memory until the caller stores
		// it.
		Version v = service.createObject(Version.class, null);
		v.setName(name);
		v.setVersion(0);
		return v;
	}
}
