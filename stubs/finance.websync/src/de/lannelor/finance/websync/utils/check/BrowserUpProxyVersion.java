/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): checks the installed
 * BrowserUp-Proxy against the minimum version the caller gives.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.standin.Versions;

public class BrowserUpProxyVersion {

	/** Reads the version of the BrowserUp proxy jar on the class path (its file name). */
	public static void check(String minVersion, Class<?> logger, Class<?> monitor) throws Exception {
		Versions.check("BrowserUp-Proxy", Versions.ofLibrary("com.browserup.bup.BrowserUpProxyServer"), minVersion, logger, monitor);
	}
}
