/*
 * Synchronises a Hibiscus account with the American Express website by driving a browser through
 * Selenium. isSupported filters accounts by type, sub-account, bank code or BIC and turns on the
 * camouflage meta flag, while insertProperties adds the yes/no options that run later reads back
 * through konto.getMeta. run builds a Gecko or Chrome driver and restores the stored device and
 * agent cookies. It then logs in through Auth.seleniumLogin with WebAuth, saves changed cookie
 * values, pulls transactions with WebPull and hands them to DataWorker for import. On failure it
 * makes screenshots, snapshots and support packs as the options ask, and every exit quits the
 * browser and sets progress to 100.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.americanexpress;

import com.browserup.bup.BrowserUpProxy;

import de.lannelor.finance.websync.connector.BrowserUpProxyInit;
import de.lannelor.finance.websync.connector.ChromeDriverWebClientInit;
import de.lannelor.finance.websync.connector.GeckoDriverWebClientInit;
import de.lannelor.finance.websync.institute.americanexpress.WebAuth;
import de.lannelor.finance.websync.institute.americanexpress.WebPull;
import de.lannelor.finance.websync.utils.FileSysUtils;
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
import org.openqa.selenium.Cookie;
import org.openqa.selenium.WebDriver;

/**
 * Subclass of KontoSyncHandler whose overrides supply the names, logo, options, support check and
 * sync run; the driver, the optional proxy and the last error live in static fields shared by all
 * instances.
 */
public class Collector extends KontoSyncHandler {

    /**
     * Taken from the HibiscusMashup plugin resources when the class is first loaded, so that
     * plugin must already be available at that point.
     */
    private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();
    /**
     * These strings serve both as account meta keys read through getMeta and, with " (true/false)"
     * appended, as the option labels from insertProperties; changing the text changes the key, so
     * values stored under the old text are no longer found.
     */
    static final String PROP_CAMOUFLAGE_MODE = "Aktiviere den Camouflage-Modus (Erweiterung)";
    static final String PROP_FORCE_ALTERNATE_2FA = "Erzwinge E-Mail als 2FA-Verfahren (kein smsCode-2FA wenn aktiv)";
    static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";
    static final String PROP_CREATE_DEBUGPACK_ON_ERROR = "Erstelle ein Support-Paket bei einem Websync-Fehler";
    static final String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen";
    static final String PROP_ACCOUNT_INFO = "Punktestand aus Kontoauszug als Notiz eintragen";
    
    /**
     * Static, so one proxy and one driver are shared by all instances; each run overwrites them,
     * and the cleanup in run acts on whatever driver the field holds at that moment.
     */
    private static BrowserUpProxy browserupProxy = null;
    private static WebDriver seleniumWebDriver = null;
    /**
     * This field is static, so it is shared by all instances. Each run starts it with an empty
     * message, and the outer catch of run replaces it with the run's error. The final block reads
     * its message to decide on the support pack.
     */
    private static Exception LAST_ERROR_EXEPTION = new Exception("");

