/*
 * Synchronises one account with the institute's web portal through a headless HtmlUnit browser,
 * then hands the collected transactions to the shared import code. The name methods and
 * isSupported decide which accounts this handler serves. run works in a fixed order: build the web
 * client with the application's proxy settings, log in, pull the transaction list, log out and
 * close the client, then import. A login or pull failure may save a page archive to the desktop
 * and always triggers a password reset attempt before it is rethrown. Every error leaves run as an
 * ApplicationException that carries only the original message.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.ikanobank;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute.ikanobank.InstitutOptions;
import de.lannelor.finance.websync.institute.ikanobank.WebAuth;
import de.lannelor.finance.websync.institute.ikanobank.WebPull;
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
 * WebSync-Collector für das Institut IkanoBank.
 */
public class Collector extends KontoSyncHandler {
    private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

    // Entwicklereinstellungen-Konstanten
    static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";

    static final String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen (true/false)";

    // ------------------------------------------------------------------------------------
    // Ermitteln des Namens des Kontoausziegsdienstes
    // ------------------------------------------------------------------------------------
    @Override
    public String getShortName() {
        // The short name prefixes log and monitor messages and is passed to the login, screenshot,
        // password reset and import calls.
        return "IkanoBank";
    }

    // ------------------------------------------------------------------------------------
    // Ermitteln des vollen Namen des Kontoausziegsdienstes
    // ------------------------------------------------------------------------------------
    @Override
    public String getLongName() {
        return "Ikano Bank AB (publ)";
    }

    // ------------------------------------------------------------------------------------
    // Überprüft, ob das Konto unterstützt wird.
    // ------------------------------------------------------------------------------------
    @Override
    public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
        // check kontotyp
        if(!SysUtils.hasRightKontoType(konto)) return false;

        // check konto
        if(!(konto.getBLZ().equals("51210600") || "BNPADEFFXXX".equalsIgnoreCase(konto.getBic())) &&
           !(konto.getBLZ().equals("51430300") || "NDEADEFFXXX".equalsIgnoreCase(konto.getBic())))
            return false;

