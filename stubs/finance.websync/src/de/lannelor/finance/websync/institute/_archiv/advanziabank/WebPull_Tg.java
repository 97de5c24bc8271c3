/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): transaction fetch of
 * Advanzia Bank on the stand-in bank (standin.Bank, stubs/standin-bank), not the real bank's web site.
 */
package de.lannelor.finance.websync.institute._archiv.advanziabank;

import java.util.ArrayList;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

import de.lannelor.finance.websync.standin.Bank;

public class WebPull_Tg {

	/**
	 * Balance and transactions from fromDate to toDate (dd.MM.yyyy; empty: today) of the
	 * Tagesgeld account of the login customerNumber (the login has this one account).
	 * Returns the list DataWorker.syncDataAndAccount takes.
	 */
	public static ArrayList<Object> getTransData(WebClient webClient, String customerNumber, String fromDate, String toDate, HtmlPage postLoginPage, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		return Bank.fetch(webClient, WebAuth_Tg.HOST, fromDate, toDate, logger, monitor);
	}
}
