/*
 * Synchronises accounts of the non-HBCI backend from start to end and checks what lands in
 * Hibiscus: the balance, the transactions, the transfer state and the protocol. boot starts
 * Jameica and turns PIN caching off, so every login opens its password dialog. It also appends N26
 * and Openbank login and account lines to the bank data. Each test creates an account with
 * Sync.konto and calls sync, which starts an answering thread before Sync.sync runs. It then reads
 * fresh state with Sync.reload or reload, because the objects held by the test do not see changes
 * made during the sync.
 */
package de.lannelor.hibiscus.mashup.crossover.websync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.hibiscus.mashup.Jameica;
import de.willuhn.datasource.GenericIterator;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.SynchronizeOptions;
import de.willuhn.jameica.hbci.rmi.AuslandsUeberweisung;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.rmi.KontoType;
import de.willuhn.jameica.hbci.rmi.Protokoll;
import de.willuhn.jameica.hbci.rmi.Umsatz;
import de.willuhn.jameica.hbci.synchronize.SynchronizeSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Accounts of the non-HBCI backend synchronised as Hibiscus does it: the backend's job providers
 * offer the jobs, the backend executes them, the dialogs are answered as a user would.
 */
class WebSynchronizeBackendTest {

	/** Buttons pressed in the dialogs: confirm, or cancel the transaction (Jameica in English says "Cancel"). */
	private static final String[] EXECUTE = { "OK", "Ausführen" }, CANCEL = { "OK", "Abbrechen", "Cancel" };

	/**
	 * The PIN-cache setting as it was before boot, put back in restore so later test classes find
	 * it unchanged.
	 */
	private static boolean cachePin;

	@BeforeAll
	static void boot() throws Exception {
		Jameica.start();
		// every login asks for its password, whatever other tests logged in before
		cachePin = Settings.getCachePin();
		Settings.setCachePin(false);
		// the one-time notice of the first sync that Debian's Jameica is older than the newest
		Sync.noVersionNotice();
		// accounts of their own at N26 and Openbank, so the transfers change no other test's data
		Files.writeString(Jameica.bankData(), "\n"
				+ "LOGIN   | app.n26.com | n26-transfer@example.org | n26-geheim | app:auto\n"
				+ "ACCOUNT | app.n26.com | n26-transfer@example.org | 1000567891 | DE98100110011000567891 | Girokonto | Girokonto | EUR | 500.00 | 500.00\n"
				+ "LOGIN   | www.openbank.de | X7654321 | open-geheim | tan:444444\n"
				+ "ACCOUNT | www.openbank.de | X7654321 | 3300445577 | DE03730100553300445577 | Girokonto | Girokonto | EUR | 800.00 | 800.00\n",
				StandardCharsets.UTF_8, StandardOpenOption.APPEND);
	}

	@AfterAll
	static void restore() {
		Settings.setCachePin(cachePin);
	}

	@Test
	void accountsAtHtmlUnitSeleniumAndBalanceOnlyBanksSynchronise() throws Exception {
		Konto akbank = Sync.konto("50010200", "AKBKDEFFXXX", "DE04500102000123456789", "0123456789", "AK7700123", "Tagesgeld", KontoType.SPAR.getValue());
		// An empty error list means the sync finished without errors; "akbank-pass" answers the
		// single password dialog.
		assertEquals(List.of(), sync(akbank, EXECUTE, "akbank-pass"));
		assertEquals(12588.96, Sync.reload(akbank).getSaldo(), 0.001);
		assertEquals(List.of(86.00, -100.00, 78.30, 2500.00, 24.66, 10000.00), betraege(akbank));

		Konto tfbank = Sync.konto("99931700", "TFBASESSXXX", "DE79202208001000123456", "1000123456", "tfkunde", "Tagesgeld", KontoType.SPAR.getValue());
		assertEquals(List.of(), sync(tfbank, EXECUTE, "tf-pass"));
		assertEquals(3012.40, Sync.reload(tfbank).getSaldo(), 0.001);
		assertEquals(List.of(12.40, 3000.00), betraege(tfbank));

		// ING is balance-only: the balance comes from the web site, the transactions from HBCI
		Konto ing = Sync.konto("50010517", "INGDDEFFXXX", "DE12500105175319016610", "5319016610", "5319016610", "", KontoType.GIRO.getValue());
		// Two dialogs are expected here, answered in order with "ing-pass" and then "666666"; a
		// missing second dialog fails sync's check.
		assertEquals(List.of(), sync(ing, EXECUTE, "ing-pass", "666666"));
		assertEquals(3470.12, Sync.reload(ing).getSaldo(), 0.001);
		// The empty list proves the web sync stores no Umsatz for this account, only the balance.
		assertEquals(List.of(), betraege(ing));
	}

	@Test
	void dueTransferIsExecutedAfterTheBankingAppApprovalAndBooked() throws Exception {
		Konto n26 = Sync.konto("10011001", "NTSBDEB1XXX", "DE98100110011000567891", "1000567891", "n26-transfer@example.org", "Girokonto", KontoType.GIRO.getValue());
		new SynchronizeOptions(n26).setSyncAuslandsUeberweisungen(true); // off by default in Hibiscus
		AuslandsUeberweisung u = ueberweisung(n26, 25.00, "Miete Dezember", new Date());
		// The due date is 86,400,000 ms (24 hours) ahead, so this second transfer is not due and
		// must not be offered or executed.
		ueberweisung(n26, 30.00, "Miete Januar", new Date(System.currentTimeMillis() + 86_400_000L));
		assertEquals(1, transferJobs(n26)); // the one due today
		// password, banking-app confirmation of the transfer, password of the statement that follows
		assertEquals(List.of(), sync(n26, EXECUTE, "n26-geheim", null, "n26-geheim"));
		assertTrue(reload(u).ausgefuehrt());
		assertEquals(0, transferJobs(n26)); // executed, or not due yet
		// 500.00 from the bank data minus the executed 25.00 gives 475.00; the 30.00 transfer
		// leaves the balance untouched.
		assertEquals(475.00, Sync.reload(n26).getSaldo(), 0.001);
		assertEquals(List.of(-25.00), betraege(n26));
		assertEquals("Miete Dezember", Sync.umsaetze(n26).get(0).getZweck());
	}

