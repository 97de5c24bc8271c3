/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): transaction fetch of
 * American Express on the stand-in bank (standin.Bank, stubs/standin-bank), not the real bank's web site.
 */
package de.lannelor.finance.websync.institute.americanexpress;

import java.util.ArrayList;

import org.openqa.selenium.WebDriver;

import de.lannelor.finance.websync.standin.Bank;

public class WebPull {

	/**
	 * Balance and transactions from fromDate to toDate (dd.MM.yyyy) of the card cardNumber.
	 * Returns the list DataWorker.syncDataAndAccount takes.
	 */
	public static ArrayList<Object> getTransData(WebDriver webDriver, String cardNumber, String fromDate, String toDate, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		return Bank.fetch(webDriver, WebAuth.HOST, fromDate, toDate, logger, monitor, cardNumber);
	}
}
