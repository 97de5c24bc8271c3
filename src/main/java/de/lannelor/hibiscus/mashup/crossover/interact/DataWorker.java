/*
 * Turns a parsed account statement into stored Umsatz records and an updated account balance. It
 * decides which rows are new, which duplicate or merge into stored ones, and what running balance
 * each row carries. getSimpleFromDate picks the start of the fetch window and sets the static
 * collectTransData flag, which syncDataAndAccount reads for its final summary, so the latest
 * getSimpleFromDate call governs that summary. syncDataAndAccount reads header values from the
 * first twelve list entries, sums new amounts, computes intermediate balances, saves or merges
 * rows oldest first, and then sets the account balance. Two account meta flags, keyed per account,
 * carry balance-trust state from one sync to the next.
 */
package de.lannelor.hibiscus.mashup.crossover.interact;

import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.tools.MigrationTools;
import de.willuhn.datasource.rmi.DBIterator;
import de.willuhn.jameica.hbci.HBCIProperties;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.messaging.ImportMessage;
import de.willuhn.jameica.hbci.messaging.ObjectChangedMessage;
import de.willuhn.jameica.hbci.messaging.SaldoMessage;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.rmi.Umsatz;
import de.willuhn.jameica.hbci.server.VerwendungszweckUtil;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.ProgressMonitor;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Holds static helpers only; both static fields are shared by every call and every account
 * processed in the same runtime.
 */
public class DataWorker {
	/**
	 * Bank codes whose accounts are handled as balance-only, so no transactions are fetched for
	 * them; built lazily by getInstitutWithNoCollectTransactions and reused afterwards.
	 */
	private static ArrayList<String>	institutWithNoCollectTransactions	= null;
	/**
	 * Written by getSimpleFromDate (false for a balance-only bank code, true otherwise) and read
	 * near the end of syncDataAndAccount's transaction branch to decide whether the summary is
	 * logged; it starts true, so the summary is logged when getSimpleFromDate never ran.
	 */
	private static boolean				collectTransData					= true;

	/**
	 * Returns the fetch start date as dd.MM.yyyy text. Without ctx_umsatz it is simply today.
	 * Otherwise a listed balance-only bank code gives today and disables collection, a full sync
	 * reaches back the whole window maxDataSyncTimeDif, and an incremental sync starts at the last
	 * saldo date, moved back 14 more days when that stays inside the window or clamped to the
	 * window start when the saldo date is older. Any failure is rethrown as ApplicationException
	 * carrying the stack trace text.
	 */
	public static String getSimpleFromDate(Konto konto, ProgressMonitor monitor, boolean ctx_umsatz, long maxDataSyncTimeDif) throws Exception {
		try {
			if (ctx_umsatz) {
				Logger.debug("Default-Zeitzone = " + TimeZone.getDefault().getID());
				Logger.debug("user.timezone = " + System.getProperty("user.timezone"));
				// Diagnostics only: the millisecond window is reduced with integer division, so
				// 2,592,000,000 ms is logged as 720 hours, 30 days and 0 years.
				Logger.debug("maxDataSyncTimeDif = " + String.valueOf(maxDataSyncTimeDif) + " miliSec | =" + String.valueOf((maxDataSyncTimeDif / 1000 / 60 / 60))
						+ " Hour(s) | =" + String.valueOf((maxDataSyncTimeDif / 1000 / 60 / 60 / 24)) + " Day(s) | "
						+ String.valueOf((maxDataSyncTimeDif / 1000 / 60 / 60 / 24 / 365)) + " Year(s)");
				// Day.month.year pattern used both for log text and for the returned string; day 5
				// of month 3 renders as 05.03 followed by the four-digit year.
				final DateTimeFormatter gerDateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy");
				Logger.debug("gerDateFormat = " + String.valueOf(gerDateFormat));
				LocalDateTime fromDate = null;
				LocalDateTime dateNow = LocalDateTime.now();
				Logger.debug("dateNow = " + String.valueOf(dateNow));
				// Reset on each call so that a balance-only account handled earlier does not leave
				// collection switched off for the next account.
				collectTransData = true;
				// The account's bank code is looked up in the lazily built list; on a match the
				// window collapses to today, so the returned start equals the end of the range.
				if (MigrationTools.isKnownKontoDetail(konto.getBLZ(), DataWorker.getInstitutWithNoCollectTransactions())) {
					fromDate = dateNow;
					monitor.log("INFO: Dieses Konto ist ein reines Saldo-Konto als Grundlage für den Geschäftsvorfall 'SEPA-Einzelüberweisung'");
					monitor.log("INFO: Es werden daher hier keine Umsätze abgerufen. Verwenden Sie hierzu ein HBCI-Konto.");
					Logger.info("Dieses Konto ist ein reines Saldo-Konto als Grundlage für den Geschäftsvorfall 'SEPA-Einzelüberweisung'");
					Logger.info("Es werden daher hier keine Umsätze abgerufen. Verwenden Sie hierzu ein HBCI-Konto.");
					collectTransData = false;
				} else {
					// A full sync ignores the saldo date entirely and reaches back the whole
					// allowed window.
					if (DataWorker.isToDoFullSync(konto)) {
						// Example: with maxDataSyncTimeDif of 7,776,000,000 ms the start lies 90
						// days before now; subtracting in ChronoUnit.MILLIS keeps the full long
						// value instead of rounding to days.
						fromDate = dateNow.minus(maxDataSyncTimeDif, ChronoUnit.MILLIS);
						Logger.debug("fromDate = " + String.valueOf(fromDate));
						monitor.log("Sie benutzen dieses Konto das erste Mal in Hibiscus oder der Saldo und das Datum wurden zurückgesetzt ...");
						monitor.log("... es werden daher nun alle möglichen Umsätze abgerufen ...");
						Logger.info("Sie benutzen dieses Konto das erste Mal in Hibiscus oder der Saldo und das Datum wurden zurückgesetzt ...");
						Logger.info("... es werden daher nun alle möglichen Umsätze abgerufen ...");
					} else {
						// maxSyncDate is the oldest date the window allows; the saldo date is
						// converted from java.util.Date in the system default time zone so both
						// values can be compared as LocalDateTime.
						LocalDateTime maxSyncDate = dateNow.minus(maxDataSyncTimeDif, ChronoUnit.MILLIS);
						LocalDateTime lastCallHibiscus = LocalDateTime.ofInstant(Instant.ofEpochMilli(konto.getSaldoDatum().getTime()), ZoneId.systemDefault());
						LocalDateTime lastCall = null;
						// A saldo date older than the window start is replaced by that start, so
						// an account unused for a long time never asks for more history than
						// maxDataSyncTimeDif.
						if (lastCallHibiscus.isBefore(maxSyncDate)) {
							lastCall = maxSyncDate;
							Logger.info("Letztes Updatedatum (Kontosaldo-Aktualisierung): " + lastCall.format(gerDateFormat)
									+ " liegt vor dem maximalem Abrufdatum! Setze daher: " + maxSyncDate.format(gerDateFormat));
							fromDate = lastCall;
						} else {
							if (lastCallHibiscus != null) {
								lastCall = lastCallHibiscus;
								Logger.debug("Letztes Updatedatum (Kontosaldo-Aktualisierung): " + lastCall.format(gerDateFormat));
								fromDate = lastCall;

								// Adds an overlap of 14 days before the last saldo date to catch
								// late bookings, but only when that earlier date is still inside
								// the window. Example: window start 90 days ago and saldo date 3
								// days ago give a start 17 days ago; a saldo date 80 days ago
								// would reach 94 days back, so the start stays at 80 days ago.
								if (lastCall.minus(14, ChronoUnit.DAYS).isAfter(maxSyncDate)) {
									fromDate = lastCall.minus(14, ChronoUnit.DAYS);
								}
							}
						}
					}
				}
				// Formatted even for a balance-only account, where it equals today; only the range
				// logging below depends on collectTransData.
				String fromDateSimple = fromDate.format(gerDateFormat);
				if (collectTransData) {
					Logger.debug("fromDateSimple = " + String.valueOf(fromDateSimple));
					String dateNowSimple = dateNow.format(gerDateFormat);
					Logger.debug("dateNowSimple = " + String.valueOf(dateNowSimple));
					Logger.info("Suche Umsätze im Zeitraum vom " + fromDateSimple + " bis " + dateNowSimple + " und lese diese aus ...");
					monitor.log("Suche Umsätze im Zeitraum vom " + fromDateSimple + " bis " + dateNowSimple + " und lese diese aus ...");
				}
				// The caller receives only the start date; the end of the range is always the
				// current day and is not returned.
				return fromDateSimple;
			} else {
				// Without transaction collection the window does not matter, so today's date is
				// returned and collectTransData keeps whatever value it had before.
				return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
			}
		} catch (Exception error) {
			// Every failure inside, including ones raised by the account or monitor calls, is
			// wrapped into an ApplicationException whose message embeds the full stack trace.
			throw new ApplicationException("Ermitteln des Abrufdatum fehlerhaft! Stacktrace: " + ExceptionUtils.getStackTrace(error));
		}
	}

	public static boolean isNotToCollectTrans(Konto konto) throws Exception {
		boolean doNotCollect = false;
		if (MigrationTools.isKnownKontoDetail(konto.getBLZ(), DataWorker.getInstitutWithNoCollectTransactions())) {
		}
		return doNotCollect;
	}

	/**
	 * Lazily builds the list of balance-only bank codes with its single entry; later calls return
	 * the same list instance, so additions to it persist for the runtime.
	 */
	private static List<String> getInstitutWithNoCollectTransactions() {
		if (DataWorker.institutWithNoCollectTransactions == null) {
			DataWorker.institutWithNoCollectTransactions = new ArrayList<String>();
			DataWorker.institutWithNoCollectTransactions.add("50010517");
		}
		return DataWorker.institutWithNoCollectTransactions;
	}

