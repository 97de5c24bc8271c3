/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): the zip helper the
 * project calls, written from its caller.
 */
package de.lannelor.finance.websync.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.lannelor.finance.websync.standin.Callbacks;

public class ZipFileUtils {

	/**
	 * Packs every file below the folder into the zip file. With includeFolder the entries start with
	 * the folder's own name, otherwise with its content.
	 */
	public static void compressDirectory(File folder, boolean includeFolder, File zipFile, Class<?> logger) throws IOException {
		Path root = includeFolder ? folder.toPath().getParent() : folder.toPath();
		if (zipFile.getParentFile() != null)
			zipFile.getParentFile().mkdirs();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder.toPath())) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Path file : files) {
				String name = root.relativize(file).toString().replace(File.separatorChar, '/');
				zip.putNextEntry(new ZipEntry(name));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		Callbacks.log(logger, "debug", "Zip-Archiv erstellt: " + zipFile.getAbsolutePath() + " (" + files.size() + " Dateien)");
	}
}
