/*
 * Synchronises the Tagesgeld and Festgeld sub-accounts of one bank through a headless HtmlUnit
 * browser. isSupported picks the accounts and insertProperties lists an error-screenshot switch
 * first among the account properties. run works in a fixed order: it builds the web client from
 * the application's proxy settings, logs in through Auth and pulls the transaction list with
 * WebPull. In a finally it then logs out if login succeeded and always closes the client, and only
 * after that does DataWorker import the list. Login and fetch failures may leave an HTML
 * screenshot on the desktop and start a password reset attempt. Two local flags, webLoginSuccess
 * and isSelfException, steer logout and error reporting, and every failure leaves run as an
 * ApplicationException carrying only the message.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.bankofscotland;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute.bankofscotland.InstitutOptions;
import de.lannelor.finance.websync.institute.bankofscotland.WebAuth;
import de.lannelor.finance.websync.institute.bankofscotland.WebPull;
import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.HTMLUnitUtils;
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
 * Collector und Interface der Bank Bank of Scotland plc (Tagesgeld- und Festgeldkonto).
 */
public class Collector extends KontoSyncHandler {

	/** Einstellung für Screenshot bei Fehler. */
	static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";

	@Override
	public String getShortName() {
		// This name is reused throughout run: in the login dialog, as the prefix of log and
		// monitor lines, as the logger name extension and inside the error screenshot's file name,
		// so changing it changes all of them.
		return "BankOfScotland";
	}

	@Override
	public String getLongName() {
		return "Bank of Scotland plc";
	}

	/**
	 * Nur die Unterkonten des Kontoassistenten ("Tagesgeld", "Festgeld"; exakt) eines Kontos, das über
	 * seine BLZ oder seine BIC (ohne Beachtung der Groß-/Kleinschreibung) zu der Bank of Scotland gehört.
	 */
	@Override
	public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
		// Accounts of the wrong type are rejected before the sub-account or any bank data is read.
		if (!SysUtils.hasRightKontoType(konto))
			return false;

		// Wir unterstuetzen nur das Tagesgeld- und Festgeld-Konto
		if (konto.getUnterkonto() == null
				|| !(konto.getUnterkonto().equals("Tagesgeld") || konto.getUnterkonto().equals("Festgeld")))
			return false;

