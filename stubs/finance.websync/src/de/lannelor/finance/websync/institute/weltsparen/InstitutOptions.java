/*
 * STAND-IN for the companion plug-in Finance.Websync (not the real thing): public static data
 * of WeltSparen (Raisin, account at MHB-Bank), read by reflection by
 * MashupChecker, WebSynchronizeBackend and the account wizard of Hibiscus Mashup.
 */
package de.lannelor.finance.websync.institute.weltsparen;

import java.util.ArrayList;

public class InstitutOptions {

	// Zuordnung eines Kontos (BLZ oder BIC)
	public static final String BLZ = "50330200";
	public static final String BIC = "MHBFDEFFXXX";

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
	public static final String LONG_NAME = "WeltSparen - Raisin GmbH";
	public static final String SHORT_NAME = "WeltSparen";
	public static final String LOGO_PATH = "institutlogo-weltsparen.png";
	public static final String AD_URL = "https://www.weltsparen.de";
	public static final String ACCOUNTTYPE1 = "WeltSpar-Konto";
	public static final String ACCOUNTTYPE2 = "";
	public static final String IBAN = "";
	public static final String ACCOUNTNR_NOTE = "Die Kontonummer Ihres WeltSpar-Kontos (die letzten 10 Ziffern der IBAN).";
	public static final String USERNAME_NOTE = "Die E-Mail-Adresse, mit der Sie sich bei WeltSparen anmelden.";
	public static final String SUBACCOUNTNR_NOTE = "";
	public static final String EXTRAATTRIBUTES_NOTE = "";
	public static final boolean NEED_CREDITCARDNR = false;
	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>();
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>();

	public InstitutOptions() {
	}
}
