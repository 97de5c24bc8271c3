/*
 * Feeds the update engine the connection, the current version number, the update script folder and
 * the startup progress monitor, and saves each new version number it reports. The constructor
 * takes the connection and the Version record from its caller and looks up the plugin manifest and
 * resources once. The same Version object is shared: getCurrentVersion reads its number, and
 * setNewVersion writes and stores it, putting the old number back in memory if storing fails.
 */
package de.lannelor.hibiscus.mashup.server;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.rmi.Version;
import de.willuhn.jameica.plugin.Manifest;
import de.willuhn.jameica.plugin.PluginResources;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.sql.version.UpdateProvider;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.ProgressMonitor;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;

/**
 * Update-Provider für die Update-Engine von Jameica. Wird in der Methode
 * MashupDBServiceImpl::checkConsistency() verwendet.
 *
 */
public class MashupDBUpdateProvider implements UpdateProvider
{

	/**
	 * Die Versionsklasse, welche die aktuelle Version des Systems etc bereit hält.
	 */
	private Version version = null;
	/**
	 * Returned unchanged by getConnection; this class neither opens nor closes the connection.
	 */
	private Connection conn = null;
	private Manifest manifest = null;
	private PluginResources res = null;

	/**
	 * ct.
	 * 
	 * @param conn
	 * @param version
	 */
	protected MashupDBUpdateProvider(Connection conn, Version version)
	{
		this.conn = conn;
		this.version = version;
		// The plugin lookup runs once here, and getUpdatePath and the error messages reuse the
		// manifest and resources kept from it.
		de.willuhn.jameica.plugin.AbstractPlugin p = de.willuhn.jameica.system.Application.getPluginLoader().getPlugin(HibiscusMashup.class);
		this.manifest = p.getManifest();
		this.res = p.getResources();
	}

	/**
	 * @see de.willuhn.sql.version.UpdateProvider#getConnection()
	 */
	@Override
	public synchronized Connection getConnection() throws ApplicationException
	{
		return this.conn;
	}

	/**
	 * @see de.willuhn.sql.version.UpdateProvider#getCurrentVersion()
	 */
	@Override
	public int getCurrentVersion() throws ApplicationException
	{
		try
		{
			return this.version.getVersion();
		}
		catch (RemoteException re)
		{
			Logger.error("unable to read current version number");
			throw new ApplicationException(this.res.getI18N().tr("Unable to read current version number"));
		}
	}

	/**
	 * @see de.willuhn.sql.version.UpdateProvider#getProgressMonitor()
	 */
	public ProgressMonitor getProgressMonitor()
	{
		return de.willuhn.jameica.system.Application.getController().getApplicationCallback().getStartupMonitor();
	}

	/**
	 * @see de.willuhn.sql.version.UpdateProvider#getUpdatePath()
	 */
	@Override
	public File getUpdatePath() throws ApplicationException
	{
		// Scripts come from the "updates" subfolder of the plugin directory.
		return new File(this.manifest.getPluginDir(), "updates");
	}

	/**
	 * @see de.willuhn.sql.version.UpdateProvider#setNewVersion(int)
	 */
	public void setNewVersion(int newVersion) throws ApplicationException
	{
		// The old number is read before writing so a failed store can reset the in-memory object:
		// with current 3 and newVersion 4, if store() fails the object goes back to 3.
		int current = this.getCurrentVersion();
		try
		{
			Logger.info("applying new version [" + this.version.getName() + "]: " + newVersion);
			this.version.setVersion(newVersion);
			this.version.store();
		}
		catch (Exception e)
		{
			// Exception. Currentversion im Objekt wiederherstellen
			try
			{
				this.version.setVersion(current);
			}
			catch (Exception e2)
			{
				Logger.error("unable to rollback version", e2);
			}

			// An ApplicationException from store passes through unchanged, while any other
			// exception is replaced by a generic localized message.
			if (e instanceof ApplicationException)
				throw (ApplicationException) e;

			Logger.error("unable to read current version number", e);
			throw new ApplicationException(this.res.getI18N().tr("Unable to read current version number"));
		}
	}

	public PluginResources getResources()
	{
		return this.res;
	}

}
