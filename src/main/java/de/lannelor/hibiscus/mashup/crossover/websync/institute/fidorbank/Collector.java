/*
 * Synchronises a Fidor Bank Girokonto through a headless HtmlUnit browser. The sequence is: build
 * a WebClient from the application proxy settings, log in via Auth with the bank's WebAuth check,
 * pull the transactions through WebPull, log out and close the browser, then import through
 * DataWorker. getLogoPath supplies the logo both for the login dialogs and for error screenshots.
 * The Transfer class in this package reuses this class for names, account support, logo and the
 * screenshot property key. Every error leaves run as an ApplicationException.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.fidorbank;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute.fidorbank.InstitutOptions;
import de.lannelor.finance.websync.institute.fidorbank.WebAuth;
import de.lannelor.finance.websync.institute.fidorbank.WebPull;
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
 * Collector und Interface der Fidor Bank (Girokonto, HtmlUnit).
 */
public class Collector extends KontoSyncHandler {

	/** Einstellung für Screenshot bei Fehler. */
	static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";

	/**
	 * The short name serves as log prefix, logo display name, screenshot file name part and bank
	 * name for the import, and Transfer returns it as its own name.
	 */
	@Override
	public String getShortName() {
		return "Fidor";
	}

	@Override
	public String getLongName() {
		return "Fidor Bank AG";
	}

	/**
	 * This is not an override. Besides run, Transfer uses it for its login and confirmation
	 * dialogs and for its screenshots.
	 */
	public String getLogoPath() {
		return "institutlogo-fidorbank.png";
	}

	/**
	 * Accepts an account of the right type whose BLZ is one of the bank's two BLZ or whose BIC
	 * (upper-cased) is the bank's BIC. Fidor has only the Girokonto, so every such account is
	 * accepted.
	 */
	@Override
	public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
		// After the type check no sub-account is compared, so every account of the right type is
		// accepted once one of the two BLZ values matches exactly or the BIC matches
		// case-insensitively.
		if (!SysUtils.hasRightKontoType(konto))
			return false;

