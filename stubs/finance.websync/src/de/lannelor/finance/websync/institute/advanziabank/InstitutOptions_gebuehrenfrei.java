/*
 * STAND-IN for the companion plug-in Finance.Websync (not the real thing): public static data
 * of the Advanzia Bank S.A. credit card gebührenfrei.de, read by reflection by
 * MashupChecker, WebSynchronizeBackend and the account wizard of Hibiscus Mashup.
 */
package de.lannelor.finance.websync.institute.advanziabank;

import java.util.ArrayList;
import java.util.Arrays;

public class InstitutOptions_gebuehrenfrei {

	// Zuordnung eines Kontos (BLZ oder BIC)
	public static final String BLZ = "00000344";
	public static final String BIC = "ADVZLULLXXX";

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
	public static final String LONG_NAME = "Advanzia Bank S.A. - geb\u00fchrenfrei Mastercard Gold";
	public static final String SHORT_NAME = "Advanzia";
	public static final String LOGO_PATH = "institutlogo-advanziabank-gebuehrenfrei.png";
	public static final String AD_URL = "https://www.gebuhrenfrei.com";
	public static final String ACCOUNTTYPE1 = "";
	public static final String ACCOUNTTYPE2 = "";
	public static final String IBAN = "";
	public static final String ACCOUNTNR_NOTE = "Ihre Kreditkarte hat keine eigene Kontonummer: geben Sie eine beliebige Zahl an (z.B. die letzten 10 Ziffern der Kartennummer); sie dient nur der Unterscheidung in Hibiscus.";
	public static final String USERNAME_NOTE = "Die 16-stellige Nummer Ihrer Kreditkarte; sie ist zugleich Ihre Anmeldekennung.";
	public static final String SUBACCOUNTNR_NOTE = "";
	public static final String EXTRAATTRIBUTES_NOTE = "";
	public static final boolean NEED_CREDITCARDNR = true;
	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>(Arrays.asList(
			"geb\u00fchrenfrei.de"));
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>();

	public InstitutOptions_gebuehrenfrei() {
	}
}
