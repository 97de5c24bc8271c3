package de.lannelor.hibiscus.mashup.server;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.rmi.DBSupport;
import de.lannelor.hibiscus.mashup.rmi.MashupDBService;
import de.lannelor.hibiscus.mashup.rmi.Version;
import de.willuhn.datasource.db.DBServiceImpl;
import de.willuhn.jameica.hbci.HBCI;
import de.willuhn.jameica.messaging.QueryMessage;
import de.willuhn.jameica.plugin.AbstractPlugin;
import de.willuhn.jameica.plugin.Manifest;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Level;
import de.willuhn.logging.Logger;
import de.willuhn.sql.version.UpdateProvider;
import de.willuhn.sql.version.Updater;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;
import de.willuhn.util.MultipleClassLoader;
import de.willuhn.util.ProgressMonitor;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Datenbank-Service zur Mashup-Datenbank.
 */
public class MashupDBServiceImpl extends DBServiceImpl implements MashupDBService
{
	
	/**
	 * ID der serialVersion.
	 */
	private static final long serialVersionUID = 5173741078773835920L;
	
	/**
	 * Set only in the constructor. After a successful construction it is never null, because every
	 * failure path there throws.
	 */
	private DBSupport driver = null;
	
	/**
	 * ct.
	 * 
	 * @throws RemoteException
	 */
	public MashupDBServiceImpl() throws RemoteException
	{
		// If no driver is configured, the H2 support class is used.
		this(SETTINGS.getString("database.driver", DBSupportH2Impl.class.getName()));
	}

	/**
	 * Erzeugt den Service mit dem angegebenen Treiber.
	 * 
	 * @param driverClass
	 *          der zu verwendende Driver.
	 * @throws RemoteException
	 */
	public MashupDBServiceImpl(String driverClass) throws RemoteException
	{
		// This sets a JVM-wide system property on every construction, so all code in the process
		// sees it.
		System.setProperty(MashupDBServiceImpl.class.getName() + ".schema", "PUBLIC");
		/*
		 * Hier laden wir den Classloader des MashupDBsPlugins. Dieser **muss** via
		 * setClassloader() eingebunden werden, damit die Treiber gefunden werden.
		 */
		AbstractPlugin plugin = Application.getPluginLoader().getPlugin(HibiscusMashup.class);
		MultipleClassLoader cl = plugin.getManifest().getClassLoader();
		setClassloader(cl);
		setClassFinder(cl.getClassFinder());
		// The check runs after the class loader is installed, so a null name still leaves the
		// loader set.
		if (driverClass == null)
		{
			throw new RemoteException("no mashup-db driver given");
		}
		
		// Wir schauen jetzt bei uns nach dem Treiber
		Logger.info("loading mashup database driver: " + driverClass);
		try
		{
			@SuppressWarnings("rawtypes")
			Class c = cl.load(driverClass);
			// The driver class needs an accessible no-argument constructor. Any failure, including
			// a class that does not implement DBSupport, ends as the RemoteException below.
			this.driver = (DBSupport) c.getDeclaredConstructor().newInstance();
		}
		catch (Throwable t)
		{
			throw new RemoteException("unable to load mashup database driver " + driverClass, t);
		}
	}

	/**
	 * @see de.willuhn.jameica.services.Service#getName()
	 */
	public String getName() throws RemoteException
	{
		de.willuhn.jameica.plugin.AbstractPlugin plugin = Application.getPluginLoader().getPlugin(HibiscusMashup.class);
		I18N i18n = plugin.getResources().getI18N();
		return i18n.tr("Mashup database service");
	}

	/**
	 * @throws RemoteException
	 * @see de.willuhn.datasource.db.DBServiceImpl#getAutoCommit()
	 */
	@Override
	protected boolean getAutoCommit() throws RemoteException
	{
		// Without a stored "autocommit" setting, the base class value applies.
		return SETTINGS.getBoolean("autocommit", super.getAutoCommit());
	}

	/**
	 * @throws RemoteException
	 * @see de.willuhn.datasource.db.DBServiceImpl#getJdbcDriver()
	 */
	protected String getJdbcDriver() throws RemoteException
	{
		return driver.getJdbcDriver();
	}

	/**
	 * @throws RemoteException
	 * @see de.willuhn.datasource.db.DBServiceImpl#getJdbcPassword()
	 */
	protected String getJdbcPassword() throws RemoteException
	{
		return driver.getJdbcPassword();
	}

