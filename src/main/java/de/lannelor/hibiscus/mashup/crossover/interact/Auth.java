/*
 * Resolves a password for the account's customer number, then invokes the bank's login class by
 * reflection and returns what it produced: an HtmlUnit page, a Selenium driver or a JSON answer.
 * The three public entry points differ only in how they cast or wrap that result; all of them run
 * through login. Hibiscus' cache and wallet settings are read on every call. The static PassCache
 * and the wallet are filled only after the bank accepted the password, and resetPassword clears
 * them after a failed run so that the next login prompts again.
 */
package de.lannelor.hibiscus.mashup.crossover.interact;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.security.Wallet;
import de.willuhn.jameica.system.OperationCanceledException;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.ProgressMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.http.HttpClient;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;
import org.openqa.selenium.WebDriver;

/**
 * Web-Login der Collectors: holt das Passwort zur Anmeldekennung (Kundennummer des Kontos) aus dem
 * Cache, dem Hibiscus-Wallet oder vom Benutzer und ruft damit die statische Methode check der
 * Login-Klasse (WebAuth) der Bank auf.
 */
public class Auth {

	/**
	 * Keyed by login name. Holds "" when PIN caching is off and null after resetPassword; lives for
	 * the whole JVM.
	 */
	static Map<String, String> PassCache = new HashMap<String, String>();

	/** Login name and password of the last login; SysUtils masks them in support packs. */
	protected static String currentUsername = null;
	protected static String currentPassword = null;

	/**
	 * Login with the HtmlUnit WebClient; returns the page the bank shows after the login.
	 */
	public static HtmlPage htmlunitLogin(Konto konto, ProgressMonitor monitor, WebClient mashupWebClient, String institutAlias, String logoPath, String loginURL, Class<?> webAuth,
			String extra, int waitSeconds, int submitMode) throws Exception {
		// The cast requires the login class to return an HtmlPage or null for HtmlUnit engines;
		// any other type throws ClassCastException.
		return (HtmlPage) login(konto, monitor, mashupWebClient, institutAlias, logoPath, loginURL, webAuth, extra, waitSeconds, submitMode);
	}

	/**
	 * Login with the Selenium WebDriver; returns the WebDriver to use from now on.
	 */
	public static WebDriver seleniumLogin(Konto konto, ProgressMonitor monitor, WebDriver seleniumWebDriver, String institutAlias, String logoPath, String loginURL,
			Class<?> webAuth, String extra, int waitSeconds, int submitMode) throws Exception {
		Object result = login(konto, monitor, seleniumWebDriver, institutAlias, logoPath, loginURL, webAuth, extra, waitSeconds, submitMode);
		// If the login class returns anything other than a WebDriver, including null, the driver
		// passed in is kept, so the caller always gets a driver back.
		return result instanceof WebDriver ? (WebDriver) result : seleniumWebDriver;
	}

	/**
	 * Login with the HttpClient of the entry; returns the client with the bank's session answer.
	 */
	public static Map.Entry<HttpClient, JSONObject> jsonLogin(Konto konto, ProgressMonitor monitor, Map.Entry<HttpClient, JSONObject> mashupHttpJson, String institutAlias,
			String logoPath, String loginURL, Class<?> webAuth, String extra, int waitSeconds, int submitMode) throws Exception {
		Object result = login(konto, monitor, mashupHttpJson.getKey(), institutAlias, logoPath, loginURL, webAuth, extra, waitSeconds, submitMode);
		// The entry keeps the original HttpClient, and only the JSON half is replaced by the check
		// result, which must be a JSONObject or null for the cast to succeed.
		return new AbstractMap.SimpleEntry<HttpClient, JSONObject>(mashupHttpJson.getKey(), (JSONObject) result);
	}

