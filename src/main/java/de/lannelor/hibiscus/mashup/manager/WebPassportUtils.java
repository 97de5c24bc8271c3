/*
 * Holds process-wide parameters for creating web passports in one static Properties object. init
 * swaps in a fresh copy of the given properties, setParam adds or removes single entries, and the
 * getters read whatever set is current. The two writers are synchronized on the class.
 */
package de.lannelor.hibiscus.mashup.manager;

import java.util.Properties;

/**
 * Hält die Parameter der Web-Passports (z.B. den Dateinamen einer Passport-Datei), die beim
 * Erzeugen eines Passports gelesen werden.
 */
public class WebPassportUtils {

	private static Properties params = new Properties();

	/**
	 * Initialisiert die Parameter.
	 * 
	 * @param props die Start-Parameter.
	 */
	public static synchronized void init(Properties props) {
		// A new object replaces the old one, so keys missing from props are dropped. The entries
		// are copied, so later changes to the caller's props are not seen here, and null props
		// leaves the set empty.
		params = new Properties();
		if (props != null)
			params.putAll(props);
	}

	/**
	 * Liefert einen Parameter.
	 * 
	 * @param name Name des Parameters.
	 * @return Wert oder null.
	 */
	public static String getParam(String name) {
		return getParam(name, null);
	}

	/**
	 * Liefert einen Parameter oder den Default-Wert.
	 * 
	 * @param name Name des Parameters.
	 * @param def Default-Wert.
	 * @return Wert oder der Default-Wert.
	 */
	public static String getParam(String name, String def) {
		return params.getProperty(name, def);
	}

	/**
	 * Setzt einen Parameter, z.B. den Dateinamen der Passport-Datei vor dem Erzeugen des Passports.
	 * 
	 * @param name Name des Parameters.
	 * @param value Wert; null entfernt den Parameter.
	 */
	public static synchronized void setParam(String name, String value) {
		// Null removes the key, so getParam(name, "x") afterwards returns the default "x" instead
		// of an old value.
		if (value == null)
			params.remove(name);
		else
			params.setProperty(name, value);
	}
}
