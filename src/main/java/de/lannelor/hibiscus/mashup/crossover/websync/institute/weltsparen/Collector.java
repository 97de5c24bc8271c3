/*
 * Synchronises a WeltSparen account in Hibiscus by driving a headless browser through Selenium.
 * run picks a Gecko or Chrome driver from the OS and the account's camouflage flag, logs in
 * through Auth.seleniumLogin, pulls transactions with WebPull.getTransData and hands the list to
 * DataWorker.syncDataAndAccount. The driver, the optional BrowserUp proxy and the last error sit
 * in static fields, so all instances share them and each run overwrites them. On failure,
 * per-account meta flags decide whether a screenshot, a Selenium snapshot and a support pack are
 * written. The outer finally then quits the driver and clears the support pass cache.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.weltsparen;

import com.browserup.bup.BrowserUpProxy;

import de.lannelor.finance.websync.connector.BrowserUpProxyInit;
import de.lannelor.finance.websync.connector.ChromeDriverWebClientInit;
import de.lannelor.finance.websync.connector.GeckoDriverWebClientInit;
import de.lannelor.finance.websync.institute.weltsparen.WebAuth;
import de.lannelor.finance.websync.institute.weltsparen.WebPull;
import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;
import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor;
import de.lannelor.hibiscus.mashup.crossover.interact.Auth;
import de.lannelor.hibiscus.mashup.crossover.interact.DataWorker;
import de.lannelor.hibiscus.mashup.crossover.interact.KontoSyncHandler;
import de.lannelor.hibiscus.mashup.utils.SysUtils;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;
import de.willuhn.util.ProgressMonitor;

import java.io.File;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.WebDriver;

/**
 * Plugs WeltSparen into KontoSyncHandler: isSupported accepts the account, insertProperties offers
 * its option flags, and run does one full sync.
 */
public class Collector extends KontoSyncHandler {
	private final static I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();
	
	/**
	 * Each PROP_ string is the meta key read with konto.getMeta, and with a suffix it is also the
	 * label listed by insertProperties. Flags are compared with the exact string "true", so any
	 * other value counts as off.
	 */
	final static String PROP_CAMOUFLAGE_MODE = "Aktiviere den Camouflage-Modus (Erweiterung)";
	final static String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";
	final static String PROP_CREATE_DEBUGPACK_ON_ERROR = "Erstelle ein Support-Paket bei einem Websync-Fehler";
	final static String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen";		// TODO: nicht implementiert
	
    /**
     * Static, so one proxy and one driver are shared by all instances. run assigns them, and both
     * finally blocks of run quit the driver.
     */
    private static BrowserUpProxy browserupProxy = null;
    private static WebDriver seleniumWebDriver = null;
    /**
     * Static, so it outlives a single run. Each run starts it as an exception with an empty
     * message, so when only the logout fails, the finally block of run reads no error of an
     * earlier run.
     */
    private static Exception LAST_ERROR_EXEPTION = new Exception("");
	
	@Override
    public List<String> insertProperties(Konto konto) {
		// The three flags are inserted at indices 0 to 2, ahead of every inherited entry. The list
		// reads camouflage, screenshot, debug pack, then the superclass entries, and each of the
		// three carries the suffix " (true/false)".
		List<String> result = super.insertProperties(konto);
    	result.add(0, PROP_CAMOUFLAGE_MODE+" (true/false)");
    	result.add(1, PROP_CREATE_SCREENSHOT_ON_ERROR+" (true/false)");
    	result.add(2, PROP_CREATE_DEBUGPACK_ON_ERROR+" (true/false)");
    	return result;
    }
    
	@Override
	public String getShortName() {
		return "WeltSparen";
	}

	@Override
	public String getLongName() {
		return "WeltSparen - Raisin GmbH";
	}

	/**
	 * This value goes to the login, screenshot and support pack helpers as the logo file name for
	 * their dialogs.
	 */
	public String getLogoPath() {
		return "institutlogo-weltsparen.png";
	}