	/**
	 * @throws RemoteException
	 * @see de.willuhn.datasource.db.DBServiceImpl#getJdbcUrl()
	 */
	protected String getJdbcUrl() throws RemoteException
	{
		return driver.getJdbcUrl();
	}

	/**
	 * @throws RemoteException
	 * @see de.willuhn.datasource.db.DBServiceImpl#getJdbcUsername()
	 */
	protected String getJdbcUsername() throws RemoteException
	{
		return driver.getJdbcUsername();
	}

	/**
	 * Prüft den aktuellen Stand der internen SQL-DB und nimmt gegebenenfalls Änderungen vor.
	 * 
	 * @throws RemoteException
	 * @throws ApplicationException
	 * @see de.lannelor.hibiscus.mashup.rmi.MashupDBService#checkConsistency()
	 */
	@Override
	public void checkConsistency() throws RemoteException, ApplicationException
	{
		Logger.info("determine current mashup database version");
		Version version = null;
		try
		{
			version = VersionUtil.getVersion(this, "mashup_db");
			Logger.info("current mashup database version: " + version.getVersion());
		}
		catch (RemoteException re)
		{
			// Wir gehen davon aus, dass die Datenbank noch nicht installiert ist
			// und versuchen, das nachzuholen
			Throwable cause = re.getCause();
			// Only an SQLException cause is taken to mean a missing schema. Any other cause,
			// including none, is rethrown unchanged.
			if (!(cause instanceof SQLException))
				// Liegt nicht an der Datenbank. Dann fliegt uns die Exception doch
				// eher um die Ohren
				throw re;

			Logger.warn("unable to determine mashup database version - mashup database probably empty, recreating");
			Logger.write(Level.DEBUG, "stacktrace for debugging purpose", re);
			try
			{
				// DB nochmal nachinstallieren
				install();
				// Versuch' es nochmal. Da diesmal alle Tabellen angelegt und eine
				// initiale Versionsinfo zurueckgegeben werden muessen, duerfte der
				// diesmal klappen
				version = VersionUtil.getVersion(this, "mashup_db");
				Logger.info("current mashup database version: " + version.getVersion());
			}
			catch (RemoteException re2)
			{
				// Auch mit neuer, frischer Datenbank existiert die Versionstabelle
				// immer noch nicht. Damit lohnt das Weitermachen auch nicht
				Logger.error("unable to recreate mashup database", re2);
				// The caller receives the first failure, from reading the version. The reinstall
				// failure only appears in the log.
				throw re; // Wir loggen hier die ursprüngliche und nicht die zweite Exception
			}
		}

		/**
		 * Sollten wir hier fehlerhafte Versionsnummern vorfinden, dann korrigieren wir diese
		 * vorsichtshalber.
		 */
		try
		{
			// The stored versions 58 and 68 are reset to 1 before the update provider reads the
			// current version. The change is made only on the object here and is not stored by
			// this method.
			if (version.getVersion() == 58 || version.getVersion() == 68)
			{
				version.setVersion(1);
				Logger.debug("Version der Mashup-DB wurde/wird auf 1 gesetzt um 58 oder 68 zu korrigieren...");
			}

			Logger.info("init mashup-db update provider");
			// The connection comes from this service's getConnection, so a failure here is also
			// sent to the error queue.
			UpdateProvider provider = new MashupDBUpdateProvider(this.getConnection(), version);
			Logger.info("mashup-update-provider connection: " + provider.getConnection());
			Logger.info("mashup-update-provider currentVersion: " + provider.getCurrentVersion());
			Logger.info("mashup-update-provider update-path: " + provider.getUpdatePath());
			Updater updater = new Updater(provider);
			updater.execute();
			Logger.info("mashup-db updates finished");
		}
		catch (Exception e)
		{
			Throwable t = e;
			int i = 0;
			// At most ten links of the cause chain are inspected. This keeps a very long or
			// self-referencing chain from looping forever.
			while (i < 10 && t != null)
			{
				if (t instanceof SQLException)
				{
					SQLException sqlex = (SQLException) t;
					int code = sqlex.getErrorCode();
					if (code == 90131)
					{
						// Fehlercode, den der fehlerhafte H2-Treiber liefert
						Logger.error("found buggy h2 driver, update jameica first", e);
						// The message is translated with the HBCI plugin's I18N, not the mashup
						// plugin's.
						I18N i18n = Application.getPluginLoader().getPlugin(HBCI.class).getResources().getI18N();
						throw new ApplicationException(i18n.tr("Bitte aktualisiere erst Jameica auf Version 2.8.2 oder höher"));
					}
				}
				t = t.getCause();
				i++;
			}
			// Every other failure from the check or the update run reaches the caller as an
			// ApplicationException.
			throw new ApplicationException(e);
		}
	}

