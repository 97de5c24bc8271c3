/*
 * STAND-IN for the companion plug-in Finance.Websync (not the real thing): public static data
 * of the Audi Bank (Volkswagen Financial Services), read by reflection by
 * MashupChecker, WebSynchronizeBackend and the account wizard of Hibiscus Mashup.
 */
package de.lannelor.finance.websync.institute.volkswagenfinancialservices;

import java.util.ArrayList;
import java.util.Arrays;

public class InstitutOptions_AudiBank {

	// Zuordnung eines Kontos (BLZ oder BIC)
	public static final String BLZ = "27020001";
	public static final String BIC = "AUDFDE21XXX";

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
	public static final String LONG_NAME = "Audi Bank - Zweigniederlassung der Volkswagen Bank GmbH";
	public static final String SHORT_NAME = "Audi Bank";
	public static final String LOGO_PATH = "institutlogo-volkswagenfinancialservices-audibank.png";
	public static final String AD_URL = "https://www.vwfs.de";
	public static final String ACCOUNTTYPE1 = "Sparkonto";
	public static final String ACCOUNTTYPE2 = "";
	public static final String IBAN = "";
	public static final String ACCOUNTNR_NOTE = "Die Kontonummer sind die letzten 10 Ziffern der IBAN Ihres Kontos.";
	public static final String USERNAME_NOTE = "Ihre Anmeldekennung (Benutzername oder Kundennummer) f\u00fcr das Online-Banking der Audi Bank.";
	public static final String SUBACCOUNTNR_NOTE = "";
	public static final String EXTRAATTRIBUTES_NOTE = "";
	public static final boolean NEED_CREDITCARDNR = false;
	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>(Arrays.asList(
			"Tagesgeldkonto",
			"Festgeldkonto"));
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>();

	public InstitutOptions_AudiBank() {
	}
}