	@Override
	public boolean isSupported(Konto konto) throws ApplicationException,
			RemoteException {
		// Prüfung Kontotyp
		if (!SysUtils.hasRightKontoType(konto)) {
			return false;
		}
		
		// Prüfung nur spezifische BLZ
		if (!konto.getBLZ().equals("50330200") && !"MHBFDEFFXXX".equalsIgnoreCase(konto.getBic())) {
			// Reached only when both the bank code and the BIC fail to match. The BIC is compared
			// ignoring case, so either one alone is enough to accept the account.
			return false;
		}
		
		// Because the default is "false", a missing key is switched on as well. Any accepted
		// account whose flag is absent or "false" leaves this method with it set to "true", so the
		// check writes account meta as a side effect.
		if (konto.getMeta(PROP_CAMOUFLAGE_MODE, "false").equals("false")) {
			// Camouflage-Modus wird hier automatisch aktiviert
			konto.setMeta(PROP_CAMOUFLAGE_MODE, "true");
		}
		return true;
	}
	
	@SuppressWarnings("unused")
	@Override
	public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz) throws ApplicationException {
		// isSelfException marks errors that the wrappers below have already rethrown with their
		// message; the outer catch logs a full stack trace only for the rest. syncHasErrors and
		// logoutHasErrors steer the cleanup in the finally blocks.
		boolean isSelfException = false;
		boolean syncHasErrors = false;
		boolean logoutHasErrors = false;
		LAST_ERROR_EXEPTION = new Exception("");
		
        try {
			// Prozesswert
        	monitor.setPercentComplete(3);
        	
			// applikation-proxy
	        boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
	    	// The application proxy settings are read once and passed to the driver factories on
	    	// the path that does not use BrowserUp.
	    	String appProxyHost = Application.getConfig().getProxyHost();
	    	int appProxyPort = Application.getConfig().getProxyPort();
	    	String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
	    	int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();
	    	
	    	// optional einen speziellen SeleniumBrowserUpProxy zwischenschalten
	    	boolean useInternalProxy = false;
	    	if (useInternalProxy) {
	    		// selenium-spezial-proxy mit browserup-proxy
	    		try {
	    			browserupProxy = BrowserUpProxyInit.connConfig (
					    false,
					    false,
					    WebLogger.class,
					    WebProgressMonitor.class,
					    appSysProxyUse,
					    appProxyHost,
					    appProxyPort,
					    appHttpsProxyHost,
					    appHttpsProxyPort,
					    false,
					    "",
					    ""
			    );
	    		} catch (Exception webClientError) {
	    			isSelfException = true;
	        		throw new Exception("BrowserUpProxyInit fehlerhaft: "+webClientError.getMessage());
	    		}
	        		
	    		// jetzt wird direkt am webDriver der BrowserUp-Proxy übergeben, anstatt Applikation-Proxy
				monitor.log("ChromeDriver Applikation-Proxy Einstellungen auf BrowserUp Proxy einstellen ...");
		    	// The BrowserUp proxy runs locally, so the driver gets localhost and the proxy's
		    	// own port for both HTTP and HTTPS.
		    	String browserupProxyServerString = "localhost";
		    	try {
		    		boolean headless = true;
					String osname = System.getProperty("os.name");
					String osarch = System.getProperty("os.arch");
					// Gecko is chosen only when os.name contains "Linux" and os.arch contains
					// "386"; every other platform uses Chrome.
					if( osname.contains("Linux") && osarch.contains("386") ) {
		    	    	seleniumWebDriver = GeckoDriverWebClientInit.connConfig (
						    false,
						    true,
						    false,
						    WebLogger.class,
						    WebProgressMonitor.class,
						    false,
						    browserupProxyServerString,
						    browserupProxy.getPort(),
						    browserupProxyServerString,
						    browserupProxy.getPort(),
						    false,
						    "",
						    "",
						    headless,
						    "",
						    ""
					    );
		    		} else {
		    			Logger.debug(PROP_CAMOUFLAGE_MODE+" ist hier im Moment: "+konto.getMeta(PROP_CAMOUFLAGE_MODE, "false"));
		    			if (konto.getMeta(PROP_CAMOUFLAGE_MODE, "false").equals("true")) {
							// This call differs from the plain Chrome call below only in its last
							// argument.
							seleniumWebDriver = ChromeDriverWebClientInit.connConfig (
								true,
								true,
								false,
								WebLogger.class,
								WebProgressMonitor.class,
								false,
								browserupProxyServerString,
								browserupProxy.getPort(),
								browserupProxyServerString,
								browserupProxy.getPort(),
								false,
								"",
								"",
								headless,
								"",
								"ca\u00admou\u00adf\u00adla\u00adge-mode"
							);
		    			} else {
			    	    	seleniumWebDriver = ChromeDriverWebClientInit.connConfig (
							    true,
							    true,
							    false,
							    WebLogger.class,
							    WebProgressMonitor.class,
							    false,
							    browserupProxyServerString,
							    browserupProxy.getPort(),
							    browserupProxyServerString,
							    browserupProxy.getPort(),
							    false,
							    "",
							    "",
							    headless,
							    "",
							    ""
						    );
		    			}
		    		}
		    	} catch (Exception webClientError) {
		    		isSelfException = true;
		    		throw new Exception("SeleniumWebDriverInit fehlerhaft: "+webClientError.getMessage());
		    	}
		    	
	    	} else {		
				// jetzt wird direkt am webDriver der Applikation-Proxy übergeben
				// Gecko-Driver (Linux 32 Bit) oder Chrome-Driver
		    	try {
		    		boolean headless = true;
					String osname = System.getProperty("os.name");
					String osarch = System.getProperty("os.arch");
					// Same platform rule as on the BrowserUp path: Gecko only for Linux with "386"
					// in os.arch, Chrome otherwise.
					if( osname.contains("Linux") && osarch.contains("386") ) {
		    	    	seleniumWebDriver = GeckoDriverWebClientInit.connConfig (
						    false,
						    true,
						    false,
						    WebLogger.class,
						    WebProgressMonitor.class,
						    appSysProxyUse,
						    appProxyHost,
						    appProxyPort,
						    appHttpsProxyHost,
						    appHttpsProxyPort,
						    false,
						    "",
						    "",
						    headless,
						    "",
						    ""
					    );
		    		} else {
		    			Logger.debug(PROP_CAMOUFLAGE_MODE+" ist hier im Moment: "+konto.getMeta(PROP_CAMOUFLAGE_MODE, "false"));
		    			if (konto.getMeta(PROP_CAMOUFLAGE_MODE, "false").equals("true")) {
							// As on the BrowserUp path, the camouflage call differs from the plain
							// one only in its last argument.
							seleniumWebDriver = ChromeDriverWebClientInit.connConfig (
								false,
								true,
								false,
								WebLogger.class,
								WebProgressMonitor.class,
								appSysProxyUse,
								appProxyHost,
								appProxyPort,
					    		appHttpsProxyHost,
								appHttpsProxyPort,
								false,
								"",
								"", 
								headless,
								"",
								"ca\u00admou\u00adf\u00adla\u00adge-mode"
							);
		    			} else {
			    	    	seleniumWebDriver = ChromeDriverWebClientInit.connConfig (
							    false,
							    true,
							    false,
							    WebLogger.class,
							    WebProgressMonitor.class,
							    appSysProxyUse,
							    appProxyHost,
							    appProxyPort,
					    		appHttpsProxyHost,
							    appHttpsProxyPort,
							    false,
							    "",
							    "",
							    headless,
							    "",
							    ""
						    );
		    			}
		    		}
		    	} catch (Exception webClientError) {
		    		isSelfException = true;
		    		// Only the cause's message is carried on, and the outer catch turns it into an
		    		// ApplicationException.
		    		throw new Exception("SeleniumWebDriverInit fehlerhaft: "+webClientError.getMessage());
		    	}
	    	}
	
			// Set only after login returns, so a failed login never attempts a logout in the inner
			// finally.
			boolean successfulLogin = false;
			// Always assigned before it is read after the try, because every failure in the pull
			// is rethrown.
			ArrayList formatedWebSyncList;
			//Abrufen
			try { // Applikation Login
				try {
	        		// The driver returned by login replaces the static one, so the pull and every
	        		// cleanup step use whatever driver login hands back.
	        		seleniumWebDriver = Auth.seleniumLogin (
	        				konto,
	        				monitor,
	        				seleniumWebDriver,
	        				getShortName(),
	        				getLogoPath(),
	        				"https://www.weltsparen.de/login",
	        				WebAuth.class,
	        				"",
	        				6,
	        				99
	        			);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}
    			// Prozesswert
				Logger.info(getShortName() + "-Login war erfolgreich");
    			monitor.log(getShortName() + "-Login war erfolgreich");
				
				successfulLogin = true;
    			monitor.setPercentComplete(15);
				Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
				monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
    			try { // Start Sync von Kontoauszug
					// The from date comes from DataWorker.getSimpleFromDate with a span of
					// 473040000000 ms, which is 15 × 365 × 24 × 3600 × 1000, i.e. fifteen 365-day
					// years. The to date is today, formatted as dd.MM.yyyy.
					formatedWebSyncList = WebPull.getTransData (
						seleniumWebDriver,
						konto.getKontonummer(),
						DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, 473040000000L), //15 Jahre
						new SimpleDateFormat("dd.MM.yyyy").format(new Date()),	//toDate
						WebLogger.class,
						WebProgressMonitor.class,
						WebDialogs.class
					);
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(error.getMessage());
				}
        	} catch (Exception error) {
			
				Logger.debug(PROP_CREATE_SCREENSHOT_ON_ERROR+" ist hier im Moment: "+konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "false"));
				// Skipped when the message contains "OperationCanceled", so a run the user cancels
				// leaves no screenshot. String.valueOf turns a null message into "null", so this
				// test cannot throw.
				if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "false").equals("true") && !String.valueOf(error.getMessage()).contains("OperationCanceled")) {
					try {
						// The epoch-millisecond suffix keeps the file names of separate failures
						// apart.
						String fileName = "HibiscusMashup-Fehler_"+getShortName()+"-Sync_"+String.valueOf(new Date().getTime());
						SeleniumUtils.takeErrorScreenshotOnDesktop (
						    seleniumWebDriver,
						    WebLogger.class,
						    WebProgressMonitor.class,
						    WebDialogs.class,
						    getLogoPath(),
						    getShortName(),
						    fileName
					    );
					} catch (Exception errCreateScreenshot) {
						Logger.error("Screenshot erstellen fehlerhaft:", errCreateScreenshot);
	    				monitor.log("Warnung: Screenshot erstellen fehlerhaft: "+errCreateScreenshot.getMessage());
					}
				}

				Logger.debug(PROP_CREATE_DEBUGPACK_ON_ERROR+" ist hier im Moment: "+konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false"));
				// Uses the same cancel test as the screenshot. A failure to write the snapshot is
				// only logged and shown, and the sync error still propagates.
				if (konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false").equals("true") && !String.valueOf(error.getMessage()).contains("OperationCanceled")) {
					try {
						String fileName = "Capture_Runtime_"+getShortName()+"-SyncError_"+String.valueOf(new Date().getTime());
		                SeleniumUtils.takeSeleniumSnapshot(
		                	seleniumWebDriver,
		                    WebLogger.class,
		                    WebProgressMonitor.class,
		                    WebDialogs.class,
		                    fileName
		                );
	                } catch (Exception errCreateSeleniumSnapshot) {
	                	Logger.error("Selenium-Snapshot erstellen fehlerhaft:", errCreateSeleniumSnapshot);
	    				monitor.log("Warnung: Selenium-Snapshot erstellen fehlerhaft: "+errCreateSeleniumSnapshot.getMessage());
					}
				}
				
				try {
					Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
					// Any failure in login or pull leads here, called with the account's customer
					// number. A failure of this call is only logged, so the original error is
					// still rethrown below.
					Auth.resetPassword (
						konto,
						monitor,
						getShortName(),
						konto.getKundennummer()
					);
					Logger.debug("Passwort-Reset erfolgreich");
				} catch (Exception authError) {
					Logger.error("Passwort-Reset fehlerhaft:", authError);
    				monitor.log("Warnung: Passwort-Reset fehlerhaft: "+authError.getMessage());
    			}
				
				// syncHasErrors keeps the support temp folder and permits the support pack in the
				// outer finally.
				syncHasErrors = true;
				isSelfException = true;
				throw new Exception(error.getMessage());
				
		    } finally {
				// Online-Logout Applikation
				if (successfulLogin == true) {
					// Runs on success and on failure alike once login has passed. A logout error
					// is logged but not thrown, so it never replaces the sync error.
					monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
					try {
						WebAuth.logoutWithSelenium (
							seleniumWebDriver,
							null,
							WebLogger.class,
							WebProgressMonitor.class,
							WebDialogs.class
						);
	    				monitor.log(getShortName() + "-Logout war erfolgreich");
					} catch (Exception error) {
						Logger.error("Logout fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe." + error.getMessage());
					    monitor.log("Warnung: " + getShortName() + "-Logout war fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.");
					    // With this set, the driver stays open here so the support pack can still
					    // use it; the outer finally quits it later.
					    logoutHasErrors = true;
					}
				}
					
				//Driver-Quit
				try {
					// Selenium-Service quit, wenn kein Logout-Fehler war
					//	denn bei Fehler zum Support-Paket erstellen noch notwendig
					if (!logoutHasErrors) {
						SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);
					}
				} catch (Exception error) {
					Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", error);
				}
				
				// Progress goes 3, then 15, then 60 here, and 100 in the outer finally.
				monitor.setPercentComplete(60);
	        }
	  
			// Reached only after a successful pull, since the inner catch always rethrows.
			Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
			monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");

			try { // Saldo und Umsatzdaten an Hibiscus übergeben
				// A failure here counts as a sync error, so the support temp folder is kept and a
				// support pack may be built.
				DataWorker.syncDataAndAccount (
					formatedWebSyncList,
					konto,
					monitor,
					ctx_saldo,
					ctx_umsatz,
					getShortName(),
					""
				);
			} catch (Exception error) {
				syncHasErrors = true;
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
	        
        } catch (Exception error) {
			// Stored before rethrowing so the finally block can pass it to the support pack and
			// check it for a cancel.
			LAST_ERROR_EXEPTION = error;
        	// Both branches throw the same ApplicationException built from the message. They
        	// differ only in that errors not raised by the wrappers above get a full stack trace
        	// in the log.
        	if (isSelfException) {
				throw new ApplicationException(error.getMessage());
        	} else {
        		Logger.error(getShortName()+"-Collector verursachte einen Fehler! Stacktrace:"+ExceptionUtils.getStackTrace(error));
				throw new ApplicationException(error.getMessage());
        	}
        } finally {
			// bei fehlerlosem Ausführen nun den SupportPack entfernen
			try {
				Logger.debug(PROP_CREATE_DEBUGPACK_ON_ERROR+" ist hier im Moment: "+konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false"));
				// Deletion depends only on syncHasErrors. A run where just the logout failed also
				// clears the temp folder, before the pack below is built.
				if (!syncHasErrors) {
					try {
						File supportTemp = new File(SysUtils.SUPPORT_TEMP_PATH);
						if (supportTemp.exists()) {
							FileSysUtils.forceDeleteTarget(supportTemp);
						}
					} catch (Exception errorDeleteSupport) {
						Logger.error("Löschen des SupportPack-Temp fehlgeschlagen: "+errorDeleteSupport.getMessage());
					}
				}
				
				//debug-modus aktiv und fehler und es kam nicht durch einen Abbruch durch Nutzer
				if (konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false").equals("true")
				&& (syncHasErrors || logoutHasErrors)
				&& !String.valueOf(LAST_ERROR_EXEPTION.getMessage()).contains("OperationCanceled")) {
					// Built only when the flag is "true", the sync or the logout failed, and the
					// last error is not a cancel. When only the logout failed, the error passed is
					// the empty one set at the start of run.
					try {
						SysUtils.createSupportPack (
							seleniumWebDriver,
							monitor,
							true,
							LAST_ERROR_EXEPTION,
							WebLogger.class,
							WebProgressMonitor.class,
							WebDialogs.class,
							getLogoPath(),
							getShortName()
						);
					} catch (Exception errCreateSupportPack) {
						Logger.error("Support-Paket erstellen fehlerhaft:", errCreateSupportPack);
	    				monitor.log("Warnung: Support-Paket erstellen fehlerhaft: "+errCreateSupportPack.getMessage());
					}
				}
			} catch (RemoteException supportPackError) {
				// konto.getMeta can throw RemoteException; catching it here lets the driver quit
				// and the cache clear below still run.
				Logger.error("Vorausetzungen für SupportPack-Erstellung konnten nicht geprüft werden: ", supportPackError);
    			monitor.log("Vorausetzungen für SupportPack-Erstellung konnten nicht geprüft werden: "+supportPackError.getMessage());
			}
			
			// The browser ends here on every exit, also one kept open for the support pack
			try {
				SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);
			} catch (Exception error) {
				Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", error);
			}
			// Reached on every exit, because a failure of the driver quit above is caught.
			SysUtils.clearSupportPassCache();
			monitor.setPercentComplete(100);
		}
	}
}
