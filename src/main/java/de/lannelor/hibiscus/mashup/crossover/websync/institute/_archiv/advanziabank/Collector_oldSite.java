/*
 * Syncs an account by driving the institute's web portal with a headless HtmlUnit client.
 * isSupported picks accounts by type, subaccount label, bank code or BIC and an empty account
 * number. run builds the client from the application's proxy settings, logs in through Auth with
 * WebAuth_oldSite, pulls transactions with WebPull_oldSite, closes the client and only then hands
 * the fetched list to DataWorker for import. On a login or fetch failure it may save a page
 * archive to the desktop and tries a password reset before rethrowing. Progress moves through 3,
 * 15, 60 and 100 percent, and exceptions from the body leave run as ApplicationException.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute._archiv.advanziabank;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute._archiv.advanziabank.WebAuth_oldSite;
import de.lannelor.finance.websync.institute._archiv.advanziabank.WebPull_oldSite;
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

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

/**
 * Provides a collector to sync bank transactions of the institute Advanzia Bank
 * S.A.
 * 
 */
public class Collector_oldSite extends KontoSyncHandler
{
	private static final I18N i18n =
			Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

	/**
	 * Serves both as the account meta key read in run and as a readable label; it is read with
	 * default "true", so screenshots stay on unless another value is stored.
	 */
	static final String PROP_CREATE_SCREENSHOT_ON_ERROR =
			"Erstelle einen Screenshot bei einem Websync-Fehler";
	static final String PROP_POSTBOX = "Mitteilungen bzw. Postbox abrufen";

	@Override
	public String getShortName()
	{
		return "Advanzia";
	}


	@Override
	public String getLongName()
	{
		return "Advanzia Bank S.A.";
	}