	/**
	 * Meldet Verbindungsfehler zusätzlich an die Fehler-Queue.
	 * 
	 * @see de.willuhn.datasource.db.DBServiceImpl#getConnection()
	 */
	@Override
	protected Connection getConnection() throws RemoteException
	{
		try
		{
			return super.getConnection();
		}
		catch (RemoteException re)
		{
			// Connection failures are both queued to "jameica.error" and rethrown, so callers
			// still have to handle them.
			Application.getMessagingFactory().getMessagingQueue("jameica.error").sendMessage(new QueryMessage(re));
			throw re;
		}
	}

	/**
	 * Installiert die Datenbank über den Treiber und führt anschließend das Create-Script aus.
	 */
	@Override
	public void install() throws RemoteException
	{
		de.willuhn.jameica.plugin.AbstractPlugin plugin = Application.getPluginLoader().getPlugin(HibiscusMashup.class);
		I18N i18n = plugin.getResources().getI18N();
		ProgressMonitor monitor = Application.getCallback().getStartupMonitor();
		monitor.setStatusText(i18n.tr("Installing Mashup"));

		// The driver installs first, and create.sql then runs on a connection from this service.
		// The script path is <pluginDir>/sql/create.sql.
		driver.install();

		Manifest mf = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getManifest();
		File file = new File(mf.getPluginDir() + File.separator + "sql", "create.sql");
		driver.execute(this.getConnection(), file);
	}

	@Override
	public String getSQLTimestamp(String content) throws RemoteException
	{
		return driver.getSQLTimestamp(content);
	}

	protected boolean getInsertWithID() throws RemoteException
	{
		return driver.getInsertWithID();
	}

	@Override
	protected void checkConnection(Connection conn) throws SQLException
	{
		try
		{
			driver.checkConnection(conn);
		}
		catch (RemoteException re)
		{
			// Only the message of the driver's RemoteException is carried into the SQLException.
			// The driver check runs before the base class check.
			throw new SQLException(re.getMessage());
		}
		super.checkConnection(conn);
	}

	protected int getTransactionIsolationLevel() throws RemoteException
	{
		return driver.getTransactionIsolationLevel();
	}

	@Override
	public DBSupport getDriver() throws RemoteException
	{
		return driver;
	}

	@Override
	public int executeUpdate(String statement, String... params) throws RemoteException
	{
		// Updates are refused until the service is started.
		if (!this.isStarted())
			throw new RemoteException("mashup-db service not started");

		Connection conn = getConnection();
		PreparedStatement ps = null;
		try
		{
			ps = conn.prepareStatement(statement);
			// A null array means no parameters. A null element is bound as SQL NULL. JDBC indexes
			// start at 1, so params[0] fills placeholder 1.
			if (params != null)
			{
				for (int i = 0; i < params.length; ++i)
				{
					Object o = params[i];
					if (o == null)
						ps.setNull(i + 1, java.sql.Types.NULL);
					else
						ps.setObject(i + 1, params[i]);
				}
			}
			int count = ps.executeUpdate();
			// Each successful update is committed right away, and the affected row count is
			// returned.
			conn.commit();
			return count;
		}
		catch (SQLException e)
		{
			try
			{
				conn.rollback();
			}
			catch (SQLException e2)
			{
				Logger.error("error while rolling back mashup-db sql update", e2);
			}
			Logger.error("error while executing mashup-db sql update", e);
			// The failure goes to the error queue and is also rethrown with the SQLException as
			// its cause.
			Application.getMessagingFactory().getMessagingQueue("jameica.error").sendMessage(new QueryMessage(e));
			throw new RemoteException("error while executing mashup-db sql update: " + e.getMessage(), e);
		}
		finally
		{
			// Only the statement is closed here; the connection from getConnection is left open.
			if (ps != null)
				try
				{
					// Close errors are logged and not thrown, so they never replace the returned
					// count or the original exception.
					ps.close();
				}
				catch (Throwable t)
				{
					Logger.error("error while closing statement", t);
				}
		}
	}

}
