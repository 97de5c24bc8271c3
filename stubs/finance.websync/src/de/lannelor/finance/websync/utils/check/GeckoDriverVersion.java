/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): checks the installed
 * GeckoDriver against the minimum version the caller gives.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.standin.Versions;

public class GeckoDriverVersion {

	/** Runs "geckodriver --version" of the driver named by webdriver.gecko.driver, else /usr/bin/geckodriver. */
	public static void check(String minVersion, Class<?> logger, Class<?> monitor) throws Exception {
		Versions.check("GeckoDriver", Versions.ofProgram(Versions.path("webdriver.gecko.driver", "/usr/bin/geckodriver")), minVersion, logger, monitor);
	}
}
