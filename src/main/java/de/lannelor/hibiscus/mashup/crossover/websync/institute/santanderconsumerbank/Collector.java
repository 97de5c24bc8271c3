package de.lannelor.hibiscus.mashup.crossover.websync.institute.santanderconsumerbank;

import com.browserup.bup.BrowserUpProxy;

import de.lannelor.finance.websync.connector.BrowserUpProxyInit;
import de.lannelor.finance.websync.connector.ChromeDriverWebClientInit;
import de.lannelor.finance.websync.connector.GeckoDriverWebClientInit;
import de.lannelor.finance.websync.institute.santanderconsumerbank.InstitutOptions;
import de.lannelor.finance.websync.institute.santanderconsumerbank.WebAuth;
import de.lannelor.finance.websync.institute.santanderconsumerbank.WebPull;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;
import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor;
import de.lannelor.hibiscus.mashup.crossover.interact.Auth;
import de.lannelor.hibiscus.mashup.crossover.interact.DataWorker;
import de.lannelor.hibiscus.mashup.crossover.interact.KontoSyncHandler;
import de.lannelor.hibiscus.mashup.utils.SysUtils;
import de.willuhn.datasource.rmi.DBIterator;
import de.willuhn.datasource.rmi.DBObject;
import de.willuhn.jameica.hbci.SynchronizeOptions;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.server.HBCIDBServiceImpl;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;
import de.willuhn.util.ProgressMonitor;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;

/**
 * Institutsspezifische Implementierung.
 */
public class Collector extends KontoSyncHandler {

	// Übersetzungen des Plugins laden
	private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources()
			.getI18N();

	static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";
	private static final String PROP_CREATE_SCREENSHOT_ON_TRANSFER_ERROR = "Erstelle einen Screenshot bei einem Überweisungs-Fehler";
	static final String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen";

	// definiere allgemeine Proxy-Variabeln
	private static BrowserUpProxy browserupProxy = null;

	// definiere allgemeine Selenium-Variabeln
	private static WebDriver seleniumWebDriver = null;

	@Override
	public String getShortName() {
		return "Santander";
	}

	@Override
	public String getLongName() {
		return "Santander Consumer Bank AG";
	}

