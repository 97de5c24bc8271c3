/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): SEPA transfer of
 * Santander Consumer Bank on the stand-in bank (standin.Bank, stubs/standin-bank), not the real bank's web site.
 */
package de.lannelor.finance.websync.institute.santanderconsumerbank;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.openqa.selenium.WebDriver;

import de.lannelor.finance.websync.standin.Bank;

public class WebTransfer {

	/**
	 * Sends a transfer from the account with this IBAN and sub-account and confirms it as the bank asks
	 * (mTAN through the dialogs class). The stand-in bank books at once, so a date after today is
	 * refused. Returns the bank's confirmation text; the bank's message is thrown when it refuses,
	 * OperationCanceledException when the user cancels.
	 */
	public static String sendTransfer(WebDriver webDriver, String iban, String subAccount, String recipientName, String recipientIban, String recipientBic,
			double amount, String purpose, Date executionDate, String logoPath, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		if (executionDate != null && new SimpleDateFormat("yyyyMMdd").format(executionDate).compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) > 0)
			throw new Exception("Terminüberweisungen (Termin " + new SimpleDateFormat("dd.MM.yyyy").format(executionDate) + ") werden nicht unterstützt");
		return Bank.transfer(webDriver, WebAuth.HOST, new String[] { iban, subAccount }, recipientName, recipientIban, recipientBic, amount, purpose, logoPath,
				logger, monitor, dialogs);
	}
}
