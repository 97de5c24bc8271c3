package de.lannelor.hibiscus.mashup;

import de.lannelor.hibiscus.mashup.rmi.MashupDBService;
import de.willuhn.datasource.rmi.DBService;
import de.willuhn.jameica.hbci.HBCI;
import de.willuhn.jameica.security.Wallet;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.system.Settings;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;

import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Speichert alle systemweiten Einstellungen fuer diese Anwendung.
 */
@SuppressWarnings("deprecation")
public class MashupSettings {
	/**
	 * Resolved once when the class is loaded, so the plugin must be registered with the plugin
	 * loader before any member of this class is touched.
	 */
	private static Settings settings = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getSettings();
	private static MashupDBService mashupdbservice = null;
	private static String workPath = null;
	private static Wallet wallet = null;
	private static volatile I18N i18n;
	
	/**
	 * The locale is read once at class load, so a later locale change does not reach these
	 * formats. java.text formats keep internal state and are not synchronized, so use from several
	 * threads needs outside locking.
	 */
	public static final DateFormat DATEFORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM, Application.getConfig().getLocale());
	public static final DecimalFormat DECIMALFORMAT = (DecimalFormat) DecimalFormat.getInstance(Application.getConfig().getLocale());

	/**
	 * These are compile-time constants, which the compiler inlines into the classes that read
	 * them. After changing one, every such class must be recompiled too.
	 */
	public static final boolean SELENIUM_DEV_MODE					= false;
	public static final boolean SELENIUM_BROWSER_DISABLE_HEADLESS	= false;
	public static final boolean FORCE_USE_ALTERNATE_BROWSER			= false;
	public static final boolean SELENIUM_QUIT_DISABLE				= false;
	public static final boolean SELENIUM_LOGOUT_DISABLE             = false;
	public static final boolean FIREFOX_TESTING_MODE				= false;

	public static final String CURRENCY = "EUR";

	
	static {
		// Betraege immer mit genau zwei Nachkommastellen darstellen
		DECIMALFORMAT.setMinimumFractionDigits(2);
		DECIMALFORMAT.setMaximumFractionDigits(2);

	}

	public static String getNewJameicaVer() {
		return "2.10.4"; 			// version of the new Jameica release
	}

	public static String getNewJameicaReleaseDate() {
		return "20230414";  // release date of the new Jameica release (Date format: yyyyMMdd)
	}

	public static String getJavaMinVer() {
		return "11.0.1";			// Mindest-Version fuer Java
	}
	
	public static String getHTMLUnitMinVer() {
		return "3.0.0";				// Mindest-Version der aktuell in HtmlUnit eingebundenen HtmlUnitDriver - Browser
	}
	
	public static String getSeleniumMinVer() {
		return "4.5.0"; 			// Mindest-Version der in Selenium eingebundenen Selenium-Server-Standalone - library
	}
	
	public static String getChromeDriverMinVer() {
		return "100.0";				// Mindest-Version der in Selenium notwendigen aktuellen ChromeDriver - library
	}
	
	public static String getGeckoDriverMinVer() {
		return "0.32.0";			// Mindest-Version der in Selenium notwendigen aktuellen GeckoDriver - library
	}

	public static String getPhantomJSMinVer() {
		return "2.1.1";			    // Mindest-Version von PhantomJS
	}

	public static String getPDFBoxMinVer() {
		return "2.0.24";			// Mindest-Version von PDFBox - library
	}
	
	public static String getPOIMinVer() {
		return "5.2.2";			// Mindest-Version von POI - library
	}
	
	public static String getBrowserUpProxyMinVer () {
		return "2.2.5";             // Mindest-Version von BrowserMob / BrowserUp - library
	}
	
	/**
	 * Liefert den Work-Path des Plugins.
	 * @return Work-Path des Plugins.
	 */
	public static String getWorkPath() {
		// Cached after the first lookup with no locking, so two threads racing on the first call
		// may each do the lookup.
		if (workPath != null) {
			return workPath;
		}
		workPath = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getWorkPath();
		return workPath;
	}
	
	/**
	 * Liefert die Implementierung des Datenbank-Service.
	 * @return Datenbank-Service.
	 * @throws RemoteException
	 */
	public static DBService getDBService() throws RemoteException
	{
	  // Only a successful lookup is cached. After a failure the field stays null and the next call
	  // tries again.
	  if (mashupdbservice != null) {
		return mashupdbservice;
	  }
	  
	  // ConnectException is a subclass of RemoteException, so its handler has to come before the
	  // RemoteException one or the code does not compile. Every failure leaves this method as a
	  // RemoteException, and an ApplicationException keeps only its message.
	  try
	  {
		  mashupdbservice = (MashupDBService) Application.getServiceFactory().lookup(HibiscusMashup.class, "mashup_db");
		  return mashupdbservice;
	  }
	  catch (ConnectException ce)
	  {
	     // The placeholder gets host and port joined by a colon, e.g. host "localhost" and port
	     // 1099 give "localhost:1099".
	     I18N i18n  = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();
	     String host = Application.getServiceFactory().getLookupHost(HibiscusMashup.class,"mashup_db");
	     int port    = Application.getServiceFactory().getLookupPort(HibiscusMashup.class,"mashup_db");
	     String msg = i18n.tr("DB-Server \"{0}\" nicht erreichbar",host + ":" + port);
	     try
	     {
	       Application.getCallback().notifyUser(msg);
	       throw new RemoteException(msg);
	     }
	     catch (Exception e)
	     {
	       Logger.error("error while notifying user",e);
	       throw new RemoteException(msg);
	     }
	  }
	  catch (ApplicationException ae)
	  {
	    throw new RemoteException(ae.getMessage());
	  }
	  catch (RemoteException re)
	  {
	    throw re;
	  }
	  catch (Exception e)
	  {
	    throw new RemoteException("unable to open/create database",e);
	  }
	}
	
	/**
	 * Legt fest, ob die PIN gecached werden darf.
	 * Das ist der globale Schalter, ob sich die PIN eines Benutzers ueber die
	 * Dauer einer Sitzung merken darf oder nicht.
	 * @param cachePin true, wenn die PIN gecached werden darf.
	 */
	public static void setCachePin(boolean cachePin)
	{
	  settings.setAttribute("cachepin",cachePin);
	}

	/**
	 * Liefert TRUE, wenn die PIN gecached werden darf.
	 * @return TRUE, wenn die PIN gecached werden darf, andernfalls FALSE.
	 */
	public static boolean getCachePin()
	{
	  // Defaults to true when the key was never written.
	  return settings.getBoolean("cachepin",true);
	}

	/**
	 * Legt fest, ob die PIN gespeichert werden darf.
	 * @param storePin true, wenn die PIN gespeichert werden darf.
	 */
	public static void setStorePin(boolean storePin)
	{
	  // Storing implies caching: with cachepin off, storepin is written as false whatever the
	  // argument.
	  settings.setAttribute("storepin", getCachePin() && storePin);
	}

	/**
	 * Liefert true, wenn die PIN gespeichert werden darf.
	 * Die PIN darf dann gespeichert werden, wenn:
	 * a) kein Passwort beim Start mitgegeben wurde.
	 * b) die Option "cachepin" aktiviert ist
	 * c) die Option "storepin" aktiviert ist.
	 * @return true, wenn die PIN gespeichert werden darf.
	 */
	public static boolean getStorePin()
	{
	  // Ist nicht anwendbar, wenn ein Passwort ueber das Startup-Argument eingegeben wird
	  return Application.getStartupParams().getPassword() == null && getCachePin() && settings.getBoolean("storepin",false);
	}


	/**
	 * Legt fest, ob dezimalen Zahlen im Format "0.000,00" oder "0000.00"
	 * dargestellt werden sollen.
	 * @param grouping true fuer Tausender-Gruppierung, false ohne.
	 */
	public static void setDecimalGrouping(boolean grouping)
	{
	  settings.setAttribute("decimalgrouping", grouping);
	  DECIMALFORMAT.setGroupingUsed(grouping);
	}
	
	/**
	 * Liefert true, wenn dezimalen Zahlen im Format "0.000,00" dargestellt werden.
	 * @return true, wenn dezimalen Zahlen im Format "0.000,00" dargestellt werden.
	 */
	public static boolean getDecimalGrouping()
	{
	  // Defaults to false, so there is no grouping until it is set.
	  return settings.getBoolean("decimalgrouping",false);
	}
	
	/**
	 * Liefert das Wallet des Plugins.
	 * @return das Wallet.
	 * @throws Exception
	 */
	public static Wallet getWallet() throws Exception
	{
		if (wallet == null)
		{
			// Created and migrated on the first call only; later calls return the cached instance.
			wallet = new Wallet(HibiscusMashup.class);

			// TAN-Cache loeschen, wenn es der Migrations-Schritt noch nicht gab.
			String date = settings.getString("migration.tancache.cleared", null);
			// The marker holds the date of the cleanup, and once it is set later wallet creations
			// skip the delete. It is written only after deleteAll returns, so a failing delete
			// leaves it unset.
			if (date == null)
			{
			  Logger.info("migration: removing cache of used tans");
			  wallet.deleteAll("tan.");
			  settings.setAttribute("migration.tancache.cleared",HBCI.LONGDATEFORMAT.format(new Date()));
			}
		}
		return wallet;
	}
	
	/**
	 * Liefert einen I18N-Wrapper fuer dieses Plugin.
	 * @return I18N-Wrapper.
	 */
	public static I18N i18n()
	{
		if (i18n != null) {
			return i18n;
		}
	    i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();
		
		return i18n;
	}
	
}
