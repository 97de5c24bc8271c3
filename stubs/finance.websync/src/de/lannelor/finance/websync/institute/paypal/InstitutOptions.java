/*
 * STAND-IN for the companion plug-in Finance.Websync (not the real thing): public static data
 * of PayPal (API access), read by reflection by
 * MashupChecker, WebSynchronizeBackend and the account wizard of Hibiscus Mashup.
 */
package de.lannelor.finance.websync.institute.paypal;

import java.util.ArrayList;
import java.util.Arrays;

public class InstitutOptions {

	// Zuordnung eines Kontos (BLZ oder BIC)
	public static final String BLZ = "50110800";
	public static final String BIC = "CHASDEFXXXX";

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
	public static final String LONG_NAME = "PayPal (Europe) S.\u00e0 r.l. et Cie, S.C.A.";
	public static final String SHORT_NAME = "PayPal";
	public static final String LOGO_PATH = "institutlogo-paypal.png";
	public static final String AD_URL = "https://www.paypal.com/de/";
	public static final String ACCOUNTTYPE1 = "PayPal-Konto";
	public static final String ACCOUNTTYPE2 = "";
	public static final String IBAN = "DE86501108006161604670";
	public static final String ACCOUNTNR_NOTE = "";
	public static final String USERNAME_NOTE = "Die E-Mail-Adresse Ihres PayPal-Kontos.";
	public static final String SUBACCOUNTNR_NOTE = "";
	public static final String EXTRAATTRIBUTES_NOTE = "Die API-Zugangsdaten (NVP/SOAP) erstellen Sie in Ihrem PayPal-Konto; Anleitung: https://developer.paypal.com";
	public static final boolean NEED_CREDITCARDNR = false;
	public static final boolean NEED_SUBACCOUNTNR = false;
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>(Arrays.asList("6161604670"));
	public static final ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>();
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>(Arrays.asList(
			"API-Synchronisation aktivieren (kein ScreenScrapping) (true/false)",
			"API-Benutzername",
			"API-Unterschrift",
			"API-Abrufintervall (Std)"));

	public InstitutOptions() {
	}
}
