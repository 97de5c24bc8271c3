/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): page check of the
 * archived Moneyou sync against the stand-in bank's pages (standin.Bank), not the real bank.
 */
package de.lannelor.finance.websync.institute._archiv.moneyou;

import org.openqa.selenium.WebDriver;

import de.lannelor.finance.websync.standin.Bank;

public class WebUtils {

	/** Throws the bank's message when pageResponse is an error page or the login page. */
	public static void checkSeleniumResponseHasError(String pageResponse, WebDriver webDriver, Class<?> logger, Class<?> monitor, Class<?> dialogs) throws Exception {
		Bank.checkPageSource(pageResponse);
	}
}
