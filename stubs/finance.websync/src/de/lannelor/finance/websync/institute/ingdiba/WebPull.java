/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): balance fetch of ING
 * on the stand-in bank (standin.Bank, stubs/standin-bank), not the real bank's web site.
 */
package de.lannelor.finance.websync.institute.ingdiba;

import java.util.ArrayList;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

import de.lannelor.finance.websync.standin.Bank;

public class WebPull {

	/**
	 * Balance of the account with this number and IBAN, read from its statement page from
	 * fromDate (dd.MM.yyyy) until today. ING accounts are balance-only: the list
	 * DataWorker.syncDataAndAccount takes is returned with its 12 header entries (booked and
	 * available balance, sum of unbooked amounts) and without transaction rows.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Object> getBalanceData(WebClient webClient, String accountNumber, String iban, String fromDate, HtmlPage postLoginPage,
			Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		ArrayList<Object> list = Bank.fetch(webClient, WebAuth.HOST, fromDate, "", logger, monitor, accountNumber, iban);
		list.subList(12, list.size()).clear();
		((ArrayList<Object>) list.get(10)).set(1, Integer.valueOf(0));
		return list;
	}
}
