/*
 * Synchronizes a Hibiscus account at Open Bank by driving a headless browser: run() builds a
 * Selenium web driver from the application's proxy settings, logs in through Auth with WebAuth,
 * pulls transactions with WebPull, logs out and hands the list to DataWorker for import.
 * isSupported decides which accounts this handler takes, and insertProperties adds per-account
 * switches that run() later reads through konto.getMeta. The proxy, the browser and the last error
 * live in static fields, so each run overwrites what the previous one left there. On failure run()
 * can save a screenshot and a Selenium snapshot, resets the stored password, and at the end may
 * build a support pack before the browser is quit.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.openbank;

import com.browserup.bup.BrowserUpProxy;

import de.lannelor.finance.websync.connector.BrowserUpProxyInit;
import de.lannelor.finance.websync.connector.ChromeDriverWebClientInit;
import de.lannelor.finance.websync.connector.GeckoDriverWebClientInit;
import de.lannelor.finance.websync.institute.openbank.WebAuth;
import de.lannelor.finance.websync.institute.openbank.WebPull;
import de.lannelor.finance.websync.utils.FileSysUtils;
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
import org.openqa.selenium.WebDriver;

/**
 * Plugs into the sync framework by overriding the handler callbacks; getShortName feeds every log
 * line, file name and the password reset, so the bank is named the same way throughout a run.
 */
public class Collector extends KontoSyncHandler {

    private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();
    
    /**
     * Keys for per-account meta values; run() treats a switch as on only when its stored value is
     * exactly "true", with "false" as the default when unset, so "TRUE" or "yes" leave it off.
     */
    static final String PROP_CAMOUFLAGE_MODE = "Aktiviere den Camouflage-Modus (Erweiterung)";
    static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";
    static final String PROP_CREATE_DEBUGPACK_ON_ERROR = "Erstelle ein Support-Paket bei einem Websync-Fehler";
    static final String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen";
    
    // initialize a browserup proxy
    private static BrowserUpProxy browserupProxy  = null;
    // initialize a selenium webdriver client
    private static WebDriver seleniumWebDriver = null;
    /**
     * Shared by all runs because it is static. Each run starts it with an empty message, so the
     * final block reads no error of an earlier run when only the logout fails.
     */
    private static Exception LAST_ERROR_EXEPTION = new Exception(""); //$NON-NLS-1$

    @Override
    public List<String> insertProperties(Konto konto) {
        // The two error switches are inserted at indexes 0 and 1, so the list reads screenshot,
        // support pack, then whatever the parent returned; each entry carries a "(true/false)"
        // hint for the value run() compares against.
        List<String> result = super.insertProperties(konto);
        // eigene Properties an den Anfang der Liste setzen
        result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");
        result.add(1, PROP_CREATE_DEBUGPACK_ON_ERROR + " (true/false)");
        return result;
    }
    
    @Override
    public String getShortName() {
        // Used as prefix in log and monitor messages, inside screenshot and snapshot file names,
        // and as the name passed to login and password reset.
        return "Openbank";
    }

    @Override
    public String getLongName() {
        return "Open Bank, S.A.";
    }
    
    public String getLogoPath() {
        // Resource name of the bank logo; passed to the login, the error screenshot and the
        // support pack.
        return "institutlogo-openbank.png"; //$NON-NLS-1$
    }

    @Override
    public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
        // Erst pruefen, ob wir ueberhaupt ein Konto vom richtigen Typ haben
        if (!SysUtils.hasRightKontoType(konto)) {
            return false;
        }

        // Wir sind zuständig, wenn wir mit BLZ-Methode zuständig sind oder per BIC-Methode zuständig sind
        if (!konto.getBLZ().equals("73010055") &&
                !"OPENESMMXXX".equalsIgnoreCase(konto.getBic())) { //$NON-NLS-1$
            // Returns false only when both checks miss: an account with another bank code but BIC
            // "openesmmxxx" is still taken, because the BIC comparison ignores case while the bank
            // code must match exactly.
            return false;
        }

