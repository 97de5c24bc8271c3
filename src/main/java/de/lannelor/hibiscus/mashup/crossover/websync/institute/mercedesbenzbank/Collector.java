/*
 * Fetches an account's transactions from the institute's web portal with a headless HtmlUnit
 * browser and imports them through the shared DataWorker. getShortName, getLongName and
 * isSupported identify the handler and select the accounts it serves. run keeps a strict sequence:
 * configure the web client from the application's proxy settings, log in, pull the transactions,
 * log out if the login succeeded, close the client, then import. On a login or pull failure it may
 * archive the current page to the desktop and attempts a password reset before rethrowing. Each
 * failure reaches the caller as an ApplicationException with the original message.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.mercedesbenzbank;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute.mercedesbenzbank.WebAuth;
import de.lannelor.finance.websync.institute.mercedesbenzbank.WebPull;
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
 * WebSync-Collector für das Institut Mercedes-Benz Bank.
 */
public class Collector extends KontoSyncHandler {
    private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

    // Entwicklereinstellungen-Konstanten
    static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";

    static final String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen";

    // ------------------------------------------------------------------------------------
    // Ermitteln des Namens des Kontoausziegsdienstes
    // ------------------------------------------------------------------------------------
    @Override
    public String getShortName() {
        // Used as the prefix for log and monitor text and handed to the login, screenshot,
        // password reset and import calls.
        return "MercedesBenz";
    }

    // ------------------------------------------------------------------------------------
    // Ermitteln des vollen Namen des Kontoausziegsdienstes
    // ------------------------------------------------------------------------------------
    @Override
    public String getLongName() {
        return "Mercedes-Benz Bank AG";
    }

    // ------------------------------------------------------------------------------------
    // Überprüft, ob das Konto unterstützt wird.
    // ------------------------------------------------------------------------------------
    @Override
    public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
        // check kontotyp
        if(!SysUtils.hasRightKontoType(konto)) return false;

        // check konto
        if(!(konto.getBLZ().equals("60030000") || "MEBEDE6SDCB".equalsIgnoreCase(konto.getBic())))
            return false;

