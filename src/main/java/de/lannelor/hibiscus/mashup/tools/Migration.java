/*
 * Migrates a Jameica installation with Hibiscus in two passes. The first pass removes matching
 * scripting plugins and strips entries from a fixed set of configuration files. The second pass
 * rewrites the account records in the Hibiscus database so that matching accounts use the
 * WebSynchronizeBackend, and it normalizes their bank codes, account numbers, IBANs and BICs. All
 * lookup lists are static fields that are filled lazily on the first getter call and then reused.
 * If the file pass throws, run stops before the database pass. The database pass catches and logs
 * its own errors.
 */
package de.lannelor.hibiscus.mashup.tools;

import de.lannelor.hibiscus.mashup.gui.dialogs.NotifyDialog;
import de.lannelor.hibiscus.mashup.utils.SWTUtil;
import de.lannelor.hibiscus.mashup.utils.SysUtils;
import de.willuhn.datasource.rmi.DBIterator;
import de.willuhn.datasource.rmi.DBObject;
import de.willuhn.jameica.hbci.HBCI;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.server.HBCIDBServiceImpl;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ProgressMonitor;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All members are static and the class keeps no per-call state. Each list getter except
 * getCFGsToMigrate fills its field once and then returns that same mutable list on every later
 * call.
 */
public class Migration {
	private static ArrayList<String> knownStringsInPath = null;
	private static ArrayList<String> knownStringsInFile = null;
	/**
	 * This field is final and null, so runOnFileSystem always hands a null monitor to
	 * uninstallKnownPlugins and on to MigrationTools.uninstallScript.
	 */
	private static final ProgressMonitor monitor = null;
	/**
	 * These three paths are read from the Jameica configuration when the class initializes, so
	 * Application.getConfig() must already be usable the first time Migration is touched.
	 */
	private static final File jameicaPluginPath = Application.getConfig().getSystemPluginDir();
	private static final File userPluginPath = Application.getConfig().getUserPluginDir();
	private static final String cfgPath = Application.getConfig().getConfigDir();
	private static ArrayList<String> knownDeutscheBank = null;
	private static ArrayList<String> knownPostbank = null;
	private static ArrayList<String> knownUnterkonto = null;
	private static ArrayList<String> knownKontonr = null;
	private static ArrayList<String> knownBLZonly = null;
	private static ArrayList<String> KnownBLZ = null;

	/**
	 * Migrationsprozess FileSystem und DBObjects
	 * @throws Exception
	 */
	public static void run() throws Exception {
		// The file pass runs first. If uninstallKnownPlugins throws because it finds plugins
		// outside the user directory, the exception leaves run here and no account is migrated.
		Migration.runOnFileSystem();
		Migration.runOnDBobjects();
	}

	/**
	 * Migration von Scripting-Plugins
	 * @throws Exception
	 */
	public static void runOnFileSystem() throws Exception {
		Logger.debug("Jameica Benutzer-Plugin-Path des User: " + userPluginPath.getCanonicalPath());
		
		File fPlugins = userPluginPath.getCanonicalFile();
		
		// A missing user plugin directory only skips the uninstall step. Configuration cleanup
		// below still runs.
		if (!fPlugins.exists()) {
			Logger.error("Jameica Benutzer-PluginPfad nicht gefunden! Konfigurationsbereinigung wird abgebrochen!");
		}else {
			Logger.debug("Konfigurationsbereinigung wird gestartet ...");
			uninstallKnownPlugins(monitor);
		}

		Logger.debug("Konfigurationsdateien werden bereinigt ...");
		migrateCFGs();
	}
	
	/**
	 * Migration von Hibiscus-Konten-Attributen
	 * @throws Exception
	 */
	public static void runOnDBobjects() throws Exception {
		Logger.debug("Hibiscus-Scripting-Konten werden zu Hibiscus-Mashup-Konten migriert ...");
		migrateBankAccounts();
	}

	/**
	 * Scripting relevante Konfigurationsdateien bereinigen
	 * @throws Exception
	 */
	private static void migrateCFGs() throws Exception {
		// Each name is resolved against the Jameica config directory and the files are processed
		// in list order. getCFGsToMigrate builds a new list on every call, so each iteration here
		// creates several lists with the same four names.
		for (int cfg = 0; cfg < Migration.getCFGsToMigrate().size(); cfg++) {
			Logger.trace("Konfigurationsdatei die nun untersucht wird: " + Migration.getCFGsToMigrate().get(cfg));
			MigrationTools.removeLinesWithKeysFromFile(new File(cfgPath + File.separator + Migration.getCFGsToMigrate().get(cfg)));
		}
	}

