/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): the file helpers the
 * project calls, written from their callers.
 */
package de.lannelor.finance.websync.utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

public class FileSysUtils {

	/** The user's desktop folder, ending with the separator (callers append names directly). */
	public static String getUsersDesktop() {
		String home = System.getProperty("user.home");
		File desktop = new File(home, "Desktop");
		File schreibtisch = new File(home, "Schreibtisch");
		if (!desktop.isDirectory() && schreibtisch.isDirectory())
			desktop = schreibtisch;
		return desktop.getAbsolutePath() + File.separator;
	}

	/** Deletes a file or a folder with all its content; a missing target is no error. */
	public static void forceDeleteTarget(File target) throws IOException {
		if (target == null || !target.exists())
			return;
		FileUtils.forceDelete(target);
	}

	/**
	 * The newest files with the given extension in the folder, newest first, at most count of them;
	 * null when the folder does not exist.
	 */
	public static File[] getTheNewestFiles(String folder, String extension, int count) {
		File dir = new File(folder);
		String suffix = "." + extension.toLowerCase();
		File[] files = dir.listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(suffix));
		if (files == null)
			return null;
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
		return Arrays.copyOf(files, Math.min(count, files.length));
	}
}
