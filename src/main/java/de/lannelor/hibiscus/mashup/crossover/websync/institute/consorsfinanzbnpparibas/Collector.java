package de.lannelor.hibiscus.mashup.crossover.websync.institute.consorsfinanzbnpparibas;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute.consorsfinanzbnpparibas.WebAuth;
import de.lannelor.finance.websync.institute.consorsfinanzbnpparibas.WebPull;
import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.HTMLUnitUtils;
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

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

/**
 * Collector und Interface der Bank ConsorsFinanz (BNP Paribas).
 */
public class Collector extends KontoSyncHandler {

  private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources()
	  .getI18N();

  /** Einstellung für Screenshot bei Fehler. */
  static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";
  /** Einstellung um die ConsorsFinanz Postbox abzurufen. */
  static final String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen";

  @Override
  public String getShortName() {
	return "ConsorsFinanz";
  }

  @Override
  public String getLongName() {
	return "Consors Finanz BNP Paribas S.A.";
  }

  @Override
  public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
	if (!SysUtils.hasRightKontoType(konto))
	  return false;

	// There is no sub-account restriction here: any account passing the type check matches by its
	// BLZ or by its upper-cased BIC.
	if ((konto.getBLZ().equals("70020300") || "WKVBDEM1XXX".equalsIgnoreCase(konto.getBic()))) {
	  return true;
	}
	return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> insertProperties(Konto konto) {
	// Default returns typical used hibiscus-env info properties
	List<String> result = super.insertProperties(konto);

	// Additional self made properties for this websync client
	result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");

	return result;
  }