		// Wir sind zuständig, wenn wir mit BLZ-Methode zuständig sind oder per BIC-Methode zuständig sind
		return konto.getBLZ().equals(InstitutOptions.BLZ) || konto.getBLZ().equals(InstitutOptions.BLZ2)
				|| InstitutOptions.BIC.equalsIgnoreCase(konto.getBic());
	}

	@Override
	public List<String> insertProperties(Konto konto) {
		List<String> result = super.insertProperties(konto);
		// The entry is prepended at index 0, ahead of the inherited properties. run treats only
		// the exact value true as switched on.
		result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");
		return result;
	}

	/**
	 * Ruft Saldo und Umsätze des Fidor-Girokontos ab und übernimmt sie in das Konto.
	 *
	 * @param konto      Das Konto des Benutzers das synchronisiert werden soll.
	 * @param monitor    Benutzerinformation
	 * @param ctx_saldo  Ob der Saldo aktualisiert werden soll
	 * @param ctx_umsatz Ob die Bewegungsdaten abgerufen werden sollen
	 * @throws ApplicationException Eine Fehlermeldung an den Nutzer
	 */
	@Override
	public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz) throws ApplicationException {
		// Set on every path that has already handled and rethrown an error, so the outer catch
		// does not log a second stack trace.
		boolean isSelfException = false;

		try {
			// Progress runs 3 at start, 15 after login, 60 once the client is closed, 100 at the end.
			monitor.setPercentComplete(3);

			boolean webLoginSuccess = false; // ermöglicht dem finally, zu wissen ob ein Web-Logout erforderlich ist
			final String shortBankname = getShortName();

			// The proxy settings are read afresh on each run and passed straight into the client
			// configuration.
			boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
			String appProxyHost = Application.getConfig().getProxyHost();
			int appProxyPort = Application.getConfig().getProxyPort();
			String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

			// WebClient für Browser erstellen
			WebClient mashupWebClient;
			// The catch always throws, which keeps mashupWebClient definitely assigned for the
			// finally block below.
			try {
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
				throw new Exception("HtmlUnitWebClientInit fehlerhaft: " + e.getMessage());
			}

			// The list is assigned only in the try below. The import after the finally block is
			// reached only if WebPull returned.
			final ArrayList FormatedWebSyncList;
			try {
				// Überprüft die Zugangsdaten und kümmert sich um den Web-Login
				HtmlPage postLoginPage = Auth.htmlunitLogin(konto, // Das Konto das synchronisiert werden soll
						monitor, // die GUI
						mashupWebClient, // der HtmlUnit WebClient
						getShortName(), // der Name der Bank (für Loginbildchen-Anzeige)
						getLogoPath(), // das Loginbildchen (Bank-Logo)
						"https://banking.fidor.de/login", // die Adresse der Anmeldeseite
						WebAuth.class, // Login-Klasse der Bank (um check(); aufzurufen)
						"", // keine Zusatzangabe noetig
						8, // seconds to wait for authentifikation via app
						99); // 0=normal submit, 99=HTMLUnit workaround submit;

				Logger.info(shortBankname + "-Login war erfolgreich");
				monitor.log(shortBankname + "-Login war erfolgreich");
				// Set only after htmlunitLogin returned, so a login failure skips the logout in
				// the finally block.
				webLoginSuccess = true;

				monitor.setPercentComplete(15); // 15%

				Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
				monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");

				// Account number and IBAN pick the account on the site. The start date is bounded
				// by 63072000000 ms, which is 730 days or 2 × 365, and the end date is today,
				// formatted dd.MM.yyyy.
				FormatedWebSyncList = WebPull.getTransData(mashupWebClient, // the webclient
						konto.getKontonummer(), // Kontonummer, um das richtige Konto zu waehlen
						konto.getIban(), // IBAN, um das richtige Konto zu waehlen
						DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, 63072000000L), // 2 Jahre
						new SimpleDateFormat("dd.MM.yyyy").format(new Date()), // bis heute
						postLoginPage, // pass on the web page used for login call
						WebLogger.class, // logger delegation class
						WebProgressMonitor.class, // monitor delegation class
						WebDialogs.class); // dialog class
			} catch (Exception e) {
				// Screenshot, ausser bei einem Nutzerabbruch
				Logger.debug("Erstelle einen Screenshot bei einem Websync-Fehler ist hier im Moment: "
						+ konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true"));
				// A screenshot is taken only when the meta value is exactly "true", with "true"
				// also the default when unset, and the message lacks "OperationCanceled". A null
				// message counts as not cancelled.
				if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true")
						&& (e.getMessage() == null || !e.getMessage().contains("OperationCanceled"))) {
					try {
						final String screenshotArchiveName = "HibiscusMashup-Fehler_" + getShortName() + "-Sync_"
								+ String.valueOf(new Date().getTime()) + ".html";
						// HibiscusMashup-Fehler_Fidor-Sync_<ms>.html becomes the folder
						// HibiscusMashup-Fehler_Fidor-Sync_<ms>, so each millisecond timestamp
						// gets its own desktop folder holding the archive.
						final String screenshotFolderName = screenshotArchiveName.substring(0, screenshotArchiveName.lastIndexOf("."));
						final String screenshotArchivePath = FileSysUtils.getUsersDesktop() + screenshotFolderName;
						final File savePath = new File(screenshotArchivePath + File.separator + screenshotArchiveName);

						HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient, savePath, getLogoPath(), getShortName(),
								WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
					} catch (Exception e2) {
						Logger.error("Screenshot erstellen fehlerhaft:", e2);
					}
				}

				// PIN Reset (wenn konfiguriert und moeglich)
				try {
					Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
					// Attempted after every failed login or pull, including a user cancel. A
					// failing reset only logs a warning and leaves the original error in place.
					Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
					Logger.debug("Passwort-Reset erfolgreich");
				} catch (Exception e2) {
					Logger.error("Passwort-Reset fehlerhaft:", e2);
					monitor.log("Warnung: Passwort-Reset fehlerhaft: " + e2.getMessage());
				}

				isSelfException = true;
				// Only the message is passed on. The outer catch wraps it into an
				// ApplicationException without logging it again.
				throw new Exception(e.getMessage());
			} finally {
				// Logout only after a successful login, but the client is closed on every path,
				// including when logout throws.
				if (webLoginSuccess) { // do logout
					monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
					try {
						WebAuth.logout(mashupWebClient, null, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
						monitor.log(shortBankname + "-Logout war erfolgreich");
					} catch (Exception e) {
						Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden!" + e.getMessage());
						monitor.log("Warnung: " + shortBankname + "-Logout war fehlerhaft; Bitte dem Entwickler im Forum melden!");
					}
				}
				mashupWebClient.close(); // muss am Ende explizit aufgerufen werden

				// Reached even after a failure; the outer finally then sets 100.
				monitor.setPercentComplete(60); // 60%
			}

			Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
			monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");

			try {
				// The import runs only after the browser is logged out and closed. The two ctx
				// flags decide whether the balance and the transactions are taken over.
				DataWorker.syncDataAndAccount(FormatedWebSyncList, // the already formated websync data
						konto, // Das Konto das synchronisiert werden soll
						monitor, // die GUI
						ctx_saldo, // ob der Saldo aktualisiert werden soll
						ctx_umsatz, // ob die Umsaetze uebernommen werden sollen
						getShortName(), // der Name der Bank
						"");
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception(e.getMessage());
			}
		} catch (Exception e) {
			// Handled errors keep only their message. Anything unexpected is logged with its stack
			// trace first, and both cases end as an ApplicationException.
			if (isSelfException) // durchreichen
				throw new ApplicationException(e.getMessage());

			Logger.error(getShortName() + "-Collector verursachte einen Fehler! Stacktrace:", e);
			throw new ApplicationException(e.getMessage());
		} finally {
			// Always reached, so progress ends at 100 whether the run succeeded or not.
			monitor.setPercentComplete(100);
		}
	}
}
