/*
 * Synchronises Advanzia card accounts through a headless Selenium browser. It builds a driver with
 * Jameica's proxy settings, logs in through Auth with WebAuth_Kk, pulls up to a year of
 * transactions with WebPull_Kk, always quits the browser, and then hands the list to DataWorker
 * for import. The driver lives in a static field that every run overwrites and that the login may
 * replace. Any failure during login or pull triggers an optional screenshot and a password reset
 * before it reaches the caller as an ApplicationException carrying only its message.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.advanziabank;

import de.lannelor.finance.websync.connector.ChromeDriverWebClientInit;
import de.lannelor.finance.websync.connector.GeckoDriverWebClientInit;
import de.lannelor.finance.websync.institute.advanziabank.WebAuth_Kk;
import de.lannelor.finance.websync.institute.advanziabank.WebPull_Kk;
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

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.openqa.selenium.WebDriver;

/**
 * Collector der Kreditkarten der Advanzia Bank S.A. (Kreditkarte, gebührenfrei.de, free.at): Login,
 * Abruf und Logout mit einem Selenium-Browser, danach Import der Umsätze in das Konto.
 */
public class Collector_Kk extends KontoSyncHandler {

	private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

	/**
	 * Read in run as the account meta key with default "true"; only the exact value "true" enables
	 * the screenshot.
	 */
	static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";
	static final String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen";

	/** Reassigned by every run; the login may replace it with the driver it returns. */
	private static WebDriver seleniumWebDriver = null;

	@Override
	public String getShortName() {
		return "Advanzia";
	}

	@Override
	public String getLongName() {
		return "Advanzia Bank S.A.";
	}

	/**
	 * Das Logo der Karte: gebührenfrei.de und free.at haben ein eigenes.
	 */
	public String getLogoPath(Konto konto) throws RemoteException {
		// The sub-account is compared exactly, so every other value, including "Kreditkarte", gets
		// the generic Advanzia logo.
		if (konto.getUnterkonto().equals("geb\u00fchrenfrei.de"))
			return "institutlogo-advanziabank-gebuehrenfrei.png";
		if (konto.getUnterkonto().equals("free.at"))
			return "institutlogo-advanziabank-free.png";
		return "institutlogo-advanziabank.png";
	}

	/**
	 * Accepts only the card accounts: the sub-account must be exactly "Kreditkarte",
	 * "gebührenfrei.de" or "free.at", and the BLZ or the BIC (in any case) must match. Every other
	 * Advanzia account is left to Collector_Tg, which comes after this one.
	 */
	@Override
	public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
		if (!SysUtils.hasRightKontoType(konto)) {
			return false;
		}

		// Either identifier is enough: an account with another BLZ is still accepted when its BIC
		// matches, and the reverse also holds.
		if (!konto.getBLZ().equals("00000344") && !"ADVZLULLXXX".equalsIgnoreCase(konto.getBic())) {
			return false;
		}

