/*
 * Sends one SEPA transfer from an account that the package's Collector supports. run starts a
 * BrowserUp proxy configured with the application's proxy settings and points a headless Selenium
 * browser at it. It then restores a stored device-ID cookie, logs in through Auth.seleniumLogin,
 * saves any new device ID, and hands the transfer to WebTransfer.sendTransfer. Logout follows a
 * successful login in an inner finally, while browser and proxy are shut down in the outer finally
 * whatever happens. A user cancel leaves as OperationCanceledException and any other failure as
 * ApplicationException; progress moves through 3, 15, 60 and 100.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.santanderconsumerbank;

import com.browserup.bup.BrowserUpProxy;

import de.lannelor.finance.websync.connector.BrowserUpProxyInit;
import de.lannelor.finance.websync.connector.ChromeDriverWebClientInit;
import de.lannelor.finance.websync.connector.GeckoDriverWebClientInit;
import de.lannelor.finance.websync.institute.santanderconsumerbank.WebAuth;
import de.lannelor.finance.websync.institute.santanderconsumerbank.WebTransfer;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;
import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor;
import de.lannelor.hibiscus.mashup.crossover.interact.Auth;
import de.lannelor.hibiscus.mashup.crossover.interact.KontoSyncHandler;
import de.willuhn.jameica.hbci.rmi.AuslandsUeberweisung;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.jameica.system.Settings;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.ProgressMonitor;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Locale;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;

/**
 * SEPA-Überweisung über das Online-Banking der Santander Consumer Bank (Selenium hinter dem
 * BrowserUp-Proxy, Bestätigung per mTAN).
 */
public class Transfer extends KontoSyncHandler {

	/** Einstellung des Collectors für Screenshot bei einem Überweisungs-Fehler. */
	private static final String PROP_CREATE_SCREENSHOT_ON_TRANSFER_ERROR = "Erstelle einen Screenshot bei einem Überweisungs-Fehler";

