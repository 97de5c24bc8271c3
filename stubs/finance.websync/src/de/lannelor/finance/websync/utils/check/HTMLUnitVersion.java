/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): checks the installed
 * HtmlUnit against the minimum version the caller gives.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.standin.Versions;

public class HTMLUnitVersion {

	/** Reads the version of the HtmlUnit jar on the class path. */
	public static void check(String minVersion, Class<?> logger, Class<?> monitor) throws Exception {
		Versions.check("HtmlUnit", Versions.ofLibrary("org.htmlunit.WebClient"), minVersion, logger, monitor);
	}
}