	/**
	 * Hibicus Bank Konto Attribute migrieren
	 */
	@SuppressWarnings("unchecked")
	private static void migrateBankAccounts () {
		// Every exception in this method, including a failed service lookup or a failed store,
		// ends up in the outer catch and is only logged. Accounts stored before the failure keep
		// their changes, and later accounts are left untouched.
		try {
			Logger.info("check account-propertys are correct for hibiscus.mashup ...");
			HBCIDBServiceImpl db;
			try { 
				// The service is cast to the server implementation because createList is called on
				// it. Any lookup or cast failure is replaced by a generic exception that the outer
				// catch logs.
				db = (HBCIDBServiceImpl) Application.getServiceFactory().lookup(HBCI.class,"database");
			}
			catch (Exception error) {
				throw new Exception("Kein Datenbankzugriff für "
						+ " möglich. Abfrage und somit Migration von zutreffenden Konten nicht möglich"
						);
			}
			
			// The iterator yields every account, disabled ones included. The passport cleanup
			// below applies to all of them, while the rest of the loop body applies only to
			// enabled accounts.
			DBIterator<DBObject> kontolist = db.createList(Konto.class);
			while (kontolist.hasNext()) {
				Konto konto = (Konto) kontolist.next();
				try {
					// An account whose passport class contains "pintanweb" has that class cleared
					// and is stored at once. A failure is only traced, so the loop goes on with
					// the remaining steps for this account.
					if (konto.getPassportClass() != null && konto.getPassportClass().contains("pintanweb")) {
						Logger.trace("set the passport-class of account '" + konto.getBezeichnung() + "' to NULL");
						konto.setPassportClass(null);
						konto.store();
					}
				} catch (Exception errorclass) {
					Logger.trace("check passport-class of account '" + konto.getBezeichnung() + "' failed: " + errorclass.getMessage() );
				}
				// Disabled accounts skip every rewrite below and are not stored a second time.
				if (!(konto.hasFlag(Konto.FLAG_DISABLED))) {
					Logger.trace("check account '" + konto.getBezeichnung() + "' (flags: " + konto.getFlags() + ")");
					
					// This runs before any field comparison. The checks below call equals and
					// length on BLZ, account number, sub-account, customer number, IBAN and BIC
					// without null checks.
					MigrationTools.setEmptyStringOnAccFields(konto);
					
					// Example: a BLZ from getKnownPostbank with sub-account "Kreditkarte" and
					// customer number C becomes account type 50. Its sub-account becomes C, the
					// old account number moves into the customer number, and a fixed account
					// number is set. Because the sub-account no longer reads "Kreditkarte", later
					// checks on that value see C instead.
					if (MigrationTools.isKnownKontoDetail(konto.getBLZ(), Migration.getKnownPostbank()) && konto.getUnterkonto().equals("Kreditkarte")) {
						konto.setAccountType(50);
						konto.setUnterkonto(konto.getKundennummer());
						konto.setKundennummer(konto.getKontonummer());
						konto.setKontonummer("0444333500");
					}
					/**
					 * migrate account-BLZ "344" to "00000344"
					 */
					if (konto.getBLZ().equals("344") && konto.getKontonummer().equals("9900011110") && konto.getUnterkonto().equals("Kreditkarte")) {
						konto.setBLZ("00000344");
					}
					/**
					 * Barclays Verrechnungskonto migriert zu Barclays Sparbuch
					 */
					if (konto.getBLZ().equals("50310400") && konto.getKontonummer().contains("421645663") && ( konto.getUnterkonto().equals("Tagesgeld") || konto.getUnterkonto().equals("Festgeld") ) ) {
						konto.setBLZ("20130600");
						konto.setBic("BARCDEHAXXX");
						konto.setKontonummer("0000000000");
						final String dialogText = "\nIhr Barclays Sparkonto (Tages- oder Festgeld)\n"
												+ "wurde aufgrund eines BLZ-Wechsel automatisch angepasst.\n\n"
												+ "Tragen Sie nun gerne Ihre richtige Kontonummer und IBAN aus dem Onlinebanking in den Kontodetails des Hibiscus-Kontos ein.";
						NotifyDialog d = new NotifyDialog(NotifyDialog.POSITION_CENTER);
			            d.setSideImage(SWTUtil.getImage("webdialog-warn.png"));
			            d.setTitle(Application.getI18n().tr("Wichtiger Hinweis (Warnung)"));
			            d.setText(dialogText);
			            d.open();
					}
					/**
					 * Barclays Konten ohne Sparkonto werden als Kreditkarte gekennzeichnet
					 */
					else if (konto.getBLZ().equals("20130600") && !konto.getKontonummer().contains("421645663") && !( konto.getUnterkonto().equals("Tagesgeld") || konto.getUnterkonto().equals("Festgeld") ) ) {
						konto.setUnterkonto("Kreditkarte");
					}
					// Folding these BLZs into "50070010" first makes the fixed IBAN rule on the
					// next check apply to them as well. "50070010" is in none of the lists of the
					// backend switch below, so folded accounts are switched by this mark.
					boolean folded = false;
					if (konto.getBLZ().equals("50110636") || konto.getBLZ().equals("51230500")) {
						konto.setBLZ("50070010");
						konto.setBic("DEUTDEFFXXX");
						folded = true;
					}
					// The fixed IBAN is set when either the BIC or the BLZ matches. An account
					// folded just above satisfies both, and an account with that BIC under any
					// other BLZ also gets the same IBAN.
					if (konto.getBic().equals("DEUTDEFFXXX") || konto.getBLZ().equals("50070010")) {
						/**
						 * DeutscheBank IBAN
						 */
						konto.setIban("DE05500700100095599700");
					}
					/**
					 * Hypo Vereinsbank kontonummer (Konto- & Kundennummer) nach DIN 5008
					 */
					if ((konto.getBLZ().equals("51420600") || konto.getBLZ().equals("51430300"))
							&&
					    (konto.getKontonummer().equals("11218205") || konto.getKontonummer().equals("11218055") || konto.getKontonummer().equals("6228450001")
					 	|| konto.getKontonummer().equals("11218225") || konto.getKontonummer().equals("11218275") || konto.getKontonummer().equals("00000000"))) {
						// The account numbers listed here contain only digits, so parseLong cannot
						// fail on them. They are zero-padded to ten characters, for example
						// "11218205" becomes "0011218205" and "00000000" becomes "0000000000". The
						// next check and the account-type branches compare against these padded
						// forms.
						konto.setKontonummer(new DecimalFormat("0000000000").format(Long.parseLong(konto.getKontonummer())));
					}
					// After the padding above, three of those numbers match here. Under BLZ
					// "51420600", or under any BLZ when the BIC is "HANDDEFFXXX", the account gets
					// a new BLZ, BIC, IBAN and account number. It then no longer meets the BLZ
					// tests of the account-type branches that cover the same numbers.
					if ((konto.getBLZ().equals("51420600") || konto.getBic().equals("HANDDEFFXXX"))
							&&
						(konto.getKontonummer().equals("0011218205") || konto.getKontonummer().equals("0011218055") || konto.getKontonummer().equals("0011218275"))
						) {
						konto.setBLZ("51210600");
						konto.setBic("BNPADEFFXXX");
						konto.setIban("DE71512106004110049113");
						konto.setKontonummer("4110049113");
					}
					/**
					 * Bankverbindungen insgesamt nach DIN 5008 vereinheitlichen
					 */
					if (MigrationTools.isKnownKontoDetail(konto.getKontonummer(), Migration.getKnownKontonr())) {
						konto.setKontonummer(new DecimalFormat("0000000000").format(Long.parseLong(konto.getKontonummer())));
					}
					// Because && binds tighter than ||, this is five alternatives: an account folded
					// above, a BLZ from the BLZ-only list alone, or a BLZ from getKnownBLZ together
					// with a known account number, a known sub-account name, or a sub-account
					// exactly 16 characters long.
					if ( folded || MigrationTools.isKnownKontoDetail(konto.getBLZ(), Migration.getKnownBLZonly()) ||
						 MigrationTools.isKnownKontoDetail(konto.getBLZ(), Migration.getKnownBLZ()) && MigrationTools.isKnownKontoDetail(konto.getKontonummer(), Migration.getKnownKontonr()) ||
						 MigrationTools.isKnownKontoDetail(konto.getBLZ(), Migration.getKnownBLZ()) && MigrationTools.isKnownKontoDetail(konto.getUnterkonto(), Migration.getKnownUnterkonto()) ||
						 MigrationTools.isKnownKontoDetail(konto.getBLZ(), Migration.getKnownBLZ()) && (konto.getUnterkonto().length() == 16) ) {
						// From here on the account is switched. FLAG_NONE replaces the whole flag
						// value, the backend class is set, and the passport class is cleared
						// whether or not it was cleared above.
						Logger.info("Konto '" + konto.getLongName() + "' wird analysiert und nach Bedarf umgestellt ...");
						konto.setFlags(Konto.FLAG_NONE);
						konto.setBackendClass("de.lannelor.hibiscus.mashup.crossover.websync.WebSynchronizeBackend");
						konto.setPassportClass(null);

						// An account type is only assigned when SysUtils.hasRightKontoType rejects
						// the current one. The branches form one else-if chain, so the first match
						// wins and their order decides the outcome. Example: BLZ "20130600" with
						// account "0421645663" fails the "!equals" branch and gets type 10 in the
						// branch that follows it.
						if (!(SysUtils.hasRightKontoType(konto))) {
							/*
							 * DC|ONLINE
							 * DC - COMPENO
							 * DC VISACARD
							 * JACCARD
							 * MASTERCARD
							 * MEDIACARD
							 * BTW DCGOLD PRESTIGE ?
							 */
							if ( konto.getBLZ().equals("00000344") && konto.getKontonummer().equals("9900011110") && konto.getUnterkonto().equals("Kreditkarte")) {
								konto.setAccountType(50);
							}
							/*
							 * AMAZON VISA KARTE
							 * FirstVISA Classic (VISA)
							 */
							else if (konto.getBLZ().equals("50070010")) {
								konto.setAccountType(50);
							}
							/*
							 * Barclaycard Smartcard (Mastercard)
							 * Barclays Kreditkarte (Mastercard)
							 */
							else if (konto.getBLZ().equals("20130600") && !konto.getKontonummer().equals("0421645663") ) {
								konto.setAccountType(50);
							}
							/*
							 * Sparkonto (Barclays Bank)
							 */
							else if (konto.getBLZ().equals("20130600") && konto.getKontonummer().equals("0421645663")) {
								konto.setAccountType(10);
							}
							/*
							 * EASY CASH Karte (Mastercard)
							 * ADVANZIA (Mastercard www.advanzia.com)
							 */
							else if (konto.getBLZ().equals("50220500")) {
								konto.setAccountType(10);
							}
							/*
							 * Barclaycard (Mastercard) PLATINUM Kreditkarte
							 */
							else if (konto.getBLZ().equals("50020700")) {
								konto.setAccountType(10);
							}
							/*
							 * American Express Global Mobility
							 */
							else if (konto.getBLZ().equals("70120400")) {
								konto.setAccountType(10);
							}
							/*
							 * DeutscheBank / DeutscheBankPBC-AG Girokonto/Anlagekonto
							 * Berliner Bank (former: Norisbank GmbH)
							 */
							else if (MigrationTools.isKnownKontoDetail(konto.getBLZ(), Migration.getKnownDeutscheBank()) && (
											konto.getUnterkonto().length() == 8 || konto.getUnterkonto().length() == 16)  ) {
								konto.setAccountType(50);
							}
							/*
							 * Deutsche Bank Kreditkarte {Mastercard}
							 */
							else if (konto.getBLZ().equals("12030000") && ( konto.getUnterkonto().length() == 16 )) {
								konto.setAccountType(50);
							}
							/*
							 * Consorsbank
							 */
							else if (konto.getBLZ().equals("70022200")) {
								konto.setAccountType(1);
							}
							/*
							 * Hyperion Bank Kapitalanlagekonto 
							 */
							else if (konto.getBLZ().equals("55030533")) {
								konto.setAccountType(10);
							}
							/*
							 * Hypo Vereinsbank
									HypoVereinsbank | UniCredit (former: HvBank) Americard
									HVB Kreditkarte (Visa)
									HYPO HERITAGE GIROKONTO DARLEHEN
									INTER-CONSUMER HOCHVERZINSLICHES VERRECHNUNGSKONTO
							 */
							else if ( ( konto.getBLZ().equals("51420600") || konto.getBLZ().equals("51430300"))
									&&
									(konto.getKontonummer().equals("0011218205") || konto.getKontonummer().equals("0011218055") || konto.getKontonummer().equals("6228450001"))) {
								konto.setAccountType(50);
							}
							/*
							 * Hypo Vereinsbank
									KUNDENKONTO MIT PRIORITY Anlagekonto
									HYPO VORTEILSKONTO s. HYPO DIREKT DEPOT
									HYPO VORTEILSKONTO VerrechnungskontoZ/.KK
							 */
							else if ( ( konto.getBLZ().equals("51420600") || konto.getBLZ().equals("51430300"))
									&&
									(konto.getKontonummer().equals("0011218225") || konto.getKontonummer().equals("0011218275") || konto.getKontonummer().equals("0000000000"))) {
								konto.setAccountType(10);
							}
							/*
							 * ING DiBA
							 */
							else if (konto.getBLZ().equals("60030000")) {
								konto.setAccountType(10);
							}
							/*
							 * ING DiBA DIRECT CARD
							 */
							else if (konto.getBLZ().equals("60050101") && konto.getKontonummer().equals("0002785550") && ( konto.getKundennummer().length() == 16 )) {
								konto.setAccountType(50);
							}
							/*
							 * OrderBank
							 */
							else if (konto.getBLZ().equals("50110800")) {
								konto.setAccountType(90);
							}
							/*
							 * PayBack (VISA) Sofortumbuchung auf Girokonto
							 */
							else if (MigrationTools.isKnownKontoDetail(konto.getBLZ(), Migration.getKnownPostbank()) && ( konto.getUnterkonto().length() == 16 )) {
								konto.setAccountType(50);
							}
							/*
							 * PostBank
							 */
							else if (MigrationTools.isKnownKontoDetail(konto.getBLZ(), Migration.getKnownPostbank()) && ( 
										konto.getUnterkonto().equals("Tagesgeld") || 
										konto.getUnterkonto().equals("Anlage") || 
										konto.getUnterkonto().equals("Spar") ) ) 
							{
								konto.setAccountType(10);
							}
							/*
							 * TeamBank Advanzia Card (MasterCard)
							 */
							else if (konto.getBLZ().equals("27020000") || (konto.getBLZ().equals("27020001") && konto.getUnterkonto().equals("Tagesgeld")) ) {
								konto.setAccountType(10);
							}
							/*
							 * TeamBank Girokonto
							 */
							else if (konto.getBLZ().equals("27020000") || (konto.getBLZ().equals("27020001") && konto.getUnterkonto().equals("Giro")) ) {
								konto.setAccountType(1);
							}
						}
					}
					
					// This else-if chain runs for every enabled account, switched or not, and the
					// first match wins. Each branch overwrites IBAN, BIC, account number and BLZ
					// with fixed values.
					if  ( konto.getBLZ().equals("51230500") || konto.getIban().equals("DE30512305000018085104") || konto.getBic().equals("SCBLDEFXXXX") ) {
						konto.setIban("DE05500700100095599700");
						konto.setBic("DEUTDEFFXXX");
						konto.setKontonummer("0095599700");
						konto.setBLZ("50070010");
					}
					else if (konto.getBLZ().equals("12030000") && ( konto.getUnterkonto().length() == 16 ) && !(konto.getKontonummer().equals("0029995552")) ) {
						konto.setIban("DE63120300000001999333");
						konto.setBic("BYLADEM1001");
						konto.setKontonummer("0001999333");
						konto.setBLZ("12030000");
					}
					else if (konto.getBLZ().equals("60050101") && konto.getKontonummer().equals("0002785550") && ( konto.getKundennummer().length() == 16 )) {
						konto.setIban("DE30600501010002785550");
						konto.setBic("SOLADEST600");
						konto.setKontonummer("0002785550");
						konto.setBLZ("60050101");
					}
					else if (MigrationTools.isKnownKontoDetail(konto.getBLZ(), Migration.getKnownPostbank()) && ( konto.getUnterkonto().length() == 16 )) {
						konto.setIban("DE97500700100666050000");
						konto.setBic("DEUTDEFFXXX");
						konto.setKontonummer("0666050000");
						konto.setBLZ("50070010");
					}
					
				
						// Every enabled account is stored once per run, even if nothing changed. A
						// failure here leaves the loop through the outer catch, and the accounts
						// not yet visited stay as they were.
						konto.store();
				}
			}	
		} catch(Exception error) {
			// The error is logged and not rethrown, so runOnDBobjects and run return normally even
			// when the account migration fails.
			Logger.error("Migration fehlerhaft verlaufen:\n", error);	
		}
	}