    /**
     * Takes the parent's option list and inserts five options at indices 0 to 4, so they appear
     * before the inherited ones in this order; run compares each of these options against the
     * exact string "true".
     */
    @Override
    public List<String> insertProperties(Konto konto) {
        List<String> result = super.insertProperties(konto);
        result.add(0, PROP_CAMOUFLAGE_MODE + " (true/false)");
        result.add(1, PROP_FORCE_ALTERNATE_2FA + " (true/false)");
        result.add(2, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");
        result.add(3, PROP_CREATE_DEBUGPACK_ON_ERROR + " (true/false)");
        result.add(4, PROP_ACCOUNT_INFO + " (true/false)");
        return result;
    }

    @Override
    public String getShortName() {
        return "AMEX";
    }

    @Override
    public String getLongName() {
        return "American Express";
    }
    
    /**
     * The logo file name is also passed to the login, screenshot and support pack calls in run;
     * unlike its neighbours it carries no override marker.
     */
    public String getLogoPath() {
        return "institutlogo-americanexpress.png";
    }

    /**
     * Three checks run in order, each returning false early: the account type test from SysUtils,
     * the sub-account shape, then the bank identity; only an account passing all three has its
     * camouflage flag set and gets true.
     */
    @Override
    public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
        if (!SysUtils.hasRightKontoType(konto))
            return false;
        
        // A sub-account passes if it has 15 or 17 characters or ends in "-1", "-2" or "-3"; for
        // example a 16-character value ending in "-2" passes, while null or "12345" fails.
        if (konto.getUnterkonto() == null 
            || (konto.getUnterkonto().length() != 15 
                && konto.getUnterkonto().length() != 17 
                && !konto.getUnterkonto().endsWith("-1") 
                && !konto.getUnterkonto().endsWith("-2") 
                && !konto.getUnterkonto().endsWith("-3")))
            return false;
        
        // A match on either the bank code or the BIC, the latter compared ignoring case, is enough
        // to pass this check.
        if (!konto.getBLZ().equals("50070010") 
            && !"DEUTDEFFXXX".equalsIgnoreCase(konto.getBic()))
            return false;
        
        // set Camouflage-Mode for AMEX
        if (konto.getMeta(PROP_CAMOUFLAGE_MODE, "false").equals("false")) {
            // An absent value reads as the default "false" and is switched as well, so after a
            // passing check the flag is "true" unless it held some other text; calling isSupported
            // therefore writes to the account meta.
            konto.setMeta(PROP_CAMOUFLAGE_MODE, "true");
        }  
        
        return true;
    }

