/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): transaction fetch of
 * LeasePlan Bank on the stand-in bank (standin.Bank, stubs/standin-bank), not the real bank's web site.
 */
package de.lannelor.finance.websync.institute.leaseplanbank;

import java.util.ArrayList;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

import de.lannelor.finance.websync.standin.Bank;

public class WebPull {

	/**
	 * Balance and transactions from fromDate to toDate (dd.MM.yyyy) of the account with this number and sub-account (Tagesgeld, Festgeld).
	 * Returns the list DataWorker.syncDataAndAccount takes.
	 */
	public static ArrayList<Object> getTransData(WebClient webClient, String accountNumber, String subAccount, String fromDate, String toDate, HtmlPage postLoginPage, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		return Bank.fetch(webClient, WebAuth.HOST, fromDate, toDate, logger, monitor, accountNumber, subAccount);
	}
}