		// Either match is enough: the BLZ must be equal exactly, and the BIC may differ in letter
		// case. A null BIC just yields false, because the constant is the receiver of
		// equalsIgnoreCase.
		return konto.getBLZ().equals(InstitutOptions.BLZ) || InstitutOptions.BIC.equalsIgnoreCase(konto.getBic());
	}

	@Override
	public List<String> insertProperties(Konto konto) {
		List<String> result = super.insertProperties(konto);

		// An Index 0, damit der Screenshot-Schalter vor den geerbten Eigenschaften steht
		result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");

		return result;
	}

	/**
	 * Ruft einen aktuellen Kontoauszug bei der Bank of Scotland ab und verwendet diesen um die Bewegungsdaten und ggf. den Saldo zu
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
		// Gesetzt, sobald ein Fehler hier schon behandelt und mit seiner Meldung weitergeworfen wurde;
		// der äußere catch protokolliert dann keinen zweiten Stacktrace.
		boolean isSelfException = false;

		try {
			// Fortschritt: 3 am Anfang, 15 nach dem Login, 60 nach dem Schließen des Browsers (auch
			// bei Fehlern), 100 im äußeren finally.
			monitor.setPercentComplete(3);

			boolean webLoginSuccess = false; // ermöglich dem finally im try-catch, zu wissen ob web-Logout erforderlich
			final String shortBankname = getShortName();
			// Read once so that the login dialog and the error screenshot show the same logo.
			final String logoPath = InstitutOptions.LOGO_PATH;

			// The proxy settings are read from the application configuration on each run and
			// passed unchanged to the client factory.
			boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
			String appProxyHost = Application.getConfig().getProxyHost();
			int appProxyPort = Application.getConfig().getProxyPort();
			String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

			// WebClient für Browser erstellen
			WebClient mashupWebClient;
			try {
				// The client is built before the login try block, so if this fails there is no
				// login, logout, screenshot or password reset, and no client to close.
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
				// The prefix tells client setup apart from login errors: a cause message "x"
				// reaches the user as "HtmlUnitWebClientInit fehlerhaft: x", and a null message
				// turns into the text "null".
				throw new Exception("HtmlUnitWebClientInit fehlerhaft: " + e.getMessage());
			}

			// Assigned only inside the try below; because every catch path throws, the compiler
			// accepts its later use in the import.
			final ArrayList formatedWebSyncList;
			try {
				// Überprüft die Zugangsdaten und kümmert sich um den Web-Login bzw. den nachtraeglichen Login auf eine TAN-Abfrage.
				HtmlPage postLoginPage = Auth.htmlunitLogin(konto, // Das Konto das synchronisiert werden soll
						monitor, // die GUI
						mashupWebClient, // der HtmlUnit WebClient
						getShortName(), // der Name der Bank in diesem Verzeichnis (für Loginbildchen-Anzeige)
						logoPath, // das Loginbildchen (Bank-Logo)
						"https://banking.bankofscotland.de/", // die Adresse der Startseite
						WebAuth.class, // Login-Klasse der Bank (um check(); aufzurufen)
						konto.getUnterkonto(), // Unterkonto (Tagesgeld/Festgeld) als Zeichenkette
						5, // seconds to wait for authentifikation via app
						0); // 0=normal submit, 99=HTMLUnit workaround submit;

				// Reached only when htmlunitLogin returned. A failing login jumps to the catch, so
				// webLoginSuccess stays false and no logout is tried.
				Logger.info(shortBankname + "-Login war erfolgreich");
				monitor.log(shortBankname + "-Login war erfolgreich");
				webLoginSuccess = true; // wird gebraucht, damit im finally entschieden werden kann, ob Web-Logout noetig ist oder nicht

				monitor.setPercentComplete(15); // 15%

				Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
				monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");

				// The limit passed to getSimpleFromDate, 157680000000 milliseconds, is 1825 days,
				// i.e. five 365-day years. The end date is today as day.month.four-digit year, and
				// the sub-account selects which statement is pulled.
				formatedWebSyncList = WebPull.getTransData(mashupWebClient, // the webclient
						konto.getKontonummer(), // Die Kontonummer des Kontos, das synchronisiert werden soll
						konto.getUnterkonto(), // Unterkonto (Tagesgeld/Festgeld); nötig um den Umsatzauszug des richtigen Konto zu starten
						DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, 157680000000L), // Das Stand-Datum, von dem der Nutzer Bewegungsdaten zurueck sehen will (max. 5 Jahre)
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
				// The switch is on when the meta value is unset, and any text other than exactly
				// "true" turns it off. A message containing OperationCanceled skips the
				// screenshot, while a null message still gets one.
				if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true")
						&& (e.getMessage() == null || !e.getMessage().contains("OperationCanceled"))) {
					// Screenshot erstellen
					try {
						// Namen des Fehler-Screenshots herausfinden
						final String screenshotArchiveName = "HibiscusMashup-Fehler_" + getShortName() + "-Sync_"
								+ String.valueOf(new Date().getTime()) + ".html";
						// The folder is the archive name without ".html", e.g.
						// "...-Sync_12345.html" gives "...-Sync_12345". The millisecond timestamp
						// keeps the folders of separate failures apart.
						final String screenshotFolderName = screenshotArchiveName.substring(0,
								screenshotArchiveName.lastIndexOf("."));
						final String screenshotArchivePath = FileSysUtils.getUsersDesktop() + screenshotFolderName;
						final File savePath = new File(screenshotArchivePath + File.separator + screenshotArchiveName);

						// den Fehler-Screenshot speichern
						HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient, // browser instance to use with site already open
								savePath, // path of screen shot archive file to save
								logoPath, // bank logo file name
								getShortName(), // logger name extension
								WebLogger.class, // logger delegation class
								WebProgressMonitor.class, // monitor delegation class
								WebDialogs.class); // dialog class
					} catch (Exception e2) {
						// A failed screenshot is only logged, so the fetch error is still the one
						// rethrown.
						Logger.error("Screenshot erstellen fehlerhaft:", e2);
					}
				}

				// PIN Reset (wenn konfiguriert und moeglich)
				try {
					Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
					// Runs after every login or fetch failure, including user cancels, and passes
					// the account's customer number.
					Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
					Logger.debug("Passwort-Reset erfolgreich");
				} catch (Exception e2) {
					Logger.error("Passwort-Reset fehlerhaft:", e2);
					// The reset's own failure becomes a warning in the monitor and never replaces
					// the fetch error.
					monitor.log("Warnung: Passwort-Reset fehlerhaft: " + e2.getMessage());
				}

				isSelfException = true;
				// Only the message survives, so the exception type and stack trace are dropped. A
				// null message yields an ApplicationException with a null message.
				throw new Exception(e.getMessage());
			} finally {
				// This finally runs on success and on failure, so the session ends and the client
				// closes before either the import or the rethrow.
				if (webLoginSuccess) { // do logout
					// Logout der Website
					monitor.log("Web-Logout der aktuellen Online-Sitzung ...");

					try {
						// Logout needs the still-open client, so it must come before the close
						// below.
						WebAuth.logout(mashupWebClient, null,
								WebLogger.class, // logger delegation class
								WebProgressMonitor.class, // monitor delegation class
								WebDialogs.class); // dialog class
						monitor.log(shortBankname + "-Logout war erfolgreich");
					} catch (Exception e) {
						// A logout failure is only reported; the sync does not fail and the
						// fetched data is still imported.
						Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden!" + e.getMessage());
						monitor.log("Warnung: " + shortBankname
								+ "-Logout war fehlerhaft; Bitte dem Entwickler im Forum melden!");
					}
				}
				// Closed whether or not login succeeded, so no browser stays open after run.
				mashupWebClient.close(); // muss am Ende explizit aufgerufen werden

				// Set on both outcomes, so a failed sync shows 60 until the outer finally sets
				// 100.
				monitor.setPercentComplete(60); // 60%
			}

			// Reached only after a successful fetch, because the catch above always throws.
			Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
			monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");

			try {
				// Runs after the browser is closed and works only on the fetched list and the two
				// ctx flags.
				DataWorker.syncDataAndAccount(formatedWebSyncList, // the already formated websync data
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
			if (isSelfException) // durchreichen
				throw new ApplicationException(e.getMessage());

			// Reached only for exceptions not wrapped above, such as one from the progress monitor
			// or from the configuration reads. These are logged with their trace before being
			// wrapped.
			Logger.error(getShortName() + "-Collector verursachte einen Fehler! Stacktrace:", e);
			throw new ApplicationException(e.getMessage());
		} finally {
			monitor.setPercentComplete(100);
		}
	}
}
