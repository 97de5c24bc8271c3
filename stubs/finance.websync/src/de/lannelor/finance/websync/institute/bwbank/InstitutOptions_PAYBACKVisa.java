/*
 * STAND-IN for the companion plug-in Finance.Websync (not the real thing): public static data
 * of the PAYBACK Visa credit card of Baden-Wuerttembergische Bank, read by reflection by
 * MashupChecker, WebSynchronizeBackend and the account wizard of Hibiscus Mashup.
 */
package de.lannelor.finance.websync.institute.bwbank;

import java.util.ArrayList;

public class InstitutOptions_PAYBACKVisa {

	// Zuordnung eines Kontos (BLZ oder BIC)
	public static final String BLZ = "60050101";
	public static final String BIC = "SOLADEST600";

	// Benötigte Engines (htmlunit, selenium, browserupproxy, phantomjs, pdfbox, poi); ein Ausschluss ist
	// ein Teiltext von "BLZ;BIC;Kontonummer;Unterkonto" (Selenium, HTMLUnit, PDFBox, POI: bis zu zwei,
	// durch Komma getrennt)
	public static final String neededEngines = "htmlunit";
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludeBrowserUpProxyOn = "";

	// Kontoassistent
	public static final String LONG_NAME = "BW-Bank - PAYBACK VISA Karte";
	public static final String SHORT_NAME = "PAYBACK Visa";
	public static final String LOGO_PATH = "institutlogo-bwbank-paybackvisa.png";
	public static final String AD_URL = "https://www.payback.de";
	public static final String ACCOUNTTYPE1 = "";
	public static final String ACCOUNTTYPE2 = "";
	public static final String IBAN = "";
	public static final String ACCOUNTNR_NOTE = "Ihre Kreditkarte hat keine eigene Kontonummer: geben Sie eine beliebige Zahl an (z.B. die letzten 10 Ziffern der Kartennummer); sie dient nur der Unterscheidung in Hibiscus.";
	public static final String USERNAME_NOTE = "Ihre Anmeldekennung (Benutzername oder Kundennummer) f\u00fcr das Online-Banking der BW-Bank (Kreditkarten-Banking).";
	public static final String SUBACCOUNTNR_NOTE = "Die 16-stellige Nummer Ihrer Kreditkarte (ohne Leerzeichen).";
	public static final String EXTRAATTRIBUTES_NOTE = "";
	public static final boolean NEED_CREDITCARDNR = true;
	public static final boolean NEED_SUBACCOUNTNR = true;
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>();
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>();

	public InstitutOptions_PAYBACKVisa() {
	}
}
