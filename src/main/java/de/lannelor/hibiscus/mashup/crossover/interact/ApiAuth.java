/*
 * Supplies the API password for an account's sync login, taking it from an in-memory map, from the
 * Hibiscus wallet or from a user dialog, depending on the Hibiscus settings for caching and
 * storing PINs. After a successful lookup it writes the password back to whichever stores are
 * enabled. Login and resetPassword build the same wallet alias and share the static PassCache, so
 * after a reset the next Login has to prompt again.
 */
package de.lannelor.hibiscus.mashup.crossover.interact;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.security.Wallet;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.ProgressMonitor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.WebClient;

public class ApiAuth {

	/**
	 * Process-wide password map keyed by the API user name alone. Login reads and fills it, and
	 * resetPassword puts null into it.
	 */
	static Map<String, String> PassCache = new HashMap<String, String>();
	static Map<String, String[]> QuestCache = new HashMap<String, String[]>();
	static Map<String, String[]> AnswerCache = new HashMap<String, String[]>();

	public static String Login(Konto konto, ProgressMonitor monitor, WebClient mashupWebClient, String institutAlias, String logoPath, String login_Benutzer, String loginURL) throws Exception {
		boolean isSelfException = false;
		// Four characters are the minimum because log lines show the first four followed by a
		// mask. A shorter or empty name fails here, before any setting or store is read.
		if (StringCharUtils.isNullOrEmptyOrNothing(login_Benutzer) || login_Benutzer.length() < 4) {
			throw new ApplicationException("Der API-Benutzername wurde in den Synchronisierungsoptionen nicht gesetzt");
		}
		try {
			Wallet hibiscus_Wallet = Settings.getWallet();
			boolean hibiscus_cachePins = Settings.getCachePin();
			boolean hibiscus_storePins = Settings.getStorePin();
			Logger.debug("Einstellung von Hibiscus zum Passwort Zwischenspeichern ist: " + hibiscus_cachePins);
			Logger.debug("Einstellung von Hibiscus zu Passwort in Wallet speichern ist: " + hibiscus_storePins);

			// The alias is "mashup.", the lowercased institute alias, ".", then the MD5 of BLZ "."
			// user. resetPassword builds the identical string, so changing the format in only one
			// of the two methods would leave entries the other can no longer find.
			String wallet_Alias = "mashup." + institutAlias.toLowerCase() + "." + StringCharUtils.createMD5Hash(konto.getBLZ() + "." + login_Benutzer, WebLogger.class);
			monitor.log("API-Authentifizierung mit API-Anmeldekennung " + login_Benutzer.substring(0, 4) + "******* auf " + loginURL + " ...");

			String login_Passwort = null;
			do {
				monitor.setPercentComplete(8);
				login_Passwort = "";
				// With caching off, the map entry is blanked so that no earlier value survives.
				// With caching on, a user not yet in the map yields null.
				if (hibiscus_cachePins) {
					login_Passwort = PassCache.get(login_Benutzer);
				} else {
					PassCache.put(login_Benutzer, "");
				}
				// When storing is on, a wallet value overrides the cached one. When storing is
				// off, any saved wallet entry is deleted, so switching the setting off erases the
				// stored password on the next login.
				if (hibiscus_storePins) {
					if (hibiscus_Wallet.get(wallet_Alias) != null) {
						PassCache.put(login_Benutzer, hibiscus_Wallet.get(wallet_Alias).toString());
					}
					login_Passwort = PassCache.get(login_Benutzer);
				} else {
					if (hibiscus_Wallet.get(wallet_Alias) != null) {
						hibiscus_Wallet.set(wallet_Alias, null);
					}
				}
				try {
					// The dialog is only shown when neither store produced a usable password.
					if (StringCharUtils.isNullOrEmptyOrNothing(login_Passwort)) {
						String LogUserString = login_Benutzer.substring(0, 4) + "*******";
						Logger.info("Api-Passwort für Api-Anmeldekennung " + LogUserString + " wird abgefragt ...");
						login_Passwort = WebDialogs.askApiPIN(3, 25, logoPath);
					}
				} catch (OperationCanceledException err) {
					// user
					isSelfException = true;
					throw new OperationCanceledException(institutAlias + "-Authentifizierung fehlgeschlagen! API-Passwort Eingabe vom Benutzer abgebrochen (" + err.getClass().getSimpleName() + ")");
				} catch (Exception error) {
					// system
					isSelfException = true;
					throw new Exception(institutAlias + "-Authentifizierung fehlgeschlagen! " + ExceptionUtils.getStackTrace(error));
				}
			}
			while (login_Passwort == null);

			// The password is written back only after it was obtained, so a cancelled or failed
			// prompt leaves both stores as the loop left them.
			if (hibiscus_cachePins) {
				PassCache.put(login_Benutzer, login_Passwort);
			}
			if (hibiscus_storePins) {
				hibiscus_Wallet.set(wallet_Alias, login_Passwort);
			}
			return login_Passwort;
		} catch (Exception error) {
			// Cancellations keep their type for the caller. Other messages built above are
			// rewrapped with the message only, while unexpected failures get their full stack
			// trace appended.
			if (isSelfException) {
				// a cancellation keeps its type
				throw error instanceof OperationCanceledException ? error : new Exception(error.getMessage());
			} else {
				throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}

	/**
	 * Forgets the remembered password under the same cache key and wallet alias that Login uses,
	 * touching only the stores whose setting is on. A user name that is too short returns silently
	 * instead of throwing.
	 */
	public static void resetPassword(Konto konto, ProgressMonitor monitor, String InstitutAlias, String login_Benutzer) throws Exception {
		boolean isSelfException = false;
		if (StringCharUtils.isNullOrEmptyOrNothing(login_Benutzer) || login_Benutzer.length() < 4) {
			return;
		}
		try {
			Logger.info("Passwort-Reset der API-Authentifizierung zur Anmeldekennung " + login_Benutzer.substring(0, 4) + "*******");

			Wallet hibiscus_Wallet = Settings.getWallet();
			boolean hibiscus_cachePins = Settings.getCachePin();
			boolean hibiscus_storePins = Settings.getStorePin();
			Logger.debug("Einstellung von Hibiscus zum Passwort Zwischenspeichern ist: " + hibiscus_cachePins);
			Logger.debug("Einstellung von Hibiscus zu Passwort in Wallet speichern ist: " + hibiscus_storePins);

			String wallet_Alias = "mashup." + InstitutAlias.toLowerCase() + "." + StringCharUtils.createMD5Hash(konto.getBLZ() + "." + login_Benutzer, WebLogger.class);
			String login_Passwort = null;
			// null is put in, not removed, and Login treats that like a missing key, so it
			// prompts.
			if (hibiscus_cachePins) {
				PassCache.put(login_Benutzer, login_Passwort);
			}
			if (hibiscus_storePins) {
				hibiscus_Wallet.set(wallet_Alias, login_Passwort);
			}
		} catch (Exception error) {
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}
}
