/*
 * Syncs a Hibiscus account through a web API. insertProperties declares the per-account settings,
 * and isSupported decides by account type, account number and bank code or BIC whether an account
 * belongs here. run builds an HtmlUnit WebClient from Jameica's proxy settings and gets an API
 * password from ApiAuth.Login. It then pulls transactions with ApiPull from the date given by
 * DataWorker.getSimpleFromDate up to today, closes the client and hands the list to
 * DataWorker.syncDataAndAccount for import. A failed login or pull triggers a password reset
 * before the error is rethrown, and every error leaves run as an ApplicationException.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.paypal;

import de.lannelor.finance.websync.connector.HtmlUnitWebClientInit;
import de.lannelor.finance.websync.institute.paypal.ApiPull;
import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor;
import de.lannelor.hibiscus.mashup.crossover.interact.ApiAuth;
import de.lannelor.hibiscus.mashup.crossover.interact.DataWorker;
import de.lannelor.hibiscus.mashup.crossover.interact.KontoSyncHandler;
import de.lannelor.hibiscus.mashup.utils.SysUtils;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;
import de.willuhn.util.ProgressMonitor;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.htmlunit.WebClient;

public class ApiCollector extends KontoSyncHandler
{
	/**
	 * Resolved once when the class is initialised, from the loaded HibiscusMashup plugin's
	 * resources, so the plugin must be available by then.
	 */
	private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

	// Optionen, die nur für das Konto hinterlegt werden
	static final String PROP_ApiSyncOption = "API-Synchronisation aktivieren (kein ScreenScrapping)";
	/**
	 * Meta keys read in run: the user goes to both login and pull, while signature and period go
	 * only to ApiPull; a missing value is read as an empty string.
	 */
	static final String PROP_ApiUser = "API-Benutzername";
	static final String PROP_ApiSign = "API-Unterschrift";
	static final String PROP_ApiPeriod = "API-Abrufintervall (Std)";

	@Override
	public List<String> insertProperties(final Konto konto)
	{
		// Löschen der Meta für die API-Sync-Option in der alten Variante
		try
		{
			// Writing null under the combined key clears that entry; a failure is only logged, so
			// the property list is still built and returned.
			konto.setMeta("API-Synchronisation aktivieren (kein ScreenScrapping) " + "(true/false)", null);
		}
		catch (final Exception err)
		{
			Logger.error("Löschen der Meta für die API-Sync-Option in der alten "
					+ "Variante ist fehlerhaft verlaufen:\n", err);
		}

		// The four API entries are inserted at indexes 0 to 3, ahead of whatever the base class
		// returns and in this order; the sync option's label carries a " (true/false)" hint.
		final List<String> result = super.insertProperties(konto);
		result.add(0, PROP_ApiSyncOption + " " + "(true/false)");
		result.add(1, PROP_ApiUser);
		result.add(2, PROP_ApiSign);
		result.add(3, PROP_ApiPeriod);
		return result;
	}

	@Override
	public String getShortName()
	{
		return "PayPal";
	}

	@Override
	public String getLongName()
	{
		return "PayPal Pte. Ltd.";
	}

	@Override
	public boolean isSupported(final Konto konto) throws ApplicationException, RemoteException
	{
		if (!SysUtils.hasRightKontoType(konto))
		{
			return false;
		}

		// Kontonummer
		if (!konto.getKontonummer().equals("6161604670"))
		{
			return false; // Konto ist nicht mit PayPal verknüpft!
		}

		// API-Sync-Option
		Logger.debug(PROP_ApiSyncOption + " ist hier im Moment: "
				+ konto.getMeta(PROP_ApiSyncOption, "false"));
		// Bei API-Sync-Option == false wird der String auf "true" gesetzt
		if (konto.getMeta(PROP_ApiSyncOption, "false").equals("false"))
		{
			// This runs for every account that passed the account-number check, before the bank
			// check, so an account rejected below still has the option stored as "true"; any
			// stored value other than "false" is left unchanged.
			konto.setMeta(PROP_ApiSyncOption, "true");
		}

		// Bank
		if (!konto.getBLZ().equals("50110800")
				&& !"CHASDEFXXXX".equalsIgnoreCase(konto.getBic())
				&& !"CHASDEFXXXXXXX".equalsIgnoreCase(konto.getBic()))
		{
			return false;
		}

		return true;
	}

	@Override
	public void run(final Konto konto, final ProgressMonitor monitor, final boolean ctx_saldo, final boolean ctx_umsatz) throws ApplicationException
	{
		// Set before rethrowing errors already reduced to a message; the outer catch then skips
		// the stack-trace log, while any other exception, e.g. from the proxy config calls, is
		// logged with its trace. Both paths pass on only the message.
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
			try
			{
				// WebClient initialisieren
				mashupWebClient = HtmlUnitWebClientInit.connConfig(
						false,
						true,
						false,
						false,
						false,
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
						"",
						"");
			}
			catch (final Exception webClientError)
			{
				isSelfException = true;
				throw new Exception("HtmlUnitWebClientInit fehlerhaft: "
						+ webClientError.getMessage());
			}

			ArrayList FormatedWebSyncList;
			try
			{
				// Login ausführen
				final String apiPassword = ApiAuth.Login(
						konto, monitor, mashupWebClient, getShortName(),
						"institutlogo-paypal.png",
						konto.getMeta(PROP_ApiUser, ""),
						"https://api-3t.paypal.com/nvp?");

				monitor.setPercentComplete(15);

				// Abruf des Kontoauszuges
				Logger.info("Rufe API-URLs auf und starte Aufbau des Kontoauszuges ...");
				monitor.log("Rufe API-URLs auf und starte Aufbau des Kontoauszuges ...");

				// The start date comes from getSimpleFromDate with ctx_umsatz and the fixed long
				// limit, and the end date is today formatted as dd.MM.yyyy.
				FormatedWebSyncList = ApiPull.getTransData(
						mashupWebClient,
						konto.getKundennummer(),
						konto.getMeta(PROP_ApiUser, ""),
						konto.getMeta(PROP_ApiSign, ""),
						apiPassword,
						konto.getMeta(PROP_ApiPeriod, ""),
						DataWorker.getSimpleFromDate(konto, monitor,
								ctx_umsatz, 94348800000L
						),
						new SimpleDateFormat("dd.MM.yyyy").format(new Date()),
						WebLogger.class,
						WebProgressMonitor.class,
						WebDialogs.class);
			}
			catch (final Exception err)
			{

				// Passwort-Reset durchführen
				try
				{
					Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
					// The reset runs on any failure of login or pull; its own failure is only
					// logged and shown as a warning, so the caller still receives the original
					// error message.
					ApiAuth.resetPassword(konto, monitor, getShortName(), konto.getMeta(PROP_ApiUser, ""));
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
				// Runs whether the pull succeeded or failed, so the client is always closed;
				// progress then jumps to 60 before the import.
				mashupWebClient.close();

				monitor.setPercentComplete(60);
			}

			Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
			monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");

			// Daten importieren
			try
			{
				// Runs only after the client is closed, with the mode string "inclInterBalace"; an
				// import failure is passed on by message only.
				DataWorker.syncDataAndAccount(
						FormatedWebSyncList,
						konto,
						monitor,
						ctx_saldo,
						ctx_umsatz,
						getShortName(),
						"inclInterBalace");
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
			Logger.error(getShortName() + "-ApiCollector verursachte einen Fehler! Stacktrace:", error);
			throw new ApplicationException(error.getMessage());
		}
		finally
		{
			// Runs on success and failure alike, so the monitor always ends at 100 percent.
			monitor.setPercentComplete(100);
		}
	}
}
