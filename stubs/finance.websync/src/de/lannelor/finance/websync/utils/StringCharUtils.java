/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): the string helpers the
 * project calls, written from their callers.
 */
package de.lannelor.finance.websync.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.lannelor.finance.websync.standin.Callbacks;

public class StringCharUtils {

	private static final Pattern URL = Pattern.compile("(?i)\\b(?:https?://|www\\.)[^\\s<>\"']+");

	/** true for null and "". */
	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/** true for null, "" and text of blanks only (non-breaking spaces count as blanks). */
	public static boolean isNullOrEmptyOrNothing(String text) {
		return text == null || text.replace('\u00a0', ' ').trim().isEmpty();
	}

	/** Rounds half up to the given number of decimals; NaN and infinities stay as they are. */
	public static double mathRound(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return value;
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/** Lower-case hex MD5 of the UTF-8 bytes of the text. */
	public static String createMD5Hash(String text, Class<?> logger) throws Exception {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			Callbacks.log(logger, "error", "MD5-Hash konnte nicht erstellt werden: " + e.getMessage());
			throw e;
		}
	}

	/** Joins every run of blanks, tabs and line breaks into one space and trims the ends. */
	public static String shrinkString(String text) {
		if (text == null)
			return null;
		return text.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
	}

	/** The first web address (http://, https:// or www.) in the text, or "" when there is none. */
	public static String extractUrl(String text) {
		if (text == null)
			return "";
		Matcher m = URL.matcher(text);
		if (!m.find())
			return "";
		return m.group().replaceAll("[.,;:!?)\\]]+$", "");
	}
}