	/**
	 * The subaccount labels are compared case-sensitively and the account number must be exactly
	 * the empty string; e.g. subaccount "Tagesgeld", BIC "advzlullxxx" and number "" gives true,
	 * while the same account with number "123" gives false.
	 */
	@Override
	public boolean isSupported(Konto konto) throws ApplicationException, RemoteException
	{
		if (!SysUtils.hasRightKontoType(konto))
			return false;

		if (konto.getUnterkonto() != null && (konto.getUnterkonto().equals("Tagesgeld")
				|| konto.getUnterkonto().equals("Kreditkarte")))
		{
			// Either the BLZ or the BIC (in any case) may match, so a lower-case BIC entry is
			// accepted too.
			if (konto.getBLZ().equals("00000344") || "ADVZLULLXXX".equalsIgnoreCase(konto.getBic()))
			{
				if (konto.getKontonummer().equals(""))
					return true;
				else
					return false;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}


	/**
	 * Adds no properties of its own, so the screenshot option is not listed here even though run
	 * reads that meta value.
	 */
	@Override
	public List<String> insertProperties(Konto konto)
	{
		return super.insertProperties(konto);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void run(Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz)
			throws ApplicationException
	{
		// Marks exceptions this method already raised with a prepared message; the outer catch
		// rethrows those without a stack trace, while any other exception is logged in full first.
		boolean isSelfException = false;
		try
		{
			monitor.setPercentComplete(3);

			// The proxy settings are handed to the client so the portal traffic uses the same
			// proxy as the rest of the application.
			boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
			String appProxyHost = Application.getConfig().getProxyHost();
			int appProxyPort = Application.getConfig().getProxyPort();
			String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();
			WebClient mashupWebClient;
			boolean successfulLogin;
			try
			{
				mashupWebClient =
						HtmlUnitWebClientInit.connConfig(
								false, true, true, false, true, false, false, true,
								WebLogger.class, WebProgressMonitor.class,
								appSysProxyUse, appProxyHost, appProxyPort, appHttpsProxyHost,
								appHttpsProxyPort, false, "", "");
				// Stays false until login returns, so the finally below skips the logout when
				// login itself failed.
				successfulLogin = false;
			}
			catch (Exception webClientError)
			{
				isSelfException = true;
				throw new Exception("HtmlUnitWebClientInit fehlerhaft: "
						+ webClientError.getMessage());
			}

			ArrayList formatedWebSyncList;
			try
			{
				/* Login */
				HtmlPage postLoginPage = Auth.htmlunitLogin(konto, monitor, mashupWebClient,
						getShortName(),
						"institutlogo-advanziabank.png",
						"https://mein.advanziakonto.com",
						WebAuth_oldSite.class, "",
						6, 99);
				Logger.info(getShortName() + "-Login war erfolgreich");
				monitor.log(getShortName() + "-Login war erfolgreich");
				successfulLogin = true;
				monitor.setPercentComplete(15);

				/* Abruf */
				Logger.info(
						"Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
				monitor.log(
						"Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
				// The start date comes from DataWorker using the account, ctx_umsatz and a fixed
				// millisecond value; the page returned by login is passed on so the fetch
				// continues in the logged-in session.
				formatedWebSyncList = WebPull_oldSite.getTransData(
						mashupWebClient,
						konto.getKundennummer(),
						DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz, 273040000000L),
						"", postLoginPage,
						WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
			}
			catch (Exception error)
			{
				// Screenshot erstellen, wenn Option aktiviert ist
				Logger.debug(PROP_CREATE_SCREENSHOT_ON_ERROR + " ist hier im Moment: "
						+ konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true"));
				// The meta value must equal "true" exactly; String.valueOf turns a null message
				// into "null" so the check cannot throw, and a message containing
				// OperationCanceled skips the screenshot.
				if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true")
						&& !String.valueOf(error.getMessage()).contains("OperationCanceled"))
				{
					try
					{
						// Namenszusatz aus Zeitstempel generieren
						String fileName =
								"HibiscusMashup-Fehler_Advanzia-Sync_" + String.valueOf(new Date().getTime()) + ".html";
						// Example: with timestamp 1000 the file
						// HibiscusMashup-Fehler_Advanzia-Sync_1000.html goes into folder
						// HibiscusMashup-Fehler_Advanzia-Sync_1000, the file name cut at its last
						// dot.
						String folderName = fileName.substring(0, fileName.lastIndexOf("."));
						String folderPath = FileSysUtils.getUsersDesktop() + folderName;
						File savePath = new File(folderPath + File.separator + fileName);
						HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient, savePath,
								"institutlogo-advanziabank.png", getShortName(), WebLogger.class,
								WebProgressMonitor.class, WebDialogs.class);
					}
					catch (Exception errScreenshot)
					{
						// Screenshot errors are only logged, so the password reset and the
						// original error still follow.
						Logger.error("Screenshot erstellen fehlerhaft:", errScreenshot);
					}

				}

				// danach ein Passwort Reset versuchen:
				try
				{
					Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
					// Attempted after every login or fetch failure, a cancel included; its own
					// failure is only logged and shown as a warning.
					Auth.resetPassword(konto, monitor, getShortName(),
							konto.getKundennummer());
					Logger.debug("Passwort-Reset erfolgreich");
				}
				catch (Exception authError)
				{
					Logger.error("Passwort-Reset fehlerhaft:", authError);
					monitor.log("Warnung: Passwort-Reset fehlerhaft: "
							+ authError.getMessage());
				}

				isSelfException = true;
				// Only the message is carried over; the finally below runs before the outer catch
				// sees this exception.
				throw new Exception(error.getMessage());
			}
			finally
			{
				// Runs on success and failure alike; logout errors are logged and shown but never
				// replace the outcome of the fetch.
				if(successfulLogin)
				{
					monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
					try
					{
						WebAuth_oldSite.logout(
								mashupWebClient, null,
								WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
						monitor.log(getShortName() + "-Logout war erfolgreich");
					}
					catch (Exception error)
					{
						Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden!"
								+ error.getMessage());
						monitor.log("Warnung: " + getShortName() + "-Logout war " +
								"fehlerhaft; Bitte dem Entwickler im Forum melden!");
					}
				}
				// The client is closed before the import, so the import works only on the already
				// fetched list.
				mashupWebClient.close();
				monitor.setPercentComplete(60);
			}

			Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
			monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");
			try
			{
				DataWorker.syncDataAndAccount(
						formatedWebSyncList, konto, monitor, ctx_saldo, ctx_umsatz, getShortName(),
						"needTransPurpFusion");
			}
			catch (Exception error) {
				isSelfException = true;
				throw new Exception(error.getMessage());
			}
		}
		catch (Exception error)
		{
			if(isSelfException)
				throw new ApplicationException(error.getMessage());

			// Reached for exceptions not raised above, such as a failure reading the proxy
			// configuration.
			Logger.error(getShortName() + "-Collector verursachte " +
					"einen Fehler! Stacktrace:", error);
			throw new ApplicationException(error.getMessage());
		}
		finally
		{
			// Progress ends at 100 even when the sync fails.
			monitor.setPercentComplete(100);
		}
	}

}
