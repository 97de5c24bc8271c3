/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): checks the installed
 * PDFBox against the minimum version the caller gives.
 */
package de.lannelor.finance.websync.utils.check;

import de.lannelor.finance.websync.standin.Versions;

public class PDFBoxVersion {

	/** Reads the version of the PDFBox jar on the class path. */
	public static void check(String minVersion, Class<?> logger, Class<?> monitor) throws Exception {
		Versions.check("PDFBox", Versions.ofLibrary("org.apache.pdfbox.pdmodel.PDDocument"), minVersion, logger, monitor);
	}
}
