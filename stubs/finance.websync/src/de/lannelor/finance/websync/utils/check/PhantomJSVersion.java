/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): checks the installed
 * PhantomJS against the minimum version the caller gives.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.standin.Versions;

public class PhantomJSVersion {

	/** Runs "phantomjs --version" of the binary named by phantomjs.binary.path, else /usr/bin/phantomjs. */
	public static void Check(String minVersion, Class<?> logger, Class<?> monitor) throws Exception {
		Versions.check("PhantomJS", Versions.ofProgram(Versions.path("phantomjs.binary.path", "/usr/bin/phantomjs")), minVersion, logger, monitor);
	}
}
