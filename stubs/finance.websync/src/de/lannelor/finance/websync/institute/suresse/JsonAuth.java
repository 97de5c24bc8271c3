/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): login and logout of
 * Suresse Direkt Bank through the JSON API of the stand-in bank (standin.Bank, stubs/standin-bank),
 * not the real bank.
 */
package de.lannelor.finance.websync.institute.suresse;

import java.net.http.HttpClient;

import de.lannelor.finance.websync.standin.Bank;

public class JsonAuth {

	static final String API = "https://secure.suressedirektbank.de/xclde/webapi/";
	static final String SESSION_URL = API + "login/1/usersession";

	/**
	 * Login member the project's Auth invokes by reflection (the same signature for every bank):
	 * engine is the HttpClient; logs in at url, with the bank's TAN step. Returns the session
	 * answer (JSONObject).
	 */
	public static Object check(Object engine, String user, String password, String url, String extra, int waitSeconds, int submitMode, String logoPath,
			Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		return Bank.jsonLogin((HttpClient) engine, url, user, password, logoPath, logger, monitor, dialogs);
	}

	/** Ends the session; oneTimeAuthValue is not needed by the stand-in bank. */
	public static void closeSession(HttpClient httpClient, String oneTimeAuthValue, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		Bank.jsonLogout(httpClient, SESSION_URL, logger, monitor);
	}
}