	/*
	 * Liste bekannter Postbank & Deutsche Bank BLZs
	 */
	private static List<String> getKnownPostbank() {
		// The list is filled lazily without synchronization. Its last entry, "50070010", is also
		// the target BLZ used when accounts are folded or moved.
		if ( knownPostbank == null ) {
			knownPostbank = new ArrayList<String>();
			knownPostbank.add("10010010");
			knownPostbank.add("44010046");
			knownPostbank.add("36010043");
			knownPostbank.add("50010060");
			knownPostbank.add("25010030");
			knownPostbank.add("20010020");
			knownPostbank.add("20110022");
			knownPostbank.add("66010075");
			knownPostbank.add("37010050");
			knownPostbank.add("37011000");
			knownPostbank.add("86010090");
			knownPostbank.add("54510067");
			knownPostbank.add("70010080");
			knownPostbank.add("70110088");
			knownPostbank.add("76010085");
			knownPostbank.add("59010066");
			knownPostbank.add("60010070");
			knownPostbank.add("50070010");
		}
		return knownPostbank;
	}
	
	private static List<String> getKnownDeutscheBank() {
		// The same ten codes appear in getKnownBLZ and, wrapped in double quotes, in
		// getKnownStringsInFile.
		if ( knownDeutscheBank == null ) {
			knownDeutscheBank = new ArrayList<String>();
			knownDeutscheBank.add("10070000");
			knownDeutscheBank.add("10070024");
			knownDeutscheBank.add("10070100");
			knownDeutscheBank.add("10070124");
			knownDeutscheBank.add("12070070");
			knownDeutscheBank.add("12070088");
			knownDeutscheBank.add("13070000");
			knownDeutscheBank.add("10070848");
			knownDeutscheBank.add("76026000");
			knownDeutscheBank.add("10077777");
		}
		return knownDeutscheBank;
	}
	
