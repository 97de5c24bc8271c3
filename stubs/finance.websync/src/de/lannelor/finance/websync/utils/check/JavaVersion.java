/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): checks the installed
 * Java against the minimum version the caller gives.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.standin.Versions;

public class JavaVersion {

	/** Reads the system property java.version. */
	public static void check(String minVersion, Class<?> logger, Class<?> monitor) throws Exception {
		Versions.check("Java", System.getProperty("java.version"), minVersion, logger, monitor);
	}
}
