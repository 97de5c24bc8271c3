/*
 * Exercises DataWorker.syncDataAndAccount and getSimpleFromDate on real Hibiscus accounts in the
 * running Jameica. The helpers build the list the sync method takes: twelve header rows, whose
 * second entry holds the balance at indices 4 and 5 and the unbooked amount at index 6, then one
 * row of twenty entries per booking. Every account comes from konto, which records it so cleanUp
 * deletes it after the class. All dates are counted back from today, so the checks hold on any day
 * the tests run.
 */
package de.lannelor.hibiscus.mashup.crossover.interact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.lannelor.hibiscus.mashup.Jameica;
import de.willuhn.datasource.db.AbstractDBObject;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.rmi.Umsatz;
import de.willuhn.util.ConsoleProgessMonitor;
import de.willuhn.util.ProgressMonitor;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules DataWorker applies to a fetched statement before it lands in Hibiscus. */
class DataWorkerTest {

	/**
	 * Console monitor, so the syncs can report progress without a GUI.
	 */
	private static final ProgressMonitor MONITOR = new ConsoleProgessMonitor();
	/**
	 * Every account made by konto, deleted in cleanUp after the last test.
	 */
	private static final List<Konto> created = new ArrayList<>();

	@BeforeAll
	static void boot() throws Exception {
		Jameica.start();
	}

	@AfterAll
	static void cleanUp() throws Exception {
		for (Konto k : created)
			k.delete();
	}

	@Test
	void storedBookingsAreNotStoredAgainAndNewOnesGetTheirBalance() throws Exception {
		Konto k = konto("20130600", "1234567890");
		Object[] gehalt = row(9, 9, 110.00, "Gehalt");
		Object[] miete = row(5, 5, -10.00, "Miete");
		// The first statement ends at 100.00 with the rent (-10.00) newest, so counting back the
		// rent gets 100.00 and the salary before it 110.00.
		DataWorker.syncDataAndAccount(statement(100.00, 0, miete, gehalt), k, MONITOR, true, true, "Test", "");
		// the same rent one month later is a booking of its own
		DataWorker.syncDataAndAccount(statement(90.00, 0, row(1, 1, -10.00, "Miete"), miete, gehalt), k, MONITOR, true, true, "Test", "");
		// Hibiscus returns the bookings newest first, so index 0 is the latest.
		List<Umsatz> u = umsaetze(k);
		assertEquals(3, u.size());
		// Only the new rent is added (100.00 - 10.00 = 90.00). The repeated rent and salary keep
		// 100.00 and 110.00, so the account holds three bookings, not five.
		assertEquals(List.of(90.00, 100.00, 110.00), List.of(u.get(0).getSaldo(), u.get(1).getSaldo(), u.get(2).getSaldo()));
		// The account balance follows the last statement's header balance.
		assertEquals(90.00, k.getSaldo(), 0.001);
	}

