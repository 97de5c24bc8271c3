/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): checks the installed
 * Selenium against the minimum version the caller gives.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.standin.Versions;

public class SeleniumVersion {

	/** Reads the version of the Selenium jar on the class path. */
	public static void check(String minVersion, Class<?> logger, Class<?> monitor) throws Exception {
		Versions.check("Selenium", Versions.ofLibrary("org.openqa.selenium.WebDriver"), minVersion, logger, monitor);
	}
}
