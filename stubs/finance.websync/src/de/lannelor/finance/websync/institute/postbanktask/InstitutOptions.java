/*
 * STAND-IN for the companion plug-in Finance.Websync (not the real thing): public static data
 * of Postbank (savings accounts and credit cards), read by reflection by
 * MashupChecker, WebSynchronizeBackend and the account wizard of Hibiscus Mashup.
 */
package de.lannelor.finance.websync.institute.postbanktask;

import java.util.ArrayList;
import java.util.Arrays;

public class InstitutOptions {

	// Zuordnung eines Kontos (BLZ oder BIC)
	public static final ArrayList<String> BLZ = new ArrayList<String>(Arrays.asList(
			"10010010",
			"20010020",
			"20110022",
			"25010030",
			"36010043",
			"37010050",
			"44010046",
			"50010060",
			"54510067",
			"59010066",
			"60010070",
			"66010075",
			"70010080",
			"70110088",
			"76010085",
			"86010090"));
	public static final ArrayList<String> BIC = new ArrayList<String>(Arrays.asList(
			"PBNKDEFF100",
			"PBNKDEFF200",
			"PBNKDEFF201",
			"PBNKDEFF250",
			"PBNKDEFF360",
			"PBNKDEFF370",
			"PBNKDEFF440",
			"PBNKDEFFXXX",
			"PBNKDEFF545",
			"PBNKDEFF590",
			"PBNKDEFF600",
			"PBNKDEFF660",
			"PBNKDEFF700",
			"PBNKDEFF701",
			"PBNKDEFF760",
			"PBNKDEFF860"));

	// Benötigte Engines (htmlunit, selenium, browserupproxy, phantomjs, pdfbox, poi); ein Ausschluss ist
	// ein Teiltext von "BLZ;BIC;Kontonummer;Unterkonto" (Selenium, HTMLUnit, PDFBox, POI: bis zu zwei,
	// durch Komma getrennt)
	public static final String neededEngines = "htmlunit,selenium";
	public static final String excludeSeleniumOn = "";
	public static final String excludeHTMLUnitOn = "";
	public static final String excludePDFBoxOn = "";
	public static final String excludePOIOn = "";
	public static final String excludePhantomJsOn = "";
	public static final String excludeBrowserUpProxyOn = "";

	// Kontoassistent
	public static final String LONG_NAME = "Postbank - eine Niederlassung der Deutsche Bank AG";
	public static final String SHORT_NAME = "Postbank";
	public static final String LOGO_PATH = "institutlogo-postbank.png";
	public static final String AD_URL = "https://www.postbank.de";
	public static final String ACCOUNTTYPE1 = "Sparkonto";
	public static final String ACCOUNTTYPE2 = "";
	public static final String IBAN = "";
	public static final String ACCOUNTNR_NOTE = "Die Kontonummer sind die letzten 10 Ziffern der IBAN Ihres Kontos. Bei Kreditkarten die Kontonummer Ihres Postbank Girokontos.";
	public static final String USERNAME_NOTE = "Ihre Postbank ID oder Ihre (numerische) Kundennummer f\u00fcr das Online-Banking der Postbank.";
	public static final String SUBACCOUNTNR_NOTE = "Die 16-stellige Nummer Ihrer Kreditkarte (ohne Leerzeichen).";
	public static final String EXTRAATTRIBUTES_NOTE = "";
	public static final boolean NEED_CREDITCARDNR = true;
	public static final boolean NEED_SUBACCOUNTNR = true;
	public static final ArrayList<String> BANKNR_LIST = new ArrayList<String>(Arrays.asList(
			"10010010 (Postbank, Berlin)",
			"20010020 (Postbank, Hamburg)",
			"20110022 (Postbank, Hamburg, Spar)",
			"25010030 (Postbank, Hannover)",
			"36010043 (Postbank, Essen)",
			"37010050 (Postbank, K\u00f6ln)",
			"44010046 (Postbank, Dortmund)",
			"50010060 (Postbank, Frankfurt am Main)",
			"54510067 (Postbank, Ludwigshafen)",
			"59010066 (Postbank, Saarbr\u00fccken)",
			"60010070 (Postbank, Stuttgart)",
			"66010075 (Postbank, Karlsruhe)",
			"70010080 (Postbank, M\u00fcnchen)",
			"70110088 (Postbank, M\u00fcnchen, Spar)",
			"76010085 (Postbank, N\u00fcrnberg)",
			"86010090 (Postbank, Leipzig)"));
	public static final ArrayList<String> FIXACCOUNTNR_LIST = new ArrayList<String>();
	public static final ArrayList<String> FIXSUBACCOUNT_LIST = new ArrayList<String>(Arrays.asList(
			"Tagesgeldkonto",
			"Anlagekonto",
			"Sparkonto"));
	public static final ArrayList<String> EXTRAATTRIBUTES_LIST = new ArrayList<String>();

	public InstitutOptions() {
	}
}
