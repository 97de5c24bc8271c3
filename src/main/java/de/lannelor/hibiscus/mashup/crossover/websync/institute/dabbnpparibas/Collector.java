/*
 * Syncs one account of a web-banking institute by driving an HtmlUnit WebClient. isSupported picks
 * the accounts, insertProperties adds a screenshot option, and run does the work. run builds the
 * client from the application proxy settings, logs in through Auth with this institute's WebAuth,
 * pulls transactions with WebPull, then logs out and closes the client. Only after that does it
 * write the pulled list back through DataWorker. A login or pull failure may save the current page
 * to the desktop and always attempts Auth.resetPassword before the error is rethrown.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.dabbnpparibas;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute.dabbnpparibas.WebAuth;
import de.lannelor.finance.websync.institute.dabbnpparibas.WebPull;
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

public class Collector extends KontoSyncHandler {

	private static final I18N i18n = Application.getPluginLoader()
			.getPlugin(HibiscusMashup.class).getResources().getI18N();
	/**
	 * The same string is the meta key read in run; insertProperties lists it with a "
	 * (true/false)" suffix, and an unset value reads as "true".
	 */
	final static String		PROP_CREATE_SCREENSHOT_ON_ERROR	= "Erstelle einen Screenshot bei einem Websync-Fehler";
	final static String		PROP_POSTBOX					= "Mitteilungen bzw. Postbox abrufen (true/false)";

	@Override
	public String getShortName() {
		return "DAB";
	}

	@Override
	public String getLongName() {
		return "DAB BNP Paribas S.A.";
	}

	/**
	 * Accepts an account only if the shared kind check passes, the bank code or BIC (compared
	 * case-insensitively) is the institute's, and the Unterkonto is exactly "B2B"; the bank test
	 * and the sub-account test must both hold.
	 */
	@Override
	public boolean isSupported(Konto konto)
			throws ApplicationException, RemoteException {
		// check first for mashup crossover restriction
		if (!SysUtils.hasRightKontoType(konto)) {
			return false;
		}
		
		// do more checks ...
		if (!((konto.getBLZ().equals("70120400")
				|| "DABBDEMMXXX".equalsIgnoreCase(
						konto.getBic()))
				&& (konto.getUnterkonto().equals("B2B"))))
			return false;

		return true;
	}

	/**
	 * The screenshot option is put first, ahead of the properties from the parent handler.
	 */
	@Override
	public List<String> insertProperties(Konto konto) {
		final List<String> result = super.insertProperties(konto);

		// Create a screenshot on a error during the websync process?
		result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");

		return result;
	}
	
	/**
	 * Progress moves through 3, 15, 60 and 100; the outer finally sets 100 on both success and
	 * failure.
	 */
	@Override
	public void run(
						final Konto konto,
						ProgressMonitor monitor,
						boolean ctx_saldo,
						boolean ctx_umsatz)
			throws ApplicationException {

		// Marks errors this method has already wrapped with a message, so the outer catch rethrows
		// them without logging a stack trace; any other exception is logged in full first.
		boolean isSelfException = false;

		try {
	
			monitor.setPercentComplete(3);
			boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
			String appProxyHost = Application.getConfig().getProxyHost();
			int appProxyPort = Application.getConfig().getProxyPort();
			String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

			boolean successfulLogin;
	
			WebClient mashupWebClient;
			
	
			// HtmlUnit WebClient init with the system http client settings
			try {
					// The flags and empty strings are passed positionally to the connector, and
					// the proxy values come from the application config read above.
					mashupWebClient = HtmlUnitWebClientInit.connConfig(
										false, true,
										true, false,
										true, false, false, true,
										WebLogger.class, WebProgressMonitor.class,
										appSysProxyUse, appProxyHost, appProxyPort,
										appHttpsProxyHost, appHttpsProxyPort,
										false, "", "");
					// Assigned here so the finally below can read it; it turns true only after
					// Auth.htmlunitLogin returns, so a failed login skips the logout.
					successfulLogin = false;
				} catch (Exception webClientError) {
					isSelfException = true;
					throw new Exception("HtmlUnitWebClientInit fehlerhaft: "
										+ webClientError.getMessage());
				} // try-catch HTMLUnit
	
	
	
			// --- DAL ---
			
			ArrayList FormatedWebSyncList; // to collection websync data
	
			try { // web processing
	
					// Login //
					HtmlPage PostLoginPage = null;
					// The page reached after login is handed to WebPull below as its start page.
					PostLoginPage = Auth.htmlunitLogin(konto, monitor, mashupWebClient,
								getShortName(), "institutlogo-dabbnpparibas.png",
								"https://b2b.dab-bank.de/Tradingcenter/Konto/Kontouebersicht/index.xhtml",
								WebAuth.class,
								konto.getUnterkonto(), 8, 30);
					Logger.info(getShortName() + "-Login war erfolgreich");
					monitor.log(getShortName() + "-Login war erfolgreich");
					successfulLogin = true;
					monitor.setPercentComplete(15);
	
					// Pull //
					Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
					monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
					// The range runs from the date DataWorker.getSimpleFromDate derives for this
					// account up to today, formatted as dd.MM.yyyy.
					FormatedWebSyncList = WebPull.getTransData(
								mashupWebClient, konto.getKontonummer(),
								konto.getUnterkonto(),
								DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, 473040000000L),
								new SimpleDateFormat("dd.MM.yyyy")
								.format(new Date()),
								PostLoginPage,
								WebLogger.class,
								WebProgressMonitor.class,
								WebDialogs.class);
					
			} catch (Exception error) {

				Logger.debug(PROP_CREATE_SCREENSHOT_ON_ERROR +" ist hier im Moment: "+ konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true"));
				// No archive is saved when the property is anything but "true" or when the message
				// contains "OperationCanceled". String.valueOf turns a null message into "null",
				// so the contains check cannot throw.
				if ( (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true")) &&
					 !String.valueOf(error.getMessage()).contains("OperationCanceled") )
				try {
						// save the current page as archive into a folder on the users desktop
						final String fileName = "HibiscusMashup-Fehler_DAB-Sync_"+String.valueOf(new Date().getTime())+".html";
						final String folderName = fileName.substring(0, fileName.lastIndexOf("."));
						final String folderPath = FileSysUtils.getUsersDesktop() + folderName;
						File savePath = new File(folderPath + File.separator + fileName);
						HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient, savePath,
							"institutlogo-dabbnpparibas.png",
							getShortName(),
							WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
	
					} catch (Exception errScreenshot) {
						Logger.error("Screenshot erstellen fehlerhaft:", errScreenshot);
					} // try-catch
				// Attempted after every login or pull error, whatever the screenshot choice; a
				// failed reset is only logged, so the original error still propagates.
				try {
	
						Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ..."); 
						Auth.resetPassword(konto, monitor, getShortName(),
										konto.getKundennummer());
						Logger.debug("Passwort-Reset erfolgreich");
	
					} catch (Exception authError) {
						Logger.error("Passwort-Reset fehlerhaft:", authError);
						monitor.log("Warnung: Passwort-Reset fehlerhaft: "
						+ authError.getMessage());
					} // try-catch Passwort-Reset
				// Rethrow incoming error
				isSelfException = true;
				throw new Exception(error.getMessage());

			} finally { // web processing
	
					// This finally runs before the rethrow reaches the outer catch, so logout and
					// close happen on success and failure alike; a logout error is logged and
					// swallowed.
					if (successfulLogin) {
						monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
						try {
	
							WebAuth.logout(mashupWebClient, konto.getUnterkonto(),
									WebLogger.class, WebProgressMonitor.class,
									WebDialogs.class);
							monitor.log(getShortName() + "-Logout war erfolgreich");
	
						} catch (Exception error) {
	
							Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden!"
									+ error.getMessage());
							monitor.log("Warnung: "
									+ getShortName()
									+ "-Logout war fehlerhaft; Bitte dem Entwickler im Forum melden!");
	
						} // try-catch
					} // if-successfulLogin

					// The client is closed before the database writeback, so the import below
					// works only on the pulled list.
					mashupWebClient.close();
					monitor.setPercentComplete(60);

	
			} // try-finally web processing
	
			// Database writeback
			Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
			monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");
			// Reached only when the pull succeeded, because the catch above always throws; this is
			// why FormatedWebSyncList is definitely assigned here.
			try {

					DataWorker.syncDataAndAccount(
								FormatedWebSyncList, konto, monitor,
								ctx_saldo, ctx_umsatz, getShortName(), ""
							);

			} catch (Exception error) {

				// Rethrow incoming error
				isSelfException = true;
				throw new Exception(error.getMessage());

			} // try-catch Database writeback
			

		} catch (Exception error) {

			if (isSelfException) {
				throw new ApplicationException(error.getMessage());
			} else {
				Logger.error(getShortName()
							+ "-Collector verursachte einen Fehler! Stacktrace:",
							error);
				throw new ApplicationException(error.getMessage());
			}

		} finally {
			monitor.setPercentComplete(100);
		}

	}

}