    /**
     * Runs one sync in stages and reports progress at 3, 15, 60 and 100 percent; every failure
     * leaves as an ApplicationException carrying the message of the exception that caused it, with
     * the original cause not attached.
     */
    @Override
    public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz) throws ApplicationException {
        // create some boolean and check vars
        boolean isSelfException = false;
        // syncHasErrors marks failures in the login, pull or import stages and decides whether the
        // support temp folder is kept; logoutHasErrors keeps the browser alive after a failed
        // logout so the support pack can still use the driver.
        boolean syncHasErrors = false;
        boolean logoutHasErrors = false;
        // Without this reset, a run that fails only at logout would test the previous run's error
        // message in the support-pack check.
        LAST_ERROR_EXEPTION = new Exception("");
        
        try {
            /* ===========================================
             *   Web-Sync start
             *   =========================================== */
            // PERCENTAGE: 3%
            monitor.setPercentComplete(3);

            // READ THE APPLICATION'S PROXY SETTINGS
            boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
            // The application's proxy settings are read up front and passed to whichever driver is
            // built below; when the internal proxy is used, the driver instead points at localhost
            // on that proxy's port.
            String appProxyHost = Application.getConfig().getProxyHost();
            int appProxyPort = Application.getConfig().getProxyPort();
            String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
            int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();
            
            // Fixed to true, so the device and agent cookie handling below runs on every sync.
            boolean useRememberSecCookies = true;

            // CREATE PROXY
            boolean useInternalProxy = false;
            // When this branch runs, the BrowserUp proxy receives the application proxy settings
            // and the drivers below connect to it on localhost; a failure is rethrown with a
            // German prefix and marked as raised by this method.
            if (useInternalProxy) {
                try {
                    browserupProxy = BrowserUpProxyInit.connConfig(false, false, WebLogger.class, WebProgressMonitor.class,
                                                                   appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort,
                                                                   false, "", "");
                } catch (Exception webClientError) {
                    isSelfException = true;
                    throw new Exception("BrowserUpProxyInit fehlerhaft: " + webClientError.getMessage());
                }
                monitor.log("ChromeDriver Applikation-Proxy Einstellungen auf BrowserUp Proxy einstellen ...");
            }

            /* ===========================================
             *   ChromeDriver-Optionen:
             * =========================================== */
            try {
                boolean headless = true;
                // CHECK if we are running under Linux 32-bit environment
                String osname = System.getProperty("os.name");
                String osarch = System.getProperty("os.arch");
                // On Linux with an os.arch containing "386" the Gecko driver is built and the
                // camouflage flag is not consulted; every other system gets the Chrome driver, so
                // "Linux" with "i386" picks Gecko and "Linux" with "amd64" picks Chrome.
                if (osname.contains("Linux") && osarch.contains("386")) {
                    if (useInternalProxy) {
                        seleniumWebDriver = GeckoDriverWebClientInit.connConfig(false, true, false, WebLogger.class, WebProgressMonitor.class,
                                                                                false, "localhost", browserupProxy.getPort(),
                                                                                "localhost", browserupProxy.getPort(),
                                                                                false, "", "", headless, "", "");
                    } else {
                        seleniumWebDriver = GeckoDriverWebClientInit.connConfig(false, true, false, WebLogger.class, WebProgressMonitor.class,
                                                                                appSysProxyUse, appProxyHost, appProxyPort,
                                                                                appHttpsProxyHost, appHttpsProxyPort,
                                                                                false, "", "", headless, "", "");
                    }                    
                } else {
                    // CHECK Camouflage-Mode
                    Logger.debug(PROP_CAMOUFLAGE_MODE + " ist hier im Moment: "
                            + konto.getMeta(Collector.PROP_CAMOUFLAGE_MODE, "false"));
                    // Four Chrome variants: internal proxy or application proxy, each with or
                    // without the extra camouflage argument, which is passed only when the account
                    // meta reads exactly "true".
                    if (useInternalProxy) {
                        if (konto.getMeta(Collector.PROP_CAMOUFLAGE_MODE, "false").equals("true")) {
                            seleniumWebDriver = ChromeDriverWebClientInit.connConfig(true, true, false, WebLogger.class, WebProgressMonitor.class,
                                                                                     false, "localhost", browserupProxy.getPort(),
                                                                                     "localhost", browserupProxy.getPort(),
                                                                                     false, "", "", headless, "",
                                                                                     "ca\u00admou\u00adf\u00adla\u00adge-mode");
                        } else {
                            seleniumWebDriver = ChromeDriverWebClientInit.connConfig(true, true, false, WebLogger.class, WebProgressMonitor.class,
                                                                                     false, "localhost", browserupProxy.getPort(),
                                                                                     "localhost", browserupProxy.getPort(),
                                                                                     false, "", "", headless, "", "");
                        }
                    } else {
                        if (konto.getMeta(Collector.PROP_CAMOUFLAGE_MODE, "false").equals("true")) {
                            seleniumWebDriver = ChromeDriverWebClientInit.connConfig(false, true, false, WebLogger.class, WebProgressMonitor.class,
                                                                                     appSysProxyUse, appProxyHost, appProxyPort,
                                                                                     appHttpsProxyHost, appHttpsProxyPort,
                                                                                     false, "", "", headless, "",
                                                                                     "ca\u00admou\u00adf\u00adla\u00adge-mode");
                        } else {
                            seleniumWebDriver = ChromeDriverWebClientInit.connConfig(false, true, false, WebLogger.class, WebProgressMonitor.class,
                                                                                     appSysProxyUse, appProxyHost, appProxyPort,
                                                                                     appHttpsProxyHost, appHttpsProxyPort,
                                                                                     false, "", "", headless, "", "");
                        }
                    }
                }
            } catch (Exception webClientError) {
                // A failure in any of the driver branches ends here and is rethrown with a prefix;
                // syncHasErrors stays false, so the outer cleanup deletes the support temp folder
                // and builds no support pack.
                isSelfException = true;
                throw new Exception("SeleniumWebDriverInit fehlerhaft: " + webClientError.getMessage());
            }
            
            // cookie stuff
            String deviceIdMetaIdentifier = null; 
            String agentIdMetaIdentifier = null;
            String deviceIdIdentifier = "";
            String agentIdIdentifier = "";
            String currentMetaDeviceIDinHibiscusSettings = null;
            String currentMetaAgentIDinHibiscusSettings = null;
            // The settings keys come from the customer number, lowercased and hashed with MD5
            // under a prefix: for customer number "AB12" the device key is
            // "mashup.amex.currentMetaDeviceID." plus the hash of "amex-device-ab12", so numbers
            // differing only in case share one key.
            if (useRememberSecCookies) {
                // CREATE IDENTIFIER STRING FOR Device-ID
                deviceIdMetaIdentifier = "mashup." + "AMEX".toLowerCase()
                                        + ".currentMetaDeviceID." + StringCharUtils.createMD5Hash("amex-device-" + konto.getKundennummer().toLowerCase(), WebLogger.class);
                Logger.trace("metaIdentifier for Device-ID: " + deviceIdMetaIdentifier);
                // CREATE IDENTIFIER STRING FOR Agent-ID
                agentIdMetaIdentifier = "mashup." + "AMEX".toLowerCase()
                        + ".currentMetaAgentID." + StringCharUtils.createMD5Hash("amex-agent-" + konto.getKundennummer().toLowerCase(), WebLogger.class);
                Logger.trace("metaIdentifier for Agent-ID: " + agentIdMetaIdentifier);
                // DEFINE COOKIE STRING IDENTIFIER
                deviceIdIdentifier = "device-id";
                // These cookie names are used both when adding the stored cookies and when reading
                // them back after login.
                agentIdIdentifier = "agent-id";
                
                // GET CURRENT DEVICE-ID FROM HIBISCUS MASHUP SETTINGS FOR SETTING COOKIE
                currentMetaDeviceIDinHibiscusSettings = 
                        Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getSettings().getString(deviceIdMetaIdentifier, "");
                // DEBUG AND TRACE
                Logger.trace("currentMetaDeviceIDinHibiscusSettings (for Cookie): " + currentMetaDeviceIDinHibiscusSettings);

                // SET THE EXISTING COOKIE ONLY IF DEVICE-ID EXISTS
                if (!StringCharUtils.isNullOrEmptyOrNothing(currentMetaDeviceIDinHibiscusSettings)) {
                    // Reached only when a device ID is stored; with none, the browser goes to
                    // login without this cookie, and whatever value the site has set is saved
                    // after login.
                    Logger.info("Device-ID von Hibiscus Mashup gefunden -> erzeuge Cookie...");
                    // Load the login page first so the cookie can be set for its domain
                    seleniumWebDriver.get("https://www.americanexpress.com/de-de/account/login/");
                    try {
                        // Uses Selenium's Cookie constructor with domain ".americanexpress.com",
                        // path "/", no expiry and the secure and HTTP-only flags set; a failure is
                        // rethrown with the full stack trace inside the message.
                        seleniumWebDriver.manage().addCookie(new Cookie(deviceIdIdentifier, 
                                                                        currentMetaDeviceIDinHibiscusSettings, ".americanexpress.com",
                                                                        "/", null, true, true));
                    } catch (Exception error) {
                        isSelfException = true;
                        throw new Exception("Cookie mit gespeicherter DeviceID konnte nicht in der aktuellen Browser-Sitzung nicht erstellt werden: "
                                                + ExceptionUtils.getStackTrace(error));
                    }
                }
                
                // GET CURRENT AGENT-ID FROM HIBISCUS MASHUP SETTINGS FOR SETTING COOKIE
                currentMetaAgentIDinHibiscusSettings = 
                        Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getSettings().getString(agentIdMetaIdentifier, "");
                // DEBUG AND TRACE
                Logger.trace("currentMetaAgentIDinHibiscusSettings (for Cookie): " + currentMetaAgentIDinHibiscusSettings);
                
                // SET THE EXISTING COOKIE ONLY IF AGENT-ID EXISTS
                if (!StringCharUtils.isNullOrEmptyOrNothing(currentMetaAgentIDinHibiscusSettings)) {
                    Logger.info("Agent-ID von Hibiscus Mashup gefunden -> erzeuge Cookie...");
                    // Load the login page first so the cookie can be set for its domain
                    seleniumWebDriver.get("https://www.americanexpress.com/de-de/account/login/");
                    try {
                        seleniumWebDriver.manage().addCookie(new Cookie(agentIdIdentifier, 
                                                                        currentMetaAgentIDinHibiscusSettings, ".americanexpress.com",
                                                                        "/", null, true, true));
                    } catch (Exception error) {
                        isSelfException = true;
                        throw new Exception("Cookie mit gespeicherter AgentID konnte nicht in der aktuellen Browser-Sitzung nicht erstellt werden: "
                                                + ExceptionUtils.getStackTrace(error));
                    }
                }
            }
            
            // do Web-Login with Selenium
            boolean successfulLogin = false;
            // Assigned only by the pull below; Java's definite-assignment rule accepts its use
            // after this block because the catch always ends in a throw.
            ArrayList formatedWebSyncList;
            try {
                Logger.debug(PROP_FORCE_ALTERNATE_2FA + " ist hier im Moment: "
                                 + konto.getMeta(PROP_FORCE_ALTERNATE_2FA, "false"));
                try {
                    // seleniumLogin returns the driver to continue with, and it replaces the
                    // static field; the option forcing e-mail as second factor is passed on as its
                    // string value.
                    seleniumWebDriver = Auth.seleniumLogin(konto, monitor, seleniumWebDriver, getShortName(), getLogoPath(),
                                                           "https://www.americanexpress.com/de-de/account/login/", WebAuth.class,
                                                           konto.getMeta(PROP_FORCE_ALTERNATE_2FA, "false"), 8, 20);
                } catch (Exception error) {
                    isSelfException = true;
                    // Rewrites one known message: where the error text holds the camouflage advice
                    // sentence, a second line pointing to the checkbox in the account's sync
                    // options is appended; other messages pass through unchanged.
                    throw new Exception(error.getMessage().replace("aktivieren Sie den Camouflage-Modus. Ansonsten bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.", "aktivieren Sie den Camouflage-Modus. Ansonsten bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.\n(In den Synchronisierungsoptionen des Kontos die Checkbox aktivieren)"));
                }
                Logger.info(getShortName() + "-Login war erfolgreich");
                monitor.log(getShortName() + "-Login war erfolgreich");
                // Set only after login returned normally; the finally below uses it to decide
                // whether a web logout is needed.
                successfulLogin = true;
                
                // PERCENTAGE: 15%
                monitor.setPercentComplete(15);
                
                // UPDATE COOKIE
                if (successfulLogin && useRememberSecCookies) {
                    // HERE: get current pulled Device-ID from COOKIE which needs to be updated to HIBISCUS SETTINGS
                    String currentCookieDeviceID = "";
                    // After login the browser's cookie values are compared with the stored ones
                    // and written to the plugin settings only when they differ; an empty stored
                    // value differs from any cookie value, so the first successful login stores
                    // both IDs.
                    String currentCookieAgentID = "";
                    try {
                        // If the site set no cookie of this name, Selenium returns null and
                        // reading its value fails, which the catch turns into a sync error;
                        // continuing therefore needs both cookies present.
                        currentCookieDeviceID = seleniumWebDriver.manage().getCookieNamed(deviceIdIdentifier).getValue();
                    } catch (Exception error) {
                        isSelfException = true;
                        throw new Exception("Aktuelle DeviceID konnte nicht aus dem Cookie gelesen werden: "
                                                + ExceptionUtils.getStackTrace(error));
                    }
                    // DEBUG AND TRACE
                    Logger.trace("currentMetaDeviceIDinHibiscusSettings (last stored): "
                                     + currentMetaDeviceIDinHibiscusSettings);
                    Logger.trace("currentCookieDeviceID (after login in Cookie): "
                                     + currentCookieDeviceID);
                    // COMPARE current Device-ID with Device-ID in HIBISCUS SETTINGS
                    if (!currentCookieDeviceID.equals(currentMetaDeviceIDinHibiscusSettings)) {
                        Logger.info("Device-ID von Cookie nach Login unterscheidet sich von Hibiscus Mashup -> Speichere neue ID ...");
                        // Update HIBISCUS MASHUP SETTINGS
                        Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getSettings()
                                       .setAttribute(deviceIdMetaIdentifier, currentCookieDeviceID);
                    }
                    
                    // HERE: get current pulled Agent-ID from COOKIE which needs to be updated to HIBISCUS SETTINGS
                    try {
                        currentCookieAgentID = seleniumWebDriver.manage().getCookieNamed(agentIdIdentifier).getValue();
                    } catch (Exception error) {
                        isSelfException = true;
                        throw new Exception("Aktuelle AgentID konnte nicht aus dem Cookie gelesen werden: "
                                                + ExceptionUtils.getStackTrace(error));
                    }
                    // DEBUG AND TRACE
                    Logger.trace("currentMetaAgentIDinHibiscusSettings (last stored): "
                                     + currentMetaAgentIDinHibiscusSettings);
                    Logger.trace("currentCookieAgentID (after login in Cookie): "
                                     + currentCookieAgentID);
                    // COMPARE current Agent-ID with Agent-ID in HIBISCUS SETTINGS
                    if (!currentCookieAgentID.equals(currentMetaAgentIDinHibiscusSettings)) {
                        Logger.info("Agent-ID von Cookie nach Login unterscheidet sich von Hibiscus Mashup -> Speichere neue ID ...");
                        // Update HIBISCUS MASHUP SETTINGS
                        Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getSettings()
                                       .setAttribute(agentIdMetaIdentifier, currentCookieAgentID);
                    }
                }

                // START Data-Pull
                Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
                monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
                try {
                    // Pulls transactions for the sub-account from a start date computed by
                    // DataWorker up to today's date formatted as "dd.MM.yyyy"; the resulting list
                    // feeds both the points note and the import below.
                    formatedWebSyncList = WebPull.getTransData(seleniumWebDriver, konto.getUnterkonto(),
                                                               DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz,
                                                                                            63072000000L), 
                                                               new SimpleDateFormat("dd.MM.yyyy").format(new Date()), WebLogger.class, 
                                                               WebProgressMonitor.class, WebDialogs.class);
                } catch (Exception error) {
                    isSelfException = true;
                    // Only the message is kept, so the original stack trace does not reach the
                    // outer catch.
                    throw new Exception(error.getMessage());
                }

            } catch (Exception error) {
                // Handles every failure from login through pull; each diagnostic step has its own
                // try, so a failing screenshot, snapshot or password reset only logs a warning and
                // the original error is still rethrown afterwards.
                Logger.debug(PROP_CREATE_SCREENSHOT_ON_ERROR + " ist hier im Moment: "
                        + konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "false"));
                // Skipped when the message contains "OperationCanceled"; String.valueOf turns a
                // null message into "null", so an error without a message still gets its
                // screenshot, named "HibiscusMashup-Fehler_AMEX-Sync_" plus the current
                // milliseconds.
                if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "false").equals("true") 
                    && (!String.valueOf(error.getMessage()).contains("OperationCanceled"))) {
                    // CALL SCREENSHOT METHOD 
                    try {
                        String fileName = "HibiscusMashup-Fehler_"
                                        + getShortName() + "-Sync_"
                                        + String.valueOf(new Date().getTime());
                        SeleniumUtils.takeErrorScreenshotOnDesktop(seleniumWebDriver, WebLogger.class, 
                                                                   WebProgressMonitor.class,WebDialogs.class, 
                                                                   getLogoPath(), getShortName(), fileName);
                    } catch (Exception errCreateScreenshot) {
                        Logger.error("Screenshot erstellen fehlerhaft:", errCreateScreenshot);
                        monitor.log("Warnung: Screenshot erstellen fehlerhaft: " + errCreateScreenshot.getMessage());
                    }
                }

                Logger.debug(PROP_CREATE_DEBUGPACK_ON_ERROR + " ist hier im Moment: "
                        + konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false"));
                if (konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false").equals("true") 
                    && (!String.valueOf(error.getMessage()).contains("OperationCanceled"))) {
                    // CALL SNAPSHOT METHOD START
                    try {
                        // Same skip rule as the screenshot; the snapshot name is
                        // "Capture_Runtime_AMEX-SyncError_" plus the current milliseconds.
                        String fileName = "Capture_Runtime_"
                                        + getShortName() + "-SyncError_"
                                        + String.valueOf(new Date().getTime());
                        SeleniumUtils.takeSeleniumSnapshot(seleniumWebDriver, WebLogger.class, 
                                                           WebProgressMonitor.class, WebDialogs.class, 
                                                           fileName);
                    } catch (Exception errCreateSeleniumSnapshot) {
                        Logger.error("Selenium-Snapshot erstellen fehlerhaft:", errCreateSeleniumSnapshot);
                        monitor.log("Warnung: Selenium-Snapshot erstellen fehlerhaft: " + errCreateSeleniumSnapshot.getMessage());
                    }
                }
                
                //PASSWORD RESET ONLY ON ERROR
                try {
                    Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
                    // Unlike the two captures, this step has no cancel check and runs for every
                    // failure in this block; a failing reset is logged as a warning only.
                    Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
                    Logger.debug("Passwort-Reset erfolgreich");
                } catch (Exception authError) {
                    Logger.error("Passwort-Reset fehlerhaft:", authError);
                    monitor.log("Warnung: Passwort-Reset fehlerhaft: " + authError.getMessage());
                }

                // now throw the internal caught exception
                syncHasErrors = true;
                // Marks the run as failed so the outer finally keeps the support temp folder and
                // may build a pack; the message is rethrown without its cause.
                isSelfException = true;
                throw new Exception(error.getMessage());
            } finally {
                // DO WEBLOGOUT IF NECESSARY
                if (successfulLogin) {
                    // Sits in a finally, so logout is tried after a successful login whether the
                    // pull then worked or failed; a logout error sets logoutHasErrors and is
                    // otherwise swallowed.
                    monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
                    try {
                        WebAuth.logoutWithSelenium(seleniumWebDriver, null, WebLogger.class, 
                                            WebProgressMonitor.class, WebDialogs.class);
                        monitor.log(getShortName() + "-Logout war erfolgreich");
                    } catch (Exception error) {
                        Logger.error("Logout fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe."
                                         + error.getMessage());
                        monitor.log("Warnung: " + getShortName() + "-Logout war fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.");
                        logoutHasErrors = true;
                    }
                }
                
                // CLOSE THE (HEADLESS) BROWSER IF NO LOGOUT ERROR OCCURED
                try {
                    // do not kill driver if there was a logout error
                    if (!logoutHasErrors) {
                        // After a failed logout the driver stays alive for the support pack in the
                        // outer finally, which quits it afterwards; otherwise the browser is
                        // closed here.
                        SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);
                    }
                } catch (Exception error) {
                    Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", error);
                }
                
                // PERCENTAGE: 60%
                monitor.setPercentComplete(60);
            }

            // SAVE ACCOUNT POINTS TO NOTE/COMMENT FIELD
            Logger.debug(PROP_ACCOUNT_INFO + " ist hier im Moment: "
                    + konto.getMeta(PROP_ACCOUNT_INFO, "false"));
            // Only when the option reads "true": element 9 of the pulled list must itself be a
            // list, and its element 1 becomes the account comment, so a tenth entry of [x, "1234"]
            // sets the comment to "1234"; a shorter list or wrong type throws, is only logged, and
            // the import still runs.
            if (konto.getMeta(PROP_ACCOUNT_INFO, "false").equals("true")) {
                // WRITE ACCOUNT POINTS TO NOTE/COMMENT FIELD
                try {
                    Logger.trace("0: " + String.valueOf(formatedWebSyncList.get(0)));
                    konto.setKommentar(String.valueOf(((ArrayList) formatedWebSyncList.get(9)).get(1)));
                    konto.store();
                } catch (Exception error) {
                    Logger.error("Konto Notiz/Kommentar speichern fehlerhaft:", error);
                    monitor.log("Konto Notiz/Kommentar speichern fehlerhaft: "
                                        + error.getMessage());
                }
            }
            
            // DATA IMPORT & AKKUMULATION
            Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
            monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");
            try {
                // The import receives the list with the saldo and umsatz flags and the short name;
                // a failure here sets syncHasErrors just like a pull failure.
                DataWorker.syncDataAndAccount(formatedWebSyncList, konto, monitor, ctx_saldo, ctx_umsatz, getShortName(), "");
            } catch (Exception error) {
                syncHasErrors = true;
                isSelfException = true;
                throw new Exception(error.getMessage());
            }
        } catch (Exception error) {
            // Every exception of the run passes here and becomes the last error for the
            // support-pack check; both branches throw the same ApplicationException, but only
            // errors not wrapped by this method also get their stack trace logged.
            LAST_ERROR_EXEPTION = error;
            if (isSelfException)
                throw new ApplicationException(error.getMessage());
            else {
                Logger.error(getShortName() + "-Collector verursachte einen Fehler! Stacktrace:"
                        + ExceptionUtils.getStackTrace(error));
                throw new ApplicationException(error.getMessage());
            }
        } finally {
            // CREATE SUPPORT PACK IF REQUESTED
            try {
                // DELETE SUPPORTPAK TEMP IF NO ERRORS OCCURED
                Logger.debug(PROP_CREATE_DEBUGPACK_ON_ERROR + " ist hier im Moment: "
                        + konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false"));
                // After a run without sync errors, any support temp folder at
                // SysUtils.SUPPORT_TEMP_PATH is force-deleted, even when only the logout failed; a
                // delete failure is logged only.
                if (!syncHasErrors) {
                    try {
                        File supportTemp = new File(SysUtils.SUPPORT_TEMP_PATH);
                        if (supportTemp.exists())
                            FileSysUtils.forceDeleteTarget(supportTemp);
                    } catch (Exception errorDeleteSupport) {
                        Logger.error("Löschen des SupportPack-Temp fehlgeschlagen: " + errorDeleteSupport.getMessage());
                    }
                }
                
                //CREATE SUPPORTPACK START
                if ((konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false").equals("true")) 
                    && (syncHasErrors || logoutHasErrors) 
                    && (!String.valueOf(LAST_ERROR_EXEPTION.getMessage()).contains("OperationCanceled"))) {
                    // SUPPORTPACK
                    try {
                        // A pack needs the option set to "true", a sync or logout error, and a
                        // last error whose message lacks "OperationCanceled"; on a logout-only
                        // failure the last error is the empty one set at the start, and the
                        // still-open driver is handed over.
                        SysUtils.createSupportPack(seleniumWebDriver, monitor, true, LAST_ERROR_EXEPTION, 
                                                   WebLogger.class, WebProgressMonitor.class,
                                                   WebDialogs.class, getLogoPath(), getShortName());
                    } catch (Exception errCreateSupportPack) {
                        Logger.error("Support-Paket erstellen fehlerhaft:", errCreateSupportPack);
                        monitor.log("Warnung: Support-Paket erstellen fehlerhaft: " + errCreateSupportPack.getMessage());
                    }
                }
            } catch (RemoteException supportPackError) {
                // Covers the account meta reads above; if they fail, the support steps are skipped
                // and the failure is logged and shown in the monitor.
                Logger.error("Vorausetzungen für SupportPack-Erstellung konnten nicht geprüft werden: ", supportPackError);
                monitor.log("Vorausetzungen für SupportPack-Erstellung konnten nicht geprüft werden: " + supportPackError.getMessage());
            }
            // The browser ends here on every exit, also one kept open for the support pack
            try {
                SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);
            } catch (Exception error) {
                Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", error);
            }
            // Runs on every exit after the browser is quit, so no support password stays cached
            // between runs.
            SysUtils.clearSupportPassCache();
            // PERCENTAGE: 100%
            monitor.setPercentComplete(100);

        }   
    }
}
