/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): transaction fetch of
 * Santander Consumer Bank on the stand-in bank (standin.Bank, stubs/standin-bank), not the real bank's web site.
 */
package de.lannelor.finance.websync.institute.santanderconsumerbank;

import java.util.ArrayList;

import com.browserup.bup.BrowserUpProxy;

import org.openqa.selenium.WebDriver;

import de.lannelor.finance.websync.standin.Bank;

public class WebPull {

	/**
	 * Balance and transactions from fromDate to toDate (dd.MM.yyyy) of the account with this IBAN
	 * and sub-account. The stand-in reads the pages; it does not need the proxy's recordings.
	 * Returns the list DataWorker.syncDataAndAccount takes.
	 */
	public static ArrayList<Object> getTransData(WebDriver webDriver, String iban, String subAccount, String fromDate, String toDate, BrowserUpProxy browserupProxy, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		return Bank.fetch(webDriver, WebAuth.HOST, fromDate, toDate, logger, monitor, iban, subAccount);
	}
}
