/*
 * STAND-IN for the companion plug-in Finance.Websync (not the real thing): public static data
 * of Santander Consumer Bank AG, read by reflection by
 * MashupChecker, WebSynchronizeBackend and the account wizard of Hibiscus Mashup.
 */
package de.lannelor.finance.websync.institute.santanderconsumerbank;

import java.util.ArrayList;
import java.util.Arrays;

public class InstitutOptions {

	// Zuordnung eines Kontos (BLZ oder BIC)
	public static final String BLZ = "31010833";
	// Weitere BLZ des Instituts (nur für die IBAN-Suche des Kontoassistenten)
	public static final ArrayList<String> BLZ2 = new ArrayList<String>(Arrays.asList(
			"10033300",
			"10120600",
			"20133300",
			"25020600",
			"36033300",
			"50033300",
			"55033300",
			"60133300",
			"70133300",
			"86033300"));
	public static final String BIC = "SCFBDE33XXX";

	// Benötigte Engines (htmlunit, selenium, browserupproxy, phantomjs, pdfbox, poi); ein Ausschluss ist
	// ein Teiltext von "BLZ;BIC;Kontonummer;Unterkonto" (Selenium, HTMLUnit, PDFBox, POI: bis zu zwei,
	// durch Komma getrennt)
	public static final String neededEngines = "selenium,browserupproxy";
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludeBrowserUpProxyOn = "";

	// Kontoassistent
	public static final String LONG_NAME = "Santander Consumer Bank AG";
	public static final String SHORT_NAME = "Santander";
	public static final String LOGO_PATH = "institutlogo-santanderconsumerbank.png";
	public static final String AD_URL = "https://www.santander.de";
	public static final String ACCOUNTTYPE1 = "Girokonto";
	public static final String ACCOUNTTYPE2 = "Sparkonto";
	public static final String IBAN = "";
	public static final String ACCOUNTNR_NOTE = "Die Kontonummer sind die letzten 10 Ziffern der IBAN Ihres Kontos.";
	public static final String USERNAME_NOTE = "Ihre Anmeldekennung (Benutzername oder Kundennummer) f\u00fcr das Online-Banking der Santander Consumer Bank.";
	public static final String SUBACCOUNTNR_NOTE = "";
	public static final String EXTRAATTRIBUTES_NOTE = "";
	public static final boolean NEED_CREDITCARDNR = false;
	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>(Arrays.asList(
			"31010833 (Santander Consumer Bank, M\u00f6nchengladbach)",
			"10033300 (Santander Consumer Bank, Berlin)",
			"10120600 (Santander Consumer Bank, Frankfurt am Main)",
			"20133300 (Santander Consumer Bank, Hamburg)",
			"25020600 (Santander Consumer Bank, Hannover)",
			"36033300 (Santander Consumer Bank, Essen)",
			"50033300 (Santander Consumer Bank, Frankfurt am Main)",
			"55033300 (Santander Consumer Bank, Mainz)",
			"60133300 (Santander Consumer Bank, Stuttgart)",
			"70133300 (Santander Consumer Bank, M\u00fcnchen)",
			"86033300 (Santander Consumer Bank, Leipzig)"));
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>(Arrays.asList(
			"Tagesgeldkonto",
			"Festgeldkonto"));
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>();

	public InstitutOptions() {
	}
}