	/**
	 * Reused for the short and long names and for the base support check, so this class answers
	 * like that Collector.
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
		if (!collector.isSupported(konto))
			return false;
		// The match is exact and case-sensitive, and the literal is the receiver, so a null
		// sub-account does not throw in this line.
		return !"Festgeldkonto".equals(konto.getUnterkonto());
	}

	/**
	 * Meldet sich an (mit der gespeicherten Device-ID wie beim Abruf), übergibt die Überweisung
	 * (IBAN, BIC, Name, Betrag, Verwendungszweck, Termin) der Bank, bestätigt sie wie die Bank es
	 * verlangt und meldet sich wieder ab. Kehrt nur zurück, wenn die Bank die Ausführung bestätigt
	 * hat; ein Abbruch durch den Benutzer kommt als OperationCanceledException, jeder andere Fehler
	 * als ApplicationException.
	 */
	@Override
	public void run(Konto konto, AuslandsUeberweisung ueberweisung, ProgressMonitor monitor) throws ApplicationException {
		boolean isSelfException = false;
		// Both are declared outside the try so the outer finally can shut them down. Each stays
		// null if its setup failed.
		BrowserUpProxy browserupProxy = null;
		WebDriver seleniumWebDriver = null;
		try {
			monitor.setPercentComplete(3);

			// These values configure the BrowserUp proxy, not the browser itself.
			boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
			String appProxyHost = Application.getConfig().getProxyHost();
			int appProxyPort = Application.getConfig().getProxyPort();
			String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

			// BrowserUp Proxy initialisieren
			try {
				browserupProxy = BrowserUpProxyInit.connConfig(false, false, WebLogger.class, WebProgressMonitor.class,
						appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort, false, "", "");
			} catch (Exception webClientError) {
				// The cause is dropped, so only its message reaches the ApplicationException.
				isSelfException = true;
				throw new Exception("BrowserUpProxyInit fehlerhaft: " + webClientError.getMessage());
			}

			monitor.log("ChromeDriver Applikation-Proxy Einstellungen auf BrowserUp Proxy einstellen ...");

			// Selenium Web-Client hinter dem BrowserUp Proxy
			try {
				boolean headless = true; // Nutze Selenium im headless Modus!
				String osname = System.getProperty("os.name");
				String osarch = System.getProperty("os.arch");
				// In both branches the system proxy is off and HTTP and HTTPS use localhost with
				// the BrowserUp port, so all browser traffic passes through that proxy. Only the
				// Chrome call gets true as its first argument.
				if (osname.contains("Linux") && osarch.contains("386")) {
					// Linux 32Bit System -> Mozilla Firefox!
					seleniumWebDriver = GeckoDriverWebClientInit.connConfig(false, true, false, WebLogger.class, WebProgressMonitor.class,
							false, "localhost", browserupProxy.getPort(), "localhost", browserupProxy.getPort(), false, "", "", headless);
				} else {
					seleniumWebDriver = ChromeDriverWebClientInit.connConfig(true, true, false, WebLogger.class, WebProgressMonitor.class,
							false, "localhost", browserupProxy.getPort(), "localhost", browserupProxy.getPort(), false, "", "", headless);
				}
			} catch (Exception webClientError) {
				isSelfException = true;
				throw new Exception("SeleniumWebDriverInit fehlerhaft: " + webClientError.getMessage());
			}

			// Device-ID dieser Anmeldekennung wie beim Abruf (Collector) als Cookie mitbringen
			String metaIdentifier = "mashup." + "Santander".toLowerCase() + ".currentMetaDeviceID."
					+ StringCharUtils.createMD5Hash("santander" + "-" + konto.getKundennummer().toLowerCase(), WebLogger.class);
			// The settings key above hashes the lowercased Kundennummer, so one login in any
			// letter case maps to a single key, and its accounts share one device ID. This cookie
			// name is also the one read back after login.
			String deviceIdIdentifier = "Santander-Login-Transaction";
			Settings pluginSettings = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getSettings();
			// The stored ID comes from plugin-wide settings, not from the account meta, and an
			// empty result means none is stored.
			String storedDeviceID = pluginSettings.getString(metaIdentifier, "");

			boolean successfulLogin = false;
			try {
				// With no stored ID, the page is not preloaded and no cookie is set before login.
				if (!StringCharUtils.isNullOrEmptyOrNothing(storedDeviceID)) {
					Logger.info("Device-ID von Hibiscus Mashup gefunden -> erzeuge Cookie...");
					// Selenium nimmt ein Cookie nur für die geöffnete Seite an
					seleniumWebDriver.get("https://meine.santander.de/olb");
					SeleniumUtils.waitForPageLoading(seleniumWebDriver, "", "", true, WebLogger.class);
					seleniumWebDriver.manage().addCookie(new Cookie(deviceIdIdentifier, storedDeviceID));
				}

				// The login receives the driver, which may already carry the cookie, and its
				// return value replaces the local driver.
				seleniumWebDriver = Auth.seleniumLogin(konto, monitor, seleniumWebDriver, getShortName(), "institutlogo-santanderconsumerbank.png",
						"https://meine.santander.de/olb", WebAuth.class, "", 7, 99);
				Logger.info("Santander-Login war erfolgreich");
				monitor.log("Santander-Login war erfolgreich");
				successfulLogin = true;
				monitor.setPercentComplete(15);

				// eine neue Device-ID der Bank für alle Konten dieser Anmeldekennung merken
				Cookie deviceCookie = seleniumWebDriver.manage().getCookieNamed(deviceIdIdentifier);
				if (deviceCookie != null && !deviceCookie.getValue().equals(storedDeviceID)) {
					Logger.info("Device-ID von Cookie nach Login unterscheidet sich von Hibiscus Mashup -> Speichere neue ID ...");
					konto.setMeta(metaIdentifier, deviceCookie.getValue());
					pluginSettings.setAttribute(metaIdentifier, deviceCookie.getValue());
				}

				// Locale.GERMANY writes the amount with a decimal comma and two places, so 1234.5
				// becomes "1234,50". The text is used only for logging.
				String auftrag = String.format(Locale.GERMANY, "SEPA-Überweisung über %.2f EUR an %s (%s)", ueberweisung.getBetrag(),
						ueberweisung.getGegenkontoName(), ueberweisung.getGegenkontoNummer());
				Logger.info("Übergebe " + auftrag + " an die Bank ...");
				monitor.log("Übergebe " + auftrag + " an die Bank ...");

				// The returned text only feeds the two log lines below.
				String bestaetigung = WebTransfer.sendTransfer(seleniumWebDriver,
						konto.getIban(), // Auftraggeberkonto
						konto.getUnterkonto(), // Auftraggeberkonto
						ueberweisung.getGegenkontoName(), // Empfaenger
						ueberweisung.getGegenkontoNummer(), // IBAN des Empfaengers
						ueberweisung.getGegenkontoBLZ(), // BIC des Empfaengers
						ueberweisung.getBetrag(), // Betrag
						ueberweisung.getZweck(), // Verwendungszweck
						ueberweisung.getTermin(), // Ausfuehrungstermin
						"institutlogo-santanderconsumerbank.png", // Logo für die Bestätigungs-Dialoge
						WebLogger.class, WebProgressMonitor.class, WebDialogs.class);

				Logger.info("Santander: " + bestaetigung);
				monitor.log("Santander: " + bestaetigung);
			} catch (Exception error) {
				// Auth meldet einen Abbruch mit "OperationCanceled" im Text, die Dialoge als OperationCanceledException
				String msg = String.valueOf(error.getMessage());
				// String.valueOf makes a null message safe. Either the exception type or the
				// marker text in the message counts as a cancel.
				boolean canceled = error instanceof OperationCanceledException || msg.contains("OperationCanceled");
				// Screenshot erstellen, ausser bei einem Nutzerabbruch
				if (!canceled && konto.getMeta(PROP_CREATE_SCREENSHOT_ON_TRANSFER_ERROR, "true").equals("true")) {
					// The screenshot is skipped on a cancel or when the meta value is anything
					// other than exactly "true". The timestamp keeps file names unique.
					try {
						String fileName = "HibiscusMashup-Fehler_Santander-Ueberweisung_" + String.valueOf(new Date().getTime()) + ".png";
						SeleniumUtils.takeErrorScreenshotOnDesktop(seleniumWebDriver, WebLogger.class, WebProgressMonitor.class, WebDialogs.class,
								"institutlogo-santanderconsumerbank.png", "Santander", fileName);
					} catch (Exception errCreateScreenshot) {
						Logger.error("Screenshot erstellen fehlerhaft:", errCreateScreenshot);
						monitor.log("Warnung: Screenshot erstellen fehlerhaft: " + errCreateScreenshot.getMessage());
					}
				}
				// bei einem Fehler der Anmeldung das gespeicherte Passwort zuruecksetzen
				if (!successfulLogin) {
					// The password is reset only when the failure came before a completed login,
					// so a failed transfer after login keeps the stored password.
					try {
						Auth.resetPassword(konto, monitor, "Santander", konto.getKundennummer());
					} catch (Exception authError) {
						Logger.error("Passwort-Reset fehlerhaft:", authError);
						monitor.log("Warnung: Passwort-Reset fehlerhaft: " + authError.getMessage());
					}
				}
				isSelfException = true;
				// A message that already holds the marker is kept as it is. Otherwise a prefix is
				// added and "(OperationCanceledException)" is appended, so later checks on the
				// text still detect the cancel.
				if (canceled)
					throw new OperationCanceledException(msg.contains("OperationCanceled") ? msg
							: "Santander-Überweisung vom Benutzer abgebrochen: " + msg + " (OperationCanceledException)");
				throw new Exception(error.getMessage()); // do not override with own Exception!
			} finally {
				// Logout follows every successful login, even when the transfer failed. Errors
				// here are only logged so they do not replace the exception leaving the try.
				if (successfulLogin) {
					monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
					try {
						WebAuth.logoutWithSelenium(seleniumWebDriver, "", WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
						monitor.log("Santander-Logout war erfolgreich");
					} catch (Exception error) {
						Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden! [" + error.getMessage() + "]");
						monitor.log("Warnung: Santander-Logout war fehlerhaft; Bitte dem Entwickler im Forum melden!");
					}
				}
				// Progress reaches 60 even on failure, before the outer finally sets 100.
				monitor.setPercentComplete(60);
			}
		} catch (OperationCanceledException error) {
			// Abbruch durch den Benutzer: als solcher an den Job durchreichen
			throw error;
		} catch (Exception error) {
			// run declares only ApplicationException, so OperationCanceledException is unchecked.
			// The catch above comes first so a cancel is rethrown unchanged instead of being
			// turned into an ApplicationException here.
			if (isSelfException)
				throw new ApplicationException(error.getMessage());
			Logger.error("Santander-Transfer verursachte einen Fehler! Stacktrace:", error);
			throw new ApplicationException(error.getMessage());
		} finally {
			// Browser und Proxy beenden
			try {
				// The browser is quit here rather than in the inner finally, so it is also closed
				// when setup or login failed. A quit error is only logged so the proxy stop still
				// runs.
				SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);
			} catch (Exception quitError) {
				Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", quitError);
			}
			try {
				// The proxy is stopped after the browser that used it, and the null check covers a
				// failed proxy setup.
				if (browserupProxy != null)
					browserupProxy.stop();
			} catch (Exception stopError) {
				Logger.error("BrowserUp-Proxy beenden fehlerhaft:\n", stopError);
			}
			// Runs even when run throws, so the monitor always ends at 100.
			monitor.setPercentComplete(100);
		}
	}
}