	/**
	 * These names are checked together with a BLZ from getKnownBLZ in the backend-switch
	 * condition.
	 */
	private static List<String> getKnownUnterkonto() {
		if ( knownUnterkonto == null ) {
			knownUnterkonto = new ArrayList<String>();
			knownUnterkonto.add("Tagesgeld");
			knownUnterkonto.add("Festgeld");
			knownUnterkonto.add("SparCard");
			knownUnterkonto.add("Spar");
			knownUnterkonto.add("Anlage");
			knownUnterkonto.add("Kreditkarte");
			knownUnterkonto.add("B2B");
		}
		return knownUnterkonto;
	}
	
	private static List<String> getCFGsToMigrate() {
		// Unlike the other getters, this list lives in a local variable, so every call builds a
		// fresh list with the same four file names.
		ArrayList<String> cfgToMigrate = null;
		if (cfgToMigrate == null) {
			cfgToMigrate = new ArrayList<String>();
			cfgToMigrate.add("de.willuhn.jameica.plugin.PluginLoader.properties");
			cfgToMigrate.add("de.willuhn.jameica.services.ScriptingService.properties");
			cfgToMigrate.add("de.willuhn.jameica.services.UpdateService.properties");
			cfgToMigrate.add("de.willuhn.jameica.services.RepositoryService.properties");
		}
		return cfgToMigrate;
	}
	
