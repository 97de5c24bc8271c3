/*
 * Syncs one Hibiscus account from the Postbank online-banking site by driving a headless HtmlUnit
 * browser. isSupported decides which accounts reach run at all. run builds a WebClient from
 * Jameica's proxy settings and logs in through Auth with WebAuth_oldSite. It then pulls
 * transactions for a date window that depends on the sub-account, logs out and closes the client,
 * and only then lets DataWorker import the list into the account. On a web error the current page
 * can be archived to the desktop and the stored password is reset, and every failure leaves run as
 * an ApplicationException.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute._archiv.postbanktask;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute.postbanktask.InstitutOptions;
import de.lannelor.finance.websync.institute.postbanktask.WebAuth_oldSite;
import de.lannelor.finance.websync.institute.postbanktask.WebPull_oldSite;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

public class Collector_oldSite extends KontoSyncHandler
{
	
	private final static I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();
	
	// property list:
	static final String PROP_CREATE_SCREENSHOT_ON_ERROR = "Erstelle einen Screenshot bei einem Websync-Fehler";
	static final String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen";
	
	@Override
	public String getShortName()
	{
		return "Postbank";
	}
	
	@Override
	public String getLongName()
	{
		return "Postbank AG";
	}
	
	@Override
	public boolean isSupported(Konto konto) throws ApplicationException, RemoteException
	{
		// All checks must pass. The account type must be right, and the sub-account must be one of
		// the three product names or any 16-character string. The customer number must be numeric
		// and the BLZ must be listed in InstitutOptions. For example, sub-account "Spar", customer
		// "1234567" and a listed BLZ give true.
		if(!SysUtils.hasRightKontoType(konto)) return false;
		if(!konto.getUnterkonto().equals("Tagesgeld") && !konto.getUnterkonto().equals("Anlage") && !konto.getUnterkonto().equals("Spar") && konto.getUnterkonto().length() != 16) return false;
		if(!StringUtils.isNumeric(konto.getKundennummer())) return false;
		if(InstitutOptions.BLZ.contains(konto.getBLZ())) return true;
		return false;
	}
	
	// Meta Keys hinzufügen
	@Override
	public List<String> insertProperties(Konto konto)
	{
		List<String> result = super.insertProperties(konto);
		
		// Index 0 places the screenshot option ahead of the keys the superclass returned.
		result.add(0, "Erstelle einen Screenshot bei einem Websync-Fehler (true/false)");
		
		return result;
	}

	@Override
	public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz) throws ApplicationException
	{
		// Marks exceptions that were already wrapped with a readable message, so the outer catch
		// skips the stack-trace log for them.
		boolean isSelfException = false;
		try
		{
			monitor.setPercentComplete(3);
			
			// Proxy settings are read once from the Jameica config and passed to the WebClient
			// factory.
			final boolean appSysProxyUse = Application.getConfig().getUseSystemProxy(); 
			final String appProxyHost = Application.getConfig().getProxyHost();
			final int appProxyPort = Application.getConfig().getProxyPort();
			final String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			final int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();
			WebClient mashupWebClient;
			boolean successfulLogin = false;
			try {
				mashupWebClient = HtmlUnitWebClientInit.connConfig(false, true, true, false, true, false, false, true, WebLogger.class, WebProgressMonitor.class, appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost, appHttpsProxyPort, false, "", "");
			} catch (Exception webClientError) {
				isSelfException = true;
				// Throwing here keeps mashupWebClient definitely assigned for the rest of the
				// method, including the finally block that closes it.
				throw new Exception("HtmlUnitWebClientInit fehlerhaft: "+webClientError.getMessage());
			}
			ArrayList formatedWebSyncList;
			try 
			{
				// The page returned after login is the starting point for WebPull_oldSite.
				final HtmlPage postLoginPage = Auth.htmlunitLogin(konto, monitor, mashupWebClient, getShortName(), "institutlogo-postbankcreditcard.png", "https://banking.postbank.de/rai/login/?legacy=true", WebAuth_oldSite.class, konto.getUnterkonto(), 5, 99);
				
				Logger.info(getShortName()+"-Login war erfolgreich");
				monitor.log(getShortName()+"-Login war erfolgreich");
				// Set only after login returns, so the finally block attempts a logout only when a
				// session exists.
				successfulLogin = true;
				
				monitor.setPercentComplete(15);

				Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
				monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
				String Unterkonto = konto.getUnterkonto().trim();
				// maximaler Abrufzeitraum je nach Unterkonto
				long maxDataSyncTime;
				// Windows are in milliseconds. "Tagesgeld" and "Spar" get 365 days, which is
				// 31,536,000,000 ms, and "Anlage" gets 99 days, which is 8,553,600,000 ms. The int
				// product is widened by the final long literal; 15*365*24*60*60 = 473,040,000
				// still fits in an int.
				if (Unterkonto.equals("Tagesgeld") || Unterkonto.equals("Spar")) {
					maxDataSyncTime = 1 * 365 * 24 * 60 * 60 * 1000L;// 1 Jahr Differenz
				} else if (Unterkonto.equals("Anlage")) {
					maxDataSyncTime = 99 * 24 * 60 * 60 * 1000L;// 99 Tage Differenz
				} else if (Unterkonto.length() == 16) {
					maxDataSyncTime = 15 * 365 * 24 * 60 * 60 * 1000L;// 15 Jahre Differenz
				} else {
					// Any other sub-account gets a zero window; isSupported normally keeps such
					// accounts out.
					maxDataSyncTime = 0L;
				}
				
				// The pull runs from the date DataWorker derives using the window up to today,
				// formatted as "dd.MM.yyyy".
				formatedWebSyncList = WebPull_oldSite.getTransData(mashupWebClient, konto.getKontonummer(), konto.getUnterkonto(), DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, maxDataSyncTime), new SimpleDateFormat("dd.MM.yyyy").format(new Date()), postLoginPage, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
			
			} catch (Exception error) {
				// -> Hier Screenshot der aktuellen Seite erstellen
				Logger.debug("Erstelle einen Screenshot bei einem Websync-Fehler ist hier im Moment: "+konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "false"));
				// String.valueOf turns a null message into "null", so the cancel check cannot
				// throw, and a cancelled run produces no screenshot.
				if(konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "false").equals("true") && !String.valueOf(error.getMessage()).contains("OperationCanceled")){
					try {
						// The archive goes into a desktop folder named after the file without
						// ".html", e.g. "HibiscusMashup-Fehler_Postbank-Sync_<millis>".
						String fileName = "HibiscusMashup-Fehler_"+getShortName()+"-Sync_"+String.valueOf(new Date().getTime())+".html";
						String folderName = fileName.substring(0, fileName.lastIndexOf("."));
						String folderPath = FileSysUtils.getUsersDesktop() + folderName;
						File savePath = new File(folderPath+File.separator+fileName);

						HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient, savePath, "institutlogo-postbankcreditcard.png", getShortName(), WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
					} catch (Exception errScreenshot) {
						Logger.error("Screenshot erstellen fehlerhaft:", errScreenshot);
					}
				}
				// -> Hier das Passwort resetten, da ohnehin ein Fehler auftrat
				try {
					Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
					// Any error during login or pull resets the stored password for this customer
					// number; a failing reset is only reported as a warning.
					Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
					Logger.debug("Passwort-Reset erfolgreich");
				} catch (Exception authError) {
					Logger.error("Passwort-Reset fehlerhaft:", authError);
					monitor.log("Warnung: Passwort-Reset fehlerhaft: "+authError.getMessage());
				}
				
				isSelfException = true;
				// The new exception carries only the message of the original error.
				throw new Exception(error.getMessage());
			} finally {
				// Nach erfolgreichem Login wieder ausloggen
				if(successfulLogin)
				{
					monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
					try
					{
						// Logout errors are logged and shown but do not abort the sync.
						WebAuth_oldSite.logout(mashupWebClient, null, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
						monitor.log(getShortName()+"-Logout war erfolgreich");
					} catch (Exception error) {
						Logger.error("Logout fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe."+error.getMessage());
						monitor.log("Warnung: "+getShortName()+"-Logout war fehlerhaft; Bitte den Entwickler im Forum informieren. Danke für Ihre Mithilfe.");
					}
				}
				// Runs on success and on failure, after the logout attempt, so the client is
				// released before the import starts.
				mashupWebClient.close();
				monitor.setPercentComplete(60);
			}
			Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
			monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");

			try {
				// ctx_saldo and ctx_umsatz are passed through unchanged to the import.
				DataWorker.syncDataAndAccount(formatedWebSyncList, konto, monitor, ctx_saldo, ctx_umsatz, getShortName(), "");
			} catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}

		} catch (Exception error) {
			// Exceptions not marked above, such as ones from the monitor or from the inner finally
			// block, get their full stack trace logged before being wrapped.
			if(isSelfException)
			{
				throw new ApplicationException(error.getMessage());
			}
			Logger.error(getShortName()+"-Collector_oldSite verursachte einen Fehler! Stacktrace:"+ExceptionUtils.getStackTrace(error));
			throw new ApplicationException(error.getMessage());
		} finally {
			// Progress ends at 100 whether the run succeeded or threw.
			monitor.setPercentComplete(100);
		}
	}
}
