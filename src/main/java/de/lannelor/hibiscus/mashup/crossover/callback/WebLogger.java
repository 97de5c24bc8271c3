/*
 * Each static method forwards its message unchanged to the Logger method of the same level, and
 * for error(message, t) also the throwable; none filters, formats or adds context.
 */
package de.lannelor.hibiscus.mashup.crossover.callback;

import de.willuhn.logging.Logger;

/**
 * Logger delegation class: Finance.Websync is handed this class and calls its static methods, so
 * its messages land in Jameica's log.
 */
public class WebLogger {

	public static void trace(String message) {
		Logger.trace(message);
	}

	public static void debug(String message) {
		Logger.debug(message);
	}

	public static void info(String message) {
		Logger.info(message);
	}

	public static void warn(String message) {
		Logger.warn(message);
	}

	public static void error(String message) {
		Logger.error(message);
	}

	public static void error(String message, Throwable t) {
		Logger.error(message, t);
	}
}