        // Reached only when the account type fits and either the bank code or the BIC, compared
        // without regard to case, matches. A matching BIC with any bank code is enough.
        return true;
    }

    // ------------------------------------------------------------------------------------
    // Erweitert die PropertyListe um die Eigenschaft zum Erstellen eines Screenshots
    // bei einem Websync-Fehler.
    // ------------------------------------------------------------------------------------
    @Override
    public List<String> insertProperties(Konto konto) {
        List<String> result = super.insertProperties(konto);
        // Inserted at index 0 so the screenshot switch comes before the base handler's properties.
        result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");
        return result;
    }

    // ------------------------------------------------------------------------------------
    // Hauptfunktion, in der der Web-Abruf erfolgt
    // ------------------------------------------------------------------------------------
    @Override
    public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz) throws ApplicationException {
        // Becomes true once a failure has been rewrapped here; the outer catch then skips the
        // stack-trace log.
        boolean isSelfException = false;
        try{

            // Progress milestones are 3 at start, 15 after login, 60 after the client is closed,
            // and 100 in the outer finally.
            monitor.setPercentComplete(3);

            // Systemeigene Proxyeinstellungen
            boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
            // The application's proxy configuration is forwarded to the client builder, so the
            // portal is reached through the same proxy as the rest of the application.
            String appProxyHost = Application.getConfig().getProxyHost();
            int appProxyPort = Application.getConfig().getProxyPort();
            String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
            int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

            // HtmlUnit WebClient init
            WebClient mashupWebClient;
            try{
                mashupWebClient = HtmlUnitWebClientInit.connConfig(false, true, true, false, true, false, false, true, WebLogger.class, WebProgressMonitor.class, appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort, false, "", "");
            }catch(Exception es){
                isSelfException = true;
                // A builder failure keeps only its message, prefixed so that the cause is clear to
                // the user.
                throw new Exception("HtmlUnitWebClientInit fehlerhaft: " + es.getMessage());
            }

            // Only set after login returns, so a failed login leads to closing the client without
            // a logout attempt.
            boolean SuccessfulLogin = false; // Flag für Logout

            // Session erzeugen und anmelden
            ArrayList FormatedWebSyncList;
            // The page returned by login is where the pull step starts. The account's Unterkonto
            // is passed together with the logo and start URL.
            try{

                // Einloggen ...
                HtmlPage PostLoginPage = Auth.htmlunitLogin(konto, monitor, mashupWebClient, this.getShortName(), "institutlogo-mercedesbenzbank.png", "https://www.mercedes-benz-bank.de/intrade/cms/TAOB_Gesamtobligo.html", WebAuth.class, konto.getUnterkonto(), 5, 5);
                Logger.info(getShortName() + "-Login war erfolgreich");
                monitor.log(getShortName() + "-Login war erfolgreich");
                SuccessfulLogin = true;
                monitor.setPercentComplete(15);

                // Umsatzabruf
                Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
                monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
                // The start date comes from DataWorker for this account, given ctx_umsatz and a
                // maximum span passed here as a literal. The end date is today as dd.MM.yyyy, so
                // day 5 of month 3 gives "05.03." plus the four-digit year.
                FormatedWebSyncList = WebPull.getTransData(mashupWebClient, konto.getKontonummer(), konto.getUnterkonto(), DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, 126144000000L), new SimpleDateFormat("dd.MM.yyyy").format(new Date()), PostLoginPage, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);

            }catch(Exception es){
                Logger.debug("Erstelle einen Screenshot bei einem Websync-Fehler ist hier im Moment: " + konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true"));
                // Unset meta counts as "true". A null message becomes "null" through
                // String.valueOf, and messages containing "OperationCanceled" skip the screenshot.
                if(konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true") && !String.valueOf(es.getMessage()).contains("OperationCanceled")){
                    try {
                        // The folder is the file name without ".html". For example, timestamp
                        // 12345 gives folder …-Sync_12345 containing …-Sync_12345.html.
                        String file_name = "HibiscusMashup-Fehler_MercedesBenz-Sync_" + String.valueOf(new Date().getTime()) + ".html";
                        String folder_name = file_name.substring(0, file_name.lastIndexOf("."));
                        // The desktop path is concatenated with the folder name without adding a
                        // separator.
                        String folder_path = FileSysUtils.getUsersDesktop() + folder_name;
                        File save_path = new File(folder_path + File.separator + file_name);
                        HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient, save_path, "institutlogo-mercedesbenzbank.png", getShortName(), WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
                    }catch(Exception ess){
                        // Screenshot errors are swallowed after logging so they cannot replace the
                        // sync error.
                        Logger.error("Screenshot erstellen fehlerhaft:", ess);
                    }
                }
                try{
                    Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
                    // Attempted after any login or pull failure, cancellation included. A reset
                    // error only produces a log entry and a monitor warning.
                    Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
                    Logger.debug("Passwort-Reset erfolgreich");
                }catch(Exception err){
                    Logger.error("Passwort-Reset fehlerhaft:", err);
                    monitor.log("Warnung: Passwort-Reset fehlerhaft: " + err.getMessage());
                }

                isSelfException = true;
                // Always throws, which guarantees that FormatedWebSyncList is set when execution
                // gets past this try.
                throw new Exception(es.getMessage());

            }finally{
                // Abmelden ...
                if (SuccessfulLogin){
                    // Logout is attempted whenever login succeeded, even if the pull failed. Its
                    // errors are logged and reported but not thrown, so they cannot hide the
                    // outcome.
                    monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
                    try{
                        WebAuth.logout(mashupWebClient, null, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
                        monitor.log(getShortName() + "-Logout war erfolgreich");
                    }catch(Exception err){
                        Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden!" + err.getMessage());
                        monitor.log("Warnung: " + getShortName() + "-Logout war fehlerhaft; Bitte dem Entwickler im Forum melden!");
                    }
                }

                // Session schließen
                mashupWebClient.close();
                // By this point the client is closed on every path, so nothing after this uses the
                // web session.
                monitor.setPercentComplete(60);
            }

            // Reached only when login and pull both succeeded.
            Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
            monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");

            // Daten synchronisieren
            try{
                // The import gets the pulled list plus the ctx_saldo and ctx_umsatz flags
                // unchanged. A failure keeps only its message and is marked as self-raised.
                DataWorker.syncDataAndAccount(FormatedWebSyncList, konto, monitor, ctx_saldo, ctx_umsatz, this.getShortName(), "");
            }catch(Exception er){
                isSelfException = true;
                throw new Exception(er.getMessage());
            }

        }catch(Exception e){
            // Either way the caller gets an ApplicationException with the message; only unexpected
            // errors are logged with a stack trace.
            if(isSelfException){
                throw new ApplicationException(e.getMessage());
            }else{
                Logger.error(getShortName() + "-Collector verursachte einen Fehler! Stacktrace:", e);
                throw new ApplicationException(e.getMessage());
            }
        }finally{
            // Sets 100 even when an exception is propagating.
            monitor.setPercentComplete(100);
        }
    }
}
