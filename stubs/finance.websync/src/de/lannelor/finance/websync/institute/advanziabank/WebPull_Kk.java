/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): transaction fetch of
 * the Advanzia Bank credit cards on the stand-in bank (standin.Bank, stubs/standin-bank), not the
 * real bank's web site.
 */
package de.lannelor.finance.websync.institute.advanziabank;

import java.util.ArrayList;

import org.openqa.selenium.WebDriver;

import de.lannelor.finance.websync.standin.Bank;

public class WebPull_Kk {

	/**
	 * Balance and transactions from fromDate to toDate (dd.MM.yyyy) of the card of the login
	 * (subAccount: Kreditkarte, gebührenfrei.de or free.at; the login has this one card).
	 * Returns the list DataWorker.syncDataAndAccount takes.
	 */
	public static ArrayList<Object> getTransData(WebDriver webDriver, String subAccount, String fromDate, String toDate, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		return Bank.fetch(webDriver, WebAuth_Kk.HOST, fromDate, toDate, logger, monitor, subAccount);
	}
}