  /**
   * Ruft einen aktuellen Kontoauszug bei ConsorsFinanz ab und verwendet diesen um die Bewegungsdaten und ggf. den Saldo zu
   * aktualisieren.
   * 
   * @param konto         Das Konto des Benutzers das synchronisiert werden soll.
   * @param ctx_saldo     Ob der Saldo aktualisiert werden soll
   * @param ctx_umsatz    Ob die Bewegungsdaten abgerufen werden sollen
   * @param monitor       Benutzerinfo
   * @throws ApplicationException Eine Fehlermeldung an den Nutzer
   */
  @Override
  public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz)
	  throws ApplicationException {
	// True once a failure was handled and rewrapped below. The outer catch then skips the
	// stack-trace log. Rewrapping keeps only the message, not the exception type or trace.
	boolean isSelfException = false;

	try {
	  // Progress runs 3 at start, 15 after login, 60 after the browser is closed (on failure too),
	  // and 100 at the very end.
	  monitor.setPercentComplete(3);

	  boolean webLoginSuccess = false; // ermöglich dem finally im try-catch, zu wissen ob web-Logout erforderlich
	  final String shortBankname = getShortName();

	  boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
	  String appProxyHost = Application.getConfig().getProxyHost();
	  int appProxyPort = Application.getConfig().getProxyPort();
	  String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
	  int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

	  // WebClient für Browser erstellen
	  WebClient mashupWebClient;
	  // Every failure here is rethrown, so mashupWebClient is always assigned once this block is
	  // left normally.
	  try {
		mashupWebClient = HtmlUnitWebClientInit.connConfig(false, // print debug message to sysout
			true, // JavaScript enabled
			true, // Cookies enabled
			false, // ActiveXObject emulation enabled
			true, // Css enabled
			false, // Ajax using blocking
			false, // Ajax synchron or asynchron
			true, // Geolocation enabled
			WebLogger.class, // logger delegation class
			WebProgressMonitor.class, // monitor delegation class
			appSysProxyUse, // allow system proxy
			appProxyHost, // http proxy host
			appProxyPort, // http proxy port
			appHttpsProxyHost, // https proxy host
			appHttpsProxyPort, // https proxy port
			false, // base64 encode advanced web sync data
			"", // base64 jsr223 package
			""); // base64 jsr223 scriptngine		
	  } catch (Exception e) {
		isSelfException = true;
		throw new Exception("HtmlUnitWebClientInit fehlerhaft: " + e.getMessage());
	  }

	  final ArrayList formatedWebSyncList;
	  // formatedWebSyncList is set only when the fetch succeeds. The catch always rethrows, so the
	  // import is never reached without it.
	  try {
		// Überprüft die Zugangsdaten und kümmert sich um den Web-Login bzw. den nachtraeglichen Login auf eine TAN-Abfrage.
		HtmlPage postLoginPage = null;
		postLoginPage = Auth.htmlunitLogin(konto, // Das Konto das synchronisiert werden soll
			monitor, // die GUI
			mashupWebClient, // der HtmlUnit WebClient
			getShortName(), // der Name der Bank in diesem Verzeichnis (für Loginbildchen-Anzeige)
			"institutlogo-consorsfinanz.png", // das Loginbildchen (Bank-Logo)
			"https://olb.consorsfinanz.de/web/homebanking/umsatze", // die Adresse der Startseite wo das Loginbildchen sichtbar ist
			WebAuth.class, // Login-Klasse der Bank (um check(); aufzurufen)
			konto.getUnterkonto(), // Unterkonto als Zeichenkette
			5, // seconds to wait for authentifikation via app
			30); // 0=normal submit, 99=HTMLUnit workaround submit;

		Logger.info(shortBankname + "-Login war erfolgreich");
		monitor.log(shortBankname + "-Login war erfolgreich");
		// Only reached after a successful login, so the finally logs out only an open session.
		webLoginSuccess = true; // wird gebraucht, damit im finally entschieden werden kann, ob Web-Logout noetig ist oder nicht

		monitor.setPercentComplete(15); // 15%

		Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
		monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");

		formatedWebSyncList = WebPull.getTransData(mashupWebClient, // the webclient
			konto.getKontonummer(), // Die Kontonummer des Kontos, das synchronisiert werden soll
			konto.getUnterkonto(), // Unterkonto als Zeichenkette; nötig um den Umsatzauszug des richtigen Konto zu starten
			DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, 473040000000L), // Das Stand-Datum, von dem der Nutzer Bewegungsdaten zurueck sehen will
			new SimpleDateFormat("dd.MM.yyyy").format(new Date()), // bis zu welchem Datum Bewegungsdaten geholt werden sollen
			postLoginPage, // pass on the web page used for login call
			WebLogger.class, // logger delegation class
			WebProgressMonitor.class, // monitor delegation class
			WebDialogs.class); // dialog class
	  } catch (Exception e) {
		// wenn ein Screenshot gemacht werden soll und kein Fehler ist, der durch einen Nutzerabbruch o.ae. entstanden
		// ist, dann wird der Screenshot gemacht
		Logger.debug("Erstelle einen Screenshot bei einem Websync-Fehler ist hier im Moment: "
			+ konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true"));
		// The screenshot is enabled when the meta value is missing or exactly "true", and any
		// other value disables it. A message containing "OperationCanceled" suppresses it, while a
		// null message does not.
		if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true")
			&& (e.getMessage() == null || !e.getMessage().contains("OperationCanceled"))) {
		  // Screenshot erstellen
		  try {
			// Namen des Fehler-Screenshots herausfinden
			final String screenshotArchiveName = "HibiscusMashup-Fehler_ConsorsFinanz-Sync_"
				+ String.valueOf(new Date().getTime()) + ".html";
			// Example: "HibiscusMashup-Fehler_ConsorsFinanz-Sync_12345.html" gives the desktop
			// folder "HibiscusMashup-Fehler_ConsorsFinanz-Sync_12345" holding that file.
			final String screenshotFolderName = screenshotArchiveName.substring(0,
				screenshotArchiveName.lastIndexOf("."));
			final String screenshotArchivePath = FileSysUtils.getUsersDesktop() + screenshotFolderName;
			final File savePath = new File(screenshotArchivePath + File.separator + screenshotArchiveName);

			// den Fehler-Screenshot speichern
			HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient, // browser instance to use with site already open
				savePath, // path of screen shot archive file to save
				"institutlogo-consorsfinanz.png", // bank logo file name
				getShortName(), // logger name extension		        
				WebLogger.class, // logger delegation class
				WebProgressMonitor.class, // monitor delegation class
				WebDialogs.class); // dialog class
		  } catch (Exception e2) {
			// Screenshot errors are swallowed here so they cannot mask the sync error.
			Logger.error("Screenshot erstellen fehlerhaft:", e2);
		  }
		}

		// PIN Reset (wenn konfiguriert und moeglich)
		try {
		  Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
		  // Attempted after any failure, user cancels included. Its own error becomes a warning
		  // only, and the original error is still thrown below.
		  Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
		  Logger.debug("Passwort-Reset erfolgreich");
		} catch (Exception e2) {
		  Logger.error("Passwort-Reset fehlerhaft:", e2);
		  monitor.log("Warnung: Passwort-Reset fehlerhaft: " + e2.getMessage());
		}

		isSelfException = true;
		// Only the message text is carried on. A null message yields an ApplicationException with
		// a null message.
		throw new Exception(e.getMessage());
	  } finally {
		// Runs on both paths, so logout and close happen before the import or the rethrow.
		if (webLoginSuccess) { // do logout
		  // Logout der Website
		  monitor.log("Web-Logout der aktuellen Online-Sitzung ...");

		  try {
			// The sub-account is passed here, the same value given to login.
			WebAuth.logout(mashupWebClient, konto.getUnterkonto(),
				WebLogger.class, // logger delegation class
				WebProgressMonitor.class, // monitor delegation class
				WebDialogs.class); // dialog class
			monitor.log(shortBankname + "-Logout war erfolgreich");
		  } catch (Exception e) {
			// Logout errors are reported to log and monitor but do not fail the sync.
			Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden!" + e.getMessage());
			monitor.log("Warnung: " + shortBankname
				+ "-Logout war fehlerhaft; Bitte dem Entwickler im Forum melden!");
		  }
		}
		// Closed on every path, after the logout that still uses the client.
		mashupWebClient.close(); // muss am Ende explizit aufgerufen werden

		monitor.setPercentComplete(60); // 60%
	  }

	  Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
	  monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");

	  try {
		// Runs only after the browser is closed and uses only the fetched list.
		DataWorker.syncDataAndAccount(formatedWebSyncList, // the already formated websync data
			konto, // Das Konto das synchronisiert werden soll
			monitor, // die GUI
			ctx_saldo, // wenn der Versuch unternommen werden soll aus dem Umsatz eine Aenderung des Saldo abzuleiten
			ctx_umsatz,
			getShortName(), // der Name der Bank in diesem Verzeichnis
			"");
	  } catch (Exception e) {
		isSelfException = true;
		throw new Exception(e.getMessage());
	  }
	} catch (Exception e) {

	  // Already wrapped failures pass through unlogged. Anything else is logged with its stack
	  // trace before being wrapped.
	  if (isSelfException) // durchreichen
		throw new ApplicationException(e.getMessage());

	  Logger.error(getShortName() + "-Collector verursachte einen Fehler! Stacktrace:", e);
	  throw new ApplicationException(e.getMessage());
	} finally {
	  // Runs on every exit, so the monitor reaches 100 even on error.
	  monitor.setPercentComplete(100);
	}
  }
}
