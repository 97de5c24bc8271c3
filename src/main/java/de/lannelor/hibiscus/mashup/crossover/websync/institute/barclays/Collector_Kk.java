/*
 * Synchronises a credit card account of one bank through a headless HtmlUnit browser. isSupported
 * accepts only the sub-account "Kreditkarte" at this bank, and insertProperties lists the
 * error-screenshot switch first. run creates the web client from the application's proxy settings,
 * logs in through Auth with WebAuth_Kk and pulls up to two years of card transactions with
 * WebPull_Kk. In a finally it logs out when login succeeded and always closes the client, and the
 * list is imported through DataWorker only after the browser is gone. Login and fetch failures can
 * leave an HTML screenshot on the desktop and start a password reset attempt. Every failure leaves
 * run as an ApplicationException holding only the message.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.barclays;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute.barclays.WebAuth_Kk;
import de.lannelor.finance.websync.institute.barclays.WebPull_Kk;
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
 * Collector und Interface der Barclays Kreditkarte.
 */
public class Collector_Kk extends KontoSyncHandler {

	/**
	 * Static, so the lookup through the plugin loader runs once when the class is initialised
	 * instead of on every sync.
	 */
	private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources()
			.getI18N();

	/** Einstellung für Screenshot bei Fehler. */
	static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";
	/** Einstellung um die Barclays Postbox abzurufen. */
	static final String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen";

	@Override
	public String getShortName() {
		// Reused in run for the login dialog, the log and monitor prefixes, the logger name
		// extension, the screenshot file name and the import, so renaming it changes all of them.
		return "Barclays";
	}

	@Override
	public String getLongName() {
		return "Barclays Bank Ireland PLC Hamburg";
	}

	/**
	 * Accepts an account only if it passes the general type check and its sub-account name is
	 * exactly "Kreditkarte" (case-sensitive), as the migration marks every Barclays account that is
	 * no Tagesgeld or Festgeld. It must also be identified as this bank by its BLZ or by its BIC.
	 * The Tagesgeld and Festgeld accounts are left to Collector_Tg, which comes after this one.
	 */
	@Override
	public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
		// Accounts of the wrong type are rejected before any sub-account or bank data is read.
		if (!SysUtils.hasRightKontoType(konto))
			return false;