	@Test
	void characteristicsMergeBookingsOrKeepTheBanksBalances() throws Exception {
		// purpose fusion: the booking comes again with the full purpose
		Konto purp = konto("20130600", "1234567890");
		DataWorker.syncDataAndAccount(statement(80.00, 0, row(3, 3, -20.00, "Karte")), purp, MONITOR, true, true, "Test", "");
		// The last argument switches the characteristic on. With needTransPurpFusion the same date
		// and amount with a longer purpose overwrites the stored purpose and does not add a second
		// booking.
		DataWorker.syncDataAndAccount(statement(80.00, 0, row(3, 3, -20.00, "Karte Supermarkt Berlin")), purp, MONITOR, true, true, "Test", "needTransPurpFusion");
		List<Umsatz> u = umsaetze(purp);
		assertEquals(1, u.size());
		assertEquals("Karte Supermarkt Berlin", u.get(0).getZweck());

		// date/valuta fusion: a card payment first shown on its day, then booked a day later
		Konto card = konto("20130600", "1234567890");
		// A Tuesday at least a week back, with d its distance in days. If today is a Friday, now
		// minus 7 is last Friday, its Tuesday is 10 days ago and d = 10. Then d - 1 and d - 2 fall
		// on that week's Wednesday and Thursday.
		LocalDate tue = LocalDate.now().minusDays(7).with(TemporalAdjusters.previousOrSame(DayOfWeek.TUESDAY));
		int d = (int) (LocalDate.now().toEpochDay() - tue.toEpochDay());
		DataWorker.syncDataAndAccount(statement(70.00, 0, row(d, d, -30.00, "Tankstelle")), card, MONITOR, true, true, "Test", "");
		DataWorker.syncDataAndAccount(statement(70.00, 0, row(d - 1, d - 2, -30.00, "Tankstelle")), card, MONITOR, true, true, "Test",
				"needTransDateAndOrValutaFusion");
		u = umsaetze(card);
		assertEquals(1, u.size());
		// With needTransDateAndOrValutaFusion the later row merges into the stored booking. That
		// booking keeps its booking date d and takes d - 1 as its value date.
		assertEquals(date(d), u.get(0).getDatum());
		assertEquals(date(d - 1), u.get(0).getValuta());

		// intermediate balances sent by the bank are kept
		Konto own = konto("20130600", "1234567890");
		Object[] a = row(4, 4, 5.00, "A");
		Object[] b = row(2, 2, 5.00, "B");
		// Index 3 of a row is the balance after that booking, 0.0 in row; the header's 999.00 is
		// ignored for these rows.
		b[3] = 60.00;
		a[3] = 55.00;
		DataWorker.syncDataAndAccount(statement(999.00, 0, b, a), own, MONITOR, true, true, "Test", "inclInterBalace");
		u = umsaetze(own);
		// With inclInterBalace the bank's 60.00 and 55.00 are stored as given, newest first; the
		// newer booking B (+5.00) leads from 55.00 to 60.00.
		assertEquals(List.of(60.00, 55.00), List.of(u.get(0).getSaldo(), u.get(1).getSaldo()));
	}

	@Test
	void statementThatAddsUpWithTheNewBookingsIsNotTakenAsStale() throws Exception {
		Konto k = konto("20130600", "1234567890");
		// A deposit of 100.00 into the empty account gives it a balance of 100.00.
		DataWorker.syncDataAndAccount(statement(100.00, 0, row(5, 5, 100.00, "Einzahlung")), k, MONITOR, true, true, "Test", "");
		// the statement still shows 100.00 after a new booking: it is behind, the booking gets 80.00
		DataWorker.syncDataAndAccount(statement(100.00, 0, row(3, 3, -20.00, "Karte")), k, MONITOR, true, true, "Test", "");
		// now it shows the account's 100.00 plus the new 30.00: up to date, nothing to ask or correct
		Thread answering = Jameica.answer(List.of("x"), "Nein", "No");
		// The account's 100.00 plus the new 30.00 equals the header's 130.00, so the statement
		// counts as current.
		DataWorker.syncDataAndAccount(statement(130.00, 0, row(1, 1, 30.00, "Zinsen")), k, MONITOR, true, true, "Test", "");
		boolean asked = !answering.isAlive();
		answering.interrupt();
		assertFalse(asked, "Kontosaldo oder letzter Zwischensaldo nicht korrekt?! was asked");
		List<Umsatz> u = umsaetze(k);
		// Newest first: 130.00 after the interest, then the card payment's 80.00 from the stale
		// second statement (100.00 - 20.00), then the deposit's 100.00.
		assertEquals(List.of(130.00, 80.00, 100.00), List.of(u.get(0).getSaldo(), u.get(1).getSaldo(), u.get(2).getSaldo()));
	}

