package de.lannelor.hibiscus.mashup.crossover.websync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.Jameica;
import de.willuhn.datasource.GenericIterator;
import de.willuhn.jameica.hbci.Settings;
import de.willuhn.jameica.hbci.SynchronizeOptions;
import de.willuhn.jameica.hbci.rmi.AuslandsUeberweisung;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.rmi.KontoType;
import de.willuhn.jameica.hbci.rmi.Protokoll;
import de.willuhn.jameica.hbci.rmi.Umsatz;
import de.willuhn.jameica.hbci.synchronize.SynchronizeBackend;
import de.willuhn.jameica.hbci.synchronize.SynchronizeEngine;
import de.willuhn.jameica.hbci.synchronize.SynchronizeSession;
import de.willuhn.jameica.services.BeanService;
import de.willuhn.jameica.system.Application;
import de.willuhn.util.ProgressMonitor;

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

	private static boolean cachePin;

	@BeforeAll
	static void boot() throws Exception {
		Jameica.start();
		// every login asks for its password, whatever other tests logged in before
		cachePin = Settings.getCachePin();
		Settings.setCachePin(false);
		// the one-time notice of the first sync that Debian's Jameica is older than the newest
		Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getSettings().setAttribute("jameicaVersionHasChecked", true);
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
		Konto akbank = konto("50010200", "0123456789", "DE04500102000123456789", "AKBKDEFFXXX", "AK7700123", "Tagesgeld", KontoType.SPAR);
		assertEquals(List.of(), sync(akbank, EXECUTE, "akbank-pass"));
		assertEquals(12588.96, reload(akbank).getSaldo(), 0.001);
		assertEquals(List.of(86.00, -100.00, 78.30, 2500.00, 24.66, 10000.00), betraege(akbank));

		Konto tfbank = konto("99931700", "1000123456", "DE79202208001000123456", "TFBASESSXXX", "tfkunde", "Tagesgeld", KontoType.SPAR);
		assertEquals(List.of(), sync(tfbank, EXECUTE, "tf-pass"));
		assertEquals(3012.40, reload(tfbank).getSaldo(), 0.001);
		assertEquals(List.of(12.40, 3000.00), betraege(tfbank));

		// ING is balance-only: the balance comes from the web site, the transactions from HBCI
		Konto ing = konto("50010517", "5319016610", "DE12500105175319016610", "INGDDEFFXXX", "5319016610", "", KontoType.GIRO);
		assertEquals(List.of(), sync(ing, EXECUTE, "ing-pass", "666666"));
		assertEquals(3470.12, reload(ing).getSaldo(), 0.001);
		assertEquals(List.of(), betraege(ing));
	}

	@Test
	void dueTransferIsExecutedAfterTheBankingAppApprovalAndBooked() throws Exception {
		Konto n26 = konto("10011001", "1000567891", "DE98100110011000567891", "NTSBDEB1XXX", "n26-transfer@example.org", "Girokonto", KontoType.GIRO);
		AuslandsUeberweisung u = ueberweisung(n26, 25.00, "Miete Dezember", new Date());
		ueberweisung(n26, 30.00, "Miete Januar", new Date(System.currentTimeMillis() + 86_400_000L));
		assertEquals(1, transferJobs(n26)); // the one due today
		// password, banking-app confirmation of the transfer, password of the statement that follows
		assertEquals(List.of(), sync(n26, EXECUTE, "n26-geheim", null, "n26-geheim"));
		assertTrue(reload(u).ausgefuehrt());
		assertEquals(0, transferJobs(n26)); // executed, or not due yet
		assertEquals(475.00, reload(n26).getSaldo(), 0.001);
		assertEquals(List.of(-25.00), betraege(n26));
		assertEquals("Miete Dezember", ((Umsatz) reload(n26).getUmsaetze().next()).getZweck());
	}

	@Test
	void cancelledOrRejectedTransferStaysUnexecutedAndIsOfferedAgain() throws Exception {
		Konto openbank = konto("73010055", "3300445577", "DE03730100553300445577", "OPENESMMXXX", "X7654321", "Girokonto", KontoType.GIRO);
		AuslandsUeberweisung u = ueberweisung(openbank, 40.00, "Geschenk", new Date());

		sync(openbank, CANCEL, "open-geheim", "444444", null);
		assertFalse(reload(u).ausgefuehrt());
		assertTrue(protokoll(openbank).contains("Ausführung des Auftrages an Max Mustermann abgebrochen"), protokoll(openbank));

		sync(openbank, EXECUTE, "open-geheim", "444444", "87654321");
		assertFalse(reload(u).ausgefuehrt());
		assertTrue(protokoll(openbank).contains("Der eingegebene Code ist falsch"), protokoll(openbank));
		assertEquals(List.of(), betraege(openbank));

		assertEquals(List.of(), sync(openbank, EXECUTE, "open-geheim", "444444", "12345678", "open-geheim", "444444"));
		assertTrue(reload(u).ausgefuehrt());
		assertEquals(760.00, reload(openbank).getSaldo(), 0.001);
		assertEquals(List.of(-40.00), betraege(openbank));
	}

	/** A Hibiscus account of the non-HBCI backend, as the account wizard stores it. */
	private static Konto konto(String blz, String nr, String iban, String bic, String user, String unterkonto, KontoType type) throws Exception {
		Konto k = (Konto) Settings.getDBService().createObject(Konto.class, null);
		k.setName("Max Mustermann");
		k.setBezeichnung(bic + " - " + unterkonto);
		k.setBLZ(blz);
		k.setKontonummer(nr);
		k.setIban(iban);
		k.setBic(bic);
		k.setKundennummer(user);
		k.setUnterkonto(unterkonto);
		k.setAccountType(type.getValue());
		k.setBackendClass(WebSynchronizeBackend.class.getName());
		k.store();
		SynchronizeOptions options = new SynchronizeOptions(k);
		options.setSyncSaldo(true);
		options.setSyncKontoauszuege(true);
		options.setSyncAuslandsUeberweisungen(true);
		return k;
	}

	/** A SEPA transfer to Max Mustermann's ING account. */
	private static AuslandsUeberweisung ueberweisung(Konto k, double betrag, String zweck, Date termin) throws Exception {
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
		SynchronizeBackend backend = backend(k);
		Thread answering = Jameica.answer(Arrays.asList(answers), buttons);
		SynchronizeSession session = backend.execute(backend.getSynchronizeJobs(k));
		long until = System.currentTimeMillis() + 300_000;
		while (session.getStatus() == ProgressMonitor.STATUS_NONE || session.getStatus() == ProgressMonitor.STATUS_RUNNING) {
			assertTrue(System.currentTimeMillis() < until, "Synchronisierung läuft noch, siehe " + Jameica.start().resolve("jameica.log"));
			Thread.sleep(250);
		}
		answering.join(5000);
		boolean waiting = answering.isAlive();
		answering.interrupt();
		assertFalse(waiting, "nicht alle erwarteten Dialoge erschienen; " + session.getErrors());
		return session.getErrors();
	}

	private static SynchronizeBackend backend(Konto k) {
		SynchronizeBackend backend = ((BeanService) Application.getBootLoader().getBootable(BeanService.class)).get(SynchronizeEngine.class).getBackend(k);
		assertTrue(backend instanceof WebSynchronizeBackend, String.valueOf(backend));
		return backend;
	}

	/** Number of transfer jobs the backend's providers offer for the account. */
	private static long transferJobs(Konto k) {
		return backend(k).getSynchronizeJobs(k).stream().filter(j -> j instanceof WebSynchronizeJobSepaUeberweisung).count();
	}

	private static Konto reload(Konto k) throws Exception {
		return (Konto) Settings.getDBService().createObject(Konto.class, k.getID());
	}

	private static AuslandsUeberweisung reload(AuslandsUeberweisung u) throws Exception {
		return (AuslandsUeberweisung) Settings.getDBService().createObject(AuslandsUeberweisung.class, u.getID());
	}

	/** Amounts of the account's transactions in Hibiscus, newest first. */
	private static List<Double> betraege(Konto k) throws Exception {
		List<Double> result = new ArrayList<>();
		GenericIterator it = reload(k).getUmsaetze();
		while (it.hasNext())
			result.add(((Umsatz) it.next()).getBetrag());
		return result;
	}

	private static String protokoll(Konto k) throws Exception {
		StringBuilder sb = new StringBuilder();
		GenericIterator it = reload(k).getProtokolle();
		while (it.hasNext())
			sb.append(((Protokoll) it.next()).getKommentar()).append('\n');
		return sb.toString();
	}
}