        return true;
    }

    @Override
    public void run(final Konto konto, final ProgressMonitor monitor, final boolean ctx_saldo, final boolean ctx_umsatz)
            throws ApplicationException {
        // These flags steer the cleanup: isSelfException marks errors already wrapped by a known
        // step, so the outer catch skips the stack trace; syncHasErrors keeps the support temp
        // folder and allows a support pack; logoutHasErrors keeps the browser open until the final
        // block.
        boolean isSelfException = false;
        boolean syncHasErrors = false;
        boolean logoutHasErrors = false;
        LAST_ERROR_EXEPTION = new Exception(""); //$NON-NLS-1$
        try {
            // Progress milestones: 3 here, 30 after login, 60 once logout and browser cleanup are
            // done, and 100 in the final block.
            monitor.setPercentComplete(3);
            // use hibiscus (application) proxy or os settings
            boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
            String appProxyHost = Application.getConfig().getProxyHost();
            int appProxyPort = Application.getConfig().getProxyPort();
            String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
            int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();
            // switch to use internal proxy (browserup-proxy)
            boolean useInternalProxy = false;
            if (useInternalProxy) {
                // 1. setup BrowserUp Proxy (server)
                try {
                    // this will start the websync-lib included Brower Proxy Server.
                    browserupProxy = BrowserUpProxyInit.connConfig(
                            false, false,
                            WebLogger.class, WebProgressMonitor.class,
                            appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort,
                            false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (Exception webClientError) {
                    isSelfException = true;
                    throw new Exception("BrowserUpProxyInit fehlerhaft: " + webClientError.getMessage()); //$NON-NLS-1$
                }

                // 2. setup SeleniumWebDriver Client (browser) behind the browserup proxy
                monitor.log("ChromeDriver Applikation-Proxy Einstellungen auf BrowserUp Proxy einstellen ..."); //$NON-NLS-1$
                try {
                    boolean headless = true;
                    String osname = System.getProperty("os.name"); //$NON-NLS-1$
                    String osarch = System.getProperty("os.arch"); //$NON-NLS-1$
                    // unter Linux i386 wird der GeckoDriver statt des ChromeDrivers verwendet
                    if(osname.contains("Linux") && osarch.contains("386")) {
                        seleniumWebDriver = GeckoDriverWebClientInit.connConfig(
                                false, true, // acceptUntrustedHttpsCerts, runBehindWebProxyMode
                                false, WebLogger.class, WebProgressMonitor.class, // pluginLogMode, WebLogger, WebProgressMonitor
                                false, "localhost", browserupProxy.getPort(), "localhost", browserupProxy.getPort(), // absoluteProxyMode, browserup.HTTP-Proxy, browserup.HTTPS-Proxy
                                false, "", "", // noProxyForSharedHost, proxyUsername, proxyProxyPassword
                                headless, "", ""); // selenium headless mode, seleniumDeviceModel, webdriverTestingProfile //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                       Logger.debug(PROP_CAMOUFLAGE_MODE + " ist hier im Moment: " + konto.getMeta(PROP_CAMOUFLAGE_MODE, "false")); //$NON-NLS-1$ //$NON-NLS-2$
                       if(konto.getMeta(PROP_CAMOUFLAGE_MODE, "false").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
                           seleniumWebDriver = ChromeDriverWebClientInit.connConfig(
                                   true, true, // acceptUntrustedHttpsCerts, runBehindWebProxyMode
                                   false, WebLogger.class, WebProgressMonitor.class, // pluginLogMode, WebLogger, WebProgressMonitor
                                   false, "localhost", browserupProxy.getPort(), "localhost", browserupProxy.getPort(), // absoluteProxyMode, browserup.HTTP-Proxy, browserup.HTTPS-Proxy
                                   false, "", "", // noProxyForSharedHost, proxyUsername, proxyProxyPassword
                                   headless, "", "ca\u00admou\u00adf\u00adla\u00adge-mode"); // selenium headless mode, seleniumDeviceModel, webdriverTestingProfile //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                       } else {
                           seleniumWebDriver = ChromeDriverWebClientInit.connConfig(
                                   true, true, // acceptUntrustedHttpsCerts, runBehindWebProxyMode
                                   false, WebLogger.class, WebProgressMonitor.class, // pluginLogMode, WebLogger, WebProgressMonitor
                                   false, "localhost", browserupProxy.getPort(), "localhost", browserupProxy.getPort(), // absoluteProxyMode, browserup.HTTP-Proxy, browserup.HTTPS-Proxy
                                   false, "", "", // noProxyForSharedHost, proxyUsername, proxyProxyPassword
                                   headless, "", ""); // selenium headless mode, seleniumDeviceModel, webdriverTestingProfile //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                       }
                   }
                } catch (Exception webClientError) {
                    isSelfException = true;
                    throw new Exception("SeleniumWebDriverInit fehlerhaft: " + webClientError.getMessage()); //$NON-NLS-1$
                }                
            } else {
                // setup SeleniumWebDriver Client (browser) with the application proxy settings
                try {
                    // headless is set to true, so the driver is started without a visible browser
                    // window.
                    boolean headless = true;
                    String osname = System.getProperty("os.name"); //$NON-NLS-1$
                    String osarch = System.getProperty("os.arch"); //$NON-NLS-1$
                    // unter Linux i386 wird der GeckoDriver statt des ChromeDrivers verwendet
                    if(osname.contains("Linux") && osarch.contains("386")) {
                         seleniumWebDriver = GeckoDriverWebClientInit.connConfig(
                                 false, true, // acceptUntrustedHttpsCerts, runBehindWebProxyMode
                                 false, WebLogger.class, WebProgressMonitor.class, // pluginLogMode, WebLogger, WebProgressMonitor
                                 appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort, // absoluteProxyMode, HTTP-Proxy, HTTPS-Proxy
                                 false, "", "", // noProxyForSharedHost, proxyUsername, proxyProxyPassword
                                 headless, "", ""); // selenium headless mode, seleniumDeviceModel, webdriverTestingProfile //$NON-NLS-1$ //$NON-NLS-2$
                    } else {
                        Logger.debug(PROP_CAMOUFLAGE_MODE + " ist hier im Moment: " + konto.getMeta(PROP_CAMOUFLAGE_MODE, "false")); //$NON-NLS-1$ //$NON-NLS-2$
                        // Only the exact meta value "true" selects the variant that passes an
                        // extra profile name as last argument; otherwise both Chrome calls take
                        // the same proxy settings from the application config.
                        if(konto.getMeta(PROP_CAMOUFLAGE_MODE, "false").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
                            seleniumWebDriver = ChromeDriverWebClientInit.connConfig(
                                    false, true, // acceptUntrustedHttpsCerts, runBehindWebProxyMode
                                    false, WebLogger.class, WebProgressMonitor.class, // pluginLogMode, WebLogger, WebProgressMonitor
                                    appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort, // absoluteProxyMode, HTTP-Proxy, HTTPS-Proxy
                                    false, "", "", // noProxyForSharedHost, proxyUsername, proxyProxyPassword
                                    headless, "", "ca\u00admou\u00adf\u00adla\u00adge-mode"); // selenium headless mode, seleniumDeviceModel, webdriverTestingProfile //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                       } else {
                            seleniumWebDriver = ChromeDriverWebClientInit.connConfig(
                                    false, true, // acceptUntrustedHttpsCerts, runBehindWebProxyMode
                                    false, WebLogger.class, WebProgressMonitor.class, // pluginLogMode, WebLogger, WebProgressMonitor
                                    appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort, // absoluteProxyMode, HTTP-Proxy, HTTPS-Proxy
                                    false, "", "", // noProxyForSharedHost, proxyUsername, proxyProxyPassword
                                    headless, "", ""); // selenium headless mode, seleniumDeviceModel, webdriverTestingProfile //$NON-NLS-1$ //$NON-NLS-2$
                       }
                    }
                } catch (Exception webClientError) {
                    // Each setup step catches its own failure, sets isSelfException and rethrows
                    // with a German prefix naming the step, so the user sees where the run stopped
                    // while the original stack is dropped.
                    isSelfException = true;
                    throw new Exception("SeleniumWebDriverInit fehlerhaft: " + webClientError.getMessage()); //$NON-NLS-1$
                }                
            }
            // Login
            boolean successfulLogin = false;
            // Assigned only inside the try below; the import after the inner try/finally can still
            // read it because every catch path rethrows, so it is set whenever control gets there.
            ArrayList formatedWebSyncList;
            try {
                try {
                    // The login returns the driver to keep using and it replaces the static one,
                    // so logout, screenshot, snapshot and quit all act on the driver the login
                    // handed back.
                    seleniumWebDriver = Auth.seleniumLogin(konto, monitor, seleniumWebDriver,
                            getShortName(), getLogoPath(),
                            "https://www.openbank.de/?toggleLogin", //$NON-NLS-1$
                            WebAuth.class, "", 4, 4); //$NON-NLS-1$
                } catch (Exception error) {
                    isSelfException = true;
                    throw new Exception(error.getMessage());
                }
                Logger.info(getShortName() + "-Login war erfolgreich");
                monitor.log(getShortName() + "-Login war erfolgreich");
                // Set only after the login call returned, so the finally block logs out only a
                // session that exists.
                successfulLogin = true;
                monitor.setPercentComplete(30);
                Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
                monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
                // The start date comes from DataWorker with a look-back of 727 days in
                // milliseconds: 727 × 24 × 3,600,000 = 62,812,800,000, which needs the long
                // suffixes because it exceeds the int maximum of 2,147,483,647; the end date is
                // today formatted as dd.MM.yyyy.
                try {
                    // Daten abholen
                    formatedWebSyncList = WebPull.getTransData(
                            seleniumWebDriver,
                            konto.getKontonummer(),
                            konto.getUnterkonto(),
                            DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, (727L * 24L * 3600000L)), // 727 days back
                            new SimpleDateFormat("dd.MM.yyyy").format(new Date()), //$NON-NLS-1$ // always to now
                            WebLogger.class, WebProgressMonitor.class, WebDialogs.class // browserlogger, monitor, dialog
                            );
                } catch (Exception error) {
                    isSelfException = true;
                    throw new Exception(error.getMessage());
                }
            } catch (Exception error) {
                // Screenshot erstellen
                Logger.debug(PROP_CREATE_SCREENSHOT_ON_ERROR + " ist hier im Moment: " + konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "false")); //$NON-NLS-1$ //$NON-NLS-2$
                // String.valueOf turns a null message into "null", so the cancel check cannot
                // throw; a message containing "OperationCanceled" skips the screenshot. This catch
                // runs before the finally below, so the screenshot shows the page before logout.
                if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "false").equals("true") && !String.valueOf(error.getMessage()).contains("OperationCanceled")) { //$NON-NLS-1$ //$NON-NLS-2$
                    try {
                        // The epoch milliseconds at the end of the name keep files from separate
                        // failed runs apart.
                        String fileName = "HibiscusMashup-Fehler_" + getShortName() + "-Sync_" + String.valueOf(new Date().getTime()); //$NON-NLS-1$ //$NON-NLS-2$
                        SeleniumUtils.takeErrorScreenshotOnDesktop(seleniumWebDriver, WebLogger.class, WebProgressMonitor.class, WebDialogs.class, getLogoPath(), getShortName(), fileName);
                    } catch (Exception errCreateScreenshot) {
                        Logger.error("Screenshot erstellen fehlerhaft:", errCreateScreenshot);
                        // Useraufklaerung
                        monitor.log("Warnung: Screenshot erstellen fehlerhaft: " + errCreateScreenshot.getMessage());
                   }
                }
                // SeleniumSnapShot Support-Pack erstellen
                Logger.debug(PROP_CREATE_DEBUGPACK_ON_ERROR + " ist hier im Moment: " + konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false")); //$NON-NLS-1$ //$NON-NLS-2$
                // Same switch and cancel check as the support pack in the final block; the
                // snapshot is taken here while the failing page is still loaded in the browser.
                if (konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false").equals("true") && !String.valueOf(error.getMessage()).contains("OperationCanceled")) { //$NON-NLS-1$ //$NON-NLS-2$
                    try {
                        String fileName = "Capture_Runtime_" + getShortName() + "-SyncError_" + String.valueOf(new Date().getTime()); //$NON-NLS-1$ //$NON-NLS-2$
                        SeleniumUtils.takeSeleniumSnapshot(seleniumWebDriver, WebLogger.class, WebProgressMonitor.class, WebDialogs.class, fileName);
                    } catch (Exception errCreateSeleniumSnapshot) {
                        Logger.error("Selenium-Snapshot erstellen fehlerhaft:", errCreateSeleniumSnapshot);
                        // Useraufklaerung
                        monitor.log("Warnung: Selenium-Snapshot erstellen fehlerhaft: " + errCreateSeleniumSnapshot.getMessage());
                   }
                }
                // bei einem Fehler das gespeicherte Passwort zuruecksetzen
                try {
                    Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
                    // Any failure from login or pull resets the stored password for this customer
                    // number through Auth; a failing reset is only logged and shown, and never
                    // replaces the original error.
                    Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
                    Logger.debug("Passwort-Reset erfolgreich");
                } catch (Exception authError) {
                    Logger.error("Passwort-Reset fehlerhaft:", authError);
                    // Useraufklaerung
                    monitor.log("Warnung: Passwort-Reset fehlerhaft: " + authError.getMessage());
                }
                // Marked as a sync error so the final block keeps the support temp folder and may
                // build a support pack; the rethrow keeps only the message of the original error.
                syncHasErrors = true;
                isSelfException = true;
                throw new Exception(error.getMessage());
            } finally {
                // Logout
                // only if we have logged in
                if(successfulLogin) {
                    // cleanup old session datas
                    monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
                    // Logout errors are caught so they never replace a sync error thrown from the
                    // catch above; they only set logoutHasErrors and warn the user.
                    try {
                        // browser based
                        WebAuth.logoutWithSelenium(seleniumWebDriver, null, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
                        monitor.log(getShortName() + "-Logout war erfolgreich"); //$NON-NLS-1$
                    } catch (Exception error) {
                        Logger.error("Logout fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe." + error.getMessage());
                        // Useraufklaerung
                        monitor.log("Warnung: " + getShortName() + "-Logout war fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe."); //$NON-NLS-1$ //$NON-NLS-2$
                        logoutHasErrors = true;
                    }
                }
                // Browser nur beenden, wenn der Logout fehlerfrei war
                try {
                    // A browser left open after a failed logout stays available for the support
                    // pack in the outer final block.
                    if (!logoutHasErrors) {
                        SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);
                    }
                } catch (Exception error) {
                    Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", error);
                }
                monitor.setPercentComplete(60);
            }
            // Import
            Logger.info("Kontoauszug erfolgreich. Importiere Daten ..."); //$NON-NLS-1$
            monitor.log("Kontoauszug erfolgreich. Importiere Daten ..."); //$NON-NLS-1$
            try {
                // Hands the pulled list to DataWorker together with this run's saldo and umsatz
                // flags; an import error counts as a sync error, so the support temp folder is
                // kept and a support pack may follow.
                DataWorker.syncDataAndAccount(formatedWebSyncList, konto, monitor, ctx_saldo, ctx_umsatz, getShortName(), ""); //$NON-NLS-1$
            } catch (Exception error) {
                syncHasErrors = true;
                isSelfException = true;
                throw new Exception(error.getMessage());
            }
        } catch (Exception error) {
            // Stored for the final block, which checks its message for a cancel before building a
            // support pack.
            LAST_ERROR_EXEPTION = error;
            if (isSelfException) {
                throw new ApplicationException(error.getMessage());
            } else {
                // Reached only for errors no step marked, such as a failure while reading the
                // proxy config; only these get a full stack trace in the log, while both branches
                // rethrow just the message as ApplicationException.
                Logger.error(getShortName() + "-Collector verursachte einen Fehler! Stacktrace:" + ExceptionUtils.getStackTrace(error));
                throw new ApplicationException(error.getMessage());
            }
        } finally {
            // Support-Paket erstellen
            try {
                Logger.debug(PROP_CREATE_DEBUGPACK_ON_ERROR + " ist hier im Moment: " + konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false")); //$NON-NLS-1$ //$NON-NLS-2$
                // Temp Verzeichnis löschen
                if (!syncHasErrors) {
                    try {
                        // After a run without sync errors the support temp folder is deleted if
                        // present; a failed delete is only logged and does not stop the rest of
                        // the cleanup.
                        File supportTemp = new File(SysUtils.SUPPORT_TEMP_PATH);
                        if(supportTemp.exists()) {
                            FileSysUtils.forceDeleteTarget(supportTemp);
                        }
                    } catch (Exception errorDeleteSupport) {
                        Logger.error("Löschen des SupportPack-Temp fehlgeschlagen: " + errorDeleteSupport.getMessage()); //$NON-NLS-1$
                    }
                }
                // The pack needs three things: the switch set exactly to "true", a sync or logout
                // error, and a last error whose message lacks "OperationCanceled". After a
                // logout-only failure the last error still holds the empty message set at the
                // start of run, so the pack is built.
                if (konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false").equals("true") && // Soll ein SupportPack erstellt werden? //$NON-NLS-1$ //$NON-NLS-2$ 
                        (syncHasErrors || logoutHasErrors) && // Sind im Kollektor Fehler aufgetreten? //$NON-NLS-1$
                        !String.valueOf(LAST_ERROR_EXEPTION.getMessage()).contains("OperationCanceled")) { //$NON-NLS-1$
                    // Support-Paket erstellen
                    try {
                        SysUtils.createSupportPack(seleniumWebDriver, monitor, true, LAST_ERROR_EXEPTION, 
                                WebLogger.class, WebProgressMonitor.class, WebDialogs.class, getLogoPath(), getShortName());
                    } catch (Exception errCreateSupportPack) {
                        Logger.error("Support-Paket erstellen fehlerhaft:", errCreateSupportPack);
                        // Useraufklaerung
                        monitor.log("Warnung: Support-Paket erstellen fehlerhaft: " + errCreateSupportPack.getMessage());
                   }
                }
            } catch (RemoteException supportPackError) {
                // konto.getMeta can throw RemoteException; catching it here lets the browser quit
                // and the cache clearing below still run.
                Logger.error("Vorausetzungen für SupportPack-Erstellung konnten nicht geprüft werden: ", supportPackError); //$NON-NLS-1$
                monitor.log("Vorausetzungen für SupportPack-Erstellung konnten nicht geprüft werden: " + supportPackError.getMessage()); //$NON-NLS-1$
            }
            // The browser ends here on every exit, also one kept open for the support pack
            try {
                SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);
            } catch (Exception error) {
                Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", error);
            }
            // Runs last on every exit, success or error, after any support pack has been built and
            // the browser has been quit.
            SysUtils.clearSupportPassCache();
            monitor.setPercentComplete(100);
        }
    }
}