	private static List<String> getKnownKontonr() {
		if ( knownKontonr == null ) {
			knownKontonr = new ArrayList<String>();
			// The entries mix seven-, eight- and ten-digit forms. The padding step in
			// migrateBankAccounts turns matches into ten digits.
			knownKontonr.add("18085104");
			knownKontonr.add("0421645663");
			knownKontonr.add("2793061");
			knownKontonr.add("2785550");
			knownKontonr.add("6161604670");
		}
		return knownKontonr;
	}

	/**
	 * This holds every code of getKnownDeutscheBank, every code of getKnownPostbank except
	 * "50070010", and three more. Membership only triggers the switch together with an
	 * account-number, sub-account or length condition.
	 */
	public static List<String> getKnownBLZ() {
		if ( KnownBLZ == null ) {
			KnownBLZ = new ArrayList<String>();
			KnownBLZ.add("70120400");
			KnownBLZ.add("10070000");
			KnownBLZ.add("10070024");
			KnownBLZ.add("10070100");
			KnownBLZ.add("10070124");
			KnownBLZ.add("12070070");
			KnownBLZ.add("12070088");
			KnownBLZ.add("13070000");
			KnownBLZ.add("10070848");
			KnownBLZ.add("76026000");
			KnownBLZ.add("10077777");
			KnownBLZ.add("12030000");
			KnownBLZ.add("60050101");
			KnownBLZ.add("10010010");
			KnownBLZ.add("44010046");
			KnownBLZ.add("36010043");
			KnownBLZ.add("50010060");
			KnownBLZ.add("25010030");
			KnownBLZ.add("20010020");
			KnownBLZ.add("20110022");
			KnownBLZ.add("66010075");
			KnownBLZ.add("37010050");
			KnownBLZ.add("37011000");
			KnownBLZ.add("86010090");
			KnownBLZ.add("54510067");
			KnownBLZ.add("70010080");
			KnownBLZ.add("70110088");
			KnownBLZ.add("76010085");
			KnownBLZ.add("59010066");
			KnownBLZ.add("60010070");
		}
		return KnownBLZ;
	}

