/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): transaction fetch of
 * Barclays on the stand-in bank (standin.Bank, stubs/standin-bank), not the real bank's web site.
 */
package de.lannelor.finance.websync.institute.barclays;

import java.util.ArrayList;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

import de.lannelor.finance.websync.standin.Bank;

public class WebPull_Tg {

	/**
	 * Balance and transactions from fromDate to toDate (dd.MM.yyyy) of the account named subAccount.
	 * Returns the list DataWorker.syncDataAndAccount takes.
	 */
	public static ArrayList<Object> getTransData(WebClient webClient, String subAccount, String fromDate, String toDate, HtmlPage postLoginPage, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		return Bank.fetch(webClient, WebAuth_Tg.HOST, fromDate, toDate, logger, monitor, subAccount);
	}
}
