/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): SEPA transfer of
 * N26 on the stand-in bank (standin.Bank, stubs/standin-bank), not the real bank's web site.
 */
package de.lannelor.finance.websync.institute.n26;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.htmlunit.WebClient;

import de.lannelor.finance.websync.standin.Bank;

public class WebTransfer {

	/**
	 * Sends a transfer from the account with this number and IBAN and confirms it as the bank asks
	 * (Banking-App through the dialogs class). The stand-in bank books at once, so a date after today is
	 * refused. Returns the bank's confirmation text; the bank's message is thrown when it refuses,
	 * OperationCanceledException when the user cancels.
	 */
	public static String sendTransfer(WebClient webClient, String accountNumber, String iban, String recipientName, String recipientIban, String recipientBic,
			double amount, String purpose, Date executionDate, String logoPath, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		if (executionDate != null && new SimpleDateFormat("yyyyMMdd").format(executionDate).compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) > 0)
			throw new Exception("Terminüberweisungen (Termin " + new SimpleDateFormat("dd.MM.yyyy").format(executionDate) + ") werden nicht unterstützt");
		return Bank.transfer(webClient, WebAuth.HOST, new String[] { accountNumber, iban }, recipientName, recipientIban, recipientBic, amount, purpose, logoPath,
				logger, monitor, dialogs);
	}
}
