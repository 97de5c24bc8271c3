/*
 * Syncs a Hibiscus account by reading the institute's legacy web banking site with HtmlUnit.
 * isSupported accepts accounts of the right type whose sub-account is Tagesgeld, Anlage, Spar or
 * 16 characters long, whose customer number is all digits and whose BLZ is in InstitutOptions.BLZ.
 * run builds a WebClient from Jameica's proxy settings and logs in via Auth.htmlunitLogin. It then
 * picks a lookback window from the sub-account and pulls transactions with WebPull_oldSite. It
 * logs out and closes the client before importing through DataWorker; on a login or pull failure
 * it may save the current page to the desktop and always attempts a password reset before
 * rethrowing.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.postbanktask;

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
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

public class Collector_oldSite extends KontoSyncHandler
{
	private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

	/**
	 * Meta key read in run with "true" as the default, so screenshots are taken unless the stored
	 * value is something other than exactly "true".
	 */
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
	public boolean isSupported(final Konto konto) throws ApplicationException, RemoteException
	{
		if (!SysUtils.hasRightKontoType(konto))
		{
			return false;
		}

		// Nur Tagesgeld, Anlage, Spar oder 16-stellige Unterkonten werden unterstützt
		if (!konto.getUnterkonto().equals("Tagesgeld") && !konto.getUnterkonto().equals("Anlage")
				&& !konto.getUnterkonto().equals("Spar")
				&& konto.getUnterkonto().length() != 16)
		{
			return false;
		}

		// Kundennummer nur aus Ziffern
		if (!StringUtils.isNumeric(konto.getKundennummer()))
		{
			return false;
		}

		// Bankenprüfung über die BLZ
		if (InstitutOptions.BLZ.contains(konto.getBLZ()))
		{
			return true; // Ja - ein Konto zum Abruf, befindet sich bei der Postbank AG
		}

		return false; // Nein - kein aufgeführtes Konto bei der Postbank AG
	}

	@Override
	public List<String> insertProperties(final Konto konto)
	{
		final List<String> result = super.insertProperties(konto);
		// Only the screenshot option is added, at index 0 ahead of the base class's properties.
		result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)"); // Erstelle Screenshot bei Fehler [true/false]
		return result;
	}

	@Override
	public void run(final Konto konto, final ProgressMonitor monitor, final boolean ctx_saldo, final boolean ctx_umsatz) throws ApplicationException
	{
		// Set before rethrowing errors already reduced to a message, so the outer catch skips the
		// stack-trace log for them; both paths rethrow only the message.
		boolean isSelfException = false; // Fehler, welche in diesem Hibiscus Zugriff aufgetreten sind
		try
		{
			monitor.setPercentComplete(3);

			// Proxy-Settings in Variablen laden
			final boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
			final String appProxyHost = Application.getConfig().getProxyHost();
			final int appProxyPort = Application.getConfig().getProxyPort();
			final String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
			final int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();

			WebClient mashupWebClient;
			// Set only after htmlunitLogin returns, so the finally block logs out only a session
			// that exists; a failed login skips the logout but still closes the client.
			boolean successfulLogin = false;
			try
			{
				// WebClient initialisieren
				mashupWebClient = HtmlUnitWebClientInit.connConfig(
						false,
						true,
						true,
						false,
						true,
						false,
						false,
						true,
						WebLogger.class,
						WebProgressMonitor.class,
						appSysProxyUse,
						appProxyHost,
						appProxyPort,
						appHttpsProxyHost,
						appHttpsProxyPort,
						false,
						"", "");
			}
			catch (final Exception webClientError)
			{
				isSelfException = true;
				throw new Exception("HtmlUnitWebClientInit fehlerhaft: "
						+ webClientError.getMessage());
			}

			ArrayList formatedWebSyncList;
			try
			{
				// Returns the page reached after login, which WebPull_oldSite uses as its starting
				// point; the legacy URL and WebAuth_oldSite select the old login flow.
				final HtmlPage postLoginPage = Auth.htmlunitLogin(
						konto, monitor, mashupWebClient, getShortName(),
						"institutlogo-postbankcreditcard.png",
						"https://banking.postbank.de/rai/login/?legacy=true",
						WebAuth_oldSite.class,
						konto.getUnterkonto(),
						5, 99);
				Logger.info(getShortName() + "-Login war erfolgreich");
				monitor.log(getShortName() + "-Login war erfolgreich");
				successfulLogin = true; // => für den Logout nötig

				monitor.setPercentComplete(15);

				// Abruf des Kontoauszuges
				Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
				monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");

				// Bis 1 Jahr rückwirkend bei Tagesgeld- und Sparkonten//
				// Bis 99 Tage rückwirkend bei Anlagekonten //
				final String Unterkonto = konto.getUnterkonto().trim();
				final long maxDataSyncTime;
				if (Unterkonto.equals("Tagesgeld") || Unterkonto.equals("Spar"))
				{
					maxDataSyncTime = 365L * 24L * 60L * 60L * 1000L; // ein Jahr in Millisekunden
				}
				else if (Unterkonto.equals("Anlage"))
				{
					maxDataSyncTime = 99L * 24L * 60L * 60L * 1000L; // 99 Tage in Millisekunden
				}
				else if (Unterkonto.length() == 16) // 16-stelliges Unterkonto
				{
					// 5475 × 24 × 60 × 60 × 1000 = 473,040,000,000 ms; the long literals keep each
					// product in long range, since even the one-year value (31,536,000,000) would
					// overflow int. If no case matches, the window falls to 0.
					maxDataSyncTime = 5475L * 24L * 60L * 60L * 1000L; // 15 Jahre in Millisekunden
				}
				else
				{
					// Im Fehlerfall - z.B. Kontotyp nicht korrekt oder nicht unterstützt
					maxDataSyncTime = 0L;
				}

				// The pull uses account number and sub-account, a start date from
				// getSimpleFromDate bounded by maxDataSyncTime, today as dd.MM.yyyy as the end
				// date, and the post-login page.
				formatedWebSyncList = WebPull_oldSite.getTransData(
						mashupWebClient,
						konto.getKontonummer(),
						konto.getUnterkonto(),
						DataWorker.getSimpleFromDate(konto, monitor, ctx_umsatz,
								maxDataSyncTime
								),
						new SimpleDateFormat("dd.MM.yyyy").format(new Date()),
						postLoginPage,
						WebLogger.class,
						WebProgressMonitor.class,
						WebDialogs.class);
			}
			catch (final Exception err)
			{
				// Fehler-Screenshot erstellen
				Logger.debug(PROP_CREATE_SCREENSHOT_ON_ERROR + " ist hier im Moment: "
						+ konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true"));
				// Nur ausführen, wenn die Option aktiv ist und kein Fehler "OperationCanceled" innerhalb des Abruf auftrat
				if (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true")
						&& (err.getMessage() == null || !err.getMessage().contains("OperationCanceled")))
				{
					// Skipped for messages containing "OperationCanceled", and a null message
					// counts as not cancelled. The file is named with the current epoch
					// milliseconds and saved inside a desktop folder of the same name minus
					// ".html".
					try
					{
						final String fileName = "HibiscusMashup-Fehler_Postbank-Sync_" + String.valueOf(new Date().getTime())
								+ ".html";
						final String folderName = fileName.substring(0, fileName.lastIndexOf("."));
						final String folderPath = FileSysUtils.getUsersDesktop() + folderName;
						final File savePath = new File(folderPath + File.separator + fileName);

						HTMLUnitUtils.saveCurrentPageAsScreenshotArchiv(mashupWebClient,
								savePath, "institutlogo-postbankcreditcard.png",
								getShortName(), WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
					}
					catch (final Exception errScreenshot)
					{
						// Screenshot failures are only logged, so the password reset and the
						// original error still follow.
						Logger.error("Screenshot erstellen fehlerhaft:", errScreenshot);
					}
				}

				// Passwort-Reset durchführen
				try
				{
					Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
					// The customer number is passed as the identifier for the reset; the reset's
					// own failure is only logged and shown, so the original message still reaches
					// the caller.
					Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
					Logger.debug("Passwort-Reset erfolgreich");
				}
				catch (final Exception errPWReset)
				{
					Logger.error("Passwort-Reset fehlerhaft:", errPWReset);
					monitor.log("Warnung: Passwort-Reset fehlerhaft: " + errPWReset.getMessage());
				}

				isSelfException = true;
				throw new Exception(err.getMessage());
			}
			finally
			{
				// Logout, falls der Login erfolgreich war
				if (successfulLogin)
				{
					monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
					try
					{
						// Runs in finally, after both success and failure, and before the client
						// is closed; a logout failure only logs a warning, so it cannot replace
						// the pull's result or error.
						WebAuth_oldSite.logout(mashupWebClient,
								null,
								WebLogger.class,
								WebProgressMonitor.class,
								WebDialogs.class);
						monitor.log(getShortName() + "-Logout war erfolgreich");
					}
					catch (final Exception err)
					{
						Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden!"
								+ err.getMessage());
						monitor.log("Warnung: " + getShortName()
								+ "-Logout war fehlerhaft; Bitte dem Entwickler im Forum melden!");
					}
				}

				// WebClient beenden
				mashupWebClient.close();

				monitor.setPercentComplete(60);
			}

			Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
			monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");

			// Umsätze importieren
			try
			{
				// Runs only after logout and close, with an empty mode string; an import failure
				// is passed on by message only.
				DataWorker.syncDataAndAccount(
						formatedWebSyncList,
						konto,
						monitor,
						ctx_saldo,
						ctx_umsatz,
						getShortName(),
						"");
			}
			catch (final Exception err)
			{
				isSelfException = true;
				throw new Exception(err.getMessage());
			}
		}
		catch (final Exception error)
		{
			if (isSelfException)
			{
				throw new ApplicationException(error.getMessage());
			}
			Logger.error(getShortName() + "-Collector_oldSite verursachte einen Fehler! Stacktrace:", error);
			throw new ApplicationException(error.getMessage());
		}
		finally
		{
			// Runs on success and failure alike, so the monitor always ends at 100 percent.
			monitor.setPercentComplete(100);
		}
	}
}
