/*
 * Sends one SEPA transfer from an Openbank account by remote-controlling a headless browser
 * through Selenium. GeckoDriver is chosen on Linux with an os.arch containing "386", ChromeDriver
 * everywhere else, and both are configured with Jameica's proxy settings. Auth performs the login,
 * WebTransfer enters and confirms the order, and the bank's confirmation text is logged. A private
 * Collector of this package supplies names, logo, account matching and setting keys. Failures
 * produce a screenshot unless the user cancelled, and a password reset only if the login failed. A
 * successful login is always followed by a logout, and the outermost finally always quits the
 * browser.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.openbank;

import de.lannelor.finance.websync.connector.ChromeDriverWebClientInit;
import de.lannelor.finance.websync.connector.GeckoDriverWebClientInit;
import de.lannelor.finance.websync.institute.openbank.WebAuth;
import de.lannelor.finance.websync.institute.openbank.WebTransfer;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;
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

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.WebDriver;

/**
 * SEPA-Überweisung über das Online-Banking der Openbank (Selenium, Bestätigung per Sicherheitscode).
 */
public class Transfer extends KontoSyncHandler {

	/**
	 * This is consulted only for names, logo path, isSupported and the meta keys
	 * PROP_CAMOUFLAGE_MODE and PROP_CREATE_SCREENSHOT_ON_ERROR.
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
	 * The Collector's accounts except the Festgeldkonto, which cannot send SEPA transfers.
	 */
	@Override
	public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
		// An account the Collector rejects is rejected here too. Of the rest, only an Unterkonto
		// of exactly "Festgeldkonto" is excluded, so a null or differently cased Unterkonto stays
		// supported.
		if (!collector.isSupported(konto))
			return false;
		return !"Festgeldkonto".equals(konto.getUnterkonto());
	}

	/**
	 * Meldet sich an, übergibt die Überweisung (IBAN, BIC, Name, Betrag, Verwendungszweck, Termin)
	 * der Bank, bestätigt sie wie die Bank es verlangt und meldet sich wieder ab. Kehrt nur zurück,
	 * wenn die Bank die Ausführung bestätigt hat; ein Abbruch durch den Benutzer kommt als
	 * OperationCanceledException, jeder andere Fehler als ApplicationException.
	 */
	@Override
	public void run(final Konto konto, final AuslandsUeberweisung ueberweisung, final ProgressMonitor monitor) throws ApplicationException {
		boolean isSelfException = false;
		// This is declared outside the try so the outermost finally can quit the browser on every
		// path; it stays null if driver setup throws before the assignment.
		WebDriver seleniumWebDriver = null;
		try {
			monitor.setPercentComplete(3);
			// use hibiscus (application) proxy or os settings
			boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
			String appProxyHost = Application.getConfig().getProxyHost();
			int appProxyPort = Application.getConfig().getProxyPort();
			String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

			// setup SeleniumWebDriver Client (browser) with the application proxy settings
			try {
				// Headless mode is fixed to true for both drivers, so no browser window appears.
				boolean headless = true;
				// For example, os.name "Linux" with os.arch "i386" selects GeckoDriver, while
				// "amd64" on Linux, or any architecture on Windows, selects ChromeDriver.
				String osname = System.getProperty("os.name"); //$NON-NLS-1$
				String osarch = System.getProperty("os.arch"); //$NON-NLS-1$
				// unter Linux i386 wird der GeckoDriver statt des ChromeDrivers verwendet
				if (osname.contains("Linux") && osarch.contains("386")) {
					seleniumWebDriver = GeckoDriverWebClientInit.connConfig(
							false, true, // acceptUntrustedHttpsCerts, runBehindWebProxyMode
							false, WebLogger.class, WebProgressMonitor.class, // pluginLogMode, WebLogger, WebProgressMonitor
							appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort, // absoluteProxyMode, HTTP-Proxy, HTTPS-Proxy
							false, "", "", // noProxyForSharedHost, proxyUsername, proxyProxyPassword
							headless, "", ""); // selenium headless mode, seleniumDeviceModel, webdriverTestingProfile //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					// wie beim Abruf: nur ein exaktes "true" waehlt den Camouflage-Modus
					seleniumWebDriver = ChromeDriverWebClientInit.connConfig(
							false, true, // acceptUntrustedHttpsCerts, runBehindWebProxyMode
							false, WebLogger.class, WebProgressMonitor.class, // pluginLogMode, WebLogger, WebProgressMonitor
							appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort, // absoluteProxyMode, HTTP-Proxy, HTTPS-Proxy
							false, "", "", // noProxyForSharedHost, proxyUsername, proxyProxyPassword
							headless, "", // selenium headless mode, seleniumDeviceModel
							konto.getMeta(Collector.PROP_CAMOUFLAGE_MODE, "false").equals("true") ? "ca\u00admou\u00adf\u00adla\u00adge-mode" : ""); // webdriverTestingProfile //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			} catch (Exception webClientError) {
				isSelfException = true;
				// Only the message of the setup failure is kept, prefixed so the user can tell
				// which step failed.
				throw new Exception("SeleniumWebDriverInit fehlerhaft: " + webClientError.getMessage()); //$NON-NLS-1$
			}

			// This is set only after Auth returns. It decides both the password reset in the catch
			// and the logout in the finally.
			boolean successfulLogin = false;
			try {
				// The driver Auth returns replaces the local one, so the transfer, screenshot,
				// logout and final quit all act on it. If Auth throws, the variable keeps the
				// driver created above, so that one is still quit.
				seleniumWebDriver = Auth.seleniumLogin(konto, monitor, seleniumWebDriver,
						getShortName(), collector.getLogoPath(),
						"https://www.openbank.de/?toggleLogin", //$NON-NLS-1$
						WebAuth.class, "", 4, 4); //$NON-NLS-1$
				Logger.info(getShortName() + "-Login war erfolgreich");
				monitor.log(getShortName() + "-Login war erfolgreich");
				successfulLogin = true;
				// Progress runs 3 at the start, 30 after login, 60 after logout and 100 at the
				// end.
				monitor.setPercentComplete(30);

				String auftrag = String.format(Locale.GERMANY, "SEPA-Überweisung über %.2f EUR an %s (%s)", ueberweisung.getBetrag(),
						ueberweisung.getGegenkontoName(), ueberweisung.getGegenkontoNummer());
				Logger.info("Übergebe " + auftrag + " an die Bank ...");
				monitor.log("Übergebe " + auftrag + " an die Bank ...");

				// The Unterkonto rather than the IBAN is passed as the second sender field, and
				// the transfer's BLZ field carries the recipient's BIC.
				String bestaetigung = WebTransfer.sendTransfer(seleniumWebDriver,
						konto.getKontonummer(), // Auftraggeberkonto
						konto.getUnterkonto(), // Auftraggeberkonto
						ueberweisung.getGegenkontoName(), // Empfaenger
						ueberweisung.getGegenkontoNummer(), // IBAN des Empfaengers
						ueberweisung.getGegenkontoBLZ(), // BIC des Empfaengers
						ueberweisung.getBetrag(), // Betrag
						ueberweisung.getZweck(), // Verwendungszweck
						ueberweisung.getTermin(), // Ausfuehrungstermin
						collector.getLogoPath(), // Logo für die Bestätigungs-Dialoge
						WebLogger.class, WebProgressMonitor.class, WebDialogs.class); // browserlogger, monitor, dialog

				Logger.info(getShortName() + ": " + bestaetigung);
				monitor.log(getShortName() + ": " + bestaetigung);
			} catch (Exception error) {
				// Auth meldet einen Abbruch mit "OperationCanceled" im Text, die Dialoge als OperationCanceledException
				String msg = String.valueOf(error.getMessage());
				// String.valueOf turns a null message into "null", so the contains check cannot
				// throw.
				boolean canceled = error instanceof OperationCanceledException || msg.contains("OperationCanceled");
				// Screenshot erstellen, ausser bei einem Nutzerabbruch
				if (!canceled && konto.getMeta(Collector.PROP_CREATE_SCREENSHOT_ON_ERROR, "false").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
					try {
						// The base name has no extension, e.g. HibiscusMashup-Fehler_ followed by
						// the short name, -Ueberweisung_ and the current milliseconds.
						String fileName = "HibiscusMashup-Fehler_" + getShortName() + "-Ueberweisung_" + String.valueOf(new Date().getTime()); //$NON-NLS-1$ //$NON-NLS-2$
						SeleniumUtils.takeErrorScreenshotOnDesktop(seleniumWebDriver, WebLogger.class, WebProgressMonitor.class, WebDialogs.class, collector.getLogoPath(),
								getShortName(), fileName);
					} catch (Exception errCreateScreenshot) {
						Logger.error("Screenshot erstellen fehlerhaft:", errCreateScreenshot);
						monitor.log("Warnung: Screenshot erstellen fehlerhaft: " + errCreateScreenshot.getMessage());
					}
				}
				// bei einem Fehler der Anmeldung das gespeicherte Passwort zuruecksetzen
				if (!successfulLogin) {
					try {
						// After a successful login the password was evidently accepted, so only a
						// failed login triggers the reset. A failed reset is logged and shown as a
						// warning.
						Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
					} catch (Exception authError) {
						Logger.error("Passwort-Reset fehlerhaft:", authError);
						monitor.log("Warnung: Passwort-Reset fehlerhaft: " + authError.getMessage());
					}
				}
				isSelfException = true;
				// A user cancel is rethrown as OperationCanceledException, keeping the message
				// when it already contains the marker. Everything else continues as a plain
				// Exception that carries only the message.
				if (canceled)
					throw new OperationCanceledException(msg.contains("OperationCanceled") ? msg
							: getShortName() + "-Überweisung vom Benutzer abgebrochen: " + msg + " (OperationCanceledException)");
				throw new Exception(error.getMessage());
			} finally {
				// Logout, nur wenn angemeldet
				if (successfulLogin) {
					monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
					try {
						// The logout runs before the outer finally quits the browser, so the
						// session is still live; an error here only produces a warning.
						WebAuth.logoutWithSelenium(seleniumWebDriver, null, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
						monitor.log(getShortName() + "-Logout war erfolgreich"); //$NON-NLS-1$
					} catch (Exception error) {
						Logger.error("Logout fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe." + error.getMessage());
						monitor.log("Warnung: " + getShortName() + "-Logout war fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe."); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				monitor.setPercentComplete(60);
			}
		} catch (OperationCanceledException error) {
			// Abbruch durch den Benutzer: als solcher an den Job durchreichen
			throw error;
		} catch (Exception error) {
			// An OperationCanceledException was already passed on by the clause above, so only
			// other errors arrive here.
			if (isSelfException) {
				throw new ApplicationException(error.getMessage());
			} else {
				// The stack trace is concatenated into the log text instead of being passed as a
				// throwable.
				Logger.error(getShortName() + "-Transfer verursachte einen Fehler! Stacktrace:" + ExceptionUtils.getStackTrace(error));
				throw new ApplicationException(error.getMessage());
			}
		} finally {
			// Browser beenden
			try {
				// This is called on every path, even with a null driver when setup failed. A
				// failure to quit is only logged, so it cannot replace the exception already
				// leaving run.
				SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);
			} catch (Exception error) {
				Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", error);
			}
			// Progress reaches 100 on success, error and cancel alike.
			monitor.setPercentComplete(100);
		}
	}
}
