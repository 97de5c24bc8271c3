/*
 * STAND-IN for the companion plug-in Finance.Websync (not the real thing): public static data
 * of the Miles & More credit card (Deutsche Kreditbank AG), read by reflection by
 * MashupChecker, WebSynchronizeBackend and the account wizard of Hibiscus Mashup.
 */
package de.lannelor.finance.websync.institute.milesandmore;

import java.util.ArrayList;
import java.util.Arrays;

public class InstitutOptions {

	// Zuordnung eines Kontos (BLZ oder BIC)
	public static final String BLZ = "12030000";
	public static final String BIC = "BYLADEM1001";

	// Benötigte Engines (htmlunit, selenium, browserupproxy, phantomjs, pdfbox, poi); ein Ausschluss ist
	// ein Teiltext von "BLZ;BIC;Kontonummer;Unterkonto" (Selenium, HTMLUnit, PDFBox, POI: bis zu zwei,
	// durch Komma getrennt)
	public static final String neededEngines = "selenium";
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludeBrowserUpProxyOn = "";

	// Kontoassistent
	public static final String LONG_NAME = "Miles && More Kreditkarte (Deutsche Kreditbank AG)";
	public static final String SHORT_NAME = "Miles && More";
	public static final String LOGO_PATH = "institutlogo-milesandmore.png";
	public static final String AD_URL = "https://www.miles-and-more.com";
	public static final String ACCOUNTTYPE1 = "";
	public static final String ACCOUNTTYPE2 = "";
	public static final String IBAN = "";
	public static final String ACCOUNTNR_NOTE = "";
	public static final String USERNAME_NOTE = "Ihr Benutzername f\u00fcr das Kreditkarten-Banking von Miles && More.";
	public static final String SUBACCOUNTNR_NOTE = "Die 16-stellige Nummer Ihrer Kreditkarte (ohne Leerzeichen).";
	public static final String EXTRAATTRIBUTES_NOTE = "";
	public static final boolean NEED_CREDITCARDNR = true;
	public static final boolean NEED_SUBACCOUNTNR = true;
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>(Arrays.asList("0029995552"));
	public static final ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>();
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>();

	public InstitutOptions() {
	}
}
