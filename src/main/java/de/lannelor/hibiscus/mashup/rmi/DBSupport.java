/*
 * Describes the database driver of the Mashup database: JDBC connection data plus
 * database-specific operations such as install, running a script, building timestamp SQL and the
 * isolation level. It extends Serializable, so implementations must be serializable as well.
 */
package de.lannelor.hibiscus.mashup.rmi;

import java.io.File;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Connection;

/**
 * Datenbank-Treiber der Mashup-Datenbank.
 */
public interface DBSupport extends Serializable
{
	public String getJdbcUrl();

	public String getJdbcDriver();

	public String getJdbcUsername();

	public String getJdbcPassword();

	/**
	 * Bereitet die Datenbank vor dem Ausführen des Create-Scripts vor.
	 * 
	 * @throws RemoteException
	 */
	public void install() throws RemoteException;

	/**
	 * Führt ein SQL-Script auf der Verbindung aus.
	 * 
	 * @param conn die Verbindung.
	 * @param sqlScript das Script.
	 * @throws RemoteException
	 */
	public void execute(Connection conn, File sqlScript) throws RemoteException;

	/**
	 * Wraps the SQL expression content in a database-specific form; the H2 implementation turns it
	 * into milliseconds since the epoch.
	 */
	public String getSQLTimestamp(String content) throws RemoteException;

	/**
	 * Tells whether inserts must include the primary key value.
	 */
	public boolean getInsertWithID() throws RemoteException;

	public int getTransactionIsolationLevel() throws RemoteException;

	/**
	 * Checks a connection taken from the pool before it is used.
	 */
	public void checkConnection(Connection conn) throws RemoteException;
}