	/**
	 * A BLZ in this list switches the account to the web backend regardless of account number or
	 * sub-account.
	 */
	public static List<String> getKnownBLZonly() {
		if ( knownBLZonly == null ) {
			knownBLZonly = new ArrayList<String>();
			knownBLZonly.add("344");
			knownBLZonly.add("50110636");
			knownBLZonly.add("20130600");
			knownBLZonly.add("50220500");
			knownBLZonly.add("50020700");
			knownBLZonly.add("70022200");
			knownBLZonly.add("51420600");
			knownBLZonly.add("51430300");
			knownBLZonly.add("60030000");
			knownBLZonly.add("50110800");
			knownBLZonly.add("27020000");
			knownBLZonly.add("27020001");
		}
		return knownBLZonly;
	}
	
	/**
	 * This list goes to isKnownPlugin with the argument 1, while getKnownStringsInFile goes with
	 * 2. A file counts as known if either call accepts it.
	 */
	public static List<String> getKnownStringsInPath() {
		if ( knownStringsInPath == null ) {
			knownStringsInPath = new ArrayList<String>();
			knownStringsInPath.add("advanziabank");
			knownStringsInPath.add("americanexpress");
			knownStringsInPath.add("barclaycard");
			knownStringsInPath.add("barclaysbank");
			knownStringsInPath.add("boscotland");
			knownStringsInPath.add("barclaystg");
			knownStringsInPath.add("bos.");
			knownStringsInPath.add("boscotland");
			knownStringsInPath.add("crediteuropebank");
			knownStringsInPath.add("dabbank");
			knownStringsInPath.add("deutschebank");
			knownStringsInPath.add("deutschebankgroup");
			knownStringsInPath.add("dkbvisa");
			knownStringsInPath.add("fidorbank");
			knownStringsInPath.add("ikanobank");
			knownStringsInPath.add("mercedesbenz");
			knownStringsInPath.add("moneyou");
			knownStringsInPath.add("paybackvisa");
			knownStringsInPath.add("paypal");
			knownStringsInPath.add("postbanktask");
			knownStringsInPath.add("rabodirect");
			knownStringsInPath.add("vwbankaudibank");
			knownStringsInPath.add("phantomjsdriver");
			knownStringsInPath.add("fidorcsv");
			knownStringsInPath.add("selenium-ts");
			knownStringsInPath.add("lbbcreditcard");
			knownStringsInPath.add("fidorcsv");
			knownStringsInPath.add("scripting-updates-testarea");
		}
		return knownStringsInPath;
	}

