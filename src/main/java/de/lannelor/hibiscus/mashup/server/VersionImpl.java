/*
 * Maps one row of the "version" table, using the name as primary attribute and an integer version
 * number. getVersion treats a missing value as 0, so a fresh row reads as version 0 before
 * anything is stored.
 */
package de.lannelor.hibiscus.mashup.server;

import de.lannelor.hibiscus.mashup.rmi.Version;
import de.willuhn.datasource.db.AbstractDBObject;

import java.rmi.RemoteException;

/**
 * Ein Eintrag der Tabelle "version".
 */
public class VersionImpl extends AbstractDBObject implements Version
{
	private static final long serialVersionUID = 1L;

	/**
	 * ct.
	 * 
	 * @throws RemoteException
	 */
	public VersionImpl() throws RemoteException
	{
		super();
	}

	@Override
	protected String getTableName()
	{
		return "version";
	}

	@Override
	public String getPrimaryAttribute() throws RemoteException
	{
		return "name";
	}

	@Override
	public String getName() throws RemoteException
	{
		return (String) getAttribute("name");
	}

	@Override
	public void setName(String name) throws RemoteException
	{
		setAttribute("name", name);
	}

	@Override
	public int getVersion() throws RemoteException
	{
		Integer i = (Integer) getAttribute("version");
		// The attribute is cast to Integer, so the column must map to an Integer; null becomes 0.
		return i == null ? 0 : i.intValue();
	}

	@Override
	public void setVersion(int version) throws RemoteException
	{
		setAttribute("version", Integer.valueOf(version));
	}
}