		// Nur die Kreditkarten-Konten
		return konto.getUnterkonto().equals("Kreditkarte")
				|| konto.getUnterkonto().equals("geb\u00fchrenfrei.de")
				|| konto.getUnterkonto().equals("free.at");
	}

	@Override
	public List<String> insertProperties(Konto konto) {
		List<String> result = super.insertProperties(konto);
		// Index 0 makes the screenshot option the first listed property.
		result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");
		return result;
	}

	/**
	 * Sets progress to 3, 30, 60 and 100 percent at the main stages.
	 */
	@Override
	public void run(final Konto konto, final ProgressMonitor monitor, final boolean ctx_saldo, final boolean ctx_umsatz) throws ApplicationException {
		boolean isSelfException = false;
		try {
			monitor.setPercentComplete(3);
			boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
			String appProxyHost = Application.getConfig().getProxyHost();
			int appProxyPort = Application.getConfig().getProxyPort();
			String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

			// Selenium WebDriver mit den Proxy-Einstellungen der Applikation
			try {
				boolean headless = true;
				String osname = System.getProperty("os.name");
				String osarch = System.getProperty("os.arch");
				// unter Linux i386 wird der GeckoDriver statt des ChromeDrivers verwendet
				if (osname.contains("Linux") && osarch.contains("386")) {
					seleniumWebDriver = GeckoDriverWebClientInit.connConfig(false, true, false, WebLogger.class, WebProgressMonitor.class,
							appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort, false, "", "", headless);
				} else {
					seleniumWebDriver = ChromeDriverWebClientInit.connConfig(false, true, false, WebLogger.class, WebProgressMonitor.class,
							appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort, false, "", "", headless);
				}
			} catch (Exception webClientError) {
				// The flag makes the outer catch pass on just the message. The quit in the later
				// finally is not reached on this path.
				isSelfException = true;
				throw new Exception("SeleniumWebDriverInit fehlerhaft: " + webClientError.getMessage());
			}

			boolean successfulLogin = false;
			// Java's definite-assignment rule accepts the use of this list after the block,
			// because every catch path throws.
			ArrayList formatedWebSyncList;
			try {
				// Login
				seleniumWebDriver = Auth.seleniumLogin(konto, monitor, seleniumWebDriver, getShortName(), getLogoPath(konto),
						"https://mein.advanzia.com/",
						WebAuth_Kk.class, "", 5, 0);
				// The driver returned by the login has already replaced the field, so pull,
				// screenshot, logout and quit all act on that browser.
				Logger.info(getShortName() + "-Login war erfolgreich");
				monitor.log(getShortName() + "-Login war erfolgreich");
				// Set only after the login returned. A login that fails or is cancelled gets no
				// logout, while a failed pull still does.
				successfulLogin = true;
				// Auth set 8 percent while resolving the password; a finished login raises it to
				// 30.
				monitor.setPercentComplete(30);

				// Abruf
				Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
				monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
				// The look-back span is 365 × 24 × 3,600,000 = 31,536,000,000 ms. The end date is
				// today, written as day.month.four-digit year.
				formatedWebSyncList = WebPull_Kk.getTransData(seleniumWebDriver,
						konto.getUnterkonto(), // Kreditkarte, gebührenfrei.de oder free.at
						DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, (365L * 24L * 3600000L)), // ein Jahr zurück
						new SimpleDateFormat("dd.MM.yyyy").format(new Date()),
						WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
			} catch (Exception error) {
				// Screenshot erstellen, wenn die Option aktiv ist und der Fehler kein Benutzerabbruch ist
				Logger.debug(PROP_CREATE_SCREENSHOT_ON_ERROR + " ist hier im Moment: " + konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true"));
				// Screenshots are on unless the meta value was changed. String.valueOf turns a
				// null message into "null", which never contains the "OperationCanceled" marker
				// that Auth puts into cancellation texts.
				if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true")
						&& !String.valueOf(error.getMessage()).contains("OperationCanceled")) {
					try {
						// The screenshot is taken here, inside the catch, because the finally
						// below quits the browser. The epoch milliseconds in the name give each
						// failure its own file.
						String fileName = "HibiscusMashup-Fehler_" + getShortName() + "-Sync_" + String.valueOf(new Date().getTime()) + ".png";
						SeleniumUtils.takeErrorScreenshotOnDesktop(seleniumWebDriver, WebLogger.class, WebProgressMonitor.class, WebDialogs.class,
								getLogoPath(konto), getShortName(), fileName);
					} catch (Exception errCreateScreenshot) {
						Logger.error("Screenshot erstellen fehlerhaft:", errCreateScreenshot);
						monitor.log("Warnung: Screenshot erstellen fehlerhaft: " + errCreateScreenshot.getMessage());
					}
				}
				// bei einem Fehler das gespeicherte Passwort zuruecksetzen
				try {
					Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
					// Every login or pull failure clears the stored password, including a rejected
					// TAN, a user cancellation or an error after a successful login, so the next
					// run asks again. Reset errors are only logged and never replace the original
					// failure.
					Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
					Logger.debug("Passwort-Reset erfolgreich");
				} catch (Exception authError) {
					Logger.error("Passwort-Reset fehlerhaft:", authError);
					monitor.log("Warnung: Passwort-Reset fehlerhaft: " + authError.getMessage());
				}
				isSelfException = true;
				// Only the message survives, and the flag keeps the outer catch from logging a
				// second stack trace.
				throw new Exception(error.getMessage());
			} finally {
				// Logout nur nach erfolgreichem Login
				if (successfulLogin) {
					monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
					try {
						WebAuth_Kk.logoutWithSelenium(seleniumWebDriver, null, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
						monitor.log(getShortName() + "-Logout war erfolgreich");
					} catch (Exception error) {
						Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden!" + error.getMessage());
						monitor.log("Warnung: " + getShortName() + "-Logout war fehlerhaft; Bitte dem Entwickler im Forum melden!");
					}
				}
				// Browser in jedem Fall beenden
				try {
					// The quit runs after every login or pull attempt, also after a failed login.
					// Its own failure is only logged, so it cannot replace an exception already on
					// its way out.
					SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);
				} catch (Exception error) {
					Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", error);
				}
				// This is set on success and failure alike; on failure the outer finally then
				// moves progress to 100.
				monitor.setPercentComplete(60);
			}

			// Import
			Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
			monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");
			try {
				// Reached only when the pull succeeded and the browser is already closed. Import
				// failures are flagged, so the user sees DataWorker's message without a logged
				// stack trace.
				DataWorker.syncDataAndAccount(formatedWebSyncList, konto, monitor, ctx_saldo, ctx_umsatz, getShortName(), "");
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
		} catch (Exception error) {
			// Self-made failures pass through without logging. Only unexpected ones, such as an
			// exception from the proxy configuration lookup, are logged with a stack trace, and
			// both kinds end as an ApplicationException with the bare message.
			if (isSelfException) {
				throw new ApplicationException(error.getMessage());
			}
			Logger.error(getShortName() + "-Collector verursachte einen Fehler! Stacktrace:", error);
			throw new ApplicationException(error.getMessage());
		} finally {
			// Reached on every path, so the monitor ends at 100 percent even when the run failed.
			monitor.setPercentComplete(100);
		}
	}
}
