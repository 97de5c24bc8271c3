/*
 * Sends one SEPA transfer through the Fidor web banking: it logs in with a headless HtmlUnit
 * browser, hands the order to WebTransfer and logs out again. Names, supported accounts, logo and
 * screenshot setting all come from a private Collector instance, which keeps both classes on the
 * same bank data. run follows the collector's shape: build the client from the proxy settings, log
 * in, act, and always log out and close. Two things differ: a user cancel leaves run as
 * OperationCanceledException instead of ApplicationException, and the password is reset only when
 * the login itself failed.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.fidorbank;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute.fidorbank.WebAuth;
import de.lannelor.finance.websync.institute.fidorbank.WebTransfer;
import de.lannelor.finance.websync.utils.FileSysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.HTMLUnitUtils;
import de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor;
import de.lannelor.hibiscus.mashup.crossover.interact.Auth;
import de.lannelor.hibiscus.mashup.crossover.interact.KontoSyncHandler;
import de.willuhn.jameica.hbci.rmi.AuslandsUeberweisung;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.ProgressMonitor;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Locale;

import org.htmlunit.WebClient;

/**
 * SEPA-Überweisung über das Online-Banking der Fidor Bank (HtmlUnit, Bestätigung per mTAN).
 */
public class Transfer extends KontoSyncHandler {

	/**
	 * Used only as a source of bank names, account check, logo path and the screenshot property
	 * key; its run is never called here.
	 */
	private final Collector collector = new Collector();

	@Override
	public String getShortName() {
		return collector.getShortName();
	}

	@Override
	public String getLongName() {
		return collector.getLongName();
	}