        // Reached when the account type fits and either the first bank code or its BIC matches, or
        // the second bank code or its BIC matches. For example, the second bank code with any BIC
        // makes the first negated group true and the second false, so the && is false and the
        // account is accepted.
        return true;
    }

    // ------------------------------------------------------------------------------------
    // Erweitert die PropertyListe um die Eigenschaft zum Erstellen eines Screenshots
    // bei einem Websync-Fehler.
    // ------------------------------------------------------------------------------------
    @Override
    public List<String> insertProperties(Konto konto) {
        List<String> result = super.insertProperties(konto);
        // Index 0 puts the screenshot switch first, ahead of the properties supplied by the base
        // handler.
        result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");
        return result;
    }

    // ------------------------------------------------------------------------------------
    // Hauptfunktion, in der der Web-Abruf erfolgt
    // ------------------------------------------------------------------------------------
    @Override
    public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz) throws ApplicationException {
        // Marks errors that this method has already rewrapped with a readable message; the outer
        // catch logs a stack trace only when this is still false.
        boolean isSelfException = false;
        try{

            // Progress goes to 3 here, 15 after login, 60 once the session is closed, and 100 in
            // the outer finally whatever the outcome.
            monitor.setPercentComplete(3);

            // Systemeigene Proxyeinstellungen
            boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
            // Proxy settings come from the application config and go to the client builder, so
            // portal traffic uses the same proxy setup as the rest of the application.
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
                // Only the message survives, and isSelfException stops the outer catch from
                // logging a stack trace for it.
                throw new Exception("HtmlUnitWebClientInit fehlerhaft: " + es.getMessage());
            }

            // Stays false if login throws, so the finally below skips logout and only closes the
            // client.
            boolean SuccessfulLogin = false; // Flag für Logout

            // Session erzeugen und anmelden
            ArrayList FormatedWebSyncList;
            // Login returns the page reached after signing in, and the pull step starts from that
            // page.
            try{

                // Einloggen ...
                HtmlPage PostLoginPage = Auth.htmlunitLogin(konto, monitor, mashupWebClient, this.getShortName(), "institutlogo-ikanobank.png", "https://www.ikano-storeportal.de/plus-iss/iss/login.xhtml?prodCode=IB1DP&_ga=2.62082665.476520232.1520414199-2052144078.1481700067&&&&&&&&&&&&&&&&&&&&&&source=DE_Br_Brand&searchString=CjwKCAjwtuOlBhBREiwA7agf1iHrS4SgK9a_Rsb9PG2Osxx0CDX-PPKoLbm2Z9vTZKfJXgByU6rxLBoCRZIQAvD_BwE", WebAuth.class, konto.getUnterkonto(), 8, 30);
                Logger.info(getShortName() + "-Login war erfolgreich");
                monitor.log(getShortName() + "-Login war erfolgreich");
                SuccessfulLogin = true;
                monitor.setPercentComplete(15);

                // Umsatzabruf
                Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
                monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
                // The pull covers the span from the start date that DataWorker derives for this
                // account, given ctx_umsatz and InstitutOptions.MAX_DATASYNC_TIME, up to today as
                // dd.MM.yyyy. For example, day 5 of month 3 becomes "05.03." followed by the
                // four-digit year.
                FormatedWebSyncList = WebPull.getTransData(mashupWebClient, konto.getKundennummer(), konto.getKontonummer(), konto.getUnterkonto(), konto.getBLZ(), DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, InstitutOptions.MAX_DATASYNC_TIME), new SimpleDateFormat("dd.MM.yyyy").format(new Date()), PostLoginPage, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);

            }catch(Exception es){
                // The meta value defaults to "true" when unset, so screenshots are taken unless
                // the user switches them off.
                Logger.debug("Erstelle einen Screenshot bei einem Websync-Fehler ist hier im Moment: " + konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true"));
                // String.valueOf turns a null message into "null", so this check cannot throw.
                // Cancellations, recognised by "OperationCanceled" in the message, skip the
                // screenshot.
                if(konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true") && !String.valueOf(es.getMessage()).contains("OperationCanceled")){
                    try {
                        // A millisecond timestamp keeps names apart between runs. For example,
                        // timestamp 12345 gives a file ending in -Sync_12345.html inside a folder
                        // with the same name minus ".html".
                        String file_name = "HibiscusMashup-Fehler_IkanoBank-Sync_" + String.valueOf(new Date().getTime()) + ".html";
                        String folder_name = file_name.substring(0, file_name.lastIndexOf("."));
                        // The desktop path and the folder name are joined directly, with no
                        // separator added between them.
                        String folder_path = FileSysUtils.getUsersDesktop() + folder_name;
                        File save_path = new File(folder_path + File.separator + file_name);
                        HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient, save_path, "institutlogo-ikanobank.png", getShortName(), WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
                    }catch(Exception ess){
                        // A failed screenshot is only logged, so the original error still reaches
                        // the caller.
                        Logger.error("Screenshot erstellen fehlerhaft:", ess);
                    }
                }
                try{
                    Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
                    // Runs on every login or pull failure, cancellations included. Its own failure
                    // is logged and shown as a warning but does not replace the original error.
                    Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
                    Logger.debug("Passwort-Reset erfolgreich");
                }catch(Exception err){
                    Logger.error("Passwort-Reset fehlerhaft:", err);
                    monitor.log("Warnung: Passwort-Reset fehlerhaft: " + err.getMessage());
                }

                isSelfException = true;
                // Because this always throws, FormatedWebSyncList is assigned whenever execution
                // gets past this try.
                throw new Exception(es.getMessage());

            }finally{
                // Abmelden ...
                if (SuccessfulLogin){
                    // Logout runs after any successful login, whether the pull succeeded or not. A
                    // logout error is logged and reported but not thrown, so it cannot mask the
                    // pull's result or error.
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
                // The client is closed on every path through this block before import starts, so
                // the import works only from the collected list.
                monitor.setPercentComplete(60);
            }

            Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
            monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");

            // Daten synchronisieren
            try{
                // ctx_saldo and ctx_umsatz are passed through unchanged. A failure is rewrapped
                // with its message and marked as self-raised.
                DataWorker.syncDataAndAccount(FormatedWebSyncList, konto, monitor, ctx_saldo, ctx_umsatz, this.getShortName(), "");
            }catch(Exception er){
                isSelfException = true;
                throw new Exception(er.getMessage());
            }

        }catch(Exception e){
            // Both branches throw an ApplicationException with the same message; only unexpected
            // errors get a stack trace in the log.
            if(isSelfException){
                throw new ApplicationException(e.getMessage());
            }else{
                Logger.error(getShortName() + "-Collector verursachte einen Fehler! Stacktrace:", e);
                throw new ApplicationException(e.getMessage());
            }
        }finally{
            // Runs after exceptions too, so the monitor always ends at 100.
            monitor.setPercentComplete(100);
        }
    }
}
