/*
 * Runs a Selenium browser sync for Miles & More card accounts. run first checks a per-account skip
 * flag, then creates a Gecko or Chrome driver from the application proxy settings and logs in with
 * Auth and WebAuth. It then walks every account in the Hibiscus database, pulling with WebPull and
 * importing with DataWorker each matching enabled account. The static driver field carries one
 * browser session through login, pulls, error screenshot, logout and quit. On any failure, the
 * catch takes a screenshot and resets the password, and the finally logs out if a login happened
 * and always quits the driver before the error is rethrown as ApplicationException.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.milesandmore;

import de.lannelor.finance.websync.connector.ChromeDriverWebClientInit;
import de.lannelor.finance.websync.connector.GeckoDriverWebClientInit;
import de.lannelor.finance.websync.institute.milesandmore.WebAuth;
import de.lannelor.finance.websync.institute.milesandmore.WebPull;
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
import de.willuhn.datasource.rmi.DBIterator;
import de.willuhn.datasource.rmi.DBObject;
import de.willuhn.jameica.hbci.SynchronizeOptions;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.server.HBCIDBServiceImpl;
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

import org.openqa.selenium.WebDriver;

/**
 * Syncs Miles & More credit card accounts (Deutsche Kreditbank AG) through a Selenium browser. One
 * login handles every enabled card account with the same customer number. Each other account
 * synced along is flagged, so its own run later in the session is skipped once
 * (HibiscusMashup.shutDown clears the flag).
 */
public class Collector extends KontoSyncHandler {

	private static final I18N						i18n							= Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();
	/**
	 * Account meta key read in run's error handling; insertProperties lists it so the user can set
	 * it per account.
	 */
	final static String								PROP_CREATE_SCREENSHOT_ON_ERROR	= "Erstelle einen Screenshot bei einem Websync-Fehler";
	final static String								PROP_POSTBOX					= "Mitteilungen bzw. Postbox abrufen";

	/**
	 * Reassigned by every run and quit in that run's finally. The login may replace it with the
	 * driver it returns.
	 */
	private static WebDriver						seleniumWebDriver				= null;

	@Override
	public String getShortName() {
		// Used in log lines, the login call and the error screenshot file name.
		return "Miles & More";
	}

	@Override
	public String getLongName() {
		return "Miles & More Kreditkarte (Deutsche Kreditbank AG)";
	}

	@Override
	public boolean isSupported(Konto konto)
			throws ApplicationException, RemoteException {
		// check first for mashup crossover restriction
		if (!SysUtils.hasRightKontoType(konto)) {
			return false;
		}

		// do more checks ...
		if (konto.getUnterkonto().length() != 16)
			return false;
		// Besides the 16-character subaccount (the card number) checked above, the bank code or BIC
		// must match. The account number must also equal the fixed value below, which tells the
		// Miles & More cards from the DKB Visa cards of the same bank.
		if (!((konto.getBLZ().equals("12030000")
				|| "BYLADEM1001".equalsIgnoreCase(konto.getBic()))
				&& (konto.getKontonummer().equals("0029995552"))))
			return false;

		return true;

	}

	@Override
	public List<String> insertProperties(Konto konto) {

		// Inserted at index 0, so the option leads the inherited properties.
		final List<String> result = super.insertProperties(konto);

		// Create a screenshot on a error during the websync process?
		result.add(0, PROP_CREATE_SCREENSHOT_ON_ERROR + " (true/false)");

		return result;

	}
	