	/**
	 * The entries are plain names, BLZs wrapped in double quotes, and host names, which
	 * isKnownPlugin receives with the argument 2.
	 */
	public static List<String> getKnownStringsInFile() {
		if ( knownStringsInFile == null ) {
			knownStringsInFile = new ArrayList<String>();
			knownStringsInFile.add("HibiscusScripting_");
			knownStringsInFile.add("deutschebank");
			knownStringsInFile.add("DeutscheBank");
			knownStringsInFile.add("Deutsche Bank");
			knownStringsInFile.add("Berliner Bank");
			knownStringsInFile.add("norisbank");
			knownStringsInFile.add("\"10070000\"");
			knownStringsInFile.add("\"10070024\"");
			knownStringsInFile.add("\"10070100\"");
			knownStringsInFile.add("\"10070124\"");
			knownStringsInFile.add("\"12070070\"");
			knownStringsInFile.add("\"12070088\"");
			knownStringsInFile.add("\"13070000\"");
			knownStringsInFile.add("\"10070848\"");
			knownStringsInFile.add("\"76026000\"");
			knownStringsInFile.add("\"10077777\"");
			knownStringsInFile.add("meine.deutsche-bank.de");
			knownStringsInFile.add("banking.berliner-bank.de");
			knownStringsInFile.add("meine.norisbank.de");
			knownStringsInFile.add("www.volkswagenbank.de");
			knownStringsInFile.add("www.audibank.de");
			knownStringsInFile.add("secure.rabodirect.de");
			knownStringsInFile.add("banking.postbank.de");
			knownStringsInFile.add("banking.bw-bank.de");
			knownStringsInFile.add("mein.advanzia.com");
			knownStringsInFile.add("global.americanexpress.com");
			knownStringsInFile.add("banking.barclaycard.de");
			knownStringsInFile.add("banking.bankofscotland.de");
			knownStringsInFile.add("intbank.crediteurope.nl");
			knownStringsInFile.add("www.dab-bank.de");
			knownStringsInFile.add("b2b.dab-bank.de");
			knownStringsInFile.add("banking.dkb.de");
			knownStringsInFile.add("banking.fidor.de");
			knownStringsInFile.add("banking.gecapital.de");
			knownStringsInFile.add("www.ikanobank.de");
		}
		return knownStringsInFile;
	}
	