	/**
	 * Asks for the password and calls webAuth.check(engine, user, password, loginURL, extra,
	 * waitSeconds, submitMode, logoPath, WebLogger, WebProgressMonitor, WebDialogs). The password is
	 * kept (cache, wallet) only after the bank accepted it; the bank's message is thrown otherwise.
	 */
	private static Object login(Konto konto, ProgressMonitor monitor, Object engine, String institutAlias, String logoPath, String loginURL, Class<?> webAuth, String extra,
			int waitSeconds, int submitMode) throws Exception {
		// Marks exceptions that were already turned into user-facing messages here; the outer
		// catch then passes on only their message instead of a full stack trace.
		boolean isSelfException = false;
		String login_Benutzer = konto.getKundennummer();
		// This is checked before the try block, so the ApplicationException leaves unwrapped,
		// unlike every later failure, which is rethrown as a plain Exception.
		if (StringCharUtils.isNullOrEmptyOrNothing(login_Benutzer)) {
			throw new ApplicationException("Die Anmeldekennung (Kundennummer) ist im Konto nicht gesetzt");
		}
		String LogUserString = maskUser(login_Benutzer);
		try {
			Wallet hibiscus_Wallet = Settings.getWallet();
			boolean hibiscus_cachePins = Settings.getCachePin();
			boolean hibiscus_storePins = Settings.getStorePin();
			Logger.debug("Einstellung von Hibiscus zum Passwort Zwischenspeichern ist: " + hibiscus_cachePins);
			Logger.debug("Einstellung von Hibiscus zu Passwort in Wallet speichern ist: " + hibiscus_storePins);

			// Same key as in ApiAuth and resetPassword, e.g. "mashup.barclays.<md5 of BLZ.user>".
			String wallet_Alias = walletAlias(konto, institutAlias, login_Benutzer);
			monitor.log("Web-Authentifizierung mit Anmeldekennung " + LogUserString + " auf " + loginURL + " ...");

			String login_Passwort = null;
			// Repeats only while the password is still null, e.g. when the dialog returns null.
			do {
				monitor.setPercentComplete(8);
				// Example: caching off, storing on, and the wallet holds the password; the wallet
				// value is copied into PassCache and used without a prompt. With both settings off
				// the password stays "" and the dialog is shown. With caching on and no entry, the
				// password is null.
				login_Passwort = "";
				if (hibiscus_cachePins) {
					login_Passwort = PassCache.get(login_Benutzer);
				} else {
					// With caching off, the entry is overwritten with "", so a password cached
					// while the setting was on is not reused.
					PassCache.put(login_Benutzer, "");
				}
				// A wallet value takes precedence over the session cache. With storing off, any old
				// wallet entry is removed.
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
					// The dialog appears only when neither the cache nor the wallet supplied a
					// password.
					if (StringCharUtils.isNullOrEmptyOrNothing(login_Passwort)) {
						Logger.info("Passwort für Anmeldekennung " + LogUserString + " wird abgefragt ...");
						login_Passwort = WebDialogs.askPassword(3, 99, institutAlias + ": Passwort für Anmeldekennung " + LogUserString);
					}
				} catch (OperationCanceledException err) {
					// user
					isSelfException = true;
					// The simple class name is appended so the text contains "OperationCanceled".
					// The outer catch turns this into a plain Exception and the type is lost, so
					// the collectors look for that word in the message to skip their error
					// screenshot.
					throw new OperationCanceledException(institutAlias + "-Authentifizierung fehlgeschlagen! Passwort Eingabe vom Benutzer abgebrochen (" + err.getClass().getSimpleName() + ")");
				} catch (Exception error) {
					// system
					isSelfException = true;
					throw new Exception(institutAlias + "-Authentifizierung fehlgeschlagen! " + ExceptionUtils.getStackTrace(error));
				}
			}
			while (login_Passwort == null);

			// These are recorded before the bank check, so they hold the last attempted
			// credentials even when the login is rejected.
			currentUsername = login_Benutzer;
			currentPassword = login_Passwort;

			// Login-Klasse der Bank aufrufen
			Object result;
			try {
				// The login class must declare a public static check with exactly this parameter
				// list. A missing or different method throws NoSuchMethodException, which is not
				// flagged as self-made, so it reaches the user with the full system stack trace.
				Method check = webAuth.getMethod("check", Object.class, String.class, String.class, String.class, String.class, int.class, int.class, String.class, Class.class,
						Class.class, Class.class);
				result = check.invoke(null, engine, login_Benutzer, login_Passwort, loginURL, extra, waitSeconds, submitMode, logoPath, WebLogger.class, WebProgressMonitor.class,
						WebDialogs.class);
			} catch (InvocationTargetException err) {
				// The bank's message (wrong password, wrong TAN, ...) goes to the user as it is.
				isSelfException = true;
				// Reflection wraps whatever check throws; unwrapping the cause lets the bank's own
				// text reach the message.
				Throwable cause = err.getCause() == null ? err : err.getCause();
				Logger.warn(institutAlias + "-Login mit Anmeldekennung " + LogUserString + " fehlgeschlagen: " + cause.getMessage());
				// A cancellation inside the login class keeps its class name in the text, so the
				// same "OperationCanceled" match works for it.
				if (cause instanceof OperationCanceledException) {
					throw new OperationCanceledException(institutAlias + "-Authentifizierung abgebrochen: " + cause.getMessage() + " (" + cause.getClass().getSimpleName() + ")");
				}
				throw new Exception(institutAlias + "-Login fehlgeschlagen! " + cause.getMessage());
			}

			// This point is reached only after check returned normally, so a rejected password is
			// never cached or stored.
			if (hibiscus_cachePins) {
				PassCache.put(login_Benutzer, login_Passwort);
			}
			if (hibiscus_storePins) {
				hibiscus_Wallet.set(wallet_Alias, login_Passwort);
			}
			return result;
		} catch (Exception error) {
			// Self-made errors keep only their message and drop the stack trace. Anything else,
			// such as a failing Settings or wallet call, is reported with the full stack trace.
			// Either way the caller receives a plain Exception, even for a cancellation.
			if (isSelfException) {
				throw new Exception(error.getMessage());
			} else {
				throw new Exception("Fehlermeldung des Systems: " + ExceptionUtils.getStackTrace(error));
			}
		}
	}

	/**
	 * Clears the stored password so the next login asks for it again. It only touches the cache or
	 * wallet whose setting is currently enabled.
	 */
	public static void resetPassword(Konto konto, ProgressMonitor monitor, String InstitutAlias, String login_Benutzer) throws Exception {
		boolean isSelfException = false;
		// An empty customer number returns silently, because no cache or wallet key can be built
		// for it.
		if (StringCharUtils.isNullOrEmptyOrNothing(login_Benutzer)) {
			return;
		}
		try {
			Logger.info("Passwort-Reset der Web-Authentifizierung zur Anmeldekennung " + maskUser(login_Benutzer));

			Wallet hibiscus_Wallet = Settings.getWallet();
			boolean hibiscus_cachePins = Settings.getCachePin();
			boolean hibiscus_storePins = Settings.getStorePin();
			Logger.debug("Einstellung von Hibiscus zum Passwort Zwischenspeichern ist: " + hibiscus_cachePins);
			Logger.debug("Einstellung von Hibiscus zu Passwort in Wallet speichern ist: " + hibiscus_storePins);

			String wallet_Alias = walletAlias(konto, InstitutAlias, login_Benutzer);
			String login_Passwort = null;
			// The entry is set to null rather than removed, and the next login then finds null in
			// the cache and prompts. With caching off nothing is touched here, because login
			// overwrites the entry with "" anyway.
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

	private static String walletAlias(Konto konto, String institutAlias, String login_Benutzer) throws Exception {
		// Lowercasing makes the key independent of the short name's capitals, so "Advanzia" and
		// "advanzia" share one entry. BLZ and login name appear in the key only as an MD5 hash.
		return "mashup." + institutAlias.toLowerCase() + "." + StringCharUtils.createMD5Hash(konto.getBLZ() + "." + login_Benutzer, WebLogger.class);
	}

	/** "12345678" becomes "1234*******"; shorter names show fewer characters. */
	private static String maskUser(String login_Benutzer) {
		// At most half the name is shown, capped at four characters. Example: "abc" has length 3,
		// so 3/2 = 1 character is shown, giving "a*******". The seven stars never vary with the
		// length.
		return login_Benutzer.substring(0, Math.min(4, login_Benutzer.length() / 2)) + "*******";
	}
}