	@Test
	void requestStartsTwoWeeksBeforeTheLastSyncWithinTheMaximumWindow() throws Exception {
		// Thirty days in milliseconds, passed as the maximum request window; the long literal
		// keeps the product from overflowing int.
		long window = 30L * 24 * 60 * 60 * 1000;
		Konto k = konto("20130600", "1234567890");
		// The expected start dates are dd.MM.yyyy strings, as day() builds them.
		assertEquals(day(0), DataWorker.getSimpleFromDate(k, MONITOR, false, window), "no transactions asked");
		// With no sync yet, the request starts at the edge of the window, 30 days back.
		assertEquals(day(30), DataWorker.getSimpleFromDate(k, MONITOR, true, window), "first sync");
		DataWorker.syncDataAndAccount(statement(10.00, 0, row(40, 40, 10.00, "Alt")), k, MONITOR, true, true, "Test", "");
		// After today's sync the start moves 14 days back from today.
		assertEquals(day(14), DataWorker.getSimpleFromDate(k, MONITOR, true, window), "synced today");
		lastSync(k, 25);
		// Last sync 25 days ago: 25 + 14 = 39 days is past the 30-day window, and the expected
		// start is the sync day itself, 25 days back.
		assertEquals(day(25), DataWorker.getSimpleFromDate(k, MONITOR, true, window), "two weeks earlier lie outside the window");
		lastSync(k, 40);
		// Last sync 40 days ago, beyond the window, so the start is held at 30 days back.
		assertEquals(day(30), DataWorker.getSimpleFromDate(k, MONITOR, true, window), "last sync outside the window");
		// For this BLZ and account number the expected start is today, as when no transactions are
		// asked for.
		assertEquals(day(0), DataWorker.getSimpleFromDate(konto("50010517", "5319016610"), MONITOR, true, window), "balance-only account");
	}

	// ------------------------------------------------------------------ helpers

	private static Konto konto(String blz, String nr) throws Exception {
		Konto k = (Konto) Settings.getDBService().createObject(Konto.class, null);
		k.setBezeichnung("DataWorkerTest");
		k.setName("Max Mustermann");
		k.setBLZ(blz);
		k.setKontonummer(nr);
		k.setKundennummer("1234");
		k.setUnterkonto("Tagesgeld");
		k.store();
		created.add(k);
		return k;
	}

	/**
	 * Writes saldo_datum straight through AbstractDBObject; moving this date back is how the test
	 * steers getSimpleFromDate's start date.
	 */
	private static void lastSync(Konto k, int daysAgo) throws Exception {
		((AbstractDBObject) k).setAttribute("saldo_datum", new Date(System.currentTimeMillis() - daysAgo * 24L * 60 * 60 * 1000));
		k.store();
	}

	private static Date date(int daysAgo) {
		// Midnight in the system zone, so these dates equal the day dates the sync stores and
		// compares.
		return Date.from(LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private static String day(int daysAgo) {
		return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
	}

	/** One booking as the collectors hand it over (20 entries). */
	private static Object[] row(int daysAgo, int valutaDaysAgo, double amount, String purpose) {
		// Index 0 is the booking date, 1 the value date, 2 the amount, 3 the balance after the
		// booking (0.0 unless a test sets it) and 6 the purpose.
		return new Object[] { date(daysAgo), date(valutaDaysAgo), amount, 0.0, "", "Gutschrift", purpose, "DE12500105175319016610", "INGDDEFFXXX",
				"Max Mustermann", "", "", "", "", "", "", "", "", "1", Boolean.FALSE };
	}

	/** The list syncDataAndAccount takes: 12 header entries, then the bookings, newest first. */
	private static ArrayList<Object> statement(double saldo, double unbooked, Object[]... rows) {
		ArrayList<Object> list = new ArrayList<>();
		for (int i = 0; i < 12; i++)
			list.add(new ArrayList<Object>(Arrays.asList("", i == 4 || i == 5 ? saldo : i == 6 ? unbooked : "")));
		for (Object[] r : rows)
			list.add(new ArrayList<Object>(Arrays.asList(r.clone())));
		return list;
	}

	private static List<Umsatz> umsaetze(Konto k) throws Exception {
		List<Umsatz> list = new ArrayList<>();
		// Collected in the iterator's order, newest first, which is the order the saldo assertions
		// index by.
		for (var it = k.getUmsaetze(); it.hasNext();)
			list.add((Umsatz) it.next());
		return list;
	}
}
