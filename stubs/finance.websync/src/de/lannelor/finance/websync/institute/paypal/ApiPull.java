/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): PayPal's NVP API
 * (GetBalance, TransactionSearch) on the stand-in bank (standin.Bank, stubs/standin-bank), not the
 * real PayPal.
 */
package de.lannelor.finance.websync.institute.paypal;

import java.util.ArrayList;

import org.htmlunit.WebClient;

import de.lannelor.finance.websync.standin.Bank;

public class ApiPull {

	static final String NVP_URL = "https://api-3t.paypal.com/nvp";

	/**
	 * EUR balance and the completed transactions from fromDate to toDate (dd.MM.yyyy), asked with
	 * the API credentials apiUser, apiPassword and apiSignature in windows of apiPeriod hours
	 * (empty: 720). customer (the PayPal login) is not needed by the API. Returns the list
	 * DataWorker.syncDataAndAccount takes, with each row's own running balance.
	 */
	public static ArrayList<Object> getTransData(WebClient webClient, String customer, String apiUser, String apiSignature, String apiPassword, String apiPeriod,
			String fromDate, String toDate, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		return Bank.nvpFetch(webClient, NVP_URL, apiUser, apiPassword, apiSignature, apiPeriod, fromDate, toDate, logger, monitor);
	}
}
