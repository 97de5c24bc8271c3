/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): login and logout of
 * Akbank on the stand-in bank (standin.Bank, stubs/standin-bank), not the real bank's web site.
 */
package de.lannelor.finance.websync.institute.akbank;

import org.htmlunit.WebClient;

import de.lannelor.finance.websync.standin.Bank;

public class WebAuth {

	static final String HOST = "online.akbank.de";

	/**
	 * Login member the project's Auth invokes by reflection (the same signature for every bank):
	 * logs in at url with user and password, with the bank's TAN or app step.
	 * Returns the account overview (HtmlPage).
	 */
	public static Object check(Object engine, String user, String password, String url, String extra, int waitSeconds, int submitMode, String logoPath,
			Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		return Bank.login(engine, url, user, password, extra, waitSeconds, submitMode, logoPath, logger, monitor, dialogs);
	}

	/** Ends the session; oneTimeAuthValue is not needed by the stand-in bank. */
	public static void logout(WebClient webClient, String oneTimeAuthValue, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		Bank.logout(webClient, HOST, logger, monitor);
	}
}
