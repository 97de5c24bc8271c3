/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): the download helper the
 * project calls, written from its caller.
 */
package de.lannelor.finance.websync.utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import de.lannelor.finance.websync.standin.Callbacks;

public class OnlineUtils {

	/**
	 * Downloads the URL to the target file and checks it against the checksum published beside it
	 * (URL + ".sha1" for "SHA-1", ".md5" for "MD5", ...). On a mismatch the file is deleted and an
	 * exception thrown.
	 */
	public static void downloadFromURLandVerifyWithChecksum(String url, String targetPath, String algorithm, Class<?> logger) throws Exception {
		File target = new File(targetPath);
		File part = new File(targetPath + ".part");
		Callbacks.log(logger, "info", "Lade herunter: " + url);
		try (InputStream in = new URL(url).openStream()) {
			Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String expected;
		try (InputStream in = new URL(url + "." + algorithm.replace("-", "").toLowerCase()).openStream()) {
			expected = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim().split("\\s+")[0].toLowerCase();
		}
		MessageDigest md = MessageDigest.getInstance(algorithm);
		StringBuilder actual = new StringBuilder();
		for (byte b : md.digest(Files.readAllBytes(part.toPath())))
			actual.append(String.format("%02x", b & 0xff));
		if (!actual.toString().equals(expected)) {
			Files.deleteIfExists(part.toPath());
			throw new Exception("Prüfsumme (" + algorithm + ") der heruntergeladenen Datei stimmt nicht: " + url);
		}
		Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Callbacks.log(logger, "info", "Heruntergeladen und geprüft: " + target.getAbsolutePath());
	}
}
