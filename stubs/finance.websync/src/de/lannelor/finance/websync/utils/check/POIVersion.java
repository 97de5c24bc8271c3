/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): checks the installed
 * POI against the minimum version the caller gives.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.standin.Versions;

public class POIVersion {

	/** Reads the version of the Apache POI jar on the class path. */
	public static void check(String minVersion, Class<?> logger, Class<?> monitor) throws Exception {
		Versions.check("POI", Versions.ofLibrary("org.apache.poi.Version"), minVersion, logger, monitor);
	}
}
