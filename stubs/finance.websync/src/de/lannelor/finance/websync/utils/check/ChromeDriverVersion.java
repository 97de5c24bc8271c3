/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): checks the installed
 * ChromeDriver against the minimum version the caller gives.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.standin.Versions;

public class ChromeDriverVersion {

	/** Runs "chromedriver --version" of the driver named by chromedriver.binary.path, else /usr/bin/chromedriver. */
	public static void check(String minVersion, Class<?> logger, Class<?> monitor) throws Exception {
		Versions.check("ChromeDriver", Versions.ofProgram(Versions.path("chromedriver.binary.path", "/usr/bin/chromedriver")), minVersion, logger, monitor);
	}
}