	/**
	 * Reports whether the full history must be fetched: true when the account has no saldo date or
	 * holds no transactions, false otherwise.
	 */
	public static boolean isToDoFullSync(Konto konto) throws Exception {
		boolean needFullSync = false;
		// A null saldo date leaves lastCall null, which alone is enough to force a full sync.
		Date lastCallHibiscus = konto.getSaldoDatum();
		LocalDateTime lastCall = null;
		if (lastCallHibiscus != null) {
			lastCall = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastCallHibiscus.getTime()), ZoneId.systemDefault());
		}
		// Only the size of the iterator is used here; none of its elements are read.
		DBIterator umsaetze = konto.getUmsaetze();
		int datasetCount = umsaetze.size();
		// Either missing piece of history means the stored data cannot serve as a base for an
		// incremental fetch.
		if (lastCall == null || datasetCount == 0) {
			needFullSync = true;
		} else {
			needFullSync = false;
		}
		return needFullSync;
	}

	/**
	 * Main import step. transactionDataList holds twelve header entries followed by one row list
	 * per transaction; entries 4, 5 and 6 carry the statement balance, available balance and
	 * unbooked amount at index 1. The code treats rows as newest first: running balances are
	 * derived by subtracting forward from the statement balance, and rows are stored from the last
	 * index back. ctx_umsatz switches the transaction part on, ctx_saldo the final balance update;
	 * institutCharacteristics is searched for the tags inclInterBalace, needTransPurpFusion and
	 * needTransDateAndOrValutaFusion, and institutAlias selects a separate merge path.
	 */
	public static void syncDataAndAccount(ArrayList transactionDataList, Konto konto, ProgressMonitor monitor, boolean ctx_saldo, boolean ctx_umsatz,
			String institutAlias, String institutCharacteristics) throws Exception {
		// Set just before the inner catch rethrows, so the outer catch reuses that message instead
		// of wrapping a second stack trace around it.
		boolean isSelfException = false;
		try {
			Logger.debug("Funktion DataWorker.syncDataAndAccount wurde aufgerufen ...");
			Logger.trace("Original-Wert für Saldo aus dem übergebenen Array: " + String.valueOf(((ArrayList) transactionDataList.get(4)).get(1)));
			Logger.trace("Original-Wert für verfügbarer Saldo aus dem übergebenen Array: " + String.valueOf(((ArrayList) transactionDataList.get(5)).get(1)));
			// The cast needs a Double at index 1 of entry 4, otherwise a ClassCastException ends
			// the sync through the outer catch. Rounding to two decimals keeps the later equality
			// checks between balances meaningful.
			double saldo = StringCharUtils.mathRound((Double) ((ArrayList) transactionDataList.get(4)).get(1), 2);
			double availableAmount = Double.NaN;
			// A NaN available balance is detected through its string form "NaN"; it then stays NaN
			// and is written unchanged to the account at the end.
			if (!String.valueOf(((ArrayList) transactionDataList.get(5)).get(1)).equals("NaN")) {
				availableAmount = StringCharUtils.mathRound((Double) ((ArrayList) transactionDataList.get(5)).get(1), 2);
			}
			// Unbooked amount, added to the running balance before intermediate balances are
			// computed and reported in a warning at the end when it is not zero.
			double unbookedAmount = StringCharUtils.mathRound((Double) ((ArrayList) transactionDataList.get(6)).get(1), 2);
			Logger.trace("Saldo aus dem generiertem Kontoauszug: " + saldo);
			// transCount counts rows saved in the second pass, newTransCount and oldTransCount
			// split new rows by the latest stored booking date, and fusionTransCount counts stored
			// rows updated by merging.
			int transCount = 0;
			int newTransCount = 0;
			int oldTransCount = 0;
			int fusionTransCount = 0;
			// saldoInfo limits the stale-statement handling below to one run per call; newSaldo
			// records that at least one new row entered the sum.
			boolean saldoInfo = false;
			boolean newSaldo = false;
			boolean givenSaldoGet = false;
			// Account state before this import; compared with the statement balance and with the
			// last stored intermediate balance to decide which of them is trusted.
			double givenKontoSaldo = StringCharUtils.mathRound(konto.getSaldo(), 2);
			Date lastCall = konto.getSaldoDatum();
			// Decided before any row is stored, so the whole call treats the account as full or
			// incremental sync even after new rows have been saved.
			boolean isFullSync = DataWorker.isToDoFullSync(konto);
			Logger.debug("letzte Kontoasaldo-Aktualisierung: " + lastCall);
			// Early default for the latest stored booking date: with no stored transactions every
			// row is dated after it and counts as new. The month argument is zero-based, as the
			// parsing below also shows.
			Date lastUmsatzDatum = SysUtils.getDate(1931, 0, 1);
			// Hash of account number, customer number and sub-account, appended to the meta keys
			// so that the two balance flags are kept separately for each account.
			String metaIdentifier = StringCharUtils.createMD5Hash(konto.getKontonummer() + "-" + konto.getKundennummer() + "-" + konto.getUnterkonto(),
					WebLogger.class);
			// givenSaldo is the statement balance as a boxed Double; it becomes the account
			// balance at the end unless the no-statement branch replaces it.
			Double givenSaldo = StringCharUtils.mathRound(saldo, 2);
			Logger.trace("Saldo der nun zur Verarbeitung weiter verwendet wird: " + givenSaldo);
			givenSaldoGet = true;
			// The first element of this iterator is taken as the latest stored transaction; its
			// date, amount and intermediate balance become the reference for what counts as new.
			DBIterator storedTransactions = konto.getUmsaetze();
			// storedTransCount bounds every later scan over storedTransactions; each scan rewinds
			// the iterator with begin() first.
			int storedTransCount = konto.getNumUmsaetze();
			Umsatz storedTransObject = null;
			// Stay null without stored transactions, except storedTransSaldo, which is then set to
			// 0.0.
			Double storedTransSaldo = null;
			Double storedTransAmount = null;
			Logger.debug("Ausgelesene Anzahl der vorhandenen Umsätze im Konto: " + storedTransCount);
			// Reading next() here advances the iterator, which is why later scans call begin()
			// before looping.
			if (storedTransCount != 0) {
				storedTransObject = (Umsatz) storedTransactions.next();
				String[] lastUmsatzDateArray = storedTransObject.getDatum().toString().split("-");
				Logger.trace("Ausgelesenes Datum des letzten Umsatzes: " + storedTransObject.getDatum().toString());
				// The date text is split on '-' and read as year, month and day; a text of the
				// form yyyy-07-dd yields month index 6, matching the zero-based month of
				// SysUtils.getDate.
				lastUmsatzDatum = SysUtils.getDate(Integer.parseInt(lastUmsatzDateArray[0], 10), Integer.parseInt(lastUmsatzDateArray[1], 10) - 1,
						Integer.parseInt(lastUmsatzDateArray[2], 10));
				Logger.trace("Datum des letzten Umsatzes: " + lastUmsatzDatum);
				storedTransAmount = storedTransObject.getBetrag();
				Logger.trace("Betrag des letzten Umsatzes: " + storedTransAmount);
				storedTransSaldo = storedTransObject.getSaldo();
				Logger.trace("Saldo des letzten Umsatzes: " + storedTransSaldo);
			} else {
				// With no stored transactions the last intermediate balance is taken as zero, so
				// the checks and the alternative calculation below start from 0.0.
				storedTransSaldo = 0.0;
			}
			// Drops the twelve header entries so that index i addresses transaction rows only; the
			// header values were read above and cannot be read after this.
			for (int x = 0; x < 12; x++) {
				transactionDataList.remove(0);
			}
			// Local copies of the two meta flags with neutral defaults; transactionIsComming holds
			// FALSE, TRUE or a timestamp text meaning bookings are expected since then, and
			// kontoHasRightSaldo holds TRUE or FALSE.
			String transactionIsComming = "FALSE";
			String kontoHasRightSaldo = "TRUE";
			if (ctx_umsatz) {
				try {
					monitor.setPercentComplete(60);
					// Without the inclInterBalace tag the code works out intermediate balances
					// itself; with it, rows keep the balances supplied at index 3 and this first
					// pass is skipped entirely.
					if (!institutCharacteristics.contains("inclInterBalace")) {
						double sumSaldo = 0.0;
						double teilSaldo = 0.0;
						for (int i = 0; i < transactionDataList.size(); i++) {
							// First pass builds a transient Umsatz per row only to compare it with
							// stored data; nothing is stored in this loop. Its field mapping must
							// stay identical to the one in the storing loop, or duplicate
							// detection in both passes would disagree.
							Umsatz newTransToCheckAndSave = (Umsatz) Settings.getDBService().createObject(Umsatz.class, null);
							newTransToCheckAndSave.setKonto(konto);
							newTransToCheckAndSave.setDatum((Date) ((ArrayList) transactionDataList.get(i)).get(0));
							newTransToCheckAndSave.setValuta((Date) ((ArrayList) transactionDataList.get(i)).get(1));
							newTransToCheckAndSave.setBetrag((Double) ((ArrayList) transactionDataList.get(i)).get(2));
							newTransToCheckAndSave.setSaldo((Double) ((ArrayList) transactionDataList.get(i)).get(3));
							newTransToCheckAndSave.setArt((String) ((ArrayList) transactionDataList.get(i)).get(5));
							// Purpose text is spread over three fields: characters 0 to 254 go to
							// Zweck, 255 to 289 to Zweck2, and the rest into further purposes.
							// Example: 300 characters give 255, 35 and 10.
							int purpLenght = ((String) ((ArrayList) transactionDataList.get(i)).get(6)).length();
							int endCutIndex = 0;
							// Caps the first cut at 255, so a shorter text goes whole into Zweck.
							endCutIndex = ((purpLenght <= 255) ? purpLenght : 255);
							newTransToCheckAndSave.setZweck(((String) ((ArrayList) transactionDataList.get(i)).get(6)).substring(0, endCutIndex));
							// Zweck2 receives at most 35 characters, because the cut ends at 290
							// or at the text length.
							if (purpLenght > 255) {
								endCutIndex = ((purpLenght <= 290) ? purpLenght : 290);
								newTransToCheckAndSave.setZweck2(((String) ((ArrayList) transactionDataList.get(i)).get(6)).substring(255, endCutIndex));
							}
							// The tail after character 290 is passed as one string to
							// VerwendungszweckUtil.rewrap with the database line length limit, and
							// the returned array becomes the further purposes.
							if (purpLenght > 290) {
								newTransToCheckAndSave.setWeitereVerwendungszwecke(VerwendungszweckUtil.rewrap(HBCIProperties.HBCI_TRANSFER_USAGE_DB_MAXLENGTH,
										new String[] { ((String) ((ArrayList) transactionDataList.get(i)).get(6)).substring(290) }));
							}
							if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(9))) {
								newTransToCheckAndSave.setGegenkontoName((String) ((ArrayList) transactionDataList.get(i)).get(9));
							}
							// Counterparty account number prefers index 7 and falls back to index
							// 10; either value is cut to its first 40 characters.
							if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(7))) {
								String transDataNr7 = (String) ((ArrayList) transactionDataList.get(i)).get(7);
								// Example: a 45-character value keeps its first 40 characters
								// here; the full value may reappear in the comment below when it
								// came from index 10.
								if (transDataNr7.length() > 40) {
									transDataNr7 = transDataNr7.substring(0, 40);
								}
								newTransToCheckAndSave.setGegenkontoNummer(transDataNr7);
							} else if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(10))) {
								String transDataNr10 = (String) ((ArrayList) transactionDataList.get(i)).get(10);
								if (transDataNr10.length() > 40) {
									transDataNr10 = transDataNr10.substring(0, 40);
								}
								newTransToCheckAndSave.setGegenkontoNummer(transDataNr10);
							}
							// The BLZ from index 11 is used only when index 7 is empty, i.e. when
							// the account number came from the fallback at index 10.
							if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(8))) {
								newTransToCheckAndSave.setGegenkontoBLZ((String) ((ArrayList) transactionDataList.get(i)).get(8));
							} else if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(11))
									&& StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(7))) {
								newTransToCheckAndSave.setGegenkontoBLZ((String) ((ArrayList) transactionDataList.get(i)).get(11));
							}
							// Comment text from index 12 is cut to 999 characters; when the index
							// 10 account number is longer than 40 characters, the full value is
							// appended, since the number field holds only 40. Index 10 is read
							// with length(), so every row must carry a non-null string there.
							if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(12))) {
								String transDataNr12 = ((String) ((ArrayList) transactionDataList.get(i)).get(12)).substring(0,
										Math.min(((String) ((ArrayList) transactionDataList.get(i)).get(12)).length(), 999));
								if (((String) ((ArrayList) transactionDataList.get(i)).get(10)).length() > 40) {
									transDataNr12 = transDataNr12 + "\n\nVollständige Gegenkontonummer:\n" + ((ArrayList) transactionDataList.get(i)).get(10);
								}
								newTransToCheckAndSave.setKommentar(transDataNr12);
							} else {
								if (((String) ((ArrayList) transactionDataList.get(i)).get(10)).length() > 40) {
									newTransToCheckAndSave.setKommentar("Vollständige Gegenkontonummer:\n" + ((ArrayList) transactionDataList.get(i)).get(10));
								}
							}
							if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(13))) {
								newTransToCheckAndSave.setPrimanota((String) ((ArrayList) transactionDataList.get(i)).get(13));
							}
							if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(14))) {
								newTransToCheckAndSave.setCustomerRef((String) ((ArrayList) transactionDataList.get(i)).get(14));
							}
							if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(15))) {
								newTransToCheckAndSave.setEndToEndId((String) ((ArrayList) transactionDataList.get(i)).get(15));
							}
							if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(16))) {
								newTransToCheckAndSave.setMandateId((String) ((ArrayList) transactionDataList.get(i)).get(16));
							}
							if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(17))) {
								newTransToCheckAndSave.setTransactionId((String) ((ArrayList) transactionDataList.get(i)).get(17));
							}
							// A non-null result from contains means an equal transaction is
							// already stored; such a row is flagged at index 19 so the alternative
							// balance calculation skips it, and it never enters the sum.
							if (storedTransactions.contains(newTransToCheckAndSave) != null) {
								Logger.debug("newTransToCheck-Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
										+ ". fliest 'NICHT' in die checkumsatz-Summenberechnung mit ein da bereits vorhanden ...");
								((ArrayList) transactionDataList.get(i)).set(19, Boolean.TRUE);
							} else {
								boolean fusionUmsatzExist = false;
								// A row not stored yet may still be the same booking as a stored
								// one in another shape; this scan runs only for incremental syncs
								// of banks tagged for purpose or date/valuta fusion.
								if (!isFullSync && (institutCharacteristics.contains("needTransPurpFusion")
										|| institutCharacteristics.contains("needTransDateAndOrValutaFusion"))) {
									// Rewinds the shared iterator; without begin() next() would
									// continue after elements read earlier and the scan would not
									// cover all storedTransCount rows from the start.
									storedTransactions.begin();
									for (int f = 0; f < storedTransCount; f++) {
										Umsatz ifExistTransOrToCheckIfFusion = (Umsatz) storedTransactions.next();
										// Null or empty text fields on both sides are set to ""
										// before comparing, so equals does not fail on null and
										// null matches empty. These are in-memory changes; a
										// stored object is only written where store() is called.
										if (StringCharUtils.isNullOrEmptyOrNothing(ifExistTransOrToCheckIfFusion.getZweck())) {
											ifExistTransOrToCheckIfFusion.setZweck("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck())) {
											newTransToCheckAndSave.setZweck("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(ifExistTransOrToCheckIfFusion.getZweck2())) {
											ifExistTransOrToCheckIfFusion.setZweck2("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck2())) {
											newTransToCheckAndSave.setZweck2("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(ifExistTransOrToCheckIfFusion.getGegenkontoName())) {
											ifExistTransOrToCheckIfFusion.setGegenkontoName("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoName())) {
											newTransToCheckAndSave.setGegenkontoName("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(ifExistTransOrToCheckIfFusion.getGegenkontoNummer())) {
											ifExistTransOrToCheckIfFusion.setGegenkontoNummer("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoNummer())) {
											newTransToCheckAndSave.setGegenkontoNummer("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(ifExistTransOrToCheckIfFusion.getGegenkontoBLZ())) {
											ifExistTransOrToCheckIfFusion.setGegenkontoBLZ("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoBLZ())) {
											newTransToCheckAndSave.setGegenkontoBLZ("");
										}
										// First check: the stored row is already identical to this
										// row (purpose tag), or is already its merged form
										// (date/valuta tag: same valuta, stored date not later,
										// new valuta at most 345,600,000 ms, i.e. 4 days, after
										// the stored date, and stored valuta not weekday value 7
										// or 1 from SysUtils.getWeekDay).
										if (institutCharacteristics.contains("needTransPurpFusion")) {
											if (ifExistTransOrToCheckIfFusion.getZweck().equals(newTransToCheckAndSave.getZweck())
													&& ifExistTransOrToCheckIfFusion.getZweck2().equals(newTransToCheckAndSave.getZweck2())
													&& Arrays.toString(ifExistTransOrToCheckIfFusion.getWeitereVerwendungszwecke())
															.equals(Arrays.toString(newTransToCheckAndSave.getWeitereVerwendungszwecke()))
													&& ifExistTransOrToCheckIfFusion.getBetrag() == newTransToCheckAndSave.getBetrag()
													&& ifExistTransOrToCheckIfFusion.getDatum().getTime() == newTransToCheckAndSave.getDatum().getTime()
													&& ifExistTransOrToCheckIfFusion.getValuta().getTime() == newTransToCheckAndSave.getValuta().getTime()
													&& ifExistTransOrToCheckIfFusion.getGegenkontoName().equals(newTransToCheckAndSave.getGegenkontoName())
													&& ifExistTransOrToCheckIfFusion.getGegenkontoNummer().equals(newTransToCheckAndSave.getGegenkontoNummer())
													&& ifExistTransOrToCheckIfFusion.getGegenkontoBLZ().equals(newTransToCheckAndSave.getGegenkontoBLZ())) {
												Logger.debug("newTransToCheck aus Original-Zeile "
														+ ((ArrayList) transactionDataList.get(i)).get(18).toString()
														+ ". fliest 'NICHT' in die checkumsatz-Summenberechnung mit ein da dieser wohl bereits fusioniert wurde ...");
												fusionUmsatzExist = true;
											}
										} else if (institutCharacteristics.contains("needTransDateAndOrValutaFusion")
												&& ifExistTransOrToCheckIfFusion.getZweck().equals(newTransToCheckAndSave.getZweck())
												&& ifExistTransOrToCheckIfFusion.getZweck2().equals(newTransToCheckAndSave.getZweck2())
												&& Arrays.toString(ifExistTransOrToCheckIfFusion.getWeitereVerwendungszwecke())
														.equals(Arrays.toString(newTransToCheckAndSave.getWeitereVerwendungszwecke()))
												&& ifExistTransOrToCheckIfFusion.getBetrag() == newTransToCheckAndSave.getBetrag()
												&& ifExistTransOrToCheckIfFusion.getValuta().getTime() == newTransToCheckAndSave.getValuta().getTime()
												&& ifExistTransOrToCheckIfFusion.getDatum().getTime() <= newTransToCheckAndSave.getDatum().getTime()
												&& newTransToCheckAndSave.getValuta().getTime() - ifExistTransOrToCheckIfFusion.getDatum().getTime() <= (1000 * 60 * 60 * 24 * 4)
												&& (SysUtils.getWeekDay(ifExistTransOrToCheckIfFusion.getValuta()) != 7)
												&& (SysUtils.getWeekDay(ifExistTransOrToCheckIfFusion.getValuta()) != 1)
												&& ifExistTransOrToCheckIfFusion.getGegenkontoName().equals(newTransToCheckAndSave.getGegenkontoName())
												&& ifExistTransOrToCheckIfFusion.getGegenkontoNummer().equals(newTransToCheckAndSave.getGegenkontoNummer())
												&& ifExistTransOrToCheckIfFusion.getGegenkontoBLZ().equals(newTransToCheckAndSave.getGegenkontoBLZ())) {
											Logger.debug("newTransToCheck aus Original-Zeile "
													+ ((ArrayList) transactionDataList.get(i)).get(18).toString()
													+ ". fliest 'NICHT' in die checkumsatz-Summenberechnung mit ein da dieser wohl bereits fusioniert wurde ...");
											fusionUmsatzExist = true;
										}

										// Second check: the stored row would be merged with this
										// row in the storing loop, so its amount is already part
										// of the stored balance. For the purpose tag the stored
										// purpose is contained in, but not equal to, the new one;
										// for the date/valuta tag the stored row has date equal to
										// valuta and an earlier valuta.
										if (institutCharacteristics.contains("needTransPurpFusion")) {
											if (ifExistTransOrToCheckIfFusion.getDatum().getTime() == newTransToCheckAndSave.getDatum().getTime()
													&& ifExistTransOrToCheckIfFusion.getValuta().getTime() == newTransToCheckAndSave.getValuta().getTime()
													&& ifExistTransOrToCheckIfFusion.getBetrag() == newTransToCheckAndSave.getBetrag()
													&& newTransToCheckAndSave.getZweck().contains(ifExistTransOrToCheckIfFusion.getZweck())
													&& !(ifExistTransOrToCheckIfFusion.getZweck().equals(newTransToCheckAndSave.getZweck())
															&& ifExistTransOrToCheckIfFusion.getZweck2().equals(newTransToCheckAndSave.getZweck2()) && Arrays
																	.toString(ifExistTransOrToCheckIfFusion.getWeitereVerwendungszwecke())
																	.equals(Arrays.toString(newTransToCheckAndSave.getWeitereVerwendungszwecke())))
													&& ifExistTransOrToCheckIfFusion.getGegenkontoName().equals(newTransToCheckAndSave.getGegenkontoName())
													&& ifExistTransOrToCheckIfFusion.getGegenkontoNummer().equals(newTransToCheckAndSave.getGegenkontoNummer())
													&& ifExistTransOrToCheckIfFusion.getGegenkontoBLZ().equals(newTransToCheckAndSave.getGegenkontoBLZ())) {
												Logger.debug("newTransToCheck aus Original-Zeile "
														+ ((ArrayList) transactionDataList.get(i)).get(18).toString()
														+ ". fliest 'NICHT' in die checkumsatz-Summenberechnung mit ein da wohl bereits forhanden und gleich fusioniert wird ...");
												fusionUmsatzExist = true;
											}
										} else if (institutCharacteristics.contains("needTransDateAndOrValutaFusion")
												&& ((ifExistTransOrToCheckIfFusion.getDatum().getTime() != newTransToCheckAndSave.getDatum().getTime())
														|| (ifExistTransOrToCheckIfFusion.getValuta().getTime() != newTransToCheckAndSave.getValuta().getTime()))
												&& (ifExistTransOrToCheckIfFusion.getDatum().getTime() == ifExistTransOrToCheckIfFusion.getValuta().getTime())
												&& ifExistTransOrToCheckIfFusion.getValuta().getTime() < newTransToCheckAndSave.getValuta().getTime()
												&& ifExistTransOrToCheckIfFusion.getDatum().getTime() <= newTransToCheckAndSave.getDatum().getTime()
												&& ifExistTransOrToCheckIfFusion.getBetrag() == newTransToCheckAndSave.getBetrag()
												&& ifExistTransOrToCheckIfFusion.getZweck().equals(newTransToCheckAndSave.getZweck())
												&& ifExistTransOrToCheckIfFusion.getZweck2().equals(newTransToCheckAndSave.getZweck2())
												&& Arrays.toString(ifExistTransOrToCheckIfFusion.getWeitereVerwendungszwecke())
														.equals(Arrays.toString(newTransToCheckAndSave.getWeitereVerwendungszwecke()))
												&& newTransToCheckAndSave.getValuta().getTime() - ifExistTransOrToCheckIfFusion.getDatum().getTime() <= (1000
														* 60 * 60 * 24 * 4)
												&& (SysUtils.getWeekDay(newTransToCheckAndSave.getValuta()) != 7)
												&& (SysUtils.getWeekDay(newTransToCheckAndSave.getValuta()) != 1)
												&& ifExistTransOrToCheckIfFusion.getGegenkontoName().equals(newTransToCheckAndSave.getGegenkontoName())
												&& ifExistTransOrToCheckIfFusion.getGegenkontoNummer().equals(newTransToCheckAndSave.getGegenkontoNummer())
												&& ifExistTransOrToCheckIfFusion.getGegenkontoBLZ().equals(newTransToCheckAndSave.getGegenkontoBLZ())) {
											Logger.debug("newTransToCheck-Umsatz aus Original-Zeile "
													+ ((ArrayList) transactionDataList.get(i)).get(18).toString()
													+ ". fliest 'NICHT' in die checkumsatz-Summenberechnung mit ein da wohl bereits forhanden und gleich fusioniert wird ...");
											fusionUmsatzExist = true;
										}
									}
								}
								// Only rows that are neither stored nor merge candidates reach
								// this point, and of those only rows not older than the latest
								// stored booking date are summed.
								if (!fusionUmsatzExist) {
									// Example: with the latest stored row dated day 10, a row
									// dated day 8 is counted as old and left out of sumSaldo,
									// while a row dated day 10 is added.
									if (((Date) ((ArrayList) transactionDataList.get(i)).get(0)).getTime() < lastUmsatzDatum.getTime()) {
										Logger.debug("newTransToCheck-Umsatz aus Original-Zeile "
												+ ((ArrayList) transactionDataList.get(i)).get(18).toString()
												+ ". fliest 'NICHT' in die checkumsatz-Summenberechnung mit ein da älter als letzter Umsatz ...");
										oldTransCount++;
									} else {
										Logger.trace("newTransToCheck-Umsatz aus Original-Zeile "
												+ ((ArrayList) transactionDataList.get(i)).get(18).toString()
												+ ". fliest nun in die checkumsatz-Summenberechnung mit ein da nicht vorhanden, kein bereits fusionierter vorhanden und jünger als letzter Umsatz ...");
										// sumSaldo is rounded after each addition, so 0.1 plus 0.2
										// stays 0.3 rather than 0.30000000000000004 in the later
										// equality checks.
										teilSaldo = (Double) ((ArrayList) transactionDataList.get(i)).get(2);
										sumSaldo += teilSaldo;
										sumSaldo = StringCharUtils.mathRound(sumSaldo, 2);
										newSaldo = true;
										newTransCount++;
									}
								}
							}
						}
						Logger.debug("Es sind neue Umsätze seit dem letzen Umsatz vorhanden: " + newSaldo);
						Logger.debug("Die Summe aller neuen Umsätze seit letztem Umsatz beträgt: " + sumSaldo);
						Double checkSaldo_LU_SS = null;
						Double checkSaldo_KS_SS = null;
						// Two projections are built only when transactions are stored: last
						// intermediate balance plus new amounts, and account balance plus new
						// amounts; both stay null otherwise.
						if (storedTransCount != 0) {
							checkSaldo_LU_SS = storedTransSaldo + sumSaldo;
							checkSaldo_LU_SS = StringCharUtils.mathRound(checkSaldo_LU_SS, 2);
							Logger.debug(
									"Summe des Saldo vom letzen Umsatz und der Summe aller neuen Umsätze seit letztem Umsatz: " + checkSaldo_LU_SS);
							// Reads the account balance directly; it equals givenKontoSaldo up to
							// the two-decimal rounding applied to that copy.
							checkSaldo_KS_SS = konto.getSaldo() + sumSaldo;
							checkSaldo_KS_SS = StringCharUtils.mathRound(checkSaldo_KS_SS, 2);
							Logger.debug(
									"Summe des Saldo vom Konto und der Summe aller neuen Umsätze seit letztem Umsatz: " + checkSaldo_KS_SS);
						}
						// The flag logic needs both stored transactions and a previous saldo date;
						// otherwise both flags are reset to neutral values in the else branch.
						if (storedTransCount != 0 && lastCall != null) {
							Logger.debug(
									"Entwickler-Info: Vorbereitung darauf falls Buchungen fehlen oder Kontosaldo nicht aktuell ist ...");
							// Meta values persist on the account between syncs; the defaults FALSE
							// and TRUE mean an unset flag reads as nothing expected and balance
							// trusted.
							transactionIsComming = konto.getMeta("transactionIsComming." + metaIdentifier, "FALSE");
							Logger.debug(
									"Entwickler-Info: aktueller Stand der Meta-Notiz von transactionIsComming zu Anfang: " + transactionIsComming);
							// Both flags are read before any rule below, because each rule tests
							// the current flag values and writes new ones back.
							kontoHasRightSaldo = konto.getMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
							Logger.debug("Entwickler-Info: aktueller Stand der Meta-Notiz von kontoHasRightSaldo zu Anfang: " + kontoHasRightSaldo);
							// An account balance equal to the last stored intermediate balance
							// means stored data is consistent, so both flags are reset. Otherwise,
							// when bookings were awaited and new rows arrived, the flag becomes
							// TRUE to mark that they came.
							if (givenSaldoGet && (givenKontoSaldo == storedTransSaldo.doubleValue())) {
								Logger.debug(
										"Entwickler-Info: Kontoauszug hat Saldo UND Kontosaldo ist gleich letzter Zwischensaldo ...");
								konto.setMeta("transactionIsComming." + metaIdentifier, "FALSE");
								transactionIsComming = konto.getMeta("transactionIsComming." + metaIdentifier, "FALSE");
								Logger.debug("Entwickler-Info: setze somit erstmal auf transactionIsComming: " + transactionIsComming);
								konto.setMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
								kontoHasRightSaldo = konto.getMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
								Logger.debug("Entwickler-Info: setze somit erstmal auf kontoHasRightSaldo: " + kontoHasRightSaldo);
							} else if (!transactionIsComming.equals("FALSE") && newTransCount > 0) {
								Logger.debug(
										"Entwickler-Info: Es wurden neue Buchungen erwartet, und nun sind neue eingetroffen ...");
								konto.setMeta("transactionIsComming." + metaIdentifier, "TRUE");
								transactionIsComming = konto.getMeta("transactionIsComming." + metaIdentifier, "FALSE");
								Logger.debug("Entwickler-Info: setze somit erstmal auf transactionIsComming: " + transactionIsComming);
							}
							// No new rows while account and statement balances differ and the
							// balance was trusted: bookings are assumed missing and the flag
							// stores the current time as text. Example: account 100.00, statement
							// 120.00, nothing new.
							if (newTransCount == 0 && givenKontoSaldo != givenSaldo.doubleValue() && kontoHasRightSaldo.equals("TRUE")) {
								double sumKontoNewCount = givenKontoSaldo + sumSaldo;
								Logger.debug("Entwickler-Info: keine Umsätze; Kontosaldo[" + givenKontoSaldo + "] != Auszugssaldo[" + givenSaldo
										+ "]; Summe(Kontosaldo + gesamt neue Umsätze)[" + sumKontoNewCount + "] != Auszugssaldo[" + givenSaldo + "]");
								konto.setMeta("transactionIsComming." + metaIdentifier, new Date().toString());
								transactionIsComming = konto.getMeta("transactionIsComming." + metaIdentifier, "FALSE");
								Logger.debug(
										"Entwickler-Info: somit fehlen anscheinend Buchungen; setze transactionIsComming: " + transactionIsComming);
							}
							// New rows arrived but the statement balance still equals the old
							// account balance, so account plus sum cannot match it and the
							// statement balance counts as stale. Example: account 100.00,
							// statement 100.00, new -20.00 gives 80.00, not 100.00, so the flag
							// becomes FALSE.
							if (newTransCount > 0 && givenKontoSaldo == givenSaldo.doubleValue()
									&& StringCharUtils.mathRound((givenKontoSaldo + sumSaldo), 2) != givenSaldo.doubleValue()) {
								double sumKontoNewCount = givenKontoSaldo + sumSaldo;
								Logger.debug("Entwickler-Info: min. ein Umsatz; Kontosaldo[" + givenKontoSaldo + "] == Auszugssaldo[" + givenSaldo
										+ "]; Summe(Kontosaldo + gesamt neue Umsätze)[" + sumKontoNewCount + "] != Auszugssaldo[" + givenSaldo + "]");
								konto.setMeta("kontoHasRightSaldo." + metaIdentifier, "FALSE");
								kontoHasRightSaldo = konto.getMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
								Logger.debug(
										"Entwickler-Info: somit ist anscheined der Auszugssaldo nicht aktuell; setze kontoHasRightSaldo: " + kontoHasRightSaldo);
							}
							// Exactly one new row that does not explain the difference, unless
							// arrivals were just confirmed with TRUE: more bookings are assumed
							// missing. Example: account 100.00, statement 150.00, one new +20.00
							// gives 120.00, not 150.00.
							if (newTransCount == 1 && givenKontoSaldo != givenSaldo.doubleValue()
									&& StringCharUtils.mathRound((givenKontoSaldo + sumSaldo), 2) != givenSaldo.doubleValue()
									&& !transactionIsComming.equals("TRUE")) {
								double sumKontoNewCount = givenKontoSaldo + sumSaldo;
								Logger.debug("Entwickler-Info: ein Umsatz; Kontosaldo[" + givenKontoSaldo + "] != Auszugssaldo[" + givenSaldo
										+ "]; Summe(Kontosaldo + gesamt neue Umsätze)[" + sumKontoNewCount + "] != Auszugssaldo[" + givenSaldo + "]");
								konto.setMeta("transactionIsComming." + metaIdentifier, new Date().toString());
								transactionIsComming = konto.getMeta("transactionIsComming." + metaIdentifier, "FALSE");
								Logger.debug(
										"Entwickler-Info: somit fehlen anscheinend Buchungen; setze transactionIsComming: " + transactionIsComming);
							}
							// Two or more new rows that still do not reach the statement balance:
							// both flags are set, marking bookings as missing and the statement
							// balance as not current, since the code cannot tell which of the two
							// applies.
							if (newTransCount > 1 && givenKontoSaldo != givenSaldo.doubleValue()
									&& StringCharUtils.mathRound((givenKontoSaldo + sumSaldo), 2) != givenSaldo.doubleValue()) {
								double sumKontoNewCount = givenKontoSaldo + sumSaldo;
								Logger.debug("Entwickler-Info: zwei oder mehr Umsätze; Kontosaldo[" + givenKontoSaldo + "] != Auszugssaldo["
										+ givenSaldo + "]; Summe(Kontosaldo + gesamt neue Umsätze)[" + sumKontoNewCount + "] != Auszugssaldo[" + givenSaldo
										+ "]");
								konto.setMeta("transactionIsComming." + metaIdentifier, new Date().toString());
								konto.setMeta("kontoHasRightSaldo." + metaIdentifier, "FALSE");
								transactionIsComming = konto.getMeta("transactionIsComming." + metaIdentifier, "FALSE");
								Logger.debug(
										"Entwickler-Info: somit fehlen anscheinend Buchungen; setze transactionIsComming: " + transactionIsComming);
								kontoHasRightSaldo = konto.getMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
								Logger.debug("Entwickler-Info: und/oder somit ist anscheined der Auszugssaldo nicht aktuell; setze kontoHasRightSaldo: "
										+ kontoHasRightSaldo);
							}
						} else {
							// Without stored transactions or a saldo date there is nothing to
							// compare with, so the flags start from nothing awaited and balance
							// trusted.
							Logger.debug(
									"Entwickler-Info: Keine Umsätze im Konto vorhanden, setze daher den Fehlende-Buchungen-Check auf FALSE und Saldo-Richtig-Check auf TRUE");
							konto.setMeta("transactionIsComming." + metaIdentifier, "FALSE");
							transactionIsComming = konto.getMeta("transactionIsComming." + metaIdentifier, "FALSE");
							Logger.debug("Entwickler-Info: setze somit erstmal auf transactionIsComming: " + transactionIsComming);
							konto.setMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
							kontoHasRightSaldo = konto.getMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
							Logger.debug("Entwickler-Info: setze somit erstmal auf kontoHasRightSaldo: " + kontoHasRightSaldo);
						}
						// The unbooked amount enters only the running balance for intermediate
						// balances, not givenSaldo, which later becomes the account balance.
						// Example: statement 500.00 with unbooked -30.00 starts row balances at
						// 470.00.
						if (unbookedAmount != 0.0) {
							saldo += unbookedAmount;
							Logger.debug(
									"ungebuchte Transaktionen vorhanden. Werden zur Zwischensaldoberechnung addiert ... Amount ist somit: " + saldo);
						}
						// Set when the forward calculation is not used; rows then get balances
						// built upward from the last stored intermediate balance instead.
						boolean makeAlternativeSaldos = false;
						// Assigns intermediate balances from the newest row back: each row gets
						// the running balance, then its amount is subtracted to give the balance
						// of the next older row.
						for (int i = 0; i < transactionDataList.size(); i++) {
							// Stale-statement case, entered at most once via saldoInfo: non-zero
							// account balance, stored and new rows, statement or projected balance
							// disagreeing, and flags saying balance not trusted and nothing
							// awaited. storedTransCount > 0 is tested before checkSaldo_KS_SS is
							// unboxed, which keeps its null from the no-stored case out of reach.
							if (givenKontoSaldo != 0.0
									&& storedTransCount > 0
									&& (givenSaldo.doubleValue() == konto.getSaldo()
									|| checkSaldo_KS_SS.doubleValue() != givenSaldo || !givenSaldoGet)
									&& !saldoInfo && (newSaldo)
									&& (checkSaldo_LU_SS != givenKontoSaldo)
									&& (storedTransCount != 0 && kontoHasRightSaldo.equals("FALSE")
											&& transactionIsComming.equals("FALSE")))
							{
								Logger.info(
										"Der Saldo des Kontoauszuges ist nicht auf dem aktuellen Stand. Berechne Zwischensalden daher mit Summe(Kontosaldo, neuer Umsatz) ...");
								monitor.log("Der Saldo des Kontoauszuges ist nicht auf dem aktuellen Stand. Berechne Zwischensalden daher mit Summe(Kontosaldo, neuer Umsatz) ...");
								saldoInfo = true;
								// The user is asked only when the account balance and the last
								// stored intermediate balance differ; otherwise the running
								// balance is simply rebased below.
								if (konto.getSaldo() != storedTransSaldo) {
									String saldoInfoString = "\n   - gesetztes Kontosaldo ist:  " + konto.getSaldo() + "\n   - letzter Zwischensaldo ist: "
											+ storedTransSaldo
											+ "\n\nWerden noch Umsätze erwartet oder wurden von Ihnen manuell Umsätze gelöscht?\n\nWenn JA dann bestätigen Sie dies hier bitte ...\n[Berechnung anhand des letztem Zwischensaldo (Annahme Kontosaldo ist falsch, beinhaltet fehlenden Umsatz)]\n\nFalls NEIN dann bitte 'Nein' drücken ...\n[in diesem Fall wird der Zwischensaldo des letzten Umsatzes gleich Kontosaldo gesetzt (Annahme Kontosaldo ist richtig)]\n\nABER ACHTUNG!\nIn jedem Fall gilt und hat Vorang:\n   - Wissen Sie garantiert, dass der Kontosaldo richtig ist und z. B. 'nicht' vorgemerkt ist, drücken Sie auf 'Nein'\n   - Wissen Sie garantiert, dass der letzte Zwischensaldo richtig war bzw. ist, drücken Sie bitte auf 'Ja'\n\n";
									String[] infoArray = new String[1];
									String kontobezeichnung = null;
									infoArray[0] = saldoInfoString;
									// The sub-account name is added to the dialog title only when
									// it contains one of the listed account-type words; otherwise
									// the plain account label is shown.
									if (!konto.getUnterkonto().contains("Anlage") && !konto.getUnterkonto().contains("Spar")
											&& !konto.getUnterkonto().contains("Kredit") && !konto.getUnterkonto().contains("Tages")
											&& !konto.getUnterkonto().contains("Giro")) {
										kontobezeichnung = konto.getBezeichnung();
									} else {
										kontobezeichnung = konto.getBezeichnung() + " - (" + konto.getUnterkonto() + ")";
									}
									// askUser returns the Yes/No answer, defaulting to No; Yes
									// trusts the last intermediate balance and overwrites the
									// account balance, No trusts the account balance and rewrites
									// the last stored row's intermediate balance.
									boolean userDelUmsatz = Application.getCallback()
											.askUser(kontobezeichnung + "\nKontosaldo oder letzter Zwischensaldo nicht korrekt?! {0}", infoArray, false);
									if (!userDelUmsatz) {
										Logger.info(
												"Info-Warnung: Der Zwischensaldo des letzten Umsatzes entspricht nicht dem Kontosaldo. Wird daher angeglichen. Bitte auf Richtigkeit prüfen");
										monitor.log(
												"Info-Warnung: Der Zwischensaldo des letzten Umsatzes entspricht nicht dem Kontosaldo. Wird daher angeglichen. Bitte auf Richtigkeit prüfen");
										// The last stored row is set to statement balance minus
										// new amounts, e.g. 1000.00 minus 50.00 gives 950.00, so
										// the new rows then chain up to the statement balance.
										if (givenSaldoGet) {
											Logger.info("Letzter Zwischensaldo neu gesetzt mit Auszugssaldo-SumSaldo");
											storedTransObject.setSaldo(givenSaldo - sumSaldo);
										} else {
											Logger.info("Letzter Zwischensaldo neu gesetzt mit Kontosaldo (da Auszugssaldo fehlt)");
											storedTransObject.setSaldo(konto.getSaldo());
										}
										storedTransObject.store();
									} else if (userDelUmsatz) {
										konto.setSaldo(StringCharUtils.mathRound(storedTransSaldo, 2));
										konto.store();
										Application.getMessagingFactory().sendMessage(new SaldoMessage(konto));
										monitor.log("Saldo aktualisiert von Konto: " + konto.getBezeichnung());
										givenKontoSaldo = StringCharUtils.mathRound(konto.getSaldo(), 2);
									}
								}
								// The running balance restarts from account balance plus new
								// amounts, e.g. 900.00 plus 50.00 gives 950.00 for the newest row.
								saldo = givenKontoSaldo + sumSaldo;
								saldo = StringCharUtils.mathRound(saldo, 2);
							} else if (storedTransCount == 0
									&& newSaldo
									&& !givenSaldoGet
									&& !saldoInfo)
							{
								Logger.info(
										"Der Saldo des Kontoauszuges ist nicht angegeben. Berechne Zwischensalden daher mit Summe(neue Umsätze) ...");
								monitor.log("Der Saldo des Kontoauszuges ist nicht angegeben. Berechne Zwischensalden daher mit Summe(neue Umsätze) ...");
								saldoInfo = true;
								konto.setSaldo(StringCharUtils.mathRound(sumSaldo, 2));
								saldo = konto.getSaldo();
								saldo = StringCharUtils.mathRound(saldo, 2);
								givenSaldo = saldo;
							}

							// The forward calculation is used when no bookings are awaited
							// (FALSE), their arrival was confirmed (TRUE), nothing is stored or
							// nothing is new. None of these values change inside the loop, so the
							// choice made on the first row holds for every row.
							if (transactionIsComming.equals("FALSE") || transactionIsComming.equals("TRUE")
									|| storedTransCount == 0 || !(newTransCount > 0)) {
								makeAlternativeSaldos = false;
								((ArrayList) transactionDataList.get(i)).set(3, Double.valueOf(saldo));
								// Example: running balance 100.00, newest row -20.00 then an older
								// +5.00: the newest gets 100.00, the older one 120.00.
								saldo -= (Double) ((ArrayList) transactionDataList.get(i)).get(2);
								saldo = StringCharUtils.mathRound(saldo, 2);
							} else {
								Logger.debug("Da nun also anscheinend das Kontoauszugsaldo nicht aktuell ist ...");
								Logger.debug(" ... und/oder eine Buchung oder mehrere Buchungen fehlen ...");
								Logger.debug(
										" ... und/oder das Konto-Abrufdatum zurück gesetzt wurde, kommt gleich die alternative Zwischensummenberechnung");
								// The break happens on the first row, so no row has been given a
								// forward balance when the alternative calculation starts.
								makeAlternativeSaldos = true;
								break;
							}
						}
						// Reached only after the loop above broke off; all eligible rows then
						// receive balances counted upward.
						if (makeAlternativeSaldos) {
							Logger.info(
									"Es existieren 'ungebuchte Transaktionen' ODER der 'Saldo des Kontoauszuges ist nicht aktuell' ODER das 'Konto-Abrufdatum wurde zurück gesetzt' ...");
							Logger.info(
									" ... berechne Zwischensalden daher nun mit Summen(letzter Zwischensaldo, neuer Umsatz) ...");
							monitor.log("Es existieren 'ungebuchte Transaktionen' ODER der 'Saldo des Kontoauszuges ist nicht aktuell' ODER das 'Konto-Abrufdatum wurde zurück gesetzt' ...");
							monitor.log(" ... berechne Zwischensalden daher nun mit Summen(letzter Zwischensaldo, neuer Umsatz) ...");
							// Starts from the last stored intermediate balance, which is 0.0 when
							// nothing is stored.
							saldo = storedTransSaldo;
							// Walks from the oldest row to the newest, adding each eligible
							// amount. Example: stored 50.00, rows +10.00 then -3.00 give 60.00 and
							// 57.00.
							for (int i = transactionDataList.size() - 1; i > -1; i--) {
								Logger.trace(
										"Zwischensaldo-Berechnung fehlende Buchungen oder Kontoauszugsaldo nicht aktuell - Schleife: aktuelles lastUmsatzDatum inTime: "
												+ lastUmsatzDatum.getTime());
								Logger.trace(
										"Zwischensaldo-Berechnung fehlende Buchungen oder Kontoauszugsaldo nicht aktuell - Schleife: aktuelles Belegdatum inTime:      "
												+ ((Date) ((ArrayList) transactionDataList.get(i)).get(0)).getTime());
								Logger.trace(
										"Zwischensaldo-Berechnung fehlende Buchungen oder Kontoauszugsaldo nicht aktuell - Schleife: aktueller lastUmsatzBetrag: "
												+ storedTransAmount);
								Logger.trace(
										"Zwischensaldo-Berechnung fehlende Buchungen oder Kontoauszugsaldo nicht aktuell - Schleife: aktueller Betrag          : "
												+ ((ArrayList) transactionDataList.get(i)).get(2));
								// Eligible rows are dated on or after the latest stored date and
								// not flagged at index 19; the cast requires a Boolean at index 19
								// for every row, including rows the first pass never flagged.
								// Other rows keep whatever balance they hold at index 3.
								if (((Date) ((ArrayList) transactionDataList.get(i)).get(0)).getTime() >= lastUmsatzDatum.getTime()
										&& !(Boolean) ((ArrayList) transactionDataList.get(i)).get(19)) {
									Logger.debug(
											"Zwischensaldo-Berechnung fehlende Buchungen oder Kontoauszugsaldo nicht aktuell - Schleife: Umsatz ist dran: "
													+ ((ArrayList) transactionDataList.get(i)).get(0) + "\t"
													+ ((ArrayList) transactionDataList.get(i)).get(2) + "\t"
													+ ((ArrayList) transactionDataList.get(i)).get(6));
									saldo += (Double) ((ArrayList) transactionDataList.get(i)).get(2);
									saldo = StringCharUtils.mathRound(saldo, 2);
									Logger.debug(
											"Zwischensaldo-Berechnung fehlende Buchungen oder Kontoauszugsaldo nicht aktuell - Schleife: Saldo beim Setzen (gerundet): "
													+ saldo);
									((ArrayList) transactionDataList.get(i)).set(3, Double.valueOf(saldo));
								}
							}
						}
					}
					// Second pass stores rows from the last index to the first, i.e. oldest first
					// by the list's order, so saved rows follow booking order.
					for (int i = transactionDataList.size() - 1; i > -1; i--) {
						// Progress runs from about 70 to 99 percent; with 10 rows, i = 9 gives 70
						// + 2.9 = 72.9, shown as 72, and i = 0 gives 99.
						double monitorPercent = 70.0 + 29.0 / transactionDataList.size() * (transactionDataList.size() - i);
						monitor.setPercentComplete((int) monitorPercent);
						// A fresh object per row, mapped the same way as in the first pass but now
						// carrying the intermediate balance at index 3 computed above.
						Umsatz newTransToCheckAndSave = (Umsatz) Settings.getDBService().createObject(Umsatz.class, null);
						newTransToCheckAndSave.setKonto(konto);
						newTransToCheckAndSave.setDatum((Date) ((ArrayList) transactionDataList.get(i)).get(0));
						Logger.debug("Entwickler-Bugfinder 1): " + ((ArrayList) transactionDataList.get(i)).get(1));
						newTransToCheckAndSave.setValuta((Date) ((ArrayList) transactionDataList.get(i)).get(1));
						Logger.debug("Entwickler-Bugfinder 2): " + ((ArrayList) transactionDataList.get(i)).get(2));
						newTransToCheckAndSave.setBetrag((Double) ((ArrayList) transactionDataList.get(i)).get(2));
						Logger.debug("Entwickler-Bugfinder 3): " + ((ArrayList) transactionDataList.get(i)).get(3));
						newTransToCheckAndSave.setSaldo((Double) ((ArrayList) transactionDataList.get(i)).get(3));
						Logger.debug("Entwickler-Bugfinder 4): " + ((ArrayList) transactionDataList.get(i)).get(4));
						newTransToCheckAndSave.setArt((String) ((ArrayList) transactionDataList.get(i)).get(5));
						// Same three-way purpose split as in the first pass; it must match, or the
						// fusion comparisons below would see different field contents.
						int purpLenght = ((String) ((ArrayList) transactionDataList.get(i)).get(6)).length();
						int endCutIndex = 0;
						endCutIndex = ((purpLenght <= 255) ? purpLenght : 255);
						newTransToCheckAndSave.setZweck(((String) ((ArrayList) transactionDataList.get(i)).get(6)).substring(0, endCutIndex));
						if (purpLenght > 255) {
							endCutIndex = ((purpLenght <= 290) ? purpLenght : 290);
							newTransToCheckAndSave.setZweck2(((String) ((ArrayList) transactionDataList.get(i)).get(6)).substring(255, endCutIndex));
						}
						if (purpLenght > 290) {
							newTransToCheckAndSave.setWeitereVerwendungszwecke(VerwendungszweckUtil.rewrap(HBCIProperties.HBCI_TRANSFER_USAGE_DB_MAXLENGTH,
									new String[] { ((String) ((ArrayList) transactionDataList.get(i)).get(6)).substring(290) }));
						}
						Logger.debug("Entwickler-Bugfinder 9): " + ((ArrayList) transactionDataList.get(i)).get(9));
						if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(9))) {
							newTransToCheckAndSave.setGegenkontoName((String) ((ArrayList) transactionDataList.get(i)).get(9));
						}
						Logger.debug("Entwickler-Bugfinder 7): " + ((ArrayList) transactionDataList.get(i)).get(7));
						Logger.debug("Entwickler-Bugfinder 10): " + ((ArrayList) transactionDataList.get(i)).get(10));
						// Same counterparty number choice as in the first pass: index 7 first,
						// then index 10, each cut to 40 characters.
						if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(7))) {
							String transDataNr7 = (String) ((ArrayList) transactionDataList.get(i)).get(7);
							if (transDataNr7.length() > 40) {
								transDataNr7 = transDataNr7.substring(0, 40);
							}
							newTransToCheckAndSave.setGegenkontoNummer(transDataNr7);
						} else if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(10))) {
							String transDataNr10 = (String) ((ArrayList) transactionDataList.get(i)).get(10);
							if (transDataNr10.length() > 40) {
								transDataNr10 = transDataNr10.substring(0, 40);
							}
							newTransToCheckAndSave.setGegenkontoNummer(transDataNr10);
						}
						Logger.debug("Entwickler-Bugfinder 8): " + ((ArrayList) transactionDataList.get(i)).get(8));
						Logger.debug("Entwickler-Bugfinder 11): " + ((ArrayList) transactionDataList.get(i)).get(11));
						if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(8))) {
							newTransToCheckAndSave.setGegenkontoBLZ((String) ((ArrayList) transactionDataList.get(i)).get(8));
						} else if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(11))
								&& StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(7))) {
							newTransToCheckAndSave.setGegenkontoBLZ((String) ((ArrayList) transactionDataList.get(i)).get(11));
						}
						Logger.debug("Entwickler-Bugfinder 12): " + ((ArrayList) transactionDataList.get(i)).get(12));
						if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(12))) {
							String transDataNr12 = ((String) ((ArrayList) transactionDataList.get(i)).get(12)).substring(0,
									Math.min(((String) ((ArrayList) transactionDataList.get(i)).get(12)).length(), 999));
							// Same comment construction as in the first pass: index 12 cut to 999
							// characters, plus the full index 10 number when it exceeds 40.
							if (((String) ((ArrayList) transactionDataList.get(i)).get(10)).length() > 40) {
								transDataNr12 = transDataNr12 + "\n\nVollständige Gegenkontonummer:\n" + ((ArrayList) transactionDataList.get(i)).get(10);
							}
							newTransToCheckAndSave.setKommentar(transDataNr12);
						} else {
							if (((String) ((ArrayList) transactionDataList.get(i)).get(10)).length() > 40) {
								newTransToCheckAndSave.setKommentar("Vollständige Gegenkontonummer:\n" + ((ArrayList) transactionDataList.get(i)).get(10));
							}
						}
						Logger.debug("Entwickler-Bugfinder 13): " + ((ArrayList) transactionDataList.get(i)).get(13));
						if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(13))) {
							newTransToCheckAndSave.setPrimanota((String) ((ArrayList) transactionDataList.get(i)).get(13));
						}
						Logger.debug("Entwickler-Bugfinder 14): " + ((ArrayList) transactionDataList.get(i)).get(14));
						if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(14))) {
							newTransToCheckAndSave.setCustomerRef((String) ((ArrayList) transactionDataList.get(i)).get(14));
						}
						Logger.debug("Entwickler-Bugfinder 15): " + ((ArrayList) transactionDataList.get(i)).get(15));
						if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(15))) {
							newTransToCheckAndSave.setEndToEndId((String) ((ArrayList) transactionDataList.get(i)).get(15));
						}
						Logger.debug("Entwickler-Bugfinder 16): " + ((ArrayList) transactionDataList.get(i)).get(16));
						if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(16))) {
							newTransToCheckAndSave.setMandateId((String) ((ArrayList) transactionDataList.get(i)).get(16));
						}
						Logger.debug("Entwickler-Bugfinder 17): " + ((ArrayList) transactionDataList.get(i)).get(17));
						if (!StringCharUtils.isNullOrEmptyOrNothing((String) ((ArrayList) transactionDataList.get(i)).get(17))) {
							newTransToCheckAndSave.setTransactionId((String) ((ArrayList) transactionDataList.get(i)).get(17));
						}
						Logger.debug("Entwickler-Bugfinder 18): " + ((ArrayList) transactionDataList.get(i)).get(18));
						Logger.debug("Entwickler-Bugfinder 19): " + ((ArrayList) transactionDataList.get(i)).get(19));
						// Exact duplicates are skipped without counting; other rows go to the
						// alias path, the purpose fusion path, the date/valuta fusion path, or are
						// stored directly.
						if (storedTransactions.contains(newTransToCheckAndSave) != null) {
							Logger.debug("Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
									+ ". des Kontoauszuges ist bereits gepeichert");
						} else if (institutAlias.equals("PayPal")) {
							// State for the alias path: isExist marks a stored row with the same
							// Primanota, isFusion that it was changed, isAlreadyFusion a stored
							// duplicate by Primanota, amount and date.
							boolean isExist = false;
							boolean isAlreadyFusion = false;
							boolean isFusion = false;
							String syncMeth = "";
							// Merge direction depends on the account's last sync method meta,
							// syncMeth, and whether rows are stored or a full sync runs; this
							// block copies purpose and comment into a matching stored row.
							if ((konto.getMeta("PayPal_Last_SyncMeth", "NA").equals("csv") && syncMeth.equals("api") && storedTransCount != 0)
									|| (konto.getMeta("PayPal_Last_SyncMeth", "NA").equals("NA") && syncMeth.equals("api") && storedTransCount != 0)
									|| (konto.getMeta("PayPal_CSV_have_used", "false").equals("true") && syncMeth.equals("api") && isFullSync)) {
								storedTransactions.begin();
								for (int f = 0; f < storedTransCount; f++) {
									Umsatz fusionumsatz = (Umsatz) storedTransactions.next();
									Logger.trace("aktueller Umsatz der gerade für die Fusion gecheckt wird: " + fusionumsatz.getDatum() + " // "
											+ fusionumsatz.getBetrag() + " \t " + fusionumsatz.getPrimanota() + " \t " + fusionumsatz.getZweck());
									// The match is by Primanota only; stored rows with the two fee
									// Art values shown are never merge targets. Only the first
									// match is handled, since the break below ends the scan.
									if (fusionumsatz.getPrimanota().equals(newTransToCheckAndSave.getPrimanota())
											&& !fusionumsatz.getArt().equals("PayPal-Gebühren") && !fusionumsatz.getArt().equals("Widerrufene Gebühr")) {
										Logger.trace("Umsatz der gerade für die Fusion gecheckt wird: " + fusionumsatz.getDatum() + " \t "
												+ fusionumsatz.getBetrag() + " \t " + fusionumsatz.getPrimanota() + " \t " + fusionumsatz.getZweck());
										Logger.debug(
												"Dieser Umsatz oder diese Transaktionsnummer existiert schon in den vorhandenen CSV-Buchungen ...");
										isExist = true;
										if (StringCharUtils.isNullOrEmptyOrNothing(fusionumsatz.getZweck())) {
											fusionumsatz.setZweck("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck())) {
											newTransToCheckAndSave.setZweck("");
										}
										// The purpose is copied only when the stored one is empty
										// or the placeholder text while the new one is meaningful;
										// Zweck2 and further purposes follow only when present.
										if ((StringCharUtils.isNullOrEmptyOrNothing(fusionumsatz.getZweck())
												|| fusionumsatz.getZweck().equals("Shopping Cart"))
												&& !StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck())
												&& !newTransToCheckAndSave.getZweck().equals("Shopping Cart")) {
											Logger.debug("... und hat fehlerhaften Verwendungszweck; Wird daher nun fusioniert mit dem abgerufenen API-Umsatz ...");
											fusionumsatz.setZweck(newTransToCheckAndSave.getZweck());
											if (!StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck2())) {
												fusionumsatz.setZweck2(newTransToCheckAndSave.getZweck2());
											}
											if (newTransToCheckAndSave.getWeitereVerwendungszwecke() != null) {
												fusionumsatz.setWeitereVerwendungszwecke(newTransToCheckAndSave.getWeitereVerwendungszwecke());
											}
											isFusion = true;
										}
										// Empty comments are normalised first, so the following
										// test sees "" rather than null on either side.
										if (StringCharUtils.isNullOrEmptyOrNothing(fusionumsatz.getKommentar())) {
											fusionumsatz.setKommentar("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getKommentar())) {
											newTransToCheckAndSave.setKommentar("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(fusionumsatz.getKommentar())
												&& !StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getKommentar())) {
											Logger.debug("... und hat keine Notiz; Wird daher nun fusioniert mit dem abgerufenen API-Umsatz ...");
											fusionumsatz.setKommentar(newTransToCheckAndSave.getKommentar());
											isFusion = true;
										}
										// A changed stored row is written and, with transaction
										// processing active, announced with ObjectChangedMessage;
										// fusionTransCount feeds the summary.
										if (isFusion) {
											fusionumsatz.store();
											Logger.info("Fusion: Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
													+ ". des API-Kontoauszuges wurde mit schon bestehendem CSV-Umsatz fusioniert ...");
											if (ctx_umsatz) {
												Application.getMessagingFactory().sendMessage(new ObjectChangedMessage(fusionumsatz));
											}
											++fusionTransCount;
										}
										// Ends the scan after the first Primanota match whether or
										// not anything was changed.
										break;
									}
								}
							}
							// Reverse direction: a matching stored row takes the new row's Art and
							// counterparty account number where these differ.
							if ((konto.getMeta("PayPal_Last_SyncMeth", "NA").equals("api") && syncMeth.equals("csv") && storedTransCount != 0)
									|| (konto.getMeta("PayPal_Last_SyncMeth", "NA").equals("NA") && syncMeth.equals("csv") && storedTransCount != 0)
									|| (konto.getMeta("PayPal_API_have_used", "false").equals("true") && syncMeth.equals("csv") && isFullSync)) {
								storedTransactions.begin();
								for (int f = 0; f < storedTransCount; f++) {
									Umsatz fusionumsatz = (Umsatz) storedTransactions.next();
									Logger.trace("aktueller vorhandener Umsatz der gerade für die Fusion gecheckt wird: " + fusionumsatz.getDatum() + " \t "
											+ fusionumsatz.getBetrag() + " \t " + fusionumsatz.getPrimanota() + " \t " + fusionumsatz.getArt());
									if (fusionumsatz.getPrimanota().equals(newTransToCheckAndSave.getPrimanota())
											&& !fusionumsatz.getArt().equals("PayPal-Gebühren") && !fusionumsatz.getArt().equals("Widerrufene Gebühr")) {
										Logger.trace(
												"dies ist ein vorhandener Umsatz der nach den Kriterien mit dem neu abgerufenen Umsatz für die Fusion gleich ist: "
														+ fusionumsatz.getDatum() + " // " + fusionumsatz.getBetrag() + " // " + fusionumsatz.getPrimanota() + " // "
														+ fusionumsatz.getArt());
										Logger.debug(
												"Dieser Umsatz oder diese Transaktionsnummer existiert schon in den vorhandenen API-Buchungen ...");
										isExist = true;
										if (StringCharUtils.isNullOrEmptyOrNothing(fusionumsatz.getArt())) {
											fusionumsatz.setArt("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getArt())) {
											newTransToCheckAndSave.setArt("");
										}
										// Any difference in Art, including an empty value on one
										// side, replaces the stored Art with the new one.
										if (!fusionumsatz.getArt().equals(newTransToCheckAndSave.getArt())) {
											Logger.debug("... und hat fehlerhafte Umsatzart; Wird daher nun fusioniert mit dem abgerufenen CSV-Umsatz ...");
											fusionumsatz.setArt(newTransToCheckAndSave.getArt());
											isFusion = true;
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(fusionumsatz.getGegenkontoNummer())) {
											fusionumsatz.setGegenkontoNummer("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoNummer())) {
											newTransToCheckAndSave.setGegenkontoNummer("");
										}
										// The account number, which the log text calls an e-mail,
										// is compared case-insensitively, so a change of letter
										// case alone causes no update.
										if (!(fusionumsatz.getGegenkontoNummer().toLowerCase().equals(newTransToCheckAndSave.getGegenkontoNummer().toLowerCase()))) {
											Logger.debug(
													"... und hat fehlerhafte Gegenkontonummer (E-Mail); Wird daher nun fusioniert mit dem abgerufenen CSV-Umsatz ...");
											fusionumsatz.setGegenkontoNummer(newTransToCheckAndSave.getGegenkontoNummer());
											isFusion = true;
										}
										if (isFusion) {
											fusionumsatz.store();
											Logger.info("Fusion: Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
													+ ". des CSV-Kontoauszuges wurde mit schon bestehendem API-Umsatz fusioniert ...");
											if (ctx_umsatz) {
												Application.getMessagingFactory().sendMessage(new ObjectChangedMessage(fusionumsatz));
											}
											++fusionTransCount;
										}
										break;
									}
								}
							}
							// Without a Primanota match the row is stored, unless a stored row has
							// the same Primanota, amount and booking date.
							if (!isExist) {
								if (storedTransCount != 0) {
									storedTransactions.begin();
									for (int f = 0; f < storedTransCount; f++) {
										Umsatz fusioncheckumsatz = (Umsatz) storedTransactions.next();
										Logger.trace("aktueller Umsatz der gerade nochmals als Doppler gecheckt wird: " + fusioncheckumsatz.getDatum()
												+ " // " + fusioncheckumsatz.getBetrag() + " // " + fusioncheckumsatz.getPrimanota() + " // "
												+ fusioncheckumsatz.getArt());
										// Duplicate test by Primanota, amount and booking date;
										// the first hit ends the scan.
										if ((fusioncheckumsatz.getPrimanota().equals(newTransToCheckAndSave.getPrimanota()))
												&& (fusioncheckumsatz.getBetrag() == newTransToCheckAndSave.getBetrag())
												&& (fusioncheckumsatz.getDatum().getTime() == newTransToCheckAndSave.getDatum().getTime())) {
											isAlreadyFusion = true;
											break;
										}
									}
								}
								if (isAlreadyFusion) {
									Logger.debug("Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
											+ ". des Kontoauszuges ist bereits gepeichert und/oder wurde schonmal fusioniert");
								} else {
									Logger.info("[s1] Speichere Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
											+ ". des Kontoauszuges ...");
									newTransToCheckAndSave.store();
									if (ctx_umsatz) {
										Application.getMessagingFactory().sendMessage(new ImportMessage(newTransToCheckAndSave));
									}
									++transCount;
									// Stored rows are counted as old or new against the latest
									// stored booking date.
									if (((Date) ((ArrayList) transactionDataList.get(i)).get(0)).getTime() < lastUmsatzDatum.getTime()) {
										++oldTransCount;
									} else {
										++newTransCount;
									}
								}
							}
						} else {
							// Purpose fusion path, incremental syncs only: the first stored row
							// with same dates, amount and counterparty whose purpose is contained
							// in, but not equal to, the new purpose receives the new, longer
							// purpose.
							if (institutCharacteristics.contains("needTransPurpFusion") && !isFullSync) {
								boolean isExist = false;
								boolean isAlreadyFusion = false;
								boolean isFusion = false;
								// Rewound because earlier scans for this or previous rows left the
								// iterator at an arbitrary position.
								storedTransactions.begin();
								for (int f = 0; f < storedTransCount; f++) {
									Umsatz oldTransForFusion = (Umsatz) storedTransactions.next();
									if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getZweck())) {
										oldTransForFusion.setZweck("");
									}
									if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck())) {
										newTransToCheckAndSave.setZweck("");
									}
									if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getZweck2())) {
										oldTransForFusion.setZweck2("");
									}
									if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck2())) {
										newTransToCheckAndSave.setZweck2("");
									}
									if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getGegenkontoName())) {
										oldTransForFusion.setGegenkontoName("");
									}
									if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoName())) {
										newTransToCheckAndSave.setGegenkontoName("");
									}
									if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getGegenkontoNummer())) {
										oldTransForFusion.setGegenkontoNummer("");
									}
									if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoNummer())) {
										newTransToCheckAndSave.setGegenkontoNummer("");
									}
									if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getGegenkontoBLZ())) {
										oldTransForFusion.setGegenkontoBLZ("");
									}
									if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoBLZ())) {
										newTransToCheckAndSave.setGegenkontoBLZ("");
									}
									// Any mismatch skips to the next stored row; reaching the code
									// below means this stored row is the merge target. Example:
									// stored purpose ABC and new purpose ABC REF 12, with all
									// other fields equal, match.
									if ((oldTransForFusion.getDatum().getTime() != newTransToCheckAndSave.getDatum().getTime())
											|| (oldTransForFusion.getValuta().getTime() != newTransToCheckAndSave.getValuta().getTime())
											|| (oldTransForFusion.getBetrag() != newTransToCheckAndSave.getBetrag())
											|| (!newTransToCheckAndSave.getZweck().contains(oldTransForFusion.getZweck()))
											|| (oldTransForFusion.getZweck().equals(newTransToCheckAndSave.getZweck())
													&& oldTransForFusion.getZweck2().equals(newTransToCheckAndSave.getZweck2())
													&& Arrays.toString(oldTransForFusion.getWeitereVerwendungszwecke())
															.equals(Arrays.toString(newTransToCheckAndSave.getWeitereVerwendungszwecke())))
											|| (!oldTransForFusion.getGegenkontoName().equals(newTransToCheckAndSave.getGegenkontoName()))
											|| (!oldTransForFusion.getGegenkontoNummer().equals(newTransToCheckAndSave.getGegenkontoNummer()))
											|| (!oldTransForFusion.getGegenkontoBLZ().equals(newTransToCheckAndSave.getGegenkontoBLZ()))) {
										// Skipping keeps the scan going, so the break below is
										// reached only for a merge target.
										continue;
									}
									Logger.debug(
											"Dieser Umsatz oder diese Transaktionsnummer existiert scheinbar schon in den vorhandenen Buchungen ...");
									Logger.trace("abgerufener Umsatz der nach Vergleich für die Fusion in Frage kommt: " + newTransToCheckAndSave.getDatum()
											+ "\t" + newTransToCheckAndSave.getValuta() + "\t" + newTransToCheckAndSave.getBetrag() + "\t" + newTransToCheckAndSave.getZweck()
											+ newTransToCheckAndSave.getZweck2() + Arrays.toString(newTransToCheckAndSave.getWeitereVerwendungszwecke()));
									isExist = true;
									// Besides the purpose, CustomerRef, Primanota and comment are
									// filled in only where the stored row has none, so existing
									// values are kept.
									if (!StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck())) {
										Logger.trace(
												"... und dessen Verwendungszweck nun in den bestehenden Umsatz eingefu00fcgt wird ...");
										oldTransForFusion.setZweck(newTransToCheckAndSave.getZweck());
										if (!StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck2())) {
											oldTransForFusion.setZweck2(newTransToCheckAndSave.getZweck2());
										}
										if (newTransToCheckAndSave.getWeitereVerwendungszwecke().length > 0) {
											oldTransForFusion.setWeitereVerwendungszwecke(newTransToCheckAndSave.getWeitereVerwendungszwecke());
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getCustomerRef())
												&& !StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getCustomerRef())) {
											oldTransForFusion.setCustomerRef(newTransToCheckAndSave.getCustomerRef());
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getPrimanota())
												&& !StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getPrimanota())) {
											oldTransForFusion.setPrimanota(newTransToCheckAndSave.getPrimanota());
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getKommentar())
												&& !StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getKommentar())) {
											oldTransForFusion.setKommentar(newTransToCheckAndSave.getKommentar());
										}
										isFusion = true;
									}
									// The stored row is written only when something was copied,
									// i.e. when the new purpose is not empty.
									if (isFusion) {
										oldTransForFusion.store();
										Logger.info("Fusion: Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
												+ ". des Kontoauszuges wurde mit schon bestehendem Umsatz fusioniert ...");
										if (ctx_umsatz) {
											Application.getMessagingFactory().sendMessage(new ObjectChangedMessage(oldTransForFusion));
										}
										++fusionTransCount;
									}
									// Stops after the first merge target, so at most one stored
									// row is updated per incoming row.
									break;
								}
								// No merge target: the row is still skipped if an identical stored
								// row exists, for example one merged on an earlier run.
								if (!isExist) {
									if (storedTransCount != 0) {
										storedTransactions.begin();
										for (int f = 0; f < storedTransCount; f++) {
											Umsatz oldTransForFusion = (Umsatz) storedTransactions.next();
											if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getZweck())) {
												oldTransForFusion.setZweck("");
											}
											if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck())) {
												newTransToCheckAndSave.setZweck("");
											}
											if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getZweck2())) {
												oldTransForFusion.setZweck2("");
											}
											if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck2())) {
												newTransToCheckAndSave.setZweck2("");
											}
											if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getGegenkontoName())) {
												oldTransForFusion.setGegenkontoName("");
											}
											if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoName())) {
												newTransToCheckAndSave.setGegenkontoName("");
											}
											if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getGegenkontoNummer())) {
												oldTransForFusion.setGegenkontoNummer("");
											}
											if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoNummer())) {
												newTransToCheckAndSave.setGegenkontoNummer("");
											}
											if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getGegenkontoBLZ())) {
												oldTransForFusion.setGegenkontoBLZ("");
											}
											if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoBLZ())) {
												newTransToCheckAndSave.setGegenkontoBLZ("");
											}
											// All ten compared fields must match for the row to
											// count as already present.
											if ((oldTransForFusion.getZweck().equals(newTransToCheckAndSave.getZweck()))
													&& (oldTransForFusion.getZweck2().equals(newTransToCheckAndSave.getZweck2()))
													&& Arrays.toString(oldTransForFusion.getWeitereVerwendungszwecke())
															.equals(Arrays.toString(newTransToCheckAndSave.getWeitereVerwendungszwecke()))
													&& oldTransForFusion.getBetrag() == newTransToCheckAndSave.getBetrag()
													&& oldTransForFusion.getDatum().getTime() == newTransToCheckAndSave.getDatum().getTime()
													&& oldTransForFusion.getValuta().getTime() == newTransToCheckAndSave.getValuta().getTime()
													&& oldTransForFusion.getGegenkontoName().equals(newTransToCheckAndSave.getGegenkontoName())
													&& oldTransForFusion.getGegenkontoNummer().equals(newTransToCheckAndSave.getGegenkontoNummer())
													&& oldTransForFusion.getGegenkontoBLZ().equals(newTransToCheckAndSave.getGegenkontoBLZ())) {
												isAlreadyFusion = true;
												break;
											}
										}
									}
									if (isAlreadyFusion) {
										Logger.debug("Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
												+ ". des Kontoauszuges ist bereits gepeichert und/oder wurde schonmal fusioniert");
									} else {
										Logger.info("[s2] Speichere Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
												+ ". des Kontoauszuges ...");
										newTransToCheckAndSave.store();
										if (ctx_umsatz) {
											Application.getMessagingFactory().sendMessage(new ImportMessage(newTransToCheckAndSave));
										}
										++transCount;
										// Old/new counts are updated here only with the
										// inclInterBalace tag, because without it the first pass
										// already counted these rows.
										if (institutCharacteristics.contains("inclInterBalace")) {
											if (((Date) ((ArrayList) transactionDataList.get(i)).get(0)).getTime() < lastUmsatzDatum.getTime()) {
												++oldTransCount;
											} else {
												++newTransCount;
											}
										}
									}
								}
							} else {
								// Date/valuta fusion path: a stored row whose date equals its
								// valuta and whose valuta lies before the new one, with same
								// amount, purpose and counterparty, the new valuta at most four
								// days after the stored date and not weekday value 7 or 1, gets
								// its valuta corrected.
								if (institutCharacteristics.contains("needTransDateAndOrValutaFusion") && !isFullSync) {
									boolean isExist = false;
									boolean isAlreadyFusion = false;
									storedTransactions.begin();
									for (int f = 0; f < storedTransCount; f++) {
										Umsatz oldTransForFusion = (Umsatz) storedTransactions.next();
										if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getZweck())) {
											oldTransForFusion.setZweck("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck())) {
											newTransToCheckAndSave.setZweck("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getZweck2())) {
											oldTransForFusion.setZweck2("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck2())) {
											newTransToCheckAndSave.setZweck2("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getGegenkontoName())) {
											oldTransForFusion.setGegenkontoName("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoName())) {
											newTransToCheckAndSave.setGegenkontoName("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getGegenkontoNummer())) {
											oldTransForFusion.setGegenkontoNummer("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoNummer())) {
											newTransToCheckAndSave.setGegenkontoNummer("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(oldTransForFusion.getGegenkontoBLZ())) {
											oldTransForFusion.setGegenkontoBLZ("");
										}
										if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoBLZ())) {
											newTransToCheckAndSave.setGegenkontoBLZ("");
										}
										// The condition lists every reason to reject a stored row
										// and is the negation of the match described above, so a
										// change to one rule must be mirrored in the first-pass
										// check and the duplicate check below.
										if ((oldTransForFusion.getDatum().getTime() == newTransToCheckAndSave.getDatum().getTime()
												&& oldTransForFusion.getValuta().getTime() == newTransToCheckAndSave.getValuta().getTime())
												|| oldTransForFusion.getDatum().getTime() != oldTransForFusion.getValuta().getTime()
												|| oldTransForFusion.getValuta().getTime() >= newTransToCheckAndSave.getValuta().getTime()
												|| oldTransForFusion.getDatum().getTime() > newTransToCheckAndSave.getDatum().getTime()
												|| oldTransForFusion.getBetrag() != newTransToCheckAndSave.getBetrag()
												|| (!oldTransForFusion.getZweck().equals(newTransToCheckAndSave.getZweck()))
												|| (!oldTransForFusion.getZweck2().equals(newTransToCheckAndSave.getZweck2())
														|| !Arrays.toString(oldTransForFusion.getWeitereVerwendungszwecke())
																.equals(Arrays.toString(newTransToCheckAndSave.getWeitereVerwendungszwecke())))
												|| (newTransToCheckAndSave.getValuta().getTime())
														- oldTransForFusion.getDatum().getTime() > (1000 * 60 * 60 * 24 * 4)
												|| (SysUtils.getWeekDay(newTransToCheckAndSave.getValuta()) == 7)
												|| (SysUtils.getWeekDay(newTransToCheckAndSave.getValuta()) == 1)
												|| (!oldTransForFusion.getGegenkontoName().equals(newTransToCheckAndSave.getGegenkontoName()))
												|| (!oldTransForFusion.getGegenkontoNummer().equals(newTransToCheckAndSave.getGegenkontoNummer()))
												|| (!oldTransForFusion.getGegenkontoBLZ().equals(newTransToCheckAndSave.getGegenkontoBLZ()))) {
											continue;
										}
										Logger.debug(
												"Dieser Kartenumsatz oder diese Transaktion existiert scheinbar schon in den vorhandenen Buchungen; wird fusioniert ...");
										Logger.trace("abgerufener Umsatz der nach Vergleich für die Fusion in Frage kommt: " + newTransToCheckAndSave.getDatum()
												+ "\t" + newTransToCheckAndSave.getValuta() + "\t" + newTransToCheckAndSave.getBetrag() + "\t" + newTransToCheckAndSave.getZweck()
												+ newTransToCheckAndSave.getZweck2() + Arrays.toString(newTransToCheckAndSave.getWeitereVerwendungszwecke()));
										isExist = true;
										// The stored valuta becomes the new row's booking date
										// when that is later than the stored date, otherwise the
										// new row's valuta. Example: stored date and valuta day 3,
										// new date day 4 and valuta day 5: the stored valuta
										// becomes day 4.
										if (newTransToCheckAndSave.getDatum().getTime() > oldTransForFusion.getDatum().getTime()) {
											Logger.trace(
													"... und dessen Kaufdatum nun in den Valuta des bestehenden Umsatz übernommen wird ...");
											oldTransForFusion.setValuta(newTransToCheckAndSave.getDatum());
										} else {
											Logger.trace(
													"... und dessen Buchungsdatum (Valuta) nun in den bestehenden Umsatz übernommen wird ...");
											oldTransForFusion.setValuta(newTransToCheckAndSave.getValuta());
										}
										// Written at once for each merge; the break below limits
										// the update to the first matching stored row.
										oldTransForFusion.store();
										Logger.info("Fusion: Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
												+ ". des Kontoauszuges wurde mit schon bestehendem Umsatz fusioniert ...");
										if (ctx_umsatz) {
											Application.getMessagingFactory().sendMessage(new ObjectChangedMessage(oldTransForFusion));
										}
										++fusionTransCount;
										break;
									}
									// No merge target: the row is skipped if a stored row already
									// has the merged shape, otherwise it is stored.
									if (!isExist) {
										if (storedTransCount != 0) {
											storedTransactions.begin();
											for (int f = 0; f < storedTransCount; f++) {
												Umsatz oldTransToCheckIfFusion = (Umsatz) storedTransactions.next();
												if (StringCharUtils.isNullOrEmptyOrNothing(oldTransToCheckIfFusion.getZweck())) {
													oldTransToCheckIfFusion.setZweck("");
												}
												if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck())) {
													newTransToCheckAndSave.setZweck("");
												}
												if (StringCharUtils.isNullOrEmptyOrNothing(oldTransToCheckIfFusion.getZweck2())) {
													oldTransToCheckIfFusion.setZweck2("");
												}
												if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getZweck2())) {
													newTransToCheckAndSave.setZweck2("");
												}
												if (StringCharUtils.isNullOrEmptyOrNothing(oldTransToCheckIfFusion.getGegenkontoName())) {
													oldTransToCheckIfFusion.setGegenkontoName("");
												}
												if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoName())) {
													newTransToCheckAndSave.setGegenkontoName("");
												}
												if (StringCharUtils.isNullOrEmptyOrNothing(oldTransToCheckIfFusion.getGegenkontoNummer())) {
													oldTransToCheckIfFusion.setGegenkontoNummer("");
												}
												if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoNummer())) {
													newTransToCheckAndSave.setGegenkontoNummer("");
												}
												if (StringCharUtils.isNullOrEmptyOrNothing(oldTransToCheckIfFusion.getGegenkontoBLZ())) {
													oldTransToCheckIfFusion.setGegenkontoBLZ("");
												}
												if (StringCharUtils.isNullOrEmptyOrNothing(newTransToCheckAndSave.getGegenkontoBLZ())) {
													newTransToCheckAndSave.setGegenkontoBLZ("");
												}
												// Matches a stored row that already carries this
												// row's valuta and whose date lies up to four days
												// earlier, i.e. a row merged on a previous run.
												if ((oldTransToCheckIfFusion.getZweck().equals(newTransToCheckAndSave.getZweck()))
														&& (oldTransToCheckIfFusion.getZweck2().equals(newTransToCheckAndSave.getZweck2()))
														&& Arrays.toString(oldTransToCheckIfFusion.getWeitereVerwendungszwecke())
																.equals(Arrays.toString(newTransToCheckAndSave.getWeitereVerwendungszwecke()))
														&& oldTransToCheckIfFusion.getBetrag() == newTransToCheckAndSave.getBetrag()
														&& oldTransToCheckIfFusion.getValuta().getTime() == newTransToCheckAndSave.getValuta().getTime()
														&& oldTransToCheckIfFusion.getDatum().getTime() <= newTransToCheckAndSave.getDatum().getTime()
														&& (newTransToCheckAndSave.getValuta().getTime()
																- oldTransToCheckIfFusion.getDatum().getTime()) <= (1000 * 60 * 60 * 24 * 4)
														&& (SysUtils.getWeekDay(oldTransToCheckIfFusion.getValuta()) != 7)
														&& (SysUtils.getWeekDay(oldTransToCheckIfFusion.getValuta()) != 1)
														&& (oldTransToCheckIfFusion.getGegenkontoName().equals(newTransToCheckAndSave.getGegenkontoName()))
														&& (oldTransToCheckIfFusion.getGegenkontoNummer().equals(newTransToCheckAndSave.getGegenkontoNummer()))
														&& (oldTransToCheckIfFusion.getGegenkontoBLZ().equals(newTransToCheckAndSave.getGegenkontoBLZ()))) {
													isAlreadyFusion = true;
													break;
												}
											}
										}
										if (isAlreadyFusion) {
											Logger.debug("Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
													+ ". des Kontoauszuges ist bereits gepeichert und/oder wurde schonmal fusioniert");
										} else {
											Logger.info("[s3] Speichere Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
													+ ". des Kontoauszuges ... vom Tag " + SysUtils.getWeekDay(newTransToCheckAndSave.getValuta()));
											newTransToCheckAndSave.store();
											if (ctx_umsatz) {
												Application.getMessagingFactory().sendMessage(new ImportMessage(newTransToCheckAndSave));
											}
											++transCount;
											if (institutCharacteristics.contains("inclInterBalace")) {
												if (((Date) ((ArrayList) transactionDataList.get(i)).get(0)).getTime() < lastUmsatzDatum.getTime()) {
													++oldTransCount;
												} else {
													++newTransCount;
												}
											}
										}
									}
								} else {
									// Banks without a fusion tag, or any full sync, store every
									// row that contains did not find.
									Logger.info("[s4] Speichere Umsatz aus Original-Zeile " + ((ArrayList) transactionDataList.get(i)).get(18).toString()
											+ ". des Kontoauszuges ...");
									newTransToCheckAndSave.store();
									if (ctx_umsatz) {
										Application.getMessagingFactory().sendMessage(new ImportMessage(newTransToCheckAndSave));
									}
									++transCount;
									if (institutCharacteristics.contains("inclInterBalace")) {
										if (((Date) ((ArrayList) transactionDataList.get(i)).get(0)).getTime() < lastUmsatzDatum.getTime()) {
											++oldTransCount;
										} else {
											++newTransCount;
										}
									}
								}
							}
						}
					}
					// The summary is logged only when collection was enabled by the latest
					// getSimpleFromDate call.
					if (collectTransData) {
						String fusionInfo = "";
						// Merge information is appended to every summary line, e.g. three merges
						// add a phrase with '3'.
						if (fusionTransCount == 1) {
							fusionInfo = " und es wurde ein Umsatz fusioniert";
						} else if (fusionTransCount > 1) {
							fusionInfo = " und es wurden '" + fusionTransCount + "' Umsätze fusioniert";
						}
						String umsatzCountText = "";
						// transCount counts saved rows only; merged and skipped rows do not change
						// it.
						if (transCount == 0) {
							monitor.log("Ergebnis des Sync: Keine neuen Umsätze vorhanden" + fusionInfo);
							Logger.info("Ergebnis des Sync: Keine neuen Umsätze vorhanden" + fusionInfo);
						} else if (transCount == 1) {
							if (newTransCount == 1) {
								monitor.log("Ergebnis des Sync: Es wurde ein neuer Umsatz übernommen" + fusionInfo);
								Logger.info("Ergebnis des Sync: Es wurde ein neuer Umsatz übernommen");
							} else if (oldTransCount == 1) {
								monitor.log("Ergebnis des Sync: Es wurde ein alter Umsatz übernommen" + fusionInfo);
								Logger.info("Ergebnis des Sync: Es wurde ein alter Umsatz übernommen" + fusionInfo);
							} else {
								monitor.log("Ergebnis des Sync: Es wurde ein Umsatz übernommen" + fusionInfo);
								Logger.info("Ergebnis des Sync: Es wurde ein Umsatz übernommen" + fusionInfo);
							}
						} else {
							// Counts from 2 to 12 are spelled out as German words and higher
							// counts appear quoted, e.g. 15 becomes '15'.
							if (transCount == 2) {
								umsatzCountText = "zwei";
							} else if (transCount == 3) {
								umsatzCountText = "drei";
							} else if (transCount == 4) {
								umsatzCountText = "vier";
							} else if (transCount == 5) {
								umsatzCountText = "fünf";
							} else if (transCount == 6) {
								umsatzCountText = "sechs";
							} else if (transCount == 7) {
								umsatzCountText = "sieben";
							} else if (transCount == 8) {
								umsatzCountText = "acht";
							} else if (transCount == 9) {
								umsatzCountText = "neun";
							} else if (transCount == 10) {
								umsatzCountText = "zehn";
							} else if (transCount == 11) {
								umsatzCountText = "elf";
							} else if (transCount == 12) {
								umsatzCountText = "zwölf";
							} else if (transCount > 12) {
								// Covers every count above 12, so umsatzCountText is never left
								// empty in this branch.
								umsatzCountText = "'" + transCount + "'";
							}
							monitor.log("Ergebnis des Sync: Es wurden " + umsatzCountText + " Umsätze übernommen (davon neue: " + newTransCount + "  davon alte: "
									+ oldTransCount + ")" + fusionInfo);
							Logger.info("Ergebnis des Sync: Es wurden " + umsatzCountText + " Umsätze übernommen (davon neue: " + newTransCount + "  davon alte: "
									+ oldTransCount + ")" + fusionInfo);
						}
					}
				} catch (Exception dataError) {
					// Logged with the exception here; isSelfException then tells the outer catch
					// to reuse this message, which already holds the stack trace.
					Logger.error("Exception beim Zusammenbau der Umsätze für die Übergabe nach Hibiscus", dataError);
					// Must be set before the throw, since the outer catch reads it to choose how
					// to wrap the error.
					isSelfException = true;
					throw new ApplicationException("Exception beim Zusammenbau der Umsätze für die Übergabe nach Hibiscus: " + ExceptionUtils.getStackTrace(dataError));
				}
			} else {
				Logger.info("Verarbeitung der Umsätze wird ausgelassen da dies deaktiviert wurde");
				monitor.log("Verarbeitung der Umsätze wird ausgelassen da dies deaktiviert wurde");
			}
			// Balance part: the account takes the statement balance, then the two meta flags are
			// settled from the post-import state.
			if (ctx_saldo) {
				Logger.info("Setze Saldo des Kontos gleich dem Saldo vom Kontoauszug ...");
				if (givenSaldo instanceof Double) {
					Logger.debug("Saldo der nun am Schluss im Konto gesetzt wird: " + givenSaldo);
					// The balance is rounded to two decimals before storing, matching the rounding
					// used in all comparisons above.
					konto.setSaldo(StringCharUtils.mathRound(givenSaldo, 2));
					// A NaN available balance is kept as NaN rather than rounded, marking it as
					// unknown or unlimited.
					if (Double.isNaN(availableAmount)) {
						Logger.debug("Verfügbarer Saldo nicht angegeben, daher unbegrenzt oder unbekannt (NaN)");
						konto.setSaldoAvailable(Double.NaN);
					} else {
						Logger.debug("Verügbarer Saldo der nun am Schluss im Konto gesetzt wird: " + availableAmount);
						konto.setSaldoAvailable(StringCharUtils.mathRound(availableAmount, 2));
					}
				} else {
					Logger.error("Saldo hat nicht den Daten-Typ 'double'!, Dies sollte nicht der Fall sein!");
				}
				// Stored and announced even when the balance could not be set, so listeners still
				// refresh the account.
				konto.store();
				Application.getMessagingFactory().sendMessage(new SaldoMessage(konto));
				monitor.log("Saldo aktualisiert von Konto: " + konto.getBezeichnung());
				Logger.debug("Entwickler-Info: Abschließender Stand der Kontodaten zum Ende ist nun:");
				// Reread after storing so the checks below compare the balance as persisted.
				givenKontoSaldo = konto.getSaldo();
				Logger.debug("Konto-Saldo wie soeben gesetzt (neu aus dem Konto ausgelesen): " + givenKontoSaldo);
				// Fresh iterator and count after the import; the first element again serves as the
				// latest transaction, possibly one saved in this call.
				DBIterator finalStoredTransactions = konto.getUmsaetze();
				int finalStoredTransCount = konto.getNumUmsaetze();
				// With no transactions the earlier storedTransSaldo of 0.0 remains in use for the
				// checks below.
				if (finalStoredTransCount != 0) {
					storedTransObject = (Umsatz) finalStoredTransactions.next();
					String[] lastUmsatzDateArray = storedTransObject.getDatum().toString().split("-");
					Logger.trace("Ausgelesenes Datum des letzten Umsatzes nach dem Import: " + storedTransObject.getDatum().toString());
					lastUmsatzDatum = SysUtils.getDate(Integer.parseInt(lastUmsatzDateArray[0], 10), Integer.parseInt(lastUmsatzDateArray[1], 10) - 1,
							Integer.parseInt(lastUmsatzDateArray[2], 10));
					Logger.trace("Datum des letzten Umsatzes nach dem Import: " + lastUmsatzDatum);
					storedTransAmount = storedTransObject.getBetrag();
					Logger.trace("Betrag des letzten Umsatzes nach dem Import: " + storedTransAmount);
					storedTransSaldo = storedTransObject.getSaldo();
					Logger.trace("Saldo des letzten Umsatzes nach dem Import: " + storedTransSaldo);
				}
				// Unbooked amounts make the last intermediate balance differ from the account
				// balance, so a warning is shown rather than a repair.
				if (unbookedAmount != 0.0) {
					Logger.warn(
							"Info-Warnung: der Kontosaldo entspricht nicht dem Zwischensaldo des letzen Umsatzes da 'ungebuchte Transaktionen' vorhanden sind");
					monitor.log(
							"Info-Warnung: der Kontosaldo entspricht nicht dem Zwischensaldo des letzen Umsatzes da 'ungebuchte Transaktionen' vorhanden sind");
				}
				// Reread because the transaction part may have changed this flag during the call.
				kontoHasRightSaldo = konto.getMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
				// The statement balance is marked stale when the stale-statement handling ran, or
				// when the account balance differs from the latest intermediate balance while the
				// flags say not trusted and nothing awaited.
				if ((saldoInfo && givenSaldoGet)
						|| (givenKontoSaldo != storedTransSaldo && kontoHasRightSaldo.equals("FALSE") && transactionIsComming.equals("FALSE"))) {
					Logger.info(
							"Info-Warnung: Kontoauszugssaldo entspricht nicht dem aktuellen Stand, wird von der Bank später aktualisiert! Letzter Zwischensaldo ist daher nicht gleich Kontosaldo");
					monitor.log(
							"Info-Warnung: Kontoauszugssaldo entspricht nicht dem aktuellen Stand, wird von der Bank später aktualisiert! Letzter Zwischensaldo ist daher nicht gleich Kontosaldo");
					konto.setMeta("kontoHasRightSaldo." + metaIdentifier, "FALSE");
					kontoHasRightSaldo = konto.getMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
					Logger.debug("Entwickler-Info: der Auszugssaldo ist also im Moment NICHT aktuell; daher kontoHasRightSaldo: " + kontoHasRightSaldo);
				} else if (transactionIsComming.equals("FALSE")) {
					// With nothing awaited and no stale sign, the balance is marked trusted again.
					konto.setMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
					kontoHasRightSaldo = konto.getMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
					Logger.debug("Entwickler-Info: der Auszugssaldo ist also im Moment oder wieder aktuell; daher kontoHasRightSaldo: " + kontoHasRightSaldo);
				}
				// All three balances agree, e.g. 250.00 each: no bookings are awaited any more, so
				// the flag is cleared.
				if (givenSaldoGet && (givenSaldo.doubleValue() == givenKontoSaldo) && (givenSaldo.doubleValue() == storedTransSaldo)
						&& (givenKontoSaldo == storedTransSaldo.doubleValue())) {
					konto.setMeta("transactionIsComming." + metaIdentifier, "FALSE");
					transactionIsComming = konto.getMeta("transactionIsComming." + metaIdentifier, "FALSE");
					Logger.debug(
							"Entwickler-Info: es werden im Moment anscheinend keine Buchungen erwartet; daher transactionIsComming: " + transactionIsComming);
				}
				// A timestamp flag with a trusted balance means bookings are still awaited; a TRUE
				// flag means they arrived.
				if (!transactionIsComming.equals("FALSE") && !transactionIsComming.equals("TRUE") && kontoHasRightSaldo.equals("TRUE")) {
					Logger.info(
							"Info-Warnung: der Kontoauszugssaldo ist aktuell doch es werden noch Buchungen erwartet! Letzter Zwischensaldo ist daher nicht gleich Kontosaldo");
					monitor.log(
							"Info-Warnung: der Kontoauszugssaldo ist aktuell doch es werden noch Buchungen erwartet! Letzter Zwischensaldo ist daher nicht gleich Kontosaldo");
				} else if (transactionIsComming.equals("TRUE")) {
					// Resetting TRUE to FALSE lets the next sync start without pending
					// expectations.
					konto.setMeta("transactionIsComming." + metaIdentifier, "FALSE");
					transactionIsComming = konto.getMeta("transactionIsComming." + metaIdentifier, "FALSE");
					Logger.debug("Entwickler-Info: es sind anscheined die fehlenden Buchungen eingetroffen; daher transactionIsComming: " + transactionIsComming);
				}
				// A timestamp flag together with a stale balance gives the combined warning.
				if (!transactionIsComming.equals("FALSE") && !transactionIsComming.equals("TRUE") && kontoHasRightSaldo.equals("FALSE")) {
					Logger.info(
							"Info-Warnung: 'Kontoauszugssaldo aktuell, Buchungen werden erwartet' ODER 'Kontoauszugssaldo nicht aktuell, wird später aktualisiert'. Letzter Zwischensaldo ist daher nicht gleich Kontosaldo");
					monitor.log(
							"Info-Warnung: 'Kontoauszugssaldo aktuell, Buchungen werden erwartet' ODER 'Kontoauszugssaldo nicht aktuell, wird später aktualisiert'. Letzter Zwischensaldo ist daher nicht gleich Kontosaldo");
				}
				// Repair case: flags settled, account equals statement balance yet differs from
				// the latest intermediate balance, nothing unbooked, transactions existed before
				// and none were saved now.
				if ((transactionIsComming.equals("FALSE") || transactionIsComming.equals("TRUE"))
						&& (givenSaldoGet && givenKontoSaldo == givenSaldo.doubleValue()) && (givenKontoSaldo != storedTransSaldo.doubleValue())
						&& (unbookedAmount == 0.0) && storedTransCount != 0 && transCount == 0 && kontoHasRightSaldo.equals("TRUE")) {
					Logger.info(
							"Info-Warnung: der Kontosaldo ist aktuell und keine Buchungen fehlen, aber letzter Zwischensaldo ist nicht richtig, setze die letzen 90 neu ...");
					monitor.log(
							"Info-Warnung: der Kontosaldo ist aktuell und keine Buchungen fehlen, aber letzter Zwischensaldo ist nicht richtig, setze die letzen 90 neu ...");
					// Rewound before rewriting, since the iterator already returned its first
					// element above.
					finalStoredTransactions.begin();
					// The running balance starts at the statement balance for the latest stored
					// row.
					saldo = StringCharUtils.mathRound(givenSaldo, 2);
					// Each stored row in iterator order gets the running balance, and the next one
					// that balance minus this row's amount. Example: 300.00, amounts +20.00 and
					// -5.00: 300.00, 280.00, then 285.00.
					for (int i = 0; i < finalStoredTransCount; i++) {
						storedTransObject = (Umsatz) finalStoredTransactions.next();
						Logger.trace("aktueller Umsatz der gerade neu Berechnet wird: " + storedTransObject.getDatum() + " // " + storedTransObject.getBetrag()
								+ " // " + storedTransObject.getZweck());
						Logger.trace("bekommt der Zwischensaldo: " + saldo);
						storedTransObject.setSaldo(saldo);
						saldo -= storedTransObject.getBetrag();
						saldo = StringCharUtils.mathRound(saldo, 2);
						storedTransObject.store();
						// Index 89 is the 90th row, so at most 90 stored rows are rewritten per
						// call.
						if (i == 89) {
							break;
						}
					}
					// Only the last rewritten row is sent in an ImportMessage.
					if (ctx_umsatz) {
						Application.getMessagingFactory().sendMessage(new ImportMessage(storedTransObject));
					}
				}
			} else {
				Logger.info("Setzen des Saldo wird ausgelassen da dies deaktiviert wurde");
				monitor.log("Setzen des Saldo wird ausgelassen da dies deaktiviert wurde");
			}
			// Final values reread for logging only; the flags are not changed after this point.
			transactionIsComming = konto.getMeta("transactionIsComming." + metaIdentifier, "FALSE");
			Logger.debug("Entwickler-Info: aktueller Stand der Meta-Notiz von transactionIsComming zum Ende: " + transactionIsComming);
			kontoHasRightSaldo = konto.getMeta("kontoHasRightSaldo." + metaIdentifier, "TRUE");
			Logger.debug("Entwickler-Info: aktueller Stand der Meta-Notiz von kontoHasRightSaldo zum Ende: " + kontoHasRightSaldo);
			Logger.debug("Entwickler-Info: aktueller Stand des Kontosaldo: " + givenKontoSaldo);
		} catch (Exception error) {
			// Inner failures already carry a stack trace in their message, so only the message is
			// reused; anything else, including failures in the balance part, is wrapped with its
			// own trace.
			if (isSelfException) {
				throw new ApplicationException(error.getMessage());
			} else {
				throw new ApplicationException("syncDataAndAccount verursachte einen Fehler! Stacktrace: " + ExceptionUtils.getStackTrace(error));
			}
		}

	}
}