	/**
	 * remove "known" Scripting || Plugins || Channels
	 * 
	 * @param monitor
	 * @throws Exception
	 */
	public static void uninstallKnownPlugins(ProgressMonitor monitor) throws Exception {
		// Candidates come from the system plugin directory, the user plugin directory and the
		// scripts registered with MigrationTools.getScripts.
		List<File> allJameicaPluginDirJSfiles = MigrationTools.getJSfiles(jameicaPluginPath.getCanonicalFile());
		List<File> allUserPluginDirJSfiles = MigrationTools.getJSfiles(userPluginPath.getCanonicalFile());
		List<File> registratedScripts = MigrationTools.getScripts();
		
		List<File> allScriptingPluginFiles = new ArrayList<File>();
		allScriptingPluginFiles.addAll(allJameicaPluginDirJSfiles);
		allScriptingPluginFiles.addAll(allUserPluginDirJSfiles);
		allScriptingPluginFiles.addAll(registratedScripts);
		// File.compareTo orders by path name, so the list is sorted by path before duplicates are
		// removed.
		Collections.sort(allScriptingPluginFiles);
		allScriptingPluginFiles = MigrationTools.removeDuplicates(allScriptingPluginFiles);
		
		Logger.debug("Gefundene .js-Plugins: " + allScriptingPluginFiles.toString());

		// A candidate must exist, must not be a directory, and must match either the path list or
		// the file-content list.
		for (int s = 0; s < allScriptingPluginFiles.size(); s++)
			if (allScriptingPluginFiles.get(s).exists() &&
				!allScriptingPluginFiles.get(s).isDirectory() &&
				(
					MigrationTools.isKnownPlugin(allScriptingPluginFiles.get(s), Migration.getKnownStringsInPath(), 1) ||
					MigrationTools.isKnownPlugin(allScriptingPluginFiles.get(s), Migration.getKnownStringsInFile(), 2)
				)
			) {
					// A matched file is treated as outside the user area unless its parent or
					// grandparent path equals the canonical user plugin path as a plain string.
					// Example: user/x.js and user/p/x.js are uninstalled, but user/p/q/x.js
					// throws. Throwing skips the remaining files, the directory cleanup, the
					// config cleanup and the database pass.
					if (
							allScriptingPluginFiles.get(s).getParentFile().exists() &&
							allScriptingPluginFiles.get(s).getParentFile().isDirectory() &&
							!allScriptingPluginFiles.get(s).getParent().equals(userPluginPath.getCanonicalPath())
							&&
							!allScriptingPluginFiles.get(s).getParentFile().getParent().equals(userPluginPath.getCanonicalPath())
					) {
						Logger.trace("Scripting-Plugin außerhalb des Benutzerverzeichnis: " + allScriptingPluginFiles.get(s).getCanonicalPath());
						Logger.trace("dessen Vater: " + allScriptingPluginFiles.get(s).getParent() );
						Logger.trace("dessen Großvater: " + allScriptingPluginFiles.get(s).getParentFile().getParent() );
						Logger.error("Es sind alte Scripting-Plugins außerhalb des Benutzerverzeichnis vorhanden. Diese müssen gelöscht werden damit Hibiscus Mashup starten kann.");
						throw new Exception("- Ladefehler -\n"
								+ "Es sind alte Scripting-Plugins außerhalb des Benutzerverzeichnis vorhanden.\n"
								+ "Diese müssen gelöscht werden damit Hibiscus Mashup starten kann.\n"
								+ "z. B.\n"
								+ "'" + allScriptingPluginFiles.get(s).getCanonicalPath() + "'"
								);
					} else {
						// The monitor passed in is forwarded unchanged, and from runOnFileSystem
						// it is null.
						MigrationTools.uninstallScript(allScriptingPluginFiles.get(s), monitor);
					}	
			}
		// This is reached only if no matched file was outside the user area. It removes known
		// directories left in the user plugin directory.
		List<File> knownDirectorys = MigrationTools.getKnownDirectorys(userPluginPath.getCanonicalFile());
		Logger.debug("Gefundene bekannte aber verwaiste Verzeichnisse: " + knownDirectorys.toString());
		MigrationTools.deleteKnownDirs(knownDirectorys);
	}
}
