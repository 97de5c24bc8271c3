/*
 * Syncs one bank account in Jameica/Hibiscus through the bank's web JSON API. isSupported selects
 * accounts by account type, then by bank code or BIC. run drives a single session in order: it
 * builds a cookie-keeping HTTP client, logs in through Auth.jsonLogin, fetches transactions with
 * JsonPull, closes the session and hands the list to DataWorker for import. Progress on the
 * monitor moves through 3, 30, 60 and 100 percent. Error flags set by each stage decide at the end
 * whether a support pack is built, using an error held in a static field that every run resets
 * first.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute.suresse;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.crossover.interact.KontoSyncHandler;
import de.lannelor.hibiscus.mashup.utils.SysUtils;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;
import de.willuhn.util.ProgressMonitor;

import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;

public class Collector extends KontoSyncHandler {
	private static final I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();

	/**
	 * Meta key of the account option that creates a support pack on websync errors.
	 */
	final static String PROP_CREATE_DEBUGPACK_ON_ERROR = "Erstelle ein Support-Paket bei einem Websync-Fehler";
	
	/**
	 * The error of the current run, for the support pack. run resets it at its start, so a run
	 * without an error of its own (e.g. only the logout failed) holds an empty one.
	 */
	private static Exception LAST_ERROR_EXEPTION = new Exception("");

	@Override
  public List<String> insertProperties(Konto konto) {
		// Takes the base handler's option list and puts the support-pack switch first, with its
		// accepted values appended to the label.
		List<String> tmpSupportProps = super.insertProperties(konto);
		tmpSupportProps.add(0, PROP_CREATE_DEBUGPACK_ON_ERROR+" (true/false)");
		return tmpSupportProps;
	}
	
	@Override
	public String getShortName() { return "Suresse"; }
	
	/**
	 * Institute Long-Name.
   * @see Collector#getShortName
   * 
   * @return a String with the long name, definied by implementation.
   */
  @Override
  public String getLongName() { return "Suresse Direkt Bank"; }
  
  /**
   * Institute Logo image name (just the filename).
   * @see Collector#getShortName
   * 
   * @return a String with the image-name, definied by implementation.
   */
  public String getLogoPath() { return "institutlogo-suressedirektbank.png"; }

	@Override
	public boolean isSupported(Konto konto) throws ApplicationException, RemoteException {
		// Wrong account types are refused before bank code or BIC are read.
		if (!SysUtils.hasRightKontoType(konto)) return false;
		
		// Supported if either the BLZ or the BIC matches. The BIC matches in any case and is accepted in
		// its 8- and 11-character forms.
		if (!konto.getBLZ().equals("99931401")
				&& !"BSCHBEBBRET".equalsIgnoreCase(konto.getBic())
				&& !"BSCHBEBBRETXXX".equalsIgnoreCase(konto.getBic())) return false;

		return true;
	}
	
	/**
	 * Logs in via the JSON-API, fetches the transactions and imports them into Jameica.
	 */
	@Override
	public void run(Konto konto,
			ProgressMonitor monitor,
			boolean ctx_saldo, 
      boolean ctx_umsatz)
					throws ApplicationException {
		// isSelfException marks errors this method has already reduced to a plain message, so the
		// outer catch logs a stack trace only for the rest. syncHasErrors and logoutHasErrors feed
		// the support-pack decision in the outer finally.
		boolean isSelfException = false;
		boolean syncHasErrors = false;
		boolean logoutHasErrors = false;
		// Because the field is static, it would otherwise carry an earlier run's error into this
		// run's support pack.
		LAST_ERROR_EXEPTION = new Exception("");
		
		try {
			monitor.setPercentComplete(3);
			
			de.willuhn.jameica.system.Application.getConfig().getUseSystemProxy();
			de.willuhn.jameica.system.Application.getConfig().getProxyHost();
			de.willuhn.jameica.system.Application.getConfig().getProxyPort();
			de.willuhn.jameica.system.Application.getConfig().getHttpsProxyHost();
			de.willuhn.jameica.system.Application.getConfig().getHttpsProxyPort();

			/**
			 * Use uniform HttpClient with cookie handling over all requests within one session.
			 */
			java.net.http.HttpClient mashupWebClient = null;
			try {
				// The cookie manager keeps the session cookie across login, fetch and logout,
				// which all use this one client. A build failure is passed on as a message only.
				mashupWebClient = java.net.http.HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).version(java.net.http.HttpClient.Version.HTTP_2).build(); 
			} catch (Exception e) {
				isSelfException = true;
				throw new Exception("HttpClientInit fehlerhaft: "+e.getMessage());
			}
			// Pairs the client with a JSON value that is not yet known. The pair returned by
			// jsonLogin replaces this one and is what getTransData receives.
			Map.Entry<java.net.http.HttpClient,JSONObject> mashupHttpJson = new AbstractMap.SimpleEntry<java.net.http.HttpClient,JSONObject>(mashupWebClient,null);
			
			boolean successfulLogin = false;
			java.util.ArrayList formatedWebSyncList;
			/**
			 * Try to read data from WebPage API
			 */
				try {
					try {
						mashupHttpJson = de.lannelor.hibiscus.mashup.crossover.interact.Auth.jsonLogin(konto,monitor,mashupHttpJson,getShortName(),getLogoPath(),"https://secure.suressedirektbank.de/xclde/webapi/login/1/usersession",de.lannelor.finance.websync.institute.suresse.JsonAuth.class,"",5,99);
					} catch (Exception e) {
						isSelfException = true;
						throw new Exception(e.getMessage());
					}
					Logger.info(getShortName()+"-Login war erfolgreich"); //Logger writes into jameica.log.
					monitor.log(getShortName()+"-Login war erfolgreich");
					// Set only after login has returned, so the logout below is attempted only for
					// a session that was opened.
					successfulLogin = true;
					
					monitor.setPercentComplete(30);

					Logger.info("Rufe Umsatz\u00fcbersicht auf und starte Abruf des Kontoauszuges ...");
					monitor.log("Rufe Umsatz\u00fcbersicht auf und starte Abruf des Kontoauszuges ...");
					try {
						// The range ends today in dd.MM.yyyy form. DataWorker derives the start
						// with a cap of 60*60*24*365*2*1000 = 63,072,000,000 ms, about 730 days
						// back. The L suffix keeps the final multiplication in long.
						formatedWebSyncList = de.lannelor.finance.websync.institute.suresse.JsonPull.getTransData(
								mashupHttpJson,
								konto.getIban(),
								konto.getUnterkonto(), 
								de.lannelor.hibiscus.mashup.crossover.interact.DataWorker.getSimpleFromDate(konto,monitor,ctx_umsatz,60*60*24*365*2 *1000L), //Up to 2 years !
								new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()), //today
								de.lannelor.hibiscus.mashup.crossover.callback.WebLogger.class,
								de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor.class,
								de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs.class);
					} catch (Exception e) {
						isSelfException = true;
						throw new Exception(e.getMessage());
					}
				} catch (Exception e) {
					// Any login or fetch failure triggers a password reset attempt using the
					// account's customer number. A failing reset is only logged, so the original
					// error still propagates.
					try {
						Logger.debug("Es ist ein Fehler beim Abruf aufgetreten, daher nun ...");
						de.lannelor.hibiscus.mashup.crossover.interact.Auth.resetPassword(konto, monitor, getShortName(), konto.getKundennummer());
						Logger.debug("Passwort-Reset erfolgreich");
					} catch (Exception e1) {
						Logger.error("Passwort-Reset fehlerhaft:",e1);
						monitor.log("Warnung: Passwort-Reset fehlerhaft: "+e1.getMessage());
					}
					syncHasErrors = true;
					isSelfException = true;
					throw new Exception(e.getMessage());
				} finally {
					// This holds whenever login succeeded, so the session is closed after a failed
					// fetch as well. A logout error is recorded for the support pack but is not
					// thrown.
					if (successfulLogin || (successfulLogin && !syncHasErrors)) {
						monitor.log("Session-Logout der aktuellen Online-Sitzung ...");
						try {
							de.lannelor.finance.websync.institute.suresse.JsonAuth.closeSession(
									mashupWebClient,
									null,
									de.lannelor.hibiscus.mashup.crossover.callback.WebLogger.class,
									de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor.class,
									de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs.class);
							monitor.log(getShortName()+"-Logout war erfolgreich");
						} catch (Exception e) {
							Logger.error("Logout fehlerhaft; Bitte den Entwickler im Forum informieren. Danke f\u00fcr Ihre Mithilfe."+e.getMessage());
							monitor.log("Warnung: "+getShortName()+"-Logout war fehlerhaft; Bitte den Entwickler im Forum informieren. Danke f\u00fcr Ihre Mithilfe.");
							logoutHasErrors = true;
						}
					}
					
					/**
					 * Release the HttpClient
					 */
					try {
						// Only the local reference is cleared here.
						mashupWebClient = null;
					} catch (Exception e) {
						Logger.error("SeleniumUtils.quitBrowserDriver fehlerhaft:\n",e);
					}
					
					monitor.setPercentComplete(60);

				}

				// Reached only when login and fetch both returned, which is why
				// formatedWebSyncList is definitely assigned at this point.
				Logger.info("Kontoauszug erfolgreich. Importiere Daten ...");
				monitor.log("Kontoauszug erfolgreich. Importiere Daten ...");
				try {
					// The import uses ctx_saldo and ctx_umsatz as passed in. Its failure counts as
					// a sync error for the support pack.
					de.lannelor.hibiscus.mashup.crossover.interact.DataWorker.syncDataAndAccount(formatedWebSyncList,
							konto,
							monitor,
							ctx_saldo,
							ctx_umsatz,
							getShortName(),
							"");
				} catch (Exception e) {
					syncHasErrors = true;
					isSelfException = true;
					throw new Exception(e.getMessage());
				}
		} catch(Exception e) {
			// Stored before rethrowing so the finally block can hand it to the support pack. Only
			// the message travels on in the ApplicationException.
			LAST_ERROR_EXEPTION = e;
			if (isSelfException) throw new ApplicationException(e.getMessage());
			// Reached only for exceptions raised outside the wrapped stages, such as from the
			// monitor calls, since every wrapped stage sets isSelfException.
			Logger.error(getShortName()+"-ApiCollector verursachte einen Fehler! Stacktrace:" + ExceptionUtils.getStackTrace(e)); //Log the stacktrace, show only the message
			throw new ApplicationException(e.getMessage());
		} finally {
			try {
				Logger.debug("Erstelle ein Support-Paket bei einem Websync-Fehler ist hier im Moment: "+konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false"));
				// A pack is built only when the account option is exactly "true", a stage failed,
				// and the stored message lacks "OperationCanceled". String.valueOf turns a null
				// message into "null", so contains cannot fail. Example: a logout-only failure
				// with the option on builds a pack carrying the empty exception from the reset.
				if (konto.getMeta(PROP_CREATE_DEBUGPACK_ON_ERROR, "false").equals("true")
						&& (syncHasErrors || logoutHasErrors)
						&& !String.valueOf(LAST_ERROR_EXEPTION.getMessage()).contains("OperationCanceled")) { //Launch not after a cancelation
	        try {
	        	SysUtils.createSupportPack(
    	    						null,
		            		monitor,
		            		true,
		            		LAST_ERROR_EXEPTION,
		            		de.lannelor.hibiscus.mashup.crossover.callback.WebLogger.class,
		            		de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor.class,
		            		de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs.class,
		            		getLogoPath(),
		            		getShortName());
	        } catch (Exception e) {
	          // A pack failure is only reported, so it does not replace the run's own exception
	          // leaving the finally block.
	          Logger.error("Support-Paket erstellen fehlerhaft:", e);
	          monitor.log("Warnung: Support-Paket erstellen fehlerhaft: "+e.getMessage());
	        }
				}
			} catch (RemoteException e) {
				Logger.error("Vorausetzungen f\u00fcr SupportPack-Erstellung konnten nicht gepr\u00fcft werden: ", e);
				monitor.log("Vorausetzungen f\u00fcr SupportPack-Erstellung konnten nicht gepr\u00fcft werden: "+e.getMessage());
			}
      
      // Runs after the support-pack decision on success and failure alike.
      SysUtils.clearSupportPassCache();
			
			monitor.setPercentComplete(100);
		}
	}
}