	@Test
	void cancelledOrRejectedTransferStaysUnexecutedAndIsOfferedAgain() throws Exception {
		Konto openbank = Sync.konto("73010055", "OPENESMMXXX", "DE03730100553300445577", "3300445577", "X7654321", "Girokonto", KontoType.GIRO.getValue());
		new SynchronizeOptions(openbank).setSyncAuslandsUeberweisungen(true); // off by default in Hibiscus
		AuslandsUeberweisung u = ueberweisung(openbank, 40.00, "Geschenk", new Date());

		// The errors are not checked here; the cancellation is proven by the transfer staying
		// unexecuted and by the protocol entry.
		sync(openbank, CANCEL, "open-geheim", "444444", null);
		assertFalse(reload(u).ausgefuehrt());
		assertTrue(protokoll(openbank).contains("Ausführung des Auftrages an Max Mustermann abgebrochen"), protokoll(openbank));

		// "87654321" is given as the third answer, where the code is asked; the bank refuses it,
		// so nothing is booked and the transfer stays open.
		sync(openbank, EXECUTE, "open-geheim", "444444", "87654321");
		assertFalse(reload(u).ausgefuehrt());
		assertTrue(protokoll(openbank).contains("Der eingegebene Code ist falsch"), protokoll(openbank));
		assertEquals(List.of(), betraege(openbank));

		// Five answers: password, "444444", the accepted code "12345678", then password and
		// "444444" again for the statement fetched after the transfer; 800.00 - 40.00 gives
		// 760.00.
		assertEquals(List.of(), sync(openbank, EXECUTE, "open-geheim", "444444", "12345678", "open-geheim", "444444"));
		assertTrue(reload(u).ausgefuehrt());
		assertEquals(760.00, Sync.reload(openbank).getSaldo(), 0.001);
		assertEquals(List.of(-40.00), betraege(openbank));
	}

	/** A SEPA transfer to Max Mustermann's ING account. */
	private static AuslandsUeberweisung ueberweisung(Konto k, double betrag, String zweck, Date termin) throws Exception {
		// createObject with a null ID yields a new, unsaved object; store() must run so the
		// backend's job providers can find it.
		AuslandsUeberweisung u = (AuslandsUeberweisung) Settings.getDBService().createObject(AuslandsUeberweisung.class, null);
		u.setKonto(k);
		u.setGegenkontoName("Max Mustermann");
		u.setGegenkontoNummer("DE12500105175319016610");
		u.setGegenkontoBLZ("INGDDEFFXXX");
		u.setBetrag(betrag);
		u.setZweck(zweck);
		u.setTermin(termin);
		u.store();
		return u;
	}

	/**
	 * Runs the jobs the backend offers for the account, as Hibiscus' sync does, and waits for the
	 * end; the dialogs that open are answered in turn (text, then the first of the buttons), each answer
	 * must find its dialog. Returns the errors of the sync.
	 */
	private static List<String> sync(Konto k, String[] buttons, String... answers) throws Exception {
		// The answering thread must run before Sync.sync is called, because the dialogs open while
		// the sync is running and the call returns only at its end.
		Thread answering = Jameica.answer(Arrays.asList(answers), buttons);
		SynchronizeSession session = Sync.sync(k);
		// The thread gets at most 5 s after the sync; if it is still alive, an expected dialog
		// never opened. It is interrupted so it cannot answer a later test's dialogs.
		answering.join(5000);
		boolean waiting = answering.isAlive();
		answering.interrupt();
		assertFalse(waiting, "nicht alle erwarteten Dialoge erschienen; " + session.getErrors());
		return session.getErrors();
	}

	/** Number of transfer jobs the backend's providers offer for the account. */
	private static long transferJobs(Konto k) {
		// Only WebSynchronizeJobSepaUeberweisung instances count; the account's other jobs, such
		// as fetching the balance, are ignored.
		return Sync.backend(k).getSynchronizeJobs(k).stream().filter(j -> j instanceof WebSynchronizeJobSepaUeberweisung).count();
	}

	private static AuslandsUeberweisung reload(AuslandsUeberweisung u) throws Exception {
		// Loading by ID reads the state that the sync stored; the instance passed in still holds
		// the values it had before the sync.
		return (AuslandsUeberweisung) Settings.getDBService().createObject(AuslandsUeberweisung.class, u.getID());
	}

	/** Amounts of the account's transactions in Hibiscus, newest first. */
	private static List<Double> betraege(Konto k) throws Exception {
		List<Double> result = new ArrayList<>();
		for (Umsatz u : Sync.umsaetze(k))
			result.add(u.getBetrag());
		return result;
	}

	private static String protokoll(Konto k) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The account is reloaded so the protocol entries written during the sync are included.
		GenericIterator it = Sync.reload(k).getProtokolle();
		while (it.hasNext())
			sb.append(((Protokoll) it.next()).getKommentar()).append('\n');
		return sb.toString();
	}
}