	/**
	 * The same accounts as the Collector: every Fidor account is a Girokonto and can send SEPA
	 * transfers.
	 */
	@Override
	public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
		return collector.isSupported(konto);
	}

	/**
	 * Meldet sich an, übergibt die Überweisung (IBAN, BIC, Name, Betrag, Verwendungszweck, Termin)
	 * der Bank, bestätigt sie wie die Bank es verlangt und meldet sich wieder ab. Kehrt nur zurück,
	 * wenn die Bank die Ausführung bestätigt hat; ein Abbruch durch den Benutzer kommt als
	 * OperationCanceledException, jeder andere Fehler als ApplicationException.
	 */
	@Override
	public void run(Konto konto, AuslandsUeberweisung ueberweisung, ProgressMonitor monitor) throws ApplicationException {
		boolean isSelfException = false;

		try {
			monitor.setPercentComplete(3);

			boolean webLoginSuccess = false; // ermöglicht dem finally, zu wissen ob ein Web-Logout erforderlich ist
			final String shortBankname = getShortName();

			// Proxy settings come from the Jameica configuration on each call, the same way the
			// collector reads them.
			boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
			String appProxyHost = Application.getConfig().getProxyHost();
			int appProxyPort = Application.getConfig().getProxyPort();
			String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

			// WebClient für Browser erstellen
			WebClient mashupWebClient;
			// The catch always throws, so mashupWebClient is definitely assigned for the finally
			// block below.
			try {
				mashupWebClient = HtmlUnitWebClientInit.connConfig(false, true, true, false, false, false, false, true,
						WebLogger.class, WebProgressMonitor.class,
						appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort,
						false, "", "");
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception("HtmlUnitWebClientInit fehlerhaft: " + e.getMessage());
			}

			try {
				// The page returned by htmlunitLogin is not kept; WebTransfer receives only the
				// client.
				Auth.htmlunitLogin(konto, monitor, mashupWebClient, getShortName(), collector.getLogoPath(),
						"https://banking.fidor.de/login", // die Adresse der Anmeldeseite
						WebAuth.class, // Login-Klasse der Bank (um check(); aufzurufen)
						"", 8, 99);

				Logger.info(shortBankname + "-Login war erfolgreich");
				monitor.log(shortBankname + "-Login war erfolgreich");
				// Set only after login returned. It controls both the logout in the finally block
				// and whether a failure resets the password.
				webLoginSuccess = true;

				monitor.setPercentComplete(15); // 15%

				// Locale.GERMANY gives a comma as decimal mark with no grouping: an amount of
				// 1234.5 appears as 1234,50 EUR, followed by recipient name and account number.
				String auftrag = String.format(Locale.GERMANY, "SEPA-Überweisung über %.2f EUR an %s (%s)", ueberweisung.getBetrag(),
						ueberweisung.getGegenkontoName(), ueberweisung.getGegenkontoNummer());
				Logger.info("Übergebe " + auftrag + " an die Bank ...");
				monitor.log("Übergebe " + auftrag + " an die Bank ...");

				// The recipient's BLZ field is passed as the BIC. The text returned by the bank is
				// logged unchanged.
				String bestaetigung = WebTransfer.sendTransfer(mashupWebClient, // the webclient
						konto.getKontonummer(), // Auftraggeberkonto
						konto.getIban(), // Auftraggeberkonto
						ueberweisung.getGegenkontoName(), // Empfaenger
						ueberweisung.getGegenkontoNummer(), // IBAN des Empfaengers
						ueberweisung.getGegenkontoBLZ(), // BIC des Empfaengers
						ueberweisung.getBetrag(), // Betrag
						ueberweisung.getZweck(), // Verwendungszweck
						ueberweisung.getTermin(), // Ausfuehrungstermin
						collector.getLogoPath(), // Logo für die Bestätigungs-Dialoge
						WebLogger.class, WebProgressMonitor.class, WebDialogs.class);

				Logger.info(shortBankname + ": " + bestaetigung);
				monitor.log(shortBankname + ": " + bestaetigung);
			} catch (Exception e) {
				// Auth meldet einen Abbruch mit "OperationCanceled" im Text, die Dialoge als OperationCanceledException
				String msg = String.valueOf(e.getMessage());
				// String.valueOf turns a null message into "null", so the contains check has a
				// string to work on. A cancel is recognised either by the exception type or by the
				// marker text.
				boolean canceled = e instanceof OperationCanceledException || msg.contains("OperationCanceled");
				// Screenshot, ausser bei einem Nutzerabbruch
				if (!canceled && konto.getMeta(Collector.PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true")) {
					// The archive is named HibiscusMashup-Fehler_Fidor-Ueberweisung_<ms>.html and
					// stored in a folder of the same name without .html, so transfer errors are
					// kept apart from sync errors.
					try {
						final String screenshotArchiveName = "HibiscusMashup-Fehler_" + getShortName() + "-Ueberweisung_"
								+ String.valueOf(new Date().getTime()) + ".html";
						final String screenshotFolderName = screenshotArchiveName.substring(0, screenshotArchiveName.lastIndexOf("."));
						final File savePath = new File(FileSysUtils.getUsersDesktop() + screenshotFolderName + File.separator + screenshotArchiveName);
						HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient, savePath, collector.getLogoPath(), getShortName(),
								WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
					} catch (Exception e2) {
						Logger.error("Screenshot erstellen fehlerhaft:", e2);
					}
				}
				// bei einem Fehler der Anmeldung das gespeicherte Passwort zuruecksetzen
				if (!webLoginSuccess) {
					// A reset only when login did not succeed. A failure after login, such as a
					// rejected transfer, keeps the stored password.
					try {
						Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
					} catch (Exception e2) {
						Logger.error("Passwort-Reset fehlerhaft:", e2);
						monitor.log("Warnung: Passwort-Reset fehlerhaft: " + e2.getMessage());
					}
				}

				// Marked before either throw, so the generic outer catch logs no stack trace. For
				// a cancel, a message that already contains the marker is kept. Otherwise a new
				// one is built that ends in (OperationCanceledException), so later checks for that
				// text still match.
				isSelfException = true;
				if (canceled)
					throw new OperationCanceledException(msg.contains("OperationCanceled") ? msg
							: shortBankname + "-Überweisung vom Benutzer abgebrochen: " + msg + " (OperationCanceledException)");
				throw new Exception(e.getMessage());
			} finally {
				// Logout follows a successful login even when the transfer failed or was
				// cancelled, and the client is closed on every path.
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

				// Reached on success, error and cancel before the outer handlers run.
				monitor.setPercentComplete(60); // 60%
			}
		} catch (OperationCanceledException e) {
			// Abbruch durch den Benutzer: als solcher an den Job durchreichen
			throw e;
		} catch (Exception e) {
			// Only non-cancel exceptions arrive here, because the OperationCanceledException catch
			// above comes first and rethrows unchanged. Handled errors are wrapped without a
			// second log.
			if (isSelfException) // durchreichen
				throw new ApplicationException(e.getMessage());

			Logger.error(getShortName() + "-Transfer verursachte einen Fehler! Stacktrace:", e);
			throw new ApplicationException(e.getMessage());
		} finally {
			// Also runs for a cancel, so the monitor ends at 100 in every case.
			monitor.setPercentComplete(100);
		}
	}
}
