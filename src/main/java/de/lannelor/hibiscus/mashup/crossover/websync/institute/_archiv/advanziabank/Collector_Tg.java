/*
 * Adds Advanzia Bank support to Hibiscus web sync: isSupported picks accounts by type, BLZ or BIC
 * and subaccount, and run drives one sync. run creates an HtmlUnit client, logs in through Auth
 * with WebAuth_Tg, pulls transactions with WebPull_Tg, logs out, closes the client and then
 * imports the rows through DataWorker. The static client and LAST_ERROR_EXEPTION are shared by the
 * login, logout, screenshot and support-pack steps of one run. On failure, run may save page
 * captures and a support pack depending on two per-account toggles, and it triggers a password
 * reset.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute._archiv.advanziabank;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute._archiv.advanziabank.WebAuth_Tg;
import de.lannelor.finance.websync.institute._archiv.advanziabank.WebPull_Tg;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

public class Collector_Tg extends KontoSyncHandler {
	
    private final static I18N i18n;

    static
    {
      // Resolved once when the class loads, from the HibiscusMashup plugin's resources.
      i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();
    }
    
	// Properties
    static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";
	/**
	 * Used as the meta key by run; set to the exact string "true" to build a support pack after a
	 * failed sync or logout.
	 */
	static final String PROP_CREATE_DEBUGPACK_ON_ERROR = "Erstelle ein Support-Paket bei einem Websync-Fehler";
	static final String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen";
	
	// WebClients
	private static WebClient mashupWebClient = null;

	// Fehlermerker
	private static Exception LAST_ERROR_EXEPTION = new Exception("");

	/**
	 * Puts the two error toggles at positions 0 and 1, so they appear ahead of the properties the
	 * parent class builds.
	 */
	@Override
	public List<String> insertProperties(Konto konto) {
		// first build default properties
		final List<String> result = super.insertProperties(konto);

		// add additions at the top!
		result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");
		result.add(1, PROP_CREATE_DEBUGPACK_ON_ERROR + " (true/false)");

		return result;
	}
	
	@Override
	public String getShortName() {
		return "Advanzia";
	}
	@Override
	public String getLongName() {
		return "Advanzia Bank S.A.";
	}

	/**
	 * Passed to the login, screenshot and support-pack helpers so they can show the bank's logo.
	 */
	public String getLogoPath() {
	  return "institutlogo-advanziabank.png";
	}
	
	/**
	 * Example: BLZ "00000344" with subaccount "Kreditkarte" returns false, while BIC "advzlullxxx"
	 * with any other subaccount returns true. A wrong account type is rejected before BLZ and BIC
	 * are read.
	 */
	@Override
    public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {

		// Advanzia per BLZ oder BIC, ausgenommen die Unterkonten Kreditkarte, gebührenfrei.de und free.at
		
		if (!SysUtils.hasRightKontoType(konto)) {
			return false;
		}

		// Accepted when either the BLZ or the BIC matches, unless the subaccount is one of the
		// three excluded names. The BIC matches in any case; all other comparisons are exact.
		if ((!konto.getBLZ().equals("00000344") && !"ADVZLULLXXX".equalsIgnoreCase(konto.getBic()))
			|| konto.getUnterkonto().equals("Kreditkarte") 
			|| konto.getUnterkonto().equals("geb\u00fchrenfrei.de")
			|| konto.getUnterkonto().equals("free.at")) {
			return false;
		}
		return true;
    }

    /**
     * All failures leave as an ApplicationException carrying only the message. isSelfException
     * tells the outer catch whether the error was already handled here, and syncHasErrors and
     * logoutHasErrors steer the cleanup in the outer finally.
     */
    @Override
    public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz) throws ApplicationException {

    	boolean isSelfException = false;
    	
    	// Nur für später im Finally..
    	boolean syncHasErrors = false;
    	boolean logoutHasErrors = false;
    	// Fehlermerker dieses Durchlaufs
    	LAST_ERROR_EXEPTION = new Exception("");
    	
        try {
            monitor.setPercentComplete(3);

    		// proxydaten erst ganz am Anfang brauchbar kapseln
    		final boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
    		final String appProxyHost = Application.getConfig().getProxyHost();
    		final int appProxyPort = Application.getConfig().getProxyPort();
    		final String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
    		final int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

    		boolean successfulLogin;
    		ArrayList formatedWebSyncList;

    		//
    		// Initialisieren des WebClient
    		//
    		try {
    			// If client setup fails, the exception is rethrown with its message only, before
    			// successfulLogin is set; the login block below is then never entered.
    			mashupWebClient = HtmlUnitWebClientInit.connConfig(
    					false, true, true, false, true, false, false, true,
    					// callbacks
    					WebLogger.class, WebProgressMonitor.class,
    					// Proxy-Einstellungen
    					appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort,
    					false, "", "");
    			successfulLogin = false;
    		} catch (final Exception webClientError) {
    			isSelfException = true;
    			throw new Exception("HtmlUnitWebClientInit fehlerhaft: " + webClientError.getMessage());
    		}

    		//
    		// Login ...
    		//
    		try {
    			// The returned page is the starting point for the transaction pull, so the pull
    			// must run on the same client right after login.
    			final HtmlPage postLoginPage = Auth.htmlunitLogin(konto, monitor, mashupWebClient, getShortName(), getLogoPath(),
    					"https://mein.advanziakonto.com", WebAuth_Tg.class, "", 6, 99);
    			Logger.info(getShortName() + "-Login war erfolgreich");
    			monitor.log(getShortName() + "-Login war erfolgreich");
    			successfulLogin = true;
    			monitor.setPercentComplete(15);

    			// Saldo wird im Kontoauszug abgeholt
    			Logger.info("Rufe Umsatz\u00fcbersicht auf und starte Abruf des Kontoauszuges ...");
    			monitor.log("Rufe Umsatz\u00fcbersicht auf und starte Abruf des Kontoauszuges ...");
    			// The start date comes from DataWorker.getSimpleFromDate, based on the account,
    			// ctx_umsatz and a fixed long argument; the result list is imported only after
    			// logout.
    			formatedWebSyncList = WebPull_Tg.getTransData(mashupWebClient, konto.getKundennummer(),
    					DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, 273040000000L), "", postLoginPage, WebLogger.class,
    					WebProgressMonitor.class, WebDialogs.class);

    		} catch (final Exception error) {
    			// This catch covers both login and transaction pull failures. Captures are skipped
    			// when the message contains "OperationCanceled"; String.valueOf turns a null
    			// message into "null", so the check cannot throw.
    			Logger.debug("Erstelle einen Screenshot bei einem Websync-Fehler ist hier im Moment: " + konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "false"));
    			if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "false").equals("true")
    					&& !String.valueOf(error.getMessage()).contains("OperationCanceled")) {
    				try {
    					// Example: at millis 1000 the file is
    					// HibiscusMashup-Fehler_Advanzia-Sync_1000.html, inside a desktop folder
    					// named without the ".html".
    					final String fileName = "HibiscusMashup-Fehler_" + getShortName() + "-Sync_"
    							+ String.valueOf(new Date().getTime()) + ".html";
    					final String folderName = fileName.substring(0, fileName.lastIndexOf("."));
    					final String folderPath = FileSysUtils.getUsersDesktop() + folderName;
    					final File savePath = new File(folderPath + File.separator + fileName);
    					HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient, savePath, getLogoPath(), getShortName(), WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
    				} catch (final Exception errScreenshot) {
    					Logger.error("Screenshot erstellen fehlerhaft:", errScreenshot);
    				}
    			}

    			// Seite zusätzlich für das Support-Paket sichern
    			Logger.debug("Erstelle ein Support-Paket bei einem Websync-Fehler ist hier im Moment: " + konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false"));
    			if (konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false").equals("true")
    					&& !String.valueOf(error.getMessage()).contains("OperationCanceled")) {
    				try {
    					final String fileName = "CodeCapture_Runtime_" + getShortName() + "-SyncError_"
    							+ String.valueOf(new Date().getTime()) + ".html";
    					final String folderName = fileName.substring(0, fileName.lastIndexOf("."));
    					// Unlike the desktop archive above, this capture goes under the support
    					// temp path, which the outer finally deletes when the sync has no errors.
    					final String folderPath = SysUtils.SUPPORT_TEMP_PATH + folderName;
    					final File savePath = new File(folderPath + File.separator + fileName);
    					HTMLUnitUtils.saveCurrentPageAsScreenshot(mashupWebClient, savePath, getLogoPath(), getShortName(), WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
    				} catch (final Exception errScreenshot) {
    					Logger.error("Screenshot erstellen fehlerhaft:", errScreenshot);
    				}
    			}

    			// Passwort-Reset per funktion ausführen
    			try {
    				Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
    				Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
    				Logger.debug("Passwort-Reset erfolgreich");
    			} catch (final Exception authError) {
    				Logger.error("Passwort-Reset fehlerhaft:", authError);
    				monitor.log("Warnung: Passwort-Reset fehlerhaft: " + authError.getMessage());
    			}

    			try {
    				Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
    				Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
    				Logger.debug("Passwort-Reset erfolgreich");
    			} catch (final Exception authError) {
    				Logger.error("Passwort-Reset fehlerhaft:", authError);
    				monitor.log("Warnung: Passwort-Reset fehlerhaft: " + authError.getMessage());
    			}
    			// Setting syncHasErrors keeps the support temp folder and lets the outer finally
    			// build a support pack.
    			syncHasErrors = true;
    			isSelfException = true;
    			throw new Exception(error.getMessage());
    		} finally {
    			// successfulLogin stays true even when the pull failed, so any session that was
    			// opened gets logged out.
    			if (successfulLogin) {
    				monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
    				try {
    					WebAuth_Tg.logout(mashupWebClient, null, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
    					monitor.log(getShortName() + "-Logout war erfolgreich");
    				} catch (final Exception error) {
    					Logger.error("Logout fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe."
    							+ error.getMessage());
    					monitor.log("Warnung: " + getShortName() + "-Logout war fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.");
    					// Kein Throwable, nur Warnung ausgeben!
    					logoutHasErrors = true;
    				}
    			}

    			try {
    				// After a failed logout the client stays open, so createSupportPack can still
    				// read its state; the outer finally closes it.
    				if (!logoutHasErrors) {
    					mashupWebClient.close();
    				}
    			} catch (final Exception errorQuitWebClient) {
    				Logger.error("WebClient beenden fehlerhaft:\n", errorQuitWebClient);
    			}
    			// Set whether or not the pull succeeded; a failure is already propagating at this
    			// point.
    			monitor.setPercentComplete(60);
    		}

    		Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
    		monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");
    		try {
    			// Saldo and transactions are written to the Konto here, controlled by ctx_saldo
    			// and ctx_umsatz; an import failure counts as a sync error for the support pack.
    			DataWorker.syncDataAndAccount(formatedWebSyncList, konto, monitor, ctx_saldo, ctx_umsatz, getShortName(), "needTransPurpFusion");
    		} catch (final Exception error) {
    			syncHasErrors = true;
    			isSelfException = true;
    			throw new Exception(error.getMessage());
    		}
    		
    	} catch (Exception error) {

			// The outer finally checks this for cancellation and passes it to the support pack.
			// run resets it at its start, so it holds only this run's error.
			LAST_ERROR_EXEPTION = error;
			
			// Self exceptions were already logged or handled where they arose. Any other failure,
			// such as in config or monitor calls, gets its full stack trace logged first. Both
			// paths keep only the message.
			if (isSelfException) {
				throw new ApplicationException(error.getMessage());
			} else {
        		Logger.error(getShortName() + "-Collector verursachte einen Fehler! Stacktrace:" + ExceptionUtils.getStackTrace(error));
				throw new ApplicationException(error.getMessage());
			}
    		
		} finally {

			try {
				Logger.debug("Erstelle ein Support-Paket bei einem Websync-Fehler ist hier im Moment: " + konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false"));
				
				// The temp folder is removed only when the sync itself succeeded. A logout-only
				// failure still deletes it and can still produce a pack below.
				if (!syncHasErrors) {
					// Kein Fehler -> Support-Temp-Ordner sofort wieder löschen
					try {
						final File supportTemp = new File(SysUtils.SUPPORT_TEMP_PATH);
						if (supportTemp.exists()) {
							FileSysUtils.forceDeleteTarget(supportTemp);
						}
					} catch (final Exception errorDeleteSupport) {
						Logger.error("L\u00f6schen des SupportPack-Temp fehlgeschlagen: " + errorDeleteSupport.getMessage());
					}
				}
				
				// When only the logout failed, LAST_ERROR_EXEPTION is still the empty exception
				// from the start of run, so its message "" passes the cancellation check.
				if (konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false").equals("true")
						&& (syncHasErrors || logoutHasErrors)
						&& !String.valueOf(LAST_ERROR_EXEPTION.getMessage()).contains("OperationCanceled")) {

					try {
						SysUtils.createSupportPack(mashupWebClient, monitor, true, LAST_ERROR_EXEPTION, WebLogger.class, WebProgressMonitor.class, WebDialogs.class, getLogoPath(), getShortName());
					} catch (final Exception errCreateSupportPack) {
						Logger.error("Support-Paket erstellen fehlerhaft:", errCreateSupportPack);
						monitor.log("Warnung: Support-Paket erstellen fehlerhaft: " + errCreateSupportPack.getMessage());
					}
				}
			} catch (RemoteException supportPackError) {
				// The RemoteException comes from the getMeta reads on the Konto; any pack error is
				// caught further in and does not reach here.
				Logger.error("Vorausetzungen für SupportPack-Erstellung konnten nicht geprüft werden: ", supportPackError);
				monitor.log("Vorausetzungen für SupportPack-Erstellung konnten nicht geprüft werden: " + supportPackError.getMessage());
			}
			
			// Left open above after a failed logout (for the support pack); closed now in any case.
			if (logoutHasErrors) {
				mashupWebClient.close();
			}
			
			// Cache wieder reseten zum nächsten Durchlauf
			SysUtils.clearSupportPassCache();
			
			// Always reached, so the monitor ends at 100 even when run throws.
			monitor.setPercentComplete(100);
		}
    }

}