		// Nur die Kreditkarte bei Barclays
		if ((konto.getUnterkonto() != null) && konto.getUnterkonto().equals("Kreditkarte")) {
			// The BLZ must match exactly, while the BIC may differ in letter case. A null BIC
			// yields false instead of an exception, because the literal is the receiver of
			// equalsIgnoreCase.
			if (konto.getBLZ().equals("20130600") || "BARCDEHAXXX".equalsIgnoreCase(konto.getBic()))
				return true;
		}
		// Reached for a null or different sub-account, and for a "Kreditkarte" sub-account that
		// belongs to another bank.
		return false;
	}

	@Override
	public List<String> insertProperties(Konto konto) {
		List<String> result = super.insertProperties(konto);

		// Inserted at index 0 so the screenshot switch is listed before the inherited properties.
		result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");

		return result;
	}

	/**
	 * Ruft einen aktuellen Kreditkartenauszug bei Barclays ab und verwendet diesen um die Bewegungsdaten und ggf. den Saldo zu
	 * aktualisieren.
	 * 
	 * @param konto         Das Konto des Benutzers das synchronisiert werden soll.
	 * @param ctx_saldo     Ob der Saldo aktualisiert werden soll
	 * @param ctx_umsatz    Ob die Bewegungsdaten abgerufen werden sollen
	 * @param monitor       Benutzerinformation
	 * @throws ApplicationException Eine Fehlermeldung an den Nutzer
	 */
	@Override
	public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz)
			throws ApplicationException {
		// Set whenever a failure was already handled here and rewrapped. The outer catch then
		// passes the message on without logging a second stack trace. Only the message text
		// survives rewrapping, so the original exception type and trace are dropped.
		boolean isSelfException = false;

		try {
			// Progress runs 3 at start, 15 after login, 60 once the browser is closed (also on
			// failure), and 100 in the outer finally.
			monitor.setPercentComplete(3);

			boolean webLoginSuccess = false; // ermöglich dem finally im try-catch, zu wissen ob web-Logout erforderlich
			// Captured once for the log and monitor lines, including those written in the finally.
			final String shortBankname = getShortName();

			// Proxy settings come from the application configuration on each run and go unchanged
			// into the client factory.
			boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
			String appProxyHost = Application.getConfig().getProxyHost();
			int appProxyPort = Application.getConfig().getProxyPort();
			String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

			// WebClient für Browser erstellen
			WebClient mashupWebClient;
			// The catch always rethrows, so mashupWebClient is definitely assigned after this
			// block.
			try {
				// Built before any login, so a failure here means no login, logout, screenshot or
				// password reset, and no client to close.
				mashupWebClient = HtmlUnitWebClientInit.connConfig(false, // print debug message to sysout
						true, // JavaScript enabled
						true, // Cookies enabled
						false, // ActiveXObject emulation enabled
						false, // Css enabled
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
				// For example, a cause message "x" reaches the user as "HtmlUnitWebClientInit
				// fehlerhaft: x", and a null message becomes the text "null".
				throw new Exception("HtmlUnitWebClientInit fehlerhaft: " + e.getMessage());
			}

			final ArrayList FormatedWebSyncList;
			// FormatedWebSyncList is assigned only on success. Because the catch always rethrows,
			// the import below never runs without it.
			try {
				// Überprüft die Zugangsdaten und kümmert sich um den Web-Login bzw. den nachtraeglichen Login auf eine TAN-Abfrage.
				HtmlPage postLoginPage = Auth.htmlunitLogin(konto, // Das Konto das synchronisiert werden soll
						monitor, // die GUI
						mashupWebClient, // der HtmlUnit WebClient
						getShortName(), // der Name der Bank in diesem Verzeichnis (für Loginbildchen-Anzeige)
						"institutlogo-barclays.png", // das Loginbildchen (Bank-Logo)
						"https://service.barclays.de/", // die Adresse der Startseite
						WebAuth_Kk.class, // Login-Klasse der Bank (um check(); aufzurufen)
						"", // unterkonto nicht noetig
						8, // seconds to wait for authentifikation via app
						99); // 0=normal submit, 99=HTMLUnit workaround submit;

				// Reached only when htmlunitLogin returned a page. A failing login goes straight
				// to the catch, so no success line is logged or shown.
				Logger.info(shortBankname + "-Login war erfolgreich");
				monitor.log(shortBankname + "-Login war erfolgreich");
				// Set only after the login call has returned, so a failed login skips the logout
				// but the client is still closed.
				webLoginSuccess = true; // wird gebraucht, damit im finally entschieden werden kann, ob Web-Logout noetig ist oder nicht

				monitor.setPercentComplete(15); // 15%

				Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
				monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");

				// The limit 63072000000 milliseconds is 730 days, i.e. two 365-day years. The end
				// date is today as day.month.four-digit year, and the post-login page is handed on
				// so the pull continues from it.
				FormatedWebSyncList = WebPull_Kk.getTransData(mashupWebClient, // the webclient
						konto.getKontonummer(), // Kontonummer der Kreditkarte
						konto.getUnterkonto(), // Name des Kontos ("Kreditkarte")
						DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, 63072000000L), // zwei Jahre zurück
						new SimpleDateFormat("dd.MM.yyyy").format(new Date()), // bis zu welchem Datum Bewegungsdaten geholt werden sollen
						postLoginPage, // pass on the web page used for login call
						WebLogger.class, // logger delegation class
						WebProgressMonitor.class, // monitor delegation class
						WebDialogs.class); // dialog class
			} catch (Exception e) {
				// wenn ein Screenshot gemacht werden soll und kein Fehler ist, der durch einen Nutzerabbruch o.ae. entstanden
				// ist, dann wird der Screenshot gemacht
				Logger.debug("Erstelle einen Screenshot bei einem Websync-Fehler ist hier im Moment: "
						+ konto.getMeta("Erstelle einen Screenshot bei einem Websync-Fehler", "true"));
				// The screenshot is on by default when the meta value is unset, and any value
				// other than exactly "true" turns it off. Errors whose message contains
				// "OperationCanceled" are skipped. A null message still gets a screenshot.
				if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true")
						&& (e.getMessage() == null || !e.getMessage().contains("OperationCanceled"))) {
					// Screenshot erstellen
					try {
						// Namen des Fehler-Screenshots herausfinden
						final String screenshotArchiveName = "HibiscusMashup-Fehler_" + getShortName() + "-Sync_"
								+ String.valueOf(new Date().getTime()) + ".html";
						// Example: "HibiscusMashup-Fehler_Barclays-Sync_12345.html" gives the
						// folder "HibiscusMashup-Fehler_Barclays-Sync_12345" on the desktop, and
						// the file is saved inside it.
						final String screenshotFolderName = screenshotArchiveName.substring(0,
								screenshotArchiveName.lastIndexOf("."));
						// The millisecond timestamp in the name keeps the folders of failures made
						// at different moments apart.
						final String screenshotArchivePath = FileSysUtils.getUsersDesktop() + screenshotFolderName;
						// The archive file is placed inside that folder and joined to it with the
						// platform's File.separator.
						final File savePath = new File(screenshotArchivePath + File.separator + screenshotArchiveName);

						// den Fehler-Screenshot speichern
						HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient, // browser instance to use with site already open
								savePath, // path of screen shot archive file to save
								"institutlogo-barclays.png", // bank logo file name
								getShortName(), // logger name extension		        
								WebLogger.class, // logger delegation class
								WebProgressMonitor.class, // monitor delegation class
								WebDialogs.class); // dialog class
					} catch (Exception e2) {
						// A failed screenshot is only logged, so the original error is still the
						// one reported.
						Logger.error("Screenshot erstellen fehlerhaft:", e2);
					}
				}

				// PIN Reset (wenn konfiguriert und moeglich)
				try {
					Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
					// Runs after every login or fetch failure, including user cancels. Its own
					// failure is logged and shown as a warning but never replaces the original
					// error.
					Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
					Logger.debug("Passwort-Reset erfolgreich");
				} catch (Exception e2) {
					Logger.error("Passwort-Reset fehlerhaft:", e2);
					monitor.log("Warnung: Passwort-Reset fehlerhaft: " + e2.getMessage());
				}

				isSelfException = true;
				// Only the message is kept. A null message ends up as an ApplicationException with
				// a null message.
				throw new Exception(e.getMessage());
			} finally {
				// The finally runs on success and failure, so the session is ended and the client
				// closed before either the import or the rethrow.
				if (webLoginSuccess) { // do logout
					// Logout der Website
					monitor.log("Web-Logout der aktuellen Online-Sitzung ...");

					try {
						WebAuth_Kk.logout(mashupWebClient, null,
								WebLogger.class, // logger delegation class
								WebProgressMonitor.class, // monitor delegation class
								WebDialogs.class); // dialog class
						monitor.log(shortBankname + "-Logout war erfolgreich");
					} catch (Exception e) {
						// A logout failure is only logged and shown, and the sync itself does not
						// fail.
						Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden!" + e.getMessage());
						// The user sees a generic warning here, while the exception message goes
						// only to the log.
						monitor.log("Warnung: " + shortBankname
								+ "-Logout war fehlerhaft; Bitte dem Entwickler im Forum melden!");
					}
				}
				// Closed whether or not login succeeded, and only after the logout attempt, which
				// still needs the client.
				mashupWebClient.close(); // muss am Ende explizit aufgerufen werden

				monitor.setPercentComplete(60); // 60%
			}

			// Reached only after a successful fetch, because the catch above always throws.
			Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
			monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");

			try {
				// Runs after the browser is closed and works only on the fetched list.
				DataWorker.syncDataAndAccount(FormatedWebSyncList, // the already formated websync data
						konto, // Das Konto das synchronisiert werden soll
						monitor, // die GUI
						ctx_saldo, // wenn der Versuch unternommen werden soll aus dem Umsatz eine Aenderung des Saldo abzuleiten
						ctx_umsatz,
						getShortName(), // der Name der Bank in diesem Verzeichnis
						"");
			} catch (Exception e) {
				// Import failures are reported like fetch failures but get no screenshot or
				// password reset, since the browser is already closed.
				isSelfException = true;
				throw new Exception(e.getMessage());
			}
		} catch (Exception e) {

			// Failures already wrapped above pass through without a stack trace. Anything else
			// thrown in this method is logged with its trace first.
			if (isSelfException) // durchreichen
				throw new ApplicationException(e.getMessage());

			// Covers exceptions that nothing above wrapped, such as one from the progress monitor
			// or from the configuration reads before the client exists.
			Logger.error(getShortName() + "-Collector verursachte einen Fehler! Stacktrace:", e);
			throw new ApplicationException(e.getMessage());
		} finally {
			// Reached on every path, so the monitor always ends at 100, even after an error.
			monitor.setPercentComplete(100);
		}
	}
}