	/**
	 * Called once per account, but one call may sync several; konto supplies the skip flag, the
	 * login and the customer number, while the loop works on each matching database account.
	 */
	@Override
	public void run(
						final Konto konto,
						ProgressMonitor monitor,
						boolean ctx_saldo,
						boolean ctx_umsatz)
			throws ApplicationException {

		// Set before rethrowing an error whose message is already meant for the user, so the catch
		// blocks skip the stack-trace log.
		boolean isSelfException 	= false;
		boolean syncHasErrors		= false;
		boolean successfulLogin;

		// The outer catch turns every exception into an ApplicationException, and its finally sets
		// progress to 100, even after the early return for a skipped account.
		try { // to check hasAlreadySynced flag first
			
			try { // first check the hasAlreadySynced status ...

				// Only the exact string "TRUE" skips, and a missing flag reads as "FALSE".
				// Resetting the flag before returning means the account is skipped once, not for
				// good. The outer finally still reports 100 percent.
				if (konto.getMeta("hasAlreadySynced", "FALSE").equals("TRUE")) {
					Logger.info("Dieses Konto wird einmal ausgelassen da es in dieser Sitzung bereits synchronisiert wurde");
					monitor.log("Dieses Konto wird einmal ausgelassen da es in dieser Sitzung bereits synchronisiert wurde");
					konto.setMeta("hasAlreadySynced", "FALSE");
					return; // skip this account once, it was already synced together with another one

				}
				
			} catch (RemoteException error) {
				// This ApplicationException also passes through the outer catch. There it is
				// logged with its stack trace, because isSelfException is still false.
				Logger.error("hasAlreadySynced konnte nicht gesetzt werden", error);
				throw new ApplicationException("hasAlreadySynced konnte nicht gesetzt werden");
			} // try-catch first check the hasAlreadySynced status ...


			// Assigned before the try so the finally can read it. It only turns true after the
			// login returns.
			successfulLogin = false;

			// Everything that needs the driver sits inside this try, so its finally can log out
			// and quit on every path.
			try { // to provide a finally for the rest of the sync process ...

					monitor.setPercentComplete(3);
					// The application's proxy settings are read once and handed to whichever
					// driver is created below.
					boolean appSysProxyUse = Application.getConfig().getUseSystemProxy();
					String appProxyHost = Application.getConfig().getProxyHost();
					int appProxyPort = Application.getConfig().getProxyPort();
					String appHttpsProxyHost = Application.getConfig().getHttpsProxyHost();
					int appHttpsProxyPort = Application.getConfig().getHttpsProxyPort();
	
	
					// Selenium WebDriver init with the system http client settings
					try {
	
							boolean headless = true; // use true on regular usage, false for debugging
	
							// For example, os.name "Linux" with os.arch "i386" selects Gecko,
							// while "Linux" with "amd64" selects Chrome.
							String osname = System.getProperty("os.name");
							String osarch = System.getProperty("os.arch");

							// The Gecko driver is used only when os.name contains "Linux" and
							// os.arch contains "386". Every other platform gets the Chrome driver.
							if (osname.contains("Linux") && osarch.contains("386"))
								seleniumWebDriver = GeckoDriverWebClientInit.connConfig(
													false, true,
													true,
													WebLogger.class, WebProgressMonitor.class,
													appSysProxyUse,	appProxyHost, appProxyPort,
													appHttpsProxyHost, appHttpsProxyPort,
													false, "", "", headless
												);
							else
								seleniumWebDriver = ChromeDriverWebClientInit.connConfig(
													false, true,
													true,
													WebLogger.class, WebProgressMonitor.class,
													appSysProxyUse,	appProxyHost, appProxyPort,
													appHttpsProxyHost, appHttpsProxyPort,
													false, "", "", headless
												);
	
					} catch (Exception webClientError) {
						// isSelfException marks the message as ready for the user, so the catch
						// blocks skip the stack-trace log.
						isSelfException = true;
						throw new Exception("SeleniumWebDriverInit fehlerhaft: "
											+ webClientError.getMessage());
					} // try-catch
	
	
					// Login //
					try {
	
							// The login returns the driver to use from now on, so the field is
							// replaced with it.
							seleniumWebDriver = Auth.seleniumLogin(konto, monitor,
												seleniumWebDriver, getShortName(),
												"institutlogo-milesandmore.png",
												"https://www.miles-and-more-kreditkarte.com/online-banking",
												WebAuth.class,
												"",
												5, 0);
	
					} catch (Exception error) {
						// A login failure throws before successfulLogin is set, so the finally
						// skips the logout but still quits the driver.
						isSelfException = true;
						throw new Exception(error.getMessage());
					} // try-catch // Login
	
					Logger.info(getShortName() + "-Login war erfolgreich");
					monitor.log(getShortName() + "-Login war erfolgreich");
					// From here on, the finally logs out of the web session, whether the rest
					// succeeds or fails.
					successfulLogin = true;
					monitor.setPercentComplete(30);
	
	
					// Masks the customer number for logs, so "12345678" becomes "123*******". It
					// needs at least three characters, or substring throws.
					String logUserString = konto.getKundennummer().substring(0, 3)
												+ "*******";
					// The same masked id appears in this start message and the matching end
					// message after the loop.
					Logger.info("INFO: Es werden nun gleich alle aktive "
								+ "Miles & More"
								+ "-Konten, mit aktivierter Sync-Option, zur Anmeldekennung '"
								+ logUserString
								+ "' abgearbeitet ...");
					monitor.log("INFO: Es werden nun gleich alle aktive "
								+ "Miles & More"
								+ "-Konten, mit aktivierter Sync-Option, zur Anmeldekennung '"
								+ logUserString
								+ "' abgearbeitet ...");
	
	
					// create db object for filtering
					HBCIDBServiceImpl db;
					try {
	
							// Looks up the Hibiscus database service by class name; any failure in
							// the lookup or the cast is reported with a fixed message, and the
							// cause is dropped.
							db = (HBCIDBServiceImpl) Application.getServiceFactory().lookup(
										Class.forName("de.willuhn.jameica.hbci.HBCI"),
										"database");
	
					} catch (Exception error) {
						isSelfException = true;
						throw new Exception("Kein Datenbankzugriff für "
											+ " möglich. Abfrage von zutreffenden Konten nicht möglich");
					} // try catch create db object for filtering
	
	
					// only accounts with the same login id are synced
					String anmeldekennung = konto.getKundennummer();
	
					// Walks every account in the database, not only the one this run was called
					// for.
					DBIterator<DBObject> kontolist = db.createList(Konto.class);
					// Every account in the database passes through the filter below, in the order
					// the iterator returns them.
					while ( kontolist.hasNext() ) {
	
							monitor.setPercentComplete(20);
	
							// The cast relies on the list created for Konto.class returning Konto
							// objects.
							Konto checkkonto = (Konto) kontolist.next();
	
							// just log all found accounts
							Logger.trace("geprüft für den Sync wird nun Konto #"+checkkonto.getID()+"\t: "+checkkonto.getLongName());
	
							// prevent null pointer
							if (StringCharUtils.isNullOrEmptyOrNothing(checkkonto.getBLZ())) {checkkonto.setBLZ("");}
							// Blank fields are set to "" on the loaded object, so the equals and
							// length checks below never see null.
							if (StringCharUtils.isNullOrEmptyOrNothing(checkkonto.getBic())) {checkkonto.setBic("");}
							if (StringCharUtils.isNullOrEmptyOrNothing(checkkonto.getKundennummer())) {checkkonto.setKundennummer("");}
							if (StringCharUtils.isNullOrEmptyOrNothing(checkkonto.getUnterkonto())) {checkkonto.setUnterkonto("");}
	
	
							// select if there is a Miles & More Kreditkarte account
							if (   ( checkkonto.getBLZ().equals("12030000") ||
									 checkkonto.getBic().toUpperCase().equals("BYLADEM1001") )
								&&
									 checkkonto.getKontonummer().equals("0029995552")
								&&
									 checkkonto.getKundennummer().equals(anmeldekennung)
								&&
									 checkkonto.getUnterkonto().length() == 16
								&&
									 !checkkonto.hasFlag(Konto.FLAG_DISABLED) ) {
	
									// Reached for accounts with the same bank code or BIC, the
									// Miles & More account number, the same customer number, a
									// 16-character subaccount and no disabled flag.
									SynchronizeOptions options = new SynchronizeOptions(checkkonto);
									// Each account's own sync options decide what is pulled. The
									// caller's ctx_saldo and ctx_umsatz are never read.
									ctx_saldo = options.getSyncSaldo();
									// The parameters are overwritten for each match and keep the
									// last matched account's values after the loop; the caller's
									// own variables are not affected.
									ctx_umsatz = options.getSyncKontoauszuege();
									// Accounts with neither option set are skipped and not
									// flagged.
									if (ctx_saldo || ctx_umsatz) {
	
											Logger.info("Konto '"+ checkkonto.getLongName() + " wird synchronisiert ...");
											monitor.log("Konto '"+ checkkonto.getLongName() + " wird synchronisiert ...");
	
	
											// Pull //
											Logger.info("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
											monitor.log("Rufe Umsatzübersicht auf und starte Abruf des Kontoauszuges ...");
											// Declared per account, so each pull uses that
											// account's own from-date from DataWorker.
											ArrayList formatedWebSyncList; // to collection websync data
											try {
	
													// Every account is pulled over the same logged-in
													// driver; the account number and the 16-character
													// card number select which statement is fetched.
													formatedWebSyncList = WebPull.getTransData(
																seleniumWebDriver,
																checkkonto.getKontonummer(),
																checkkonto.getUnterkonto(),
																DataWorker.getSimpleFromDate(checkkonto, monitor, ctx_umsatz, 94521600000L),
																new SimpleDateFormat("dd.MM.yyyy").format(new Date()),
																WebLogger.class,
																WebProgressMonitor.class,
																WebDialogs.class
															);
	
											} catch (Exception dataError) {
												isSelfException = true;
												// Any failure ends the loop, so the remaining
												// matching accounts are not synced in this run.
												throw new Exception(dataError.getMessage());
											} // try-catch // Pull
	
	
	
											// Database writeback
											Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
											monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");
											try {
	
												// Each account is imported right after its own pull
												// while the session stays open, so accounts finished
												// earlier are already written when a later one
												// fails.
												DataWorker.syncDataAndAccount(
															formatedWebSyncList, checkkonto, monitor,
															ctx_saldo, ctx_umsatz, getShortName(), ""
														);
	
											} catch (Exception error) {
	
												// Rethrow incoming error
												isSelfException = true;
												throw new Exception(error.getMessage());
	
											} // try-catch Database writeback
	
											// Set only after a successful writeback, so an account
											// whose import failed is not skipped later; the account
											// of this run is not flagged, its next run syncs again.
											if (!checkkonto.getID().equals(konto.getID()))
												checkkonto.setMeta("hasAlreadySynced", "TRUE");
	 
									} // if ctx_saldo || ctx_umsatz
	
							} // select if there is a Miles & More Kreditkarte account
	
					} // while the object is has next
	
					Logger.info("INFO: Es wurden alle aktive "
								+ "Miles & More"
								+ "-Konten, mit aktivierter Sync-Option, zur Anmeldekennung '"
								+ logUserString + "' synchronisiert");
					monitor.log("INFO: Es wurden alle aktive "
								+ "Miles & More"
								+ "-Konten, mit aktivierter Sync-Option, zur Anmeldekennung '"
								+ logUserString + "' synchronisiert");
	
			} catch (Exception error) {

				// The current value of the screenshot switch is logged before it is tested, which
				// helps explain a missing screenshot.
				Logger.debug(PROP_CREATE_SCREENSHOT_ON_ERROR +" ist hier im Moment: "+ konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true"));
				// Screenshots are on unless the account meta holds something other than "true".
				// They are skipped for errors whose message contains "OperationCanceled".
				if ( (konto.getMeta(PROP_CREATE_SCREENSHOT_ON_ERROR, "true").equals("true")) &&
					 !String.valueOf(error.getMessage()).contains("OperationCanceled") )
				try {

						// The millisecond timestamp gives each error screenshot its own file name.
						String fileName = "HibiscusMashup-Fehler_"+getShortName()+"-Sync_"+String.valueOf(new Date().getTime())+".png";
						// The screenshot captures whatever page the driver shows at the failure,
						// before the finally quits it.
						SeleniumUtils.takeErrorScreenshotOnDesktop(seleniumWebDriver,
								WebLogger.class, WebProgressMonitor.class, WebDialogs.class,
								"institutlogo-milesandmore.png",
								getShortName(),
								fileName);

					} catch (Exception err) {

						Logger.error("Screenshot erstellen fehlerhaft:", err);
						// The warning reaches the user, but the original error stays the one
						// rethrown below.
						monitor.log("Warnung: Screenshot erstellen fehlerhaft: "+err.getMessage());

					} // try-catch


				try { 

						// The reset uses the calling account and its customer number, even when
						// the failure happened while processing another matched account.
						Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ..."); 
						// Runs after every failure in the web part. Its own failure is only logged
						// and shown as a warning, and never replaces the original error.
						Auth.resetPassword(konto, monitor, getShortName(),
										konto.getKundennummer());
						Logger.debug("Passwort-Reset erfolgreich");
	
				} catch (Exception authError) {

						Logger.error("Passwort-Reset fehlerhaft:", authError);
						monitor.log("Warnung: Passwort-Reset fehlerhaft: "
						+ authError.getMessage());

				} // try-catch Passwort-Reset


				syncHasErrors = true;

				// Rethrow incoming error
				if (isSelfException) {
					// The ApplicationException thrown here is caught again by the outer catch,
					// which wraps it once more.
					throw new ApplicationException(error.getMessage());
				} else {
					// Unmarked errors are logged with their stack trace here; the wrapping
					// ApplicationException then reaches the outer catch, which logs it again
					// because isSelfException is still false.
					Logger.error(getShortName()+ "-Collector verursachte einen Fehler! Stacktrace:", error);
					throw new ApplicationException(error.getMessage());
				} // if-else

			} finally { // web processing

					// Runs on success and on failure, but logs out only a session that was
					// actually opened.
					if (successfulLogin) {

							// The logout and quit both happen before any exception from the catch
							// above leaves the method.
							monitor.log("Web-Logout der aktuellen Online-Sitzung ...");
							try {
	
								WebAuth.logoutWithSelenium(
									seleniumWebDriver, null,
									WebLogger.class, WebProgressMonitor.class, WebDialogs.class
								);
								monitor.log(getShortName() + "-Logout war erfolgreich");
	
							} catch (Exception error) {

								// A logout failure is only logged and shown, so the sync result
								// and any error in flight stay unchanged.
								Logger.error("Logout fehlerhaft; Bitte dem Entwickler im Forum melden!"+ error.getMessage());
								monitor.log("Warnung: "+ getShortName()+ "-Logout war fehlerhaft; Bitte dem Entwickler im Forum melden!");
	
							} // try-catch Logout

					} // if-successfulLogin
					// The driver is quit even when the login failed. A failure to quit is only
					// logged, so it cannot replace an error already on its way out.
					try {

						SeleniumUtils.quitBrowserDriver(seleniumWebDriver, WebLogger.class);

					} catch (Exception err) {
						Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n", err);
					}

					
			} // try-finally web processing

		} catch (Exception syncError) {

			// Messages marked by isSelfException go straight to the user; the early
			// hasAlreadySynced error and any other unmarked error are logged with their stack
			// trace first.
			if (isSelfException) {
				throw new ApplicationException(syncError.getMessage());
			} else {
				Logger.error(getShortName()
							+ "-Collector verursachte einen Fehler! Stacktrace:",
							syncError);
				throw new ApplicationException(syncError.getMessage());
			}

		} finally {
			// Reports completion even when the sync failed or the account was skipped.
			monitor.setPercentComplete(100);
		}

	}

}