	@Override
	public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
		if (!SysUtils.hasRightKontoType(konto)) {
			return false;
		}
		// An account is rejected only when both the BLZ and the BIC (compared in upper case) fail
		// to match.
		if (!konto.getBLZ().equals(InstitutOptions.BLZ) && !"SCFBDE33XXX".equalsIgnoreCase(konto.getBic())) {
			return false;
		}
		return true;
	}

	@Override
	public List<String> insertProperties(Konto konto) {
		List<String> result = super.insertProperties(konto);
		// Inserting at positions 0 and 1 puts these two options ahead of the ones from the
		// superclass.
		result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");
		result.add(1, PROP_CREATE_SCREENSHOT_ON_TRANSFER_ERROR + " (true/false)");
		return result;
	}

	@Override
	public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz)
			throws ApplicationException {

		boolean isSelfException = false; // Exception dieses Programm macht im verlauf oder der eigentliche Fehler?
		boolean syncHasErrors = false;

		// prüfe ob dieses Connector-Konto nicht schon einmal synchronisiert wurde
		try {
			// Every other account synced under the same login is flagged TRUE at the end of the
			// loop below. When the host later calls run for one of those accounts, it is skipped
			// once and the flag is cleared, so the next session syncs it again.
			if (konto.getMeta("hasAlreadySynced", "FALSE").equals("TRUE")) {
				Logger.info("Dieses Konto wird einmal ausgelassen da es in dieser Sitzung bereits synchronisiert wurde");
				monitor.log(
						"Dieses Konto wird einmal ausgelassen da es in dieser Sitzung bereits synchronisiert wurde");
				konto.setMeta("hasAlreadySynced", "FALSE"); // nächstes mal wieder synchronisieren
				return;
			}
		} catch (RemoteException error) {
			Logger.error("hasAlreadySynced konnte nicht gesetzt werden", error);
			throw new ApplicationException("hasAlreadySynced konnte nicht gesetzt werden");
		}

		try {
			monitor.setPercentComplete(3);

			// BEGIN: BrowserUp-Proxy-Initialisierung ==========================================================

			// Rufe "Datei->Einstellungen->Netzwerk" in Hibiscus auf und lese aktuelle Proxy
			// Einstellungen aus
			boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
			String appProxyHost = Application.getConfig().getProxyHost();
			int appProxyPort = Application.getConfig().getProxyPort();
			String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

			// *****************************************
			// BrowserUp Proxy initialisieren
			// *****************************************
			try {
				// The proxy must exist before the browser is created, because both drivers are
				// pointed at localhost on this proxy's port.
				browserupProxy = BrowserUpProxyInit.connConfig(
						false, // debugFalseOrLogginApacheHTTPAndCreateHarEntrysAsTrue,
						false, // generateNewHarEntriesInDebugMode,
						WebLogger.class,
						WebProgressMonitor.class,
						appSysProxyUse, // appSysProxyUse,
						appProxyHost, // appProxyHost,
						appProxyPort, // int appProxyPort,
						appHttpsProxyHost, // appHttpsProxyHost,
						appHttpsProxyPort, // int appHttpsProxyPort,
						false, // customAuth,
						"", // String login,
						""); // String password
			} catch (Exception webClientError) {
				isSelfException = true;
				throw new Exception("BrowserUpProxyInit fehlerhaft: " + webClientError.getMessage());
			}

			monitor.log("ChromeDriver Applikation-Proxy Einstellungen auf BrowserUp Proxy einstellen ...");

			// END: BrowserUp-Proxy-Initialisierung ==========================================================

			// BEGIN: Selenium Web-Client ==========================================================

			try {
				// Initialisiere den speziellen Selenium Web-Client für diese Anwendung
				boolean headless = true; // Nutze Selenium im headless Modus!
				// Prüfe das Betriebssystem um den richtigen Browser auszuwählen
				String osname = System.getProperty("os.name");
				String osarch = System.getProperty("os.arch");
				// Only 32-bit Linux uses Firefox through a remote driver. Every other system uses
				// Chrome with driver auto-update.
				if (osname.contains("Linux") && osarch.contains("386")) {
					// Linux 32Bit System -> Mozilla Firefox!
					seleniumWebDriver = GeckoDriverWebClientInit.connConfig(
							false, // debugLoggingOnOff,
							true, // useRemoteWebDriver,
							false, // targetRemoteWebDriverHTTPSecure,
							WebLogger.class,
							WebProgressMonitor.class,
							false, // proxyChanged,
							"localhost", // remoteProxyPrivateLocalOrPublicHost,
							browserupProxy.getPort(), // remoteProxyPrivateLocalOrPublicPort,
							"localhost", // remoteProxyPublicHost
							browserupProxy.getPort(), // remoteProxyPublicPort,
							false, // customAuth,
							"", // String login,
							"", // String password
							headless); // boolean headless
				} else {
					// 64Bit und andere Systeme, versuche einfach mit GoogleChrome zu arbeiten ...
					seleniumWebDriver = ChromeDriverWebClientInit.connConfig(
							true, // autoUpdateDriver,
							true, // debugLoggingOnOff,
							false, // useRemoteWebDriver,
							WebLogger.class,
							WebProgressMonitor.class,
							false, // proxyChanged,
							"localhost", // remoteProxyPrivateLocalOrPublicHost,
							browserupProxy.getPort(), // remoteProxyPrivateLocalOrPublicPort,
							"localhost", // remoteProxyPublicHost
							browserupProxy.getPort(), // remoteProxyPublicPort,
							false, // customAuth,
							"", // String login,
							"", // String password
							headless); // boolean headless
				}
			} catch (Exception webClientError) {
				isSelfException = true;
				throw new Exception("SeleniumWebDriverInit fehlerhaft: " + webClientError.getMessage());
			}
			
			// END: Selenium Web-Client ==========================================================

			// BEGIN: Login + (optl. Daten-Update in Datenbank) + Fenster schließen bei Erfolg

			// Setze eine eindeutige MetaId für die Device-ID dieser Anmeldekennung
			String metaIdentifier = "mashup." + "Santander".toLowerCase() + ".currentMetaDeviceID."
					+ StringCharUtils.createMD5Hash(
									"santander" + "-" + konto.getKundennummer().toLowerCase(),
									WebLogger.class); // MD5-Hash der Kundennummer
			// The key is built from the lowercased customer number, so all accounts sharing one
			// login share one stored device ID.
			Logger.trace("metaIdentifier for Device-ID: " + metaIdentifier);
			// This name must match the cookie the site sets, because the value is read back under
			// the same name after login.
			String deviceIdIdentifier = "Santander-Login-Transaction";
			String currentMetaDeviceIDinHibiscusAccount = konto.getMeta(metaIdentifier, "");
			String currentMetaDeviceIDinHibiscusSettings = Application.getPluginLoader().getPlugin(HibiscusMashup.class)
					.getResources().getSettings()
					.getString(metaIdentifier, "");
			Logger.trace("currentMetaDeviceIDinHibiscusAccount (for Cookie): " + currentMetaDeviceIDinHibiscusAccount);
			Logger.trace(
					"currentMetaDeviceIDinHibiscusSettings (for Cookie): " + currentMetaDeviceIDinHibiscusSettings);
			
			// Prüfe ob in den Plugin-Einstellungen eine Device-ID gespeichert ist, wenn ja,
			// dann erstelle ein Cookie in aktuelle Selenium-Browser Sitzung
			if (!StringCharUtils.isNullOrEmptyOrNothing(currentMetaDeviceIDinHibiscusSettings)) {
				Logger.info("Device-ID von Hibiscus Mashup gefunden -> erzeuge Cookie...");
				// Selenium only accepts a cookie for the domain of the page currently loaded, so
				// the site must be opened before the device-ID cookie is added.
				seleniumWebDriver.get("https://meine.santander.de/olb");
				SeleniumUtils.waitForPageLoading(
						seleniumWebDriver,
						"",
						"",
						true, // printSyntheticOrElse,
						WebLogger.class);
				try {
					// Cookie erstellen
					seleniumWebDriver.manage().addCookie(
								new Cookie(
										deviceIdIdentifier, // name
										currentMetaDeviceIDinHibiscusSettings)); // value
					// The return values are unused. getCookieNamed returns null when the cookie
					// was not stored, so these calls throw into the catch below, which aborts the
					// run before login.
					seleniumWebDriver.manage().getCookieNamed(deviceIdIdentifier)
							.isSecure(); // TODO muss das true sein? ...
					seleniumWebDriver.manage().getCookieNamed(deviceIdIdentifier)
							.isHttpOnly(); // TODO muss das true sein? ...
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(
							"Cookie mit gespeicherter DeviceID konnte in der aktuellen Browser-Sitzung nicht erstellt werden: "
									+ ExceptionUtils.getStackTrace(error));
				}
			}

			// Stays false until the login call returns. The finally block logs out only when it is
			// true, but it closes the browser either way.
			boolean successfulLogin = false;

			try {
				// Lese im Standard ein Delimiter-Zeichen ein, um PIN vom TAN zu trennen
				String userDelimiterString = "";

				// Nutze den Selenium-Client um den kompletten Login durchzuführen
				// (bei erfolgreicher Anmeldung brichterstattet dieser gleich seinen Status
				// zurück)
				try {
					// Login starten
					seleniumWebDriver = Auth.seleniumLogin(konto, monitor, seleniumWebDriver,
							"Santander", "institutlogo-santanderconsumerbank.png",
							"https://meine.santander.de/olb",
							WebAuth.class,
							userDelimiterString,
							7, 99);
				} catch (Exception error) {
					isSelfException = true;
					// Only the message is kept. The error handler below searches that text, so
					// wrapping or rewording it would stop the screenshot and device-ID checks from
					// matching.
					throw new Exception(error.getMessage()); // do not override with own Exception!
				}

				// Login OK
				Logger.info("Santander-Login war erfolgreich");
				monitor.log("Santander-Login war erfolgreich");
				successfulLogin = true;
				monitor.setPercentComplete(15);
				
				// Wenn die aktuelle Device-ID aus dem Cookie nicht mit der gespeicherten
				// übereinstimmt -> Ersetze alten Wert mit neuem nach dem Login 
				String currentCookieDeviceID = "";
				try {
					// If the site did not set the cookie, getCookieNamed returns null and the run
					// fails here. successfulLogin is already true, so the logout in finally still
					// runs.
					currentCookieDeviceID = seleniumWebDriver.manage().getCookieNamed(deviceIdIdentifier)
							.getValue();
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(
							"Aktuelle DeviceID konnte nicht aus dem Cookie gelesen werden: "
									+ ExceptionUtils.getStackTrace(error));
				}
				Logger.trace("currentMetaDeviceIDinHibiscusAccount (last stored): " + currentMetaDeviceIDinHibiscusAccount);
				Logger.trace("currentMetaDeviceIDinHibiscusSettings (last stored): " + currentMetaDeviceIDinHibiscusSettings);
				Logger.trace("currentCookieDeviceID (after login in Cookie): " + currentCookieDeviceID);
				// The comparison is against the plugin settings, not the account meta. On a first
				// login the settings hold "", so any cookie value is stored.
				if (!currentCookieDeviceID.equals(currentMetaDeviceIDinHibiscusSettings)) {
					Logger.info("Device-ID von Cookie nach Login unterscheidet sich von Hibiscus Mashup -> Speichere neue ID ...");
					konto.setMeta(metaIdentifier, currentCookieDeviceID); // setzte im aktuellen Konto
					Application.getPluginLoader().getPlugin(HibiscusMashup.class)
					.getResources().getSettings()
					.setAttribute(metaIdentifier, currentCookieDeviceID); // setze für alle Konten
				}

				// Needs at least three characters. A shorter customer number throws here and takes
				// the error path, which resets the password. For example, "12345678" is logged as
				// "123*******".
				String logUserString = konto.getKundennummer().substring(0, 3) + "*******";
				Logger.info("INFO: Es werden nun gleich alle aktive Santander"
						+ "-Konten, mit aktivierter Sync-Option, zur Anmeldekennung '" + logUserString
						+ "' abgearbeitet ...");
				monitor.log("INFO: Es werden nun gleich alle aktive Santander"
						+ "-Konten, mit aktivierter Sync-Option, zur Anmeldekennung '" + logUserString
						+ "' abgearbeitet ...");

				// Vergleiche sofort alle RAW-Konten mit den existierten Hibiscus-Konten und
				// synchronisiere nur die Transaktionen zu den aktiv schalten Konten
				HBCIDBServiceImpl db;
				try {
					// The service is looked up by class name and cast. Any failure here ends the
					// run after login, so logout still happens.
					db = (HBCIDBServiceImpl) Application.getServiceFactory()
							.lookup(Class.forName("de.willuhn.jameica.hbci.HBCI"), "database");
				} catch (Exception error) {
					isSelfException = true;
					throw new Exception(
							"Kein Datenbankzugriff für  möglich. Abfrage von zutreffenden Konten nicht möglich");
				}

				String anmeldekennung = konto.getKundennummer();
				DBIterator<DBObject> kontolist = db
						.createList(Konto.class);
				while (kontolist.hasNext()) {
					monitor.setPercentComplete(20);
					SynchronizeOptions options;
					// Only accounts whose BLZ or BIC matches, whose customer number equals the one
					// used to log in, and which are not disabled pass the check below. All others
					// are skipped.
					Konto checkkonto = (Konto) kontolist.next();
					Logger.trace("geprüft für den Sync wird nun Konto #" + checkkonto.getID() + "\t: "
							+ checkkonto.getLongName());
					// TODO ändere die CheckKontoBedingung um monitor.setPercentComplete zu
					// bestimmen

					// TODO Das muss überarbeitet werden für Depots, Kredit, Tagesgeld und Festgeld
					// (über Kundennummer vergleichen)
					if ((!(checkkonto.getBLZ().equals(InstitutOptions.BLZ)
							|| "SCFBDE33XXX".equalsIgnoreCase(checkkonto.getBic())))
							|| (!checkkonto.getKundennummer().equals(anmeldekennung))
							|| checkkonto.hasFlag(Konto.FLAG_DISABLED)) { // nur aktive Konten zur aktuellen
																			// Anmeldekennung nutzen
						// nicht synchronisierendes Konto gefunden
						continue;
					}

					// prüfe welche Sync-Optionen für dieses Konto gesetzt sind
					options = new SynchronizeOptions(checkkonto);
					// The account's own sync options decide what is fetched, replacing the flags
					// the caller passed in.
					ctx_saldo = options.getSyncSaldo();
					ctx_umsatz = options.getSyncKontoauszuege();
					if (!(ctx_saldo || ctx_umsatz)) {
						// Kontoauszug sowie Saldenabgleich für dies Konto nicht aktiviert
						continue;
					}

					// TODO hier muss auf "getAccountType" geprüft, es gibt dann noch andere Konto-Typen die abgehandelt und synchronisiert werden sollten
					
					// Synchronisiere alle Daten zum aktuellen Konto
					Logger.info("Konto '" + checkkonto.getLongName()
							+ " wird synchronisiert ...");
					monitor.log("Konto '" + checkkonto.getLongName()
							+ " wird synchronisiert ...");

					Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
					monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");

					Logger.trace("set Iban: " + konto.getIban());
					Logger.trace("set Unterkonto: " + konto.getUnterkonto());
					ArrayList formatedWebSyncList;
					// The start date comes from DataWorker with a window of 31104000000 ms, which
					// is 360 × 86,400,000 ms (360 days). The end date is today, formatted as
					// dd.MM.yyyy.
					try {
						// Starte den Connector mit Selenium um die Kontobewegungen auf der Webseite für dieses Konto 
						// zwischen einem Start-Datum und dem heutigen Datum auszulesen
						formatedWebSyncList = WebPull.getTransData(
								seleniumWebDriver,
								checkkonto.getIban(),
								checkkonto.getUnterkonto(),
								DataWorker.getSimpleFromDate(checkkonto, monitor, ctx_umsatz, 31104000000L), // 360 Tage
								new SimpleDateFormat("dd.MM.yyyy").format(new Date()),
								browserupProxy,
								WebLogger.class,
								WebProgressMonitor.class,
								WebDialogs.class);
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage()); // do not override with own Exception!
					}
					Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
					monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");
					try {
						// Füge die ausgelesenen Informationen zu den passenden Hibiscus Konten ein
						DataWorker.syncDataAndAccount(
								formatedWebSyncList,
								checkkonto,
								monitor,
								ctx_saldo,
								ctx_umsatz,
								"Santander",
								"needTransDateAndOrValutaFusion");
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception(error.getMessage());
					}
					// The flag is set only after the import succeeded. If an exception occurs, the
					// loop ends, and that account and all later ones stay unflagged. The account of
					// this run is not flagged, its next run syncs again.
					if (!checkkonto.getID().equals(konto.getID()))
						checkkonto.setMeta("hasAlreadySynced", "TRUE"); // markiere, dass dieses Konto-Sync im Addon aktuell
																		// bereits durchgeführt wurde für einen nächsten
																		// Sync ...
				}
				Logger.info("INFO: Es wurden alle aktive Santander"
						+ "-Konten, mit aktivierter Sync-Option, zur Anmeldekennung '" + logUserString
						+ "' synchronisiert");
				monitor.log("INFO: Es wurden alle aktive Santander"
						+ "-Konten, mit aktivierter Sync-Option, zur Anmeldekennung '" + logUserString
						+ "' synchronisiert");
			} catch (Exception error) {
				Logger.debug(PROP_CREATE_SCREENSHOT_ON_ERROR + " ist hier im Moment: "
						+ konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true"));
				// A missing meta value counts as "true". Messages containing OperationCanceled get
				// no screenshot.
				if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true")
						.equals("true")
						&& !String.valueOf(error.getMessage()).contains("OperationCanceled")) { // Soll ein Screenshot erstellt 
																				 // werden ja oder nein?

					try {
						// Screenshot erstellen und ablegen ...
						String fileName = "HibiscusMashup-Fehler_Santander"
								+ "-Sync_" + String.valueOf(new Date().getTime())
								+ ".png";
						SeleniumUtils.takeErrorScreenshotOnDesktop(
								seleniumWebDriver,
								WebLogger.class,
								WebProgressMonitor.class,
								WebDialogs.class,
								"institutlogo-santanderconsumerbank.png",
								"Santander",
								fileName);
					} catch (Exception errCreateScreenshot) {
						Logger.error("Screenshot erstellen fehlerhaft:", errCreateScreenshot);
						monitor.log("Warnung: Screenshot erstellen fehlerhaft: " + errCreateScreenshot.getMessage());
					}
				}
				// Bei einem Fehler wird das gespeicherte Passwort zurückgesetzt
				try {
					Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
					// Any failure in login, pull or import clears the stored password, so the next
					// run asks for it again.
					Auth.resetPassword(konto, monitor, "Santander",
													  konto.getKundennummer());
					Logger.debug("Passwort-Reset erfolgreich");
					// Meldet die Bank einen Aufruf über ein Lesezeichen, wird die gespeicherte
					// Device-ID auf einen leeren String zurückgesetzt
					if (String.valueOf(error.getMessage()).contains("das Online Banking über ein Lesezeichen aufgerufen")) {
						Logger.info("Angeblich falsches Lesezeichen aufgerufen: Device-ID von Cookie von Hibiscus Mashup wird zurückgesetzt ...");
						monitor.log("Angeblich falsches Lesezeichen aufgerufen: Device-ID von Cookie von Hibiscus Mashup wird zurückgesetzt ...");
						konto.setMeta(metaIdentifier, ""); // setzte (zurück) im aktuellen Konto
						Application.getPluginLoader().getPlugin(HibiscusMashup.class)
						.getResources().getSettings()
						.setAttribute(metaIdentifier, ""); // setze für alle Konten
					}
				} catch (Exception authError) {
					Logger.error("Passwort-Reset fehlerhaft:", authError);
					monitor.log("Warnung: Passwort-Reset fehlerhaft: " + authError.getMessage());
				}
				syncHasErrors = true;
				isSelfException = true;
				// Only the message is passed on. The finally block below runs logout and browser
				// shutdown before the exception leaves this block.
				throw new Exception(error.getMessage());
			} finally {
				// BEGIN: Web-Logout ===============================================
				if (successfulLogin) { // dann erst ab hier ein Logout durchführen
					// ==================
					// Web-Logout
					// ==================
					monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
					try {
						WebAuth.logoutWithSelenium(
								seleniumWebDriver,
								"", // overrideOptionalOneTimeAuthValueWithThis
								WebLogger.class,
								WebProgressMonitor.class,
								WebDialogs.class);
						monitor.log("Santander-Logout war erfolgreich");
					} catch (Exception error) {
						Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden! ["
								+ error.getMessage() + "]");
						monitor.log("Warnung: Santander"
								+ "-Logout war fehlerhaft; Bitte dem Entwickler im Forum melden!");
					}
				}
				// END: Web-Logout ===============================================

				// Schließe den Web-Client
				try {
					// Runs on every path that reached this block, whether or not login succeeded.
					SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);
				} catch (Exception quitError) {
					Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", quitError);
				}
				monitor.setPercentComplete(100);
			}
			// END: Login + (optl. Daten-Update in Datenbank) + Fenster schließen bei Erfolg
		} catch (Exception error) {
			// Both branches throw an ApplicationException with the same message. Only the
			// unexpected path logs the full stack trace.
			if (isSelfException) {
				throw new ApplicationException(error.getMessage());
			} else {
				try {
					Logger.error("Santander-Collector verursachte einen Fehler! Stacktrace:", error);
				} catch (Exception e) {
				}
				throw new ApplicationException(error.getMessage());
			}
		} finally {
			// Browser and proxy end here on every exit, also when the run failed before the login
			try {
				SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);
			} catch (Exception quitError) {
				Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", quitError);
			}
			try {
				if (browserupProxy != null)
					browserupProxy.stop();
			} catch (Exception stopError) {
				Logger.error("BrowserUp-Proxy beenden fehlerhaft:\n", stopError);
			}
			// Progress ends at 100 on every exit after the already-synced check, including
			// failures.
			monitor.setPercentComplete(100);
		}
	}
}
