/*
 * Supplies the H2 settings for the Mashup database, which lives under the plugin's work path in
 * "h2db/mashup" and has a fixed user and password. Creating an instance sets a global system
 * property that switches MashupDBServiceImpl to uppercase table names. install only makes sure the
 * folder exists. The script prefix is empty, timestamps are computed with DATEDIFF, and inserts
 * are issued without an ID. Script execution, the isolation level and connection checks come from
 * AbstractDBSupportImpl.
 */
package de.lannelor.hibiscus.mashup.server;

import de.lannelor.hibiscus.mashup.MashupSettings;
import de.lannelor.hibiscus.mashup.rmi.DBSupport;
import de.willuhn.jameica.hbci.server.AbstractDBSupportImpl;

import java.io.File;
import java.rmi.RemoteException;
import java.text.MessageFormat;

/**
 * H2-Treiber der Mashup-Datenbank, abgelegt im Arbeitsverzeichnis des Plugins.
 */
public class DBSupportH2Impl extends AbstractDBSupportImpl implements DBSupport
{
	private static final long serialVersionUID = 1L;

	/**
	 * ct.
	 */
	public DBSupportH2Impl()
	{
		// H2 legt die Tabellennamen in Grossbuchstaben an.
		System.setProperty(MashupDBServiceImpl.class.getName() + ".uppercase", "true");
	}

	@Override
	public String getJdbcDriver()
	{
		return "org.h2.Driver";
	}

	@Override
	public String getJdbcUrl()
	{
		// For a work path "/w" on Unix this yields "jdbc:h2:/w/h2db/mashup", so the database files
		// sit inside the h2db folder created by install.
		return "jdbc:h2:" + MashupSettings.getWorkPath() + File.separator + "h2db" + File.separator + "mashup";
	}

	@Override
	public String getJdbcUsername()
	{
		return "mashup";
	}

	@Override
	public String getJdbcPassword()
	{
		return "mashup";
	}

	@Override
	public void install() throws RemoteException
	{
		// H2 legt die Datenbank beim ersten Verbinden selbst an.
		new File(MashupSettings.getWorkPath(), "h2db").mkdirs();
	}

	@Override
	public String getScriptPrefix() throws RemoteException
	{
		// Das Plugin liefert nur sql/create.sql aus.
		return "";
	}

	@Override
	public String getSQLTimestamp(String content) throws RemoteException
	{
		// In a MessageFormat pattern, doubled quotes print as single quotes, so content "datum"
		// becomes DATEDIFF('MS','<start from pattern>',datum). The argument is inserted unchanged.
		return MessageFormat.format("DATEDIFF(''MS'',''1970-01-01 00:00'',{0})", content);
	}

	@Override
	public boolean getInsertWithID() throws RemoteException
	{
		// IDs are left to the database on insert.
		return false;
	}
}
