/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): transaction fetch of
 * Suresse Direkt Bank through the JSON API of the stand-in bank (standin.Bank,
 * stubs/standin-bank), not the real bank.
 */
package de.lannelor.finance.websync.institute.suresse;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import de.lannelor.finance.websync.standin.Bank;

public class JsonPull {

	/**
	 * Balance and transactions from fromDate to toDate (dd.MM.yyyy) of the account with this IBAN
	 * and sub-account, read with the logged-in client of httpJson. Returns the list
	 * DataWorker.syncDataAndAccount takes.
	 */
	public static ArrayList<Object> getTransData(Map.Entry<HttpClient, JSONObject> httpJson, String iban, String subAccount, String fromDate, String toDate,
			Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		return Bank.jsonFetch(httpJson.getKey(), JsonAuth.API, fromDate, toDate, logger, monitor, iban, subAccount);
	}
}
